/*
 * Holds a serializable set of values: a steady-state input and output, a list of input step
 * changes as time/value pairs, and a time horizon that defaults to 100. Each value is a plain
 * field with a getter and setter, and the step-change array starts empty rather than null.
 */
package com.norsavia.models.FOPDT;

import java.io.Serializable;

public class ModelTestConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	private double steadyStateInput = 0;
	public double getSteadyStateInput() { return steadyStateInput; }
	public void setSteadyStateInput(double steadyStateInput) { this.steadyStateInput = steadyStateInput; }
	
	private double steadyStateOutput = 0;
	public double getSteadyStateOutput() { return steadyStateOutput; }
	public void setSteadyStateOutput(double steadyStateOutput) { this.steadyStateOutput = steadyStateOutput; }
	
	private TimeValuePair[] inputStepChanges = new TimeValuePair[0];
	public TimeValuePair[] getInputStepChanges() { return inputStepChanges; }
	public void setInputStepChanges(TimeValuePair[] inputStepChanges) { this.inputStepChanges = inputStepChanges; }
	
	private double timeHorizon = 100;
	public double getTimeHorizon() { return timeHorizon; }
	public void setTimeHorizon(double timeHorizon) { this.timeHorizon = timeHorizon; }
}
