/*
 * Swing form that edits a neural-network TrainingConfig. The constructor loads every field from a
 * new TrainingConfig built from the caller's. commitChanges parses and range-checks the text back
 * into that instance, which getTrainingConfig returns. Edit handlers set a modified flag that
 * callers read through isModified, and updateFields recomputes which controls are enabled from the
 * current checkbox and radio states. The three Optimize checkboxes stay hidden unless
 * setGenTrainOptions is called, and setNeuralTrainer and setTrainTimeVisible adapt the form for
 * other callers. Choosing a training file, through Browse or Enter in the path field, fires a
 * LoadInputVariables property change to listeners added through addPropertyChangeListener.
 */
package com.norsavia.models.neuralnet;

import com.norsavia.utils.IOUtils;
import com.norsavia.utils.PropertyChangeNotifier;
import com.norsavia.utils.ui.ExtFileChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Panel for the configuration of neural network training.
 * 
 * @see TrainingConfig
 *
 */
public class TrainingConfigPanel extends JPanel
{

    /**
     * Instance that commitChanges writes into. It is built in the constructor from the caller's
     * config, so the setters below act on this panel's own object, which callers fetch with
     * getTrainingConfig.
     */
    private final TrainingConfig trainingConfig;
    /**
     * Holds the listeners registered through the overridden add and removePropertyChangeListener
     * methods. transient keeps it out of the panel's Java serialization.
     */
    private final transient PropertyChangeNotifier propChangeSupport;

    /**
     * Starts false. Field edits, most checkbox and radio handlers, Browse and setLearningSettings
     * set it to true, and nothing in this class sets it back to false. It therefore tells whether
     * anything was edited since construction.
     */
    boolean modified;
    /**
     * The three Optimize checkboxes, gathered so that setOptVisible can show or hide them
     * together.
     */
    JComponent[] optimizeCBs;

    /**
     * Creates new form TrainingConfigPanel
     * 
     * @param trainingConfigIn TrainingConfig
     */
    public TrainingConfigPanel(TrainingConfig trainingConfigIn)
    {
	// Must run first, because initialize and the optimizeCBs array below read the widgets it
	// creates and would find null fields otherwise.
	initComponents();
	// Assigned before initialize, because initialize reads every displayed value from this
	// instance.
	trainingConfig = new TrainingConfig(trainingConfigIn);
	initialize();

	optimizeCBs = new JComponent[]
	{ this.optBatchSizeCB, this.optMomentumCB, this.optLearningRateCB };
	// Hidden by default, and only setGenTrainOptions makes them visible. While hidden they stay
	// unchecked, so updateFields leaves the batch and momentum controls enabled.
	setOptVisible(false);

	// Created last, since nothing called from initialize fires property changes.
	propChangeSupport = new PropertyChangeNotifier(this);
    }

    /**
     * Configure this TrainingConfigPanel for General Training.
     * 
     * @param isOptBatchSize boolean
     * @param isOptMomentum boolean
     * @param isOptLearningRate boolean
     */
    public void setGenTrainOptions(boolean isOptBatchSize, boolean isOptMomentum, boolean isOptLearningRate)
    {
	// Reuse Weights and Auto save stay locked in the state initialize loaded, and commitChanges
	// still stores that state.
	this.reuseWeightsCB.setEnabled(false);
	this.autoSaveAfterTrainingCB.setEnabled(false);

	// Visibility is set before the checkboxes are ticked. setSelected doesn't fire their
	// ActionListeners, so the handlers that would call updateFields don't run here.
	setOptVisible(true);
	optBatchSizeCB.setSelected(isOptBatchSize);
	optMomentumCB.setSelected(isOptMomentum);
	optLearningRateCB.setSelected(isOptLearningRate);

	// Called explicitly for that reason. With isOptBatchSize true it disables both batch radios
	// and the batch size field, and with isOptMomentum true it disables the momentum field.
	updateFields();
    }

