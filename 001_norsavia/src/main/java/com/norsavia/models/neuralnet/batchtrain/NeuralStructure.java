package com.norsavia.models.neuralnet.batchtrain;

import com.norsavia.common.PatternSet;
import com.norsavia.models.ModelFile;
import com.norsavia.models.cluster.ClusteringResult;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.compoundneural.CompoundNeuralNetTrainingListener;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.NeuralNetwork;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.ReasonsCounter;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.Logger;

/**
 * This class acts as a data object for a single structure to be trained within a batch of possible
 * structures. All data properties are <code>public</code> to avoid using get/set for such simple
 * objects. An {@link StructureTableModel} is used to represent the data visually to a user,
 * however each {@link NeuralStructure} is capable of setting up and initiating its own training
 */
public class NeuralStructure implements Serializable, CompoundNeuralNetTrainingListener {
	/**
	 * serialVersionUID for this class
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Default status message for completed training
	 */
	public static final String TRAINING_COMPLETE_STATUS = "Training Complete";

	/**
	 * Constructor with all parameters defaulted to ready for setup
	 */
	public NeuralStructure() {
		// Matches the default of the configuration class, whose default hidden layers are 10 and
		// 10.
		hiddenLayers = "10, 10";
	}

	/**
	 * Copy constructor to transcribe all properties from an existing {@link NeuralStructure} to a new
	 * instance
	 * 
	 * @param from The existing structure to copy properties from
	 */
	public NeuralStructure(NeuralStructure from) {
		// The transient fields trainThread, tableModel, id, derivedModel, logger and
		// trainingComplete are not copied, so the copy has to be set up again before training.
		name = from.name;
		networkType = from.networkType;
		hiddenActivation = from.hiddenActivation;
		outputActivation = from.outputActivation;
		inputNormalization = from.inputNormalization;
		outputNormalization = from.outputNormalization;
		hiddenLayers = from.hiddenLayers;
		status = from.status;
		testError = from.testError;
		trainError = from.trainError;
		saveAfterTraining = from.saveAfterTraining;
	}

