/*
 * Wraps an Encog radial basis function network as a model that is set up from input and output
 * names and bounds, trained from CSV pattern files, and then consulted with raw values.
 * startTraining checks the data files, rebuilds the per-column ranges from the inherited min/max
 * arrays, and runs run() either on a new thread or inline. run loads and normalizes the patterns
 * and forms a train/test set. It places the RBF centers by k-means in clusterPatterns with equal
 * widths, fits the network with one SVD step, reports errors to an optional listener and may save
 * the model. consult scales raw inputs into the normalized space, computes, and maps the outputs
 * back to their bounds.
 */
package com.norsavia.models.rbfnet;

import com.norsavia.common.DoubleRange;
import com.norsavia.common.InMemPatternSet;
import com.norsavia.common.Pattern;
import com.norsavia.common.PatternSet;
import com.norsavia.models.AbstractModel;
import com.norsavia.models.ModelFile;
import com.norsavia.models.neuralnet.NeuralNetTrainingListener;
import com.norsavia.models.ui.AbstractModelEditor;
import com.norsavia.models.utils.EncogPatternDataSets;
import com.norsavia.models.utils.ErrorCalculation;
import com.norsavia.models.utils.PatternSetLoader;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.Randomizer;
import com.norsavia.utils.file.CsvFileReader;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;
import org.encog.mathutil.rbf.MexicanHatFunction;
import org.encog.mathutil.rbf.RBFEnum;
import org.encog.mathutil.rbf.RadialBasisFunction;
import org.encog.ml.data.MLData;
import org.encog.ml.data.basic.BasicMLData;
import org.encog.neural.data.basic.BasicNeuralDataSet;
import org.encog.neural.rbf.RBFNetwork;
import org.encog.neural.rbf.training.SVDTraining;

public class RBFNetModel extends AbstractModel implements Serializable, Runnable 
{
	private static final long serialVersionUID = 1L;

	/**
	 * Index values into NORMALIZATION_OPTION_STRINGS: 0 selects "-1 to 1" and 1 selects "0 to 1".
	 */
	public static final int NORMALIZATION_TYPE_NEGATIVE_ONE_TO_ONE = 0;
	public static final int NORMALIZATION_TYPE_ZERO_TO_ONE = 1;
	public static final String[] NORMALIZATION_OPTION_STRINGS = new String[] { "-1 to 1", "0 to 1" };

	/**
	 * Stays null until run() builds it, and consult refuses to answer while it is null.
	 */
	protected RBFNetwork rbfNet;
	
	public void initialize(String[] inNames, String[] outNames, 
			double[] inMins, double[] inMaxs, double[] outMins, double[] outMaxs, File ioDataFile)
	{
		super.initialize(inNames, outNames, inMins, inMaxs, outMins, outMaxs, ioDataFile);
		
		// Hidden nodes default to two thirds of the combined input and output count, truncated.
		// For example, 5 inputs and 2 outputs give 14/3 = 4.67, so 4 nodes; 1 input and 1 output
		// give 1, which is raised to the floor of 2.
		numHiddenNodes = (int) ((inNames.length + outNames.length) * 2.0 / 3.0);
		if (numHiddenNodes < 2)
		{
			numHiddenNodes = 2;
		}
		
		// A training file path that is already set is kept; only a null or blank one is replaced
		// by the absolute path of the I/O data file.
		if(ioDataFile != null && (trainingDataFile == null || trainingDataFile.trim().equals("")))
			trainingDataFile = ioDataFile.getAbsolutePath();
	}

	public RBFNetwork getRbfNet() {
		return rbfNet;
	}

	public void setRbfNet(RBFNetwork rbfNet) {
		this.rbfNet = rbfNet;
	}
	
	protected RBFEnum rbfType = RBFEnum.Gaussian;

	public RBFEnum getRbfType() {
		return rbfType;
	}

	public void setRbfType(RBFEnum rbfType) {
		this.rbfType = rbfType;
	}	

	/**
	 * Rebuilt by each startTraining from inputMins/inputMaxs, and sets the input dimension that
	 * consult checks against.
	 */
	protected DoubleRange[] inputRanges;
	
	public DoubleRange[] getInputRanges() {
		return inputRanges;
	}

	public void setInputRanges(DoubleRange[] inputRanges) {
		this.inputRanges = inputRanges;
	}
	
	public DoubleRange getInputRanges(int idx)
	{
		return inputRanges[idx];
	}
	
	public void setInputRanges(int idx, DoubleRange newInputRanges)
	{
		inputRanges[idx] = newInputRanges;
	}

