package com.norsavia.common;

import com.norsavia.utils.IOUtils;

import java.io.Serializable;

/**
 * One row of data: input values and target (output) values. The getters return the arrays
 * themselves, not copies.
 */
public class Pattern implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	/**
	 * Public and mutable. Normalization writes into these arrays in place, so every holder of the
	 * same Pattern sees the change.
	 */
	public double[] input;
	public double[] target;

	public Pattern(double[] input, double[] target) {
		this.input = input;
		this.target = target;
	}

	public double[] getInputs() {
		return input;
	}

	public double[] getOutputs() {
		return target;
	}

	public double getInput(int i) {
		return input[i];
	}

	public double getOutput(int i) {
		return target[i];
	}

	public int getNumInputs() {
		return input.length;
	}

	public int getNumOutputs() {
		return target.length;
	}

	/** Copies the value arrays; the copy keeps the class of this pattern. */
	@Override
	public Pattern clone() {
		try {
			// A shallow copy first. Its two arrays are replaced next, so the clone never shares
			// values with this pattern.
			Pattern p = (Pattern) super.clone();
			p.input = input.clone();
			p.target = target.clone();
			return p;
		} catch (CloneNotSupportedException ex) {
			// This cannot be reached, because this class implements Cloneable.
			throw new IllegalStateException(ex);
		}
	}

	/** A copy holding only the given input columns, in the given order, and all targets. */
	public Pattern subset(int[] columns) {
		// Cloning first gives the result its own target copy. The input copy is then replaced by
		// the column subset.
		Pattern p = clone();
		p.input = IOUtils.arraySubset(input, columns);
		return p;
	}
}
