package com.norsavia.utils.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor that makes a table cell a button. A click ends the edit and sends the listener an
 * ActionEvent whose source is this editor, whose id is the clicked row (model index) and whose
 * command is the action code.
 */
public class ButtonTableCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	private final JButton button = new JButton();
	private final String actionCode;
	/**
	 * Model index of the row last prepared for editing, read when the button is clicked.
	 */
	private int row;

	public ButtonTableCellEditor(ActionListener listener, String actionCode) {
		this.actionCode = actionCode;
		button.addActionListener((ActionEvent evt) -> {
			// Stopping first ends the edit before the listener runs. JTable writes
			// getCellEditorValue back to the cell.
			fireEditingStopped();
			// Inside the lambda, this is the editor, not the button.
			listener.actionPerformed(new ActionEvent(this, row, actionCode));
		});
	}

	public String getActionCode() {
		return actionCode;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
			int column) {
		// Converted to the model index so a sorted or filtered table reports the right row.
		this.row = table.convertRowIndexToModel(row);
		button.setText(value == null ? "" : value.toString());
		return button;
	}

	@Override
	public Object getCellEditorValue() {
		return button.getText();
	}
}
