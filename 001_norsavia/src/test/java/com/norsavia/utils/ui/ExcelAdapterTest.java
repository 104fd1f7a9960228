/*
 * Pastes a tab-separated block into a typed table, starting at the selected cell, and copies a
 * selection back out as text. Cells that are not numbers, and values that fall past the table's
 * edge, are left out.
 */
package com.norsavia.utils.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class ExcelAdapterTest {

	/** Pasting a spreadsheet block into an I/O min/max table (name, Double min, Double max). */
	@Test
	void pasteFillsTypedCellsFromSelectionAndSkipsBadOnes() {
		// Names are Strings and bounds are Doubles. The paste must therefore convert text before
		// calling setValueAt.
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "a", 0.0, 1.0 }, { "b", 0.0, 1.0 } },
				new Object[] { "name", "min", "max" }) {
			@Override
			public Class<?> getColumnClass(int col) {
				return col == 0 ? String.class : Double.class;
			}

			@Override
			public void setValueAt(Object value, int row, int col) {
				// like IOConfigDialog's model: range cells must be Doubles
				super.setValueAt(col == 0 ? (String) value : (Double) value, row, col);
			}
		};
		JTable table = new JTable(model);
		ExcelAdapter adapter = new ExcelAdapter(table);
		// The paste starts at row 0, column 1, the first min cell.
		table.changeSelection(0, 1, false, false);

		// Row 1 fills min -5 and max 50, and 99 falls past the last column. Row 2 skips x, leaving
		// min at 0.0, and sets max to 7. Row 3 falls past the last row.
		adapter.paste("-5\t50\t99\r\nx\t7\n3\t4\n");

		assertEquals(-5.0, model.getValueAt(0, 1));
		assertEquals(50.0, model.getValueAt(0, 2));
		assertEquals(0.0, model.getValueAt(1, 1));
		assertEquals(7.0, model.getValueAt(1, 2));
		// Selecting (0,0) and then extending to (1,2) selects the whole 2 x 3 block for copying.
		table.changeSelection(0, 0, false, false);
		table.changeSelection(1, 2, false, true);
		// Doubles come back as 50.0, with tabs between cells and a newline after each row.
		assertEquals("a\t-5.0\t50.0\nb\t0.0\t7.0\n", adapter.copyText());
	}
}
