/*
 * A window for editing a batch-training configuration kept in a base NeuralNetModel, and for
 * training every NeuralStructure in it in parallel. Start commits the form to the configuration,
 * prepares each structure and puts them all on a shared blocking queue. Worker TrainerThreads then
 * take structures from that queue. A separate monitor thread joins the workers and returns to the
 * event thread to reset the buttons. The threads field is non-null only while a run is active, and
 * closing the window relies on that to decide whether to ask before stopping. Buttons in the table
 * plot or save a structure's trained model.
 */
package com.norsavia.models.neuralnet.batchtrain;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.ModelFile;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.NeuralNetwork;
import com.norsavia.models.ui.DCCPlotDialog;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.ui.ButtonTableCellEditor;
import com.norsavia.utils.ui.ButtonTableCellRenderer;
import com.norsavia.utils.ui.ExtFileChooser;
import com.norsavia.utils.ui.GriffinIcons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Window that trains a list of {@link NeuralStructure}s derived from a base model on several
 * {@link TrainerThread}s. The {@link BatchTrainConfiguration} edited here is kept in the base model.
 */
public class BatchTrainer extends JFrame {

	/**
	 * Passed to each structure and each trainer thread, so their messages go to this class's
	 * logger.
	 */
	private static final Logger logger = LogManager.getLogger(BatchTrainer.class);

	private final NeuralNetModel model;
	/**
	 * The same object the model holds, so every edit made here goes straight into the model.
	 */
	private final BatchTrainConfiguration config;
	/** Copy of the configuration as last committed, used to tell whether the model changed */
	private BatchTrainConfiguration committed;
	private final StructureTableModel tableModel;

	/**
	 * Recreated on each Start, and cleared by Stop so that waiting structures are never picked up.
	 */
	private BlockingQueue<NeuralStructure> jobQueue;
	/**
	 * Non-null from a successful Start until trainingFinished runs on the event thread.
	 */
	private TrainerThread[] threads;
	/**
	 * Reset on each Start. trainingFinished reads it to mark the structures that did not complete.
	 */
	private volatile boolean stopRequested = false;

	public BatchTrainer(NeuralNetModel model) {
		super("Batch Trainer - " + model.getName());
		setIconImages(GriffinIcons.getGriffinIcons());
		this.model = model;
		// A model with no configuration gets a new one, and it is stored on the model before use,
		// so later edits are kept with the model.
		if (model.getBatchTrainConfiguration() == null) {
			model.setBatchTrainConfiguration(new BatchTrainConfiguration(model));
		}
		config = model.getBatchTrainConfiguration();
		// The snapshot is taken after the configuration is resolved, so the first commitChanges
		// marks the model changed only if the user actually edited something.
		committed = new BatchTrainConfiguration(config);
		tableModel = new StructureTableModel(config);
		initComponents();
		trainFileTF.setText(config.getTrainingDataFile());
		testPercentSpinner.setValue(config.getTestDataPercent());
		// Clamped to 1 because the spinner's range starts at 1. A stored value of 0 or less is
		// shown as 1.
		threadsSpinner.setValue(Math.max(1, config.getMaxTrainThreads()));
		autoSaveCB.setSelected(config.isAutoSaveModelAfterTraining());
	}

