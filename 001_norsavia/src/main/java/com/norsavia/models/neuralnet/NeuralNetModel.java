package com.norsavia.models.neuralnet;

import com.norsavia.common.DoubleRange;
import com.norsavia.common.NormalizationParams;
import com.norsavia.common.PatternSet;
import com.norsavia.models.AbstractNNetModel;
import com.norsavia.models.ModelFile;
import com.norsavia.models.neuralnet.batchtrain.BatchTrainConfiguration;
import com.norsavia.models.neuralnet.batchtrain.NeuralStructure;
import com.norsavia.models.ui.AbstractModelEditor;
import com.norsavia.models.utils.PatternSetLoader;
import com.norsavia.models.utils.PatternSetNormalization;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.LoadedPatternSet;
import com.norsavia.utils.ReasonsCounter;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;

/**
 * \brief Implementation of neural net model - essentially a wrapper to a vector
 * of NeuralNetwork. Each NeuralNetwork corresponds to an output dimension, and
 * learns the relationship between the input dimensions and one, and only one
 * output.
 *
 * <p>
 * Input and output data is automatically normalized according to the
 * configured normalization type. This is done automatically within this class,
 * so the use of NNODE need not concern itself about this, since
 * denormalization will always happen back to the original ranges.</p>
 *
 * <p> Normalization is based on the minimum and maximum of each Run-Time
 * Input/Output data {@link DoubleRange}, so <b>the training data should span
 * the entirety of the range of possible input data expected</b>. For example,
 * if the training data for an input value only covers the range of data used by
 * that input from 0 to 10, but when it is actually used, an input value of 100
 * is encountered, the normalized input will fall outside the trained range. To
 * guard against this, set the maximum value for this input to a value that is
 * greater than all expected input data.
 *
 * <p>
 * The above rule applies similarly to output normalization. The trained net
 * will logically be limited to return values within the normalized range for
 * that output, which when de-normalized, could throw off the final output value
 * and could lead to undesired results. Again, the same method to resolve this
 * issue applies - set the expected output max and min to a little more than
 * expected.
 */
public class NeuralNetModel extends AbstractNNetModel implements Serializable, Runnable {

    private static final long serialVersionUID = 1L;
    /**
     * Normalization range specifier for ranges between -1 and 1.
     */
    public static final int NORM_TYPE_NEGATIVE_ONE_TO_ONE = 0;
    /**
     * Normalization range specifier for ranges between 0 and 1.
     */
    public static final int NORM_TYPE_ZERO_TO_ONE = 1;

    /**
     * Normalization range specifier for mean and covariance equalization type
     * normalizations
     */
    public static final int NORM_TYPE_COVARIANCE_EQUALIZATION = 2;

    /**
     * Convenience array to provide all possible normalization range type String
     * representations
     */
    public static final String NORMALIZATION_OPTION_STRINGS[] = {"-1 to 1", "0 to 1", "Covariance Equalization"};

    /**
     * Array of minimum values corresponding to
     * {@link #NORMALIZATION_OPTION_STRINGS}
     */
    public static final double NORMALIZATION_MINS[] = {-1, 0, -999999};
    /**
     * Array of maximum values corresponding to
     * {@link #NORMALIZATION_OPTION_STRINGS}
     */
    public static final double NORMALIZATION_MAXS[] = {1, 1, 999999};

    /**
     * Given the index of the normalization type within
     * {@link #NORMALIZATION_OPTION_STRINGS}, gets the corresponding NET minimum
     * value.
     *
     * @param normalizationType
     * @return The neural network training minimum value, as in
     * {@link #NORMALIZATION_MINS}
     */
    public static double getNormalizationMin(int normalizationType) {
        // Returns -1 only for the -1..1 type; every other type, covariance included, maps to 0 and
        // not the NORMALIZATION_MINS entry.
        if (normalizationType == NORM_TYPE_NEGATIVE_ONE_TO_ONE) {
            return -1;
        }

        return 0;
    }

    /**
     * Given the index of the normalization type within
     * {@link #NORMALIZATION_OPTION_STRINGS}, gets the corresponding NET maximum
     * value.
     *
     * @param normalizationType
     * @return The neural network training maximum value, as in
     * {@link #NORMALIZATION_MAXS}
     */
    public static double getNormalizationMax(int normalizationType) {
        // Always 1 regardless of type, even for covariance where NORMALIZATION_MAXS holds a wider
        // value.
        return 1;
    }

    /**
     * Given a selected minimum value, gets the corresponding normalization type
     * based on {@link #NORMALIZATION_OPTION_STRINGS}
     *
     * @param normMin
     * @return
     */
    public static int getNormalizationType(double normMin) {
        // Any negative minimum maps to the -1..1 type; zero or above maps to 0..1. Covariance is
        // never returned.
        if (normMin < 0) {
            return NORM_TYPE_NEGATIVE_ONE_TO_ONE;
        }

        return NORM_TYPE_ZERO_TO_ONE;
    }

    /**
     * Given the single character activation type specifier, returns the
     * {@link #ACTIVATION_FUNCTION_CHARS} index of that character.
     *
     * @param actType
     * @return
     */
    public static int getActivationIndex(char actType) {
        int index = 0;

        // With duplicate characters the last match wins; an unknown character falls back to index
        // 0.
        for (int i = 0; i < ACTIVATION_FUNCTION_CHARS.length; i++) {
            if (ACTIVATION_FUNCTION_CHARS[i] == actType) {
                index = i;
            }
        }

        return index;
    }

