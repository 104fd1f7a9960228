/*
 * Lets callers configure and train RBFNetModel instances through generic string-keyed maps.
 * configurationKeys lists the accepted keys, describeConfiguration reads their current values
 * back, and applyConfiguration validates a map against the same keys before writing it to the
 * model. train runs the model's own training synchronously on the calling thread, with a listener
 * attached only for the duration of the run. Every model-taking method casts to RBFNetModel
 * without checking, so supports should be consulted first.
 */
package com.norsavia.models.service;

import com.norsavia.models.IModel;
import com.norsavia.models.neuralnet.NeuralNetTrainingListener;
import com.norsavia.models.rbfnet.RBFNetModel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.encog.mathutil.rbf.RBFEnum;

/**
 * Configuration support and training adapter for {@link RBFNetModel}.
 */
public class RbfNetConfigurator implements ModelConfigurator {

	/**
	 * Names of every RBFEnum constant in declaration order, so an option index returned by
	 * ConfigValues maps back through RBFEnum.valueOf.
	 */
	private static final String[] RBF_TYPES = names();

	@Override
	public boolean supports(IModel model) {
		return model instanceof RBFNetModel;
	}

	@Override
	public boolean supports(Class<?> modelClass) {
		return RBFNetModel.class.isAssignableFrom(modelClass);
	}

	@Override
	public Map<String, String> configurationKeys() {
		Map<String, String> keys = new LinkedHashMap<>();
		keys.put("hiddenNodes", "Number of radial basis neurons (cluster centers). Default 2/3 of inputs + outputs, at least 2.");
		keys.put("rbfType", "Radial basis function: " + Arrays.toString(RBF_TYPES) + ".");
		keys.put("maxIterations", "Maximum SVD training iterations.");
		keys.put("testDataPercent", "Percent of the data file rows held out as test data (0-90).");
		keys.put("normalization",
				"Input and output normalization: " + Arrays.toString(RBFNetModel.NORMALIZATION_OPTION_STRINGS) + ".");
		return keys;
	}

	@Override
	public Map<String, Object> describeConfiguration(IModel model) {
		RBFNetModel rbf = (RBFNetModel) model;
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("hiddenNodes", rbf.getNumHiddenNodes());
		body.put("rbfType", rbf.getRbfType() == null ? null : rbf.getRbfType().name());
		body.put("maxIterations", rbf.getMaxInteration());
		body.put("testDataPercent", rbf.getTestDataPercent());
		// Only the input minimum is inspected: any negative value, such as -1.0, is reported as
		// the minus-one-to-one option, and anything else as zero-to-one.
		body.put("normalization", rbf.getInputNormMin() < 0.0
				? RBFNetModel.NORMALIZATION_OPTION_STRINGS[RBFNetModel.NORMALIZATION_TYPE_NEGATIVE_ONE_TO_ONE]
				: RBFNetModel.NORMALIZATION_OPTION_STRINGS[RBFNetModel.NORMALIZATION_TYPE_ZERO_TO_ONE]);
		return body;
	}

	@Override
	public void prepareNew(IModel model) {
		// nothing specific
	}

	@Override
	public void applyConfiguration(IModel model, Map<String, Object> configuration) {
		// A null or empty map leaves the model untouched and does not mark it changed.
		if (configuration == null || configuration.isEmpty()) return;
		RBFNetModel rbf = (RBFNetModel) model;
		ConfigValues values = new ConfigValues(configuration);
		// Absent keys yield null and keep the current setting; hidden nodes must lie in 1..100000
		// and the test percentage in 0..90.
		Integer hiddenNodes = values.has("hiddenNodes") ? values.integer("hiddenNodes", 1, 100000) : null;
		Integer rbfType = values.option("rbfType", RBF_TYPES);
		Integer maxIterations = values.has("maxIterations") ? values.integer("maxIterations", 1,
				Integer.MAX_VALUE) : null;
		Integer testDataPercent = values.has("testDataPercent") ? values.integer("testDataPercent", 0, 90) : null;
		Integer normalization = values.option("normalization", RBFNetModel.NORMALIZATION_OPTION_STRINGS);
		// Every value is read and checked before the first setter, so if any of these calls
		// throws, the model is left unchanged.
		values.rejectUnknownKeys("configuration");

		if (hiddenNodes != null) rbf.setNumHiddenNodes(hiddenNodes);
		if (rbfType != null) rbf.setRbfType(RBFEnum.valueOf(RBF_TYPES[rbfType]));
		if (maxIterations != null) rbf.setMaxInteration(maxIterations);
		if (testDataPercent != null) rbf.setTestDataPercent(testDataPercent);
		if (normalization != null) {
			// Both inputs and outputs share one range: the minus-one-to-one option gives
			// -1.0..1.0, and the other option gives 0.0..1.0.
			double min = normalization == RBFNetModel.NORMALIZATION_TYPE_NEGATIVE_ONE_TO_ONE ? -1.0 : 0.0;
			rbf.setInputNormMin(min);
			rbf.setInputNormMax(1.0);
			rbf.setOutputNormMin(min);
			rbf.setOutputNormMax(1.0);
		}
		// Set whenever the map was non-empty, even when no recognised key changed a value.
		rbf.setModelChanged(true);
	}

	@Override
	public String getDataFile(IModel model) {
		return ((RBFNetModel) model).getTrainingDataFile();
	}

	@Override
	public void setDataFile(IModel model, String path) {
		((RBFNetModel) model).setTrainingDataFile(path);
		model.setModelChanged(true);
	}

	@Override
	public boolean isTrainable() {
		return true;
	}

	@Override
	public boolean train(IModel model, NeuralNetTrainingListener listener) throws Exception {
		RBFNetModel rbf = (RBFNetModel) model;
		// A null, empty or whitespace-only path is rejected before any model state is touched.
		if (rbf.getTrainingDataFile() == null || rbf.getTrainingDataFile().trim().isEmpty()) {
			throw new IllegalStateException("The model has no data file; pass dataFile");
		}
		// saving after training is left to the caller
		rbf.setAutoSaveAfterTraining(false);
		rbf.setTrainingListener(listener);
		try {
			rbf.startTraining(false);
		} finally {
			// Cleared in finally, so the model holds no reference to the listener after the run,
			// even when training throws.
			rbf.setTrainingListener(null);
		}
		// The result reflects the model's validity after training.
		return rbf.isModelValid();
	}

	@Override
	public void stopTraining(IModel model, boolean abort) {
		RBFNetModel rbf = (RBFNetModel) model;
		// A non-abort stop does nothing here.
		if (abort) rbf.abortTraining();
	}

	@Override
	public Map<String, Object> describeTrainingResult(IModel model) {
		Map<String, Object> body = new LinkedHashMap<>();
		RBFNetModel rbf = (RBFNetModel) model;
		// No network yet means an empty map, which TrainingJob leaves out of its description.
		if (rbf.getRbfNet() != null) {
			body.put("trained", Boolean.TRUE);
			body.put("hiddenNodes", rbf.getNumHiddenNodes());
		}
		return body;
	}

	private static String[] names() {
		RBFEnum[] types = RBFEnum.values();
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++) names[i] = types[i].name();
		return names;
	}
}
