/*
 * Keeps a master pattern set, its train and test sets, and a reasons counter together. The
 * loadPatternSet factories build one either by splitting a single CSV file by percentage or by
 * reading separate train and test files. The normalize overloads fit normalization on the train
 * set and then apply those same parameters to the test and master sets, so all three share one
 * scale. The model-based overload can also write the fitted covariance and range parameters back
 * into the model. The copy constructors duplicate or column-subset all three sets but share the
 * reasons counter.
 */
package com.norsavia.models.utils;

import com.norsavia.common.NormalizationParams;
import com.norsavia.common.PatternSet;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.LoadedPatternSet;
import com.norsavia.utils.ReasonsCounter;
import com.norsavia.utils.file.CsvFileReader;

import java.io.File;
import java.util.Arrays;

public class TrainTestPatternSets {
    private final PatternSet masterPatternSet;
    private final PatternSet trainPatternSet;
    private final PatternSet testPatternSet;
    private final ReasonsCounter reasonsCounter;

    public TrainTestPatternSets(PatternSet masterSet, PatternSet train, PatternSet test, ReasonsCounter reasons) {
        masterPatternSet = masterSet;
        trainPatternSet = train;
        testPatternSet = test;
        reasonsCounter = reasons;
    }

    /**
     * Calls copy() on each pattern set, but keeps the same reasons counter reference as the
     * source.
     */
    public TrainTestPatternSets(final TrainTestPatternSets from) {
        masterPatternSet = from.masterPatternSet.copy();
        trainPatternSet = from.trainPatternSet.copy();;
        testPatternSet = from.testPatternSet.copy();
        reasonsCounter = from.reasonsCounter;
    }

    /**
     * Narrows each of the three sets to the given input column indices. The reasons counter is
     * shared with the source.
     */
    public TrainTestPatternSets(final TrainTestPatternSets from, final int[] inputColsSubSet) {
        masterPatternSet = from.masterPatternSet.inputColumnsSubset(inputColsSubSet);
        trainPatternSet = from.trainPatternSet.inputColumnsSubset(inputColsSubSet);;
        testPatternSet = from.testPatternSet.inputColumnsSubset(inputColsSubSet);
        reasonsCounter = from.reasonsCounter;
    }
    
    public PatternSet getMasterPatternSet() {
        return masterPatternSet;
    }

    public PatternSet getTrainPatternSet() {
        return trainPatternSet;
    }

    public PatternSet getTestPatternSet() {
        return testPatternSet;
    }

    public ReasonsCounter getReasonsCounter() {
        return reasonsCounter;
    }
    
    /**
     * Takes norm types and min/max arrays from the model. When asked, it then reads the train
     * set's fitted parameters back into the model.
     */
    public void normalize(NeuralNetModel model, boolean copyNormalizationParams) {
        normalize(model.getModelConfig().getInputNormType(), model.getModelConfig().getOutputNormType(), model.getInputMins(), model.getInputMaxs(), model.getOutputMins(), model.getOutputMaxs());
        if (copyNormalizationParams) {
            // This is read after normalization so it holds the parameters the train set just
            // fitted.
            final NormalizationParams p = trainPatternSet.getNormalizationParams();
            
            // save cloned parameters from pattern set if available (norm type 2 = covariance equalization)
            if (model.getModelConfig().getInputNormType() == NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION) {
                // Arrays.copyOf gives the model its own arrays rather than references into the
                // pattern set's parameters.
                model.setInputMeans(Arrays.copyOf(p.getInputCovarMeans(), p.getInputCovarMeans().length));
                model.setInputNormalization(Arrays.copyOf(p.getInputCovarNorms(), p.getInputCovarNorms().length));
            }
            
            // Output normalized ranges go to the model whenever the train set produced them,
            // whatever the output norm type.
            if (p.getOutputNormalizedRanges() != null) {
                model.setOutputNormalizedRanges(p.getOutputNormalizedRanges());
            }
            
            if (model.getModelConfig().getOutputNormType() == NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION) {
                model.setOutputMeans(Arrays.copyOf(p.getOutputCovarMeans(), p.getOutputCovarMeans().length));
                model.setOutputNormalization(Arrays.copyOf(p.getOutputCovarNorms(), p.getOutputCovarNorms().length));
                model.setOutputNormalizedRanges(p.getOutputNormalizedRanges());
            }
        }    
    }
    
    /**
     * Only the train set is fitted. The test and master sets are scaled with the train set's
     * parameters rather than their own statistics, which keeps evaluation on the same scale as
     * training.
     */
    public void normalize(int inputNormType, int outputNormType, final double[] inputMins, final double[] inputMaxs, final double[] outputMins, final double[] outputMaxs) {
        final PatternSet.NormalizationMode inMode = toMode(inputNormType);
        final PatternSet.NormalizationMode outMode = toMode(outputNormType);

        // normalize inputs and output
        trainPatternSet.normalizeInputs(inputMins, inputMaxs, inMode);
        trainPatternSet.normalizeOutputs(outputMins, outputMaxs, outMode);
        
        // apply the train normalization to the test and master sets
        final NormalizationParams trainParams = trainPatternSet.getNormalizationParams();
        testPatternSet.applyNormalization(trainParams);
        masterPatternSet.applyNormalization(trainParams);
    }
    
