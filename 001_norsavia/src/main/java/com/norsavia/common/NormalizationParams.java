package com.norsavia.common;

import java.io.Serializable;

/**
 * The transform a pattern set applied: per side the mode, the min-max bounds and, for covariance
 * equalization, the means and norms (null for a side that was not covariance-normalized).
 */
public class NormalizationParams implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Package-private so that PatternSet.applyNormalization can read the modes and bounds
	 * directly.
	 */
	final PatternSet.NormalizationMode inputMode;
	final PatternSet.NormalizationMode outputMode;
	/**
	 * These are kept for every mode, including NONE and covariance, so a set that receives them
	 * stores the same bounds.
	 */
	final double[] inputMins, inputMaxs, outputMins, outputMaxs;
	private final double[] inputCovarMeans, inputCovarNorms, outputCovarMeans, outputCovarNorms;
	private final DoubleRange[] outputNormalizedRanges;

	/**
	 * Every array is stored as passed, without a copy, so later writes to those arrays show
	 * through here.
	 */
	NormalizationParams(PatternSet.NormalizationMode inputMode, double[] inputMins, double[] inputMaxs,
			double[] inputCovarMeans, double[] inputCovarNorms, PatternSet.NormalizationMode outputMode,
			double[] outputMins, double[] outputMaxs, double[] outputCovarMeans, double[] outputCovarNorms,
			DoubleRange[] outputNormalizedRanges) {
		this.inputMode = inputMode;
		this.inputMins = inputMins;
		this.inputMaxs = inputMaxs;
		this.inputCovarMeans = inputCovarMeans;
		this.inputCovarNorms = inputCovarNorms;
		this.outputMode = outputMode;
		this.outputMins = outputMins;
		this.outputMaxs = outputMaxs;
		this.outputCovarMeans = outputCovarMeans;
		this.outputCovarNorms = outputCovarNorms;
		this.outputNormalizedRanges = outputNormalizedRanges;
	}

	public double[] getInputCovarMeans() {
		return inputCovarMeans;
	}

	public double[] getInputCovarNorms() {
		return inputCovarNorms;
	}

	public double[] getOutputCovarMeans() {
		return outputCovarMeans;
	}

	public double[] getOutputCovarNorms() {
		return outputCovarNorms;
	}

	/** One range per output in normalized units; null when the outputs were not normalized. */
	public DoubleRange[] getOutputNormalizedRanges() {
		return outputNormalizedRanges;
	}
}