    public static int LINEAR_ACTIVATION_FUNCTION = 0;
    public static int TANH_ACTIVATION_FUNCTION = 1;
    public static int SIGMOID_ACTIVATION_FUNCTION = 2;
    public static int GAUSSIAN_ACTIVATION_FUNCTION = 3;
    public static int RECTIFIED_LINEAR_ACTIVATION_FUNCTION = 4;
    public static int SOFTSIGN_ACTIVATION_FUNCTION = 5;

    public static char ACTIVATION_FUNCTION_CHARS[] = {'l', 't', 'g', 'G', 'R', 'S'};

    public static String ACTIVATION_FUNCTION_STRINGS[] = {"Linear", "Tanh", "Sigmoidal", "Gaussian", "Rectified Linear",
        "SoftSign"};

    /**
     * Indexed like ACTIVATION_FUNCTION_CHARS, one value per activation function.
     */
    public static int ACTIVATION_FUNCTION_NORMALIZATIONS[] = {-1, 0, 1, 1, -1, 0};

    protected ModelConfig modelConfig;

    /**
     * Gets the training configuration object, which has getter/setter
     * conveninece methods for all training parameter data.
     *
     * @return The {@link TrainingConfig} for this object
     */
    public TrainingConfig getTrainingConfig() {
        return trainingConfig;
    }

    protected TrainingConfig trainingConfig;

    /**
     * Gets all of the {@link NeuralNetwork} objects encapsulated as individual
     * models for each to-be-learned output.
     *
     * @return
     */
    public NeuralNetwork[] getOutputNetworks() {
        return outputNetworks;
    }

    /**
     * Sets the {@link NeuralNetwork} objects to be encapsulated as individual
     * models for each to-be-learned output.
     *
     * @param outputNetworks
     */
    public void setOutputNetworks(NeuralNetwork[] outputNetworks) {
        this.outputNetworks = outputNetworks;
    }

    /**
     * Gets the element at a certain index of the array of
     * {@link NeuralNetwork} objects encapsulated as individual models for each
     * to-be-learned output.
     *
     * @param index
     * @return
     */
    public NeuralNetwork getOutputNetworks(int index) {
        return outputNetworks[index];
    }

    /**
     * Sets the element at a certain index of the array of
     * {@link NeuralNetwork} objects encapsulated as individual models for each
     * to-be-learned output.
     *
     * @param index
     * @param newOutputNetworks
     */
    public void setOutputNetworks(int index, NeuralNetwork newOutputNetworks) {
        outputNetworks[index] = newOutputNetworks;
    }

    /**
     * Gets the array of run-time input ranges, one for each input.
     *
     * @return
     */
    public DoubleRange[] getInputRanges() {
        return inputRanges;
    }

    /**
     * Sets the array of run-time input ranges, one for each input.
     *
     * @param inputRanges
     */
    public void setInputRanges(DoubleRange[] inputRanges) {
        this.inputRanges = inputRanges;
    }

    /**
     * Logs the minimum and maximum of every input and output.
     */
    public void printRanges() {
        String output = "";
        int ind = 0;
        for (double min : inputMins) {
            output += "\nmin: " + min + "  max: " + inputMaxs[ind++];
        }

        ind = 0;
        for (double min : outputMins) {
            output += "\nmin: " + min + "  max: " + outputMaxs[ind++];
        }

        GriffinLogger.info(output);
    }

    /**
     * Gets the run-time input range at a certain index.
     *
     * @param index
     * @return
     */
    public DoubleRange getInputRanges(int index) {
        return inputRanges[index];
    }

    /**
     * Sets the run-time input range at a certain index.
     *
     * @param index
     * @param newInputRanges
     */
    public void setInputRanges(int index, DoubleRange newInputRanges) {
        inputRanges[index] = newInputRanges;
    }

    /**
     * Gets the array of run-time output ranges, expected to be the same length
     * as the array of to-be-trained outputs.
     *
     * @return
     */
    public DoubleRange[] getOutputRanges() {
        return outputRanges;
    }

    /**
     * Sets the array of run-time output ranges, expected to be the same length
     * as the array of to-be-trained outputs.
     *
     * @param outputRanges
     */
    public void setOutputRanges(DoubleRange[] outputRanges) {
        this.outputRanges = outputRanges;
    }

    /**
     * Gets the run-time output range at a certain index.
     *
     * @param index
     * @return The {@link DoubleRange} at <b>index</b>.
     */
    public DoubleRange getOutputRanges(int index) {
        return outputRanges[index];
    }

    /**
     * Sets the run-time output range at a certain index.
     *
     * @param index
     * @param newOutputRanges
     */
    public void setOutputRanges(int index, DoubleRange newOutputRanges) {
        outputRanges[index] = newOutputRanges;
    }

    @Deprecated
    protected String trainingDataFile = "";

    @Deprecated
    public String getTrainingDataFile() {
        return trainingDataFile;
    }

    @Deprecated
    public void setTrainingDataFile(String trainingDataFile) {
        this.trainingDataFile = trainingDataFile;
    }

    @Deprecated
    protected String validationDataFile = "";

    @Deprecated
    public String getValidationDataFile() {
        return validationDataFile;
    }

    @Deprecated
    public void setTestDataFile(String validationDataFile) {
        this.validationDataFile = validationDataFile;
    }

    /**
     * Percentage of training set data used for test set
     */
    @Deprecated
    protected int testDataPercent = 25;

    @Deprecated
    public int getTestDataPercent() {
        return testDataPercent;
    }

    @Deprecated
    public void setTestDataPercent(int testDataPercent) {
        this.testDataPercent = testDataPercent;
    }

    /**
     * Mark true if users selects loading a separate test file
     */
    @Deprecated
    protected boolean useTestDataFile = false;

    @Deprecated
    public boolean isUseTestDataFile() {
        return useTestDataFile;
    }

