/*
 * Accumulates absolute prediction error per output and reports it as a mean fraction of the output
 * range, either sample by sample or over a whole Encog data set.
 */
package com.norsavia.models.utils;

import org.encog.ml.MLRegression;
import org.encog.ml.data.MLData;
import org.encog.ml.data.MLDataPair;
import org.encog.ml.data.MLDataSet;

public class ErrorCalculation
{
	/**
	 * Running sum of absolute error for each output index.
	 */
	double[] totalError;
	double outputRange;
	int numSamples = 0;
	
	public ErrorCalculation(int numOutputs, double outputRange)
	{
		this.totalError = new double[numOutputs];
		for(int i=0; i<totalError.length; i++)
			totalError[i] = 0;
		this.outputRange = outputRange;
	}
	
	public void updateError(double[] actual, double[] predicted)
	{
		for(int i=0; i<actual.length; i++)
			totalError[i] += Math.abs(actual[i] - predicted[i]);
		numSamples++;
	}
	
	public double getAverageError()
	{
		if(numSamples == 0)
			return 0;
		
		double avgError = 0;
		for(int i=0; i<totalError.length; i++)
			avgError += totalError[i] / (outputRange * numSamples);
		return avgError / totalError.length;
	}
	
	public static double calculateRegressionError(MLRegression method, MLDataSet data, double outputRange)
	{
		ErrorCalculation calc = new ErrorCalculation(method.getOutputCount(), outputRange);
		
		for(MLDataPair pair : data)
		{
			MLData computed = method.compute(pair.getInput());
			// Argument order does not matter here, since only the absolute difference is used.
			calc.updateError(computed.getData(), pair.getIdeal().getData());
		}
		
		return calc.getAverageError();
	}
}
