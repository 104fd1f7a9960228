package com.norsavia.utils.ui;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a cell as a button titled with the cell value.
 */
public class ButtonTableCellRenderer extends JButton implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// One button serves every cell, so its text is set on each call; null shows as empty.
		setText(value == null ? "" : value.toString());
		return this;
	}
}
