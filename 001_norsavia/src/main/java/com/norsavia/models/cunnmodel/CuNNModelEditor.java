/*
 * Swing panel that edits a CuNNModel's network and training settings and runs its training while
 * plotting the loss of each epoch. setEditedModel must be called before use: updateFields and the
 * button handlers all read the model field, which the constructor leaves null. Start commits the
 * fields into a fresh CuNNModelConfig and the model's normalization and file settings, then starts
 * training with the shared listener. That listener posts every widget change through
 * SwingUtilities.invokeLater, and it keeps Start and Stop enabled opposite to each other as runs
 * begin and end.
 */
package com.norsavia.models.cunnmodel;

import com.norsavia.utils.ui.GuiUtilities;
import com.norsavia.models.cunnmodel.CuNNModel.CuNNModelConfig;
import com.norsavia.models.cunnmodel.CuNNModel.NormalizationType;
import com.norsavia.models.ui.AbstractModelEditor;
import com.norsavia.utils.ui.ExtFileChooser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Edits a CuNNModel's network configuration, normalization and training file, and trains it
 * showing the L2 loss of every epoch.
 */
@SuppressWarnings("serial")
public class CuNNModelEditor extends AbstractModelEditor
{
	/** Network and activation names understood by tiny-cuda-nn; the combos stay editable. */
	static final String[] NETWORK_TYPES = { "CutlassMLP", "FullyFusedMLP" };
	/**
	 * These are only the list entries of editable combos; commitChanges takes whatever text is
	 * selected, so a typed name outside these arrays is kept.
	 */
	static final String[] ACTIVATIONS = { "None", "ReLU", "LeakyReLU", "Exponential", "Sine", "Sigmoid", "Squareplus", "Softplus", "Tanh" };

	CuNNModel model;
	/**
	 * Six decimal places in the status line: a loss of 0.0123456789 shows as 0.012346.
	 */
	private final DecimalFormat lossFormat = new DecimalFormat("0.000000");

	JComboBox<String> networkTypeCB = new JComboBox<>(NETWORK_TYPES);
	JTextField hiddenLayersTF = new JTextField(8);
	JTextField neuronsTF = new JTextField(8);
	JComboBox<String> hiddenActCB = new JComboBox<>(ACTIVATIONS);
	JComboBox<String> outputActCB = new JComboBox<>(ACTIVATIONS);
	JTextField learningRateTF = new JTextField(8);
	JTextField batchSizeTF = new JTextField(8);
	JTextField consultBatchSizeTF = new JTextField(8);
	JTextField epochsTF = new JTextField(8);
	/**
	 * The normalization combos hold the enum constants themselves, so commitChanges can cast the
	 * selection back to NormalizationType.
	 */
	JComboBox<NormalizationType> inputNormCB = new JComboBox<>(NormalizationType.values());
	JComboBox<NormalizationType> outputNormCB = new JComboBox<>(NormalizationType.values());
	JTextField trainFileTF = new JTextField(30);
	JButton startButton = new JButton("Start Training");
	JButton stopButton = new JButton("Stop Training");
	JLabel statusLabel = new JLabel(" ");
	/**
	 * One point is added per reported epoch, and the series is emptied at each start, so the chart
	 * shows only the current run.
	 */
	XYSeries lossSeries = new XYSeries("L2 Loss");

