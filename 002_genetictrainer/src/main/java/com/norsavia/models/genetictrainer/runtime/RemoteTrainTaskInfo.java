/*
 * Bundles everything needed to train and score one gene selection into a single Serializable
 * object: the gene mask, input and output names with their ranges and normalization bounds, chosen
 * activations, DCC deadbands, training parameters, fitness weights and the training patterns.
 * Fields are set once by the constructor and read through getters only. The PatternSet is an
 * ordinary field, so the whole training data set is part of each task's serialized form.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.common.PatternSet;

import java.io.Serializable;

public class RemoteTrainTaskInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private int networkType;
	private boolean[] selectedGenes;
	private String[] inputNames;
	private String outputName;
	private double[] inputMins;
	private double[] inputMaxs;
	private double outputMin;
	private double outputMax;
	private double inputNormMin;
	private double inputNormMax;
	private double outputNormMin;
	private double outputNormMax;
	private int bestHiddenActivation = -1;
	private int bestOutputActivation = -1;
	private PatternSet trainData;
	private double[] dccDeadbands;
	
	/**
	 * Training parameters are passed through as given; no range checks are made here.
	 */
	private double learningRate;
	private double momentum;
	private int maxIteration;
	private double maxError;
	private boolean autoStopTraining;
	private double autoStopError;
	
	private double[] dccFitnessWeights;
	private double trainErrFitnessWeight;
	private double testErrFitnessWeight;
	

	/**
	 * Parameter order differs from field order: outputName follows inputMins and inputMaxs, and
	 * trainData comes last. Many neighbouring parameters are doubles, so a positional mix-up
	 * compiles without error.
	 */
	public RemoteTrainTaskInfo(int networkType,
							   boolean[] selectedGenes,
							   String[] inputNames,
							   double[] inputMins,
							   double[] inputMaxs,
							   String outputName,
							   double outputMin, 
							   double outputMax, 
							   double inputNormMin,  
							   double inputNormMax,
							   double outputNormMin,  
							   double outputNormMax, 
							   int bestHiddenActivation,
							   int bestOutputActivation,
							   double[] dccDeadbands,
							   
							   double learningRate,
							   double momentum,
							   int maxIteration,
							   double maxError,
							   boolean autoStopTraining,
							   double autoStopError,
							   
							   double[] dccFitnessWeights,
							   double trainErrFitnessWeight,
							   double testErrFitnessWeight,
							   PatternSet trainData) {
		this.networkType = networkType;
		// Arrays are stored as given, so later changes by the caller show through every getter.
		this.selectedGenes = selectedGenes;
		this.inputNames = inputNames;
		this.outputName = outputName;
		this.inputMins = inputMins;
		this.inputMaxs = inputMaxs;
		this.outputMin = outputMin;
		this.outputMax = outputMax;
		this.inputNormMin = inputNormMin;
		this.inputNormMax = inputNormMax;
		this.outputNormMin = outputNormMin;
		this.outputNormMax = outputNormMax;
		this.bestHiddenActivation = bestHiddenActivation;
		this.bestOutputActivation = bestOutputActivation;
		this.dccDeadbands = dccDeadbands;
		
		this.learningRate = learningRate;
		this.momentum = momentum;
		this.maxIteration = maxIteration;
		this.maxError = maxError;
		this.autoStopTraining = autoStopTraining;
		this.autoStopError = autoStopError;
		
		this.dccFitnessWeights = dccFitnessWeights;
		this.trainErrFitnessWeight = trainErrFitnessWeight;
		this.testErrFitnessWeight = testErrFitnessWeight;
		this.trainData = trainData;
	}

	public int getNetworkType() {
		return networkType;
	}

	public boolean[] getSelectedGenes() {
		return selectedGenes;
	}

	public int getBestHiddenActivation() {
		return bestHiddenActivation;
	}

	public int getBestOutputActivation() {
		return bestOutputActivation;
	}

	public double[] getInputMaxs() {
		return inputMaxs;
	}

	public double[] getInputMins() {
		return inputMins;
	}

	public String[] getInputNames() {
		return inputNames;
	}

	public double getInputNormMax() {
		return inputNormMax;
	}

	public double getInputNormMin() {
		return inputNormMin;
	}

	public double getOutputMax() {
		return outputMax;
	}

	public double getOutputMin() {
		return outputMin;
	}

	public String getOutputName() {
		return outputName;
	}

	public double getOutputNormMax() {
		return outputNormMax;
	}

	public double getOutputNormMin() {
		return outputNormMin;
	}

	public PatternSet getTrainData() {
		return trainData;
	}

	/**
	 * The getter spells DCC in capitals, unlike getDccFitnessWeights.
	 */
	public double[] getDCCDeadbands() {
		return dccDeadbands;
	}

	public double getAutoStopError() {
		return autoStopError;
	}

	public boolean isAutoStopTraining() {
		return autoStopTraining;
	}

	public double getLearningRate() {
		return learningRate;
	}

	public double getMaxError() {
		return maxError;
	}

	public int getMaxIteration() {
		return maxIteration;
	}

	public double getMomentum() {
		return momentum;
	}

	public double[] getDccFitnessWeights() {
		return dccFitnessWeights;
	}

	public double getTestErrFitnessWeight() {
		return testErrFitnessWeight;
	}

	public double getTrainErrFitnessWeight() {
		return trainErrFitnessWeight;
	}
}
