/*
 * Tracks one training run on a background thread and exposes its progress for polling. start
 * records the start time and spawns a daemon thread that executes run, which hands this object to
 * the configurator's train method as its listener. The listener callbacks write progress into
 * volatile fields, while describe reads them from other threads to build a status map. The final
 * state and message are fixed in run once train returns or throws, and a latch released in its
 * finally block lets await block until that point.
 */
package com.norsavia.models.service;

import com.norsavia.common.PatternSet;
import com.norsavia.models.IModel;
import com.norsavia.models.cluster.ClusteringResult;
import com.norsavia.models.compoundneural.CompoundNeuralNetTrainingListener;
import com.norsavia.utils.ReasonsCounter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * State of one asynchronous training run, observable by polling. Training runs on its
 * own daemon thread, and the job saves the model itself when asked to.
 */
public final class TrainingJob implements CompoundNeuralNetTrainingListener, Runnable {

	/** Lifecycle states of a training run. */
	public enum State {
		QUEUED, LOADING, TRAINING, SAVING, COMPLETED, FAILED, STOPPED
	}

	private final IModel model;
	private final ModelConfigurator configurator;
	private final boolean saveWhenDone;
	/**
	 * Counted down exactly once, at the end of run, whatever the outcome.
	 */
	private final CountDownLatch done = new CountDownLatch(1);

	/**
	 * Volatile so that polling threads see each update made by the training thread.
	 */
	private volatile State state = State.QUEUED;
	private volatile String message;
	private volatile boolean stopRequested;
	private volatile long startedAt;
	private volatile long endedAt;
	private volatile long lastProgressAt;
	private volatile String currentOutput;
	private volatile long epoch;
	private volatile double trainError = Double.NaN;
	private volatile double testError = Double.NaN;
	private volatile int outputsCompleted;
	private volatile int outputsFailed;
	/**
	 * The -1 sentinels mean "not reported yet", and describe omits these counts while they stay
	 * negative.
	 */
	private volatile int patternsLoaded = -1;
	private volatile int patternsRejected = -1;
	private volatile String rejectReasons;
	private volatile int clusters = -1;

	TrainingJob(IModel model, ModelConfigurator configurator, boolean saveWhenDone) {
		this.model = model;
		this.configurator = configurator;
		this.saveWhenDone = saveWhenDone;
	}

	/** The model this job trains. */
	IModel getModel() {
		return model;
	}

	/** The current lifecycle state. */
	public State getState() {
		return state;
	}

	/** True once the run is finished, whatever the outcome. */
	public boolean isFinished() {
		// SAVING is not a finished state, so a job still saving reports false here.
		return state == State.COMPLETED || state == State.FAILED || state == State.STOPPED;
	}

