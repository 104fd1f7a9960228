package com.norsavia.utils.ui;

import javax.swing.JTable;

public class TableColumnPacker {

	/**
	 * Sets each column's preferred width to the widest of its header and cells, plus margin pixels
	 * on each side.
	 */
	public static void packColumns(JTable table, int margin) {
		for (int col = 0; col < table.getColumnCount(); col++) {
			int width = TableUtils.getHeaderWidth(table, col);
			for (int row = 0; row < table.getRowCount(); row++) {
				// prepareRenderer gives the component as drawn, font and renderer included. Every
				// row is measured, so cost grows with row count.
				width = Math.max(width, table.prepareRenderer(table.getCellRenderer(row, col), row, col)
						.getPreferredSize().width);
			}
			// Margin counts on both sides: width 80 with margin 4 gives 88.
			table.getColumnModel().getColumn(col).setPreferredWidth(width + 2 * margin);
		}
	}
}