	protected DoubleRange[] outputRanges;

	public DoubleRange[] getOutputRanges() {
		return outputRanges;
	}
	
	public void setOutputRanges(DoubleRange[] outputRanges) {
		this.outputRanges = outputRanges;
	}

	public DoubleRange getOutputRanges(int idx)
	{
		return outputRanges[idx];
	}
	
	public void setOutputRanges(int idx, DoubleRange newOutputRanges)
	{
		outputRanges[idx] = newOutputRanges;
	}

	/**
	 * These normalized bounds default to -1..1 and are passed both to CsvFileReader when loading
	 * patterns and to consult, so training and consulting scale values the same way.
	 */
	protected double inputNormMin = -1;
	public double getInputNormMin() {
		return inputNormMin;
	}
	public void setInputNormMin(double inSpaceMin) {
		this.inputNormMin = inSpaceMin;
	}	

	protected double inputNormMax = 1;
	public double getInputNormMax() {
		return inputNormMax;
	}
	public void setInputNormMax(double inNormMax) {
		this.inputNormMax = inNormMax;
	}

	protected double outputNormMin = -1;
	public double getOutputNormMin() {
		return outputNormMin;
	}
	public void setOutputNormMin(double outSpaceMin) {
		this.outputNormMin = outSpaceMin;
	}
	
	protected double outputNormMax = 1;
	public double getOutputNormMax() {
		return outputNormMax;
	}
	public void setOutputNormMax(double outNormMax) {
		this.outputNormMax = outNormMax;
	}	

	protected String trainingDataFile = "";

	public String getTrainingDataFile() {
		return trainingDataFile;
	}

	public void setTrainingDataFile(String trainingDataFile) {
		this.trainingDataFile = trainingDataFile;
	}

	protected String validationDataFile = "";

	public String getValidationDataFile() {
		return validationDataFile;
	}

	public void setValidationDataFile(String validationDataFile) {
		this.validationDataFile = validationDataFile;
	}

	/**
	 * Percentage of the single training file held out for testing when useTestDataFile is false.
	 */
	protected int testDataPercent = 5;
	public int getTestDataPercent() {
		return testDataPercent;
	}
	public void setTestDataPercent(int testDataPercent) {
		this.testDataPercent = testDataPercent;
	}
	
	protected boolean useTestDataFile = false;

	public boolean isUseTestDataFile() {
		return useTestDataFile;
	}

	public void setUseTestDataFile(boolean useTestDataFile) {
		this.useTestDataFile = useTestDataFile;
	}

	protected int trainingEpochs = 100000;
	public int getTrainingEpochs() {
		return trainingEpochs;
	}
	public void setTrainingEpochs(int numTrainingEpochs) {
		this.trainingEpochs = numTrainingEpochs;
	}

	protected int numHiddenNodes = 2;
	public int getNumHiddenNodes() {
		return numHiddenNodes;
	}
	public void setNumHiddenNodes(int numHiddenNodes) {
		this.numHiddenNodes = numHiddenNodes;
	}
	
	protected double learningRate = 0.01;
	public double getLearningRate() {
		return learningRate;
	}
	public void setLearningRate(double learningRate) {
		this.learningRate = learningRate;
	}
	
	protected double momentum = 0.80;
	public double getMomentum() {
		return momentum;
	}
	public void setMomentum(double momentum) {
		this.momentum = momentum;
	}

	/**
	 * Returns the runtime class, so a subclass reports itself rather than RBFNetModel.
	 */
	public Class getModelType()
	{
		return this.getClass();
	}
	
	protected double maxError = 0.0001;

	public double getMaxError() {
		return maxError;
	}

	public void setMaxError(double maxError) {
		this.maxError = maxError;
	}

	protected int maxInteration = 10000;

	public int getMaxInteration() {
		return maxInteration;
	}

	public void setMaxInteration(int maxInteration) {
		this.maxInteration = maxInteration;
	}
	
	protected boolean enableAutoStop = false;
	public boolean isEnableAutoStop() {
		return enableAutoStop;
	}
	public void setEnableAutoStop(boolean enableAutoStop) {
		this.enableAutoStop = enableAutoStop;
	}

	protected double autoStopAfterTestErrorReaches = 0.02;
	public double getAutoStopAfterTestErrorReaches() {
		return autoStopAfterTestErrorReaches;
	}
	public void setAutoStopAfterTestErrorReaches(double autoStopAfterTestErrorReaches) {
		this.autoStopAfterTestErrorReaches = autoStopAfterTestErrorReaches;
	}
	