    @Deprecated
    public void setUseTestDataFile(boolean useTestDataFile) {
        this.useTestDataFile = useTestDataFile;
    }

    /**
     * learning rate to be used for training
     */
    @Deprecated
    protected double learningRate = 0.01;

    @Deprecated
    public double getLearningRate() {
        return learningRate;
    }

    @Deprecated
    public void setLearningRate(double learningRate) {
        this.learningRate = learningRate;
    }

    /**
     * momentum to be used for training
     */
    @Deprecated
    protected double momentum = 0.8;

    @Deprecated
    public double getMomentum() {
        return momentum;
    }

    @Deprecated
    public void setMomentum(double momentum) {
        this.momentum = momentum;
    }

    /**
     * Reuse weights from a previous run as a starting point for this training.
     */
    @Deprecated
    protected boolean reuseWeightsForTraining = true;

    @Deprecated
    public boolean isReuseWeightsForTraining() {
        return reuseWeightsForTraining;
    }

    @Deprecated
    public void setReuseWeightsForTraining(boolean reuseWeightsForTraining) {
        this.reuseWeightsForTraining = reuseWeightsForTraining;
    }

    @Deprecated
    protected boolean autoSaveAfterTraining = true;

    @Deprecated
    public boolean isAutoSaveAfterTraining() {
        return autoSaveAfterTraining;
    }

    @Deprecated
    public void setAutoSaveAfterTraining(boolean autoSaveAfterTraining) {
        this.autoSaveAfterTraining = autoSaveAfterTraining;
    }

    @Deprecated
    protected double maxError = 0.0001;

    @Deprecated
    protected int maxInteration = 10000;

    @Deprecated
    public int getMaxIteration() {
        return maxInteration;
    }

    @Deprecated
    public void setMaxIteration(int maxIteration) {
        this.maxInteration = maxIteration;
    }

    @Deprecated
    protected boolean enableAutoStop = false;

    @Deprecated
    public boolean isEnableAutoStop() {
        return enableAutoStop;
    }

    @Deprecated
    public void setEnableAutoStop(boolean enableAutoStop) {
        this.enableAutoStop = enableAutoStop;
    }

    @Deprecated
    protected double autoStopAfterTestErrorReaches = 0.02;

    @Deprecated
    public double getAutoStopAfterTestErrorReaches() {
        return autoStopAfterTestErrorReaches;
    }

    @Deprecated
    public void setAutoStopAfterTestErrorReaches(double autoStopAfterTestErrorReaches) {
        this.autoStopAfterTestErrorReaches = autoStopAfterTestErrorReaches;
    }

    @Deprecated
    protected int networkType = 0;

    @Deprecated
    double inputNormMin;
    @Deprecated
    double inputNormMax;
    @Deprecated
    double outputNormMin;
    @Deprecated
    double outputNormMax;

    @Deprecated
    protected int hiddenLayers[];

    @Deprecated
    public int getNetworkType() {
        return networkType;
    }

    @Deprecated
    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    @Deprecated
    public double getInputNormMin() {
        return inputNormMin;
    }

    @Deprecated
    public void setInputNormMin(double inputNormMin) {
        this.inputNormMin = inputNormMin;
    }

    @Deprecated
    public double getInputNormMax() {
        return inputNormMax;
    }

    @Deprecated
    public void setInputNormMax(double inputNormMax) {
        this.inputNormMax = inputNormMax;
    }

    @Deprecated
    public double getOutputNormMin() {
        return outputNormMin;
    }

    @Deprecated
    public void setOutputNormMin(double outputNormMin) {
        this.outputNormMin = outputNormMin;
    }

    @Deprecated
    public double getOutputNormMax() {
        return outputNormMax;
    }

    @Deprecated
    public void setOutputNormMax(double outputNormMax) {
        this.outputNormMax = outputNormMax;
    }

    @Deprecated
    public int[] getHiddenLayers() {
        return hiddenLayers;
    }

    @Deprecated
    public void setHiddenLayers(int[] hiddenLayers) {
        this.hiddenLayers = hiddenLayers;
    }

    @Deprecated
    protected int outputActivationFunction = LINEAR_ACTIVATION_FUNCTION;

    @Deprecated
    public int getOutputActivationFunction() {
        return outputActivationFunction;
    }

    @Deprecated
    public void setOutputActivationFunction(int outputActivationFunction) {
        this.outputActivationFunction = outputActivationFunction;
    }

    @Deprecated
    protected int hiddenLayersActivationFunction = LINEAR_ACTIVATION_FUNCTION;

    @Deprecated
    public int getHiddenLayersActivationFunction() {
        return hiddenLayersActivationFunction;
    }

    @Deprecated
    public void setHiddenLayersActivationFunction(int hiddenLayersActivationFunction) {
        this.hiddenLayersActivationFunction = hiddenLayersActivationFunction;
    }

    @Override
    public Class getModelType() {
        return this.getClass();
    }

    /**
     * The array of run-time input ranges, one for each input.
     */
    protected DoubleRange[] inputRanges;
    /**
     * The array of run-time output ranges, expected to be the same length as
     * the array of to-be-trained outputs.
     */
    protected DoubleRange[] outputRanges;

    @Deprecated
    protected boolean enableFunctionalLinks = false;

    @Deprecated
    public boolean isEnableFunctionalLinks() {
        return enableFunctionalLinks;
    }

    @Deprecated
    public void setEnableFunctionalLinks(boolean enableFunctionalLinks) {
        this.enableFunctionalLinks = enableFunctionalLinks;
    }

    @Deprecated
    protected NeuralStructure batchTrainStructures[];

    protected BatchTrainConfiguration batchTrainConfiguration;

