/*
 * Holds the outcome of one trained candidate network: its name, fitness, DCC values, train and
 * test error, hidden layer sizes, gene mask, input names and copies of its model and training
 * configs. The network itself sits on disk as modelName plus ".gmdl" inside trainerFolder, written
 * by saveModel and read back by loadModel, so both name and folder must be set before either call.
 * Instances sort highest fitness first through compareTo, and readResolve gives
 * modelOnlyInputNames a value after deserialization.
 */
package com.norsavia.models.genetictrainer;

import com.norsavia.models.ModelFile;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.TrainingConfig;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

import javax.swing.JOptionPane;

public class TrainerResultItem implements Serializable,Comparable {
	private static final long serialVersionUID = 1L;
	File trainerFolder;
	
	protected String modelName = "";
	protected double fitness = 0;
	/**
	 * Unlike the other arrays passed to the constructor, dcc keeps the caller's array itself, so
	 * later edits to that array show here.
	 */
	protected double[] dcc;
	protected double trainError = -1;
	protected double testError = -1;
	protected int[] hiddenLayers = null;
	
	//gene selection and names
	boolean[] selectedGenes;
	String[] inputNames;
	String[] modelOnlyInputNames;
	
	//Configurations
	ModelConfig modelConfig;
	TrainingConfig trainingConfig;
	
	public TrainerResultItem(
			File trainerFolder,
			String modelName,
			String[] inputNames,
			String[] modelOnlyInputNames,
			boolean[] selectedGenes,
			double[] dcc,
			double trainError,
			double testError,
			int[] hiddenLayers,
			ModelConfig modelConfig,
			TrainingConfig trainingConfig,
			double fitness) {
		
		this.trainerFolder = trainerFolder;
		this.modelName = modelName;
		// inputNames, selectedGenes and hiddenLayers must be non-null because Arrays.copyOf
		// dereferences them; copying keeps later edits to the caller's arrays out of this item.
		this.inputNames = Arrays.copyOf(inputNames, inputNames.length);
		if (modelOnlyInputNames != null) {
			this.modelOnlyInputNames = Arrays.copyOf(modelOnlyInputNames, modelOnlyInputNames.length);
		} else {
			// A null modelOnlyInputNames falls back to its own copy of inputNames, so the field is
			// never null right after construction.
			this.modelOnlyInputNames = Arrays.copyOf(inputNames, inputNames.length);
		}
		this.selectedGenes = Arrays.copyOf(selectedGenes, selectedGenes.length);
		this.fitness = fitness;
		this.dcc = dcc;
		this.trainError = trainError;
		this.testError = testError;
		this.hiddenLayers = Arrays.copyOf(hiddenLayers, hiddenLayers.length);
		// New config objects are built from the given ones rather than sharing their references.
		this.modelConfig = new ModelConfig(modelConfig);
		this.trainingConfig = new TrainingConfig(trainingConfig);	
	}
	
    @Override
    public int compareTo(Object o) {
        // Raw Comparable, so an argument that is not a TrainerResultItem throws
        // ClassCastException. Higher fitness sorts first: this at 90 against other at 70 returns
        // -1, so this comes earlier; equal fitness gives 0.
        TrainerResultItem obj = (TrainerResultItem) o;
        if (obj.getFitness() < getFitness()) return -1;
        if (obj.getFitness() > getFitness()) return 1;
        return 0;
    }
	
	public ModelConfig getModelConfig() {
		return modelConfig;
	}

	public void setModelConfig(ModelConfig modelConfig) {
		this.modelConfig = modelConfig;
	}

	public TrainingConfig getTrainingConfig() {
		return trainingConfig;
	}

	public void setTrainingConfig(TrainingConfig trainingConfig) {
		this.trainingConfig = trainingConfig;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public double getFitness() {
		return fitness;
	}

	public void setFitness(double fitness) {
		this.fitness = fitness;
	}

	public boolean[] getSelectedGenes() {
		return selectedGenes;
	}

	public void setSelectedGenes(boolean[] selectedGenes) {
		this.selectedGenes = selectedGenes;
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

	public double[] getDcc() {
		return dcc;
	}

	public void setDcc(double[] dcc) {
		this.dcc = dcc;
	}

	public double getTrainError() {
		return trainError;
	}

	public void setTrainError(double trainError) {
		this.trainError = trainError;
	}

	public double getTestError() {
		return testError;
	}

	public void setTestError(double testError) {
		this.testError = testError;
	}

	public int[] getHiddenLayers() {
		return hiddenLayers;
	}

	public void setHiddenLayers(int[] hiddenLayers) {
		this.hiddenLayers = hiddenLayers;
	}
	
	public void saveModel(NeuralNetModel model) throws Exception {
		File file = new File(trainerFolder, modelName + ".gmdl");
		ModelFile modelFile = new ModelFile(model);
		modelFile.saveModel(file);
	}
	
	public NeuralNetModel loadModel() throws Exception {
		File file = new File(trainerFolder, modelName + ".gmdl");
		ModelFile modelFile = new ModelFile(file);
		return (NeuralNetModel)modelFile.getModel();
	}
	
	/**
	 * The folder comes from the argument, not trainerFolder, and the result of File.delete is
	 * discarded, so a missing file raises nothing.
	 */
	public void deleteModel(File folder) throws Exception {
		File file = new File(folder, modelName + ".gmdl");
		file.delete();
	}

	public void loadTrainingConfig() {
		// Loads only when no config is held, by reading the whole model from disk and copying its
		// training config. On any failure a modal Swing error dialog appears and trainingConfig
		// stays null.
		if (this.trainingConfig == null) {
           try {
               this.trainingConfig = new TrainingConfig(this.loadModel().getTrainingConfig());
           } catch (Exception ex) {
               JOptionPane.showMessageDialog(null, "Error loading model " + this.getModelName(), "Error", JOptionPane.ERROR_MESSAGE);
           }
		}
	}

	public void setTrainerFolder(File folder) {
		trainerFolder = folder;
	}
	
    //Called when the object is deserialized
    //Use this method to populate variables that may be missing
    //from previously serialized objects
    public Object readResolve() {
        // inputNames must be non-null here, or the read fails with a NullPointerException.
        if (this.modelOnlyInputNames == null) {
            this.modelOnlyInputNames = Arrays.copyOf(inputNames, inputNames.length);
        }
        
        return this;    	
    }
}
