package com.norsavia.utils.ui;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A text pane to which coloured text is appended.
 */
public class AppenderTextPane extends JTextPane {

	private static final long serialVersionUID = 1L;

	public void appendToPane(String msg, Color fg, Color bg) {
		append(this, msg, fg, bg);
	}

	/**
	 * Appends msg at the end of the pane in the given colours (a null colour keeps the pane's own)
	 * and moves the caret to the end.
	 */
	static void append(JTextPane pane, String msg, Color fg, Color bg) {
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		if (fg != null) {
			StyleConstants.setForeground(attrs, fg);
		}
		if (bg != null) {
			StyleConstants.setBackground(attrs, bg);
		}
		Document doc = pane.getDocument();
		try {
			// Inserting at the current length always appends. On failure the trace is printed and
			// the caret is still moved.
			doc.insertString(doc.getLength(), msg, attrs);
		} catch (BadLocationException ex) {
			ex.printStackTrace(System.err);
		}
		// Moving the caret to the end keeps the newest text in view inside a scroll pane.
		pane.setCaretPosition(doc.getLength());
	}
}
