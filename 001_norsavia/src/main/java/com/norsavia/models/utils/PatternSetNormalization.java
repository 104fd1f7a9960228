/*
 * Normalizes a pattern set's inputs and outputs in place, using min/max bounds and a numeric
 * normalization type mapped to a PatternSet mode. The neural-net variant takes its bounds and
 * types from the model and can copy the covariance statistics and output ranges held by the set
 * back onto the model. The typed variant takes bounds and types as arguments and rejects unknown
 * type codes.
 */
package com.norsavia.models.utils;

import com.norsavia.common.NormalizationParams;
import com.norsavia.common.PatternSet;
import com.norsavia.models.neuralnet.NeuralNetModel;

import java.util.Arrays;

public final class PatternSetNormalization
{
	private PatternSetNormalization()
	{
	}
	
	public static void normalizeForNeuralNet(PatternSet set, NeuralNetModel model, boolean copyNormalizationParams)
	{
		int inType = model.getModelConfig().getInputNormType();
		PatternSet.NormalizationMode inMode = toMode(inType);
		set.normalizeInputs(model.getInputMins(), model.getInputMaxs(), inMode);
		int outType = model.getModelConfig().getOutputNormType();
		PatternSet.NormalizationMode outMode = toMode(outType);
		set.normalizeOutputs(model.getOutputMins(), model.getOutputMaxs(), outMode);
		
		if (copyNormalizationParams)
		{
			NormalizationParams p = set.getNormalizationParams();
			if (inType == NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION)
			{
				// Means and norms are handed to the model as new arrays made with Arrays.copyOf.
				model.setInputMeans(Arrays.copyOf(p.getInputCovarMeans(), p.getInputCovarMeans().length));
				model.setInputNormalization(Arrays.copyOf(p.getInputCovarNorms(), p.getInputCovarNorms().length));
			}
			// Output ranges are passed on whenever the set has them, whatever the output type.
			if (p.getOutputNormalizedRanges() != null)
			{
				model.setOutputNormalizedRanges(p.getOutputNormalizedRanges());
			}
			if (outType == NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION)
			{
				model.setOutputMeans(Arrays.copyOf(p.getOutputCovarMeans(), p.getOutputCovarMeans().length));
				model.setOutputNormalization(Arrays.copyOf(p.getOutputCovarNorms(), p.getOutputCovarNorms().length));
				model.setOutputNormalizedRanges(p.getOutputNormalizedRanges());
			}
		}
	}	
	
	public static void normalizeTyped(PatternSet set, int inputNormType, int outputNormType,
		double[] inputMins, double[] inputMaxs, double[] outputMins, double[] outputMaxs) throws Exception
	{
		PatternSet.NormalizationMode inMode = toMode(inputNormType);
		// -1 is the one code accepted as no normalization; any other code that maps to NONE throws
		// before the set is changed.
		if (inMode == PatternSet.NormalizationMode.NONE && inputNormType != -1)
			throw new Exception("input normalization type " + inputNormType + " not found");
		set.normalizeInputs(inputMins, inputMaxs, inMode);

		PatternSet.NormalizationMode outMode = toMode(outputNormType);
		// An unknown output type throws after the inputs have already been normalized, leaving the
		// set partly normalized.
		if (outMode == PatternSet.NormalizationMode.NONE && outputNormType != -1)
			throw new Exception("output normalization type " + outputNormType + " unknown");
		set.normalizeOutputs(outputMins, outputMaxs, outMode);
	}
	
	private static PatternSet.NormalizationMode toMode(int normType)
	{
		// Unrecognized codes map to NONE; normalizeTyped turns that into an error unless the code
		// is -1.
		switch (normType)
		{
			case NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE:
				return PatternSet.NormalizationMode.NEGATIVE_ONE_TO_ONE;
			case NeuralNetModel.NORM_TYPE_ZERO_TO_ONE:
				return PatternSet.NormalizationMode.ZERO_TO_ONE;
			case NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION:
				return PatternSet.NormalizationMode.COVARIANCE_EQUALIZATION;
			default:
				return PatternSet.NormalizationMode.NONE;
		}
	}		
}