	/** Training callbacks arrive on the training thread and are shown on the event thread. */
	final TrainingListener listener = new TrainingListener()
	{
		public void trainingStarted(int numPatterns)
		{
			status("Training started with " + numPatterns + " patterns");
		}

		public void trainCyclePerformed(long epoch, double l2Loss)
		{
			// The chart point and the label are updated in one posted task, so they always show
			// the same epoch.
			SwingUtilities.invokeLater(() -> {
				lossSeries.add(epoch, l2Loss);
				statusLabel.setText("Epoch " + epoch + "  loss " + lossFormat.format(l2Loss));
			});
		}

		public void trainingCompleted(boolean success, boolean stopped)
		{
			// Only the stopped flag chooses the message; success does not change what is shown.
			status(stopped ? "Training stopped" : "Training completed");
			// Start is re-enabled and Stop disabled whichever way the run ended.
			trainingEnded();
		}

		public void error(Exception e, String message)
		{
			status("Error: " + message);
			trainingEnded();
			// invokeLater runs tasks in order, so the dialog appears after the status and button
			// updates queued just before it.
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(CuNNModelEditor.this, message, "Error training", JOptionPane.ERROR_MESSAGE));
		}
	};

	public CuNNModelEditor()
	{
		// Only builds the widgets; nothing is filled until setEditedModel.
		initComponents();
	}

	public void setEditedModel(CuNNModel model)
	{
		this.model = model;
		// updateFields also sets Start and Stop from the new model's running state.
		updateFields();
	}

	private void initComponents()
	{
		// Editable combos let a network or activation name outside the lists be typed in.
		networkTypeCB.setEditable(true);
		hiddenActCB.setEditable(true);
		outputActCB.setEditable(true);
		JButton browseButton = new JButton("Browse");
		browseButton.addActionListener(this::browseButtonActionPerformed);
		startButton.addActionListener(this::startButtonActionPerformed);
		// Stop only asks the model to stop; the buttons are reset later, when the listener reports
		// the end of training.
		stopButton.addActionListener(e -> model.stopTraining());
		JPanel filePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		filePanel.add(trainFileTF);
		filePanel.add(browseButton);

		JPanel netPanel = GuiUtilities.form("Network Configuration",
				new JLabel("Network type :"), networkTypeCB,
				new JLabel("Hidden layers :"), hiddenLayersTF,
				new JLabel("Neurons per hidden layer :"), neuronsTF,
				new JLabel("Hidden activation :"), hiddenActCB,
				new JLabel("Output activation :"), outputActCB,
				new JLabel("Input normalization :"), inputNormCB,
				new JLabel("Output normalization :"), outputNormCB);
		JPanel trainPanel = GuiUtilities.form("Training Configuration",
				new JLabel("Training file :"), filePanel,
				new JLabel("Learning rate :"), learningRateTF,
				new JLabel("Training batch size (multiple of 256) :"), batchSizeTF,
				new JLabel("Max consult batch size :"), consultBatchSizeTF,
				new JLabel("Training epochs :"), epochsTF);

		JFreeChart chart = ChartFactory.createXYLineChart("Loss", "Epoch", "L2 Loss", new XYSeriesCollection(lossSeries),
				PlotOrientation.VERTICAL, false, false, false);
		ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(450, 250));
		JPanel runPanel = new JPanel(new BorderLayout());
		runPanel.setBorder(BorderFactory.createTitledBorder("Training"));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(startButton);
		buttons.add(stopButton);
		buttons.add(statusLabel);
		runPanel.add(buttons, BorderLayout.NORTH);
		runPanel.add(chartPanel, BorderLayout.CENTER);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup()
				.addGroup(layout.createSequentialGroup().addComponent(netPanel).addComponent(trainPanel))
				.addComponent(runPanel));
		// The two forms keep their preferred heights side by side, and the training panel with its
		// chart takes the remaining height.
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup()
						.addComponent(netPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(trainPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addComponent(runPanel));
	}

	private void updateFields()
	{
		CuNNModelConfig cfg = model.getModelConfig();
		// The combo is editable, so a network type that is not in the list still shows as its
		// text.
		networkTypeCB.setSelectedItem(cfg.networkType);
		hiddenLayersTF.setText("" + cfg.numberOfHiddenLayers);
		neuronsTF.setText("" + cfg.hiddenLayerNumNeurons);
		hiddenActCB.setSelectedItem(cfg.hiddenActivation);
		outputActCB.setSelectedItem(cfg.outputActivation);
		learningRateTF.setText("" + cfg.trainingLearningRate);
		batchSizeTF.setText("" + cfg.trainingBatchSize);
		consultBatchSizeTF.setText("" + cfg.consultMaxBatchSize);
		epochsTF.setText("" + cfg.trainingEpoch);
		inputNormCB.setSelectedItem(model.getInputNormalization());
		outputNormCB.setSelectedItem(model.getOutputNormalization());
		trainFileTF.setText(model.getTrainingFile());
		// Button state is read from the model rather than remembered by the editor.
		boolean running = model.isTrainingRunning();
		startButton.setEnabled(!running);
		stopButton.setEnabled(running);
	}

	/**
	 * Writes the fields to the model as a new CuNNModelConfig; every number is parsed first, so an
	 * invalid field leaves the model unchanged.
	 */
	@Override
	public boolean commitChanges()
	{
		// A new config replaces the old one whole, so any field not set here takes whatever a new
		// CuNNModelConfig holds.
		CuNNModelConfig cfg = new CuNNModelConfig();
		try
		{
			cfg.numberOfHiddenLayers = Integer.parseInt(hiddenLayersTF.getText().trim());
			cfg.hiddenLayerNumNeurons = Integer.parseInt(neuronsTF.getText().trim());
			cfg.trainingLearningRate = Double.parseDouble(learningRateTF.getText().trim());
			cfg.trainingBatchSize = Integer.parseInt(batchSizeTF.getText().trim());
			cfg.consultMaxBatchSize = Integer.parseInt(consultBatchSizeTF.getText().trim());
			cfg.trainingEpoch = Integer.parseInt(epochsTF.getText().trim());
		}
		catch (NumberFormatException ex)
		{
			JOptionPane.showMessageDialog(this, "Invalid number: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Names are trimmed but not checked against the lists.
		cfg.networkType = networkTypeCB.getSelectedItem().toString().trim();
		cfg.hiddenActivation = hiddenActCB.getSelectedItem().toString().trim();
		cfg.outputActivation = outputActCB.getSelectedItem().toString().trim();
		model.setModelConfig(cfg);
		model.setInputNormalization((NormalizationType) inputNormCB.getSelectedItem());
		model.setOutputNormalization((NormalizationType) outputNormCB.getSelectedItem());
		// The file path is stored trimmed but not checked for existence here.
		model.setTrainingFile(trainFileTF.getText().trim());
		return true;
	}

	private void browseButtonActionPerformed(ActionEvent evt)
	{
		ExtFileChooser chooser = new ExtFileChooser("csv", "CSV Training Data");
		// Any result other than cancel takes the selected file's absolute path.
		if (chooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION)
			return;
		trainFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	private void startButtonActionPerformed(ActionEvent evt)
	{
		// Start does nothing while a run is active or when a field fails to parse, in which case
		// commitChanges has already shown the error.
		if (model.isTrainingRunning() || !commitChanges())
			return;
		// The loss chart is cleared before the run, so points from an earlier run are not mixed
		// in.
		lossSeries.clear();
		try
		{
			model.startTraining(listener);
			// The model is marked changed and the buttons flipped only after startTraining returns
			// without throwing; on failure the buttons stay as they were.
			model.setModelChanged(true);
			startButton.setEnabled(false);
			stopButton.setEnabled(true);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, "Error training model : " + ex.getMessage(), "Error training", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void trainingEnded()
	{
		// Posted to the event thread because it is called from the listener's callbacks.
		SwingUtilities.invokeLater(() -> {
			startButton.setEnabled(true);
			stopButton.setEnabled(false);
		});
	}

	private void status(String text)
	{
		SwingUtilities.invokeLater(() -> statusLabel.setText(text));
	}
}
