/*
 * Adapts neural-net models, both plain and compound, to a generic configurator: it lists the
 * accepted settings with help text, reports current settings as an ordered map, validates and
 * applies changes, sets the data file, runs training and summarizes the results.
 * applyConfiguration works in two passes: it parses and checks every key through ConfigValues,
 * checks the activation and normalization pairing on the merged old and new values, and only then
 * calls setters, so a rejected call leaves the model untouched. Compound-only keys are read only
 * when the model is a CompoundNeuralModel. train attaches the progress listener just for the
 * duration of one run.
 */
package com.norsavia.models.service;

import com.norsavia.models.IModel;
import com.norsavia.models.cluster.VariableBreakpoints;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.compoundneural.NeuralClusterElement;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.NeuralNetTrainingListener;
import com.norsavia.models.neuralnet.NeuralNetwork;
import com.norsavia.models.neuralnet.TrainingConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ModelConfigurator for the neural-net family: a plain
 * {@link NeuralNetModel} and the {@link CompoundNeuralModel} variant
 * (which extends it, so the same configuration and training code paths
 * apply).
 */
public class NeuralNetConfigurator implements ModelConfigurator {

	/**
	 * Upper bound on the number of hidden layers, used both in the help text and as the count
	 * limit in applyConfiguration.
	 */
	static final int MAX_HIDDEN_LAYERS = 5;
	/**
	 * Upper bound on nodes in any single hidden layer; the lower bound passed alongside it is 1.
	 */
	static final int MAX_NODES_PER_LAYER = 10000;

	@Override
	public boolean supports(IModel model) {
		// CompoundNeuralModel extends NeuralNetModel, so compound models pass this check too.
		return model instanceof NeuralNetModel;
	}

	@Override
	public boolean supports(Class<?> modelClass) {
		// Same rule as the instance check, applied to a class, so subclasses such as
		// CompoundNeuralModel are accepted.
		return NeuralNetModel.class.isAssignableFrom(modelClass);
	}

	@Override
	public Map<String, String> configurationKeys() {
		// LinkedHashMap keeps insertion order, so callers see the keys in exactly this sequence.
		Map<String, String> keys = new LinkedHashMap<>();
		// The layer count and the per-layer limits described here are the ones enforced in
		// applyConfiguration.
		keys.put("hiddenLayers", "Nodes per hidden layer, for example [8, 4]. One to " + MAX_HIDDEN_LAYERS
				+ " layers. Default: two layers of inputs + sqrt(inputs) nodes.");
		keys.put("hiddenActivation", "Activation of the hidden layers: "
				+ Arrays.toString(NeuralNetModel.ACTIVATION_FUNCTION_STRINGS)
				+ ". Default Tanh for a new model. Tanh and SoftSign need -1 to 1 normalization, "
				+ "Sigmoidal and Gaussian need 0 to 1.");
		keys.put("outputActivation", "Activation of the output layer, same options. Default Linear, "
				+ "the usual choice for regression.");
		keys.put("networkType", "Input expansion: " + Arrays.toString(NeuralNetwork.NETWORK_TYPE_STRINGS) + ".");
		keys.put("inputNormalization", "Input normalization: "
				+ Arrays.toString(NeuralNetModel.NORMALIZATION_OPTION_STRINGS) + ".");
		keys.put("outputNormalization", "Output normalization, same options.");
		keys.put("useDropout", "Train with dropout (true/false).");
		keys.put("inputDropout", "Percent of input nodes dropped per cycle when useDropout is true.");
		keys.put("hiddenDropout", "Percent of hidden nodes dropped per cycle when useDropout is true.");
		keys.put("testDataPercent", "Percent of the data file rows held out as test data (0-90).");
		keys.put("testFilePart", "Which rows are test data: whole (random), bof (beginning of file), eof (end of file).");
		keys.put("maxIterations", "Maximum training epochs.");
		keys.put("learningRate", "Back-propagation learning rate.");
		keys.put("momentum", "Back-propagation momentum (0-1).");
		keys.put("batchTraining", "Update weights per batch (true) or per pattern (false).");
		keys.put("batchSize", "Patterns per batch when batchTraining is true.");
		keys.put("autoStopIfErrorDecrease", "Stop early when the test error stops improving (true/false).");
		keys.put("autoStopErrorDecrease", "Minimum test error improvement expected over autoStopIterations epochs.");
		keys.put("autoStopIterations", "Epochs over which the improvement is measured.");
		keys.put("limitTrainingTime", "Stop after maxTrainingTimeMinutes (true/false).");
		keys.put("maxTrainingTimeMinutes", "Training time limit in minutes when limitTrainingTime is true.");
		keys.put("reuseWeights", "Start from the current weights instead of random ones when the structure is unchanged.");
		// The last four keys are read by applyConfiguration only when the model is compound.
		keys.put("clusterBreakpoints", "Compound Neural Network only: cluster variables as "
				+ "[{variable, breakpoints:[..]}]; each variable splits the data at the given values and every "
				+ "combination becomes a cluster with its own network.");
		keys.put("maxTrainingThreads", "Compound Neural Network only: parallel cluster trainings (0 = CPU count).");
		keys.put("minPatternsPerCluster", "Compound Neural Network only: clusters with fewer rows are not trained.");
		keys.put("maxPatternsPerCluster", "Compound Neural Network only: newest rows kept per cluster.");
		return keys;
	}

