package com.norsavia.models.neuralnet.batchtrain;

import com.norsavia.models.neuralnet.NeuralNetModel;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * This class is used to update a view with explicitly defined structures to train against
 */
public class StructureTableModel extends AbstractTableModel {

	/**
	 * Base model used as a starting point for the training
	 */
	NeuralNetModel model;

	/**
	 * Names of the columns
	 */
	String[] columnNames = new String[] { "Name", "Type", "Hidden Layers", "Hidden Activation", "Output Activation",
			"Input Normalization",
			"Output Normalization", "Status", "Test Error", "Train Error", "Plot DCC", "Save" };
	/**
	 * Collection of {@link NeuralStructure}s to train
	 */
	ArrayList<NeuralStructure> structures = new ArrayList<>();

	BatchTrainConfiguration batchConfig;

	/**
	 * Constructor loading the structures from the given configuration
	 */
	public StructureTableModel(BatchTrainConfiguration config) {
		batchConfig = config;
		if (batchConfig.getStructures() != null) {
			// The table and the configuration share the same NeuralStructure objects, so edits
			// made through the table reach the configuration's entries.
			structures.addAll(Arrays.asList(batchConfig.getStructures()));
		}
	}

	/**
	 * Setup for a new entry with default values
	 */
	public void addNewEntry() {
		structures.add(new NeuralStructure(batchConfig.getDefaultHiddenLayers()));
		// The table list is copied back to the configuration after each change so the two stay in
		// step.
		batchConfig.setStructures(structures.toArray(new NeuralStructure[structures.size()]));
		fireTableRowsInserted(structures.size() - 1, structures.size() - 1);
	}

	/**
	 * Remove the specified entries from the list and refresh the view
	 * 
	 * @param rows Rows to be removed
	 */
	public void removeEntries(int[] rows) {
		// Sorts the caller's array in place. Rows are removed from the highest index down so that
		// earlier removals do not shift the indexes still to be removed.
		Arrays.sort(rows);
		for (int i = rows.length - 1; i >= 0; i--) {
			structures.remove(rows[i]);
		}
		batchConfig.setStructures(structures.toArray(new NeuralStructure[structures.size()]));
		fireTableDataChanged();
	}

	/**
	 * Indicate that a single entry that's been updated.
	 * 
	 * @param row The row that has been updated.
	 */
	public void entryUpdated(int row) {
		fireTableRowsUpdated(row, row);
	}

	@Override
	public int getRowCount() {
		return structures.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
				return Integer.class;
			case 8:
			case 9:
				return Double.class;
			default:
				return String.class;
		}
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Columns 0 to 6 and 10 to 11 can be edited; status and both error columns (7 to 9) are
		// read only.
		return columnIndex < 7 || columnIndex > 9;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		NeuralStructure ns = structures.get(rowIndex);
		switch (columnIndex) {
			case 0:
				// Edits to the settings change only the list and configuration objects; no table
				// event is fired here.
				ns.name = (String) aValue;
				break;
			case 1:
				// This cast unboxes to int and fails unless the editor supplies an Integer, which
				// is what getColumnClass declares for this column.
				ns.networkType = (int) aValue;
				break;
			case 2:
				ns.hiddenLayers = aValue.toString();
				break;
			case 3:
				ns.hiddenActivation = (int) aValue;
				break;
			case 4:
				ns.outputActivation = (int) aValue;
				break;
			case 5:
				ns.inputNormalization = (int) aValue;
				break;
			case 6:
				ns.outputNormalization = (int) aValue;
				break;
			case 7:
				ns.status = (String) aValue;
				break;
			default:
				break;
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		NeuralStructure ns = structures.get(rowIndex);
		switch (columnIndex) {
			case 0:
				return ns.name;
			case 1:
				return ns.networkType;
			case 2:
				return ns.hiddenLayers;
			case 3:
				return ns.hiddenActivation;
			case 4:
				return ns.outputActivation;
			case 5:
				return ns.inputNormalization;
			case 6:
				return ns.outputNormalization;
			case 7:
				return ns.status;
			case 8:
				return ns.testError;
			case 9:
				return ns.trainError;
			case 10:
				return "DCC";
			case 11:
				return "Save";
			default:
				return "";
		}
	}

}