    @Deprecated
    public NeuralStructure[] getBatchTrainStructures() {
        return batchTrainStructures;
    }

    @Deprecated
    public void setBatchTrainStructures(NeuralStructure[] batchTrainStructures) {
        this.batchTrainStructures = batchTrainStructures;
    }

    @Deprecated
    public NeuralStructure getBatchTrainStructures(int index) {
        return batchTrainStructures[index];
    }

    @Deprecated
    public void setBatchTrainStructures(int index, NeuralStructure newBatchTrainStructures) {
        batchTrainStructures[index] = newBatchTrainStructures;
    }

    public BatchTrainConfiguration getBatchTrainConfiguration() {
        return batchTrainConfiguration;
    }

    public void setBatchTrainConfiguration(BatchTrainConfiguration batchTrainConfiguration) {
        this.batchTrainConfiguration = batchTrainConfiguration;
    }

    /**
     * The {@link NeuralNetwork} objects used to calculate values, one per output
     */
    protected NeuralNetwork[] outputNetworks;

    public NeuralNetModel() {
        modelConfig = new ModelConfig();
        trainingConfig = new TrainingConfig();

        currentlyTrainedOutputIndex = -1;
    }

    public NeuralNetModel(NeuralNetModel from) {
        this(from, false);
    }
    
    public NeuralNetModel(NeuralNetModel from, boolean copyOnlyConfiguration) {
        super(from);

        copyFrom(from, copyOnlyConfiguration);
    }
    
    /**
     * Deep copy implementation.
     *
     * @param from The source object
     */
    public void copyFrom(NeuralNetModel from, boolean copyOnlyConfiguration) {
        this.name = from.getName();

        modelConfig = new ModelConfig(from.getModelConfig());
        trainingConfig = new TrainingConfig(from.getTrainingConfig());

        // The copy is never mid-training, even if the source is.
        currentlyTrainedOutputIndex = -1;

        this.inputRanges = DoubleRange.copyOf(from.inputRanges);
        this.outputRanges = DoubleRange.copyOf(from.outputRanges);

        // The name, min and max arrays are assumed non-null on the source. Means, normalizations
        // and normalized ranges may be null and are then left as they already were on this object.
        this.inputNames = Arrays.copyOf(from.getInputNames(), from.getInputNames().length);
        this.inputMins = Arrays.copyOf(from.getInputMins(), from.getInputMins().length);
        this.inputMaxs = Arrays.copyOf(from.getInputMaxs(), from.getInputMaxs().length);
        if (from.getInputMeans() != null) {
            this.inputMeans = Arrays.copyOf(from.getInputMeans(), from.getInputMeans().length);
        }
        if (from.getInputNormalization() != null) {
            this.inputNormalization = Arrays.copyOf(from.getInputNormalization(), from.getInputNormalization().length);
        }

        this.outputNames = Arrays.copyOf(from.getOutputNames(), from.getOutputNames().length);
        this.outputMins = Arrays.copyOf(from.getOutputMins(), from.getOutputMins().length);
        this.outputMaxs = Arrays.copyOf(from.getOutputMaxs(), from.getOutputMaxs().length);
        if (from.getOutputMeans() != null) {
            this.outputMeans = Arrays.copyOf(from.getOutputMeans(), from.getOutputMeans().length);
        }
        if (from.getOutputNormalization() != null) {
            this.outputNormalization = Arrays.copyOf(from.getOutputNormalization(), from.getOutputNormalization().length);
        }
        if (from.getOutputNormalizedRanges() != null) {
            this.outputNormalizedRanges = new DoubleRange[from.getOutputNormalizedRanges().length];
            for (int i = 0; i < this.outputNormalizedRanges.length; i++) {
                this.outputNormalizedRanges[i] = new DoubleRange(from.getOutputNormalizedRanges()[i]);
            }
        }
        
        // With configuration-only copying the networks are not copied, so the copy cannot consult
        // until it is trained.
        if (!copyOnlyConfiguration) {
            this.outputNetworks = NeuralNetwork.copyOf(from.outputNetworks);
        }
    }

    /**
     * {@inheritDoc }
     *
     * <p>
     * This implementation adds NeuralNetModel specific initialization steps.
     * It configures two hidden layers, each with as many nodes as the number
     * of inputs plus the square root of the number of inputs (rounded down),
     * discards any previously trained output networks and, if no training data
     * file is configured yet, uses <b>ioDataFile</b> as training data file.
     *
     * @param inputNames New Input names
     * @param outputNames New Output names
     * @param inputMins New Input minimums
     * @param inputMaxs New Input maximums
     * @param outputMins New Output minimums
     * @param outputMaxs New Output maximums
     * @param ioDataFile Data file, may be null
     */
    @Override
    public void initialize(String inputNames[],
            String outputNames[],
            double inputMins[],
            double inputMaxs[],
            double outputMins[],
            double outputMaxs[],
            File ioDataFile) {
        super.initialize(inputNames, outputNames, inputMins, inputMaxs, outputMins, outputMaxs, ioDataFile);

        // Two hidden layers of inputs + floor(sqrt(inputs)) nodes each. With 10 inputs that is 10
        // + 3 = 13 nodes per layer.
        int numNodes = inputNames.length + (int) Math.floor(Math.sqrt(inputNames.length));

        modelConfig.setHiddenLayers(new int[2]);

        for (int i = 0; i < modelConfig.getHiddenLayers().length; i++) {
            modelConfig.getHiddenLayers()[i] = numNodes;
        }

        // Dropping the networks makes consult throw until training runs again, since the input and
        // output shape may have changed.
        outputNetworks = null;

        // An existing training file path is kept; blank or whitespace counts as unset.
        if (ioDataFile != null && (trainingConfig.getTrainDataFile() == null || trainingConfig.getTrainDataFile().trim().equals(""))) {
            trainingConfig.setTrainDataFile(ioDataFile.getAbsolutePath());
        }
    }

