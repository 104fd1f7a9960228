/*
 * Trains one small neural network per model output on a background thread from a CSV file, then
 * uses those networks to predict outputs from raw inputs. startTraining builds per-column ranges
 * and a layer layout, checks the data files and creates the networks; it then starts a thread
 * whose run method loads normalized patterns for each output and trains each network in turn,
 * reporting progress to an optional listener. consult scales inputs into the input normalization
 * range, asks each network for its single output and scales that value back to the output's own
 * range. The training thread and callers of getCurrentlyTrainedNetwork share
 * currentlyTrainedOutputIndex, which stays -1 whenever no network is being trained.
 */
package com.norsavia.models.neuralnet.aydinnet;

import com.norsavia.common.DoubleRange;
import com.norsavia.models.AbstractModel;
import com.norsavia.models.neuralnet.NeuralNetTrainingListener;
import com.norsavia.models.ui.AbstractModelEditor;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.file.CsvFileReader;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

public class AydinNet extends AbstractModel implements Serializable, Runnable {

	private static final long serialVersionUID = 1L;
	
	public static int LINEAR_ACTIVATION_FUNCTION = 0;
	public static int TANH_ACTIVATION_FUNCTION = 1;
	public static int SIGMOID_ACTIVATION_FUNCTION = 2;
	/**
	 * The order must match the constants above: LINEAR (0), TANH (1) and SIGMOID (2) are used as
	 * indices here. The chosen character is passed to NeuralNet once per layer.
	 */
	private static char[] ACTIVATION_FUNCTION_CHARS = {'l','t','g'};
	
	/**
	 * One single-output network per output, with index i matching outputNames[i]; null until
	 * startTraining runs, and consult refuses to answer while it is null.
	 */
	protected NeuralNet[] outputNetworks;
	/**
	 * Ranges are copied from inputMins/inputMaxs (and outputMins/outputMaxs below) when training
	 * starts, so consult keeps using the limits the networks were trained with.
	 */
	protected DoubleRange[] inputRanges;
	protected DoubleRange[] outputRanges;

	/**
	 * Runs after deserialization. When no validation file is named, a split outside 5..50 is reset
	 * to 5, so a stored 60 becomes 5. The transient index would otherwise come back as 0 and make
	 * getCurrentlyTrainedNetwork return network 0, so it is set back to -1. Names are trimmed
	 * because loadDataFile passes them to the CSV reader as column names.
	 */
	private Object readResolve() {
		if (validationDataFile.trim().equals("") && (testDataPercent<5 || testDataPercent>50))
			testDataPercent = 5;
		currentlyTrainedOutputIndex = -1;
		for (int i=0;i<inputNames.length;i++)
			inputNames[i] = inputNames[i].trim();
		for (int i=0;i<outputNames.length;i++)
			outputNames[i] = outputNames[i].trim();
		return this;
	}
	
	public NeuralNet[] getOutputNetworks() {return outputNetworks;}
	public void setOutputNetworks( NeuralNet[] outputNetworks ) {this.outputNetworks = outputNetworks;}	
	public NeuralNet getOutputNetworks(int index) {return outputNetworks[index];}
	public void setOutputNetworks(int index, NeuralNet newOutputNetworks) {this.outputNetworks[index] = newOutputNetworks;}
	
	public DoubleRange[] getInputRanges() {return inputRanges;}
	public void setInputRanges( DoubleRange[] inputRanges ) {this.inputRanges = inputRanges;}	
	public DoubleRange getInputRanges(int index) {return inputRanges[index];}
	public void setInputRanges(int index, DoubleRange newInputRanges) {this.inputRanges[index] = newInputRanges;}
	
	public DoubleRange[] getOutputRanges() {return outputRanges;}
	public void setOutputRanges( DoubleRange[] outputRanges ) {this.outputRanges = outputRanges;}	
	public DoubleRange getOutputRanges(int index) {return outputRanges[index];}
	public void setOutputRanges(int index, DoubleRange newOutputRanges) {this.outputRanges[index] = newOutputRanges;}
	
	/**
	 * Inputs and outputs are scaled into these bounds before training and back out of them in
	 * consult; both default to -1..1.
	 */
	protected double inputNormMin = -1;
	public double getInputNormMin() {return inputNormMin;}
	public void setInputNormMin(double inputNormMin) {this.inputNormMin = inputNormMin;}
	protected double inputNormMax = 1;
	public double getInputNormMax() {return inputNormMax;}
	public void setInputNormMax(double inputNormMax) {this.inputNormMax = inputNormMax;}
	
	protected double outputNormMin = -1;
	public double getOutputNormMin() {return outputNormMin;}
	public void setOutputNormMin(double outputNormMin) {this.outputNormMin = outputNormMin;}
	protected double outputNormMax = 1;
	public double getOutputNormMax() {return outputNormMax;}
	public void setOutputNormMax(double outputNormMax) {this.outputNormMax = outputNormMax;}
	
