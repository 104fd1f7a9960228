/*
 * Adds the normalization data of a neural-net model to the base model contract: means and
 * normalization factors for inputs and outputs, plus normalized output ranges, each with a getter
 * and a setter.
 */
package com.norsavia.models;

import com.norsavia.common.DoubleRange;

public interface INNetModel extends IModel {
	public double[] getInputMeans();
	public void setInputMeans(double[] means);
	public double[] getInputNormalization();
	public void setInputNormalization(double[] norms);
	public double[] getOutputMeans();
	public void setOutputMeans(double[] means);
	public double[] getOutputNormalization();
	public void setOutputNormalization(double[] norms);
	public DoubleRange[] getOutputNormalizedRanges();
	public void setOutputNormalizedRanges(DoubleRange[] ranges);
}