    /**
     * Serialization hook that upgrades files built before modelConfig and trainingConfig existed,
     * filling them from the deprecated fields. The training index is transient, so it is reset
     * here.
     */
    public Object readResolve() {
        this.currentlyTrainedOutputIndex = -1;

        // convert the deprecated batch train structures of older files
        if (batchTrainConfiguration == null && batchTrainStructures != null) {
            batchTrainConfiguration = new BatchTrainConfiguration(this, batchTrainStructures);
        }

        if (modelConfig == null) {
            modelConfig = new ModelConfig(this);

        } else if (this.modelConfig.getHiddenLayers() == null) {
            modelConfig.copyData(this);
        }

        if (this.trainingConfig == null) {
            // The training config comes from the model config first, then the deprecated per-model
            // fields override it so older files keep their settings.
            this.trainingConfig = modelConfig.getTrainingConfig();
            this.trainingConfig.setReuseWeights(this.reuseWeightsForTraining);
            this.trainingConfig.setAutoSaveAfterTraining(this.autoSaveAfterTraining);
            this.trainingConfig.setTrainDataFile(this.trainingDataFile);
            this.trainingConfig.setTestDataPercent(this.testDataPercent);
            this.trainingConfig.setJobTag(this.name);
        }

        return this;
    }

    /**
     * Normalizes the run-time input values according to the configured input
     * normalization type.
     *
     * @param inputValues
     * @return
     */
    private double[] normalizeInput(double inputValues[]) {
        double result[] = new double[inputValues.length];

        switch (modelConfig.getInputNormType()) {
            case NORM_TYPE_NEGATIVE_ONE_TO_ONE:
            case NORM_TYPE_ZERO_TO_ONE:
                for (int i = 0; i < inputValues.length; i++) {
                    result[i] = DoubleMath.Normalize(inputValues[i],
                            inputRanges[i].getMin(),
                            inputRanges[i].getMax(), modelConfig.getInputNormMin(), modelConfig.getInputNormMax());
                }
                break;
            case NORM_TYPE_COVARIANCE_EQUALIZATION:
                for (int i = 0; i < inputValues.length; i++) {
                    // Covariance mode ignores the run-time ranges and uses per-input mean and
                    // scale, which must be set through copyNormalizationParams first.
                    result[i] = (inputValues[i] - inputMeans[i]) / inputNormalization[i];
                }
                break;
            // An unknown type logs an error and returns all zeros, so the networks are fed zeros
            // without any exception.
            default:
                GriffinLogger.error("normalization type " + modelConfig.getInputNormType() + " not known");
                break;
        }

        return result;
    }

    /**
     * converts back from the normalized output to the runtime output values
     *
     * @param outputVal
     * @param ind
     * @return
     */
    private double deNormalizeOutput(double outputVal, int ind) {
        // -999999 matches the covariance entry in NORMALIZATION_MINS and is what comes back for an
        // unknown type.
        double ret = -999999;
        switch (modelConfig.getOutputNormType()) {
            case NORM_TYPE_NEGATIVE_ONE_TO_ONE:
            case NORM_TYPE_ZERO_TO_ONE:
                // The same Normalize call as for inputs, with source and target ranges swapped,
                // maps the net range back to the run-time output range.
                ret = DoubleMath.Normalize(outputVal, modelConfig.getOutputNormMin(), 
                        modelConfig.getOutputNormMax(), outputRanges[ind].getMin(), outputRanges[ind].getMax());
                break;
            case NORM_TYPE_COVARIANCE_EQUALIZATION:
                ret = (outputVal * outputNormalization[ind]) + outputMeans[ind];
                break;
            default:
                GriffinLogger.error("normalization type " + modelConfig.getInputNormType() + " unknown");
                ret = -999999;
                break;
        }

        return ret;
    }

    /**
     * Normalizes the inputs, feeds them through each output network and
     * returns the de-normalized outputs.
     *
     * @param inputs
     * @param logger
     * @return
     * @throws Exception if the net is not trained or the input dimension
     * doesn't match
     */
    @Override
    public double[] consult(double inputs[], Logger logger) throws Exception {
        if (outputNetworks == null) {
            String errMsg = "Neural Net " + name + " not yet trained.";
            logger.fatal(errMsg);
            throw new Exception(errMsg);
        }

        // Only the input count is checked; values outside the run-time range are still accepted
        // and normalize outside the trained range.
        if (inputs.length != inputRanges.length) {
            String errMsg = "Consult input dimension(" + inputs.length + ") doesn't match neural net input dimension(" + inputRanges.length + ").";
            logger.error(errMsg);
            throw new Exception(errMsg);
        }

        double inputPattern[] = normalizeInput(inputs);

        double outputs[] = new double[outputRanges.length];
        // Each network returns a one-element array, matching the single output node set in
        // setupTraining.
        for (int i = 0; i < outputRanges.length; i++) {
            double outputPattern[] = outputNetworks[i].Output(inputPattern);
            outputs[i] = deNormalizeOutput(outputPattern[0], i);
        }

        return outputs;
    }