	protected String trainingDataFile = "";
	public String getTrainingDataFile() {return trainingDataFile;}
	public void setTrainingDataFile(String trainingDataFile) {this.trainingDataFile = trainingDataFile;}
	
	protected String validationDataFile = "";
	public String getValidationDataFile() {return validationDataFile;}
	public void setValidationDataFile(String validationDataFile) {this.validationDataFile = validationDataFile;}

	/**
	 * Used only when useTestDataFile is false; run passes 1 - percent/100 to train, so 5 becomes
	 * 0.95.
	 */
	protected int testDataPercent = 5;
	public int getTestDataPercent() {return testDataPercent;}
	public void setTestDataPercent(int testDataPercent) {this.testDataPercent = testDataPercent;}

	protected boolean useTestDataFile = false;
	public boolean isUseTestDataFile() {return useTestDataFile;}
	public void setUseTestDataFile(boolean useTestDataFile) {this.useTestDataFile = useTestDataFile;}

	protected int trainingEpochs = 100000;
	public int getTrainingEpochs() {return trainingEpochs;}
	public void setTrainingEpochs(int trainingEpochs) {this.trainingEpochs = trainingEpochs;}

	protected double trainingErrorToStop = 0.0001;
	protected int[] hiddenLayers;
	public double getTrainingErrorToStop() {return trainingErrorToStop;}
	public void setTrainingErrorToStop(double trainingErrorToStop) {this.trainingErrorToStop = trainingErrorToStop;}
	public int[] getHiddenLayers() {return hiddenLayers;}
	public void setHiddenLayers(int[] hiddenLayers) {this.hiddenLayers = hiddenLayers;}
	public int getHiddenLayers(int index) {return hiddenLayers[index];}
	public void setHiddenLayers(int index, int newHiddenLayers) {this.hiddenLayers[index] = newHiddenLayers;}

	protected int outputActivationFunction = LINEAR_ACTIVATION_FUNCTION;
	public int getOutputActivationFunction() {return outputActivationFunction;}
	public void setOutputActivationFunction(int outputActivationFunction) {this.outputActivationFunction = outputActivationFunction;}

	protected int hiddenLayersActivationFunction = TANH_ACTIVATION_FUNCTION;
	public int getHiddenLayersActivationFunction() {return hiddenLayersActivationFunction;}
	public void setHiddenLayersActivationFunction(int hiddenLayersActivationFunction) {this.hiddenLayersActivationFunction = hiddenLayersActivationFunction;}

	protected double learningRate = 0.01;
	public double getLearningRate() {return learningRate;}
	public void setLearningRate(double learningRate) {this.learningRate = learningRate;}

	protected double momentum = 0.8;
	public double getMomentum() {return momentum;}
	public void setMomentum(double momentum) {this.momentum = momentum;}

	public Class getModelType() {return getClass();}
	
	/**
	 * maxError and maxInteration are the stop limits run passes to NeuralNet.train for each output
	 * network.
	 */
	protected double maxError = 0.0001;
	public double getMaxError() {return maxError;}
	public void setMaxError(double maxError) {this.maxError = maxError;}
	
	protected int maxInteration = 10000;
	/**
	 * Transient, so it is null after deserialization until set again; every use in run checks for
	 * null first.
	 */
	protected transient NeuralNetTrainingListener trainingListener;
	
	private transient Thread trainThread;
	
	public int getMaxInteration() {return maxInteration;}
	public void setMaxInteration(int maxInteration) {this.maxInteration = maxInteration;}
	
	public AydinNet() {
		currentlyTrainedOutputIndex = -1;
	}
	
	public void initialize(String []inputNames, String []outputNames, 
			               double []inputMins, double []inputMaxs, 
			               double []outputMins, double []outputMaxs, 
			               File ioDataFile){
		super.initialize(inputNames,outputNames,inputMins,inputMaxs,outputMins,outputMaxs,ioDataFile);
		// Each of the two hidden layers gets n + floor(sqrt(n)) nodes for n inputs; for 10 inputs
		// that is 10 + 3 = 13 nodes per layer.
		int numNodes = inputNames.length + (int)Math.floor(Math.sqrt(inputNames.length));
		hiddenLayers = new int[2];
		for (int i=0;i<hiddenLayers.length;i++)
			hiddenLayers[i] = numNodes;
	}
	
