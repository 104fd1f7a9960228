/*
 * Acts as a single-input, single-output model that keeps every input and output name and limit in
 * one SISOModelConfig, which is created with the model and never replaced. Indexed accessors
 * ignore the index, array setters read only element 0, and array getters wrap the one stored value
 * in a new one-element array. The editor is built around this same instance, so it works on the
 * same configuration the accessors read.
 */
package com.norsavia.models.FOPDT;

import com.norsavia.models.AbstractModel;
import com.norsavia.models.ui.AbstractModelEditor;

import java.io.Serializable;

import org.apache.logging.log4j.Logger;

public class FOPDTModel extends AbstractModel implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public double[] consult(double[] inputVector, Logger logger) throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public AbstractModelEditor getModelEditor() {
		return new FOPDTModelEditor(this);
	}

	/**
	 * The index is ignored, so any index overwrites the single output name.
	 */
	@Override
	public void setOutputNames(int index, String newOutputName) {
		modelConfig.setOutputName(newOutputName);
	}

	@Override
	public String getOutputNames(int index) {
		return modelConfig.getOutputName();
	}

	@Override
	public void setOutputNames(String[] outputNames) {
		// Only element 0 is used: an empty array throws ArrayIndexOutOfBoundsException, and extra
		// elements are dropped.
		modelConfig.setOutputName(outputNames[0]);
	}

	@Override
	public String[] getOutputNames() {
		// A fresh array is built on each call, so changing the returned array does not change the
		// stored name.
		return new String[] {modelConfig.getOutputName()};
	}

	@Override
	public void setInputNames(int index, String newInputName) {
		modelConfig.setInputName(newInputName);
	}

	@Override
	public String getInputNames(int index) {
		return modelConfig.getInputName();
	}

	@Override
	public void setInputNames(String[] inputNames) {
		modelConfig.setInputName(inputNames[0]);
	}

	@Override
	public String[] getInputNames() {
		return new String[] {modelConfig.getInputName()};
	}

	@Override
	public void setOutputMaxs(int index, double newOutputMaxs) {
		modelConfig.setOutputMax(newOutputMaxs);
	}

	@Override
	public double getOutputMaxs(int index) {
		return modelConfig.getOutputMax();
	}

	@Override
	public void setOutputMaxs(double[] outputMaxs) {
		modelConfig.setOutputMax(outputMaxs[0]);
	}

	@Override
	public void setOutputMins(int index, double newOutputMin) {
		modelConfig.setOutputMin(newOutputMin);
	}

	@Override
	public double getOutputMins(int index) {
		return modelConfig.getOutputMin();
	}

	@Override
	public void setOutputMins(double[] outputMins) {
		modelConfig.setOutputMin(outputMins[0]);
	}

	@Override
	public double[] getOutputMins() {
		return new double[] {modelConfig.getOutputMin()};
	}

	@Override
	public int getNumOutputs() {
		// Fixed at 1 to match the single stored value; callers looping up to this count only ever
		// use index 0.
		return 1;
	}

	@Override
	public void setInputMaxs(int index, double newInputMaxs) {
		modelConfig.setInputMax(newInputMaxs);
	}

	@Override
	public double getInputMaxs(int index) {
		return modelConfig.getInputMax();
	}

	@Override
	public void setInputMaxs(double[] inputMaxs) {
		modelConfig.setInputMax(inputMaxs[0]);
	}

	@Override
	public double[] getInputMaxs() {
		return new double[] {modelConfig.getInputMax()};
	}

	@Override
	public void setInputMins(int index, double newInputMins) {
		modelConfig.setInputMin(newInputMins);
	}

	@Override
	public double getInputMins(int index) {
		return modelConfig.getInputMin();
	}

	@Override
	public void setInputMins(double[] inputMins) {
		modelConfig.setInputMin(inputMins[0]);
	}

	@Override
	public double[] getInputMins() {
		return new double[] {modelConfig.getInputMin()};
	}

	@Override
	public int getNumInputs() {
		return 1;
	}
	
	/**
	 * Reference to model configuration.
	 */
	private final SISOModelConfig modelConfig;
	
	/**
	 * Returns the same object the accessors read and write, so edits made through it show up in
	 * getInputNames, getOutputMins and the other accessors.
	 */
	public SISOModelConfig getModelConfig() {
		return modelConfig;
	}
	
	/**
	 * Configuration for testing.
	 */
	private final ModelTestConfig testConfig;
	
	public ModelTestConfig getTestConfig() {
		return testConfig;
	}
	
	/**
	 * Create a new model.
	 */
	public FOPDTModel() {
		
		super();
		
		// Both configurations are made here and are final, so every accessor finds a non-null
		// configuration as soon as the model exists.
		this.modelConfig = new SISOModelConfig();
		this.testConfig = new ModelTestConfig();
		
	}

}
