/*
 * Measures how often a model's predicted output moves in the same direction as the actual output
 * between consecutive data rows. The result is a percentage for each output and each deadband.
 * Each deadband is a percentage of the model's output range, and only steps whose actual change
 * exceeds it are counted. The file and array overloads predict every row first and then score; the
 * PatternSet overload predicts and scores in one pass, keeping only the previous row's values. An
 * interrupted thread makes an overload return its partly filled result early.
 */
package com.norsavia.models.utils;

import com.norsavia.common.Pattern;
import com.norsavia.common.PatternSet;
import com.norsavia.models.IModel;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.file.CsvFileReader;

import java.io.File;

import org.apache.logging.log4j.Logger;

public class DirectionalChangeCorrelation
{
	/**
	 * Delegates with no thread, so this run cannot be interrupted.
	 */
	public static double[][] CalculateDCC(IModel model, String inputDataFilename, double[][] deadbandPercents, Logger logger) throws Exception
	{
		return DirectionalChangeCorrelation.CalculateDCC(model, inputDataFilename, deadbandPercents, null, logger);
	}
	
	public static double[][] CalculateDCC(IModel model, String inputDataFilename, double[][] deadbandPercents, Thread thread, Logger logger) throws Exception
	{
		// Columns come back in the order of the model's variable names; scoring below takes the
		// first numInputs columns as inputs and the columns after them as outputs.
		double[][] patterns = CsvFileReader.loadDataSet(new File(inputDataFilename), model.getAllVarNames(), false);		
		
		return CalculateDCC(model, patterns, deadbandPercents, thread, logger);
	}
	
	public static double[][] CalculateDCC(IModel model, double[][] patterns, double[][] deadbandPercents, Thread thread, Logger logger) throws Exception
	{
		int numInputs = model.getNumInputs();
		int numOutputs = model.getNumOutputs();
		// One row per output index, with one entry per deadband; rows stay null until scored, so
		// an early return can hold null rows.
		double[][] dccs = new double[deadbandPercents.length][];
		double[][] predictions = new double[patterns.length][numOutputs];
		
		// All predictions are made before scoring, because every deadband compares the same pairs
		// of predictions.
		for(int i=0; i<patterns.length; i++)
		{
			if(thread != null && thread.isInterrupted())
				return dccs;
			
			double[] inputs = new double[numInputs];
			System.arraycopy(patterns[i], 0, inputs, 0, numInputs);
			predictions[i] = model.consult(inputs, logger);
		}
		
		for(int outi=0; outi<deadbandPercents.length; outi++)
		{
			dccs[outi] = new double[deadbandPercents[outi].length];
			// Example: output bounds 0 and 200 with a deadband of 5 percent give a deadband of 10,
			// so only actual steps larger than 10 in magnitude count.
			double outputRange = model.getOutputMaxs(outi) - model.getOutputMins(outi);
			int[] numEach = new int[deadbandPercents[outi].length];
			for(int dbi=0; dbi<deadbandPercents[outi].length; dbi++)
			{
				if(thread != null && thread.isInterrupted())
					return dccs;
				
				double deadband = outputRange * (deadbandPercents[outi][dbi] / 100.0);
					
				int numSimilarChange = 0, numTotal = 0;
				// Starts at 1 because each step compares a row with the one before it; fewer than
				// two rows leave numTotal at zero.
				for(int i=1; i<patterns.length; i++)
				{
					double deltaActual = patterns[i][numInputs + outi] - patterns[i-1][numInputs + outi];
					double deltaPredicted = predictions[i][outi] - predictions[i-1][outi];
					
					if(Math.abs(deltaActual) > deadband)
					{
						numTotal++;
						
						// A flat predicted change counts as agreeing with a falling actual change,
						// never with a rising one.
						if((deltaActual <= 0 && deltaPredicted <= 0) || (deltaActual > 0 && deltaPredicted > 0))
							numSimilarChange++;
					}
				}
				
				numEach[dbi] = numTotal;
				
				// Rounds to a percentage with one decimal: 7 agreeing steps out of 9 give 0.7778 *
				// 1000 = 777.8, rounded to 778, then divided by 10 to give 77.8.
				if(numTotal > 0)
					dccs[outi][dbi] = Math.round(((double)numSimilarChange / numTotal) * 1000.0) / 10.0;
				else
				{
					GriffinLogger.warn("Unable to calculate DCC due to no variation of output outside the deadband.");
					// NaN marks a deadband with no qualifying steps, keeping it apart from a real
					// score of 0.
					dccs[outi][dbi] = Double.NaN;
				}
			}
		}
		
		return dccs;
	}	
	
