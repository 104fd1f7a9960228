/*
 * A neural network restricted to one cluster of the input space. The constructor copies a base
 * model and then calls updateParameters, which copies that model's parameters and scaling arrays,
 * narrows the input ranges to the cluster's bounds (matching variables by trimmed,
 * case-insensitive name) and points training at the cluster's purged data file. clusterInfo must
 * be set before updateParameters runs. belongsToCluster checks a row of values against the
 * cluster's reject rules.
 */
package com.norsavia.models.compoundneural;

import com.norsavia.models.cluster.ClusterInfo;
import com.norsavia.models.neuralnet.NeuralNetModel;

import java.io.Serializable;
import java.util.Arrays;

/**
 *
 * A neural network which works only on a part of the input space (defined by
 * the cluster's limits).
 * 
 */
public class NeuralClusterElement extends NeuralNetModel implements Serializable {

   private static final long serialVersionUID = 1L;
   protected ClusterInfo clusterInfo;
   
   public NeuralClusterElement() {
   }

   /**
    * Clone a neural net, putting it into a cluster
    * @param copyFrom
    * @param clusterInfo
    */
   public NeuralClusterElement(NeuralNetModel copyFrom, ClusterInfo clusterInfo) {
       super(copyFrom, false);
       // Must be assigned before updateParameters, which dereferences clusterInfo.
       this.clusterInfo = clusterInfo;
       updateParameters(copyFrom);
   }

   public void updateParameters(NeuralNetModel model) {
       super.copyFrom(model, true);
       String clusterName = clusterInfo.getName().trim().toLowerCase();
       // For example, model "Fuel" with cluster "A.csv " becomes "Fuel - Cluster a".
       name = model.getName() + " - Cluster " + clusterName.replace(".csv","");
       
       // Fresh array copies let the cluster bounds below be written without changing the source
       // model's arrays.
       inputMins    = Arrays.copyOf(model.getInputMins(), model.getInputMins().length);
       inputMaxs    = Arrays.copyOf(model.getInputMaxs(), model.getInputMaxs().length);
       inputNames   = Arrays.copyOf(model.getInputNames(), model.getInputNames().length);
       outputMins   = Arrays.copyOf(model.getOutputMins(), model.getOutputMins().length);
       outputMaxs   = Arrays.copyOf(model.getOutputMaxs(), model.getOutputMaxs().length);
       outputNames  = Arrays.copyOf(model.getOutputNames(), model.getOutputNames().length);

       // set up input bounds from the cluster
       String[] clusterVarNames = clusterInfo.getVariableNames();
       for (int i = 0; i < clusterVarNames.length; i++) {
           for (int j = 0; j < this.inputNames.length; j++) {
               if (inputNames[j].trim().toLowerCase().equals(clusterVarNames[i].trim().toLowerCase())) {
                   // A bound at ±Double.MAX_VALUE counts as unbounded, so the model's own limit is
                   // kept on that side.
                   if (clusterInfo.getVariableMins(i) > -Double.MAX_VALUE) {
                       inputMins[j] = clusterInfo.getVariableMins(i);
                   }
                   if (clusterInfo.getVariableMaxs(i) < Double.MAX_VALUE) {
                       inputMaxs[j] = clusterInfo.getVariableMaxs(i);
                   }
                   // Only the first input whose name matches receives the cluster bounds.
                   break;
               }
           }
       }
             
       trainingConfig.setTrainDataFile(clusterInfo.getPurgedClusterFile().getAbsolutePath());
       trainingConfig.setAutoSaveAfterTraining(false);
   }
   
   public ClusterInfo getClusterInfo() {
       return clusterInfo;
   }

   public void setClusterInfo(ClusterInfo clusterInfo) {
      this.clusterInfo = clusterInfo;
   }

   public boolean belongsToCluster(double[] ioValues) {
      // A null reason means the values are accepted.
      return clusterInfo.getRejectReason(ioValues) == null; // no reject reason means it belongs..
   }

   @Override
   public boolean isAutoSaveAfterTraining() {
      return false; // always false for compounds
   }

}