	@Override
	public Map<String, Object> describeConfiguration(IModel model) {
		// The cast assumes supports(model) returned true; any other model type fails here with
		// ClassCastException.
		NeuralNetModel net = (NeuralNetModel) model;
		ModelConfig config = net.getModelConfig();
		TrainingConfig training = net.getTrainingConfig();
		Map<String, Object> body = new LinkedHashMap<>();
		// boxed turns a null layer array into an empty list instead of null.
		body.put("hiddenLayers", boxed(config.getHiddenLayers()));
		// option maps a stored index to its display name; an index outside the table is reported
		// as the bare number.
		body.put("hiddenActivation", option(NeuralNetModel.ACTIVATION_FUNCTION_STRINGS, config.getHiddenActFunc()));
		body.put("outputActivation", option(NeuralNetModel.ACTIVATION_FUNCTION_STRINGS, config.getOutputActFunc()));
		body.put("networkType", option(NeuralNetwork.NETWORK_TYPE_STRINGS, config.getNetworkType()));
		body.put("inputNormalization", option(NeuralNetModel.NORMALIZATION_OPTION_STRINGS, config.getInputNormType()));
		body.put("outputNormalization", option(NeuralNetModel.NORMALIZATION_OPTION_STRINGS, config.getOutputNormType()));
		body.put("useDropout", config.isUseDropout());
		body.put("inputDropout", config.getInputDropout());
		body.put("hiddenDropout", config.getHiddenDropout());
		body.put("testDataPercent", training.getTestDataPercent());
		body.put("testFilePart", training.getTestFilePart());
		body.put("maxIterations", training.getMaxIterations());
		body.put("learningRate", training.getLearningRate());
		body.put("momentum", training.getMomentum());
		body.put("batchTraining", training.isBatchTraining());
		body.put("batchSize", training.getBatchSize());
		body.put("autoStopIfErrorDecrease", training.isAutoStopIfErrorDecrease());
		body.put("autoStopErrorDecrease", training.getAutoStopErrorDecrease());
		body.put("autoStopIterations", training.getAutoStopIterations());
		body.put("limitTrainingTime", training.isLimitTrainingTime());
		body.put("maxTrainingTimeMinutes", training.getMaxTrainingTimeInMinutes());
		body.put("reuseWeights", training.isReuseWeights());
		// Compound models add their cluster settings after the shared ones.
		if (net instanceof CompoundNeuralModel compound) {
			List<Map<String, Object>> breakpoints = new ArrayList<>();
			// Without breakpoints the key is still present, as an empty list.
			if (compound.getBreakpoints() != null) {
				for (VariableBreakpoints variable : compound.getBreakpoints()) {
					Map<String, Object> entry = new LinkedHashMap<>();
					entry.put("variable", variable.getVariableName());
					entry.put("breakpoints", boxed(variable.getBreakpoints()));
					// clusterOnly is written only when true; parseBreakpoints treats a missing
					// flag as false, so a described entry can be fed back unchanged.
					if (variable.isDontUseInModel())
						entry.put("clusterOnly", Boolean.TRUE);
					breakpoints.add(entry);
				}
			}
			body.put("clusterBreakpoints", breakpoints);
			// This flag is reported here but not accepted as a key; applyConfiguration clears it
			// whenever clusterBreakpoints is given.
			body.put("manualClusterDefinition", compound.isUseManualClusterDefinition());
			body.put("maxTrainingThreads", compound.getMaxTrainingThreads());
			body.put("minPatternsPerCluster", compound.getMinNumberOfPatternsPerClusterToBeSignificant());
			body.put("maxPatternsPerCluster", compound.getMaxNumOfPatternsPerCluster());
		}
		return body;
	}