	public static double[][] CalculateDCC(IModel model, PatternSet patternSet, double[][] deadbandPercents, Thread thread, Logger logger) throws Exception
	{
		int numOutputs = patternSet.getNumOutputs();
		int numPatterns = patternSet.getNumPatterns();
		// Rows are allocated up front here, so an interrupted run returns zeros, not nulls, for
		// unscored entries.
		double[][] dccs = new double[deadbandPercents.length][];
		for(int outi=0; outi<deadbandPercents.length; outi++)
			dccs[outi] = new double[deadbandPercents[outi].length];
		
		int[][] numSimilarChange = new int[deadbandPercents.length][];
		int[][] numTotal = new int[deadbandPercents.length][];
		// Deadbands are worked out once per output and percentage, so the per-pattern loop only
		// compares.
		double[][] deadbands = new double[deadbandPercents.length][];
		
		for(int outi=0; outi<deadbandPercents.length; outi++)
		{
			numSimilarChange[outi] = new int[deadbandPercents[outi].length];
			numTotal[outi] = new int[deadbandPercents[outi].length];
			double outputRange = model.getOutputMaxs(outi) - model.getOutputMins(outi);
			deadbands[outi] = new double[deadbandPercents[outi].length];
			for(int dbi=0; dbi<deadbandPercents[outi].length; dbi++)
				deadbands[outi][dbi] = outputRange * (deadbandPercents[outi][dbi] / 100.0);
		}
	
		double[] prevActual = new double[numOutputs];
		double[] currActual = new double[numOutputs];
		double[] prevPred = new double[numOutputs];
		double[] currPred = new double[numOutputs];
		for(int i=0; i<numPatterns; i++)
		{
			if(thread != null && thread.isInterrupted())
				return dccs;
			
			// Unnormalized values are fed to the model, and the actual outputs are compared
			// against deadbands built from the model's output range.
			Pattern p = patternSet.getUnnormalizedPattern(i);
			double[] inputs = p.getInputs();
			
			double[] prediction = model.consult(inputs, logger);
			
			for(int outi=0; outi<numOutputs; outi++)
			{
				currActual[outi] = p.getOutput(outi);
				currPred[outi] = prediction[outi];
			}
			
			if(i > 0)	// Only calculate DCC if we have a previous data point
			{
				for(int outi=0; outi<deadbandPercents.length; outi++)
				{
					for(int dbi=0; dbi<deadbandPercents[outi].length; dbi++)
					{
						double deadband = deadbands[outi][dbi];
						double deltaActual = currActual[outi] - prevActual[outi];
						double deltaPredicted = currPred[outi] - prevPred[outi];
						
						if(Math.abs(deltaActual) > deadband)
						{
							numTotal[outi][dbi]++;
							
							if((deltaActual <= 0 && deltaPredicted <= 0) || (deltaActual > 0 && deltaPredicted > 0))
								numSimilarChange[outi][dbi]++;
						}					
					}
				}				
			}
			
			// Fresh arrays are allocated after this handover so that the next row's writes do not
			// overwrite the values just kept as previous.
			prevActual = currActual;
			prevPred = currPred;
			currActual = new double[numOutputs];
			currPred = new double[numOutputs];
		}
		
		for(int outi=0; outi<deadbandPercents.length; outi++)
		{
			for(int dbi=0; dbi<deadbandPercents[outi].length; dbi++)
			{
				// Same rounding and NaN rule as the array overload.
				int total = numTotal[outi][dbi];
				if(total > 0)
					dccs[outi][dbi] = Math.round(((double)numSimilarChange[outi][dbi] / total) * 1000.0) / 10.0;
				else
				{
					GriffinLogger.warn("Unable to calculate DCC due to no variation of output outside the deadband.");
					dccs[outi][dbi] = Double.NaN;
				}
			}
		}
		
		
		return dccs;
	}		
}
