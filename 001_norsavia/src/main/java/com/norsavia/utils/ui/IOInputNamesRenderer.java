package com.norsavia.utils.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the rows of the input table at or beyond the number of modelling inputs (the cluster-only
 * variables) in blue on grey.
 */
public class IOInputNamesRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
	private static final Color EXTRA_FG = Color.blue;
	private static final Color EXTRA_BG = new Color(200, 200, 200);

	private final int numModelInputs;

	public IOInputNamesRenderer(int numModelInputs) {
		this.numModelInputs = numModelInputs;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// clear colours left by the previous cell so the defaults apply again
		setForeground(null);
		setBackground(null);
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Set on every call because one component draws all cells.
		setHorizontalAlignment(value instanceof Number ? SwingConstants.RIGHT : SwingConstants.LEFT);
		// Selected rows keep the selection colours. The model index keeps the right rows marked
		// when sorted; with 5 model inputs, model rows 5 onward.
		if (!isSelected && table.convertRowIndexToModel(row) >= numModelInputs) {
			setForeground(EXTRA_FG);
			setBackground(EXTRA_BG);
		}
		return this;
	}
}
