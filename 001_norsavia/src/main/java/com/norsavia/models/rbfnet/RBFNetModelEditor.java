/*
 * An editor panel that shows an RBFNetModel's network and training settings and writes them back.
 * It runs training and displays its progress. commitChanges parses every field before setting
 * anything on the model. Start commits, then registers the listener and starts training. The
 * listener's callbacks post log lines, error values and the final button state to the event
 * thread. Stop only asks the model to abort. The buttons are switched back when the listener
 * reports completion or an error.
 */
package com.norsavia.models.rbfnet;

import com.norsavia.utils.ui.GuiUtilities;
import com.norsavia.common.PatternSet;
import com.norsavia.models.neuralnet.NeuralNetTrainingListener;
import com.norsavia.models.ui.AbstractModelEditor;
import com.norsavia.utils.ReasonsCounter;
import com.norsavia.utils.ui.ExtFileChooser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.encog.mathutil.rbf.RBFEnum;

/**
 * Edits the settings of an RBFNetModel and runs its training, showing the training callbacks as
 * they arrive.
 */
@SuppressWarnings("serial")
public class RBFNetModelEditor extends AbstractModelEditor
{
	RBFNetModel model;
	/**
	 * Five decimal places. For example, a training error of 0.0123456 is shown as 0.01235.
	 */
	private final DecimalFormat errFormat = new DecimalFormat("0.00000");

	JComboBox<RBFEnum> rbfTypeCB = new JComboBox<>(RBFEnum.values());
	JTextField hiddenNodesTF = new JTextField(8);
	JComboBox<String> inputNormCB = new JComboBox<>(RBFNetModel.NORMALIZATION_OPTION_STRINGS);
	JComboBox<String> outputNormCB = new JComboBox<>(RBFNetModel.NORMALIZATION_OPTION_STRINGS);
	JTextField trainFileTF = new JTextField(30);
	JTextField testFileTF = new JTextField(30);
	JRadioButton testPercentRB = new JRadioButton("Test data % of training file");
	JRadioButton testFileRB = new JRadioButton("Test data file");
	JTextField testPercentTF = new JTextField(8);
	JTextField epochsTF = new JTextField(8);
	JTextField learningRateTF = new JTextField(8);
	JTextField momentumTF = new JTextField(8);
	JTextField maxErrorTF = new JTextField(8);
	JTextField maxIterationsTF = new JTextField(8);
	JCheckBox autoStopCB = new JCheckBox("Auto stop when test error reaches");
	JTextField autoStopErrorTF = new JTextField(8);
	JCheckBox reuseWeightsCB = new JCheckBox("Reuse weights for training");
	JCheckBox autoSaveCB = new JCheckBox("Save model after training");
	JButton startButton = new JButton("Start Training");
	JButton stopButton = new JButton("Stop Training");
	JTextField trainErrorTF = new JTextField(10);
	JTextField testErrorTF = new JTextField(10);
	JTextArea logArea = new JTextArea(6, 40);

	/** Receives the model's training callbacks (on the training thread) and shows them on the event thread. */
	final NeuralNetTrainingListener listener = new NeuralNetTrainingListener()
	{
		public void trainingStarted(String tag) { log("Training started " + tag); }
		public void trainCyclePerformed(long epoch, double trainError, double testError)
		{
			// The two error fields are refreshed on the event thread for every cycle.
			SwingUtilities.invokeLater(() -> {
				trainErrorTF.setText(errFormat.format(trainError));
				testErrorTF.setText(errFormat.format(testError));
			});
			log("Cycle " + epoch + ": train error " + errFormat.format(trainError) + ", test error " + errFormat.format(testError));
		}
		// A per-tag completion is only logged. The buttons switch back only on the overall
		// completion or on an error.
		public void trainingCompleted(String tag, boolean success) { log(tag + (success ? " trained" : " failed")); }
		public void trainingCompleted(boolean success)
		{
			log(success ? "Training completed" : "Training failed");
			// Both completion and failure re-enable Start, so another run can be launched.
			trainingEnded();
		}
		public void errorInTraining(Throwable t)
		{
			log("Error in training: " + t.getMessage());
			trainingEnded();
		}
		public void patternsLoaded(PatternSet set, ReasonsCounter counter) { log(set.getNumPatterns() + " patterns loaded"); }
	};

	public RBFNetModelEditor(RBFNetModel model)
	{
		this.model = model;
		initComponents();
		updateFields();
	}

