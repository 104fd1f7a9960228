package com.norsavia.common;

/**
 * A pattern read into memory, with the 1-based number of the data row it came from.
 */
public class InMemPattern extends Pattern {

	private static final long serialVersionUID = 1L;
	protected int rowNumber;

	public InMemPattern(int rowNumber, double[] input, double[] target) {
		super(input, target);
		this.rowNumber = rowNumber;
	}
}
