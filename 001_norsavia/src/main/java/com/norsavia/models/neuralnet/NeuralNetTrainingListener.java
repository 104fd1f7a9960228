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
	 * @param tag job tag
	 */
	void trainingStarted(String tag);

	/**
	 * Fired when a training cycle performed
	 *
	 * @param learningEpoch learning epoch
	 * @param error error during this epoch
	 * @param wallTime wall time when cycle performed
	 */
	void trainCyclePerformed(long learningEpoch, double error, double wallTime);

	/**
	 * Fired when training completed but host model did not necessarily
	 * reach current tolerance
	 *
	 * @param tag job tag
	 * @param success 'true' if training data could be recalled by the network
	 */
	void trainingCompleted(String tag, boolean success);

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
