package com.norsavia.models.genetictrainer;

import com.norsavia.common.ColumnInfo;
import com.norsavia.common.DoubleRange;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.NeuralNetwork;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.IOUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Genome layout:
 * 1 gene for each non-mandatory input (on or off)
 * 1 for network type, if optimized
 * 1 for hidden node activation function, if optimized
 * 1 for output node activation function, if optimized
 * 1 for input and 1 for output normalization, if optimized
 * 
 * 1 for the number of hidden layers, plus the size of each layer
 * 3 for dropout settings, if optimized
 * 1 for the batch size, if optimized
 * 1 for momentum, if optimized
 * 1 for the learning rate, if optimized
 */
public class NNGenomeParser extends AbstractGenomeParser
{

	private static final long serialVersionUID = 1L;
	protected GeneticTrainerConfig config;
	//all location parameters should be visible so that subclasses (and anything
	//else) can override necessary methods if needed
	protected int networkTypePos;
	protected int hiddenActPos;
	protected int outputActPos;
	protected int inputNormPos;
	protected int outputNormPos;
	protected int numHLPos;
	protected int firstHLPos;
	protected int lastHLPos;
	protected int useDropoutPos;
	protected int inputDropoutPos;
	protected int hiddenDropoutPos;
	protected int learningRatePos;
	protected int useLearningRateDecayPos;
	protected int learningRateDecayPos;
	protected int batchSizePos;
	protected int momentumPos;
	double minMomentum = 0.1;
	double momentumRange = 0.87;
	int momentumSteps = 64;
	double minLearningRate = 0.001;
	int learningRateSteps = 64;
	int minBatchSize = 100;
	int batchSizeSteps = 128;
	int batchSizeStepSize = 10;
	int maxInputDropout = 20;
	int maxHiddenDropout = 40;
	int inputDropoutSteps = 32;
	int hiddenDropoutSteps = 32;
	protected int[] genomeSizeVec;
	protected int[] networkTypes;
	protected int[] hiddenActFuncs;
	protected int[] outputActFuncs;
	protected int[] inputNorms;
	protected int[] outputNorms;
	protected int maxInputs;
	protected int nonMandatoryInputs;
	
	public NNGenomeParser(GeneticTrainerConfig configIn)
	{
		config = configIn;
		countInputs();
		createNumGeneVals();
	}
	
	/**
	 * Sums every column across all input groups into maxInputs, which later sets the default
	 * largest hidden layer; only the groups that are not mandatory get a gene.
	 */
	private void countInputs()
	{
		maxInputs = 0;
		nonMandatoryInputs = 0;
		for (InputGene input : config.getInputs())
		{
			maxInputs += input.getInputs().length;
			if (!input.isMandatory())
			{
				nonMandatoryInputs += 1;
			}
		}
	}
	