	private void initComponents()
	{
		ButtonGroup testGroup = new ButtonGroup();
		testGroup.add(testPercentRB);
		testGroup.add(testFileRB);
		JButton trainBrowse = new JButton("Browse");
		trainBrowse.addActionListener(e -> browse(trainFileTF));
		JButton testBrowse = new JButton("Browse");
		testBrowse.addActionListener(e -> browse(testFileTF));
		testPercentRB.addActionListener(e -> enableFields());
		testFileRB.addActionListener(e -> enableFields());
		autoStopCB.addActionListener(e -> enableFields());
		// Start and Stop are method references, so their logic lives in the action methods below.
		startButton.addActionListener(this::startButtonActionPerformed);
		stopButton.addActionListener(this::stopButtonActionPerformed);
		trainErrorTF.setEditable(false);
		testErrorTF.setEditable(false);
		logArea.setEditable(false);

		JPanel netPanel = GuiUtilities.form("RBF Network Configuration",
				new JLabel("RBF type :"), rbfTypeCB,
				new JLabel("Hidden nodes :"), hiddenNodesTF,
				new JLabel("Input normalization :"), inputNormCB,
				new JLabel("Output normalization :"), outputNormCB);
		JPanel trainPanel = GuiUtilities.form("Training Configuration",
				new JLabel("Training file :"), row(trainFileTF, trainBrowse),
				testPercentRB, testPercentTF,
				testFileRB, row(testFileTF, testBrowse),
				new JLabel("Training epochs :"), epochsTF,
				new JLabel("Learning rate :"), learningRateTF,
				new JLabel("Momentum :"), momentumTF,
				new JLabel("Max error :"), maxErrorTF,
				new JLabel("Max iterations :"), maxIterationsTF,
				autoStopCB, autoStopErrorTF,
				reuseWeightsCB, autoSaveCB);
		JPanel runPanel = new JPanel(new BorderLayout());
		runPanel.setBorder(BorderFactory.createTitledBorder("Training"));
		runPanel.add(row(startButton, stopButton, new JLabel("Train error :"), trainErrorTF,
				new JLabel("Test error :"), testErrorTF), BorderLayout.NORTH);
		runPanel.add(new JScrollPane(logArea), BorderLayout.CENTER);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup()
				.addComponent(netPanel).addComponent(trainPanel).addComponent(runPanel));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(netPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(trainPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(runPanel));
	}

	static JPanel row(JComponent... comps)
	{
		// Lays the components out left to right with 5-pixel gaps and no vertical gap.
		JPanel panel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
		for (JComponent c : comps)
			panel.add(c);
		return panel;
	}