	@Override
	public void prepareNew(IModel model) {
		// new nets default to tanh hidden and linear output activation, normalization option 0
		ModelConfig config = ((NeuralNetModel) model).getModelConfig();
		// applyConfiguration merges incoming values with these, so a later call that sets only
		// hiddenActivation is checked against the input normalization set here.
		config.setHiddenActFunc(NeuralNetModel.TANH_ACTIVATION_FUNCTION);
		config.setOutputActFunc(NeuralNetModel.LINEAR_ACTIVATION_FUNCTION);
		config.setInputNormType(NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE);
		config.setOutputNormType(NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE);
	}

	@Override
	public void applyConfiguration(IModel model, Map<String, Object> configuration) {
		// A null or empty map is a no-op and does not mark the model as changed.
		if (configuration == null || configuration.isEmpty())
			return;
		NeuralNetModel net = (NeuralNetModel) model;

		// pass 1: parse and validate every key before mutating anything
		ConfigValues values = new ConfigValues(configuration);
		// Accepts between zero and MAX_HIDDEN_LAYERS entries, each from 1 to MAX_NODES_PER_LAYER
		// nodes; null means the key was absent.
		int[] hiddenLayers = values.integers("hiddenLayers", 1, MAX_NODES_PER_LAYER, MAX_HIDDEN_LAYERS);
		// An empty array is rejected separately because an absent key and an empty list both need
		// handling, and only the absent one is allowed.
		if (hiddenLayers != null && hiddenLayers.length == 0)
			throw new IllegalArgumentException("hiddenLayers needs at least one layer");
		Integer hiddenActivation = values.option("hiddenActivation", NeuralNetModel.ACTIVATION_FUNCTION_STRINGS);
		Integer outputActivation = values.option("outputActivation", NeuralNetModel.ACTIVATION_FUNCTION_STRINGS);
		Integer networkType = values.option("networkType", NeuralNetwork.NETWORK_TYPE_STRINGS);
		Integer inputNormalization = values.option("inputNormalization", NeuralNetModel.NORMALIZATION_OPTION_STRINGS);
		Integer outputNormalization = values.option("outputNormalization", NeuralNetModel.NORMALIZATION_OPTION_STRINGS);
		Boolean useDropout = values.bool("useDropout");
		// The has() guard keeps absent keys null so they leave the current value alone;
		// percentages are limited to 0 through 90.
		Integer inputDropout = values.has("inputDropout") ? values.integer("inputDropout", 0, 90) : null;
		Integer hiddenDropout = values.has("hiddenDropout") ? values.integer("hiddenDropout", 0, 90) : null;
		Integer testDataPercent = values.has("testDataPercent") ? values.integer("testDataPercent", 0, 90) : null;
		String testFilePart = values.string("testFilePart");
		if (testFilePart != null) {
			// Lowercased before the check, so "EOF" is accepted and stored as "eof".
			testFilePart = testFilePart.toLowerCase();
			if (!"whole".equals(testFilePart) && !"bof".equals(testFilePart) && !"eof".equals(testFilePart))
				throw new IllegalArgumentException("testFilePart must be whole, bof, or eof");
		}
		// Integer.MAX_VALUE serves as "no upper limit" for counts that must be at least 1.
		Integer maxIterations = values.has("maxIterations") ? values.integer("maxIterations", 1, Integer.MAX_VALUE) : null;
		// positive passes null through, so an absent learningRate is fine while zero or a negative
		// value is rejected.
		Double learningRate = positive(values.number("learningRate"), "learningRate");
		Double momentum = values.number("momentum");
		// Both ends are inclusive: 0 and 1 are accepted, 1.01 is not.
		if (momentum != null && (momentum < 0 || momentum > 1))
			throw new IllegalArgumentException("momentum must be between 0 and 1");
		Boolean batchTraining = values.bool("batchTraining");
		Integer batchSize = values.has("batchSize") ? values.integer("batchSize", 1, Integer.MAX_VALUE) : null;
		Boolean autoStop = values.bool("autoStopIfErrorDecrease");
		Double autoStopDecrease = positive(values.number("autoStopErrorDecrease"), "autoStopErrorDecrease");
		Integer autoStopIterations = values.has("autoStopIterations")
				? values.integer("autoStopIterations", 1, Integer.MAX_VALUE) : null;
		Boolean limitTime = values.bool("limitTrainingTime");
		// Zero is allowed here; it is what turns the time limit off when limitTrainingTime is not
		// sent.
		Integer maxMinutes = values.has("maxTrainingTimeMinutes")
				? values.integer("maxTrainingTimeMinutes", 0, Integer.MAX_VALUE) : null;
		Boolean reuseWeights = values.bool("reuseWeights");
		VariableBreakpoints[] breakpoints = null;
		Integer maxThreads = null;
		Integer minPatterns = null;
		Integer maxPatterns = null;
		if (net instanceof CompoundNeuralModel) {
			// Names are matched against the model's variables, so this must run with the target
			// model in hand; null means the key was absent.
			breakpoints = parseBreakpoints(values.raw("clusterBreakpoints"), net);
			maxThreads = values.has("maxTrainingThreads") ? values.integer("maxTrainingThreads", 0, 1024) : null;
			minPatterns = values.has("minPatternsPerCluster")
					? values.integer("minPatternsPerCluster", 1, Integer.MAX_VALUE) : null;
			maxPatterns = values.has("maxPatternsPerCluster")
					? values.integer("maxPatternsPerCluster", 1, Integer.MAX_VALUE) : null;
		}
		// Placed after every key is read and before any setter runs, so a rejection here leaves
		// the model unchanged.
		values.rejectUnknownKeys("configuration");
		ModelConfig config = net.getModelConfig();
		// The activation and normalization pairing is checked on the merged values before any
		// setter runs, because an activation and its required normalization may arrive in
		// different calls.
		checkActivationNormalization(
				hiddenActivation != null ? hiddenActivation : config.getHiddenActFunc(),
				inputNormalization != null ? inputNormalization : config.getInputNormType(),
				outputActivation != null ? outputActivation : config.getOutputActFunc(),
				outputNormalization != null ? outputNormalization : config.getOutputNormType());

		// pass 2: apply
		TrainingConfig training = net.getTrainingConfig();
		// Pass 2 sets only fields whose parsed value is non-null, so keys not sent keep their
		// current values.
		if (hiddenLayers != null) config.setHiddenLayers(hiddenLayers);
		if (hiddenActivation != null) config.setHiddenActFunc(hiddenActivation);
		if (outputActivation != null) config.setOutputActFunc(outputActivation);
		if (networkType != null) config.setNetworkType(networkType);
		if (inputNormalization != null) config.setInputNormType(inputNormalization);
		if (outputNormalization != null) config.setOutputNormType(outputNormalization);
		if (useDropout != null) config.setUseDropout(useDropout);
		if (inputDropout != null) config.setInputDropout(inputDropout);
		if (hiddenDropout != null) config.setHiddenDropout(hiddenDropout);
		if (testDataPercent != null) training.setTestDataPercent(testDataPercent);
		if (testFilePart != null) training.setTestFilePart(testFilePart);
		if (maxIterations != null) training.setMaxIterations(maxIterations);
		if (learningRate != null) training.setLearningRate(learningRate);
		if (momentum != null) training.setMomentum(momentum);
		if (batchTraining != null) training.setBatchTraining(batchTraining);
		if (batchSize != null) training.setBatchSize(batchSize);
		if (autoStop != null) training.setAutoStopIfErrorDecrease(autoStop);
		if (autoStopDecrease != null) training.setAutoStopErrorDecrease(autoStopDecrease);
		if (autoStopIterations != null) training.setAutoStopIterations(autoStopIterations);
		if (limitTime != null) training.setLimitTrainingTime(limitTime);
		// Setting only the minutes also decides the switch: {maxTrainingTimeMinutes: 30} turns the
		// limit on, 0 turns it off, but an explicit limitTrainingTime in the same call wins.
		if (maxMinutes != null) {
			training.setMaxTrainingTimeInMinutes(maxMinutes);
			if (limitTime == null)
				training.setLimitTrainingTime(maxMinutes > 0);
		}
		if (reuseWeights != null) training.setReuseWeights(reuseWeights);
		if (net instanceof CompoundNeuralModel compound) {
			// Supplying breakpoints switches the compound model from a manual cluster definition
			// to these breakpoints.
			if (breakpoints != null) {
				compound.setBreakpoints(breakpoints);
				compound.setUseManualClusterDefinition(false);
			}
			if (maxThreads != null) compound.setMaxTrainingThreads(maxThreads);
			if (minPatterns != null) compound.setMinNumberOfPatternsPerClusterToBeSignificant(minPatterns);
			if (maxPatterns != null) compound.setMaxNumOfPatternsPerCluster(maxPatterns);
		}

		// Any non-empty configuration marks the model changed, even when every value equals the
		// current one.
		net.setModelChanged(true);
	}

