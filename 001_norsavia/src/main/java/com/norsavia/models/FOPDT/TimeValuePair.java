/*
 * Pairs a time with a value and orders pairs by time alone.
 */
package com.norsavia.models.FOPDT;

import java.io.Serializable;

public class TimeValuePair implements Comparable<TimeValuePair>, Serializable
{
	private static final long serialVersionUID = 1L;

	public double time;
	public double value;

	@Override
	public int compareTo(TimeValuePair o) { return Double.compare(time , o.time); }
}
