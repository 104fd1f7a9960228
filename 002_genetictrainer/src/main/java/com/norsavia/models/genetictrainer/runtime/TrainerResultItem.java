/*
 * Keeps the fields of trainer results serialized under this package's class name. readResolve
 * replaces each deserialized instance with a com.norsavia.models.genetictrainer.TrainerResultItem
 * built from those fields. serialVersionUID and the field names must stay as they are for such
 * data to load.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.TrainingConfig;

import java.io.File;
import java.io.Serializable;

@Deprecated
public class TrainerResultItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    File trainerFolder;

    protected String modelName = "";
    protected double fitness = 0.0;
    protected double[] dcc;
    protected double trainError = -1.0;
    protected double testError = -1.0;
    protected int[] hiddenLayers = null;
    boolean[] selectedGenes;
    String[] inputNames;
    String[] modelOnlyInputNames;
    ModelConfig modelConfig;
    TrainingConfig trainingConfig;
    
    private TrainerResultItem(){
    	
    }
    /**
     * Argument order must follow the other class's constructor, and fitness goes last.
     */
    private Object readResolve(){
    	return new com.norsavia.models.genetictrainer.TrainerResultItem(trainerFolder, modelName, inputNames, modelOnlyInputNames, selectedGenes, dcc,
				trainError, testError, hiddenLayers, modelConfig, trainingConfig, fitness);
    }
}
