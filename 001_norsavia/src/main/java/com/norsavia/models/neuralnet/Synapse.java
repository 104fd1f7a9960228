/*
 * One weighted link between two neurons. It holds the current weight, the weight before the last
 * update (used for momentum) and a batch accumulator, and `Neuron` reads and writes these fields
 * directly. The endpoint references are transient, while their ids are serialized, so a stored
 * link still records which neurons it joins.
 */
package com.norsavia.models.neuralnet;

import com.norsavia.utils.Randomizer;

import java.io.Serializable;

public class Synapse implements Serializable {

	private static final long serialVersionUID = 1L;

	protected double weight;

	protected double previousWeight;

	protected double cumulativeWeightDiff;

	/**
	 * Not serialized, so null after deserialization. `sourceNeuronId` and `targetNeuronId` keep
	 * the identity.
	 */
	protected transient Neuron sourceUnit;

	protected transient Neuron targetUnit;

	protected int sourceNeuronId;

	protected int targetNeuronId;

	/**
	 * Leaves both endpoints null and all values zero.
	 */
	public Synapse() {
	}

	/**
	 * A do-it-yourself ctor
	 */
	public Synapse(Neuron sourceunit, Neuron targetunit, double initializationRange, int initType, Randomizer randomizer) {
		sourceUnit = sourceunit;
		targetUnit = targetunit;
		this.cumulativeWeightDiff = 0.0;
		initialize(initializationRange, initType, randomizer);
		sourceNeuronId = sourceUnit.id;
		targetNeuronId = targetUnit.id;
	}

	public void initialize(double initializationRange, int initType, Randomizer randomizer) {
		weight = Layer.getInitializationValue(initializationRange, initType, randomizer);
		// Starting with previous equal to the weight makes the first momentum term zero.
		previousWeight = weight;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public double getPreviousWeight() {
		return previousWeight;
	}

	public void setPreviousWeight(double previousWeight) {
		this.previousWeight = previousWeight;
	}

	public double getCumulativeWeightDiff() {
		return cumulativeWeightDiff;
	}

	public void setCumulativeWeightDiff(double cumulativeWeightDiff) {
		this.cumulativeWeightDiff = cumulativeWeightDiff;
	}

	public Neuron getSourceUnit() {
		return sourceUnit;
	}

	public void setSourceUnit(Neuron sourceUnit) {
		this.sourceUnit = sourceUnit;
	}

	public Neuron getTargetUnit() {
		return targetUnit;
	}

	public void setTargetUnit(Neuron targetUnit) {
		this.targetUnit = targetUnit;
	}

	public int getSourceNeuronId() {
		return sourceNeuronId;
	}

	public void setSourceNeuronId(int sourceNeuronId) {
		this.sourceNeuronId = sourceNeuronId;
	}

	public int getTargetNeuronId() {
		return targetNeuronId;
	}

	public void setTargetNeuronId(int targetNeuronId) {
		this.targetNeuronId = targetNeuronId;
	}

}