    /**
     * Only non-null parameters replace the current ones, so values for a normalization mode that
     * was not computed stay as they are.
     */
    public void copyNormalizationParams(PatternSet patternSet) {
        NormalizationParams p = patternSet.getNormalizationParams();

        if (p.getInputCovarMeans() != null) {
            setInputMeans(p.getInputCovarMeans());
        }

        if (p.getInputCovarNorms() != null) {
            setInputNormalization(p.getInputCovarNorms());
        }

        if (p.getOutputCovarMeans() != null) {
            setOutputMeans(p.getOutputCovarMeans());
        }

        if (p.getOutputCovarNorms() != null) {
            setOutputNormalization(p.getOutputCovarNorms());
        }

        if (p.getOutputNormalizedRanges() != null) {
            setOutputNormalizedRanges(p.getOutputNormalizedRanges());
        }
    }

    @Override
    public AbstractModelEditor getModelEditor() {
        return new NeuralNetModelEditor(this);
    }

    public double[] getTrainErrors() {
        // Sized by the output count; every output network must already exist or this throws.
        double retval[] = new double[outputMaxs.length];

        for (int i = 0; i < retval.length; i++) {
            retval[i] = outputNetworks[i].getTrainError();
        }

        return retval;
    }

    public double getTrainError(int outputIndex) {
        return outputNetworks[outputIndex].getTrainError();
    }

    public double[] getTestErrors() {
        double retval[] = new double[outputMaxs.length];

        for (int i = 0; i < retval.length; i++) {
            retval[i] = outputNetworks[i].getTestError();
        }

        return retval;
    }

    public double getTestError(int outputIndex) {
        return outputNetworks[outputIndex].getTestError();
    }

    public int getNumPatternsUsedForTraining(int outputIndex) {
        return this.outputNetworks[outputIndex].getNumPatternsTrainedOn();
    }

    public long getLastTrainedOnMilliseconds(int outputIndex) {
        return this.outputNetworks[outputIndex].getLastTrainedOnMilliseconds();
    }

    public long getTrainedIterations(int outputIndex) {
        return this.outputNetworks[outputIndex].getTrainedIteration();
    }

    public boolean isDeserializedFromObjectGraph() {
        if (outputNetworks != null) {
            for (NeuralNetwork nn : outputNetworks) {
                if (nn != null && nn.isDeserializedFromObjectGraph()) {
                    return true;
                }
            }
        }

        return false;
    }

    public ModelConfig getModelConfig() {
        return modelConfig;
    }

    public void setModelConfig(ModelConfig modelConfig) {
        this.modelConfig = modelConfig;
    }

    public void setTrainingConfig(TrainingConfig trainingConfig) {
        this.trainingConfig = trainingConfig;
    }

    /**
     * DecimalFormat is not thread safe, so each thread gets its own instance.
     */
    private static final ThreadLocal< DecimalFormat> errFormatter = ThreadLocal.< DecimalFormat>withInitial(() -> new DecimalFormat("0.000"));

    public String getErrorsForOutput(int outputIndex) {
        DecimalFormat fmt = errFormatter.get();
        return fmt.format(getTrainErrors()[outputIndex])
                + " , "
                + fmt.format(getTestErrors()[outputIndex])
                + " ("
                + getNumPatternsUsedForTraining(outputIndex)
                + ")";
    }

    public transient boolean inTraining = false;

    protected transient LoadedPatternSet trainPatternSet;
    protected transient NeuralNetTrainingListener trainingListener;

    private transient Thread trainThread;

    public void setupTraining() {
        inputRanges = new DoubleRange[inputMins.length];

        for (int i = 0; i < inputRanges.length; i++) {
            inputRanges[i] = new DoubleRange(inputMins[i], inputMaxs[i]);
        }

        outputRanges = new DoubleRange[outputMins.length];

        for (int i = 0; i < outputRanges.length; i++) {
            outputRanges[i] = new DoubleRange(outputMins[i], outputMaxs[i]);
        }

        // Layer layout is input count, then each hidden layer, then one output node. With 3 inputs
        // and hidden layers {4, 4} this gives {3, 4, 4, 1}, since each network learns a single
        // output.
        int[] layerNodes = new int[2 + modelConfig.getHiddenLayers().length];
        layerNodes[0] = inputMaxs.length;

        System.arraycopy(modelConfig.getHiddenLayers(), 0, layerNodes, 1, modelConfig.getHiddenLayers().length);

        layerNodes[modelConfig.getHiddenLayers().length + 1] = 1;

        double[] layerLearningRateCoeff = new double[2 + modelConfig.getHiddenLayers().length];
        double[] momentums = new double[2 + modelConfig.getHiddenLayers().length];
        char[] actFunctions = new char[2 + modelConfig.getHiddenLayers().length];

        for (int i = 0; i < momentums.length; i++) {
            layerLearningRateCoeff[i] = 1;
            momentums[i] = trainingConfig.getMomentum();
            // Only the last layer uses the output activation; all earlier layers, the input layer
            // included, use the hidden activation.
            if (i == actFunctions.length - 1) {
                actFunctions[i] = ACTIVATION_FUNCTION_CHARS[modelConfig.getOutputActFunc()];
            } else {
                actFunctions[i] = ACTIVATION_FUNCTION_CHARS[modelConfig.getHiddenActFunc()];
            }
        }

        // instantiate if new construct happened on the outside or the model was
        // modified to add/remove outputs
        if (this.trainingConfig.isReuseWeights() == false
                || this.outputNetworks == null
                || this.outputNetworks.length != outputMaxs.length) {
            this.outputNetworks = new NeuralNetwork[outputMaxs.length];
        }

        for (int i = 0; i < outputMaxs.length; i++) {
            boolean reusable = true;

            // Existing weights are reused only when reuse is enabled, a network already exists at
            // this index and the model is marked valid; any other case builds a fresh network.
            if (this.trainingConfig.isReuseWeights() && this.outputNetworks[i] != null && this.modelValid) {
                // if the parameters can't be applied to the existing network, a new network is created
                if (this.outputNetworks[i].applyParameters(
                        modelConfig.getNetworkType(),
                        layerNodes,
                        layerLearningRateCoeff,
                        actFunctions,
                        momentums) == false) {
                    reusable = false;
                }
            } else {
                reusable = false;
            }

            if (reusable == false) {
                this.outputNetworks[i] = new NeuralNetwork(
                        modelConfig.getNetworkType(),
                        layerNodes,
                        layerLearningRateCoeff,
                        actFunctions,
                        momentums);
            }
        }
    }