    /**
     * Copies every trainingConfig value into the widgets, then syncs enabling and attaches
     * text-change listeners. Numbers are written with "" + value, so a learning rate of 0.1 shows
     * as 0.1 and a batch size of 32 as 32, text that commitChanges parses straight back.
     */
    private void initialize()
    {
	// The radio follows isBatchTraining. The batch size text is filled either way, so switching to
	// Batch Size later shows the stored size.
	if (!trainingConfig.isBatchTraining())
	{
	    this.batchSizeAllButton.setSelected(true);
	}
	else
	{
	    this.batchTrainingButton.setSelected(true);
	}

	batchSizeTF.setText("" + trainingConfig.getBatchSize());
	trainFileTF.setText(trainingConfig.getTrainDataFile());

	testDataPercentTF.setText("" + trainingConfig.getTestDataPercent());
	// Case-insensitive, so a stored BOF or bof both select testBOF. An unmatched value keeps the
	// selection from initComponents, where testWhole starts selected, and getTestFilePart then
	// reports whole.
	switch (trainingConfig.getTestFilePart().toLowerCase())
	{
	case "whole":
	    testWhole.setSelected(true);
	    break;
	case "bof":
	    testBOF.setSelected(true);
	    break;
	case "eof":
	    testEOF.setSelected(true);
	    break;
	default:
	    // Do nothing
	}
	learningRateTF.setText("" + trainingConfig.getLearningRate());
	momentumTF.setText("" + trainingConfig.getMomentum());
	maxIterationsTF.setText("" + trainingConfig.getMaxIterations());
	limitTrainTimeCB.setSelected(trainingConfig.isLimitTrainingTime());
	trainTimeTF.setText("" + trainingConfig.getMaxTrainingTimeInMinutes());

	autoStopIfErrorDecreaseCB.setSelected(trainingConfig.isAutoStopIfErrorDecrease());
	autoStopIterationsTF.setText("" + trainingConfig.getAutoStopIterations());
	autoStopErrorDecreaseTF.setText("" + trainingConfig.getAutoStopErrorDecrease());
	autoSaveAfterTrainingCB.setSelected(trainingConfig.isAutoSaveAfterTraining());

	reuseWeightsCB.setSelected(trainingConfig.isReuseWeights());
	// The test error limit for reused weights goes into the repeat-training field beside Reuse
	// Weights, which is labelled with a % unit.
	repeatTrainingTF.setText("" + trainingConfig.getTestErrorLimitForReusedWeights());

	// setSelected above fires no ActionEvent, so the handler is called directly to enable or
	// disable the three repeat-training controls to match. The handler never reads its event,
	// which is why null is accepted.
	reuseWeightsCBActionPerformed(null);
	suppressLogCB.setSelected(trainingConfig.isSuppressLogMessages());

	// Applies the enabling rules to the states just loaded. For example, with auto stop off, both
	// auto-stop fields start disabled.
	updateFields();

	// The change listeners are attached only now so that the setText calls above don't mark the
	// panel modified. From here on, edits to these nine fields set the flag.
	IOUtils.addChangeListener(trainTimeTF, e -> setModified(true));
	IOUtils.addChangeListener(autoStopErrorDecreaseTF, e -> setModified(true));
	IOUtils.addChangeListener(autoStopIterationsTF, e -> setModified(true));
	IOUtils.addChangeListener(maxIterationsTF, e -> setModified(true));
	IOUtils.addChangeListener(batchSizeTF, e -> setModified(true));
	IOUtils.addChangeListener(momentumTF, e -> setModified(true));
	IOUtils.addChangeListener(learningRateTF, e -> setModified(true));
	IOUtils.addChangeListener(trainFileTF, e -> setModified(true));
	IOUtils.addChangeListener(testDataPercentTF, e -> setModified(true));
    }

    /**
     * Derives each control's enabled state from the checkboxes and radios. Callers must run it
     * after any programmatic setSelected, because only user clicks reach the ActionListeners that
     * call it. For example, Batch Size selected with Optimize Batch Size unchecked enables
     * batchSizeTF, and ticking Optimize then disables the field and both radios.
     */
    public void updateFields()
    {
	autoStopIterationsTF.setEnabled(autoStopIfErrorDecreaseCB.isSelected());
	autoStopErrorDecreaseTF.setEnabled(autoStopIfErrorDecreaseCB.isSelected());
	trainTimeTF.setEnabled(limitTrainTimeCB.isSelected());
	batchSizeAllButton.setEnabled(!optBatchSizeCB.isSelected());
	batchTrainingButton.setEnabled(!optBatchSizeCB.isSelected());
	// Both conditions are needed. Choosing All Training Data, or turning on batch size
	// optimization, each disables the field.
	batchSizeTF.setEnabled(batchTrainingButton.isSelected() && !optBatchSizeCB.isSelected());
	// The learning rate field is never disabled here. Its checkbox label says that when optimized,
	// the value becomes the maximum allowed, so it must stay editable.
	momentumTF.setEnabled(!optMomentumCB.isSelected());
    }

    /**
     * Needs optimizeCBs to be built, so it is only called once the constructor has filled the
     * array.
     */
    private void setOptVisible(boolean visible)
    {
	for (JComponent cb : optimizeCBs)
	{
	    cb.setVisible(visible);
	}
    }

    /**
     * Forces auto save on and locks the checkbox, so from then on commitChanges stores
     * autoSaveAfterTraining as true.
     */
    public void setNeuralTrainer()
    {
	autoSaveAfterTrainingCB.setSelected(true);
	autoSaveAfterTrainingCB.setEnabled(false);
    }

    /**
     * Overwrites the learning rate, momentum, training type and batch size fields. Nothing reaches
     * trainingConfig until commitChanges succeeds. Doubles are shown as Java prints them: 0.01
     * appears as 0.01 and 0.0001 as 1.0E-4, and both parse back to the same values.
     */
    public void setLearningSettings(double learningRate, double momentum, boolean batchTraining, int batchSize)
    {
	learningRateTF.setText("" + learningRate);
	momentumTF.setText("" + momentum);
	if (batchTraining)
	{
	    batchTrainingButton.setSelected(true);
	}
	else
	{
	    batchSizeAllButton.setSelected(true);
	}
	batchSizeTF.setText("" + batchSize);
	// Selecting a radio in code fires no handler, so enabling is refreshed explicitly; choosing
	// All Training Data here disables batchSizeTF.
	updateFields();

	// The flag is set explicitly; it may already be true from the text listeners reacting to the
	// setText calls.
	setModified(true);
    }