	/**
	 * Constructor with defaulted values but allowing for {@link #hiddenLayers} to be explicitly
	 * defined
	 * 
	 * @param defaultHiddenLayers Default hidden layers from the {@link BatchTrainConfiguration}
	 */
	public NeuralStructure(int[] defaultHiddenLayers) {
		// Joins the values with ", ", so {10, 5} becomes "10, 5"; an empty array gives "", which
		// fails to parse in setupTraining.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < defaultHiddenLayers.length; i++) {
			builder.append(defaultHiddenLayers[i]);
			if (i < defaultHiddenLayers.length - 1) {
				builder.append(", ");
			}
		}
		hiddenLayers = builder.toString();
	}

	/**
	 * Optional name to give this entry, if not set, will be generated at setupTraining() time, however
	 * if you wish to save the {@link NeuralNetModel}, the name must be explicitly set ahead of time or
	 * must be set in the {@link StructureTableModel} directly
	 */
	public String name = "";
	/**
	 * Type of network to build. Need to insure that value matches one of the values from
	 * {@link NeuralNetModel}
	 */
	public int networkType = NeuralNetwork.REGULAR_NEURAL_NETWORK;
	/**
	 * Comma separated list of hidden layers. Spaces (or lack thereof) shouldn't matter as long as
	 * everything is properly parsed to an integer
	 */
	public String hiddenLayers;
	/**
	 * Hidden activation function from {@link NeuralNetModel}
	 */
	public int hiddenActivation = NeuralNetModel.TANH_ACTIVATION_FUNCTION;
	/**
	 * Output activation function from {@link NeuralNetModel}
	 */
	public int outputActivation = NeuralNetModel.LINEAR_ACTIVATION_FUNCTION;
	/**
	 * Input normalization function from {@link NeuralNetModel}
	 */
	public int inputNormalization = NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE;
	/**
	 * Output normalization function from {@link NeuralNetModel}
	 */
	public int outputNormalization = NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE;

	/**
	 * Current status of the training process
	 */
	public transient String status = "";
	/**
	 * Error of the test data if testing data was applicable
	 */
	public transient double testError = -1;
	/**
	 * Error of the training data
	 */
	public transient double trainError = -1;
	/**
	 * Set this to true in order to save the actual {@link NeuralNetModel} after training is
	 * complete, this will <b>NOT</b> execute if the name is left empty since the name would be
	 * auto-generated
	 */
	public transient boolean saveAfterTraining = false;

	/**
	 * Actual train thread object used for training this object
	 */
	transient Thread trainThread;

	/**
	 * Reference to the {@link StructureTableModel} being used to manage this object. Also used for
	 * calling {@link StructureTableModel#entryUpdated(int)} when the underlying model changes
	 */
	public transient StructureTableModel tableModel;
	/**
	 * Relative ID number needed for calling {@link StructureTableModel#entryUpdated(int)}
	 */
	private transient int id;

	/**
	 * Reference to the {@link NeuralNetModel} that was built from this object during training
	 */
	transient NeuralNetModel derivedModel;

	/**
	 * After training is completed, returns the newly created, fully trained {@link NeuralNetModel}
	 * 
	 * @return Trained model
	 */
	public NeuralNetModel getTrainedModel() {
		return derivedModel;
	}

	/**
	 * Setup the training on an existing {@link NeuralNetModel} to match this structure and training
	 * parameters
	 * 
	 * @param baseModel The existing model to use as the base model
	 * @param id The relative Id of this structure
	 * @param trainFile Training data to use for training
	 * @param testFile Test data file (currently not used)
	 * @param testPercent Percentage of data from training file to use for testing, applied only if
	 * greater than 0
	 * @throws InvalidArgumentException If any value is set improperly such as the hiddenLayers, etc.
	 */
	public void setupTraining(NeuralNetModel baseModel, int id,
			String trainFile, String testFile, int testPercent) throws InvalidArgumentException {
		status = "Waiting to train";
		this.id = id;
		trainingComplete = false;
		// For base model "base" and id 3 the fallback name is "base_3"; it is used only when name
		// is blank.
		String derivedModelName = baseModel.getName() + "_" + id;
		/*
		 * A few notes about setting the name: the "name" variable is used for saving of the model, but
		 * "derivedModel" has to have a name for various other purposes, so if "name" is blank, this
		 * model will not be saved after training regardless of the #saveAfterTraining property since the
		 * default name is "useless" to the trainee
		 */
		if (baseModel instanceof CompoundNeuralModel) {
			// The compound check must come first, because otherwise a compound base would be built
			// as a plain NeuralNetModel.
			derivedModel = new CompoundNeuralModel((CompoundNeuralModel) baseModel, true);
		} else {
			derivedModel = new NeuralNetModel(baseModel, true);
		}
		// A null name throws here; the field starts as "" and the copy constructor only copies it
		// across.
		if (name.trim().equals("")) {
			derivedModel.setName(derivedModelName);
		} else {
			derivedModel.setName(name);
		}
		String[] tokens = TextUtils.tokenize(hiddenLayers, ',');
		int[] hl = new int[tokens.length];
		try {
			for (int i = 0; i < tokens.length; i++) {
				// Spaces around the tokens are trimmed, so "10,5" and "10 , 5" give the same
				// layers. An empty token, as in "10,,5", may still fail to parse.
				hl[i] = Integer.parseInt(tokens[i].trim());
			}
		} catch (NumberFormatException ex) {
			// The row number reported is the id that was passed in, which was set before this
			// check runs.
			throw new InvalidArgumentException(
					"Invalid Hidden Layers " + hiddenLayers + " at row " + this.id);
		}
		derivedModel.getModelConfig().setHiddenLayers(hl);
		derivedModel.getModelConfig().setHiddenActFunc(hiddenActivation);
		derivedModel.getModelConfig().setNetworkType(networkType);
		derivedModel.getModelConfig().setInputNormType(inputNormalization);
		derivedModel.getModelConfig().setOutputNormType(outputNormalization);
		derivedModel.getModelConfig().setOutputActFunc(outputActivation);
		derivedModel.getTrainingConfig().setTrainDataFile(trainFile);
		// If the percent is zero or negative, the test percent copied from the base model is kept.
		if (testPercent > 0) {
			derivedModel.getTrainingConfig().setTestDataPercent(testPercent);
		}
	}

	/**
	 * {@link Logger} to use during training. 
	 */
	protected transient Logger logger = null;
	/**
	 * Property mutator for logger
	 * 
	 * @param logger the new value of attribute logger
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	/**
	 * Begin execution of the neural network training session, and performs training on the currently
	 * executing thread.
	 * 
	 * @throws Exception Any errors that occur during training
	 */
	public void startTraining() throws Exception {
		// setupTraining must be called first; otherwise derivedModel is null and this throws.
		try {
			if (tableModel != null) {
				// The listener is attached only when a table is shown, so with no table the
				// results are filled in below instead.
				derivedModel.setTrainingListener(this);
			}
			trainError = -1;
			testError = -1;
			// Auto save is turned off so that saving happens only through saveAfterTraining below,
			// and only when an explicit name is set.
			derivedModel.getTrainingConfig().setAutoSaveAfterTraining(false);
			derivedModel.setLogger(logger);
			derivedModel.startTraining(false);
			if (tableModel == null && derivedModel.isModelValid()) {
				// Need to initialize results explicitly since no callbacks will happen during training
				trainError = DoubleMath.Average(derivedModel.getTrainErrors());
				testError = DoubleMath.Average(derivedModel.getTestErrors());
			}
			if (saveAfterTraining && !name.trim().equals("")) {
				derivedModel.setName(name);
				ModelFile modelFile = new ModelFile(derivedModel);
				modelFile.saveModel();
			}
		} finally {
			// The flag is set even when training throws, so anything polling isTrainingComplete
			// will not wait forever.
			trainingComplete = true;
		}
		System.gc();
	}

	/**
	 * Indicates if the training run has completed yet or not
	 */
	protected transient boolean trainingComplete = false;

	/**
	 * Property accessor for trainingComplete
	 * 
	 * @return the trainingComplete
	 */
	public boolean isTrainingComplete() {
		return trainingComplete;
	}

	@Override
	public void patternsLoaded(PatternSet set, ReasonsCounter reasons) {
	}

	/**
	 * Stored on each start but read nowhere in this class.
	 */
	String lastOutputName = "";

	@Override
	public void trainingStarted(String outputName) {
		lastOutputName = outputName;
		status = "Training " + outputName;
		updateTableModel();
	}

	@Override
	public void trainCyclePerformed(long epoch, double trainError, double testError) {
		this.trainError = trainError;
		this.testError = testError;
		updateTableModel();
	}

	@Override
	public void trainingCompleted(String outputName, boolean success) {
	}

	@Override
	public void trainingCompleted(boolean success) {
		// This callback and the finally block in startTraining both set the flag, so setting it
		// twice does no harm.
		trainingComplete = true;
		trainError = DoubleMath.Average(derivedModel.getTrainErrors());
		testError = DoubleMath.Average(derivedModel.getTestErrors());
		status = TRAINING_COMPLETE_STATUS;
		updateTableModel();
	}

	@Override
	public void clusteringCompleted(ClusteringResult result) {
		status = "Clustering complete";
		updateTableModel();
	}

	@Override
	public void errorInTraining(Throwable ex) {
		// The status changes here but the table is not refreshed, so the error shows only after
		// the next update of this row.
		status = "Error Training : " + ex.getMessage();
		ex.printStackTrace();
	}

	private void updateTableModel() {
		if (tableModel != null) {
			// Table events have to fire on the Swing event thread, while these callbacks come from
			// the training thread.
			SwingUtilities.invokeLater(() -> tableModel.entryUpdated(id));
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NeuralStructure)) {
			return false;
		}
		NeuralStructure oth = (NeuralStructure) obj;
		// Only the settings are compared; the runtime fields such as status, errors and id are
		// left out, matching the copy constructor apart from status.
		return hiddenActivation == oth.hiddenActivation &&
				TextUtils.equals(hiddenLayers, oth.hiddenLayers) &&
				TextUtils.equals(name, oth.name) &&
				inputNormalization == oth.inputNormalization &&
				networkType == oth.networkType &&
				outputActivation == oth.outputActivation &&
				outputNormalization == oth.outputNormalization &&
				saveAfterTraining == oth.saveAfterTraining;
	}

	/**
	 * Update the status message value
	 * 
	 * @param status The new status message
	 */
	public void setStatus(String status) {
		this.status = status;
		updateTableModel();
	}

}
