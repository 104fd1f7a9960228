/*
 * Extends the neural-net model contract with cluster variable names and a separate list of
 * modelling inputs.
 */
package com.norsavia.models;

public interface IClusteredNNetModel extends INNetModel {
	public String[] getAllClusterVarNames();
	public int getNumModellingInputs();
	public String[] getModellingInputNames();
	public void setModellingInputNames(String[] inputs);
}
