package com.norsavia.utils.ui;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableUtils {

	/**
	 * Preferred width of the header of column col (view index), as its header renderer draws it.
	 */
	public static int getHeaderWidth(JTable table, int col) {
		TableColumn column = table.getColumnModel().getColumn(col);
		TableCellRenderer renderer = column.getHeaderRenderer();
		// A renderer set on the column wins over the header's default.
		if (renderer == null) {
			renderer = table.getTableHeader().getDefaultRenderer();
		}
		// Row -1 is the header row.
		return renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col)
				.getPreferredSize().width;
	}
}
