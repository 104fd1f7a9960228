package com.norsavia.utils.ui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer for titles that may be HTML (several lines): the table header's own renderer
 * draws them centred, and the full title is the tooltip, for columns too narrow to show it.
 */
public class HeaderRenderer implements TableCellRenderer {

	private final TableCellRenderer base;

	public HeaderRenderer(JTable table) {
		// Taken once here, so installing this as the header's default renderer does not make it
		// call itself.
		base = table.getTableHeader().getDefaultRenderer();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Component comp = base.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Not every look and feel renders headers with a JLabel, hence the type checks.
		if (comp instanceof JLabel) {
			((JLabel) comp).setHorizontalAlignment(SwingConstants.CENTER);
			((JLabel) comp).setVerticalAlignment(SwingConstants.CENTER);
		}
		if (comp instanceof JComponent) {
			((JComponent) comp).setToolTipText(value == null ? null : value.toString());
		}
		return comp;
	}
}
