package com.norsavia.models.cunnmodel;

/**
 * In CuNNModel, callbacks run on the training thread. A run ends with exactly one call to either
 * trainingCompleted or error.
 */
public interface TrainingListener {
	/**
	 * Called when training has successfully begun.
	 * 
	 * @param numPatterns The number of patterns used to train the model
	 */
	public void trainingStarted(int numPatterns);

	/**
	 * Called after each training epoch.
	 *
	 * @param epoch which epoch so far
	 * @param l2Loss L2 Loss for this epoch
	 */
	public void trainCyclePerformed(long epoch, double l2Loss);

	/**
	 * Called when training has completed or was stopped.
	 *
	 * @param success true if the model has been successfully trained
	 * @param stopped true if training was stopped early by the user
	 */
	public void trainingCompleted(boolean success, boolean stopped);

	/**
	 * Called when training has been stopped due to some error.
	 *
	 * @param e the exception which caused the problem with model training
	 * @param message a message describing the error
	 */
	public void error(Exception e, String message);

}
