package com.norsavia.models.neuralnet.batchtrain;

import com.norsavia.models.ModelCache;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class is used to contain all of the configuration data for a batch train setup. This
 * includes all the explicitly defined training sessions as well as default configuration values for
 * cycling through various options, etc
 */
public class BatchTrainConfiguration implements Serializable {
	/**
	 * serialVersionUID for this class, used for serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor, leaves all values at their defaults
	 */
	public BatchTrainConfiguration() {
	}

	/**
	 * Constructor which takes an existing {@link NeuralNetModel} object and uses it to automatically
	 * initialize values from in memory model.
	 * 
	 * @param model The model in memory.
	 */
	public BatchTrainConfiguration(NeuralNetModel model) {
		setBaseModel(model);
	}

	/**
	 * Constructor which takes an existing {@link NeuralNetModel} object and an array of already-defined
	 * {@link NeuralStructure}s
	 * 
	 * @param model Model used as a guide for initial default values
	 * @param structures {@link NeuralStructure}s already initialized and setup to train
	 */
	public BatchTrainConfiguration(NeuralNetModel model, NeuralStructure[] structures) {
		// The caller's array is copied so later changes to it do not reach this configuration, but
		// the NeuralStructure entries themselves are shared, not copied.
		this.structures = new NeuralStructure[structures.length];
		System.arraycopy(structures, 0, this.structures, 0, structures.length);
		// Runs after the copy and overwrites the base name, default hidden layers, training file,
		// test percent and useTestDataFile with values taken from the model.
		setBaseModel(model);
	}

	/**
	 * Copy constructor to take an existing configuration object and copy its contents into this object.
	 * 
	 * @param from Object from which to copy
	 */
	public BatchTrainConfiguration(BatchTrainConfiguration from) {
		// The hidden layer array is shared with the source here, while each structure is copied
		// one by one below, so only the structures are independent of the source.
		baseModel = from.baseModel;
		autoSaveModelAfterTraining = from.autoSaveModelAfterTraining;
		defaultHiddenLayers = from.defaultHiddenLayers;
		testDataFile = from.testDataFile;
		testDataPercent = from.testDataPercent;
		trainingDataFile = from.trainingDataFile;
		useTestDataFile = from.useTestDataFile;
		// A null structures array stays null in the copy rather than becoming an empty array.
		if (from.structures != null) {
			structures = new NeuralStructure[from.structures.length];
			for (int i = 0; i < from.structures.length; i++) {
				structures[i] = new NeuralStructure(from.structures[i]);
			}
		}
		maxTrainThreads = from.maxTrainThreads;
	}

	/**
	 * This always resets useTestDataFile to false and replaces the training file and test percent,
	 * so any values set earlier are lost; a null model throws before any field changes.
	 */
	public final void setBaseModel(NeuralNetModel model) {
		baseModel = model.getName();
		// The model's hidden layer array is stored by reference, not copied.
		defaultHiddenLayers = model.getModelConfig().getHiddenLayers();
		setTrainingDataFile(model.getTrainingConfig().getTrainDataFile());
		setUseTestDataFile(false);
		setTestDataPercent(model.getTrainingConfig().getTestDataPercent());
	}

	/**
	 * Default hidden layer values to be used when not set explicitly
	 */
	protected int[] defaultHiddenLayers = new int[] { 10, 10 };

	/**
	 * Property accessor for defaultHiddenLayers
	 * 
	 * @return the defaultHiddenLayers
	 */
	public int[] getDefaultHiddenLayers() {
		return defaultHiddenLayers;
	}

	/**
	 * Property mutator for defaultHiddenLayers
	 * 
	 * @param defaultHiddenLayers the new value of attribute defaultHiddenLayers
	 */
	public void setDefaultHiddenLayers(int[] defaultHiddenLayers) {
		this.defaultHiddenLayers = defaultHiddenLayers;
	}

	/**
	 * Base model name used for configuration. This can be any existing neural model, but the model must
	 * have the proper training data set already defined in order to load it to memory and find the 
	 * field names, etc.
	 */
	protected String baseModel = "";

	/**
	 * Property accessor for baseModel
	 * 
	 * @return the baseModel
	 */
	public String getBaseModel() {
		return baseModel;
	}

	/**
	 * Property mutator for baseModel
	 * 
	 * @param baseModel the new value of attribute baseModel
	 */
	public void setBaseModel(String baseModel) {
		try {
			// Any failure, including a name the cache cannot load or a wrong model type, falls
			// through to the catch, which stores only the name and leaves the other fields as they
			// were.
			NeuralNetModel model = (NeuralNetModel) ModelCache.getModel(baseModel);
			setBaseModel(model);
		} catch (Exception ex) {
			this.baseModel = baseModel;
		}
	}

	/**
	 * Training data file name
	 */
	protected String trainingDataFile = "";

	/**
	 * Property accessor for trainingDataFile
	 * 
	 * @return the trainingDataFile
	 */
	public String getTrainingDataFile() {
		return trainingDataFile;
	}