	/**
	 * This looks up the table with the activation index as given. A value outside the table's
	 * range throws ArrayIndexOutOfBoundsException, not IllegalArgumentException.
	 */
	private static void checkActivationNormalization(int hiddenAct, int inputNorm, int outputAct, int outputNorm) {
		// an activation may require a particular normalization (a negative entry means any is fine)
		int hiddenRequired = NeuralNetModel.ACTIVATION_FUNCTION_NORMALIZATIONS[hiddenAct];
		// Example: if the table gives 1 for the hidden activation and inputNorm is 0, this throws
		// unless inputNorm is the covariance equalization type; a table value of -1 skips the
		// check.
		if (hiddenRequired >= 0 && inputNorm != hiddenRequired
				// covariance equalization is accepted for every activation
				&& inputNorm != NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION)
			throw new IllegalArgumentException("hiddenActivation "
					+ NeuralNetModel.ACTIVATION_FUNCTION_STRINGS[hiddenAct]
					+ " needs inputNormalization "
					+ NeuralNetModel.NORMALIZATION_OPTION_STRINGS[hiddenRequired]);
		int outputRequired = NeuralNetModel.ACTIVATION_FUNCTION_NORMALIZATIONS[outputAct];
		// The output side follows the same rule as the hidden side: a non-negative required type
		// must match exactly unless covariance equalization is chosen.
		if (outputRequired >= 0 && outputNorm != outputRequired
				&& outputNorm != NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION)
			throw new IllegalArgumentException("outputActivation "
					+ NeuralNetModel.ACTIVATION_FUNCTION_STRINGS[outputAct]
					+ " needs outputNormalization "
					+ NeuralNetModel.NORMALIZATION_OPTION_STRINGS[outputRequired]);
	}

