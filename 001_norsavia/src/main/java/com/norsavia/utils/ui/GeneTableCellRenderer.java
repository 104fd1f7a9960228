package com.norsavia.utils.ui;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of the genetic trainer's gene tables. Column 0 (and the given number of info columns
 * after it) is plain. In the gene columns a chosen cell (any text but "" and "No") is green, a
 * mandatory one ("Mand") blue, and the others are tinted by the column's active level, the share
 * (0 to 1) of top models using that gene.
 */
public class GeneTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
	private static final Color ACTIVE = new Color(120, 200, 120);
	private static final Color MANDATORY = new Color(150, 180, 230);
	private static final Color COLUMN_TINT = new Color(190, 235, 190);

	private final int numInfoColumns;
	/**
	 * Keyed by model column index. A column never set counts as level 0, the plain table
	 * background.
	 */
	private final Map<Integer, Double> columnLevels = new HashMap<>();

	public GeneTableCellRenderer() {
		this(0);
	}

	/**
	 * @param numInfoColumns number of plain columns after column 0 (e.g. 1 for an "Inputs" column)
	 */
	public GeneTableCellRenderer(int numInfoColumns) {
		this.numInfoColumns = numInfoColumns;
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	/**
	 * @param col model column index
	 * @param share share of models using the column's gene, 0 to 1
	 */
	public void setColumnActiveLevel(int col, double share) {
		// Clamped, so 1.3 is stored as 1 and -0.2 as 0.
		columnLevels.put(col, Math.max(0, Math.min(1, share)));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Cleared before the default rendering so selection and table colours apply rather than
		// the previous cell's.
		setForeground(null);
		setBackground(null);
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		int col = table.convertColumnIndexToModel(column);
		// Model indices 0 to numInfoColumns stay plain; with 1 info column, columns 0 and 1.
		if (col <= numInfoColumns) {
			return this;
		}
		// gene colours are kept on selected rows too
		setForeground(table.getForeground());
		String text = value == null ? "" : value.toString();
		// Checked first because "Mand" would otherwise count as chosen. The match is
		// case-sensitive.
		if (text.equals("Mand")) {
			setBackground(MANDATORY);
		} else if (!text.isEmpty() && !text.equals("No")) {
			setBackground(ACTIVE);
		} else {
			double level = columnLevels.getOrDefault(col, 0.0);
			Color bg = table.getBackground();
			// Level 0 gives the table background and 1 gives COLUMN_TINT. On white at 0.5: red 255
			// + (190 - 255) * 0.5 = 222.5, rounded to 223; green 245; blue 223.
			setBackground(new Color(blend(bg.getRed(), COLUMN_TINT.getRed(), level),
					blend(bg.getGreen(), COLUMN_TINT.getGreen(), level), blend(bg.getBlue(), COLUMN_TINT.getBlue(), level)));
		}
		return this;
	}

	private static int blend(int from, int to, double level) {
		// Stays within 0 to 255 because level is clamped and both ends are valid components.
		return (int) Math.round(from + (to - from) * level);
	}
}