	/**
	 * Set a default range of values for each selectable feature
	 */
	private void createNumGeneVals()
	{
		ArrayList<Integer> numGeneVals = new ArrayList<Integer>();
		
		//add gene position for each selectable category or range of features
		for (int i = 0; i < nonMandatoryInputs; i++)
		{
			numGeneVals.add(2); //on or off
		}
		int genomePos = nonMandatoryInputs;
		
		if (config.isOptNetworkType())
		{
			numGeneVals.add(NeuralNetwork.NETWORK_TYPE_STRINGS.length);
			networkTypePos = genomePos++;
		}
		
		if (config.isOptHiddenActFunc())
		{
			numGeneVals.add(NeuralNetModel.ACTIVATION_FUNCTION_CHARS.length);
			hiddenActPos = genomePos++;
		}
		
		if (config.isOptOutputActFunc())
		{
			numGeneVals.add(NeuralNetModel.ACTIVATION_FUNCTION_CHARS.length);
			outputActPos = genomePos++;
		}
		
		if (config.isOptInputNorm())
		{
			numGeneVals.add(NeuralNetModel.NORMALIZATION_OPTION_STRINGS.length);
			inputNormPos = genomePos++;
		}

		if (config.isOptOutputNorm()) //certain act functions require certain norms
		{
			numGeneVals.add(NeuralNetModel.NORMALIZATION_OPTION_STRINGS.length);
			outputNormPos = genomePos++;
		}
		
		//hidden layer sizes can be 1 up to max # per layer
		//number of hidden layers can be 1 up to max hidden layers
		
		//number of hidden layers option
		numGeneVals.add(config.getMaxHiddenLayers());
		// The count gene's value v means v + 1 hidden layers, so with a maximum of 3 it ranges
		// over 0..2, giving 1 to 3 layers.
		numHLPos = genomePos++;
		// The post-decrement sets firstHLPos to the first layer-size gene and then steps genomePos
		// back, so the loop below adds one per layer starting at that index.
		firstHLPos = genomePos--; //firstHL doesn't get its own gene.
		
		//size options for each hidden layer
		int maxHiddenLayerSize = (int)(maxInputs * 1.41);
		if (config.getMaxNodesPerHiddenLayer() > 0)
		{
			maxHiddenLayerSize = config.getMaxNodesPerHiddenLayer();
		}
		for (int i = 0; i < config.getMaxHiddenLayers(); i++)
		{
			numGeneVals.add(maxHiddenLayerSize);
			genomePos++;
		}
		// lastHLPos is one past the final layer-size gene; the later ++ leaves genomePos pointing
		// at that same index, so the next optional gene starts there.
		lastHLPos = genomePos++;
		
		if (config.isOptDropout())
		{
			numGeneVals.add(2); //useDropout on/off
			useDropoutPos = genomePos++;
			numGeneVals.add(inputDropoutSteps);
			inputDropoutPos = genomePos++;
			numGeneVals.add(hiddenDropoutSteps);
			hiddenDropoutPos = genomePos++;
		}
		
		if (config.isOptBatchSize())
		{
			numGeneVals.add(batchSizeSteps); //steps of batchSizeStepSize above minBatchSize
			batchSizePos = genomePos++;
		}
		
		if (config.isOptMomentum())
		{
			numGeneVals.add(momentumSteps); //test 0.1 to 0.97
			momentumPos = genomePos++;
		}
		
		if (config.isOptLearningRate())
		{
			numGeneVals.add(learningRateSteps);
			learningRatePos = genomePos++;
		}
		genomeSizeVec = IOUtils.convertArrayToPrimitive(numGeneVals.toArray(new Integer[0]));
		
	}
	