	/**
	 * The unchecked cast below treats each list item as a string-keyed map after its instanceof
	 * Map check.
	 */
	@SuppressWarnings("unchecked")
	private static VariableBreakpoints[] parseBreakpoints(Object value, NeuralNetModel net) {
		// Null means the key was absent, and the caller then leaves the breakpoints unchanged.
		if (value == null)
			return null;
		// An empty list passes and yields an empty array, which applyConfiguration then applies
		// like any other.
		if (!(value instanceof List<?> items))
			throw new IllegalArgumentException("clusterBreakpoints must be an array of {variable, breakpoints} objects");
		// Accepted names are every input and output variable of the model.
		List<String> known = Arrays.asList(net.getAllVarNames());
		VariableBreakpoints[] result = new VariableBreakpoints[items.size()];
		for (int i = 0; i < result.length; i++) {
			if (!(items.get(i) instanceof Map))
				throw new IllegalArgumentException("clusterBreakpoints must be an array of {variable, breakpoints} objects");
			ConfigValues entry = new ConfigValues((Map<String, Object>) items.get(i));
			String variable = entry.string("variable");
			// Each failure message carries the entry index, for example clusterBreakpoints[2], so
			// the caller can find the bad entry.
			if (variable == null || variable.isEmpty())
				throw new IllegalArgumentException("clusterBreakpoints[" + i + "] needs a variable name");
			// Matching ignores case, and the model's own spelling is stored; if several names
			// match, the last one in the list wins.
			String matched = null;
			for (String name : known)
				if (name.equalsIgnoreCase(variable))
					matched = name;
			if (matched == null)
				throw new IllegalArgumentException("clusterBreakpoints[" + i + "] variable " + variable
						+ " is not an input or output of the model");
			// At least one value is required; a single breakpoint splits the data into two ranges
			// for that variable.
			double[] breaks = entry.numbers("breakpoints");
			if (breaks == null || breaks.length == 0)
				throw new IllegalArgumentException("clusterBreakpoints[" + i + "] needs at least one breakpoint value");
			// Values are sorted into a copy, so [5, 1, 3] is stored as [1, 3, 5]; duplicates are
			// kept.
			double[] sorted = Arrays.copyOf(breaks, breaks.length);
			Arrays.sort(sorted);
			Boolean clusterOnly = entry.bool("clusterOnly");
			// Unknown keys are checked per entry after all three known keys have been read.
			entry.rejectUnknownKeys("clusterBreakpoints[" + i + "]");
			result[i] = new VariableBreakpoints(matched, sorted);
			// A missing clusterOnly flag counts as false.
			result[i].setDontUseInModel(clusterOnly != null && clusterOnly);
		}
		return result;
	}

