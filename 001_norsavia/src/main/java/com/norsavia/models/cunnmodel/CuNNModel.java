/*
 * Wraps a neural network held by a native object behind the AbstractModel interface. It trains
 * from a CSV file on a background thread and answers batched consult calls. Serializable state is
 * the config, the weights as JSON and the normalization settings. The native model is transient
 * and is rebuilt from the config JSON and stored weights the first time consult needs it. Training
 * builds a separate native model and swaps it in, along with its weights, only when the run
 * finishes. Setters that change config or weights close the cached native model, and all access to
 * it goes through the lazily created lock object.
 */
package com.norsavia.models.cunnmodel;

import com.norsavia.models.AbstractModel;
import com.norsavia.models.ui.AbstractModelEditor;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.file.CsvFileReader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class CuNNModel extends AbstractModel {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Training ends through the listener's error method when fewer than this many rows pass the
	 * bad-value filter, e.g. 9 good rows out of 50 read.
	 */
	private static final int MIN_TRAINING_PATTERNS = 10;
	/**
	 * The training batch size must be a positive multiple of this, and it also sets steps per
	 * epoch, e.g. 512 gives 2 steps.
	 */
	private static final int GPU_BATCH_GRANULARITY = 256;

	/**
	 * Transient, so it is null after deserialization until readObject or lock() recreates it;
	 * guards nativeModel, the weights swap and the trainingThread checks.
	 */
	private transient Object modelLock = new Object();

	/**
	 * Returns the shared lock object, creating it at most once under the instance monitor if it is
	 * null, so callers never synchronize on null or on two different objects.
	 */
	private Object lock() { // lock/synchronized isn't serializable, we do this to get around lazy initialization
		// The local variable 'result' is needed to guarantee that 'modelLock' is Self Consistent.
		Object result = modelLock;
		if (result == null) {
			synchronized (this) {
				result = modelLock;
				if (result == null) {
					modelLock = result = new Object();
				}
			}
		}
		return result;
	}
	
	/**
	 * Default deserialization leaves the transient lock null, so a fresh one is made here.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject(); // Perform the default de-serialization first.
		modelLock = new Object(); // Create a new object for new de-serialized object.
	}

	public CuNNModel() {
		super();
	}
	
	/**
	 * copyFrom deep-copies the config, so the two models can be edited independently afterwards.
	 */
	public CuNNModel(CuNNModel from) {
		super(from);
		this.copyFrom(from);
	}

	@Override
	public void copyFrom(AbstractModel from) {
		super.copyFrom(from);
		// CuNN-specific state is copied only when the source is also a CuNNModel; the weights
		// String is shared as-is.
		if (from instanceof CuNNModel other) {
			this.modelConfig = copyModelConfig(other.modelConfig);
			this.networkWeights = other.networkWeights;
			this.inputNormalization = other.inputNormalization;
			this.outputNormalization = other.outputNormalization;
			this.trainingFile = other.trainingFile;
			// Any cached native network reflects the old config and weights, so it is closed and
			// will be rebuilt on the next consult.
			this.invalidateNativeModel();
		}
	}
    
	/**
	 * Plain serializable holder of network and training hyperparameters, edited directly through
	 * its public fields.
	 */
	public static class CuNNModelConfig implements Serializable {
		
		private static final long serialVersionUID = 1L;

		public String networkType = "CutlassMLP";
		public int numberOfHiddenLayers = 2;
		public int hiddenLayerNumNeurons = 64;
		public String hiddenActivation = "ReLU";
		public String outputActivation = "None";
		public double trainingLearningRate = 0.001;
		/**
		 * Both batch sizes default to one GPU granule of 256; validateTrainingSetup rejects
		 * training batch sizes that are not multiples of it.
		 */
		public int trainingBatchSize = GPU_BATCH_GRANULARITY;
		public int consultMaxBatchSize = GPU_BATCH_GRANULARITY;
		public int trainingEpoch = 500;

		// Convert to JSON object format
		public String toJSON() {

			// Create the json object
			JSONObject jsonObj = new JSONObject();

			// loss
			JSONObject lossObj = new JSONObject();
			// Loss, optimizer type and encoding are fixed; only the learning rate, the batch size
			// and the network section come from fields, while trainingEpoch and
			// consultMaxBatchSize stay on the Java side.
			lossObj.put("otype", "L2");
			jsonObj.put("loss", lossObj);

			// optimizer
			JSONObject optObj = new JSONObject();
			optObj.put("otype", "Adam");
			optObj.put("learning_rate", trainingLearningRate);
			optObj.put("batch_size", trainingBatchSize);
			jsonObj.put("optimizer", optObj);

			// encoding
			JSONObject encObj = new JSONObject();
			encObj.put("otype", "Identity");
			encObj.put("scale", 1.0);
			encObj.put("offset", 0.0);
			jsonObj.put("encoding", encObj);

			// network
			JSONObject netObj = new JSONObject();
			netObj.put("otype", networkType);
			netObj.put("activation", hiddenActivation);
			netObj.put("output_activation", outputActivation);
			netObj.put("n_neurons", hiddenLayerNumNeurons);
			netObj.put("n_hidden_layers", numberOfHiddenLayers);
			jsonObj.put("network", netObj);

			return jsonObj.toString();
		}
	}

	// Model config
	private CuNNModelConfig modelConfig = new CuNNModelConfig();
	/**
	 * Trained weights as JSON, with the config embedded under "config" once training sets it; null
	 * or empty means untrained, and consult refuses to run.
	 */
	private String networkWeights;

	public CuNNModelConfig getModelConfig() {
		return modelConfig;
	}

	/**
	 * The native network is built from this config's JSON, so the cached one is closed.
	 */
	public void setModelConfig(CuNNModelConfig modelConfig) {
		this.modelConfig = modelConfig;
		this.invalidateNativeModel();
	}

	/**
	 * A field-by-field copy, so models never share a mutable config instance.
	 */
	private CuNNModelConfig copyModelConfig(CuNNModelConfig from) {
		CuNNModelConfig copy = new CuNNModelConfig();
		copy.networkType = from.networkType;
		copy.numberOfHiddenLayers = from.numberOfHiddenLayers;
		copy.hiddenLayerNumNeurons = from.hiddenLayerNumNeurons;
		copy.hiddenActivation = from.hiddenActivation;
		copy.outputActivation = from.outputActivation;
		copy.trainingLearningRate = from.trainingLearningRate;
		copy.trainingBatchSize = from.trainingBatchSize;
		copy.trainingEpoch = from.trainingEpoch;
		copy.consultMaxBatchSize = from.consultMaxBatchSize;
		return copy;
	}

	public String getNetworkWeights() {
		return networkWeights;
	}

	/**
	 * The closed native network is rebuilt from these weights on the next consult.
	 */
	public void setNetworkWeights(String networkWeights) {
		this.networkWeights = networkWeights;
		this.invalidateNativeModel();
	}

	/**
	 * Target ranges for scaling: None leaves values raw, and the others map each variable's
	 * min/max onto [0,1] or [-1,1]; toString gives their text labels.
	 */
	public enum NormalizationType {
		None,
		ZeroToOne {
			@Override
			public String toString() {
				return "0 to 1";
			}
		},
		MinusOneToOne {
			@Override
			public String toString() {
				return "-1 to 1";
			}
		},
	}

	// Input normalization
	private NormalizationType inputNormalization = NormalizationType.MinusOneToOne;

	public NormalizationType getInputNormalization() {
		return inputNormalization;
	}

	/**
	 * Unlike the config and weight setters, this leaves the native model alone; it only changes
	 * the Java-side scaling used by train and consult.
	 */
	public void setInputNormalization(NormalizationType inputNormalization) {
		this.inputNormalization = inputNormalization;
	}

	// Output normalization
	private NormalizationType outputNormalization = NormalizationType.MinusOneToOne;

	public NormalizationType getOutputNormalization() {
		return outputNormalization;
	}

	public void setOutputNormalization(NormalizationType outputNormalization) {
		this.outputNormalization = outputNormalization;
	}

	@Override
	public boolean isBatchConsultSupported() {
		return true;
	}

	/**
	 * Upper bound on samples per consult call for callers that batch; the default is 256.
	 */
	@Override
	public int getBatchConsultMaxSize() {
		return modelConfig.consultMaxBatchSize;
	}

	// Training
	private String trainingFile = "";

	/**
	 * Checked under the lock so a second training run cannot start while this thread is alive.
	 */
	transient Thread trainingThread; // Not serialized
	/**
	 * Volatile, so a stopTraining call from another thread is seen by the epoch loop in train.
	 */
	private transient volatile boolean interruptTraining;

	/**
	 * Cached network for consult: created lazily by getNativeModel, replaced by setNativeModel and
	 * closed by invalidateNativeModel, all under the lock.
	 */
	private transient NativeTinyCudaNNModel nativeModel; // Do not serialize native model.

	public String getTrainingFile() {
		return trainingFile;
	}

	public void setTrainingFile(String trainingFile) {
		this.trainingFile = trainingFile;
	}

	/**
	 * Validation errors are thrown to the caller; anything that fails after the thread starts is
	 * reported only through the listener.
	 */
	public void startTraining(TrainingListener trainingListener) throws Exception {

		// Prevent multiple training sessions at the same time
		synchronized (lock()) {
			// A finished thread no longer blocks a new start.
			if (trainingThread != null && trainingThread.isAlive()) {
				throw new Exception("Training already in progress");
			}
		}

		// Throw exception (or continue) if model cannot be trained with current parameters
		validateTrainingSetup();

		// Clear interrupt and start training thread
		interruptTraining = false;
		// The stop flag is cleared before the thread starts, so a stop left over from an earlier
		// run does not end this one at once.
		trainingThread = new Thread(() -> train(trainingListener));
		trainingThread.start();
	}
	
	/**
	 * Takes effect between epochs; train still finishes, stores the weights reached so far, marks
	 * the model valid and reports stopped=true.
	 */
	public void stopTraining() {
		interruptTraining = true;
	}
	
	public boolean isTrainingRunning() {
		synchronized(lock()) {
			return trainingThread != null && trainingThread.isAlive();
		}
	}

	/**
	 * Throws with a user-facing message when inputs or outputs are missing, no training file is
	 * set, or the batch size is not a positive multiple of 256; e.g. 256 and 768 pass, while 0 and
	 * 300 fail.
	 */
	private void validateTrainingSetup() throws Exception {
		
		// Validate general training requirements
		if (inputNames == null || outputNames == null || inputNames.length == 0 || outputNames.length == 0) {
			throw new Exception("CuNNModel: Model inputs and outputs must be configured before training.");
		}
		if (trainingFile == null || trainingFile.trim().isEmpty()) {
			throw new Exception("CuNNModel: Training file is not specified.");
		}
		if (modelConfig.trainingBatchSize < GPU_BATCH_GRANULARITY || modelConfig.trainingBatchSize % GPU_BATCH_GRANULARITY != 0) {
			throw new Exception("CuNNModel: Batch size must be a multiple of " + GPU_BATCH_GRANULARITY + ".");
		}
		
		// Validate normalization requirements
		validateNormalizationRanges();
	}

	/**
	 * Shared by training and consult, because the normalization helpers index inputMins and
	 * outputMins by variable; it checks that mins are present and that their length matches the
	 * name count.
	 */
	private void validateNormalizationRanges() throws Exception {
		// Validate normalization requirements
		if (inputNormalization != NormalizationType.None && (inputMins == null || inputMaxs == null || inputMins.length != inputNames.length)) {
			throw new Exception("CuNNModel: Input normalization requires input min/max ranges.");
		}
		if (outputNormalization != NormalizationType.None && (outputMins == null || outputMaxs == null || outputMins.length != outputNames.length)) {
			throw new Exception("CuNNModel: Output normalization requires output min/max ranges.");
		}
	}

	/**
	 * Public so it can run on the calling thread, as main does; startTraining runs it on its own
	 * thread instead.
	 */
	public void train(TrainingListener trainingListener) {

		// Create combined input+output name array for CSV file reader
		String[] ioNames = new String[inputNames.length + outputNames.length];
		// The reader gets the inputs followed by the outputs, so each row holds inputs first and
		// outputs after; e.g. 4 inputs and 2 outputs give rows of 6.
		System.arraycopy(inputNames, 0, ioNames, 0, inputNames.length);
		System.arraycopy(outputNames, 0, ioNames, inputNames.length, outputNames.length);

		// Kept apart from nativeModel until the swap, so consult uses the previous network during
		// training and a failed run leaves it unchanged.
		NativeTinyCudaNNModel newNativeModel = null; // Create new native model that is not linked to the model until training completes
		// True between initalizeTraining and completeTraining; it tells the finally block whether
		// native training state must be finished before closing.
		boolean trainingInitialized = false;

		try (CsvFileReader csvFileReader = new CsvFileReader(trainingFile, ioNames)) {

			newNativeModel = new NativeTinyCudaNNModel(inputNames.length, outputNames.length, modelConfig.toJSON());

			// Read training data into memory lists (to make their sizes dynamic)
			ArrayList<Float> inputList = new ArrayList<Float>();
			ArrayList<Float> outputList = new ArrayList<Float>();
			int numPatterns = 0;
			double[] row;
			while ((row = csvFileReader.readData()) != null) {
				// Rows flagged by DoubleMath.IsBad are skipped and do not count toward the
				// minimum.
				if (DoubleMath.IsBad(row)) {
					continue;
				}
				numPatterns++;

				// Normalize inputs and outputs (if needed)
				double[] inputSample = Arrays.copyOf(row, inputNames.length);
				// Inputs are the first inputNames.length values; normalizeOutput reads the outputs
				// from the same row at the offset after them.
				double[] normalizedInputs = normalizeInput(inputSample);
				double[] normalizedOutputs = normalizeOutput(row);
				// Samples are flattened row by row as floats, with input i of pattern k at
				// k*numInputs + i, and the outputs laid out the same way.
				for (int i = 0; i < inputNames.length; i++) {
					inputList.add((float) normalizedInputs[i]);
				}
				for (int i = 0; i < outputNames.length; i++) {
					outputList.add((float) normalizedOutputs[i]);
				}
			}

			if (numPatterns < MIN_TRAINING_PATTERNS) {
				trainingListener.error(new Exception("Insufficient number of patterns to train"),
						"Number of patterns with good value is less than " +
						MIN_TRAINING_PATTERNS +
						".\nTraining stopped.");
				// Returning here lets the finally block close the unused native model;
				// trainingCompleted is not called.
				return;
			}

			// Convert lists to primitive float arrays for native code
			float[] inputs = new float[inputList.size()];
			for (int i = 0; i < inputs.length; i++) {
				inputs[i] = inputList.get(i);
			}
			float[] outputs = new float[outputList.size()];
			for (int i = 0; i < outputs.length; i++) {
				outputs[i] = outputList.get(i);
			}

			trainingListener.trainingStarted(numPatterns);

			// Train in steps per epoch so that training can be stopped between epochs.
			newNativeModel.initalizeTraining(inputs, outputs, numPatterns);
			trainingInitialized = true;

			// Each epoch runs trainingBatchSize/256 steps; the stop flag is checked before each
			// epoch, so a stop ends the loop early.
			int stepsPerEpoch = resolveTrainingStepsPerEpoch();
			for (int i = 0; i < modelConfig.trainingEpoch && !interruptTraining; i++) {
				float loss = newNativeModel.trainingSteps(stepsPerEpoch);
				
				// Notify listener of loss value for each epoch
				trainingListener.trainCyclePerformed(i, loss);
			}
			// Native training state is finished before the weights are read, including after a
			// stop.
			newNativeModel.completeTraining();
			trainingInitialized = false;

			// Captured so the listener can learn whether the run was cut short.
			boolean stopped = interruptTraining;

			// Store trained network weights in model (this keeps the model's native object up to date)
			setNativeModel(newNativeModel);
            // Ownership has passed to the model, and nulling this keeps the finally block from
            // closing the network now in use.
            newNativeModel = null;

			// Mark model as valid after successful training
			setModelValid(true);
			
			// Let listener know training is complete
			trainingListener.trainingCompleted(true, stopped);

		} catch (Exception e) {
			// Any failure, from the native side or the CSV reader, ends the run here; the finally
			// block still releases the new native model.
			trainingListener.error(e, e.getMessage());
		} finally {
			// Non-null only if training never reached the swap; completeTraining errors are
			// swallowed so that close still runs.
			if (newNativeModel != null) {
				if (trainingInitialized) {
					try {
						newNativeModel.completeTraining();
					} catch (Exception e) {
						// Ignored: completing training here only frees native resources.
					}
				}
				newNativeModel.close();
			}
		}
	}

	/**
	 * e.g. 256 gives 1 step and 1024 gives 4; max keeps at least one step per epoch.
	 */
	private int resolveTrainingStepsPerEpoch() {
		return Math.max(1, modelConfig.trainingBatchSize / GPU_BATCH_GRANULARITY);
	}

	// Consult
	@Override
	public double[] consult(double[] inputs, Logger logger) throws Exception {
		
		// Validate inputs
		if (inputs == null || inputs.length == 0) {
			throw new Exception("CuNNModel: Consult inputs cannot be empty.");
		}

		int numInputs = getNumInputs();
		int numOutputs = getNumOutputs();
		// Inputs are a flat batch of samples, e.g. 12 values with 4 inputs are 3 samples, while 10
		// values are rejected.
		if (inputs.length % numInputs != 0) {
			String errMsg = "Consult input dimension(" + inputs.length + ") is not a multiple of model input dimension(" + numInputs + ").";
			if (logger != null) {
				logger.error(errMsg);
			}
			throw new Exception(errMsg);
		}

		// Ranges are checked again here, since normalization settings can change after training.
		validateNormalizationRanges();

		// Convert and normalize inputs (if needed)
		int batchCount = inputs.length / numInputs;
		float[] normalizedInputs = new float[inputs.length];
		// Each sample is scaled with per-variable ranges and packed into one float buffer for a
		// single native call.
		for (int batch = 0; batch < batchCount; batch++) {
			double[] sample = Arrays.copyOfRange(inputs, batch * numInputs, (batch + 1) * numInputs);
			double[] normalizedSample = normalizeInput(sample);
			for (int i = 0; i < numInputs; i++) {
				normalizedInputs[batch * numInputs + i] = (float) normalizedSample[i];
			}
		}

		// Run the model in native code
		float[] rawOutputs;
		// The weights check and the native call share the lock, so invalidateNativeModel or
		// setNativeModel cannot close the network during the call.
		synchronized (lock()) {
			if (networkWeights == null || networkWeights.isEmpty()) {
				throw new Exception("CuNNModel: Model not trained.");
			}
			rawOutputs = getNativeModel().consultModel(normalizedInputs);
		}
		if (rawOutputs == null) {
			throw new Exception("CuNNModel: Native consult returned no outputs.");
		}
		// The native side must return numOutputs values per sample, e.g. 3 samples with 2 outputs
		// give 6.
		if (rawOutputs.length != batchCount * numOutputs) {
			throw new Exception("CuNNModel: Native consult returned unexpected output size.");
		}

		double[] results = new double[rawOutputs.length];
		// Index i within each sample selects that output's own min/max for denormalizing.
		for (int batch = 0; batch < batchCount; batch++) {
			for (int i = 0; i < numOutputs; i++) {
				int outputIndex = batch * numOutputs + i;
				results[outputIndex] = denormalizeOutput(rawOutputs[outputIndex], i);
			}
		}

		return results;
	}

	@Override
	public AbstractModelEditor getModelEditor() {
		CuNNModelEditor editor = new CuNNModelEditor();
		editor.setEditedModel(this);
		return editor;
	}

	/**
	 * Element-wise cast; precision beyond float is lost.
	 */
	public static float[] convertDoubleToFloatArray(double[] doubleArray) {
		float[] floatArray = new float[doubleArray.length];
		for (int i = 0; i < doubleArray.length; i++) {
			floatArray[i] = (float) doubleArray[i];
		}
		return floatArray;
	}

	public static double[] convertFloatToDoubleArray(float[] floatArray) {
		double[] doubleArray = new double[floatArray.length];
		for (int i = 0; i < floatArray.length; i++) {
			doubleArray[i] = floatArray[i];
		}
		return doubleArray;
	}

	/**
	 * Returns a new array in every case; otherwise each value is scaled from its [inputMins[i],
	 * inputMaxs[i]] range by DoubleMath.Normalize onto the type's bounds.
	 */
	private double[] normalizeInput(double[] inputs) {
		if (inputNormalization == NormalizationType.None) {
			return Arrays.copyOf(inputs, inputs.length);
		}
		double normMin = getNormalizationMin(inputNormalization);
		double normMax = getNormalizationMax(inputNormalization);
		double[] normalized = new double[inputs.length];
		for (int i = 0; i < inputs.length; i++) {
			normalized[i] = DoubleMath.Normalize(inputs[i], inputMins[i], inputMaxs[i], normMin, normMax);
		}
		return normalized;
	}

	/**
	 * Takes the whole CSV row and returns only its output part, scaled with outputMins and
	 * outputMaxs.
	 */
	private double[] normalizeOutput(double[] row) {
		if (outputNormalization == NormalizationType.None) {
			double[] outputs = new double[outputNames.length];
			for (int i = 0; i < outputNames.length; i++) {
				outputs[i] = row[i + inputNames.length];
			}
			return outputs;
		}
		double normMin = getNormalizationMin(outputNormalization);
		double normMax = getNormalizationMax(outputNormalization);
		double[] normalized = new double[outputNames.length];
		for (int i = 0; i < outputNames.length; i++) {
			normalized[i] = DoubleMath.Normalize(row[i + inputNames.length], outputMins[i], outputMaxs[i], normMin, normMax);
		}
		return normalized;
	}

	/**
	 * Passes one raw network output through DoubleMath.deNormalize, using the same per-output
	 * range and target bounds that normalizeOutput used in training.
	 */
	private double denormalizeOutput(double output, int outputIndex) {
		if (outputNormalization == NormalizationType.None) {
			return output;
		}
		double normMin = getNormalizationMin(outputNormalization);
		double normMax = getNormalizationMax(outputNormalization);
		return DoubleMath.deNormalize(output, outputMins[outputIndex], outputMaxs[outputIndex], normMin, normMax);
	}

	/**
	 * The default branch covers None, which the callers handle before asking for bounds.
	 */
	private static double getNormalizationMin(NormalizationType type) {
		switch (type) {
			case ZeroToOne:
				return 0.0;
			case MinusOneToOne:
				return -1.0;
			default:
				return 0.0;
		}
	}

	private static double getNormalizationMax(NormalizationType type) {
		switch (type) {
			case ZeroToOne:
				return 1.0;
			case MinusOneToOne:
				return 1.0;
			default:
				return 1.0;
		}
	}

	/**
	 * Closing frees native resources; getNativeModel rebuilds the network from networkWeights on
	 * demand.
	 */
	void invalidateNativeModel() {
		synchronized(lock()) {
			if (nativeModel != null) {
				nativeModel.close();
				nativeModel = null;
			}
		}
	}

	private NativeTinyCudaNNModel getNativeModel() throws Exception {
		synchronized(lock()) { // NOTE: access to nativeModel object MUST be done after acquiring the lock
			if (nativeModel == null) {
				// The config argument is used only when the weights JSON has no embedded config.
				nativeModel = NativeTinyCudaNNModel.deserialize(modelConfig.toJSON(), networkWeights);
			}
			return nativeModel;
		}
	}

	/**
	 * Takes ownership of newModel and closes the previous one, then refreshes networkWeights from
	 * it so the serialized state matches the network in use.
	 */
	private void setNativeModel(NativeTinyCudaNNModel newModel) throws Exception {
		synchronized(lock()) { // NOTE: access to nativeModel object MUST be done after acquiring the lock
			if (nativeModel != null) {
				nativeModel.close();
				nativeModel = null;
			}
			nativeModel = newModel;
			
			// Update network weights in model, storing the config in the json
			networkWeights = embedConfigInWeights(nativeModel.modelWeights(), modelConfig.toJSON());
		}
	}

	/**
	 * Adds or overwrites the "config" key in the weights JSON, so the network can be rebuilt from
	 * the weights alone.
	 */
	private static String embedConfigInWeights(String weightsJson, String configJson) {
		JSONObject weights = new JSONObject(weightsJson);
		weights.put("config", new JSONObject(configJson));
		return weights.toString();
	}

	// Main for testing
	public static void main(String[] args) {
		// Test case for training
		CuNNModel model = new CuNNModel();

		String[] inputs = { "x1", "x2", "x3", "x4" };
		String[] outputs = { "y1", "y2" };
		double[] inputMins = { -1.0, -1.0, -1.0, -1.0 };
		double[] inputMaxs = { 1.0, 1.0, 1.0, 1.0 };
		double[] outputMins = { -1.0, -2.0 }; // Min and max for output 0 and output 1
		double[] outputMaxs = { 1.0, 2.0 }; // Min and max for output 0 and output 1
		// Sets the ranges so that input and output normalization both pass validation; train then
		// runs on this thread.
		model.initialize(inputs, outputs, inputMins, inputMaxs, outputMins, outputMaxs, null);

		String trainingFile = "c:\\griffin\\datafiles\\neural_network_dataset_4x2_10000.csv";
		model.setTrainingFile(trainingFile);

		TrainingListener trainingListener = new TrainingListener() {

			@Override
			public void trainingStarted(int numPatterns) {
				System.out.println("Training started with " + numPatterns + " patterns.");
			}

			@Override
			public void trainCyclePerformed(long epoch, double l2Loss) {
				if (epoch % 100 == 0) {
					System.out.println("Epoch = " + epoch + " Loss = " + l2Loss);
				}
			}

			@Override
			public void trainingCompleted(boolean success, boolean stopped) {
				System.out.println(stopped ? "Training stopped" : "Training completed");
			}

			@Override
			public void error(Exception e, String message) {
				System.err.println("Error : " + message);
				e.printStackTrace(System.err);
			}
		};

		model.train(trainingListener);
	}
}
