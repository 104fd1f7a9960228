package com.norsavia.models.neuralnet.batchtrain;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Simple thread class used for an <b>instance</b> of actually training a loaded model
 */
public class TrainerThread extends Thread {

	/**
	 * Constructor initializing the properties of the different threads
	 * 
	 * @param jobQueue {@link BlockingQueue} of jobs to run
	 * @param logger {@link Logger} to use
	 */
	public TrainerThread(BlockingQueue<NeuralStructure> jobQueue, Logger logger) {
		this.jobQueue = jobQueue;
		this.logger = logger;
	}

	/**
	 * {@link BlockingQueue} of jobs waiting to be trained
	 */
	BlockingQueue<NeuralStructure> jobQueue;
	/**
	 * {@link Logger} reference used while training
	 */
	Logger logger;
	
	/**
	 * Not volatile, so a stop set from another thread is backed up by the interrupt that follows
	 * in interrupt().
	 */
	private boolean stopThread = false;
	@Override
	public void interrupt() {
		stopThread = true;
		super.interrupt();
	}

	@Override
	public void run() {
		NeuralStructure struct;
		try {
			// Run until stopped, interrupted or the queue is empty
			while (!stopThread && !jobQueue.isEmpty() && !Thread.interrupted()) {
				// get an item from the queue; another thread may have taken the last one since the check
				struct = jobQueue.poll(0, TimeUnit.MILLISECONDS);
				if (struct == null) {
					break;
				}
				try {
					struct.startTraining();
				} catch (Exception ex) {
					if (logger != null) {
						logger.error("Error training model neural structure {}", struct.name, ex);
					} else {
						System.err.println(ex.getMessage());
						ex.printStackTrace(System.err);
					}
				}
			}
		} catch (InterruptedException intEx) {
		}
	}

}