	/**
	 * Decodes the genome and builds one training task: selected columns, decoded network and
	 * training settings, input ranges, column indices and a cost estimate. Returns an inactive
	 * task when no input group is selected.
	 */
	public SingleTrainTaskInfo getSingleTaskInfo(Genome genome, int memberInd, int jobNumber, String[] allInputNames, String[] clusterVarNames, HashMap<String, DoubleRange> inputMinsMaxs)
	{
		setDecodedGenome(genome.decode());
		
		//figure out which columns this model will use based on the genome
		ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>(); 
		int nonMandatoryIdx = 0;
		
		boolean hasActiveGenes = false;
		boolean[] combination = new boolean[config.getInputs().length];
		for (int i = 0; i < config.getInputs().length; i++)
		{
			ColumnInfo[] inputs = config.getInputs()[i].getInputs();
			boolean useGene = false;
			if (config.getInputs()[i].isMandatory())
			{ 
				useGene = true;
			}
			else
			{
				// Non-mandatory groups consume genome slots in order, so group order in
				// config.getInputs() must match the order of the on/off genes.
				if (decodedGenome[nonMandatoryIdx] == 1)
				{
					useGene = true;
				}
				nonMandatoryIdx++;
			}
			
			if (useGene)
			{
				hasActiveGenes = true;
				columns.addAll(Arrays.asList(inputs));
				combination[i] = true;
			}
			else
			{
				combination[i] = false;
			}
		}
		
		// An empty column list would leave the model with no inputs, and hiddenLayerNodes would be
		// sized against nothing, so the task is marked inactive here.
		if (!hasActiveGenes) { //no inputs selected: return an inactive task
			return new SingleTrainTaskInfo();
		}
		
		//now we get a list of input names, etc on which to base our model.
		String[] inputNamesTmp = new String[columns.size()]; //the reduced version
		for (int i = 0; i < columns.size(); i++)
		{
			ColumnInfo colInfo = columns.get(i);
			inputNamesTmp[i] = colInfo.getName();
		}
		
		//now use the other genetic parsing functions to get the rest of our parameters.
		int[] hiddenLayerNodes = getHiddenLayers();
		ModelConfig localModelConfig = new ModelConfig(config.getModelConfig());
		TrainingConfig localTrainingConfig = new TrainingConfig(config.getTrainingConfig());
		localModelConfig.setHiddenLayers(hiddenLayerNodes);
		localModelConfig.setNetworkType(getNetworkType());
		localModelConfig.setHiddenActFunc(getHiddenActFunc());
		localModelConfig.setOutputActFunc(getOutputActFunc());
		
		int inputNormType = getInputNormType();
		int outputNormType = getOutputNormType();
		localModelConfig.setInputNormType(inputNormType);
		localModelConfig.setOutputNormType(outputNormType);
		
		localModelConfig.setUseDropout(isUseDropout());
		localModelConfig.setInputDropout(getInputDropout());
		localModelConfig.setHiddenDropout(getHiddenDropout());
		
		localTrainingConfig.setBatchTraining(isUseBatchTraining());
		localTrainingConfig.setBatchSize(getBatchSize());
		localTrainingConfig.setMomentum(getMomentum());
		localTrainingConfig.setLearningRate(getLearningRate());
		
		//groups pattern sets by normalization type
		String patternSetKey = inputNormType + "," + outputNormType;
		
		//compound models also take the cluster variables not already among the model's inputs
		String[] clusterOnlyVarNames = new String[0];
		if (config.getModelType().equals("compound"))
		{
			clusterOnlyVarNames = IOUtils.removeFromArray(clusterVarNames, inputNamesTmp);
		}
		String[] thisInputNames = new String[columns.size() + clusterOnlyVarNames.length];
		double[] thisInputMins = new double[thisInputNames.length];
		double[] thisInputMaxs = new double[thisInputNames.length];
		
		System.arraycopy(inputNamesTmp, 0, thisInputNames, 0, columns.size());
		System.arraycopy(clusterOnlyVarNames, 0, thisInputNames, columns.size(), clusterOnlyVarNames.length);
		
		for (int i = 0; i < thisInputNames.length; i++)
		{
			// Every input and cluster variable name must have an entry in inputMinsMaxs; a missing
			// one throws a NullPointerException here.
			thisInputMins[i] = inputMinsMaxs.get(thisInputNames[i]).getMin();
			thisInputMaxs[i] = inputMinsMaxs.get(thisInputNames[i]).getMax();
		}
		
		//indices of this model's inputs within all input columns
		int[] colIndices = new int[thisInputNames.length];
		for (int i = 0; i < thisInputNames.length; i++)
		{
			for (int j = 0; j < allInputNames.length; j++)
			{
				// The first matching name wins; a name absent from allInputNames leaves its index
				// at 0.
				if (thisInputNames[i].equals(allInputNames[j]))
				{
					colIndices[i] = j;
					break;
				}
			}
		}
		
		//the model's own inputs, without the cluster-only variables
		String[] modelOnlyInputNames = Arrays.copyOf(thisInputNames, columns.size());
		
		//rough cost estimate: number of weights between consecutive layers
		int trainingExpense = 0;
		// Each input expands into several functional nodes depending on the network type, so a
		// larger input layer raises the cost estimate.
		int inputLayerSize = thisInputNames.length * NeuralNetwork.NUM_FUNCTIONAL_NODES_PER_INPUT[localModelConfig.getNetworkType()];
		trainingExpense += inputLayerSize * hiddenLayerNodes[0];
		for (int i = 1; i < hiddenLayerNodes.length; i++)
		{
			trainingExpense += hiddenLayerNodes[i] * hiddenLayerNodes[i - 1];
		}
		
		localTrainingConfig.setJobTag("model " + getHashName(genome) + " (job number " + jobNumber + ")");
		SingleTrainTaskInfo trainTaskInfo = new SingleTrainTaskInfo(patternSetKey,
																	config,
																	localModelConfig,
																	localTrainingConfig,
																	combination,
																	thisInputNames,
																	modelOnlyInputNames,
																	thisInputMins,
																	thisInputMaxs,
																	config.getOutputs()[0].getMin(),
																	config.getOutputs()[0].getMax(),
																	colIndices,
																	jobNumber,
																	memberInd,
																	trainingExpense,
																	genome);
		return trainTaskInfo;
	}
	