    public void setTrainPatternSet(PatternSet set) {
        this.trainPatternSet = new LoadedPatternSet(set, null);
    }

    private void loadPatternSet() {
        trainPatternSet = PatternSetLoader.loadPatternSet(
                trainingConfig,
                inputNames,
                outputNames,
                inputMins,
                inputMaxs,
                outputMins,
                outputMaxs);

        PatternSetNormalization.normalizeForNeuralNet(
                trainPatternSet.getPatternSet(),
                this,
                true);

        if (!trainingConfig.isSuppressLogMessages()) {
            GriffinLogger.info(
                    name
                    + " ("
                    + trainingConfig.getTrainDataFile()
                    + "): "
                    + trainPatternSet.getReasonsCounter().getNumProcessed()
                    + " patterns processed, "
                    + trainPatternSet.getPatternSet().getNumPatterns()
                    + " patterns loaded"
            );

            if (trainPatternSet.getReasonsCounter().getNumRejected() > 0) {
                GriffinLogger.info(trainPatternSet.getReasonsCounter().getTopReasons());
            }
        }

        if (trainingListener != null) {
            trainingListener.patternsLoaded(trainPatternSet.getPatternSet(), trainPatternSet.getReasonsCounter());
        }
    }

    public double getOutputRange(int i) {
        double outputRange;

        // In covariance mode the span is expressed in normalized units. With min 0, max 10 and
        // scale 2 this gives 5.
        if (modelConfig.outputNormType == NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION) {
            outputRange = (outputMaxs[i] - outputMins[i]) / outputNormalization[i];
        } else {
            // This relies on outputNormalizedRanges having been filled, as normalizeForNeuralNet
            // does when patterns are loaded.
            outputRange = outputNormalizedRanges[i].getRange();
        }

        return outputRange;
    }

    /**
     * Trains a NeuralNetModel. Sets up the {@link NeuralNetwork} object array,
     * reusing existing networks where allowed and possible, and then trains
     * them in a separate training thread, optionally limited in time.
     *
     * <p>
     * The training itself is done by the {@link Runnable} implementation in
     * {@link NeuralNetModel#run() }, which notifies a listener on certain
     * training events.
     *
     *
     * @param newTrainThread pass false to wait until the training has finished,
     * pass true to return right after the training thread was started.
     * @throws Exception if the training file doesn't exist or is not readable
     */
    public void startTraining(boolean newTrainThread) throws Exception {
        inTraining = true;
        this.setModelChanged(true);
        // setupTraining runs before the file check, so a missing training file still leaves the
        // rebuilt ranges and networks in place, and inTraining stays true because run() is never
        // reached.
        setupTraining();
        File trainFile = new File(trainingConfig.getTrainDataFile());

        if (!trainFile.exists() || !trainFile.canRead()) {
            throw new Exception("Training file " + trainingConfig.getTrainDataFile() + " doesn't exists or is not readable.");
        }

        // Zero means no limit, because TimedTrain only checks elapsed time when the limit is above
        // zero.
        int trainingTime = 0;
        if (trainingConfig.isLimitTrainingTime()) {
            trainingTime = trainingConfig.getMaxTrainingTimeInMinutes();
        }

        TimedTrain timedTrain = new TimedTrain(trainingTime);
        trainThread = timedTrain;
        timedTrain.start();

        // When false the caller blocks until training ends; join does not pass on exceptions, so
        // errors only reach the listener.
        if (newTrainThread == false) {
            timedTrain.join();
        }
    }

    // this class is necessary to support stopping after the training time limit
    private class TimedTrain extends Thread implements NeuralNetTrainingListener {

        NeuralNetTrainingListener listener;

        private final int trainingTimeMinutes;
        private boolean stopped;
        long startTime;

        public TimedTrain(int trainingTimeMinutes) {
            this.trainingTimeMinutes = trainingTimeMinutes;
        }

        @Override
        public void patternsLoaded(PatternSet set, ReasonsCounter rejectReasons) {
            if (listener != null) {
                listener.patternsLoaded(set, rejectReasons);
            }
        }

        @Override
        public void trainingStarted(String modelOutputName) {
            startTime = System.currentTimeMillis();
            stopped = false;

            if (listener != null) {
                listener.trainingStarted(modelOutputName);
            }
        }

        @Override
        public void trainCyclePerformed(long epoch, double trainingError, double testError) {
            if (listener != null) {
                listener.trainCyclePerformed(epoch, trainingError, testError);
            }

            // Stops at most once per output; trainingStarted resets stopped and startTime so each
            // output network gets its own full time budget rather than sharing one.
            if (this.trainingTimeMinutes > 0 && getTimeElapsed() > this.trainingTimeMinutes && stopped == false) {
                if (trainingConfig.isSuppressLogMessages() == false) {
                    GriffinLogger.info(
                            trainingConfig.getJobTag()
                            + ": stopping training after "
                            + trainingTimeMinutes
                            + " minutes");
                }

                stopped = true;
                stopCurrentTraining();
            }
        }

        @Override
        public void trainingCompleted(String modelOutputName, boolean success) {
            if (listener != null) {
                listener.trainingCompleted(modelOutputName, success);
            }
        }

