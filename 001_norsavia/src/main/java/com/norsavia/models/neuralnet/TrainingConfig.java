/*
 * Holds the settings for one neural-network training run. These cover which data file to train
 * from, which part of it and what percentage to hold out for testing, the stopping rules by error
 * decrease, iteration count or time, batch options, learning rate and momentum, and job
 * identifiers. Instances are serializable value holders. The copy constructor duplicates every
 * field, and hasSameConfiguration compares only the fields that affect training. readResolve
 * repairs null or zero values after an object is deserialized.
 */
package com.norsavia.models.neuralnet;

import java.io.Serializable;

public class TrainingConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Allowed values for testFilePart, all in lower case; readResolve lowercases a deserialized
	 * value so that it can match these constants.
	 */
	public static final String TEST_FILE_PART_WHOLE = "whole";
	public static final String TEST_FILE_PART_EOF = "eof";
	public static final String TEST_FILE_PART_BOF = "bof";
	
    protected String trainDataFile = "";
    protected String testFilePart = TEST_FILE_PART_WHOLE; 
    /**
     * Stored as a whole-number percent (25 by default), not as a fraction.
     */
    protected int testDataPercent = 25;
    
    protected boolean genTrainer;
    
    /**
     * The flag turns on the auto-stop rule whose parameters are the next two fields; all three are
     * copied and compared together.
     */
    protected boolean autoStopIfErrorDecrease = true;
    protected double autoStopErrorDecrease = 0.005;
    protected int autoStopIterations = 50;
    protected int batchSize = 500;
    protected boolean batchTraining = true;
    protected int maxIterations = 50000;
    protected boolean limitTrainingTime = false;
    protected int maxTrainingTimeInMinutes = 0;
    protected boolean autoSaveAfterTraining = true;
    protected boolean reuseWeights = true;
    /**
     * A value of 0 read from a serialized stream is replaced by this same 5.0 default in
     * readResolve, so 0 cannot survive deserialization.
     */
    protected double testErrorLimitForReusedWeights = 5.0;
    protected double learningRate = 0.02;
    protected double momentum = 0.8;
    
    // job reference numbers
    protected int jobNumber;
    /**
     * jobTag and jobNumber are copied by the copy constructor but left out of
     * hasSameConfiguration, so two configurations for different jobs can still compare equal.
     */
    protected String jobTag = "";
    
    // for silencing log messages
    protected boolean suppressLogMessages = false;

	/**
	 * Leaves every field at its declared default.
	 */
	public TrainingConfig() {
		;
	}
	
	/**
	 * Copies every field of from, including the job and log-suppression fields. A null argument is
	 * tolerated and yields an object with default values, as the no-argument constructor does.
	 */
	public TrainingConfig(TrainingConfig from) {
		if (from == null) {
			return;
		}
		this.genTrainer = from.isGenTrainer();
		this.trainDataFile = from.getTrainDataFile();
		this.testFilePart = from.getTestFilePart();
		this.testDataPercent = from.getTestDataPercent();
		this.autoStopIfErrorDecrease = from.isAutoStopIfErrorDecrease();
		this.autoStopErrorDecrease = from.getAutoStopErrorDecrease();
		this.autoStopIterations = from.getAutoStopIterations();
		this.batchTraining = from.isBatchTraining();
		this.batchSize = from.getBatchSize();
		this.maxIterations = from.getMaxIterations();
		this.limitTrainingTime = from.isLimitTrainingTime();
		this.maxTrainingTimeInMinutes = from.getMaxTrainingTimeInMinutes();
		this.autoSaveAfterTraining = from.isAutoSaveAfterTraining();
		this.reuseWeights = from.isReuseWeights();
		this.testErrorLimitForReusedWeights = from.getTestErrorLimitForReusedWeights();
		this.momentum = from.getMomentum();
		this.learningRate = from.getLearningRate();
		this.jobTag = from.getJobTag();
		this.jobNumber = from.getJobNumber();
		this.suppressLogMessages = from.isSuppressLogMessages();
	}

	/**
	 * Returns true when every training-relevant field matches: the data file, test part and
	 * percent, auto-stop settings, batch settings, iteration and time limits, auto-save, weight
	 * reuse and its error limit, learning rate and momentum. genTrainer, jobNumber, jobTag and
	 * suppressLogMessages are not compared. Strings are compared with equals and doubles with ==,
	 * so this object's two string fields must be non-null and other must not be null.
	 */
	public boolean hasSameConfiguration(TrainingConfig other) {
		return (trainDataFile.equals(other.getTrainDataFile()) &&
				testFilePart.equals(other.getTestFilePart()) &&
				testDataPercent == other.getTestDataPercent() &&
				autoStopIfErrorDecrease == other.isAutoStopIfErrorDecrease() &&
				autoStopErrorDecrease == other.getAutoStopErrorDecrease() &&
				autoStopIterations == other.getAutoStopIterations() &&
				batchSize == other.getBatchSize() &&
				batchTraining == other.isBatchTraining() &&
				maxIterations == other.getMaxIterations() &&
				limitTrainingTime == other.isLimitTrainingTime() &&
				maxTrainingTimeInMinutes == other.getMaxTrainingTimeInMinutes() &&
				autoSaveAfterTraining == other.isAutoSaveAfterTraining() &&
				reuseWeights == other.isReuseWeights() &&
				testErrorLimitForReusedWeights == other.testErrorLimitForReusedWeights &&
				learningRate == other.getLearningRate() &&
				momentum == other.getMomentum()
				);
	}
	
	/**
	 * Java serialization calls this after reading an object, and returning this keeps the same
	 * instance once it is normalised. For example, a stream holding testFilePart "EOF" yields
	 * "eof", which equals TEST_FILE_PART_EOF, and a null value becomes "whole". Fields absent from
	 * the stream get JVM defaults such as false or 0 rather than the declared initial values, and
	 * only the three fields handled here are corrected.
	 */
	private Object readResolve() {
		if (trainDataFile == null) {
			trainDataFile = "";
		}
		if (testFilePart != null) {
			testFilePart = testFilePart.toLowerCase();
		} else {
			testFilePart = TEST_FILE_PART_WHOLE;
		}
		// Zero is treated as unset and restored to 5.0, the declared default.
		if (testErrorLimitForReusedWeights == 0) {
			testErrorLimitForReusedWeights = 5.0;
		}
		return this;
	}
	
	public String getTrainDataFile() {
		return trainDataFile;
	}
	public void setTrainDataFile(String trainDataFile) {
		this.trainDataFile = trainDataFile;
	}

	public String getTestFilePart() {
		return testFilePart;
	}

	public void setTestFilePart(String testFilePart) {
		this.testFilePart = testFilePart;
	}

	public int getTestDataPercent() {
		return testDataPercent;
	}

	public void setTestDataPercent(int testDataPercent) {
		this.testDataPercent = testDataPercent;
	}

	public boolean isAutoStopIfErrorDecrease() {
		return autoStopIfErrorDecrease;
	}

	public void setAutoStopIfErrorDecrease(boolean autoStopIfErrorDecrease) {
		this.autoStopIfErrorDecrease = autoStopIfErrorDecrease;
	}

	public double getAutoStopErrorDecrease() {
		return autoStopErrorDecrease;
	}

	public void setAutoStopErrorDecrease(double autoStopErrorDecrease) {
		this.autoStopErrorDecrease = autoStopErrorDecrease;
	}

	public int getAutoStopIterations() {
		return autoStopIterations;
	}

	public void setAutoStopIterations(int autoStopIterations) {
		this.autoStopIterations = autoStopIterations;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public boolean isBatchTraining() {
		return batchTraining;
	}

	public void setBatchTraining(boolean batchTraining) {
		this.batchTraining = batchTraining;
	}

	public int getMaxIterations() {
		return maxIterations;
	}

	public void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	public boolean isLimitTrainingTime() {
		return limitTrainingTime;
	}

	public void setLimitTrainingTime(boolean limitTrainingTime) {
		this.limitTrainingTime = limitTrainingTime;
	}

	public int getMaxTrainingTimeInMinutes() {
		return maxTrainingTimeInMinutes;
	}

	public void setMaxTrainingTimeInMinutes(int maxTrainingTimeInMinutes) {
		this.maxTrainingTimeInMinutes = maxTrainingTimeInMinutes;
	}

	public boolean isAutoSaveAfterTraining() {
		return autoSaveAfterTraining;
	}

	public void setAutoSaveAfterTraining(boolean autoSaveAfterTraining) {
		this.autoSaveAfterTraining = autoSaveAfterTraining;
	}

	public boolean isReuseWeights() {
		return reuseWeights;
	}

	public void setReuseWeights(boolean reuseWeights) {
		this.reuseWeights = reuseWeights;
	}

	public double getTestErrorLimitForReusedWeights() {
		return testErrorLimitForReusedWeights;
	}

	public void setTestErrorLimitForReusedWeights(double val) {
		testErrorLimitForReusedWeights = val;
	}

	public double getLearningRate() {
		return learningRate;
	}

	public void setLearningRate(double learningRate) {
		this.learningRate = learningRate;
	}

	public double getMomentum() {
		return momentum;
	}

	public void setMomentum(double momentum) {
		this.momentum = momentum;
	}

	public int getJobNumber() {
		return jobNumber;
	}

	public void setJobNumber(int jobNumber) {
		this.jobNumber = jobNumber;
	}

	public String getJobTag() {
		return jobTag;
	}

	public void setJobTag(String jobTag) {
		this.jobTag = jobTag;
	}

	public boolean isGenTrainer() {
		return genTrainer;
	}

	public void setGenTrainer(boolean genTrainer) {
		this.genTrainer = genTrainer;
	}
	
	public boolean isSuppressLogMessages() {
		return suppressLogMessages;
	}

	public void setSuppressLogMessages(boolean suppressLogMessages) {
		this.suppressLogMessages = suppressLogMessages;
	}

}
