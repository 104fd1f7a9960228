/*
 * Serializable holder for the settings and data layout of one training job, filled by
 * NNGenomeParser.getSingleTaskInfo from one decoded genome. That method calls the full constructor
 * with model and training configs derived from the genome, plus the chosen input columns and their
 * ranges. When the genome switches on no input group, it returns the no-argument form instead,
 * which leaves the task marked inactive. The constructor and setters store the given arrays and
 * configs by reference without copying them.
 */
package com.norsavia.models.genetictrainer;

import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.TrainingConfig;

import java.io.Serializable;

public class SingleTrainTaskInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The full constructor sets this to true. The no-argument constructor leaves it at the Java
	 * default of false, which marks a genome that selected no inputs.
	 */
	boolean activeGenes;
	/**
	 * Built as "inputNorm,outputNorm", so input norm 1 with output norm 0 gives "1,0"; tasks with
	 * equal normalization types get the same key.
	 */
	String jobPatternSetKey;
	Genome genome;
	/**
	 * One flag per configured input group, in config order; a group is true when it is mandatory
	 * or its gene decoded to 1.
	 */
	boolean[] geneSelection;
	String[] inputNames; //entire selection, inclusive of additional cluster variables
	String[] modelOnlyInputNames; //just the model's selection
	/**
	 * Parallel to inputNames: entry i holds the min and max looked up for inputNames[i].
	 */
	double[] inputMins;
	double[] inputMaxes;
	double outputMin;
	double outputMax;
	/**
	 * Column position of each inputNames entry within the full input name list; a name that is not
	 * found leaves its entry at 0.
	 */
	int[] colIndices;
	int jobNumber;
	int memberInd;
	GeneticTrainerConfig genConfig;
	ModelConfig localModelConfig;
	TrainingConfig localTrainingConfig;
	/**
	 * Sum of weight counts between consecutive layers: an input layer of 3 nodes with hidden
	 * layers [4, 2] gives 3*4 + 4*2 = 20.
	 */
	int trainingExpense;
	
	
	/**
	 * Every field stays null, zero or false here, so the getters return those defaults.
	 */
	public SingleTrainTaskInfo()
	{
		
	}
	
	public SingleTrainTaskInfo(
							  String jobPatternSetKey,
							  GeneticTrainerConfig genConfig,
							  ModelConfig localModelConfig,
							  TrainingConfig localTrainingConfig,
							  boolean[] geneSelection,
							  String[] inputNames,
							  String[] modelOnlyInputNames,
							  double[] inputMins,
							  double[] inputMaxes,
							  double outputMin,
							  double outputMax,
							  int[] colIndices,
							  int jobNumber,
							  int memberInd,
							  int trainingExpense,
							  Genome genome
	)
	{
		this.jobPatternSetKey = jobPatternSetKey;
		this.genConfig = genConfig;
		this.localModelConfig = localModelConfig;
		this.localTrainingConfig = localTrainingConfig;
		this.geneSelection = geneSelection;
		this.inputNames = inputNames;
		this.modelOnlyInputNames = modelOnlyInputNames;
		this.inputMins = inputMins;
		this.inputMaxes = inputMaxes;
		this.outputMin = outputMin;
		this.outputMax = outputMax;
		this.colIndices = colIndices;
		this.jobNumber = jobNumber;
		this.memberInd = memberInd;
		this.trainingExpense = trainingExpense;
		this.genome = genome;
		activeGenes = true;
	}

	public GeneticTrainerConfig getGenConfig() {
		return genConfig;
	}

	public void setGenConfig(GeneticTrainerConfig genConfig) {
		this.genConfig = genConfig;
	}

	public ModelConfig getLocalModelConfig() {
		return localModelConfig;
	}

	public void setLocalModelConfig(ModelConfig localModelConfig) {
		this.localModelConfig = localModelConfig;
	}

	public TrainingConfig getLocalTrainingConfig() {
		return localTrainingConfig;
	}

	public void setLocalTrainingConfig(TrainingConfig localTrainingConfig) {
		this.localTrainingConfig = localTrainingConfig;
	}

	public int[] getColIndices() {
		return colIndices;
	}

	public void setColIndices(int[] colIndices) {
		this.colIndices = colIndices;
	}

	public String getJobPatternSetKey() {
		return jobPatternSetKey;
	}

	public void setJobPatternSetKey(String jobPatternSetKey) {
		this.jobPatternSetKey = jobPatternSetKey;
	}

	public double getOutputMin() {
		return outputMin;
	}

	public void setOutputMin(double outputMin) {
		this.outputMin = outputMin;
	}

	public double getOutputMax() {
		return outputMax;
	}

	public void setOutputMax(double outputMax) {
		this.outputMax = outputMax;
	}

	public boolean[] getGeneSelection() {
		return geneSelection;
	}

	public void setGeneSelection(boolean[] geneSelection) {
		this.geneSelection = geneSelection;
	}

	public String[] getInputNames() {
		return inputNames;
	}

	public void setInputNames(String[] inputNames) {
		this.inputNames = inputNames;
	}
	
	public String[] getModelOnlyInputNames() {
		return modelOnlyInputNames;
	}

	public void setModelOnlyInputNames(String[] modelOnlyInputNames) {
		this.modelOnlyInputNames = modelOnlyInputNames;
	}

	public double[] getInputMins() {
		return inputMins;
	}

	public void setInputMins(double[] inputMins) {
		this.inputMins = inputMins;
	}

	public double[] getInputMaxes() {
		return inputMaxes;
	}

	public void setInputMaxs(double[] inputMaxes) {
		this.inputMaxes = inputMaxes;
	}

	public int getJobNumber() {
		return jobNumber;
	}

	public void setJobNumber(int jobNumber) {
		this.jobNumber = jobNumber;
	}

	public int getMemberInd() {
		return memberInd;
	}

	public void setMemberInd(int memberInd) {
		this.memberInd = memberInd;
	}

	public int getTrainingExpense() {
		return trainingExpense;
	}

	public void setTrainingExpense(int trainingExpense) {
		this.trainingExpense = trainingExpense;
	}

	public Genome getGenome() {
		return genome;
	}

	public void setGenome(Genome genome) {
		this.genome = genome;
	}

	public boolean isActiveGenes() {
		return activeGenes;
	}

	public void setActiveGenes(boolean activeGenes) {
		this.activeGenes = activeGenes;
	}

}