	private void browse(JTextField target)
	{
		ExtFileChooser chooser = new ExtFileChooser("csv", "CSV Data File");
		// Only the Cancel choice returns. Otherwise the chosen file's absolute path goes into the
		// target field.
		if (chooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION)
			return;
		target.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	/** Fills every field from the model. */
	private void updateFields()
	{
		rbfTypeCB.setSelectedItem(model.getRbfType());
		hiddenNodesTF.setText("" + model.getNumHiddenNodes());
		// The model stores the normalization as a minimum, so the combo is derived from it. A
		// minimum of 0 selects zero-to-one, and any other value selects negative-one-to-one.
		inputNormCB.setSelectedIndex(model.getInputNormMin() == 0 ? RBFNetModel.NORMALIZATION_TYPE_ZERO_TO_ONE : RBFNetModel.NORMALIZATION_TYPE_NEGATIVE_ONE_TO_ONE);
		outputNormCB.setSelectedIndex(model.getOutputNormMin() == 0 ? RBFNetModel.NORMALIZATION_TYPE_ZERO_TO_ONE : RBFNetModel.NORMALIZATION_TYPE_NEGATIVE_ONE_TO_ONE);
		trainFileTF.setText(model.getTrainingDataFile());
		testFileTF.setText(model.getValidationDataFile());
		testFileRB.setSelected(model.isUseTestDataFile());
		testPercentRB.setSelected(!model.isUseTestDataFile());
		testPercentTF.setText("" + model.getTestDataPercent());
		epochsTF.setText("" + model.getTrainingEpochs());
		learningRateTF.setText("" + model.getLearningRate());
		momentumTF.setText("" + model.getMomentum());
		maxErrorTF.setText("" + model.getMaxError());
		maxIterationsTF.setText("" + model.getMaxInteration());
		autoStopCB.setSelected(model.isEnableAutoStop());
		autoStopErrorTF.setText("" + model.getAutoStopAfterTestErrorReaches());
		reuseWeightsCB.setSelected(model.isReuseWeightsForTraining());
		autoSaveCB.setSelected(model.isAutoSaveAfterTraining());
		enableFields();
		// Start and Stop reflect whether the model is already training when the editor opens.
		startButton.setEnabled(!model.isInTraining());
		stopButton.setEnabled(model.isInTraining());
	}

	private void enableFields()
	{
		// Each optional field is enabled only while its radio button or checkbox is selected.
		testPercentTF.setEnabled(testPercentRB.isSelected());
		testFileTF.setEnabled(testFileRB.isSelected());
		autoStopErrorTF.setEnabled(autoStopCB.isSelected());
	}

	/**
	 * Writes the fields to the model; every number is parsed before anything is set, so an invalid
	 * field leaves the model unchanged.
	 */
	@Override
	public boolean commitChanges()
	{
		try
		{
			// Every numeric field is parsed, including ones disabled by the radio buttons or the
			// auto-stop checkbox, so each must hold a valid number for the commit to succeed.
			int hiddenNodes = Integer.parseInt(hiddenNodesTF.getText().trim());
			int testPercent = Integer.parseInt(testPercentTF.getText().trim());
			int epochs = Integer.parseInt(epochsTF.getText().trim());
			double learningRate = Double.parseDouble(learningRateTF.getText().trim());
			double momentum = Double.parseDouble(momentumTF.getText().trim());
			double maxError = Double.parseDouble(maxErrorTF.getText().trim());
			int maxIterations = Integer.parseInt(maxIterationsTF.getText().trim());
			double autoStopError = Double.parseDouble(autoStopErrorTF.getText().trim());

			model.setRbfType((RBFEnum) rbfTypeCB.getSelectedItem());
			model.setNumHiddenNodes(hiddenNodes);
			boolean inZeroToOne = inputNormCB.getSelectedIndex() == RBFNetModel.NORMALIZATION_TYPE_ZERO_TO_ONE;
			// The inverse of updateFields. Zero-to-one writes 0 as the minimum and
			// negative-one-to-one writes -1, with 1 as the maximum in both cases.
			model.setInputNormMin(inZeroToOne ? 0 : -1);
			model.setInputNormMax(1);
			boolean outZeroToOne = outputNormCB.getSelectedIndex() == RBFNetModel.NORMALIZATION_TYPE_ZERO_TO_ONE;
			model.setOutputNormMin(outZeroToOne ? 0 : -1);
			model.setOutputNormMax(1);
			model.setTrainingDataFile(trainFileTF.getText().trim());
			model.setValidationDataFile(testFileTF.getText().trim());
			model.setUseTestDataFile(testFileRB.isSelected());
			model.setTestDataPercent(testPercent);
			model.setTrainingEpochs(epochs);
			model.setLearningRate(learningRate);
			model.setMomentum(momentum);
			model.setMaxError(maxError);
			model.setMaxInteration(maxIterations);
			model.setEnableAutoStop(autoStopCB.isSelected());
			model.setAutoStopAfterTestErrorReaches(autoStopError);
			model.setReuseWeightsForTraining(reuseWeightsCB.isSelected());
			model.setAutoSaveAfterTraining(autoSaveCB.isSelected());
			return true;
		}
		catch (NumberFormatException ex)
		{
			// The message carries the parser's text. The method returns false, and callers such as
			// Start then do nothing.
			JOptionPane.showMessageDialog(this, "Invalid number: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	private void startButtonActionPerformed(ActionEvent evt)
	{
		// Does nothing if a run is active or the fields do not commit, so a model is never started
		// with settings it failed to take.
		if (model.isInTraining() || !commitChanges())
			return;
		logArea.setText("");
		trainErrorTF.setText("");
		testErrorTF.setText("");
		// The listener is attached before training starts, so the first callbacks reach this
		// editor.
		model.setTrainingListener(listener);
		try
		{
			model.startTraining(true);
			// The buttons switch only if startTraining returned without throwing. On failure Start
			// stays enabled.
			startButton.setEnabled(false);
			stopButton.setEnabled(true);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, "Error training RBF network : " + ex.getMessage(), "Error training", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void stopButtonActionPerformed(ActionEvent evt)
	{
		if (!model.isInTraining())
			return;
		// Only requests the abort. The buttons change when the listener reports the end of
		// training.
		model.abortTraining();
		log("Stop requested");
	}

	private void trainingEnded()
	{
		// Called from listener callbacks on the training thread, so the button changes are posted
		// to the event thread.
		SwingUtilities.invokeLater(() -> {
			startButton.setEnabled(true);
			stopButton.setEnabled(false);
		});
	}

	private void log(String line)
	{
		// Safe to call from any thread: the append always runs on the event thread.
		SwingUtilities.invokeLater(() -> logArea.append(line + "\n"));
	}
}
