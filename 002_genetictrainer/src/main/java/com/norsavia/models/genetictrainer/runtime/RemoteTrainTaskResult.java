/*
 * Carries one training run's outcome: the trained model, its DCC values, train and test error, the
 * gene mask it was trained with, the run's training info and a success flag, each with a getter
 * and setter.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.models.TrainingRunInfo;
import com.norsavia.models.neuralnet.NeuralNetModel;

import java.io.Serializable;

public class RemoteTrainTaskResult implements Serializable {
	private static final long serialVersionUID = 1L;

	protected NeuralNetModel model;
	/**
	 * The constructor replaces this empty default with the caller's array, even a null one.
	 */
	protected double[] dccs = new double[0];
	protected double trainError = 0;
	protected double testError = 0;
	protected boolean[] selectedGenes;
	protected TrainingRunInfo trainInfo;
	protected boolean success;
	
	public RemoteTrainTaskResult(boolean[] genes, NeuralNetModel model, double[] dccs, double trainError, double testError, boolean success) {
		this.selectedGenes = genes;
		this.model = model;
		this.dccs = dccs;
		this.trainError = trainError;
		this.testError = testError;
		// trainInfo is read from the first output network, so model must be non-null with at least
		// one output network, or construction throws; setModel does not refresh it.
		this.trainInfo = model.getOutputNetworks()[0].getTrainInfo();
		this.success = success;
	}

	public NeuralNetModel getModel() {
		return model;
	}

	public void setModel(NeuralNetModel model) {
		this.model = model;
	}

	public double[] getDccs() {
		return dccs;
	}

	public void setDccs(double[] dccs) {
		this.dccs = dccs;
	}

	public double getTrainError() {
		return trainError;
	}

	public void setTrainError(double trainError) {
		this.trainError = trainError;
	}

	public double getTestError() {
		return testError;
	}

	public void setTestError(double testError) {
		this.testError = testError;
	}

	public void setSelectedGenes(boolean[] genes) {
		this.selectedGenes = genes;
	}
	
	public boolean[] getSelectedGenes() {
		return this.selectedGenes;
	}

	public TrainingRunInfo getTrainInfo() {
		return trainInfo;
	}

	public void setTrainInfo(TrainingRunInfo trainInfo) {
		this.trainInfo = trainInfo;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
