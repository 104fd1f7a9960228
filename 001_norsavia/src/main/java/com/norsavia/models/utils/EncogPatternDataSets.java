/*
 * Converts a pattern set into two Encog data sets, each pairing a pattern's inputs with its
 * outputs. Training patterns come from the front indices and test patterns from the rest, so both
 * methods rely on the set holding training patterns first, as PatternSetLoader's combined sets do.
 */
package com.norsavia.models.utils;

import com.norsavia.common.Pattern;
import com.norsavia.common.PatternSet;

import org.encog.neural.data.basic.BasicNeuralDataSet;

public final class EncogPatternDataSets
{
	private EncogPatternDataSets()
	{
	}
	
	public static BasicNeuralDataSet buildTrainDataSet(PatternSet set)
	{
		int ntrain = set.getNumTrainPatterns();
		double[][] inputs = new double[ntrain][];
		double[][] outputs = new double[ntrain][];
		
		for(int i=0; i<ntrain; i++)
		{
			Pattern p = set.getPattern(i);
			inputs[i] = p.getInputs();
			outputs[i] = p.getOutputs();
		}
		
		return new BasicNeuralDataSet(inputs, outputs);
	}
	
	public static BasicNeuralDataSet buildTestDataSet(PatternSet set)
	{
		int ntrain = set.getNumTrainPatterns();
		// Test count is whatever follows the training patterns; getPattern below is offset by
		// ntrain.
		int ntest = set.getNumPatterns() - ntrain;
		double[][] inputs = new double[ntest][];
		double[][] outputs = new double[ntest][];
		
		for(int i=0; i<ntest; i++)
		{
			Pattern p = set.getPattern(ntrain + i);
			inputs[i] = p.getInputs();
			outputs[i] = p.getOutputs();
		}
		
		return new BasicNeuralDataSet(inputs, outputs);
	}	
}