    /**
     * Any code other than the three known constants falls back to NONE, leaving values unscaled.
     */
    private static PatternSet.NormalizationMode toMode(int normType) {
        switch (normType) {
            case NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE:
                return PatternSet.NormalizationMode.NEGATIVE_ONE_TO_ONE;
            case NeuralNetModel.NORM_TYPE_ZERO_TO_ONE:
                return PatternSet.NormalizationMode.ZERO_TO_ONE;
            case NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION:
                return PatternSet.NormalizationMode.COVARIANCE_EQUALIZATION;
            default:
                return PatternSet.NormalizationMode.NONE;
        }
    }
    
    /**
     * The mode is chosen from the target range. Only exactly -1 and 1 select NEGATIVE_ONE_TO_ONE;
     * any other pair, such as 0 and 1 or -0.5 and 0.5, selects ZERO_TO_ONE. Covariance and NONE
     * modes can't be chosen here.
     */
    public void normalize(final double[] inputMins, final double[] inputMaxs, double inputNormMin, double inputNormMax, final double[] outputMins, final double[] outputMaxs, double outputNormMin, double outputNormMax) {
        final PatternSet.NormalizationMode inMode = (inputNormMin == -1. && inputNormMax == 1.) ? PatternSet.NormalizationMode.NEGATIVE_ONE_TO_ONE : PatternSet.NormalizationMode.ZERO_TO_ONE;
        final PatternSet.NormalizationMode outMode = (outputNormMin == -1. && outputNormMax == 1.) ? PatternSet.NormalizationMode.NEGATIVE_ONE_TO_ONE : PatternSet.NormalizationMode.ZERO_TO_ONE;

        // normalize inputs and output
        trainPatternSet.normalizeInputs(inputMins, inputMaxs, inMode);
        trainPatternSet.normalizeOutputs(outputMins, outputMaxs, outMode);
        
        // apply the train normalization to the test and master sets
        final NormalizationParams trainParams = trainPatternSet.getNormalizationParams();
        testPatternSet.applyNormalization(trainParams);
        masterPatternSet.applyNormalization(trainParams);
    }

    /**
     * The test file part "bof" takes the test rows from the start of the file and "eof" from the
     * end. Any other value splits randomly. A separate test file is never used on this path.
     */
    public static TrainTestPatternSets loadPatternSet(TrainingConfig trainConfig, String[] inputNames, String[] outputNames,            
            double[] inputMins, double[] inputMaxs, double[] outputMins, double[] outputMaxs) {

        PatternSet.SplitMode splitMode = PatternSet.SplitMode.RANDOM;
        if (trainConfig.getTestFilePart().equals("bof"))
            splitMode = PatternSet.SplitMode.TEST_FROM_START;
        else if (trainConfig.getTestFilePart().equals("eof"))
            splitMode = PatternSet.SplitMode.TEST_FROM_END;

        return loadPatternSet(trainConfig.getTrainDataFile(), null, trainConfig.getTestDataPercent(), splitMode, 
            inputNames, outputNames, inputMins, inputMaxs, outputMins, outputMaxs);  
    }
    
    /**
     * Any exception while reading or splitting is logged and null is returned, so callers must
     * check for null.
     */
    public static TrainTestPatternSets loadPatternSet(String trainDataFile, String testDataFile, int testPercent, PatternSet.SplitMode testSplitMode, 
            String[] inputNames, String[] outputNames, double[] inputMins, double[] inputMaxs, double[] outputMins, double[] outputMaxs) {
        try {
            LoadedPatternSet fileData = CsvFileReader.LoadPatterns(new File(trainDataFile), inputNames, outputNames, inputMins, inputMaxs, outputMins, outputMaxs);
            PatternSet patterns = fileData.getPatternSet();
            
            if (testDataFile == null) {
                // For example, 10 patterns with testPercent 25 give a fraction of 0.75 and
                // floor(7.5) = 7 training patterns, leaving 3 for test.
                double trainDataFraction = 1 - testPercent / 100.0;
                int numTrainingPatterns = (int) Math.floor(patterns.getNumPatterns() * trainDataFraction);
                
                // With testPercent 0 all 10 would be training, so one pattern is moved back to
                // keep the test set non-empty. A single-pattern file stays 1 train, 0 test.
                if (numTrainingPatterns == patterns.getNumPatterns() && patterns.getNumPatterns() > 1)
                    numTrainingPatterns = patterns.getNumPatterns() - 1;

                // Index 0 is the train set and index 1 the test set.
                PatternSet[] trainTestSet = patterns.splitTrainTest(numTrainingPatterns, testSplitMode);

                // shuffle train set
                trainTestSet[0].shuffleRows();

                // The master set is the full loaded set, including the test rows.
                return new TrainTestPatternSets(patterns, trainTestSet[0], trainTestSet[1], fileData.getReasonsCounter());
            } else {
                LoadedPatternSet testFileSet = CsvFileReader.LoadPatterns(new File(testDataFile), inputNames, outputNames, inputMins, inputMaxs, outputMins, outputMaxs);
                // The test file's reasons are merged into the train file's counter, so the
                // returned counter covers both files.
                fileData.getReasonsCounter().merge(testFileSet.getReasonsCounter());

                // The whole train file is used for training. Shuffling a copy leaves the master
                // set in file order, and the master set excludes the test file's rows.
                PatternSet trainSet =  fileData.getPatternSet().copy();
                // shuffle train set
                trainSet.shuffleRows();
                
                return new TrainTestPatternSets(fileData.getPatternSet(), trainSet, testFileSet.getPatternSet(), fileData.getReasonsCounter());
            }
        } catch (Exception ex) {
            GriffinLogger.error("error loading pattern set", ex);
            return null;
        }
    }
    
}
