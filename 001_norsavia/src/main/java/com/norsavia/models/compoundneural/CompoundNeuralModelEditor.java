/*
 * Swing editor panel for a CompoundNeuralModel, in three tabs: network structure and training
 * settings, cluster definitions entered either as per-variable breakpoints or as named min/max
 * clusters, and a read-only grid of per-cluster train and test results. Edits stay in the inner
 * table models and text fields until commitChanges validates them and writes them into the shared
 * compoundModel. Many edit actions also call setModelValid(false) on it. The cluster-type combo
 * text doubles as the CardLayout card name and the mode flag, tying together the card panel,
 * validation, import and export. Start Training and Batch Trainer commit first, then open their
 * windows.
 */
package com.norsavia.models.compoundneural;

import com.norsavia.models.cluster.ClusterInfo;
import com.norsavia.models.cluster.ClusterInfoEditDialog;
import com.norsavia.models.cluster.VariableBreakpoints;
import com.norsavia.models.compoundneural.batchtrainer.CNBatchTrainer;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.models.neuralnet.TrainingConfigPanel;
import com.norsavia.models.ui.AbstractModelEditor;
import com.norsavia.models.ui.ModelConfigPanel;
import com.norsavia.utils.GriffinObjectInputStream;
import com.norsavia.utils.IOUtils;
import com.norsavia.utils.file.CsvFileReader;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ExcelAdapter;
import com.norsavia.utils.ui.ExtFileChooser;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.CardLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Listens to the training config panel's property changes, so a reload of input variables
 * refreshes the variable names offered for breakpoints.
 */
public class CompoundNeuralModelEditor extends AbstractModelEditor implements PropertyChangeListener {

	/**
	 * Captures the model's validity flag before building the UI and restores it afterwards.
	 * initGUI can change the cluster-type combo selection, whose listener clears cluster inputs
	 * and calls setModelValid(false). Without the restore, just opening the editor could leave a
	 * valid model marked invalid.
	 */
	public CompoundNeuralModelEditor(CompoundNeuralModel net) {
		compoundModel = net;
		boolean modelValid = compoundModel.isModelValid();
		initComponents();
		initGUI();
		revalidate();
		compoundModel.setModelValid(modelValid);
	}

	public boolean isActiveTraining() {
		return activeTraining;
	}

	public void setActiveTraining(boolean activeTraining) {
		this.activeTraining = activeTraining;
	}

	/**
	 * Clears the training dialog reference and the busy flag, so the next Start Training click
	 * builds a new CompoundNeuralModelTrainingDialog instead of raising the old one.
	 */
	public void doneTraining() {
		errorDialog = null;
		activeTraining = false;
	}

	/**
	 * Enables the purge percentage spinner only while the purge checkbox is ticked. initGUI also
	 * calls this with a null event to set the starting state, so the body must not use evt.
	 */
	private void enablePurgeCBActionPerformed(ActionEvent evt) {
		purgePercentSpinner.setEnabled(enablePurgeCB.isSelected());
	}

	private void addBreakButtonActionPerformed(ActionEvent evt) {
		variableBreakpointsTableModel.addEntry();
	}

	/**
	 * With no selected row (index -1) the new blank row is appended. Otherwise it is inserted at
	 * the selected row's position, pushing that row down.
	 */
	private void insertBreakButtonActionPerformed(ActionEvent evt) {
		int index = breakpointsJTable.getSelectedRow();
		if(index < 0) {
			variableBreakpointsTableModel.addEntry();
		}
		else {
			variableBreakpointsTableModel.insertEntry(index);
		}

	}

	private void removeBreakButtonActionPerformed(ActionEvent evt) {
		int[] selectedIndices = breakpointsJTable.getSelectedRows();
		// Indices are sorted and removed from the highest down, so each removal does not shift the
		// rows still to be removed; for selected rows {3, 1}, row 3 goes first, then row 1.
		java.util.Arrays.sort(selectedIndices);
		for(int i = selectedIndices.length - 1; i >= 0; i--) {
			variableBreakpointsTableModel.removeEntry(selectedIndices[i]);
		}
	}

	private void addClusterButtonActionPerformed(ActionEvent evt) {
		addOrInsertCluster(-1);
	}

	/**
	 * Shared by Add (index -1, append) and Insert (the selected row, or -1 when nothing is
	 * selected, which also appends). The blank ClusterInfo given to the dialog is the same object
	 * added to the table on OK, so the table receives whatever the dialog stored in it. On any
	 * other result nothing is added.
	 */
	private void addOrInsertCluster(int index) {
		Window parent = SwingUtilities.getWindowAncestor(this);
		// A null exclude leaves no name out, so the dialog receives every existing cluster name.
		String[] curNames = clusterInfoTableModel.existingClusterNames(null);
		ClusterInfo info = new ClusterInfo("", "", null, null, null, null, null);
		ClusterInfoEditDialog dialog = new ClusterInfoEditDialog(parent, getClusterVarNames(), curNames, info);
		dialog.setVisible(true);
		if(dialog.getDialogResult() == ClusterInfoEditDialog.OK) {
			if(index < 0)
				clusterInfoTableModel.addCluster(info);
			else
				clusterInfoTableModel.insertCluster(info, index);
		}
	}

	private void insertClusterButtonActionPerformed(ActionEvent evt) {
		int rowIndex = minMaxClusterJTable.getSelectedRow();
		addOrInsertCluster(rowIndex);
	}

	/**
	 * Edits the selected cluster in place: the dialog receives the table's own ClusterInfo, its
	 * result is not checked, and the whole table is refreshed afterwards. The cluster's current
	 * name is left out of the names passed to the dialog, compared trimmed and ignoring case, so
	 * its own name is not counted among the others.
	 */
	private void editClusterButtonActionPerformed(ActionEvent evt) {
		int rowIndex = minMaxClusterJTable.getSelectedRow();
		if(rowIndex < 0)
			return;
		ClusterInfo info = clusterInfoTableModel.getClusterInfo(rowIndex);
		Window parent = SwingUtilities.getWindowAncestor(this);
		String[] curNames = clusterInfoTableModel.existingClusterNames(info.getName());
		ClusterInfoEditDialog dialog = new ClusterInfoEditDialog(parent, getClusterVarNames(), curNames, info);
		dialog.setVisible(true);
		clusterInfoTableModel.fireTableDataChanged();
	}

	/**
	 * Does nothing when no rows are selected; otherwise removeCluster handles all selected rows in
	 * one call.
	 */
	private void removeClusterButtonActionPerformed(ActionEvent evt) {
		int[] rowIndices = minMaxClusterJTable.getSelectedRows();
		if((rowIndices == null) || (rowIndices.length < 1))
			return;
		clusterInfoTableModel.removeCluster(rowIndices);
	}

	/**
	 * A selected row of 0 is passed on and ignored by moveUp; only no selection (-1) stops here.
	 */
	private void moveClusterUpButtonActionPerformed(ActionEvent evt) {
		int rowIndex = minMaxClusterJTable.getSelectedRow();
		if(rowIndex < 0)
			return;
		clusterInfoTableModel.moveUp(rowIndex);
	}

	private void moveClusterDownButtonActionPerformed(ActionEvent evt) {
		int rowIndex = minMaxClusterJTable.getSelectedRow();
		if(rowIndex < 0)
			return;
		clusterInfoTableModel.moveDown(rowIndex);
	}

	/**
	 * Runs for every item event of the combo box. In Swing that means both the deselect and the
	 * select event of one change, so the clearing and invalidation happen twice. It removes the
	 * variables named in both tables from the model's inputs and shows the card whose name equals
	 * the new selection. The table rows themselves are kept.
	 */
	private void clusterDefineTypeCBItemStateChanged(ItemEvent evt) {
		clearClusterInputs();
		updateClusterCardPanel();
		compoundModel.setModelValid(false); // Super brutal...reset everything.
	}