	protected boolean reuseWeightsForTraining;
		
	public boolean isReuseWeightsForTraining() {
		return reuseWeightsForTraining;
	}
	public void setReuseWeightsForTraining(boolean reuseWeightsForTraining) {
		this.reuseWeightsForTraining = reuseWeightsForTraining;
	}

	protected boolean autoSaveAfterTraining = true;

	public boolean isAutoSaveAfterTraining() {
		return autoSaveAfterTraining;
	}

	public void setAutoSaveAfterTraining(boolean autoSaveAfterTraining) {
		this.autoSaveAfterTraining = autoSaveAfterTraining;
	}

	/**
	 * Throws, after logging, when no network has been trained or the input count differs from the
	 * trained input count.
	 */
	public double[] consult(double[] inputs, Logger logger) throws Exception 
	{
		if(rbfNet == null)
		{
			String errMsg = "Nerual Net " + name + " not yet trained.";
			logger.fatal(errMsg);
			throw new Exception(errMsg);
		}
		
		if(inputs.length != inputRanges.length)
		{
			String errMsg = "Consult input dimension(" + inputs.length + ") doesn't match neural net input dimension(" + inputRanges.length + ").";
			logger.error(errMsg);
			throw new Exception(errMsg);
		}
		
		double[] inputPattern = new double[inputs.length];
		for(int i=0; i < inputs.length; i++)
		{
			// Each raw input is scaled with its own trained range into inputNormMin..inputNormMax,
			// matching the scaling the training patterns received.
			inputPattern[i] = DoubleMath.Normalize(inputs[i], inputRanges[i].getMin(), inputRanges[i].getMax(), inputNormMin, inputNormMax);
		}
		
		double[] outputs = new double[outputRanges.length];
		// The output array is sized from outputRanges, but the scaling below reads
		// outputMins/outputMaxs, so both must describe the same outputs.
		MLData outData = rbfNet.compute(new BasicMLData(inputPattern));
		for(int i=0; i < outputs.length; i++)
		{
			// The bounds are passed in reverse order to the input step: the network's normalized
			// output range first, then the output's own min and max, mapping the value back into
			// that output's units.
			outputs[i] = DoubleMath.Normalize(outData.getData(i), outputNormMin, outputNormMax, outputMins[i], outputMaxs[i]);
		}
		return outputs;
	}

	public AbstractModelEditor getModelEditor() 
	{
		return new RBFNetModelEditor(this);
	}
	
	/**
	 * The transient fields are not serialized, so a reloaded model starts not in training, with no
	 * listener and no thread.
	 */
	public transient boolean inTraining = false;
	protected transient NeuralNetTrainingListener trainingListener;
	private transient Thread trainThread;

	
	/**
	 * The file checks happen before any state changes, so an IOException leaves inTraining and
	 * modelChanged untouched.
	 */
	public void startTraining(boolean newThread) throws IOException
	{
		File file = new File(trainingDataFile);
		if(file.exists() == false || file.canRead() == false)
		{
			throw new IOException("Training file " + trainingDataFile + " doesn't exists or is not readable.");
		}
		
		if(useTestDataFile == true)
		{
			file = new File(validationDataFile);
			if(file.exists() == false || file.canRead() == false)
			{
				throw new IOException("Test file " + validationDataFile + " doesn't exists or is not readable.");
			}
		}
		
		// Set before training begins and cleared only in run()'s finally block, so isInTraining is
		// true for the whole run on either path.
		inTraining = true;
		setModelChanged(true);
		
		// create input range objects
		inputRanges = new DoubleRange[inputMins.length];
		// The range objects are copied from the current min/max arrays at each start, so bound
		// changes made through initialize take effect on the next training.
		for(int i=0; i < inputRanges.length; i++)
		{
			inputRanges[i] = new DoubleRange(inputMins[i], inputMaxs[i]);
		}

		// create output range objects
		outputRanges = new DoubleRange[outputMins.length];
		for(int i=0; i < outputRanges.length; i++)
		{
			outputRanges[i] = new DoubleRange(outputMins[i], outputMaxs[i]);
		}
		
		
		// With newThread false, training blocks the caller, whose thread abortTraining then interrupts.
		if(newThread == true)
		{
			trainThread = new Thread(this);
			trainThread.start();
		}
		else
		{
			trainThread = Thread.currentThread();
			this.run();
		}
	}
	
	public NeuralNetTrainingListener getTrainingListener()
	{
		return trainingListener;
	}
	
	public void setTrainingListener(NeuralNetTrainingListener trainingListener)
	{
		this.trainingListener = trainingListener;
	}
	
