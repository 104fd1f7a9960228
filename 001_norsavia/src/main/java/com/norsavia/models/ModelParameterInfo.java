package com.norsavia.models;

/**
 * Name, kind and min/max of one model input or output, as exported to and imported from a
 * min/max CSV file.
 */
public class ModelParameterInfo {

	public enum Type { INPUT, OUTPUT }

	private final String name;
	private final Type type;
	private final double min;
	private final double max;

	/**
	 * The values are stored as given; nothing here checks that min is at most max.
	 */
	public ModelParameterInfo(String name, Type type, double min, double max) {
		this.name = name;
		this.type = type;
		this.min = min;
		this.max = max;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}
}
