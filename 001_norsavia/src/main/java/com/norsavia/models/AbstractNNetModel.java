/*
 * Adds the per-variable normalization data a neural-net model needs on top of the base model:
 * input and output means, normalization factors and normalized output ranges. The copy constructor
 * first runs the base copy through super(from), then the private copyFrom overload for these
 * arrays. Setters store copies of their arguments and, unlike the base setters, send no change
 * events.
 */
package com.norsavia.models;

import com.norsavia.common.DoubleRange;

import java.util.Arrays;

/** AbstractNNetModel
 * Common framework for NeuralNet based models.
 */
public abstract class AbstractNNetModel extends AbstractModel implements INNetModel {
	/**
	 * Fixed stream version; changing it breaks loading of models saved with this one.
	 */
	private static final long serialVersionUID = 3327705377398021523L;

	/** mean values of the inputs before normalization */
	protected double[] inputMeans;
	/** normalization factor of each input variable */
	protected double[] inputNormalization;
	/** mean values before normalization */
	protected double[] outputMeans;
	/** normalization factor of each output variable */
	protected double[] outputNormalization;
	/** the normalized ranges for all outputs. */
	protected DoubleRange[] outputNormalizedRanges;

	public AbstractNNetModel()
	{
	}

	public AbstractNNetModel(AbstractNNetModel from) {
		super(from);
		// The argument's static type selects the private AbstractNNetModel overload here, not the
		// base copyFrom, so both copies run.
		copyFrom(from);
	}

	/**
	 * Null source arrays are skipped. Copying DoubleRange[] is shallow, so the copy shares its
	 * range objects with the source.
	 */
	private void copyFrom(AbstractNNetModel from) {
		if (from.inputMeans != null)
			inputMeans = Arrays.copyOf(from.inputMeans, from.inputMeans.length);
		if (from.inputNormalization != null)
			inputNormalization = Arrays.copyOf(from.inputNormalization, from.inputNormalization.length);
		if (from.outputMeans != null)
			outputMeans = Arrays.copyOf(from.outputMeans, from.outputMeans.length);
		if (from.outputNormalization != null)
			outputNormalization = Arrays.copyOf(from.outputNormalization, from.outputNormalization.length);
		if (from.outputNormalizedRanges != null)
			outputNormalizedRanges = Arrays.copyOf(from.outputNormalizedRanges, from.outputNormalizedRanges.length);
	}

	//////////////////////
	// functions

	public double[] getInputMeans() {
		return inputMeans;
	}

	public void setInputMeans(double[] means) {
		// A null argument throws NullPointerException on means.length; the matching getter hands
		// out the stored copy itself.
		this.inputMeans = Arrays.copyOf(means, means.length);
	}

	public double[] getInputNormalization() {
		return inputNormalization;
	}

	public void setInputNormalization(double[] norms) {
		this.inputNormalization = Arrays.copyOf(norms, norms.length);
	}

	public double[] getOutputMeans() {
		return outputMeans;
	}

	public void setOutputMeans(double[] means) {
		this.outputMeans = Arrays.copyOf(means, means.length);
	}

	public double[] getOutputNormalization() {
		return outputNormalization;
	}

	public void setOutputNormalization(double[] norms) {
		this.outputNormalization = Arrays.copyOf(norms, norms.length);
	}

	public DoubleRange[] getOutputNormalizedRanges() {
		return outputNormalizedRanges;
	}

	public void setOutputNormalizedRanges(DoubleRange[] ranges) {
		this.outputNormalizedRanges = Arrays.copyOf(ranges, ranges.length);
	}
}
