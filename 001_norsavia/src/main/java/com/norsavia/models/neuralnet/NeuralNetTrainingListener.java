package com.norsavia.models.neuralnet;

import com.norsavia.common.PatternSet;
import com.norsavia.utils.ReasonsCounter;

/**
 * Callbacks reporting the progress and outcome of a training job, from pattern loading through
 * each epoch to completion or error.
 */
public interface NeuralNetTrainingListener {

	/**
	 * Fired when a training job begins
	 *
	 * @param outputName name of the output being trained
	 */
	void trainingStarted(String outputName);

	/**
	 * Fired when a training cycle performed
	 *
	 * @param epoch learning epoch
	 * @param trainError error on the training patterns during this epoch
	 * @param testError error on the test patterns during this epoch
	 */
	void trainCyclePerformed(long epoch, double trainError, double testError);

	/**
	 * Fired when training completed but host model did not necessarily
	 * reach current tolerance
	 *
	 * @param outputName name of the output that was trained
	 * @param success 'true' if training data could be recalled by the network
	 */
	void trainingCompleted(String outputName, boolean success);

	/**
	 * Fired when training completed but host model did not necessarily
	 * reach current tolerance
	 *
	 * @param success 'true' if training data could be recalled by the network
	 */
	void trainingCompleted(boolean success);

	/**
	 * Fired when training error occurs
	 *
	 * @param t error
	 */
	void errorInTraining(Throwable t);

	/**
	 * Fired when sample data loaded
	 *
	 * @param set data loaded
	 * @param counter population of reject reasons
	 */
	void patternsLoaded(PatternSet set, ReasonsCounter counter);
}
