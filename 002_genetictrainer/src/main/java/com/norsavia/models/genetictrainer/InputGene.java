/*
 * Groups one or more input columns into a single gene, named after the first column. Each gene
 * also carries mandatory and seed flags and a weight that starts at 50.
 */
package com.norsavia.models.genetictrainer;

import com.norsavia.common.ColumnInfo;

import java.io.Serializable;

public class InputGene implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The array is kept by reference and must hold at least one element, since the name comes from
	 * inputs[0]; an empty array throws.
	 */
	public InputGene(ColumnInfo[] inputs)
	{
		this.inputs = inputs;
		this.name = inputs[0].getName();
	}
	
	public InputGene(ColumnInfo inputs)
	{
		this.inputs = new ColumnInfo[1];
		this.inputs[0] = inputs;
		this.name = inputs.getName();		
	}
	
	protected String name = "";
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	
	protected ColumnInfo[] inputs;
	public ColumnInfo[] getInputs() { return inputs; }
	public void setInputs(ColumnInfo[] inputField) { this.inputs = inputField; }
	
	/**
	 * Indexes straight into the array, so an index outside it throws.
	 */
	public ColumnInfo getInputs(int index) { return inputs[index]; }
	public void setInputs(int index, ColumnInfo ci) { inputs[index] = ci; }
	
	protected boolean mandatory = false;
	public boolean isMandatory() { return mandatory; }
	public void setMandatory(boolean mandatory) { this.mandatory = mandatory; }
	
	protected boolean seed = false;
	public boolean isSeed() { return seed; }
	public void setSeed(boolean seed) { this.seed = seed; }
	
	protected int weight = 50;
	public int getWeight() { return weight; }
	public void setWeight(int weight) { this.weight = weight; }
}