	/**
	 * Returns null and logs an error if the model has not been trained or the input count differs
	 * from the trained input count. Each output is produced by its own network, independently of
	 * the others.
	 */
	public double[] consult(double[] inputs,Logger logger){
		
		if (outputNetworks == null){
			logger.error("Nerual Net {} not yet trained.",name);
			return null;
		}		
		if (inputs.length != inputRanges.length){
			logger.error("Consult input dimension({}) doesn't match neural net input dimension({})",inputs.length,inputRanges.length);
			return null;
		}
		
		double[] inputPattern = new double[inputs.length];
		for (int i=0;i<inputs.length;i++)
			inputPattern[i] = DoubleMath.Normalize(inputs[i], inputRanges[i].getMin(), inputRanges[i].getMax(), inputNormMin, inputNormMax);
		
		double[] outputs = new double[outputRanges.length];
		for (int i=0;i<outputRanges.length;i++){
			// Each network was built with one output node, so only element 0 is read; it is then
			// mapped from the output normalization range back to that output's min..max.
			double[] outputPattern = outputNetworks[i].Output(inputPattern);
			outputs[i] = DoubleMath.Normalize(outputPattern[0], outputNormMin, outputNormMax, outputRanges[i].getMin(), outputRanges[i].getMax());
		}
		
		return outputs;
	}
	
	public AbstractModelEditor getModelEditor(){
		return new AydinNetEditor(this);
	}
	
	/**
	 * Call only after startTraining has created the networks. The array has one entry per output,
	 * in outputNames order.
	 */
	public double[] getTrainErrors(){
		double []retval = new double[outputMaxs.length];
		for (int i=0;i<retval.length;i++)
			retval[i] = outputNetworks[i].getTrainError();
		return retval;
	}
	
	public double[] getTestErrors(){
		double []retval = new double[outputMaxs.length];
		for (int i=0;i<retval.length;i++)
			retval[i] = outputNetworks[i].getTestError();
		return retval;
	}
	
	/**
	 * Builds a tab-separated table with a header and one row per output holding its last train and
	 * test error.
	 */
	public String getPreviousErrorsString(){
		StringBuilder buffer = new StringBuilder();
		buffer.append("Output\t\t\tTrain Error\t\t\tTest Error\n");
		for (int i=0;i<outputMaxs.length;i++)
			buffer.append(getOutputNames()[i]).append("\t\t\t").append(outputNetworks[i].getTrainError())
		           .append("\t\t\t").append(outputNetworks[i].getTestError()).append("\n");
		return buffer.toString();
	}
	
	/**
	 * The files are checked before the networks are replaced, so a missing file throws and leaves
	 * the previous networks untouched. The model is still marked changed, because that call
	 * happens first. The method returns as soon as the thread starts, and results arrive through
	 * the listener.
	 */
	public void startTraining() throws IOException {

		setModelChanged(true);
		
		inputRanges = new DoubleRange[inputMins.length];
		for (int i=0;i<inputRanges.length;i++)
			inputRanges[i] = new DoubleRange(inputMins[i],inputMaxs[i]);

		outputRanges = new DoubleRange[outputMins.length];
		for (int i=0;i<outputRanges.length;i++)
			outputRanges[i] = new DoubleRange(outputMins[i],outputMaxs[i]);
		
		// The layer layout is the input count, then the hidden sizes, then a single output node; 3
		// inputs with hidden layers [4,4] give [3,4,4,1].
		int[] nodes = new int[2 + hiddenLayers.length];
		nodes[0] = inputMaxs.length;
		System.arraycopy(hiddenLayers, 0, nodes, 1, hiddenLayers.length);
		nodes[hiddenLayers.length+1] = 1;

		double[] layerLearningRateCoeff = new double[2 + hiddenLayers.length];
		double[] momentums = new double[2 + hiddenLayers.length];
		double[] flatnesses = new double[2 + hiddenLayers.length];
		char[] actFunctions = new char[2 + hiddenLayers.length];
		for (int i=0;i<momentums.length;i++)
		{
			layerLearningRateCoeff[i] = 1.;				
			momentums[i] = momentum;
			flatnesses[i] = 1.;
			// Only the last layer uses the output activation; every other entry, the input entry
			// included, uses the hidden-layer activation.
			if (i==actFunctions.length-1)
				actFunctions[i] = ACTIVATION_FUNCTION_CHARS[outputActivationFunction];
			else
				actFunctions[i] = ACTIVATION_FUNCTION_CHARS[hiddenLayersActivationFunction];
		}

		File trainFile = new File(trainingDataFile);
		if (!trainFile.exists() || !trainFile.canRead())
			throw new IOException("Training file "+trainingDataFile+" doesn't exists or is not readable.");
		if (useTestDataFile){
			File testFile = new File(validationDataFile);
			if (!testFile.exists() || !testFile.canRead())
				throw new IOException("Test file "+validationDataFile+" doesn't exists or is not readable.");
		}

			
		// A fresh network is created for each output, all with the same layout, activations and
		// momentum.
		outputNetworks = new NeuralNet[outputMaxs.length];
		for (int i=0;i<outputMaxs.length;i++)
			outputNetworks[i] = new NeuralNet(nodes, layerLearningRateCoeff, actFunctions, momentums, flatnesses);
			
		trainThread = new Thread(this);
		trainThread.start();
	}
	
