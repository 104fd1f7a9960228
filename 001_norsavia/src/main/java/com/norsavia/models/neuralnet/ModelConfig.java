/*
 * Holds the settings of a neural network model: network type, hidden layer sizes, activation
 * functions, input and output normalization ranges, dropout, and a set of deprecated training
 * fields. A config is built empty, copied from another config, or filled from a NeuralNetModel,
 * where normalization types are inferred from the min bounds. getTrainingConfig moves several
 * deprecated training fields into a new TrainingConfig. Setting a normalization type overwrites
 * its min and max from the NeuralNetModel tables, so a custom bound must be set after the type.
 */
package com.norsavia.models.neuralnet;

import java.io.Serializable;
import java.util.Arrays;

public class ModelConfig
	implements Serializable
{
	
	private static final long serialVersionUID = -3402674744121683868L;
	
	protected int networkType = NeuralNetwork.REGULAR_NEURAL_NETWORK;
	/**
	 * Null until set or copied in; every path that assigns it stores a copy, so a caller's array
	 * is never held directly.
	 */
	protected int [] hiddenLayers;

	protected int hiddenActFunc = NeuralNetModel.LINEAR_ACTIVATION_FUNCTION;
	protected int outputActFunc = NeuralNetModel.LINEAR_ACTIVATION_FUNCTION;
	
	// Normalization of input and output
	protected int inputNormType = NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE;
	protected int outputNormType = NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE;
	/**
	 * The four bounds start at 0.0 and are not derived from the default types; only the type
	 * setters fill them from the tables.
	 */
	protected double inputNormMin;
	protected double inputNormMax;
	protected double outputNormMin;
	protected double outputNormMax;

	protected boolean useDropout = false;
	protected int inputDropout = 0;
	protected int hiddenDropout = 5;

	/**
	 * The deprecated fields are package-private; getTrainingConfig passes eight of them on, and
	 * the rest are only reachable through their accessors.
	 */
	@Deprecated
	boolean enableAutoStop = false;
	@Deprecated
	double autoStopAfterTestErrorReaches = 0;
	@Deprecated
	double maxError = 0;
	@Deprecated
	boolean autoStopIfErrorDecrease = false;
	@Deprecated
	double autoStopErrorDecrease = 0;
	@Deprecated
	int autoStopIterations = 0;
	@Deprecated
	int maxIterations = 0;
	@Deprecated
	double learningRate = 0.01;
	@Deprecated
	boolean adjustLearningRate = true;
	@Deprecated
	double minLearningRate = 0.0;
	@Deprecated
	double momentum = 0;
	@Deprecated
	int jobNumber = 0;
	@Deprecated
	String jobTag = "";
	
	public ModelConfig(){ }
	
	// Deep copy
	public ModelConfig( final ModelConfig config ){
		
		this.networkType = config.getNetworkType();
		this.hiddenActFunc = config.getHiddenActFunc();
		this.outputActFunc = config.getOutputActFunc();
		this.maxIterations = config.getMaxIterations();
		this.learningRate = config.getLearningRate();
		this.momentum = config.getMomentum();

		this.inputNormType = config.getInputNormType();
		// The min and max are copied from the source config, so bounds set by hand are kept.
		this.inputNormMin = config.getInputNormMin();
		this.inputNormMax = config.getInputNormMax();
		this.outputNormType = config.getOutputNormType();
		this.outputNormMin = config.getOutputNormMin();
		this.outputNormMax = config.getOutputNormMax();

        // A null source array leaves this one null instead of reaching Arrays.copyOf.
        if ( config.getHiddenLayers() != null ){
    		this.hiddenLayers = Arrays.copyOf( config.getHiddenLayers(), config.getHiddenLayers().length );
        }

        this.useDropout = config.isUseDropout();
        this.inputDropout = config.getInputDropout();
        this.hiddenDropout = config.getHiddenDropout();

        this.jobTag = config.getJobTag();
	}
	
	public ModelConfig( NeuralNetModel model ){
		
		this.networkType = model.getNetworkType();
		this.maxIterations = model.getMaxIteration();
		this.learningRate = model.getLearningRate();
		this.momentum = model.getMomentum();
		this.hiddenActFunc = model.getHiddenLayersActivationFunction();
		this.outputActFunc = model.getOutputActivationFunction();
		this.inputNormMin = model.getInputNormMin();
		this.inputNormMax = model.getInputNormMax();
		// A min of 0 maps to ZERO_TO_ONE and -1 to NEGATIVE_ONE_TO_ONE; any other min, e.g. 0.5,
		// keeps the field's default type while the bound itself is still copied.
		if ( inputNormMin == 0 ){
			this.inputNormType = NeuralNetModel.NORM_TYPE_ZERO_TO_ONE;
		}
		else if ( inputNormMin == -1 ){
			this.inputNormType = NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE;
		}
		this.outputNormMin = model.getOutputNormMin();
		this.outputNormMax = model.getOutputNormMax();
		if ( outputNormMin == 0 ){
			this.outputNormType = NeuralNetModel.NORM_TYPE_ZERO_TO_ONE;
		}
		else if ( outputNormMin == -1 ){
			this.outputNormType = NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE;
		}
		// The model must already have hidden layers; a null array here throws NullPointerException
		// when its length is read.
		this.hiddenLayers = Arrays.copyOf( model.getHiddenLayers(), model.getHiddenLayers().length );
	}
	
	/**
	 * A fresh TrainingConfig is built on each call from the stored deprecated fields, so later
	 * changes to it do not flow back here.
	 */
	public TrainingConfig getTrainingConfig(){
		
		TrainingConfig retval = new TrainingConfig();
		retval.setAutoStopIfErrorDecrease(autoStopIfErrorDecrease);
		retval.setAutoStopErrorDecrease( autoStopErrorDecrease );
		retval.setAutoStopIterations( autoStopIterations );
		retval.setMaxIterations(maxIterations);
		retval.setLearningRate(learningRate);
		retval.setMomentum(momentum);
		retval.setJobNumber(jobNumber);
		retval.setJobTag(jobTag);

		return retval;
	}

	/**
	 * The norm types are re-derived from this config's own current mins, not the model's; e.g. an
	 * inputNormMin of -1 sets NEGATIVE_ONE_TO_ONE, while 0.3 leaves the type unchanged.
	 */
	public void copyData(NeuralNetModel model){

		// Copy hidden layers from the model when they are set
		if ( model.getHiddenLayers() != null ){
			hiddenLayers = Arrays.copyOf( model.getHiddenLayers(), model.getHiddenLayers().length );
		}

		if ( inputNormMin == 0 ){
			inputNormType = NeuralNetModel.NORM_TYPE_ZERO_TO_ONE;
		}
		if ( inputNormMin == -1 ){
			inputNormType = NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE;
		}
		if ( outputNormMin == 0 ){
			outputNormType = NeuralNetModel.NORM_TYPE_ZERO_TO_ONE;
		}
		if ( outputNormMin == -1 ){
			outputNormType = NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE;
		}

	}
	
	/**
	 * Returning this makes deserialization hand back the object just read, with no replacement.
	 */
	private Object readResolve() {
		return this;
	}
	
	public int getNetworkType() {
		return networkType;
	}
	public void setNetworkType(int networkType) {
		this.networkType = networkType;
	}
	/**
	 * Returns the stored array itself, so a caller writing into it changes this config.
	 */
	public int [] getHiddenLayers() {
		return hiddenLayers;
	}
	public void setHiddenLayers(int [] hiddenLayers) {
		// The argument must not be null, since its length is read for the copy.
		this.hiddenLayers = Arrays.copyOf( hiddenLayers, hiddenLayers.length );
	}
	public int getInputNormType() {
		return inputNormType;
	}
	public void setInputNormType(int inputNormType) {
		this.inputNormType = inputNormType;
		
		// The type serves as an index into both tables, so it must lie within their length or an
		// ArrayIndexOutOfBoundsException is thrown; any custom bounds set earlier are replaced.
		this.inputNormMin = NeuralNetModel.NORMALIZATION_MINS[inputNormType];
		this.inputNormMax = NeuralNetModel.NORMALIZATION_MAXS[inputNormType];
		
	}
	public double getInputNormMin() {
		return inputNormMin;
	}
	public void setInputNormMin(double inputNormMin) {
		// Changes only the bound; the type keeps its value until copyData or the model constructor
		// derives it again.
		this.inputNormMin = inputNormMin;
	}
	public double getInputNormMax() {
		return inputNormMax;
	}
	public void setInputNormMax(double inputNormMax) {
		this.inputNormMax = inputNormMax;
	}
	public int getOutputNormType() {
		return outputNormType;
	}
	public void setOutputNormType(int outputNormType) {
		this.outputNormType = outputNormType;
		
		// Same table lookup as for input: the type must be a valid index, and earlier custom
		// output bounds are replaced.
		this.outputNormMin = NeuralNetModel.NORMALIZATION_MINS[outputNormType];
		this.outputNormMax = NeuralNetModel.NORMALIZATION_MAXS[outputNormType];
		
	}
	public double getOutputNormMin() {
		return outputNormMin;
	}
	public void setOutputNormMin(double outputNormMin) {
		// As with the input bound, the output type is not updated to match a hand-set minimum.
		this.outputNormMin = outputNormMin;
	}
	public double getOutputNormMax() {
		return outputNormMax;
	}
	public void setOutputNormMax(double outputNormMax) {
		this.outputNormMax = outputNormMax;
	}
	public int getHiddenActFunc() {
		return hiddenActFunc;
	}
	public void setHiddenActFunc(int hiddenActFunc) {
		this.hiddenActFunc = hiddenActFunc;
	}
	public int getOutputActFunc() {
		return outputActFunc;
	}
	public void setOutputActFunc(int outputActFunc) {
		this.outputActFunc = outputActFunc;
	}
	public boolean isUseDropout() {
		return useDropout;
	}
	public void setUseDropout(boolean useDropout) {
		this.useDropout = useDropout;
	}
	public int getInputDropout() {
		return inputDropout;
	}
	public void setInputDropout(int inputDropout) {
		this.inputDropout = inputDropout;
	}
	public int getHiddenDropout() {
		return hiddenDropout;
	}
	public void setHiddenDropout(int hiddenDropout) {
		this.hiddenDropout = hiddenDropout;
	}

		/**
		 * Plain accessors for the deprecated fields; they neither validate nor derive any value.
		 */
		@Deprecated
		public int getJobNumber() {
			return jobNumber;
		}
		@Deprecated
		public void setJobNumber(int jobNumber) {
			this.jobNumber = jobNumber;
		}
		@Deprecated
		public String getJobTag() {
			return jobTag;
		}
		@Deprecated
		public void setJobTag(String jobTag) {
			this.jobTag = jobTag;
		}

		@Deprecated
		public double getAutoStopAfterTestErrorReaches() {
			return autoStopAfterTestErrorReaches;
		}
		@Deprecated
		public void setAutoStopAfterTestErrorReaches(
				double autoStopAfterTestErrorReaches) {
			this.autoStopAfterTestErrorReaches = autoStopAfterTestErrorReaches;
		}

		@Deprecated
		public int getMaxIterations() {
			return maxIterations;
		}
		@Deprecated
		public void setMaxIterations(int maxIterations) {
			this.maxIterations = maxIterations;
		}
		@Deprecated
		public int getAutoStopIterations() {
			return autoStopIterations;
		}
		@Deprecated
		public void setAutoStopIterations(int autoStopIterations) {
			this.autoStopIterations = autoStopIterations;
		}
		@Deprecated
		public boolean isAdjustLearningRate() {
			return adjustLearningRate;
		}
		@Deprecated
		public void setAdjustLearningRate(boolean adjustLearningRate) {
			this.adjustLearningRate = adjustLearningRate;
		}
		@Deprecated
		public boolean getEnableAutoStop() {
			return enableAutoStop;
		}
		@Deprecated
		public void setEnableAutoStop(boolean enableAutoStop) {
			this.enableAutoStop = enableAutoStop;
		}
		@Deprecated
		public boolean isAutoStopIfErrorDecrease() {
			return autoStopIfErrorDecrease;
		}
		@Deprecated
		public void setAutoStopIfErrorDecrease(boolean autoStopIfErrorDecrease) {
			this.autoStopIfErrorDecrease = autoStopIfErrorDecrease;
		}
		@Deprecated
		public double getLearningRate() {
			return learningRate;
		}
		@Deprecated
		public void setLearningRate(double learningRate) {
			this.learningRate = learningRate;
		}
		@Deprecated
		public double getMinLearningRate() {
			return minLearningRate;
		}
		@Deprecated
		public void setMinLearningRate(double minLearningRate) {
			this.minLearningRate = minLearningRate;
		}
		@Deprecated
		public double getMomentum() {
			return momentum;
		}
		@Deprecated
		public void setMomentum(double momentum) {
			this.momentum = momentum;
		}
		@Deprecated
		public double getMaxError() {
			return maxError;
		}
		@Deprecated
		public void setMaxError(double maxError) {
			this.maxError = maxError;
		}
		@Deprecated
		public double getAutoStopErrorDecrease() {
			return autoStopErrorDecrease;
		}
		@Deprecated
		public void setAutoStopErrorDecrease(double autoStopErrorDecrease) {
			this.autoStopErrorDecrease = autoStopErrorDecrease;
		}
	
}