	/**
	 * Sets up every structure of the configuration on the base model and starts up to
	 * maxTrainThreads {@link TrainerThread}s that train them from the given queue.
	 * 
	 * @param tableModel table to update while training, may be null
	 * @throws InvalidArgumentException if a structure is set up improperly; no thread is started then
	 */
	static TrainerThread[] startTrainerThreads(NeuralNetModel base, BatchTrainConfiguration config,
			StructureTableModel tableModel, BlockingQueue<NeuralStructure> queue, Logger logger)
			throws InvalidArgumentException {
		// Every structure is set up before any is queued. If setupTraining throws partway through,
		// nothing has been queued and no thread has been started.
		NeuralStructure[] structures = config.getStructures();
		for (int i = 0; i < structures.length; i++) {
			NeuralStructure ns = structures[i];
			ns.tableModel = tableModel;
			ns.saveAfterTraining = config.isAutoSaveModelAfterTraining();
			ns.setLogger(logger);
			// The loop index i is passed as the structure's position, the same index the table
			// uses for its row.
			ns.setupTraining(base, i, config.getTrainingDataFile(), config.getTestDataFile(), config.getTestDataPercent());
		}
		queue.addAll(Arrays.asList(structures));
		// Uses no more threads than structures and at least one. For example, 4 threads with 2
		// structures gives 2 threads, and 4 threads with 10 structures gives 4 threads that keep
		// taking from the queue.
		TrainerThread[] threads = new TrainerThread[Math.max(1, Math.min(config.getMaxTrainThreads(), structures.length))];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new TrainerThread(queue, logger);
			threads[i].start();
		}
		return threads;
	}

	private void initComponents() {
		JLabel baseLabel = new JLabel("Base model : " + model.getName());
		JLabel fileLabel = new JLabel("Training data file :");
		trainFileTF = new JTextField(30);
		JButton browseButton = new JButton("Browse...");
		JLabel percentLabel = new JLabel("Test data percent :");
		// Initial values only. The constructor overwrites them from the configuration after
		// initComponents returns.
		testPercentSpinner = new JSpinner(new SpinnerNumberModel(5, 0, 99, 1));
		JLabel threadsLabel = new JLabel("Training threads :");
		threadsSpinner = new JSpinner(new SpinnerNumberModel(4, 1, 64, 1));
		autoSaveCB = new JCheckBox("Save named structures after training");
		addButton = new JButton("Add");
		removeButton = new JButton("Remove");
		startButton = new JButton("Start");
		stopButton = new JButton("Stop");
		JButton closeButton = new JButton("Close");
		stopButton.setEnabled(false);

		// The close box runs closeWindow, so a running batch can be confirmed and stopped and the
		// form committed before disposal.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeWindow();
			}
		});
		browseButton.addActionListener(evt -> browseButtonActionPerformed());
		addButton.addActionListener(evt -> tableModel.addNewEntry());
		removeButton.addActionListener(evt -> {
			// A pending cell edit is finished first, so it lands on its own row before the
			// selected rows are removed and the indices shift.
			stopTableEditing();
			tableModel.removeEntries(structureTable.getSelectedRows());
		});
		startButton.addActionListener(evt -> startButtonActionPerformed());
		stopButton.addActionListener(evt -> stopTraining());
		closeButton.addActionListener(evt -> closeWindow());

		structureTable = new JTable(tableModel);
		structureTable.setRowHeight(24);
		// Columns 1 and 3 to 6 hold Integer indices into these name arrays. Column 7 is widened.
		setIndexColumn(1, NeuralNetwork.NETWORK_TYPE_STRINGS);
		setIndexColumn(3, NeuralNetModel.ACTIVATION_FUNCTION_STRINGS);
		setIndexColumn(4, NeuralNetModel.ACTIVATION_FUNCTION_STRINGS);
		setIndexColumn(5, NeuralNetModel.NORMALIZATION_OPTION_STRINGS);
		setIndexColumn(6, NeuralNetModel.NORMALIZATION_OPTION_STRINGS);
		// The button event's ID is taken as the table row whose trained model is plotted or saved.
		structureTable.getColumnModel().getColumn(10).setCellEditor(new ButtonTableCellEditor(evt -> plotDcc(evt.getID()), "DCC"));
		structureTable.getColumnModel().getColumn(10).setCellRenderer(new ButtonTableCellRenderer());
		structureTable.getColumnModel().getColumn(11).setCellEditor(new ButtonTableCellEditor(evt -> saveModel(evt.getID()), "Save"));
		structureTable.getColumnModel().getColumn(11).setCellRenderer(new ButtonTableCellRenderer());
		structureTable.getColumnModel().getColumn(7).setPreferredWidth(200);

		JPanel settingsPanel = new JPanel();
		GroupLayout layout = new GroupLayout(settingsPanel);
		settingsPanel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(baseLabel)
			.addGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(fileLabel)
					.addComponent(percentLabel))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(trainFileTF)
						.addComponent(browseButton))
					.addGroup(layout.createSequentialGroup()
						.addComponent(testPercentSpinner, -2, 60, -2)
						.addGap(18)
						.addComponent(threadsLabel)
						.addComponent(threadsSpinner, -2, 60, -2)
						.addGap(18)
						.addComponent(autoSaveCB)))));
		layout.setVerticalGroup(layout.createSequentialGroup()
			.addComponent(baseLabel)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(fileLabel)
				.addComponent(trainFileTF, -2, -1, -2)
				.addComponent(browseButton))
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(percentLabel)
				.addComponent(testPercentSpinner, -2, -1, -2)
				.addComponent(threadsLabel)
				.addComponent(threadsSpinner, -2, -1, -2)
				.addComponent(autoSaveCB)));

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(addButton);
		buttonPanel.add(removeButton);
		buttonPanel.add(startButton);
		buttonPanel.add(stopButton);
		buttonPanel.add(closeButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(settingsPanel, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(structureTable), BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		setSize(1100, 450);
	}

	/** Shows and edits an Integer index column by the names of its options */
	private void setIndexColumn(int column, String[] names) {
		JComboBox<String> combo = new JComboBox<>(names);
		structureTable.getColumnModel().getColumn(column).setCellEditor(new DefaultCellEditor(combo) {
			@Override
			public Object getCellEditorValue() {
				// The editor hands back the chosen index, not its text, so the table model keeps
				// receiving an Integer.
				return combo.getSelectedIndex();
			}

			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
				// The cell value must be an Integer within the names array, for both the editor
				// and the renderer.
				combo.setSelectedIndex((Integer) value);
				return combo;
			}
		});
		structureTable.getColumnModel().getColumn(column).setCellRenderer(new DefaultTableCellRenderer() {
			@Override
			protected void setValue(Object value) {
				setText(names[(Integer) value]);
			}
		});
	}

	private void stopTableEditing() {
		if (structureTable.isEditing()) {
			// Pushes the edited cell value into the table model before the configuration is read
			// or rows change.
			structureTable.getCellEditor().stopCellEditing();
		}
	}

	/** Copies the settings into the configuration and marks the model changed if it differs */
	private void commitChanges() {
		// Ends table editing first, so an unfinished cell edit is part of the comparison below.
		stopTableEditing();
		config.setTrainingDataFile(trainFileTF.getText().trim());
		config.setTestDataPercent((Integer) testPercentSpinner.getValue());
		config.setMaxTrainThreads((Integer) threadsSpinner.getValue());
		config.setAutoSaveModelAfterTraining(autoSaveCB.isSelected());
		// Compares with the last committed copy, so the model is flagged changed once per real
		// edit. The new copy then becomes the baseline for the next commit.
		if (!config.equals(committed)) {
			model.setModelChanged(true);
			committed = new BatchTrainConfiguration(config);
		}
	}

	private void browseButtonActionPerformed() {
		ExtFileChooser chooser = new ExtFileChooser("csv", "CSV Training Data");
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		trainFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	private void startButtonActionPerformed() {
		// Committing first means the checks and the threads below use exactly what the form shows.
		commitChanges();
		if (config.getStructures() == null || config.getStructures().length == 0) {
			JOptionPane.showMessageDialog(this, "Add at least one structure to train", "Batch Trainer", JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (!new File(config.getTrainingDataFile()).canRead()) {
			JOptionPane.showMessageDialog(this, "Training file " + config.getTrainingDataFile() + " doesn't exist or is not readable",
					"Error training", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// New queue and flag for each run, so a stopped earlier run leaves nothing behind.
		stopRequested = false;
		jobQueue = new LinkedBlockingQueue<>();
		try {
			threads = startTrainerThreads(model, config, tableModel, jobQueue, logger);
		} catch (InvalidArgumentException ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error training", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Redraws every row, since setup has just reset the structures.
		tableModel.fireTableDataChanged();
		setTraining(true);
		// The monitor captures this run's array, because the threads field is cleared by
		// trainingFinished.
		TrainerThread[] started = threads;
		new Thread(() -> {
			for (TrainerThread thread : started) {
				try {
					// Joins each worker in turn, which returns only after all have ended. The
					// buttons are reset on the event thread, as Swing requires.
					thread.join();
				} catch (InterruptedException ex) {
					return;
				}
			}
			SwingUtilities.invokeLater(this::trainingFinished);
		}, "Batch trainer monitor").start();
	}

	/** Takes the waiting structures off the queue and stops the ones in training */
	private void stopTraining() {
		stopRequested = true;
		stopButton.setEnabled(false);
		// Clearing the queue keeps workers from picking up structures that have not started. Only
		// structures that are mid-training are aborted below.
		jobQueue.clear();
		for (NeuralStructure ns : config.getStructures()) {
			NeuralNetModel trained = ns.getTrainedModel();
			if (trained != null && !ns.isTrainingComplete()) {
				trained.abortTraining();
				trained.stopCurrentTraining();
			}
		}
	}

	private void trainingFinished() {
		// Clearing this tells closeWindow that no run is active any more.
		threads = null;
		for (NeuralStructure ns : config.getStructures()) {
			// Only after a user stop: every structure whose status is not the completed one is
			// labelled as stopped.
			if (stopRequested && !NeuralStructure.TRAINING_COMPLETE_STATUS.equals(ns.status)) {
				ns.status = "Training stopped";
			}
		}
		// errors reported by the structures do not refresh their rows
		tableModel.fireTableDataChanged();
		setTraining(false);
	}

	private void setTraining(boolean training) {
		startButton.setEnabled(!training);
		stopButton.setEnabled(training);
		addButton.setEnabled(!training);
		removeButton.setEnabled(!training);
	}

	/** @return the trained model of the row, or null after telling the user it has none */
	private NeuralNetModel getTrainedModel(int row) {
		NeuralStructure ns = config.getStructures(row);
		// Needs a model that exists, has finished training and reports itself valid. Otherwise the
		// user is warned and null is returned.
		if (ns.getTrainedModel() == null || !ns.isTrainingComplete() || !ns.getTrainedModel().isModelValid()) {
			JOptionPane.showMessageDialog(this, "This structure has not been trained yet", "Batch Trainer", JOptionPane.WARNING_MESSAGE);
			return null;
		}
		return ns.getTrainedModel();
	}

	private void plotDcc(int row) {
		NeuralNetModel trained = getTrainedModel(row);
		if (trained == null) {
			return;
		}
		// The DCC plot uses the training file from the trained model's own training configuration,
		// with the fixed values 2, 4, 6, 8 and 10.
		DCCPlotDialog dialog = new DCCPlotDialog(trained, trained.getTrainingConfig().getTrainDataFile(), new double[] { 2, 4, 6, 8, 10 });
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	private void saveModel(int row) {
		NeuralNetModel trained = getTrainedModel(row);
		if (trained == null) {
			return;
		}
		NeuralStructure ns = config.getStructures(row);
		Object name = JOptionPane.showInputDialog(this, "Enter model name :", "Save Model", JOptionPane.PLAIN_MESSAGE, null, null,
				ns.name.trim().equals("") ? trained.getName() : ns.name);
		if (name == null || name.toString().trim().equals("")) {
			return;
		}
		// An existing model file of that name needs a Yes before it is overwritten. Any other
		// answer leaves everything untouched.
		if (PlatformSettings.GetModelFileFromName(name.toString().trim()).exists()
				&& JOptionPane.showConfirmDialog(this, "A model with this name exists, overwrite it?", "Overwrite?",
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			// The model is renamed before saving, so the file is written under the new name. The
			// structure and its row take the name only if the save succeeds.
			trained.setName(name.toString().trim());
			new ModelFile(trained).saveModel();
			ns.name = trained.getName();
			tableModel.entryUpdated(row);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Error saving model : " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void closeWindow() {
		// With a run active, declining the prompt keeps the window open and the run going.
		if (threads != null) {
			if (JOptionPane.showConfirmDialog(this, "Stop the batch training and close?", "Batch Trainer",
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}
			stopTraining();
		}
		// Always commits on close, so edits reach the model's configuration even if Start was
		// never pressed.
		commitChanges();
		dispose();
	}

	private JTextField trainFileTF;
	private JSpinner testPercentSpinner;
	private JSpinner threadsSpinner;
	private JCheckBox autoSaveCB;
	private JTable structureTable;
	private JButton addButton;
	private JButton removeButton;
	private JButton startButton;
	private JButton stopButton;
}