	/**
	 * Property mutator for trainingDataFile
	 * 
	 * @param trainingDataFile the new value of attribute trainingDataFile
	 */
	public void setTrainingDataFile(String trainingDataFile) {
		this.trainingDataFile = trainingDataFile;
	}

	/**
	 * Test data file name. Only used if {@link #useTestDataFile} is <code>true</code>
	 */
	protected String testDataFile = "";

	/**
	 * Property accessor for testDataFile
	 * 
	 * @return the testDataFile
	 */
	public String getTestDataFile() {
		return testDataFile;
	}

	/**
	 * Property mutator for testDataFile
	 * 
	 * @param testDataFile the new value of attribute testDataFile
	 */
	public void setTestDataFile(String testDataFile) {
		this.testDataFile = testDataFile;
	}

	/**
	 * If set to <code>TRUE</code> will use testDataFile as the test data, otherwise will calculate test
	 * data from trainingDataFile
	 */
	protected boolean useTestDataFile = false;

	/**
	 * Property accessor for useTestDataFile
	 * 
	 * @return the useTestDataFile
	 */
	public boolean isUseTestDataFile() {
		return useTestDataFile;
	}

	/**
	 * Property mutator for useTestDataFile
	 * 
	 * @param useTestDataFile the new value of attribute useTestDataFile
	 */
	public void setUseTestDataFile(boolean useTestDataFile) {
		this.useTestDataFile = useTestDataFile;
	}

	/**
	 * Percentage of training data to be used for testing
	 */
	protected int testDataPercent = 5;
	/**
	 * Null until set by a constructor or setter, so getStructures(int) and setStructures(int, ...)
	 * throw on a configuration built with the default constructor.
	 */
	protected NeuralStructure[] structures;

	/**
	 * Property accessor for testDataPercent
	 * 
	 * @return the testDataPercent
	 */
	public int getTestDataPercent() {
		return testDataPercent;
	}

	/**
	 * Property mutator for testDataPercent
	 * 
	 * @param testDataPercent the new value of attribute testDataPercent
	 */
	public void setTestDataPercent(int testDataPercent) {
		this.testDataPercent = testDataPercent;
	}

	/**
	 * Property accessor for structures
	 * 
	 * @return the structures
	 */
	public NeuralStructure[] getStructures() {
		// Returns the live array, so changes made to it by callers show up in this configuration.
		return structures;
	}

	/**
	 * Property mutator for structures
	 * 
	 * @param structures the new value of attribute structures
	 */
	public void setStructures(NeuralStructure[] structures) {
		this.structures = structures;
	}

	/**
	 * Get a specific structure based on the relative index in the list
	 * 
	 * @param index 0-based index
	 * @return the specified structure
	 */
	public NeuralStructure getStructures(int index) {
		return structures[index];
	}

	/**
	 * Set a specific structure based on the relative index in the list
	 * 
	 * @param index 0-based index
	 * @param newStructures New value
	 */
	public void setStructures(int index, NeuralStructure newStructures) {
		structures[index] = newStructures;
	}

	/**
	 * Whether the trained models should be saved automatically after training
	 */
	protected boolean autoSaveModelAfterTraining = false;

	/**
	 * Property accessor for autoSaveModelAfterTraining
	 * 
	 * @return the autoSaveModelAfterTraining
	 */
	public boolean isAutoSaveModelAfterTraining() {
		return autoSaveModelAfterTraining;
	}

	/**
	 * Property mutator for autoSaveModelAfterTraining
	 * 
	 * @param autoSaveModelAfterTraining the new value of attribute autoSaveModelAfterTraining
	 */
	public void setAutoSaveModelAfterTraining(boolean autoSaveModelAfterTraining) {
		this.autoSaveModelAfterTraining = autoSaveModelAfterTraining;
	}

	/**
	 * Maximum number of threads used for training
	 */
	protected int maxTrainThreads = 4;

	/**
	 * Property accessor for maxTrainThreads
	 * 
	 * @return the maxTrainThreads
	 */
	public int getMaxTrainThreads() {
		return maxTrainThreads;
	}

	/**
	 * Property mutator for maxTrainThreads
	 * 
	 * @param maxTrainThreads the new value of attribute maxTrainThreads
	 */
	public void setMaxTrainThreads(int maxTrainThreads) {
		this.maxTrainThreads = maxTrainThreads;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BatchTrainConfiguration)) {
			return false;
		}
		BatchTrainConfiguration oth = (BatchTrainConfiguration) obj;
		// Structures are compared element by element through deepEquals; hashCode is not
		// overridden, so equal configurations can still hash differently.
		return autoSaveModelAfterTraining == oth.autoSaveModelAfterTraining &&
				TextUtils.equals(baseModel, oth.baseModel) &&
				Arrays.equals(defaultHiddenLayers, oth.defaultHiddenLayers) &&
				maxTrainThreads == oth.maxTrainThreads &&
				TextUtils.deepEquals(structures, oth.structures) &&
				TextUtils.equals(testDataFile, oth.testDataFile) &&
				TextUtils.equals(trainingDataFile, oth.trainingDataFile) &&
				testDataPercent == oth.testDataPercent &&
				useTestDataFile == oth.useTestDataFile;
	}

}
