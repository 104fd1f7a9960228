package com.norsavia.models;

import com.norsavia.models.neuralnet.NeuralNetModel;

import java.util.Arrays;

/**
 * Base for clustered neural net models, where the modelling inputs may differ from the input names
 * known to the rest of the application.
 */
public abstract class AbstractClusteredNNetModel extends NeuralNetModel implements IClusteredNNetModel {
	public AbstractClusteredNNetModel() {
		super();
	}

	public AbstractClusteredNNetModel(AbstractClusteredNNetModel from) {
		// Calls the AbstractModel copyFrom; the implicit super() runs first, so only the base
		// model fields are copied there. The modelling input names are copied here.
		copyFrom(from);
		if (from.modellingInputNames != null)
			modellingInputNames = Arrays.copyOf(from.modellingInputNames, from.modellingInputNames.length);
	}

	public AbstractClusteredNNetModel(AbstractClusteredNNetModel from, boolean copyOnlyConfig) {
		super(from, copyOnlyConfig);
	}

	protected String[] modellingInputNames;

	public String[] getAllClusterVarNames() {
		// Returns an empty array by default, never null.
		return new String[]{};
	}

	public int getNumModellingInputs() {
		return getModellingInputNames().length;
	}

	public void initializeModellingInputNames() {
	}

	/** falls back to the regular input names when no modelling inputs have been set */
	public String[] getModellingInputNames() {
		if (modellingInputNames != null)
			return modellingInputNames;

		return inputNames;
	}

	public void setModellingInputNames(String[] inputs) {
		// Stores a copy, so later edits to the caller's array have no effect here. Passing null
		// throws.
		modellingInputNames = Arrays.copyOf(inputs, inputs.length);
	}
}