    /**
     * Commit the TrainingConfig changes
     * 
     * @return boolean
     */
    public boolean commitChanges()
    {
	// Fields are checked in a fixed order. The first failure shows one error dialog and returns
	// false, so the user sees one problem at a time. Most values wait in locals until everything
	// has passed; the auto-stop values, test percent and test error limit are stored on
	// trainingConfig as soon as they parse.
	double learningRate;
	try
	{
	    learningRate = Double.parseDouble(learningRateTF.getText().trim());
	    // Accepts the closed range 0 to 10: 10 passes and 10.5 throws. The catch treats the range
	    // failure like unparseable text such as 0,5, showing the same dialog.
	    if (learningRate < 0 || learningRate > 10)
		throw (new Exception("Invalid range"));
	}
	catch (Exception ex)
	{
	    JOptionPane.showMessageDialog(this, "Invalid learning rate. Enter a valid value (0 - 10.0)",
		    "Invalid Learning Rate", JOptionPane.ERROR_MESSAGE);
	    return false;
	}

	double momentum;
	try
	{
	    momentum = Double.parseDouble(momentumTF.getText().trim());
	    // Closed range 0 to 1: 0.9 passes and 1.2 fails with the momentum dialog.
	    if (momentum < 0 || momentum > 1)
		throw (new Exception("Invalid range"));
	}
	catch (Exception ex)
	{
	    JOptionPane.showMessageDialog(this, "Invalid momentum. Enter a valid value (0 - 1.0)", "Invalid Momentum",
		    JOptionPane.ERROR_MESSAGE);
	    return false;
	}

	int batchSize = this.trainingConfig.getBatchSize();
	// The size is parsed only when Batch Size is chosen, and a value below 1 is rejected: 0 fails
	// and 1 passes.
	if (batchTrainingButton.isSelected())
	{
	    try
	    {
		batchSize = Integer.parseInt(batchSizeTF.getText().trim());
		if (batchSize < 1)
		    throw (new Exception("Invalid range"));
	    }
	    catch (Exception ex)
	    {
		JOptionPane.showMessageDialog(this, "Invalid batch size.  Enter a batch size >= 1.", "Invalid Batch Size",
			JOptionPane.ERROR_MESSAGE);
		return false;
	    }
	}

	int maxIterations;
	try
	{
	    // Any integer text is accepted here; 500 is stored as 500 once the remaining checks pass.
	    maxIterations = Integer.parseInt(maxIterationsTF.getText().trim());
	}
	catch (Exception ex)
	{
	    JOptionPane.showMessageDialog(this, "Invalid max iteration.", "Invalid Max Iteration",
		    JOptionPane.ERROR_MESSAGE);
	    return false;
	}

	int maxTrainingTimeInMinutes;
	try
	{
	    // Parsed even when the time-limit checkbox is off or setTrainTimeVisible has hidden the
	    // row. The field must therefore still hold an integer for the commit to succeed.
	    maxTrainingTimeInMinutes = Integer.parseInt(trainTimeTF.getText().trim());
	}
	catch (Exception ex)
	{
	    JOptionPane.showMessageDialog(this, "Invalid max training time.", "Invalid Train Time",
		    JOptionPane.ERROR_MESSAGE);
	    return false;
	}

	try
	{
	    // Read only while auto stop is ticked; otherwise trainingConfig keeps its earlier values.
	    // Each value is written as soon as it parses, so if the decrease fails after the
	    // iterations parsed, the iterations are already stored.
	    if (autoStopIfErrorDecreaseCB.isSelected())
	    {
		trainingConfig.setAutoStopIterations(Integer.parseInt(autoStopIterationsTF.getText().trim()));
		trainingConfig.setAutoStopErrorDecrease(Double.parseDouble(autoStopErrorDecreaseTF.getText().trim()));
	    }
	}
	catch (Exception ex)
	{
	    JOptionPane.showMessageDialog(this, "Invalid test auto stop error decrease or generations",
		    "Invalid auto stop parameter", JOptionPane.ERROR_MESSAGE);
	    return false;
	}

	// The path is trimmed, and a name that doesn't exist or names a directory is rejected by the
	// exists and isFile tests.
	File trainFile = new File(trainFileTF.getText().trim());
	if (!trainFile.exists() || !trainFile.isFile())
	{
	    JOptionPane.showMessageDialog(this, "Invalid training data file.", "Invalid File",
		    JOptionPane.ERROR_MESSAGE);
	    return false;
	}

	try
	{
	    // Stored on trainingConfig as soon as it parses, with no range check in this method; 20 is
	    // stored as 20.
	    trainingConfig.setTestDataPercent(Integer.parseInt(testDataPercentTF.getText().trim()));
	}
	catch (Exception ex)
	{
	    JOptionPane.showMessageDialog(this, "Invalid % of Test File value", "Error", JOptionPane.ERROR_MESSAGE);
	    return false;
	}

	// The threshold is read only while Reuse Weights is ticked. The catch covers
	// NumberFormatException, which parseDouble throws for text like abc.
	if (reuseWeightsCB.isSelected())
	{
	    try
	    {
		trainingConfig.setTestErrorLimitForReusedWeights(Double.parseDouble(repeatTrainingTF.getText().trim()));
	    }
	    catch (NumberFormatException ex)
	    {
		JOptionPane.showMessageDialog(this, "Invalid test error value for repeating training when reusing weights",
			"Error", JOptionPane.ERROR_MESSAGE);
		return false;
	    }
	}

	// Every check has passed at this point, and the values held in locals and the widget states
	// are copied into trainingConfig in one run.
	trainingConfig.setMaxIterations(maxIterations);
	trainingConfig.setLimitTrainingTime(limitTrainTimeCB.isSelected());
	trainingConfig.setMaxTrainingTimeInMinutes(maxTrainingTimeInMinutes);
	trainingConfig.setLearningRate(learningRate);
	trainingConfig.setMomentum(momentum);

	// Written even when "All Training Data" is selected; batchSize then holds the value read
	// from trainingConfig above.
	trainingConfig.setBatchTraining(batchTrainingButton.isSelected());
	trainingConfig.setBatchSize(batchSize);
	trainingConfig.setAutoStopIfErrorDecrease(autoStopIfErrorDecreaseCB.isSelected());
	trainingConfig.setAutoSaveAfterTraining(autoSaveAfterTrainingCB.isSelected());

	trainingConfig.setReuseWeights(reuseWeightsCB.isSelected());

	// Stored trimmed, in the same form that was checked for existence above.
	trainingConfig.setTrainDataFile(trainFileTF.getText().trim());
	// Maps the selected test radio to whole, bof or eof, the strings that initialize reads back.
	trainingConfig.setTestFilePart(getTestFilePart());
	trainingConfig.setSuppressLogMessages(suppressLogCB.isSelected());
	return true;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents()
    {

	// trainingTypeBG and testFilePartBG receive radio buttons below, which makes each set mutually
	// exclusive.
	trainingTypeBG = new javax.swing.ButtonGroup();
	trainFilePartBG = new javax.swing.ButtonGroup();
	testFilePartBG = new javax.swing.ButtonGroup();
	testDataBG = new javax.swing.ButtonGroup();
	jInternalFrame1 = new javax.swing.JInternalFrame();
	jLabel29 = new javax.swing.JLabel();
	batchSizeAllButton = new javax.swing.JRadioButton();
	batchTrainingButton = new javax.swing.JRadioButton();
	batchSizeTF = new javax.swing.JTextField();
	autoStopIfErrorDecreaseCB = new javax.swing.JCheckBox();
	autoStopErrorDecreaseTF = new javax.swing.JTextField();
	jLabel11 = new javax.swing.JLabel();
	autoStopIterationsTF = new javax.swing.JTextField();
	jLabel12 = new javax.swing.JLabel();
	jLabel5 = new javax.swing.JLabel();
	maxIterationsTF = new javax.swing.JTextField();
	jLabel4 = new javax.swing.JLabel();
	momentumTF = new javax.swing.JTextField();
	jLabel3 = new javax.swing.JLabel();
	limitTrainTimeCB = new javax.swing.JCheckBox();
	learningRateTF = new javax.swing.JTextField();
	trainTimeTF = new javax.swing.JTextField();
	minutesLabel = new javax.swing.JLabel();
	reuseWeightsCB = new javax.swing.JCheckBox();
	autoSaveAfterTrainingCB = new javax.swing.JCheckBox();
	Data = new javax.swing.JPanel();
	jLabel7 = new javax.swing.JLabel();
	trainFileTF = new javax.swing.JTextField();
	jPanel2 = new javax.swing.JPanel();
	testWhole = new javax.swing.JRadioButton();
	testBOF = new javax.swing.JRadioButton();
	testEOF = new javax.swing.JRadioButton();
	jLabel10 = new javax.swing.JLabel();
	testDataPercentTF = new javax.swing.JTextField();
	browseButton = new javax.swing.JButton();
	optMomentumCB = new javax.swing.JCheckBox();
	optBatchSizeCB = new javax.swing.JCheckBox();
	optLearningRateCB = new javax.swing.JCheckBox();
	suppressLogCB = new javax.swing.JCheckBox();
	repeatTrainingL = new javax.swing.JLabel();
	repeatTrainingTF = new javax.swing.JTextField();
	repeatTrainingUnitL = new javax.swing.JLabel();

	jInternalFrame1.setVisible(true);

	javax.swing.GroupLayout jInternalFrame1Layout = new javax.swing.GroupLayout(jInternalFrame1.getContentPane());
	jInternalFrame1.getContentPane().setLayout(jInternalFrame1Layout);
	jInternalFrame1Layout.setHorizontalGroup(jInternalFrame1Layout.createParallelGroup(
		javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 0, Short.MAX_VALUE));
	jInternalFrame1Layout.setVerticalGroup(jInternalFrame1Layout.createParallelGroup(
		javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 0, Short.MAX_VALUE));

	jLabel29.setText("Training Type:");

	// Training Type row: All Training Data versus Batch Size, made exclusive through
	// trainingTypeBG. Both handlers rerun updateFields.
	trainingTypeBG.add(batchSizeAllButton);
	batchSizeAllButton.setText("All Training Data");
	batchSizeAllButton.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		batchSizeAllButtonActionPerformed(evt);
	    }
	});

	trainingTypeBG.add(batchTrainingButton);
	batchTrainingButton.setText("Batch Size:");
	batchTrainingButton.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		batchTrainingButtonActionPerformed(evt);
	    }
	});

	autoStopIfErrorDecreaseCB.setText("Auto stop training if test error decrease < ");
	autoStopIfErrorDecreaseCB.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		autoStopIfErrorDecreaseCBActionPerformed(evt);
	    }
	});

	autoStopErrorDecreaseTF.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		autoStopErrorDecreaseTFActionPerformed(evt);
	    }
	});

	jLabel11.setText("% per");

	autoStopIterationsTF.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		autoStopIterationsTFActionPerformed(evt);
	    }
	});

	jLabel12.setText("iterations");

	jLabel5.setText("Max. Iterations :");

	maxIterationsTF.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		maxIterationsTFActionPerformed(evt);
	    }
	});

	jLabel4.setText("Momentum :");

	momentumTF.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		momentumTFActionPerformed(evt);
	    }
	});

	jLabel3.setText("Learning Rate :");

	limitTrainTimeCB.setText("Limit max training time in minutes to");
	limitTrainTimeCB.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		limitTrainTimeCBActionPerformed(evt);
	    }
	});

	learningRateTF.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		learningRateTFActionPerformed(evt);
	    }
	});

	minutesLabel.setText("minutes");

	// Toggling it enables or disables the repeat-training label, field and unit together.
	reuseWeightsCB.setText("Reuse Weights");
	reuseWeightsCB.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		reuseWeightsCBActionPerformed(evt);
	    }
	});

	autoSaveAfterTrainingCB.setText("Auto save after training");

	Data.setBorder(javax.swing.BorderFactory.createTitledBorder("Data"));

	jLabel7.setText("Training File :");

	trainFileTF.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		trainFileTFActionPerformed(evt);
	    }
	});

	jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Test Data"));

	testFilePartBG.add(testWhole);
	// testWhole, labelled Randomly, starts selected. initialize relies on this default when the
	// stored test file part matches none of its cases.
	testWhole.setSelected(true);
	testWhole.setText("Randomly");
	testWhole.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		testWholeActionPerformed(evt);
	    }
	});

	testFilePartBG.add(testBOF);
	testBOF.setText("From Beginning of File");
	testBOF.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		testBOFActionPerformed(evt);
	    }
	});

	testFilePartBG.add(testEOF);
	testEOF.setText("From End of File");
	testEOF.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		testEOFActionPerformed(evt);
	    }
	});

	jLabel10.setText("% of Training Data File");

	testDataPercentTF.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		testDataPercentTFActionPerformed(evt);
	    }
	});

	javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
	jPanel2.setLayout(jPanel2Layout);
	jPanel2Layout
		.setHorizontalGroup(jPanel2Layout
			.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(
				jPanel2Layout
					.createSequentialGroup()
					.addComponent(jLabel10)
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(testDataPercentTF, javax.swing.GroupLayout.PREFERRED_SIZE, 44,
						javax.swing.GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(testWhole)
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(testBOF)
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(testEOF)
					.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	jPanel2Layout
		.setVerticalGroup(jPanel2Layout
			.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(
				jPanel2Layout
					.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(testWhole)
					.addComponent(testBOF)
					.addComponent(testEOF)
					.addComponent(jLabel10)
					.addComponent(testDataPercentTF, javax.swing.GroupLayout.PREFERRED_SIZE,
						javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)));

	browseButton.setText("Browse");
	browseButton.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		browseButtonActionPerformed(evt);
	    }
	});

	javax.swing.GroupLayout DataLayout = new javax.swing.GroupLayout(Data);
	Data.setLayout(DataLayout);
	DataLayout
		.setHorizontalGroup(DataLayout
			.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(
				DataLayout
					.createSequentialGroup()
					.addGroup(
						DataLayout
							.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addGroup(
								DataLayout
									.createSequentialGroup()
									.addContainerGap()
									.addComponent(jLabel7)
									.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
									.addComponent(trainFileTF)
									.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
									.addComponent(browseButton))
							.addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)).addContainerGap()));
	DataLayout
		.setVerticalGroup(DataLayout
			.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(
				DataLayout
					.createSequentialGroup()
					.addGroup(
						DataLayout
							.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
							.addComponent(jLabel7)
							.addComponent(trainFileTF, javax.swing.GroupLayout.PREFERRED_SIZE, 23,
								javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(browseButton))
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE,
						javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)));

	optMomentumCB.setText("Optimize");
	optMomentumCB.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		optMomentumCBActionPerformed(evt);
	    }
	});

	optBatchSizeCB.setText("Optimize Batch Size");
	optBatchSizeCB.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		optBatchSizeCBActionPerformed(evt);
	    }
	});

	// The label tells the user that an optimized learning rate uses the field as an upper bound,
	// which is why updateFields keeps learningRateTF enabled.
	optLearningRateCB.setText("Optimize (if Optimize, this becomes max allowed)");
	optLearningRateCB.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(java.awt.event.ActionEvent evt)
	    {
		optLearningRateCBActionPerformed(evt);
	    }
	});

	suppressLogCB.setText("Suppress log messages");

	// The repeat-training label, field and % unit start disabled; reuseWeightsCBActionPerformed
	// enables them along with the checkbox.
	repeatTrainingL.setText("Repeat training with random weights if test error > ");
	repeatTrainingL.setEnabled(false);

	repeatTrainingTF.setEnabled(false);

	repeatTrainingUnitL.setText("%");
	repeatTrainingUnitL.setEnabled(false);

	// Top-level layout. Rows stack from auto save and suppress log, through reuse weights, time
	// limit, auto stop, max iterations, training type, learning rate and momentum, down to the
	// Data panel.
	javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
	this.setLayout(layout);
	layout.setHorizontalGroup(layout
		.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		.addGroup(
			javax.swing.GroupLayout.Alignment.TRAILING,
			layout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(
					layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
							javax.swing.GroupLayout.Alignment.TRAILING,
							layout.createSequentialGroup()
								.addComponent(autoSaveAfterTrainingCB)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED,
									javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(suppressLogCB))
						.addComponent(Data, javax.swing.GroupLayout.DEFAULT_SIZE,
							javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(
							layout.createSequentialGroup()
								.addGroup(
									layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(jLabel3).addComponent(jLabel4))
								.addGap(15, 15, 15)
								.addGroup(
									layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING,
										false)
										.addComponent(learningRateTF).addComponent(momentumTF,
											javax.swing.GroupLayout.PREFERRED_SIZE, 202,
											javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(
									layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(optMomentumCB).addComponent(optLearningRateCB)))
						.addGroup(
							layout.createSequentialGroup().addComponent(jLabel5)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(maxIterationsTF, javax.swing.GroupLayout.PREFERRED_SIZE, 130,
									javax.swing.GroupLayout.PREFERRED_SIZE))
						.addGroup(
							layout.createSequentialGroup().addComponent(limitTrainTimeCB)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(trainTimeTF, javax.swing.GroupLayout.PREFERRED_SIZE, 67,
									javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(minutesLabel))
						.addGroup(
							layout.createSequentialGroup().addComponent(jLabel29).addGap(8, 8, 8)
								.addComponent(batchSizeAllButton).addGap(4, 4, 4)
								.addComponent(batchTrainingButton).addGap(3, 3, 3)
								.addComponent(batchSizeTF, javax.swing.GroupLayout.PREFERRED_SIZE, 75,
									javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(optBatchSizeCB))
						.addGroup(
							layout.createSequentialGroup().addComponent(reuseWeightsCB)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(repeatTrainingL)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(repeatTrainingTF, javax.swing.GroupLayout.PREFERRED_SIZE, 39,
									javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(repeatTrainingUnitL))
						.addGroup(
							layout.createSequentialGroup()
								.addComponent(autoStopIfErrorDecreaseCB)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(autoStopErrorDecreaseTF, javax.swing.GroupLayout.PREFERRED_SIZE,
									63, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(5, 5, 5)
								.addComponent(jLabel11).addGap(5, 5, 5)
								.addComponent(autoStopIterationsTF, javax.swing.GroupLayout.PREFERRED_SIZE, 53,
									javax.swing.GroupLayout.PREFERRED_SIZE).addGap(5, 5, 5)
								.addComponent(jLabel12)))));
	layout.setVerticalGroup(layout
		.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		.addGroup(
			layout.createSequentialGroup()
				.addGroup(
					layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(autoSaveAfterTrainingCB).addComponent(suppressLogCB))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(
					layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(reuseWeightsCB)
						.addComponent(repeatTrainingL)
						.addComponent(repeatTrainingTF, javax.swing.GroupLayout.PREFERRED_SIZE,
							javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(repeatTrainingUnitL))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(
					layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(limitTrainTimeCB)
						.addComponent(trainTimeTF, javax.swing.GroupLayout.PREFERRED_SIZE,
							javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(minutesLabel))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(
					layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
						.addComponent(autoStopIfErrorDecreaseCB)
						.addGroup(
							layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(autoStopErrorDecreaseTF,
									javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
									javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(autoStopIterationsTF,
									javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
									javax.swing.GroupLayout.PREFERRED_SIZE)
								.addGroup(
									layout.createSequentialGroup()
										.addGap(3, 3, 3)
										.addGroup(
											layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(jLabel11).addComponent(jLabel12)))))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(
					layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(maxIterationsTF, javax.swing.GroupLayout.PREFERRED_SIZE,
							javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabel5))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(
					layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
							layout.createSequentialGroup().addGap(4, 4, 4).addComponent(jLabel29))
						.addComponent(batchSizeAllButton).addComponent(batchTrainingButton)
						.addGroup(
							layout.createSequentialGroup()
								.addGap(1, 1, 1)
								.addGroup(
									layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(batchSizeTF, javax.swing.GroupLayout.PREFERRED_SIZE,
											javax.swing.GroupLayout.DEFAULT_SIZE,
											javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(optBatchSizeCB))))
				.addGroup(
					layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
							layout.createSequentialGroup().addGap(3, 3, 3).addComponent(jLabel3))
						.addGroup(
							layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(learningRateTF, javax.swing.GroupLayout.PREFERRED_SIZE,
									javax.swing.GroupLayout.DEFAULT_SIZE,
									javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(optLearningRateCB)))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(
					layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(jLabel4)
						.addComponent(momentumTF, javax.swing.GroupLayout.PREFERRED_SIZE,
							javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(optMomentumCB))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(Data, javax.swing.GroupLayout.PREFERRED_SIZE,
					javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)));
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Enter in the field marks the panel modified; the change listener added in initialize also
     * covers this field.
     */
    private void learningRateTFActionPerformed(ActionEvent evt)// GEN-FIRST:event_learningRateTFActionPerformed
    {// GEN-HEADEREND:event_learningRateTFActionPerformed
	setModified(true);
    }// GEN-LAST:event_learningRateTFActionPerformed

    private void momentumTFActionPerformed(ActionEvent evt)// GEN-FIRST:event_momentumTFActionPerformed
    {// GEN-HEADEREND:event_momentumTFActionPerformed
	setModified(true);
    }// GEN-LAST:event_momentumTFActionPerformed

    private void maxIterationsTFActionPerformed(ActionEvent evt)// GEN-FIRST:event_maxIterationsTFActionPerformed
    {// GEN-HEADEREND:event_maxIterationsTFActionPerformed
	setModified(true);
    }// GEN-LAST:event_maxIterationsTFActionPerformed

    /**
     * Opens a chooser filtered to csv training data. Cancel returns and leaves the path field as
     * it was.
     */
    private void browseButtonActionPerformed(ActionEvent evt)// GEN-FIRST:event_browseButtonActionPerformed
    {// GEN-HEADEREND:event_browseButtonActionPerformed
	ExtFileChooser chooser = new ExtFileChooser("csv", "CSV Training Data");

	int returnVal = chooser.showOpenDialog(this);
	if (returnVal == JFileChooser.CANCEL_OPTION)
	{
	    return;
	}

	// The field is written before the event fires, so a listener reading getTrainDataFile gets the
	// new path.
	trainFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
	propChangeSupport.firePropertyChange("LoadInputVariables", null, null);
	setModified(true);
    }// GEN-LAST:event_browseButtonActionPerformed

    private void testDataPercentTFActionPerformed(ActionEvent evt)// GEN-FIRST:event_testDataPercentTFActionPerformed
    {// GEN-HEADEREND:event_testDataPercentTFActionPerformed
	setModified(true);
    }// GEN-LAST:event_testDataPercentTFActionPerformed

    /**
     * The test-part radios take effect only when commitChanges stores getTestFilePart.
     */
    private void testEOFActionPerformed(ActionEvent evt)// GEN-FIRST:event_testEOFActionPerformed
    {// GEN-HEADEREND:event_testEOFActionPerformed
	updateFields();
	setModified(true);
    }// GEN-LAST:event_testEOFActionPerformed

    private void testBOFActionPerformed(ActionEvent evt)// GEN-FIRST:event_testBOFActionPerformed
    {// GEN-HEADEREND:event_testBOFActionPerformed
	updateFields();
	setModified(true);
    }// GEN-LAST:event_testBOFActionPerformed

    private void testWholeActionPerformed(ActionEvent evt)// GEN-FIRST:event_testWholeActionPerformed
    {// GEN-HEADEREND:event_testWholeActionPerformed
	updateFields();
	setModified(true);
    }// GEN-LAST:event_testWholeActionPerformed

    /**
     * Enter in the path field sends the same LoadInputVariables property name as Browse, with 0 as
     * the old and new value where Browse passes null.
     */
    private void trainFileTFActionPerformed(ActionEvent evt)// GEN-FIRST:event_trainFileTFActionPerformed
    {// GEN-HEADEREND:event_trainFileTFActionPerformed
	propChangeSupport.firePropertyChange("LoadInputVariables", 0, 0);
	setModified(true);
    }// GEN-LAST:event_trainFileTFActionPerformed

    private void autoStopIterationsTFActionPerformed(ActionEvent evt)// GEN-FIRST:event_autoStopIterationsTFActionPerformed
    {// GEN-HEADEREND:event_autoStopIterationsTFActionPerformed
	setModified(true);
    }// GEN-LAST:event_autoStopIterationsTFActionPerformed

    private void autoStopErrorDecreaseTFActionPerformed(ActionEvent evt)// GEN-FIRST:event_autoStopErrorDecreaseTFActionPerformed
    {// GEN-HEADEREND:event_autoStopErrorDecreaseTFActionPerformed
	setModified(true);
    }// GEN-LAST:event_autoStopErrorDecreaseTFActionPerformed

    /**
     * Toggling auto stop turns both auto-stop fields on or off through updateFields.
     */
    private void autoStopIfErrorDecreaseCBActionPerformed(ActionEvent evt)// GEN-FIRST:event_autoStopIfErrorDecreaseCBActionPerformed
    {// GEN-HEADEREND:event_autoStopIfErrorDecreaseCBActionPerformed
	updateFields();
	setModified(true);
    }// GEN-LAST:event_autoStopIfErrorDecreaseCBActionPerformed

    /**
     * Switching training type toggles batchSizeTF through updateFields. These two radio handlers
     * don't set the modified flag.
     */
    private void batchTrainingButtonActionPerformed(ActionEvent evt)// GEN-FIRST:event_batchTrainingButtonActionPerformed
    {// GEN-HEADEREND:event_batchTrainingButtonActionPerformed
	updateFields();
    }// GEN-LAST:event_batchTrainingButtonActionPerformed

    private void batchSizeAllButtonActionPerformed(ActionEvent evt)// GEN-FIRST:event_batchSizeAllButtonActionPerformed
    {// GEN-HEADEREND:event_batchSizeAllButtonActionPerformed
	updateFields();
    }// GEN-LAST:event_batchSizeAllButtonActionPerformed

    /**
     * Each Optimize handler recomputes enabling, either the batch radios and size or the momentum
     * field, and marks the panel modified.
     */
    private void optBatchSizeCBActionPerformed(ActionEvent evt)// GEN-FIRST:event_optBatchSizeCBActionPerformed
    {// GEN-HEADEREND:event_optBatchSizeCBActionPerformed
	updateFields();
	setModified(true);
    }// GEN-LAST:event_optBatchSizeCBActionPerformed

    private void optMomentumCBActionPerformed(ActionEvent evt)// GEN-FIRST:event_optMomentumCBActionPerformed
    {// GEN-HEADEREND:event_optMomentumCBActionPerformed
	updateFields();
	setModified(true);

    }// GEN-LAST:event_optMomentumCBActionPerformed

    private void optLearningRateCBActionPerformed(ActionEvent evt)// GEN-FIRST:event_optLearningRateCBActionPerformed
    {// GEN-HEADEREND:event_optLearningRateCBActionPerformed
	updateFields();
	setModified(true);
    }// GEN-LAST:event_optLearningRateCBActionPerformed

    /**
     * Enables the minutes field only while the limit is ticked.
     */
    private void limitTrainTimeCBActionPerformed(ActionEvent evt)// GEN-FIRST:event_limitTrainTimeCBActionPerformed
    {// GEN-HEADEREND:event_limitTrainTimeCBActionPerformed
	updateFields();
	setModified(true);
    }// GEN-LAST:event_limitTrainTimeCBActionPerformed

    /**
     * Never reads its event, which lets initialize call it with null. It keeps the label, field
     * and unit enabled exactly while Reuse Weights is ticked.
     */
    private void reuseWeightsCBActionPerformed(ActionEvent evt)// GEN-FIRST:event_reuseWeightsCBActionPerformed
    {
	repeatTrainingL.setEnabled(reuseWeightsCB.isSelected());
	repeatTrainingUnitL.setEnabled(reuseWeightsCB.isSelected());
	repeatTrainingTF.setEnabled(reuseWeightsCB.isSelected());
    }// GEN-LAST:event_reuseWeightsCBActionPerformed

    /**
     * Returns this panel's own instance. Its values come from the constructor argument, updated by
     * every commitChanges that reached its write-back, and partly by failed ones.
     */
    public TrainingConfig getTrainingConfig()
    {
	return trainingConfig;
    }

    /**
     * Read live from the field rather than from trainingConfig, so it includes uncommitted edits.
     */
    public String getTrainDataFile()
    {
	return trainFileTF.getText().trim();
    }

    /**
     * BOF is tested before EOF, and whole is the fallback, so one of the three strings is always
     * returned.
     */
    public String getTestFilePart()
    {
	if (testBOF.isSelected())
	    return "bof";
	if (testEOF.isSelected())
	    return "eof";
	return "whole";
    }

    /**
     * Overridden so that listeners go to propChangeSupport, the notifier that fires
     * LoadInputVariables, instead of JComponent's own support.
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
	propChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
	propChangeSupport.removePropertyChangeListener(listener);
    }

    private void setModified(boolean mod)
    {
	modified = mod;
    }

    public boolean isModified()
    {
	return modified;
    }

    /**
     * Hides only the time-limit row. commitChanges still parses trainTimeTF and stores
     * limitTrainTimeCB's state, so a hidden row keeps the values loaded by initialize.
     */
    public void setTrainTimeVisible(boolean val)
    {
	limitTrainTimeCB.setVisible(val);
	trainTimeTF.setVisible(val);
	minutesLabel.setVisible(val);
    }

    /**
     * Indicates whether or not the "Optimize Batch Size" checkbox is checked
     * @return true if the batch size is to be optimized
     */
    public boolean isOptBatchSize()
    {
	return this.optBatchSizeCB.isSelected();
    }
    
    /**
     * Indicates whether or not the "Optimize" checkbox next to the momentum is checked
     * @return true if the momentum is to be optimized
     */
    public boolean isOptMomentum()
    {
	return this.optMomentumCB.isSelected();
    }
    
    /**
     * Indicates whether or not the "Optimize" checkbox next to the learning rate is checked
     * @return true if the learning rate is to be optimized
     */
    public boolean isOptLearningRate()
    {
	return this.optLearningRateCB.isSelected();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel Data;
    private javax.swing.JCheckBox autoSaveAfterTrainingCB;
    private javax.swing.JTextField autoStopErrorDecreaseTF;
    private javax.swing.JCheckBox autoStopIfErrorDecreaseCB;
    private javax.swing.JTextField autoStopIterationsTF;
    private javax.swing.JRadioButton batchSizeAllButton;
    private javax.swing.JTextField batchSizeTF;
    private javax.swing.JRadioButton batchTrainingButton;
    private javax.swing.JButton browseButton;
    private javax.swing.JInternalFrame jInternalFrame1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel29;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JTextField learningRateTF;
    private javax.swing.JCheckBox limitTrainTimeCB;
    private javax.swing.JTextField maxIterationsTF;
    private javax.swing.JLabel minutesLabel;
    private javax.swing.JTextField momentumTF;
    private javax.swing.JCheckBox optBatchSizeCB;
    private javax.swing.JCheckBox optLearningRateCB;
    private javax.swing.JCheckBox optMomentumCB;
    private javax.swing.JLabel repeatTrainingL;
    /**
     * Test error limit for repeating training with reused weights, shown with a % unit and read
     * only while Reuse Weights is ticked.
     */
    private javax.swing.JTextField repeatTrainingTF;
    private javax.swing.JLabel repeatTrainingUnitL;
    private javax.swing.JCheckBox reuseWeightsCB;
    private javax.swing.JCheckBox suppressLogCB;
    private javax.swing.JRadioButton testBOF;
    private javax.swing.ButtonGroup testDataBG;
    private javax.swing.JTextField testDataPercentTF;
    private javax.swing.JRadioButton testEOF;
    private javax.swing.ButtonGroup testFilePartBG;
    /**
     * Labelled Randomly; getTestFilePart maps it to whole.
     */
    private javax.swing.JRadioButton testWhole;
    private javax.swing.ButtonGroup trainFilePartBG;
    private javax.swing.JTextField trainFileTF;
    private javax.swing.JTextField trainTimeTF;
    private javax.swing.ButtonGroup trainingTypeBG;
    // End of variables declaration//GEN-END:variables
}
