/*
 * Immutable, serializable min-max pair, with static helpers that copy an array of ranges or split
 * one into parallel arrays of minima and maxima.
 */
package com.norsavia.common;

import java.io.Serializable;

public class DoubleRange implements Serializable {

	private static final long serialVersionUID = 1L;
	private final double min;
	private final double max;

	public DoubleRange(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public DoubleRange(DoubleRange from) {
		this(from.min, from.max);
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	/**
	 * Signed width of the range: min 5 and max 2 gives -3.
	 */
	public double getRange() {
		return max - min;
	}

	/** Copies every range; null stays null. */
	public static DoubleRange[] copyOf(DoubleRange[] ranges) {
		if (ranges == null)
			return null;
		DoubleRange[] ret = new DoubleRange[ranges.length];
		for (int i = 0; i < ranges.length; i++)
			ret[i] = ranges[i] == null ? null : new DoubleRange(ranges[i]);
		return ret;
	}

	/**
	 * Needs a non-null array with no null elements, since each element's field is read directly;
	 * copyOf, by contrast, keeps null slots.
	 */
	public static double[] getMins(DoubleRange[] ranges) {
		double[] ret = new double[ranges.length];
		for (int i = 0; i < ranges.length; i++)
			ret[i] = ranges[i].min;
		return ret;
	}

	public static double[] getMaxs(DoubleRange[] ranges) {
		double[] ret = new double[ranges.length];
		for (int i = 0; i < ranges.length; i++)
			ret[i] = ranges[i].max;
		return ret;
	}
}