	public int getNetworkType()
	{
		if (config.isOptNetworkType())
		{
			return decodedGenome[networkTypePos];
		}
		return config.getModelConfig().getNetworkType();	
	}
	
	public int getHiddenActFunc()
	{
		if (config.isOptHiddenActFunc())
		{
			return decodedGenome[hiddenActPos];
		}
		return config.getModelConfig().getHiddenActFunc();	
	}
	
	public int getOutputActFunc()
	{
		if (config.isOptOutputActFunc())
		{
			return decodedGenome[outputActPos];
		}
		return config.getModelConfig().getOutputActFunc();	
	}
	
	public int getInputNormType()
	{
		if (config.isOptInputNorm())
		{
			return decodedGenome[inputNormPos];
		}
		return config.getModelConfig().getInputNormType();	
	}
	
	public int getOutputNormType()
	{
		int norm;
		if (config.isOptOutputNorm())
		{
			norm = decodedGenome[outputNormPos];
		}
		else
		{
			norm = config.getModelConfig().getOutputNormType();
		}
		//certain output act functions require certain norms
		int reqNormFunc = NeuralNetModel.ACTIVATION_FUNCTION_NORMALIZATIONS[getOutputActFunc()];
		if (reqNormFunc > -1)
		{
			norm = reqNormFunc;
		}
		return norm;
	}
	
	/**
	 * The first N spaces in the hidden layers vector will be populated, 
	 * where N is the selected number of hidden layers.
	 */
	public int[] getHiddenLayers()
	{
		// The genome holds one size gene per possible layer, but only the first count+1 are read;
		// the remaining genes have no effect on the result.
		int[] hl = new int[decodedGenome[numHLPos] + 1];
		int hlPos = firstHLPos;
		for (int i = 0; i < hl.length; i++)
		{
			// A size gene value v gives v + 1 nodes, so a gene with 14 values gives 1 to 14 nodes.
			hl[i] = decodedGenome[hlPos++] + 1; //can't have hidden layers with 0 nodes.
		}
		return hl;
	}
	
	public boolean isUseDropout()
	{
		if (config.isOptDropout())
		{
			return decodedGenome[useDropoutPos] == 1;
		}
		return config.getModelConfig().isUseDropout();
	}
	
	public int getInputDropout()
	{
		if (config.isOptDropout())
		{
			// Maps step 0..inputDropoutSteps-1 linearly onto 0..maxInputDropout: with 32 steps and
			// a maximum of 20, step 31 gives 20 and step 16 gives round(10.32) = 10.
			return (int)Math.round((double)maxInputDropout * decodedGenome[inputDropoutPos] / (inputDropoutSteps - 1));
		}
		return config.getModelConfig().getInputDropout();
	}
	
	public int getHiddenDropout()
	{
		if (config.isOptDropout())
		{
			// Same linear mapping onto 0..maxHiddenDropout: step 31 gives 40.
			return (int)Math.round(((double)maxHiddenDropout * decodedGenome[hiddenDropoutPos])/ (hiddenDropoutSteps - 1));
		}
		return config.getModelConfig().getHiddenDropout();
	}
	
	//rounded to 3 decimal places
	public double getMomentum()
	{
		double ret;
		if (config.isOptMomentum())
		{
			// Step 0 gives 0.1 and step 63 gives 0.1 + 0.87 = 0.97.
			ret = minMomentum + decodedGenome[momentumPos] * momentumRange / (momentumSteps - 1);
		}
		else
		{
			ret = config.getTrainingConfig().getMomentum();
		}
		return DoubleMath.Round(ret, 3);
	}
	
	//batch training is on whenever the batch size is being optimized
	public boolean isUseBatchTraining()
	{
		return config.getTrainingConfig().isBatchTraining() || config.isOptBatchSize();
	}
	