	@Override
	public String getDataFile(IModel model) {
		// The data file lives in the training config, so it is shared with train and
		// describeConfiguration does not list it.
		return ((NeuralNetModel) model).getTrainingConfig().getTrainDataFile();
	}

	@Override
	public void setDataFile(IModel model, String path) {
		((NeuralNetModel) model).getTrainingConfig().setTrainDataFile(path);
		// Changing the data file also marks the model as needing a save.
		model.setModelChanged(true);
	}

	@Override
	public boolean isTrainable() {
		// Every model handled by this configurator can be trained.
		return true;
	}

	@Override
	public boolean train(IModel model, NeuralNetTrainingListener listener) throws Exception {
		NeuralNetModel net = (NeuralNetModel) model;
		TrainingConfig training = net.getTrainingConfig();
		// A null, empty or whitespace-only path fails before any training state is touched.
		if (training.getTrainDataFile() == null || training.getTrainDataFile().trim().isEmpty())
			throw new IllegalStateException("The model has no data file; pass dataFile");
		// The model name serves as the training job tag.
		training.setJobTag(net.getName());
		ModelConfig config = net.getModelConfig();
		// When the stored range is empty (min equals max), the current type is passed back through
		// its setter, so whatever that setter derives from the type is applied again before
		// training.
		if (config.getInputNormMin() == config.getInputNormMax())
			config.setInputNormType(config.getInputNormType());
		if (config.getOutputNormMin() == config.getOutputNormMax())
			config.setOutputNormType(config.getOutputNormType());
		// saving the trained model is left to the caller
		training.setAutoSaveAfterTraining(false);
		// The listener is removed in finally, so later runs or failures do not report to a stale
		// listener.
		net.setTrainingListener(listener);
		try {
			net.startTraining(false);
		} finally {
			net.setTrainingListener(null);
		}
		// For compound models a failure that carries a message is rethrown as an Exception; a
		// failure without a message returns false.
		if (net instanceof CompoundNeuralModel compound) {
			if (!compound.wasTrainingSuccessful() && compound.getTrainingExceptionMsg() != null)
				throw new Exception(compound.getTrainingExceptionMsg());
			return compound.wasTrainingSuccessful();
		}
		return net.wasTrainingSuccessful();
	}

