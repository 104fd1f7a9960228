package com.norsavia.models.compoundneural;

import com.norsavia.models.cluster.ClusteringResult;
import com.norsavia.models.neuralnet.NeuralNetTrainingListener;

/**
 * This is the interface for listening to notifications from the training process
 * of the compound neural model.
 */
public interface CompoundNeuralNetTrainingListener extends NeuralNetTrainingListener {
    
    
    /**
     * Clustering process completed.
     * @param result Data over cluster process- summary statistics over
     * fraction of data in and out of the clusters.
     */
    public void clusteringCompleted(ClusteringResult result);
}
