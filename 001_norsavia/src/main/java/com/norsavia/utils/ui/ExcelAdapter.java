package com.norsavia.utils.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Copy (Ctrl+C) and paste (Ctrl+V) of table cells through the system clipboard in the form
 * spreadsheets use: cells separated by tabs, rows by new lines.
 */
public class ExcelAdapter implements ActionListener {

	private static final String COPY = "Copy";
	private static final String PASTE = "Paste";

	private final JTable table;

	public ExcelAdapter(JTable table) {
		this.table = table;
		// The keys act only while the table itself has focus.
		table.registerKeyboardAction(this, COPY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK),
				JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(this, PASTE, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK),
				JComponent.WHEN_FOCUSED);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		if (COPY.equals(evt.getActionCommand())) {
			String text = copyText();
			if (text != null) {
				clipboard.setContents(new StringSelection(text), null);
			}
		} else if (PASTE.equals(evt.getActionCommand())) {
			try {
				// getData throws when the clipboard holds no text. Any exception thrown while
				// pasting is also caught, and only a beep results.
				paste((String) clipboard.getData(DataFlavor.stringFlavor));
			} catch (Exception ex) {
				// nothing pastable on the clipboard
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	/**
	 * The selected cells as text, or null when nothing is selected.
	 */
	String copyText() {
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		// Returning null leaves the clipboard unchanged.
		if (rows.length == 0 || cols.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Selected rows and columns are view indices. The copy places them next to each other even
		// if the selection has gaps. Every row, the last included, ends in '\n', so 2 by 2 cells
		// give "1\t2\n3\t4\n".
		for (int row : rows) {
			for (int i = 0; i < cols.length; i++) {
				Object value = table.getValueAt(row, cols[i]);
				sb.append(i > 0 ? "\t" : "").append(value == null ? "" : value);
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Writes the text's cells into the table from the first selected cell on. Cells falling outside
	 * the table, in read-only cells, or not convertible to the column's type are skipped.
	 */
	void paste(String text) {
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		if (text == null || rows.length == 0 || cols.length == 0) {
			return;
		}
		// Accepts both \r\n and \n line ends. split drops trailing empty strings, so a final
		// newline adds no row.
		String[] lines = text.split("\r?\n");
		// Pasting starts at the first selected cell, ignores the rest of the selection and stops
		// at the table's last row.
		for (int r = 0; r < lines.length && rows[0] + r < table.getRowCount(); r++) {
			// The -1 limit keeps trailing empty cells so columns stay aligned; "a\t\t" gives three
			// cells.
			String[] cells = lines[r].split("\t", -1);
			for (int c = 0; c < cells.length && cols[0] + c < table.getColumnCount(); c++) {
				int row = rows[0] + r;
				int col = cols[0] + c;
				if (!table.isCellEditable(row, col)) {
					continue;
				}
				// An empty cell fails to convert for a Double or Integer column and is skipped.
				// For a String column it writes "".
				Object value = convert(cells[c].trim(), table.getColumnClass(col));
				if (value != null) {
					table.setValueAt(value, row, col);
				}
			}
		}
		table.repaint();
	}

	private static Object convert(String text, Class<?> type) {
		try {
			if (type == Double.class) {
				return Double.valueOf(text);
			}
			if (type == Integer.class) {
				return Integer.valueOf(text);
			}
			if (type == Boolean.class) {
				// Never throws; any text but "true" (ignoring case) becomes false.
				return Boolean.valueOf(text);
			}
		} catch (NumberFormatException ex) {
			return null;
		}
		// Every other column class gets the trimmed text unchanged.
		return text;
	}
}