        @Override
        public void trainingCompleted(boolean success) {
            if (listener != null) {
                listener.trainingCompleted(success);
            }
        }

        @Override
        public void errorInTraining(Throwable ex) {
            if (listener != null) {
                listener.errorInTraining(ex);
            }
        }

        @Override
        public void run() {
            listener = NeuralNetModel.this.getTrainingListener();
            // The thread installs itself as the model's listener so it can see every train cycle
            // for the time check, and forwards each event to the listener that was set before
            // training started.
            NeuralNetModel.this.setTrainingListener(this);
            try {
                NeuralNetModel.this.run();
            } finally {
                NeuralNetModel.this.setTrainingListener(listener);
            }
        }

        private double getTimeElapsed() {
            // Milliseconds turned into minutes; 90000 ms gives 1.5.
            return (System.currentTimeMillis() - startTime) / 60.0 / 1000.0;
        }
    }

    public NeuralNetTrainingListener getTrainingListener() {
        return trainingListener;
    }

    public void setTrainingListener(NeuralNetTrainingListener trainingListener) {
        this.trainingListener = trainingListener;
    }

    private transient int currentlyTrainedOutputIndex = -1;
    transient boolean trainingSuccess;

    public NeuralNetwork getCurrentlyTrainedNetwork() {
        if (currentlyTrainedOutputIndex >= 0) {
            return outputNetworks[currentlyTrainedOutputIndex];
        }

        return null;
    }

    public void stopCurrentTraining() {
        if (currentlyTrainedOutputIndex >= 0) {
            outputNetworks[currentlyTrainedOutputIndex].stopTraining();
        }
    }

    public void abortTraining() {
        if (trainThread != null) {
            // This only sets the interrupt flag; trainModel acts on it before starting the next
            // output.
            trainThread.interrupt();
        }
    }

    /**
     * Runnable implementation - trains the model, notifying the training
     * listener, autosaves after training if configured to do so, and catches
     * any error in the process and passes it to the listener.
     */
    @Override
    public void run() {
        try {
            boolean success = trainModel();

            if (success && this.trainingConfig.isAutoSaveAfterTraining()) {
                ModelFile modelFile = new ModelFile(this);
                modelFile.saveModel();
                // Cleared only after a successful save; a failed save goes to the catch and the
                // model stays marked changed.
                modelChanged = false;
            }

        } catch (Throwable ex) {
            GriffinLogger.error("error: " + ex.getMessage(), ex);
            ex.printStackTrace(System.err);

            if (trainingListener != null) {
                trainingListener.errorInTraining(ex);
            }
        } finally {
            // Cleared on every exit path so stopCurrentTraining and getCurrentlyTrainedNetwork do
            // nothing after training, and the next run reloads patterns unless a set is supplied
            // again.
            currentlyTrainedOutputIndex = -1;
            inTraining = false;
            trainPatternSet = null;
        }
    }

    /**
     * Trains all output networks.
     *
     * @return
     * @throws Exception
     */
    public boolean trainModel() throws Exception {
        trainingSuccess = true;

        // A pattern set given through setTrainPatternSet takes priority; the training file is
        // loaded only when none was supplied.
        if (trainPatternSet == null) {
            loadPatternSet();
        }

        // An empty set after filtering returns false without calling any listener, so no
        // completion event is sent and model validity is left as it was.
        if (trainPatternSet.getPatternSet().getNumPatterns() == 0) {
            if (!trainingConfig.isSuppressLogMessages()) {
                GriffinLogger.info(name + " training aborted: 0 patterns after filtering");
            }

            return false;
        }

        String jobTag = "";

        for (int i = 0; i < outputNames.length; i++) {
            // Interruption from abortTraining is checked only between outputs; the output
            // currently training runs until it finishes or is stopped.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            currentlyTrainedOutputIndex = i;

            this.outputNetworks[i].setStopTraining(false);

            if (trainingListener != null) {
                trainingListener.trainingStarted(outputNames[i]);
            }

            // The job tag grows with each output name, so the third output's tag lists all three
            // outputs.
            jobTag += " (" + outputNames[i] + ")";

            this.trainingConfig.setJobTag(jobTag);

            if (!trainingConfig.isSuppressLogMessages()) {
                String startMessage = getTrainingConfig().getJobTag() + ": training beginning";

                if (trainingConfig.isLimitTrainingTime() && trainingConfig.getMaxTrainingTimeInMinutes() > 0) {
                    startMessage += " (" + trainingConfig.getMaxTrainingTimeInMinutes() + " minute timer)";
                }

                startMessage += " ------------------------";

                GriffinLogger.info(startMessage);
            }

            // Short-circuit: once one output fails, trainingSuccess stays false and train() is not
            // called for the remaining outputs, though their listener start and completion events
            // still fire.
            trainingSuccess
                    = trainingSuccess
                    && outputNetworks[i].
                            train(
                                    trainPatternSet.getPatternSet(),
                                    this.modelConfig,
                                    getOutputRange(i),
                                    trainingConfig,
                                    trainingListener,
                                    i);

            currentlyTrainedOutputIndex = -1;

            if (this.trainingListener != null) {
                this.trainingListener.trainingCompleted(outputNames[i], trainingSuccess);
            }
        }

        if (this.trainingListener != null) {
            this.trainingListener.trainingCompleted(trainingSuccess);
        }

        // Validity is set only after every output has been processed, which gates weight reuse in
        // the next setupTraining.
        this.setModelValid(trainingSuccess);

        return trainingSuccess;
    }

    public boolean wasTrainingSuccessful() {
        return this.trainingSuccess;
    }
}