	public int getBatchSize()
	{
		if (config.isOptBatchSize())
		{
			// Step 0 gives 100 and step 127 gives 100 + 1270 = 1370.
			return minBatchSize + decodedGenome[batchSizePos] * batchSizeStepSize;
		}
		return config.getTrainingConfig().getBatchSize();
	}

	public double getLearningRate()
	{
		double ret;
		if (config.isOptLearningRate())
		{
			// Spreads the steps from minLearningRate up to the configured learning rate, which
			// serves as the upper bound: with a configured rate of 0.1, step 63 gives 0.1; a
			// configured rate below 0.001 makes the values decrease instead.
			ret = minLearningRate + decodedGenome[learningRatePos] * (config.getTrainingConfig().getLearningRate() - minLearningRate) / (learningRateSteps - 1);
		}
		else
		{
			ret = config.getTrainingConfig().getLearningRate();
		}
		return DoubleMath.Round(ret, 4);
	}
	
	public GeneticTrainerConfig getConfig()
	{
		return config;
	}
	
	@Override
	public void setDecodedGenome(int[] genome)
	{
		// Keeps a private copy so later changes to the decoded array cannot alter the parser's
		// state.
		decodedGenome = Arrays.copyOf(genome,genome.length);
	}
	
	public int[] getGenomeSizeVec()
	{
		return genomeSizeVec;
	}

	/**
	 * Builds a genome of effective settings (defaults and forced normalizations applied, unused
	 * layer and dropout genes dropped), so that genomes which produce the same model map to equal
	 * arrays.
	 */
	@Override
	public int[] getEffectiveGenome(Genome genome)
	{
		setDecodedGenome(genome.decode());
		ArrayList<Integer> effGenome = new ArrayList<Integer>();
		
		//1 for each possible input
		for (int i = 0; i < nonMandatoryInputs; i++)
		{
			effGenome.add(decodedGenome[i]);
		}
		//1 for network type
		effGenome.add(getNetworkType());
		//1 for hidden node activation function
		effGenome.add(getHiddenActFunc());
		//1 for output node activation function
		effGenome.add(getOutputActFunc());
		//1 for input normalization function
		effGenome.add(getInputNormType());
		//1 for output normalization function
		effGenome.add(getOutputNormType());
		
		//## for the hidden layers
		for (int hl : getHiddenLayers())
		{
			effGenome.add(hl);
		}
		
		//1 for using dropout
		effGenome.add(isUseDropout() ? 1 : 0);
		if (isUseDropout())
		{
			//2 for dropout settings
			effGenome.add(getInputDropout());
			effGenome.add(getHiddenDropout());
		}
		
		//1 for momentum chromosome
		effGenome.add(decodedGenome[momentumPos]);
		//1 for batch training setting
		effGenome.add(isUseBatchTraining() ? 1 : 0);
		if (isUseBatchTraining())
		{
			//1 for batch size
			effGenome.add(getBatchSize());
		}
		//1 for learning rate
		effGenome.add(decodedGenome[learningRatePos]);
		
		return IOUtils.convertArrayToPrimitive(effGenome.toArray(new Integer[0]));
	}

	public String getSummary()
	{
		String str = "";
		str += "input expansion: " + NeuralNetwork.NETWORK_TYPE_STRINGS[getNetworkType()] + " ";
		str += "hidden act: " + NeuralNetModel.ACTIVATION_FUNCTION_STRINGS[getHiddenActFunc()] + " ";
		str += "output act: " + NeuralNetModel.ACTIVATION_FUNCTION_STRINGS[getOutputActFunc()] + " ";
		str += "input norm: " + NeuralNetModel.NORMALIZATION_OPTION_STRINGS[getInputNormType()] + " ";
		str += "output norm: " + NeuralNetModel.NORMALIZATION_OPTION_STRINGS[getOutputNormType()] + " ";
		
		str += "hidden layers: " + Arrays.toString(getHiddenLayers()) + " ";
		str += "batch training: " + isUseBatchTraining() + " (" + getBatchSize() + ") ";
		str += "use dropout: " + isUseDropout() + " ";
		if (isUseDropout())
		{
			str += getInputDropout() + " " + getHiddenDropout() + " ";
		}
		str += "momentum: " + getMomentum() + " ";
		str += "learning rate: " + getLearningRate() + " ";
		return str;
	}
}
