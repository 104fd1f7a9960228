package com.norsavia.utils.ui;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * Writes log lines into a text pane: info in the pane's text colour or a given colour, errors in
 * red. May be called from any thread.
 */
public class JTextPaneLog {

	private final JTextPane pane;

	public JTextPaneLog(JTextPane pane) {
		this.pane = pane;
	}

	public void info(String msg) {
		info(msg, null);
	}

	public void info(String msg, Color color) {
		log(msg, color);
	}

	public void error(String msg) {
		log(msg, Color.RED);
	}

	private void log(String msg, Color color) {
		// Each call ends its own line. Background is never set, and a null colour keeps the
		// pane's.
		Runnable append = () -> AppenderTextPane.append(pane, msg + "\n", color, null);
		// On the event thread the text is appended at once. From other threads it is queued, and
		// invokeLater keeps calls from one thread in order.
		if (SwingUtilities.isEventDispatchThread()) {
			append.run();
		} else {
			SwingUtilities.invokeLater(append);
		}
	}
}