	@Override
	public void stopTraining(IModel model, boolean abort) {
		NeuralNetModel net = (NeuralNetModel) model;
		// abort and stop go to different model calls; the caller picks which one with the flag.
		if (abort)
			net.abortTraining();
		else
			net.stopCurrentTraining();
	}

	@Override
	public Map<String, Object> describeTrainingResult(IModel model) {
		NeuralNetModel net = (NeuralNetModel) model;
		Map<String, Object> body = new LinkedHashMap<>();
		// An invalid model yields an empty map, without outputs or errorUnit.
		if (!net.isModelValid())
			return body;
		List<Map<String, Object>> outputs = new ArrayList<>();
		if (net instanceof CompoundNeuralModel compound) {
			NeuralClusterElement[] elements = compound.getElements();
			// A null element array is reported as zero clusters.
			body.put("clusterCount", elements == null ? 0 : elements.length);
			for (int i = 0; i < net.getNumOutputs(); i++) {
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("output", net.getOutputNames(i));
				// If the weighted errors throw a RuntimeException, the entry keeps only the output
				// name.
				try {
					entry.put("trainError", compound.getWeightedTrainError(i));
					entry.put("testError", compound.getWeightedTestError(i));
				} catch (RuntimeException ignored) {
					// errors are left out when the compound model cannot report them
				}
				outputs.add(entry);
			}
		} else if (net.getOutputNetworks() != null) {
			// Bounded by both lengths, so a network array longer or shorter than the output count
			// does not index past either.
			for (int i = 0; i < net.getOutputNetworks().length && i < net.getNumOutputs(); i++) {
				if (net.getOutputNetworks(i) == null)
					continue; // outputs without a network are skipped
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("output", net.getOutputNames(i));
				entry.put("trainError", net.getTrainError(i));
				entry.put("testError", net.getTestError(i));
				entry.put("patterns", net.getNumPatternsUsedForTraining(i));
				entry.put("iterations", net.getTrainedIterations(i));
				long trained = net.getLastTrainedOnMilliseconds(i);
				// A timestamp of zero or less is taken as never trained and left out.
				if (trained > 0)
					entry.put("lastTrainedAt", ModelService.iso(trained));
				outputs.add(entry);
			}
		}
		body.put("outputs", outputs);
		// The unit note tells clients how to read the numbers: a trainError of 0.05 means 5% of
		// the output's max minus min.
		body.put("errorUnit", "Fraction of the output range (0.05 = 5% of max - min); "
				+ "train and test are RMS errors over the training rows and the held-out test rows.");
		return body;
	}

	/**
	 * Null passes through unchanged so callers can use it on optional keys.
	 */
	private static Double positive(Double value, String key) {
		if (value != null && value <= 0)
			throw new IllegalArgumentException(key + " must be greater than zero");
		return value;
	}

	/**
	 * With three options, index 1 returns options[1] while 3 or -1 return "3" or "-1".
	 */
	static String option(String[] options, int index) {
		return index >= 0 && index < options.length ? options[index] : String.valueOf(index);
	}

	/**
	 * A null array gives an empty list, never null.
	 */
	static List<Integer> boxed(int[] values) {
		List<Integer> list = new ArrayList<>();
		if (values != null)
			for (int value : values)
				list.add(value);
		return list;
	}

	/**
	 * Same as the int version, for breakpoint values.
	 */
	static List<Double> boxed(double[] values) {
		List<Double> list = new ArrayList<>();
		if (values != null)
			for (double value : values)
				list.add(value);
		return list;
	}
}
