package com.norsavia.common;

/**
 * A pattern read into memory; the data row number that callers pass is not kept (nothing reads it).
 */
public class InMemPattern extends Pattern {

	private static final long serialVersionUID = 1L;

	/**
	 * The two arrays are kept as passed, not copied.
	 */
	public InMemPattern(int rowNumber, double[] input, double[] target) {
		super(input, target);
	}
}
