/*
 * Holds a model's display names, input and output ranges, and the gain, time constant and dead
 * time that SISOModel reads on every prediction step. The defaults give a unit gain, a one-second
 * time constant, no dead time, and ranges of 0 to 100.
 */
package com.norsavia.models.FOPDT;

import java.io.Serializable;

public class SISOModelConfig implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	
	private String inputName = "Input";
	public String getInputName() { return inputName; }
	public void setInputName(String inputName) { this.inputName = inputName; }
	
	private String outputName = "Output";
	public String getOutputName() { return outputName; }
	public void setOutputName(String outputName) { this.outputName = outputName; }
	
	private double inputMin = 0;
	public double getInputMin() { return inputMin; }
	public void setInputMin(double inputMin) { this.inputMin = inputMin; }
	
	private double inputMax = 100;
	public double getInputMax() { return inputMax; }
	public void setInputMax(double inputMax) { this.inputMax = inputMax; }
	
	private double outputMin = 0;
	public double getOutputMin() { return outputMin; }
	public void setOutputMin(double outputMin) { this.outputMin = outputMin; }
	
	private double outputMax = 100;
	public double getOutputMax() { return outputMax; }
	public void setOutputMax(double outputMax) { this.outputMax = outputMax; }
	
	private double gain = 1.0;
	public double getGain() { return gain; }
	public void setGain(double gain) { this.gain = gain; }
	
	/**
	 * The time constant and dead time are in seconds. SISOModel multiplies both by 1000 to compare
	 * them against millisecond timestamps.
	 */
	private double timeConstant = 1.0;
	public double getTimeConstant() { return timeConstant; }
	public void setTimeConstant(double timeConstant) { this.timeConstant = timeConstant; }
	
	private double deadTime = 0.0;
	public double getDeadTime() { return deadTime; }
	public void setDeadTime(double deadTime) { this.deadTime = deadTime; }
	
	/**
	 * Object.clone copies each field. All fields are primitives or immutable Strings, so the copy
	 * and the original share nothing mutable.
	 */
	@Override
	public SISOModelConfig clone() throws CloneNotSupportedException
	{
		return (SISOModelConfig)super.clone();
	}
}
