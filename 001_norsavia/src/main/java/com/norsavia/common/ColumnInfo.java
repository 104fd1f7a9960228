/*
 * Immutable, serializable holder of a column name and its min and max; the constructor checks
 * nothing, so min need not be below max.
 */
package com.norsavia.common;

import java.io.Serializable;

/**
 * A data column (variable) name with its minimum and maximum.
 */
public class ColumnInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String name;
	private final double min;
	private final double max;

	public ColumnInfo(String name, double min, double max) {
		this.name = name;
		this.min = min;
		this.max = max;
	}

	public String getName() {
		return name;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}
}
