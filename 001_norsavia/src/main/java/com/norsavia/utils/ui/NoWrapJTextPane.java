package com.norsavia.utils.ui;

import java.awt.Component;

import javax.swing.JTextPane;

/**
 * A text pane that does not wrap long lines; inside a scroll pane it scrolls sideways instead.
 */
public class NoWrapJTextPane extends JTextPane {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean getScrollableTracksViewportWidth() {
		Component parent = getParent();
		// Tracks the viewport only while the content fits. Wider content reports false so the
		// scroll pane scrolls sideways instead of wrapping; without a parent it tracks.
		return parent == null || getUI().getPreferredSize(this).width <= parent.getSize().width;
	}
}