	/**
	 * Interrupts whichever thread startTraining recorded, which is the caller's own thread when
	 * training ran inline.
	 */
	public void abortTraining()
	{
		trainThread.interrupt();
	}
	
	/**
	 * Every exception is caught here and goes only to stderr and the listener. A caller of
	 * startTraining(false) therefore returns normally even when training fails.
	 */
	public void run()
	{
		try
		{
			PatternSet trainPatternSet = null; // combined training/test set
			// Patterns are normalized while loading, using the same min/max and norm bounds that
			// consult applies later.
			Pattern[] trainData = ((InMemPatternSet)CsvFileReader.LoadPatterns(new File(trainingDataFile), inputNames, outputNames, 
					inputMins, inputMaxs, inputNormMin, inputNormMax, outputMins, outputMaxs, outputNormMin, outputNormMax).getPatternSet()).getMasterPatterns();
		
			if(this.useTestDataFile)
			{
				Pattern[] testData = ((InMemPatternSet)CsvFileReader.LoadPatterns(new File(validationDataFile), inputNames, outputNames, 
						inputMins, inputMaxs, inputNormMin, inputNormMax, outputMins, outputMaxs, outputNormMin, outputNormMax).getPatternSet()).getMasterPatterns();
			
				trainPatternSet = PatternSetLoader.combineTrainTestShuffled(trainData, testData);
			}
			else // split training data based on Test Data Percentage
			{
				// The argument is the training fraction. For example, testDataPercent 5 gives 1.0
				// - 0.05 = 0.95.
				trainPatternSet = PatternSetLoader.buildCombinedTrainTestFromSingleFile(trainData, 1.0 - (this.testDataPercent/100.0));
			}
			
			// create RBF network
			rbfNet = new RBFNetwork(getNumInputs(), getNumHiddenNodes(), getNumOutputs(), getRbfType());
			
			// set initial RBF widths
			double volumeNeuronWidth = 2.0/getNumHiddenNodes();
			double[] widths = new double[getNumHiddenNodes()];
			// All centers get the same width: the normalized input span divided by the hidden
			// count. For example, -1..1 with 4 hidden nodes gives 2/4 = 0.5.
			double width = (this.inputNormMax - this.inputNormMin)/getNumHiddenNodes();
			for(int i=0; i < widths.length; i++)
			{
				widths[i] = width;
			}
			
			// run k-means clustering to find the RBF centers
			double[][] centers = RBFNetModel.clusterPatterns(getNumHiddenNodes(), ((InMemPatternSet)trainPatternSet).getMasterPatterns(), 30);
			// Mexican hat functions are built one by one with 0.5 as their first argument; every
			// other type goes through setRBFCentersAndWidths with the same centers and widths.
			if(rbfType == RBFEnum.MexicanHat)
			{
				RadialBasisFunction[] functions = new RadialBasisFunction[centers.length];
				for(int i=0; i < functions.length;i++)
				{
				   functions[i] = new MexicanHatFunction(.5, centers[i], widths[i]); 
				}
				rbfNet.setRBF(functions);
			}
			else
				rbfNet.setRBFCentersAndWidths(centers, widths, rbfType);

			// build Encog training data set
			BasicNeuralDataSet trainDataSet = EncogPatternDataSets.buildTrainDataSet(trainPatternSet); 
			// The test set is drawn from the same combined pattern set, so its error reflects the
			// held-out or separate-file patterns chosen above.
			BasicNeuralDataSet testDataSet = EncogPatternDataSets.buildTestDataSet(trainPatternSet);
			
			// create trainer
			SVDTraining trainer = new SVDTraining(rbfNet, trainDataSet);
			
			// run training
			if(trainingListener != null)
				trainingListener.trainingStarted("");
			
			// A single call to iteration() is the whole fit, since SVD training solves the output
			// weights directly rather than by epochs.
			trainer.iteration();
			
			// run one last error check
			if(trainingListener != null)
			{
				// Errors are computed against the normalized output span. For example, -1..1 gives
				// yRange 2, and the result is reported as cycle 0.
				double yRange = this.outputNormMax - this.outputNormMin;
				double trainErr = ErrorCalculation.calculateRegressionError(rbfNet, trainDataSet, yRange);
				double testErr = ErrorCalculation.calculateRegressionError(rbfNet, testDataSet, yRange);
				trainingListener.trainCyclePerformed(0L, trainErr, testErr);
			}
			
			// The model is marked valid before any save, so the saved file records it as valid.
			setModelValid(true);
			
			// modelChanged is cleared only after a save succeeds; if saveModel throws, the catch
			// block reports the error and the model stays marked changed.
			if(this.isAutoSaveAfterTraining() == true)
			{
				ModelFile modelFile = new ModelFile(this);
				modelFile.saveModel();
				modelChanged = false;
			}
			
			if(trainingListener != null)
				trainingListener.trainingCompleted(true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace(System.err);
			
			if(trainingListener != null)
				trainingListener.errorInTraining(ex);
		}
		finally
		{
			inTraining = false;
		}
	}
	
	public boolean isInTraining()
	{
		return inTraining;
	}

    /**
     * Cluster patterns using the k-means method.
     * 
     * @param k The number of clusters.
     * @param patterns The patterns to cluster.
     * @param maxIter The maximum number of iterations.
     * @return The locations of the clusters.
     */
    private static double[][] clusterPatterns(final int k, 
                                              final Pattern[] patterns, final int maxIter) 
    {

        final int m = patterns.length;
        // The input width is read from the first pattern, so at least one pattern is required and
        // all patterns must share that width.
        final int n = patterns[0].getNumInputs();

        final double[] mins = new double[n];
        final double[] maxs = new double[n];
        final double[][] centers = new double[k][n];

        // determine the min/max for each column.
        for (int i = 0; i < n; i++) 
        {
            // Starting each column at the extreme opposite values lets the first pattern set both
            // its min and its max.
            mins[i] = Double.MAX_VALUE;
            maxs[i] = -Double.MAX_VALUE;
        }

        for (final Pattern pattern : patterns) 
        {
            for (int j = 0; j < n; j++) 
            {
                final double v = pattern.getInput(j);
                if (v < mins[j]) 
                {
                    mins[j] = v;
                }
                if (v > maxs[j]) 
                {
                	maxs[j] = v;
                }
            }
        }

        // create random centers
        final Randomizer rand = new Randomizer();
        for (int i = 0; i < k; i++) 
        {
            for (int j = 0; j < n; j++) 
            {
                // Initial centers are drawn per column within that column's observed min and max,
                // so they start inside the data's bounding box.
                centers[i][j] = rand.Uniform(mins[j], maxs[j]);
            }
        }

        final int[] clusterAssignments = new int[patterns.length];

        int iter = 0;
        final int[] patternsInCluster = new int[k];
        // There is no convergence test, so the loop always runs exactly maxIter passes.
        while (iter < maxIter) 
        {
            iter++;

            Arrays.fill(patternsInCluster, 0);

            // cluster based on the centers
            for (int i = 0; i < patterns.length; i++) 
            {
                double dist = Double.MAX_VALUE;
                
                for (int j = 0; j < k; j++) 
                {
                    final double thisDist = DoubleMath.Distance(patterns[i].getInputs(), centers[j]);
                    // The strict comparison means a pattern tied between centers goes to the
                    // lowest-indexed one.
                    if (thisDist < dist) 
                    {
                        dist = thisDist;
                        clusterAssignments[i] = j;
                    }
                }
                patternsInCluster[clusterAssignments[i]]++;

            }

            // adjust centers
            for (int i = 0; i < k; i++) 
            {
                // A cluster that received no patterns keeps its previous center instead of
                // dividing by zero.
                if (patternsInCluster[i] != 0) 
                {
                	for(int z=0; z < n; z++)
                		centers[i][z] = 0;
                
                    for(int q=0; q < patterns.length; q++) // calculate pattern avg
                    {
                    	if(clusterAssignments[q] == i)
                    	{
                    		for(int z=0; z < n;z++)
                    			centers[i][z] += patterns[q].getInput(z);
                    	}
                    }
                    for(int z=0; z < n; z++)
                    {
                    	// Each center becomes the mean of its assigned patterns. For example,
                    	// (0,0) and (2,4) give a center of (1,2).
                    	centers[i][z] = centers[i][z]/patternsInCluster[i];
                    }
                }
            }

            // sum the distances of each cluster's patterns to its center
            final double[] dists = new double[k];
            for (int i = 0; i < k; i++) 
            {
                if (patternsInCluster[i] != 0) 
                {
                	for(int j=0; j < patterns.length; j++)
                	{
                		if(clusterAssignments[j] == i)
                		{
                			dists[i] += DoubleMath.Distance(patterns[j].getInputs(), centers[i]);
                		}
                	}
                }
            }
        }

        // Returns k rows of n coordinates each, in the same normalized input space as the
        // patterns.
        return centers;
    }
	
}
