package com.norsavia.models.compoundneural.batchtrainer;

import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.neuralnet.batchtrain.BatchTrainer;

/**
 * Batch trainer window for a {@link CompoundNeuralModel}: each structure is trained as a compound
 * model copied from the base (see NeuralStructure#setupTraining), clustering included.
 */
public class CNBatchTrainer extends BatchTrainer {

	/**
	 * Only narrows the accepted model type to CompoundNeuralModel; all behaviour comes from
	 * BatchTrainer.
	 */
	public CNBatchTrainer(CompoundNeuralModel model) {
		super(model);
	}
}