	/**
	 * Drops all trained sub-models and significant clusters, then refreshes the error grid.
	 * Afterwards the grid shows only the default model's row, because getRowCount is
	 * elements.length + 1 = 0 + 1. The cast relies on initGUI having installed an ErrorTableModel.
	 */
	private void clearModelsButtonActionPerformed(ActionEvent evt) {
		compoundModel.setElements(new NeuralClusterElement[]{});
		compoundModel.setSignificantClusters(new ArrayList<ClusterInfo>());
		((ErrorTableModel)errorTable.getModel()).fireTableDataChanged();
	}

	/**
	 * Reads one serialized object from the chosen file and branches on its runtime type. A
	 * ClusterInfo[] replaces the min/max table model, a VariableBreakpoints[] replaces the
	 * breakpoint table model, and any other object is ignored without a message. Read or
	 * class-resolution failures are shown in a dialog and printed to stderr.
	 */
	private void importButtonActionPerformed(ActionEvent evt) {
		ExtFileChooser chooser = new ExtFileChooser("cinf", "Cluster Info");
		if(chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		Object readObj = null;
		try (GriffinObjectInputStream inStrm = new GriffinObjectInputStream(new FileInputStream(chooser.getSelectedFile()))){
			readObj = inStrm.readObject();
			if(readObj instanceof ClusterInfo[]) {
				ClusterInfo[] clInfos = (ClusterInfo[]) readObj;
				clusterInfoTableModel = new ClusterInfoTableModel(clInfos);
				minMaxClusterJTable.setModel(clusterInfoTableModel);
				// Set after the new model is installed. If this changes the selection, the item
				// listener's clearClusterInputs reads the imported rows and the model is marked
				// invalid.
				clusterDefineTypeCB.setSelectedItem("Min Max");
			}
			else if(readObj instanceof VariableBreakpoints[]) {
				VariableBreakpoints[] brks = (VariableBreakpoints[])readObj;
				variableBreakpointsTableModel = new VariableBreakpointsTableModel(brks);
				breakpointsJTable.setModel(variableBreakpointsTableModel);
				// JTable.setModel rebuilds the column model, which drops the variable-name combo
				// editor that updateClusterVarNames installed, so column 0 gets a new one here.
				// Unlike that one, this combo is editable, so a name can also be typed.
				JComboBox cb = new JComboBox(varNamesComboModel);
				cb.setEditable(true);
				breakpointsJTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(cb));
				clusterDefineTypeCB.setSelectedItem("Breakpoints");
			}
		}
		catch (IOException | ClassNotFoundException ex) {
			JOptionPane.showMessageDialog(this, "Error importing cluster definition. " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Writes the array for whichever mode the combo shows as one serialized object, the same form
	 * importButtonActionPerformed reads back. The stream is closed in the finally block even when
	 * writeObject throws. Any exception is shown to the user and printed.
	 */
	private void exportButtonActionPerformed(ActionEvent evt) {
		ExtFileChooser chooser = new ExtFileChooser("cinf", "Cluster Info");
		if(chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		Object toWrite = null;
		if(clusterDefineTypeCB.getSelectedItem().equals("Breakpoints")) {
			toWrite = variableBreakpointsTableModel.getBreakpoints();
		}
		else {
			toWrite = clusterInfoTableModel.getClusters();
		}
		try{
			java.io.ObjectOutputStream outStrm = new java.io.ObjectOutputStream(new FileOutputStream(chooser.getSelectedFile()));	
			try{
				outStrm.writeObject(toWrite);
			}finally{ outStrm.close(); }
		}
		catch(Exception ex) {
			JOptionPane.showMessageDialog(this, "Error exporting cluster definition. " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Validates and commits all edits first; an invalid field stops here, with its message already
	 * shown. While a run is active, the existing dialog is restored and raised instead of starting
	 * another run. Otherwise any previous dialog is closed, and a new one is centred and shown
	 * before training starts on the model.
	 */
	private void startButtonActionPerformed(ActionEvent evt) {
		if(!commitChanges()) {
			return;
		}
		try {
			if(activeTraining) {
				errorDialog.setState(java.awt.Frame.NORMAL);
				errorDialog.toFront();
				return;
			}
			// Set before the dialog and training are created; doneTraining or setActiveTraining
			// clears it again.
			activeTraining = true;
			// A dialog left over from a finished run is closed before the new one replaces it.
			if(errorDialog != null) {
				errorDialog.doClose();
			}
			errorDialog = new CompoundNeuralModelTrainingDialog(compoundModel, this);
			GuiUtilities.placeItAtTheCenterOfTheScreen(errorDialog);
			errorDialog.setVisible(true);
			compoundModel.startTraining(true);
		}
		catch(Exception ex) {
			JOptionPane.showMessageDialog(this, "Error training neural network : " + ex.getMessage(), "Error training", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
	}

	/**
	 * Commits edits first, so the batch trainer starts from validated settings. A trainer that is
	 * still visible is raised rather than duplicated; a hidden or never-created one is replaced
	 * with a new CNBatchTrainer.
	 */
	private void batchTrainerButtonActionPerformed(ActionEvent evt) {
		if(!commitChanges()) { // make sure everything is properly validated first.
			return;
		}
		if(trainer != null && trainer.isVisible()) {
			trainer.toFront();
			return;
		}
		trainer = new CNBatchTrainer(compoundModel);
		trainer.setLocationRelativeTo(this);
		trainer.setVisible(true);
	}

	/**
	 * Components created and laid out by initComponents. The handlers above read these components
	 * and replace their table models.
	 */
	private javax.swing.JButton addBreakButton;
	private javax.swing.JButton addClusterButton;
	private javax.swing.JButton batchTrainerButton;
	private javax.swing.JTable breakpointsJTable;
	private javax.swing.JPanel breakpointsPanel;
	private javax.swing.JButton clearModelsButton;
	private javax.swing.JComboBox clusterDefineTypeCB;
	private javax.swing.JPanel clustersCardPanel;
	private javax.swing.JCheckBox dropOldSubModelsCB;
	private javax.swing.JButton editClusterButton;
	private javax.swing.JCheckBox enablePurgeCB;
	private javax.swing.JTable errorTable;
	private javax.swing.JButton exportButton;
	private javax.swing.JButton importButton;
	private javax.swing.JButton insertBreakButton;
	private javax.swing.JButton insertClusterButton;
	private javax.swing.JLabel jLabel13;
	private javax.swing.JLabel jLabel14;
	private javax.swing.JLabel jLabel15;
	private javax.swing.JLabel jLabel16;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel10;
	private javax.swing.JPanel jPanel12;
	private javax.swing.JPanel jPanel13;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JPanel jPanel4;
	private javax.swing.JPanel jPanel5;
	private javax.swing.JPanel jPanel6;
	private javax.swing.JPanel jPanel7;
	private javax.swing.JPanel jPanel9;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JScrollPane jScrollPane2;
	private javax.swing.JScrollPane jScrollPane3;
	private javax.swing.JTabbedPane jTabbedPane1;
	private javax.swing.JTextField maxAgeTF;
	private javax.swing.JTextField maxPatternsPerClusterTF;
	private javax.swing.JTable minMaxClusterJTable;
	private javax.swing.JPanel minMaxPanel;
	private javax.swing.JTextField minPatternsPerClusterTF;
	private javax.swing.JPanel modelConfigArea;
	private javax.swing.JPanel modelConfigPanelOuter;
	private javax.swing.JButton moveClusterDownButton;
	private javax.swing.JButton moveClusterUpButton;
	private javax.swing.JSpinner purgePercentSpinner;
	private javax.swing.JButton removeBreakButton;
	private javax.swing.JButton removeClusterButton;
	private javax.swing.JButton startButton;
	private javax.swing.JPanel trainingPanelArea;
	private javax.swing.JPanel trainingPanelOuter;

	/**
	 * Builds the widget tree. The 'Neural Structure & Training' tab holds empty areas that initGUI
	 * fills with the model and training config panels. The 'Cluster Definition' tab holds the
	 * purge and pattern-count fields above a card panel with one card per definition mode. The
	 * 'Train & Test Errors' tab holds the error table. Start, Clear Models and Batch Trainer sit
	 * below the tabs. The table models set here are replaced in initGUI.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		jTabbedPane1 = new javax.swing.JTabbedPane();
		jPanel1 = new javax.swing.JPanel();
		modelConfigPanelOuter = new javax.swing.JPanel();
		modelConfigArea = new javax.swing.JPanel();
		trainingPanelOuter = new javax.swing.JPanel();
		trainingPanelArea = new javax.swing.JPanel();
		jPanel4 = new javax.swing.JPanel();
		jPanel6 = new javax.swing.JPanel();
		enablePurgeCB = new javax.swing.JCheckBox();
		jLabel13 = new javax.swing.JLabel();
		purgePercentSpinner = new javax.swing.JSpinner();
		maxAgeTF = new javax.swing.JTextField();
		jLabel14 = new javax.swing.JLabel();
		jLabel15 = new javax.swing.JLabel();
		minPatternsPerClusterTF = new javax.swing.JTextField();
		jLabel16 = new javax.swing.JLabel();
		maxPatternsPerClusterTF = new javax.swing.JTextField();
		dropOldSubModelsCB = new javax.swing.JCheckBox();
		jPanel7 = new javax.swing.JPanel();
		jPanel13 = new javax.swing.JPanel();
		jLabel2 = new javax.swing.JLabel();
		clusterDefineTypeCB = new javax.swing.JComboBox();
		exportButton = new javax.swing.JButton();
		importButton = new javax.swing.JButton();
		clustersCardPanel = new javax.swing.JPanel();
		breakpointsPanel = new javax.swing.JPanel();
		jPanel9 = new javax.swing.JPanel();
		jScrollPane1 = new javax.swing.JScrollPane();
		breakpointsJTable = new javax.swing.JTable();
		jPanel10 = new javax.swing.JPanel();
		insertBreakButton = new javax.swing.JButton();
		addBreakButton = new javax.swing.JButton();
		removeBreakButton = new javax.swing.JButton();
		minMaxPanel = new javax.swing.JPanel();
		jPanel12 = new javax.swing.JPanel();
		addClusterButton = new javax.swing.JButton();
		insertClusterButton = new javax.swing.JButton();
		removeClusterButton = new javax.swing.JButton();
		editClusterButton = new javax.swing.JButton();
		moveClusterUpButton = new javax.swing.JButton();
		moveClusterDownButton = new javax.swing.JButton();
		jScrollPane3 = new javax.swing.JScrollPane();
		minMaxClusterJTable = new javax.swing.JTable();
		jPanel5 = new javax.swing.JPanel();
		jScrollPane2 = new javax.swing.JScrollPane();
		errorTable = new javax.swing.JTable();
		jPanel2 = new javax.swing.JPanel();
		jPanel3 = new javax.swing.JPanel();
		startButton = new javax.swing.JButton();
		clearModelsButton = new javax.swing.JButton();
		batchTrainerButton = new javax.swing.JButton();

		setRequestFocusEnabled(false);
		jPanel1.setMaximumSize(new java.awt.Dimension(822, 609));
		jPanel1.setRequestFocusEnabled(false);
		modelConfigPanelOuter.setBorder(javax.swing.BorderFactory.createTitledBorder("Network Structure"));
		modelConfigPanelOuter.setLayout(new java.awt.BorderLayout());

		// initGUI later sets this area's preferred size to that of the embedded ModelConfigPanel.
		modelConfigArea.setPreferredSize(new java.awt.Dimension(0, 0));
		modelConfigArea.setLayout(new java.awt.BorderLayout());

		modelConfigPanelOuter.add(modelConfigArea, java.awt.BorderLayout.CENTER);

		trainingPanelOuter.setBorder(javax.swing.BorderFactory.createTitledBorder("Training"));
		trainingPanelOuter.setLayout(new java.awt.BorderLayout());

		trainingPanelArea.setPreferredSize(new java.awt.Dimension(0, 0));
		trainingPanelArea.setRequestFocusEnabled(false);
		trainingPanelArea.setLayout(new java.awt.BorderLayout());

		trainingPanelOuter.add(trainingPanelArea, java.awt.BorderLayout.CENTER);

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(modelConfigPanelOuter, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(trainingPanelOuter, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(modelConfigPanelOuter, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(trainingPanelOuter, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
			)
		);
		jTabbedPane1.addTab("Neural Structure & Training", jPanel1);
		jPanel4.setLayout(new java.awt.BorderLayout());

		jPanel6.setPreferredSize(null);
		jPanel6.setRequestFocusEnabled(false);
		enablePurgeCB.setText("Purge Data Rows with % Difference < ");
		enablePurgeCB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				enablePurgeCBActionPerformed(evt);
			}
		});

		jLabel13.setText("Max Patterns per Cluster :");
		jLabel14.setText("Max Age of Data (Days) :");
		jLabel15.setText("(0 will disable max. age check)");
		jLabel16.setText("Min Patterns per Cluster :");
		dropOldSubModelsCB.setText(" Drop old submodels if no new data ( < min patterns per cluster)");
		javax.swing.GroupLayout jPanel6Layout = new javax.swing.GroupLayout(jPanel6);
		jPanel6.setLayout(jPanel6Layout);
		jPanel6Layout.setHorizontalGroup(
			jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel6Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
					.addGroup(jPanel6Layout.createSequentialGroup()
						.addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(jLabel16)
							.addComponent(jLabel14)
						)
						.addGap(20, 20, 20)
						.addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
							.addComponent(maxPatternsPerClusterTF, javax.swing.GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
							.addComponent(minPatternsPerClusterTF, javax.swing.GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
							.addComponent(maxAgeTF)
						)
						.addGap(18, 18, 18)
						.addComponent(jLabel15, javax.swing.GroupLayout.PREFERRED_SIZE, 194, javax.swing.GroupLayout.PREFERRED_SIZE)
					)
					.addGroup(jPanel6Layout.createSequentialGroup()
						.addComponent(enablePurgeCB)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(purgePercentSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 47, javax.swing.GroupLayout.PREFERRED_SIZE)
					)
					.addComponent(dropOldSubModelsCB, javax.swing.GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
				)
				.addContainerGap(368, Short.MAX_VALUE)
			)
			.addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel6Layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jLabel13)
					.addContainerGap(660, Short.MAX_VALUE)
				)
			)
		);
		jPanel6Layout.setVerticalGroup(
			jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel6Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(maxAgeTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel14)
					.addComponent(jLabel15)
				)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(minPatternsPerClusterTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel16)
				)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(maxPatternsPerClusterTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(enablePurgeCB)
					.addComponent(purgePercentSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(dropOldSubModelsCB)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			)
			.addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel6Layout.createSequentialGroup()
					.addGap(67, 67, 67)
					.addComponent(jLabel13)
					.addContainerGap(59, Short.MAX_VALUE)
				)
			)
		);
		jPanel4.add(jPanel6, java.awt.BorderLayout.NORTH);
		jPanel7.setBorder(javax.swing.BorderFactory.createTitledBorder("Cluster Definitions"));
		jPanel13.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
		jLabel2.setText("Define using :");
		jPanel13.add(jLabel2);
		// These two strings are also the card names given to clustersCardPanel.add and the
		// literals compared in commitClusters, importFrom, export and import, so renaming one
		// means renaming every use.
		clusterDefineTypeCB.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[]{"Breakpoints", "Min Max"}));
		clusterDefineTypeCB.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				clusterDefineTypeCBItemStateChanged(evt);
			}
		});
		jPanel13.add(clusterDefineTypeCB);
		exportButton.setText("Export");
		exportButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				exportButtonActionPerformed(evt);
			}
		});
		jPanel13.add(exportButton);
		importButton.setText("Import");
		importButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				importButtonActionPerformed(evt);
			}
		});
		jPanel13.add(importButton);
		// CardLayout lets updateClusterCardPanel show exactly one of the two definition panels at
		// a time.
		clustersCardPanel.setLayout(new java.awt.CardLayout());

		jScrollPane1.setPreferredSize(new java.awt.Dimension(350, 300));
		// initGUI swaps this model for a VariableBreakpointsTableModel and then installs the
		// column 0 editor.
		breakpointsJTable.setModel(new javax.swing.table.DefaultTableModel(
			new Object [][] {
				{null, null, null, null}
			},
			new String [] {
				"Title 1", "Title 2", "Title 3", "Title 4"
			}
		));
		breakpointsJTable.setPreferredSize(null);
		jScrollPane1.setViewportView(breakpointsJTable);
		javax.swing.GroupLayout jPanel9Layout = new javax.swing.GroupLayout(jPanel9);
		jPanel9.setLayout(jPanel9Layout);
		jPanel9Layout.setHorizontalGroup(
			jPanel9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 810, Short.MAX_VALUE)
		);
		jPanel9Layout.setVerticalGroup(
			jPanel9Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 325, Short.MAX_VALUE)
		);
		insertBreakButton.setText("Insert");
		insertBreakButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				insertBreakButtonActionPerformed(evt);
			}
		});
		addBreakButton.setText("Add");
		addBreakButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addBreakButtonActionPerformed(evt);
			}
		});
		removeBreakButton.setText("Remove");
		removeBreakButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				removeBreakButtonActionPerformed(evt);
			}
		});
		javax.swing.GroupLayout jPanel10Layout = new javax.swing.GroupLayout(jPanel10);
		jPanel10.setLayout(jPanel10Layout);
		jPanel10Layout.setHorizontalGroup(
			jPanel10Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel10Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(insertBreakButton)
				.addGap(5, 5, 5)
				.addComponent(addBreakButton)
				.addGap(5, 5, 5)
				.addComponent(removeBreakButton)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			)
		);
		jPanel10Layout.setVerticalGroup(
			jPanel10Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel10Layout.createSequentialGroup()
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(jPanel10Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(insertBreakButton)
					.addComponent(addBreakButton)
					.addComponent(removeBreakButton)
				)
				.addContainerGap()
			)
		);
		javax.swing.GroupLayout breakpointsPanelLayout = new javax.swing.GroupLayout(breakpointsPanel);
		breakpointsPanel.setLayout(breakpointsPanelLayout);
		breakpointsPanelLayout.setHorizontalGroup(
			breakpointsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(jPanel10, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(jPanel9, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		breakpointsPanelLayout.setVerticalGroup(
			breakpointsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(breakpointsPanelLayout.createSequentialGroup()
				.addComponent(jPanel9, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel10, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
			)
		);
		clustersCardPanel.add(breakpointsPanel, "Breakpoints");
		addClusterButton.setText("Add");
		addClusterButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addClusterButtonActionPerformed(evt);
			}
		});
		insertClusterButton.setText("Insert");
		insertClusterButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				insertClusterButtonActionPerformed(evt);
			}
		});
		removeClusterButton.setText("Remove");
		removeClusterButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				removeClusterButtonActionPerformed(evt);
			}
		});
		editClusterButton.setText("Edit");
		editClusterButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				editClusterButtonActionPerformed(evt);
			}
		});
		moveClusterUpButton.setText("Move Up");
		moveClusterUpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				moveClusterUpButtonActionPerformed(evt);
			}
		});
		moveClusterDownButton.setText("Move Down");
		moveClusterDownButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				moveClusterDownButtonActionPerformed(evt);
			}
		});
		javax.swing.GroupLayout jPanel12Layout = new javax.swing.GroupLayout(jPanel12);
		jPanel12.setLayout(jPanel12Layout);
		jPanel12Layout.setHorizontalGroup(
			jPanel12Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel12Layout.createSequentialGroup()
				.addGap(5, 5, 5)
				.addComponent(addClusterButton)
				.addGap(5, 5, 5)
				.addComponent(insertClusterButton)
				.addGap(5, 5, 5)
				.addComponent(removeClusterButton)
				.addGap(5, 5, 5)
				.addComponent(editClusterButton)
				.addGap(5, 5, 5)
				.addComponent(moveClusterUpButton)
				.addGap(5, 5, 5)
				.addComponent(moveClusterDownButton)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			)
		);
		jPanel12Layout.setVerticalGroup(
			jPanel12Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel12Layout.createSequentialGroup()
				.addGap(5, 5, 5)
				.addGroup(jPanel12Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(addClusterButton)
					.addComponent(insertClusterButton)
					.addComponent(removeClusterButton)
					.addComponent(editClusterButton)
					.addComponent(moveClusterUpButton)
					.addComponent(moveClusterDownButton)
				)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			)
		);
		jScrollPane3.setPreferredSize(new java.awt.Dimension(452, 302));
		minMaxClusterJTable.setModel(new javax.swing.table.DefaultTableModel(
			new Object [][] {
				{null}
			},
			new String [] {
				"Title 1"
			}
		));
		jScrollPane3.setViewportView(minMaxClusterJTable);
		javax.swing.GroupLayout minMaxPanelLayout = new javax.swing.GroupLayout(minMaxPanel);
		minMaxPanel.setLayout(minMaxPanelLayout);
		minMaxPanelLayout.setHorizontalGroup(
			minMaxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(jPanel12, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 810, Short.MAX_VALUE)
		);
		minMaxPanelLayout.setVerticalGroup(
			minMaxPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(minMaxPanelLayout.createSequentialGroup()
				.addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel12, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
			)
		);
		clustersCardPanel.add(minMaxPanel, "Min Max");
		javax.swing.GroupLayout jPanel7Layout = new javax.swing.GroupLayout(jPanel7);
		jPanel7.setLayout(jPanel7Layout);
		jPanel7Layout.setHorizontalGroup(
			jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(jPanel13, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(clustersCardPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		jPanel7Layout.setVerticalGroup(
			jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel7Layout.createSequentialGroup()
				.addComponent(jPanel13, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(clustersCardPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 383, Short.MAX_VALUE)
			)
		);
		jPanel4.add(jPanel7, java.awt.BorderLayout.CENTER);
		jTabbedPane1.addTab("Cluster Definition", jPanel4);
		// updateTrainAndTestErrors installs an ErrorTableModel here during initGUI.
		errorTable.setModel(new javax.swing.table.DefaultTableModel(
			new Object [][] {

			},
			new String [] {

			}
		));
		jScrollPane2.setViewportView(errorTable);
		javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		jPanel5Layout.setHorizontalGroup(
			jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 822, Short.MAX_VALUE)
		);
		jPanel5Layout.setVerticalGroup(
			jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 609, Short.MAX_VALUE)
		);
		jTabbedPane1.addTab("Train & Test Errors", jPanel5);
		startButton.setText("Start Training");
		startButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		startButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				startButtonActionPerformed(evt);
			}
		});
		javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(
			jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel3Layout.createSequentialGroup()
				.addComponent(startButton)
				.addGap(462, 462, 462)
			)
		);
		jPanel3Layout.setVerticalGroup(
			jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
				.addGap(0, 0, Short.MAX_VALUE)
				.addComponent(startButton)
			)
		);
		clearModelsButton.setText("Clear Models");
		clearModelsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				clearModelsButtonActionPerformed(evt);
			}
		});
		batchTrainerButton.setText("Batch Trainer");
		batchTrainerButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				batchTrainerButtonActionPerformed(evt);
			}
		});
		javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(
			jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel2Layout.createSequentialGroup()
				.addGap(14, 14, 14)
				.addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(5, 5, 5)
				.addComponent(clearModelsButton)
				.addGap(5, 5, 5)
				.addComponent(batchTrainerButton)
			)
		);
		jPanel2Layout.setVerticalGroup(
			jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel2Layout.createSequentialGroup()
				.addGap(5, 5, 5)
				.addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(clearModelsButton)
					.addComponent(batchTrainerButton)
				)
			)
		);
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(jTabbedPane1)
			.addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addComponent(jTabbedPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 639, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap()
			)
		);
	}//GEN-END:initComponents

	/**
	 * Embedded editors for the model and training configs, created in initGUI. commitChanges asks
	 * each one to validate itself before anything is written to the model.
	 */
	TrainingConfigPanel trainingPanel;
	ModelConfigPanel modelConfigPanel;
	/**
	 * True from a Start Training click until doneTraining; while set, Start only raises
	 * errorDialog.
	 */
	private boolean activeTraining = false;
	CompoundNeuralModelTrainingDialog errorDialog;
	/**
	 * Kept so that a second Batch Trainer click can raise the visible window instead of opening
	 * another.
	 */
	private CNBatchTrainer trainer;

	/**
	 * Copies the model's settings into the fields and tables, then wires the dependent parts in an
	 * order that matters. trainingPanel must exist before updateClusterVarNames reads its training
	 * file. The breakpoint table's model must be installed before column 0 gets its editor,
	 * because setModel rebuilds the columns.
	 */
	private void initGUI() {
		maxAgeTF.setText("" + compoundModel.getMaxAgeOfDataInDays());
		maxPatternsPerClusterTF.setText("" + compoundModel.getMaxNumOfPatternsPerCluster());
		minPatternsPerClusterTF.setText("" + compoundModel.getMinNumberOfPatternsPerClusterToBeSignificant());
		dropOldSubModelsCB.setSelected(compoundModel.isDropOldSubModelsIfNoNewData());
		purgePercentSpinner.setValue(compoundModel.getPurgeThresholdPercent());
		enablePurgeCB.setSelected(compoundModel.isEnableDataPurging());
		enablePurgeCBActionPerformed(null); // sync the spinner's enabled state with the checkbox.
		// Ends an unfinished cell edit when focus leaves the table, so a typed but unconfirmed
		// value is applied before a button acts on the table.
		breakpointsJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		breakpointsExcelAdapter = new ExcelAdapter(breakpointsJTable);
		// Breakpoint and cluster rows start from the model's saved arrays; a null array gives an
		// empty table.
		variableBreakpointsTableModel = new VariableBreakpointsTableModel(compoundModel.getBreakpoints());
		breakpointsJTable.setModel(variableBreakpointsTableModel);
		minMaxClusterJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		clustersExcelAdapter = new ExcelAdapter(minMaxClusterJTable);
		clusterInfoTableModel = new ClusterInfoTableModel(compoundModel.getClusters());
		minMaxClusterJTable.setModel(clusterInfoTableModel);
		// Read here, before the combo selection below. Selecting 'Min Max' there changes the
		// selection and fires the item listener, which clears the cluster inputs from the model
		// and marks it invalid.
		boolean modelValid = compoundModel.isModelValid();
		if(compoundModel.isUseManualClusterDefinition())
			clusterDefineTypeCB.setSelectedItem("Min Max");
		else
			clusterDefineTypeCB.setSelectedItem("Breakpoints");
		modelConfigPanel = new ModelConfigPanel(compoundModel.getModelConfig());
		modelConfigArea.add(modelConfigPanel);
		modelConfigArea.setPreferredSize(modelConfigPanel.getPreferredSize());
		trainingPanel = new TrainingConfigPanel(compoundModel.getTrainingConfig());
		trainingPanelArea.add(trainingPanel);
		trainingPanelArea.setPreferredSize(trainingPanel.getPreferredSize());
		trainingPanel.addPropertyChangeListener(this);
		updateClusterVarNames();
		updateFields();
		updateClusterCardPanel();
		updateTrainAndTestErrors();
		// If the model was valid on entry, the clusters are committed again without the
		// training-file check. This rebuilds the input list and breakpoint indices from the
		// tables, including anything the item listener removed.
		if(modelValid)
			commitClusters(false);
	}

	/**
	 * Only the training panel's 'LoadInputVariables' property refreshes the variable names; other
	 * property changes are ignored.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent ev) {
		if(ev.getPropertyName().equals("LoadInputVariables"))
			updateClusterVarNames();
	}
	
	/**
	 * Refreshes the breakpoint variable names, which are derived from the model's input and output
	 * names.
	 */
	@Override
	public void modelIOUpdated() {
		updateClusterVarNames();
	}

	/**
	 * Rebuilds the shared combo model from getClusterVarNames and installs a fresh read-only combo
	 * editor on breakpoint column 0. The editor shows up to 15 names at once and starts with no
	 * selection, so a cell is not filled in until a name is picked.
	 */
	private void updateClusterVarNames() {
		this.varNamesComboModel = new DefaultComboBoxModel();
		String[] varNames = getClusterVarNames();
		varNamesComboModel.removeAllElements();
		for(String varName : varNames) {
			varNamesComboModel.addElement(varName);
		}
		JComboBox cb = new JComboBox(varNamesComboModel);
		cb.setEditable(false);
		cb.setMaximumRowCount(15);
		cb.setSelectedItem(null);
		breakpointsJTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(cb));
	}

	/**
	 * Returns the header names of the CSV at filename. It returns an empty array, never null, when
	 * the file does not exist or anything fails while reading. A null filename also ends in the
	 * empty array, since new File(null) throws and the exception is swallowed. lastInputFileName
	 * changes only after a successful read, and the reader is closed by try-with-resources.
	 */
	private String[] getInputFileColumnNames(String filename){
		String[] retVarNames = new String[]{};
		try{
			if((new File(filename)).exists()) {
				try (CsvFileReader tmpReader = new CsvFileReader(filename, null)) {
					ArrayList<String> varNames = new ArrayList<>();
					varNames.addAll(Arrays.asList(tmpReader.getColumnNames()));
					
					retVarNames = varNames.toArray(new String[]{});
					this.lastInputFileName = filename;
				}
			}
		}
		catch(Exception e){}
		return retVarNames;
	}

	/**
	 * Lists the variables offered for clustering: the training file's columns minus the model's
	 * output names, then each model input passed through
	 * TextUtils.AddStringToArrayCheckIgnoreCase. For columns [Date, Temp, Load] and output Load,
	 * the file part becomes [Date, Temp]. List.remove takes out only the first exact-case match,
	 * so a column spelled 'load', or a second 'Load', stays.
	 */
	private String[] getClusterVarNames() {
		ArrayList<String> varNames = new ArrayList<>();
		String[] fileColNames = getInputFileColumnNames(trainingPanel.getTrainDataFile());
		if(fileColNames != null)
			varNames.addAll(Arrays.asList(fileColNames));
		for(String output :compoundModel.getOutputNames()) {   // nuke the model outputs - we can't cluster on the values we are trying to predict.
			varNames.remove(output);
		}
		String[] ret = varNames.toArray(new String[]{});
		for(String var : compoundModel.getInputNames()) {  // make sure every model input is listed, even if it is missing from the training file.
			ret = TextUtils.AddStringToArrayCheckIgnoreCase(ret, var, false);
		}
		return ret;
	}

	/**
	 * Writes the on-screen cluster mode and both tables into the model before delegating, so the
	 * import starts from the user's current cluster settings. When settings are imported, the
	 * model config panel gets the whole imported config. The training panel receives only the
	 * learning rate, momentum, batch flag and batch size. The variable names and error grid are
	 * refreshed in every case.
	 */
	public void importFrom(NeuralNetModel source, boolean importInputs, boolean importOutputs, boolean importSettings) {
		compoundModel.setUseManualClusterDefinition(clusterDefineTypeCB.getSelectedItem().equals("Min Max")); // copy off existing values first.
		compoundModel.setBreakpoints(variableBreakpointsTableModel.getBreakpoints());
		compoundModel.setClusters(clusterInfoTableModel.getClusters());
		compoundModel.importFrom(source, importInputs, importOutputs, importSettings);
		if(importSettings) {
			modelConfigPanel.setModelConfig(compoundModel.getModelConfig());
			TrainingConfig imported = compoundModel.getTrainingConfig();
			trainingPanel.setLearningSettings(imported.getLearningRate(), imported.getMomentum(), imported.isBatchTraining(), imported.getBatchSize());
		}
		updateClusterVarNames();
		updateTrainAndTestErrors();
	}

	/**
	 * Refreshes the min/max cluster rows and rebuilds the error grid from the model's current
	 * sub-models; the breakpoint table is not refreshed here.
	 */
	public void updateFields() {
		clusterInfoTableModel.fireTableDataChanged();
		updateTrainAndTestErrors();
	}
	
	private void updateClusterCardPanel() {
		CardLayout cardLayout = (CardLayout)clustersCardPanel.getLayout();
		// The selected item's text is used directly as the card name, so it must match a name
		// given to clustersCardPanel.add.
		cardLayout.show(clustersCardPanel, clusterDefineTypeCB.getSelectedItem().toString());
	}
	
	/**
	 * Installs a new ErrorTableModel each time rather than firing a data change, so the JTable
	 * re-creates its columns. The column count depends on the model's current number of outputs.
	 */
	private void updateTrainAndTestErrors() {
		errorTable.setModel(new ErrorTableModel());
	}

	/**
	 * Validates in a fixed order and stops at the first failure, each check showing its own
	 * message. The order is: the two config panels, the three integer fields, every model variable
	 * present in the training file, then the cluster definitions. Nothing is written to
	 * compoundModel until every check has passed, because commitClusters, the last check, writes
	 * only on success.
	 */
	@Override
	public boolean commitChanges() {
		if(!modelConfigPanel.commitChanges()) { // bail if invalid.
			return false;
		}
		if(!trainingPanel.commitChanges()) {
			return false;
		}
		if(!IOUtils.checkInteger(this, maxAgeTF.getText().trim(), "Max. Age for Data")) {
			return false;
		}
		if(!IOUtils.checkInteger(this, maxPatternsPerClusterTF.getText().trim(), "Max. number of Patterns per Cluster")) {
			return false;
		}
		if(!IOUtils.checkInteger(this, minPatternsPerClusterTF.getText().trim(), "Min. number of Patterns per Cluster")) {
			return false;
		}
		// This match is exact and case-sensitive, unlike the lower-case column checks in
		// commitClusters. If the training file is missing or unreadable the column list is empty,
		// so any model variable fails here; a model with no variables passes.
		String[] inputFileColumns = getInputFileColumnNames(trainingPanel.getTrainDataFile());
		for(String modelVar :compoundModel.getAllVarNames()) { // every model variable must be a column in the training file.
			boolean varExists = false;
			for(String inputCol : inputFileColumns) {
				if(inputCol.equals(modelVar)) {
					varExists = true;
					break;
				}
			}
			if(!varExists) {
				JOptionPane.showMessageDialog(this, "Model variable '" + modelVar + "' is not a column in the training data file.", "Invalid Model Input", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		if(!commitClusters(true)) {
			return false;
		}
		// The model receives new config objects built from the panels' configs, and the job tag is
		// then set on the model's own instance.
		compoundModel.setModelConfig(new ModelConfig(modelConfigPanel.getModelConfig()));
		compoundModel.setTrainingConfig(new TrainingConfig(trainingPanel.getTrainingConfig()));
		compoundModel.getTrainingConfig().setJobTag(compoundModel.getName()); // so we know which job the training belongs to..
		// parseInt only runs on text that checkInteger accepted above, after the same trim.
		compoundModel.setMaxAgeOfDataInDays(Integer.parseInt(maxAgeTF.getText().trim()));
		compoundModel.setMaxNumOfPatternsPerCluster(Integer.parseInt(maxPatternsPerClusterTF.getText().trim()));
		compoundModel.setMinNumberOfPatternsPerClusterToBeSignificant(Integer.parseInt(minPatternsPerClusterTF.getText().trim()));
		compoundModel.setEnableDataPurging(enablePurgeCB.isSelected());
		compoundModel.setPurgeThresholdPercent((Integer)purgePercentSpinner.getValue());
		compoundModel.setDropOldSubModelsIfNoNewData(dropOldSubModelsCB.isSelected());
		return true;
	}

	/**
	 * Validates only the mode selected in the combo. Breakpoints needs at least one row with
	 * values, must pass the table's validate, may not use an output variable, and with
	 * checkTrainFile each variable must match a training-file column ignoring case. Min Max
	 * applies the same output and file checks to every variable of every cluster. On success both
	 * tables are written to the model whatever the mode, then the input list and breakpoint lookup
	 * are rebuilt.
	 */
	public boolean commitClusters(boolean checkTrainFile)  {  // use the editable panels to "commit" values into the model.
		String[] trainFileVarNames = getInputFileColumnNames(trainingPanel.getTrainDataFile());
		VariableBreakpoints[] breakpoints = variableBreakpointsTableModel.getBreakpoints();
		if(clusterDefineTypeCB.getSelectedItem().equals("Breakpoints")) {
			// breakpoints holds only rows with at least one value, so a table of names without
			// values also counts as empty here.
			if(breakpoints.length < 1) {
				JOptionPane.showMessageDialog(this, "No Breakpoints Defined", "Enter at least one breakpoint", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			try {
				variableBreakpointsTableModel.validate();
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog(this, ex.getMessage(), "Invalid Breakpoints", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			for(VariableBreakpoints breakpoint : breakpoints) {
				for(String outputName : compoundModel.getOutputNames()) {
					if(outputName.equals(breakpoint.getVariableName())) {
						JOptionPane.showMessageDialog(this, "Output variable " + outputName + " cannot be used for a breakpoint.", "Invalid Cluster Variable", JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
				// trainFileVarNames is an empty array rather than null when the file cannot be
				// read. With checkTrainFile set, every breakpoint variable then fails this check.
				if(checkTrainFile && trainFileVarNames != null) {
					boolean matchFound = false;
					for(String fileVarName : trainFileVarNames) {
						// Compared in lower case, so a breakpoint on 'temp' matches a file column
						// 'Temp'.
						if(fileVarName.toLowerCase().equals(breakpoint.getVariableName().toLowerCase())) {
							matchFound = true;
							break;
						}
					}
					if(!matchFound) {
						JOptionPane.showMessageDialog(this, "Variable " + breakpoint.getVariableName() + " is not a column in the training data file.", "Invalid Breakpoint Variable", JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			}
		}
		ClusterInfo[] clusters = clusterInfoTableModel.getClusters();
		if(clusterDefineTypeCB.getSelectedItem().equals("Min Max")) {
			if(clusters.length < 1) {
				JOptionPane.showMessageDialog(this, "No Clusters Defined", "Enter at least one valid cluster", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			for(ClusterInfo cluster : clusters) {
				for(String varName : cluster.getVariableNames()) {
					for(String outputName : compoundModel.getOutputNames()) { // first make sure not using network outputs for our variables (obvious).
						if(outputName.equals(varName)) {
							JOptionPane.showMessageDialog(this, "Output variable " + outputName + " cannot be used for as a cluster variable.", "Invalid Cluster Variable", JOptionPane.ERROR_MESSAGE);
							return false;
						}
					}
					if(checkTrainFile && trainFileVarNames != null) {
						boolean matchFound = false;
						for(String fileVarName : trainFileVarNames) {
							if(fileVarName.toLowerCase().equals(varName.toLowerCase())) {
								matchFound = true;
								break;
							}
						}
						if(!matchFound) {
							JOptionPane.showMessageDialog(this, "Variable " + varName + " is not a column in the training data file.", "Invalid Min/Max Variable", JOptionPane.ERROR_MESSAGE);
							return false;
						}
					}
				}
			}
		}
		// by this point here it is clean....so now we commit the changes.
		compoundModel.setUseManualClusterDefinition(clusterDefineTypeCB.getSelectedItem().equals("Min Max")); 
		compoundModel.setBreakpoints(breakpoints);
		compoundModel.setClusters(clusters);
		compoundModel.consolidateInputList(); // build the overall model input list from what we selected as the clustering variables.
		compoundModel.buildBreakpointVariableIndices(); // build the breakpoints lookup.
		return true;
	}

	/**
	 * Removes from the model's inputs every variable named in either table, whichever mode is
	 * selected; the rows themselves stay.
	 */
	private void clearClusterInputs() {
		removeBreakpointInputVars();
		removeClusterInputVars();
	}

	private void removeBreakpointInputVars() {
		for(VariableBreakpoints breakpoint : variableBreakpointsTableModel.getBreakpoints()) {
			compoundModel.removeClusterInput(breakpoint.getVariableName());
		}
	}

	String lastClusterType = "";
	private void removeClusterInputVars() {
		for(ClusterInfo info : clusterInfoTableModel.getClusters()) {
			for(String name : info.getVariableNames()) {
				compoundModel.removeClusterInput(name);
			}
		}
	}
	
	/**
	 * The model being edited. The handlers and inner table models write into it directly, chiefly
	 * calling setModelValid(false) after each change.
	 */
	CompoundNeuralModel compoundModel;
	VariableBreakpointsTableModel variableBreakpointsTableModel;
	ClusterInfoTableModel clusterInfoTableModel;
	DefaultComboBoxModel varNamesComboModel;
	ExcelAdapter breakpointsExcelAdapter;
	ExcelAdapter clustersExcelAdapter;
	/**
	 * The last training file whose columns were read successfully.
	 */
	String lastInputFileName;
	
	/**
	 * Table model for the breakpoint grid: one editable row per variable, with the name in column
	 * 0 and up to four breakpoint strings in columns 1 to 4. Every edit, add, insert or in-range
	 * removal marks the model invalid. Rows are turned into VariableBreakpoints only by
	 * getBreakpoints.
	 */
	class VariableBreakpointsTableModel extends AbstractTableModel {

		public VariableBreakpointsTableModel(VariableBreakpoints[] breakpoints) {
			if(breakpoints != null) {
				for(VariableBreakpoints vb : breakpoints) {
					entries.add(new VariableBreakpointsTableEntry(vb));
				}
			}
		}
		ArrayList <VariableBreakpointsTableEntry> entries = new ArrayList<>();
		@Override
		public int getRowCount() {
			return entries.size();
		}

		/**
		 * Five columns: the variable name plus one for each slot of
		 * VariableBreakpointsTableEntry's four-element array. Changing one of these counts without
		 * the other breaks the column-to-slot mapping.
		 */
		@Override
		public int getColumnCount() {
			return 5;
		}

		/**
		 * A column c above 0 reads breakpoint slot c - 1, so column 1 ('Breakpoint 1') maps to
		 * slot 0.
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if(columnIndex == 0)
				return entries.get(rowIndex).getVariableName();
			return entries.get(rowIndex).getBreakPoints(columnIndex - 1);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public String getColumnName(int column) {
			if(column == 0) return "Variable Name";
			return "Breakpoint " + column;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		/**
		 * A null value leaves the cell unchanged, as when the name editor closes with nothing
		 * picked. Any other value marks the model invalid, even breakpoint text that the entry
		 * rejects as not a number.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if(aValue == null)
				return;
			
			if(columnIndex == 0)
				entries.get(rowIndex).setVariableName(aValue.toString());
			else {
				entries.get(rowIndex).setBreakPoints(aValue.toString(), columnIndex - 1);
			}
			compoundModel.setModelValid(false);
		}

		/**
		 * Checks each row with a non-blank name. Its trimmed name must not appear on any other
		 * row, and its non-blank breakpoints, taken in slot order, must number at least one and be
		 * strictly increasing. For 'Temp' with slots 10, blank, 20 the values are [10, 20] and
		 * pass; 20, 10 fails. A duplicate 'Temp' on rows 0 and 2 is reported as row 0 and row 2,
		 * since row 0 is checked first.
		 */
		public void validate() throws Exception{
			// need to check for duplicate variables and non-increasing breakpoints.
			for(int i = 0; i < entries.size(); i++) {
				VariableBreakpointsTableEntry entry = entries.get(i);
				if(entry.getVariableName().trim().equals(""))
					continue; // blank lines should just be ignored.
				for(int j = 0; j < entries.size(); j++) {
					if(i == j) // compare against the rest of the list.
						continue;
					if(entry.getVariableName().trim().equals(entries.get(j).getVariableName().trim())) {
						throw new Exception("Duplicate Variable " + entry.getVariableName() + " at row " + i + " and row " + j);
					}
				}
				// The loop runs only with two or more breakpoints, so getVariableBreakpoints,
				// which returns null for none, is never null here. The zero-breakpoint case is
				// caught after the loop.
				for(int j = 1; j < entry.getNumBreakpoints(); j++) {
					if(entry.getVariableBreakpoints().getBreakpoints(j) <= entry.getVariableBreakpoints().getBreakpoints(j - 1)) {
						throw new Exception("Brekapoints for " + entry.getVariableName() + " must be strictly increasing");
					}
				}
				if(entry.getNumBreakpoints() == 0)
					throw new Exception("No breakpoints defined for variable " + entry.getVariableName());
			}
		}
		
		/**
		 * Keeps table order; rows without values are left out, so the array can be shorter than
		 * getRowCount.
		 */
		public VariableBreakpoints[] getBreakpoints() {
			ArrayList<VariableBreakpoints> list = new ArrayList<>();
			for(VariableBreakpointsTableEntry entry : entries) {
				VariableBreakpoints vb = entry.getVariableBreakpoints();
				if(vb != null) // skip rows without breakpoints.
					list.add(vb);
			}
			return list.toArray(new VariableBreakpoints[]{});
		}

		public void addEntry() {
			entries.add(new VariableBreakpointsTableEntry());
			fireTableRowsInserted(entries.size() - 1, entries.size() - 1);
			compoundModel.setModelValid(false);
		}

		/**
		 * An index outside 0..size-1 falls back to addEntry, which appends and already invalidates
		 * the model.
		 */
		public void insertEntry(int index){
			if(index >= 0 && index < entries.size()) {
				entries.add(index, new VariableBreakpointsTableEntry());
				fireTableRowsInserted(index, index);
			}
			else
				addEntry();
			compoundModel.setModelValid(false);
		}

		/**
		 * The row's variable is taken out of the model's cluster inputs before the row goes. An
		 * out-of-range index does nothing, not even invalidate the model.
		 */
		public void removeEntry(int index) {
			if(index >= 0 && index < entries.size()) {
				compoundModel.removeClusterInput(entries.get(index).getVariableName());
				entries.remove(index);
				fireTableRowsDeleted(index, index);
				compoundModel.setModelValid(false);
			}
		}
	}
	
	/**
	 * One editable breakpoint row. Its values are kept as the typed strings, so blank slots can
	 * sit between values; getVariableBreakpoints turns them into numbers.
	 */
	class VariableBreakpointsTableEntry {
		
		public VariableBreakpointsTableEntry(){}
		/**
		 * Copies the values into slots by position as decimal strings. With more than four values,
		 * the store past slot 3 throws ArrayIndexOutOfBoundsException.
		 */
		public VariableBreakpointsTableEntry(VariableBreakpoints vb) {
			this.variableName = vb.getVariableName();
			double[] bps = vb.getBreakpoints();
			for(int i = 0; i < bps.length; i++) {
				breakPoints[i] = "" + bps[i];
			}
		}
		
		String variableName = "";
		String[] breakPoints = new String[4];

		/**
		 * A never-set slot is null and reads as the empty string.
		 */
		public String getBreakPoints(int idx) {
			if(breakPoints[idx] == null)
				return "";
			return breakPoints[idx];
		}

		/**
		 * An empty string clears the slot. Any other text is stored only if Double.parseDouble
		 * accepts it, so 'abc' or ' ' keeps the previous value with no error. As a result, every
		 * stored non-blank slot parses again later in getVariableBreakpoints.
		 */
		public void setBreakPoints(String breakPoints, int idx) {
			try{
				if(breakPoints.equals(""))
					this.breakPoints[idx] = breakPoints;
				else {
					Double.parseDouble(breakPoints);
					this.breakPoints[idx] = breakPoints;
				}
			}catch(Exception ex) {}
		}

		public String getVariableName() {
			return variableName;
		}

		public void setVariableName(String variableName) {
			this.variableName = variableName;
		}

		/**
		 * Counts slots that are non-null and non-blank after trimming. Gaps are allowed, so slots
		 * ['1', '', '3', null] give 2.
		 */
		public int getNumBreakpoints() {
			int numBreakpoints = 0;
			for(int i = 0; i < breakPoints.length; i++) {
				if(breakPoints[i] != null && !breakPoints[i].trim().equals(""))
					numBreakpoints++;
			}
			return numBreakpoints;
		}

		/**
		 * Compacts the non-blank slots into a double array in slot order, so ['1', '', '3', null]
		 * becomes [1.0, 3.0].
		 */
		public VariableBreakpoints getVariableBreakpoints() {
			int numBreakpoints = getNumBreakpoints();
			if(numBreakpoints == 0)
				return null;  // die silently..we are validated so no prob.
			double[] vals = new double[numBreakpoints];
			int idx = 0;
			for(int i = 0; i < breakPoints.length; i++) {
				if(breakPoints[i] != null && !breakPoints[i].trim().equals("")) {
					vals[idx] = Double.parseDouble(breakPoints[i]);
					idx++;
				}
			}
			return new VariableBreakpoints(variableName, vals);
		}
	}
	
	/**
	 * Table model for the min/max clusters: a read-only name and range summary per row. It holds
	 * the ClusterInfo objects themselves, so the edit dialog's changes show after a refresh. Every
	 * add, insert, removal or move marks the model invalid.
	 */
	class ClusterInfoTableModel extends AbstractTableModel {
		ArrayList<ClusterInfo> clusters = new ArrayList<>();

		public ClusterInfoTableModel(ClusterInfo[] c) {
			if(c != null) {
				for(int i = 0; i < c.length; i++) {
					clusters.add(c[i]);
				}
			}
		}
	
		
		@Override
		public int getRowCount() {
			return clusters.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if(columnIndex == 0) 
				return clusters.get(rowIndex).getName();
			// Column 1 shows the cluster's own text from getClusterInfo(true).
			return clusters.get(rowIndex).getClusterInfo(true);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public String getColumnName(int column) {
			if(column == 0)
				return "Name";
			return "Input Ranges";
		}

		/**
		 * Cells are never edited in the grid; all changes go through ClusterInfoEditDialog.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		public void addCluster(ClusterInfo clusterInfo) {
				clusters.add(clusterInfo);
				fireTableRowsInserted(clusters.size() - 1, clusters.size() - 1);
				compoundModel.setModelValid(false);
		}

		/**
		 * index must lie in 0..size, as a selected row does; ArrayList.add throws otherwise.
		 */
		public void insertCluster(ClusterInfo clusterInfo, int index) {
				clusters.add(index, clusterInfo);
				fireTableRowsInserted(index, index);
				compoundModel.setModelValid(false);
		}

		/**
		 * Sorts the caller's array in place and removes from the highest index down, so {1, 3}
		 * removes row 3, then row 1, without shifting. Each pass first runs clearClusterInputs.
		 * That takes the variables of every row in both tables out of the model's inputs, not only
		 * those of the removed cluster.
		 */
		public void removeCluster(int[] indices) {
			Arrays.sort(indices);
			for(int i = indices.length - 1; i >= 0; i--) {
				clearClusterInputs();
				clusters.remove(indices[i]);
				fireTableRowsDeleted(indices[i], indices[i]);
				compoundModel.setModelValid(false);
			}
		}

		public ClusterInfo getClusterInfo(int index) {
			return clusters.get(index);
		}

		public ClusterInfo[] getClusters() {
			return clusters.toArray(new ClusterInfo[]{});
		}

		/**
		 * Row 0 cannot move up. Otherwise the cluster is removed and re-added one place earlier,
		 * so index 2 ends at 1 and the former row 1 becomes row 2.
		 */
		public void moveUp(int index) {
			if(index <= 0) {
				return;
			}
			ClusterInfo info = clusters.remove(index);
			clusters.add(index - 1, info);
			fireTableDataChanged();  // just fire it all..not too many rows.
			compoundModel.setModelValid(false);
		}

		/**
		 * The last row cannot move down. In a three-row table, index 2 returns at once, while
		 * index 1 trades places with row 2.
		 */
		public void moveDown(int index) {
			if(index >= clusters.size() - 1) {
				return;
			}
			ClusterInfo info = clusters.remove(index);
			clusters.add(index + 1, info);
			fireTableDataChanged();
			compoundModel.setModelValid(false);
		}

		/**
		 * Lists cluster names in table order, skipping any that equal exclude after trimming and
		 * lowering case; with exclude 'North ' a cluster named 'north' is left out. A null exclude
		 * keeps every name.
		 */
		public String[] existingClusterNames(String exclude) {
			ArrayList<String> retList = new ArrayList<>();
			for(int i = 0; i < clusters.size(); i++) {
				if(exclude != null && clusters.get(i).getName().trim().toLowerCase().equals(exclude.trim().toLowerCase()))
					continue;
				retList.add(clusters.get(i).getName());
			}
			return retList.toArray(new String[]{});
		}
	}
	
	/**
	 * Read-only grid of results. It has one row per sub-model in compoundModel.elements plus a
	 * final row for defaultNeuralModel. After the Cluster column come five columns per output:
	 * train error, test error, pattern count, trained time and iterations. Values are read from
	 * the model on each call, so a repaint shows current results.
	 */
	class ErrorTableModel extends AbstractTableModel {

		/**
		 * Formats the trained-time column as month/day/two-digit year with 24-hour time.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		
		public ErrorTableModel() {
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		/**
		 * A column c above 0 belongs to output (c - 1) / 5 and is of kind (c - 1) % 5. Column 7
		 * gives output 1, kind 1, so it is the test error of the second output.
		 */
		@Override
		public String getColumnName(int column) {
			if(column == 0) return "Cluster";
			int outIndex = (int)Math.floor((column - 1) / 5.0);
			int colType = (column - 1) % 5;
			switch(colType) {
				case 0 : return "Train Error (" + compoundModel.getOutputNames(outIndex) + ")";
				case 1 : return "Test Error (" + compoundModel.getOutputNames(outIndex) + ")";
				case 2 : return "# Train Patterns (" + compoundModel.getOutputNames(outIndex) + ")";
				case 3 : return "Trained Time (" + compoundModel.getOutputNames(outIndex) + ")";
			}
			return "Iterations (" + compoundModel.getOutputNames(outIndex) + ")";
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public int getRowCount() {
			// With elements null there are no rows at all, not even the default row; an empty
			// array gives just the default row.
			return compoundModel.elements != null ? compoundModel.elements.length + 1 : 0; // +1 for default.
		}

		@Override
		public int getColumnCount() {
			return 1 + compoundModel.getNumOutputs() * 5; // 1 for the row names, then 5 per output.
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if(columnIndex == 0) {
				if(rowIndex < compoundModel.elements.length)
					return compoundModel.elements[rowIndex].getName();
				return compoundModel.defaultNeuralModel.getName();
			}
			int outIndex = (int)Math.floor((columnIndex - 1) / 5.0);
			int colType = (columnIndex - 1) % 5;
			
			// Rows past the sub-models map to the default model, which is always the last row.
			NeuralNetModel model = rowIndex < compoundModel.elements.length ? compoundModel.elements[rowIndex] : compoundModel.defaultNeuralModel;
			boolean haveModel = true;
			try{
				// A missing model, missing output networks or a lookup that throws all count as no
				// result. Such cells then show 'no result yet' or a blank instead of an exception.
				if(model == null || model.getOutputNetworks() == null || model.getOutputNetworks(outIndex) == null) {
					haveModel = false;
				}
			}
			catch(Exception ex) {
				haveModel = false;
			}
			// Any exception from the result getters shows 'error' in that cell, so one failing
			// value does not stop the rest of the table from painting.
			try{
				switch(colType) {
					case 0: return !haveModel ? "no result yet" : TextUtils.FormatDouble(model.getTrainError(outIndex));
					case 1: return !haveModel ? "no result yet" : TextUtils.FormatDouble(model.getTestError(outIndex));
					case 2: return !haveModel ? "" : "" + model.getNumPatternsUsedForTraining(outIndex);
					// A trained time below 1 ms (0 or negative) counts as never trained and is
					// left blank.
					case 3 : if(!haveModel)
						return "";
						long trainedOn = model.getLastTrainedOnMilliseconds(outIndex);
						if(trainedOn < 1)
							return "";
						return dateFormat.format(new Date(trainedOn));
				}
				// Kind 4, iterations: blank when there is no model or the count is zero.
				if(!haveModel)
					return "";
				long iterations = model.getTrainedIterations(outIndex);
				if(iterations == 0)
					return "";
				return "" + iterations;
			}
			catch(Exception ex){ return "error"; }
		}
	}
}