	/** Blocks until the run is finished or the timeout elapses. */
	public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
		// Returns false if the timeout elapses before run has ended.
		return done.await(timeout, unit);
	}

	void start() {
		startedAt = System.currentTimeMillis();
		lastProgressAt = startedAt;
		// A daemon thread does not keep the JVM alive, so a run still in progress at shutdown ends
		// with it.
		Thread thread = new Thread(this, "ModelTraining-" + model.getName());
		thread.setDaemon(true);
		thread.start();
	}

	/** Requests a stop, passing the abort flag on to the configurator. */
	void stop(boolean abort) {
		// The flag is set first, so run sees it as soon as train returns and chooses STOPPED over
		// COMPLETED or FAILED.
		stopRequested = true;
		configurator.stopTraining(model, abort);
	}

	@Override
	public void run() {
		boolean success = false;
		try {
			state = State.LOADING;
			success = configurator.train(model, this);
			// A stopped run is not saved, even if train reported success.
			if (success && saveWhenDone && !stopRequested) {
				state = State.SAVING;
				ModelService.save(model);
			}
			if (success) {
				state = stopRequested ? State.STOPPED : State.COMPLETED;
				// A message already set through errorInTraining is kept in place of the default
				// text.
				if (message == null) {
					message = stopRequested
							? "Training stopped by request; the model keeps the weights trained so far"
									+ (saveWhenDone ? "" : " but was not saved")
							: "Training completed" + (saveWhenDone ? " and the model was saved" : "");
				}
			} else {
				state = stopRequested ? State.STOPPED : State.FAILED;
				if (message == null) {
					message = stopRequested ? "Training aborted by request"
							: "Training did not succeed; see the application log";
				}
			}
		} catch (Throwable t) {
			// An exception always ends the run as FAILED, even after a stop request, and its text
			// replaces any earlier message.
			state = State.FAILED;
			message = t.getMessage() == null ? t.toString() : t.getMessage();
		} finally {
			endedAt = System.currentTimeMillis();
			// Released in finally, so await returns even when run throws.
			done.countDown();
		}
	}

	// ---- CompoundNeuralNetTrainingListener -----------------------------------------

	@Override
	public void trainingStarted(String modelOutputName) {
		state = State.TRAINING;
		currentOutput = modelOutputName;
		// The counters are reset for each output, so stale errors from the previous output never
		// show; NaN means none are reported yet.
		epoch = 0;
		trainError = Double.NaN;
		testError = Double.NaN;
		lastProgressAt = System.currentTimeMillis();
	}

	@Override
	public void trainCyclePerformed(long epoch, double trainError, double testError) {
		state = State.TRAINING;
		this.epoch = epoch;
		this.trainError = trainError;
		this.testError = testError;
		lastProgressAt = System.currentTimeMillis();
	}

	@Override
	public void trainingCompleted(String modelOutputName, boolean success) {
		if (success) {
			// Each model output is counted once, as either completed or failed.
			outputsCompleted++;
		} else {
			outputsFailed++;
		}
		lastProgressAt = System.currentTimeMillis();
	}

	@Override
	public void trainingCompleted(boolean success) {
		lastProgressAt = System.currentTimeMillis();
	}

	@Override
	public void errorInTraining(Throwable t) {
		if (t != null) {
			message = t.getMessage() == null ? t.toString() : t.getMessage();
		}
	}

	@Override
	public void patternsLoaded(PatternSet patterns, ReasonsCounter rejectCount) {
		if (patterns != null) {
			// Pattern counts from this callback take precedence, since clusteringCompleted fills
			// them only while they are still negative.
			patternsLoaded = patterns.getNumPatterns();
		}
		if (rejectCount != null) {
			patternsRejected = rejectCount.getNumRejected();
			if (rejectCount.getNumRejected() > 0) {
				rejectReasons = rejectCount.getTopReasons(3);
			}
		}
		lastProgressAt = System.currentTimeMillis();
	}

	@Override
	public void clusteringCompleted(ClusteringResult clusteringResult) {
		if (clusteringResult != null) {
			clusters = clusteringResult.numClusters;
			// Used only as a fallback when patternsLoaded never reported a count.
			if (patternsLoaded < 0) {
				patternsLoaded = clusteringResult.numPatternsOutput;
			}
			if (clusteringResult.rejectCount != null && patternsRejected < 0) {
				patternsRejected = clusteringResult.rejectCount.getNumRejected();
				if (patternsRejected > 0) {
					rejectReasons = clusteringResult.rejectCount.getTopReasons(3);
				}
			}
		}
		lastProgressAt = System.currentTimeMillis();
	}

	/**
	 * Builds the wire description of the job state.
	 */
	public Map<String, Object> describe() {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("model", model.getName());
		body.put("state", state.name().toLowerCase());
		body.put("finished", isFinished());
		if (message != null) {
			body.put("message", message);
		}
		body.put("startedAt", ModelService.iso(startedAt));
		// A positive end time means run has finished, so a fixed duration is reported instead of a
		// running elapsed time.
		if (endedAt > 0) {
			body.put("endedAt", ModelService.iso(endedAt));
			// For example, a start at 1000 ms and an end at 4500 ms give 3.5 seconds.
			body.put("durationSeconds", (endedAt - startedAt) / 1000.0);
		} else {
			body.put("elapsedSeconds", (System.currentTimeMillis() - startedAt) / 1000.0);
			body.put("lastProgressAt", ModelService.iso(lastProgressAt));
		}
		if (patternsLoaded >= 0) {
			body.put("patternsLoaded", patternsLoaded);
			body.put("patternsRejected", patternsRejected);
			if (rejectReasons != null) {
				body.put("rejectReasons", rejectReasons);
			}
		}
		if (clusters >= 0) {
			body.put("clusters", clusters);
		}
		// Live progress is shown only while the run is still in progress.
		if (currentOutput != null && !isFinished()) {
			Map<String, Object> progress = new LinkedHashMap<>();
			progress.put("output", currentOutput);
			progress.put("epoch", epoch);
			// NaN errors were not reported for the current output, so they are left out.
			if (!Double.isNaN(trainError)) {
				progress.put("trainError", trainError);
			}
			if (!Double.isNaN(testError)) {
				progress.put("testError", testError);
			}
			body.put("progress", progress);
		}
		body.put("outputsCompleted", outputsCompleted);
		if (outputsFailed > 0) {
			body.put("outputsFailed", outputsFailed);
		}
		if (isFinished()) {
			// The configurator is asked for results only after the run has finished; an empty
			// result map is omitted.
			Map<String, Object> result = configurator.describeTrainingResult(model);
			if (!result.isEmpty()) {
				body.put("result", result);
			}
		}
		return body;
	}
}