	public NeuralNetTrainingListener getTrainingListener() {
		return trainingListener;
	}
	public void setTrainingListener(NeuralNetTrainingListener trainingListener) {
		this.trainingListener = trainingListener;
	}

	private transient int currentlyTrainedOutputIndex = -1;
	public NeuralNet getCurrentlyTrainedNetwork(){
		if (currentlyTrainedOutputIndex >= 0)
			return outputNetworks[currentlyTrainedOutputIndex];
		else
			return null;
	}

	/**
	 * Loads every output's data before training any network, so a bad file fails the run before
	 * any training. Networks are trained one after another, not in parallel. Any Throwable is
	 * reported through errorInTraining, and the model is then left not marked valid; finally
	 * always clears the current index.
	 */
	@Override
	public void run() {
		try {
			Pattern[][] trainData = new Pattern[outputMins.length][];
			Pattern[][] testData = new Pattern[outputMins.length][];
			for (int i=0;i<outputMins.length;i++){
				trainData[i] = loadDataFile(new File(trainingDataFile), i);
				if (useTestDataFile)
					testData[i] = loadDataFile(new File(validationDataFile), i);
			}
			
			for (int i=0;i<outputMins.length;i++)
			{
				currentlyTrainedOutputIndex = i;
				if (trainingListener != null)
					trainingListener.trainingStarted(outputNames[i]);
				if (useTestDataFile)
					outputNetworks[i].train(trainData[i], testData[i], learningRate, maxInteration, maxError,trainingListener);
				else
					outputNetworks[i].train(trainData[i], 1.0-(testDataPercent/100.), learningRate, maxInteration, maxError,trainingListener);
				currentlyTrainedOutputIndex = -1;
				if (trainingListener != null)
					trainingListener.trainingCompleted(outputNames[i],true);
			}
			if (trainingListener != null)
				trainingListener.trainingCompleted(true);
			setModelValid(true);
		} catch (Throwable ex){
			ex.printStackTrace();
			if (trainingListener != null)
				trainingListener.errorInTraining(ex);
		}finally{
			currentlyTrainedOutputIndex = -1;		
		}
	}
	
	private Pattern[] loadDataFile(File file) throws IOException{
		return loadDataFile(file, -1);
	}

	/**
	 * An outputIndex of -1 keeps every output column in each pattern; an index of 0 or more keeps
	 * only that output's column, which is how run builds the data for each network. Columns are
	 * read with inputs first, then outputs, in name order. Values are normalized with
	 * inputMins/outputMins directly, not with the range arrays.
	 */
	private Pattern[] loadDataFile(File file, int outputIndex) throws IOException{

		if (!file.exists())
			throw new IOException("File "+file.toString()+" doesn't exists");
		
		String[] ioNames = new String[inputNames.length + outputNames.length];
		for (int i=0;i<inputNames.length;i++)
			ioNames[i] = inputNames[i];
		for (int i=0;i<outputNames.length;i++)
			ioNames[inputNames.length+i] = outputNames[i];

		ArrayList<Pattern> returnData = new ArrayList<Pattern>();
		try (CsvFileReader reader = new CsvFileReader(file.getAbsolutePath(), ioNames)) {
			double[] row;
			int rowNumber = 1;
			while((row=reader.readData()) != null )
			{
				double[] inputPattern  = new double[inputNames.length];
				double[] outputPattern = new double[outputIndex >= 0 ? 1 : outputNames.length];
				// rows containing the missing-value marker are skipped
				boolean badRow = false;
				// A marker in any column, even another output's column, drops the row from the
				// data of every network.
				for (int i=0;i<row.length;i++)
					if (row[i] == -99999.0){
						badRow = true;
						break;
					}
				if (!badRow){
					for (int i=0;i<inputNames.length;i++)
						inputPattern[i] = DoubleMath.Normalize(row[i], inputMins[i], inputMaxs[i], inputNormMin, inputNormMax);
				
					if (outputIndex >= 0)
						outputPattern[0] = DoubleMath.Normalize(row[inputNames.length+outputIndex], outputMins[outputIndex], outputMaxs[outputIndex], outputNormMin, outputNormMax);
					else
					for (int i=0;i<outputNames.length;i++)
						outputPattern[i] = DoubleMath.Normalize(row[inputNames.length+i], outputMins[i], outputMaxs[i], outputNormMin, outputNormMax);
					returnData.add(new Pattern(inputPattern, outputPattern));
					rowNumber++;
				}
			}
		}
		// Rows come back in file order; an empty or fully skipped file yields an empty array.
		return returnData.toArray(new Pattern[0]);
	}
}
