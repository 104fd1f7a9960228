package com.norsavia.utils.ui;

import javax.swing.JFrame;

/**
 * Base frame of the platform's application windows.
 */
public class GFrame extends JFrame {

	/**
	 * JFrame is Serializable, so the version id is pinned here.
	 */
	private static final long serialVersionUID = 1L;
}
