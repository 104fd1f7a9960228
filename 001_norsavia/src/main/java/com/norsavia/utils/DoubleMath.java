package com.norsavia.utils;

/**
 * Static numeric helpers shared by the models and trainers.
 */
public class DoubleMath {

	/** Maps x linearly from fromMin..fromMax onto toMin..toMax; swap the ranges to map back. */
	public static double Normalize(double x, double fromMin, double fromMax, double toMin, double toMax) {
		// Example: 5 from 0..10 onto -1..1 gives -1 + 5*2/10 = 0. An empty source range (fromMin
		// == fromMax) divides by zero and yields an infinity or NaN.
		return toMin + (x - fromMin) * (toMax - toMin) / (fromMax - fromMin);
	}

	/** Maps a value in normMin..normMax back onto min..max. */
	public static double deNormalize(double value, double min, double max, double normMin, double normMax) {
		// The argument order differs from Normalize: the target range comes first here.
		return Normalize(value, normMin, normMax, min, max);
	}

	/** NaN (the CSV reader's missing value) or an infinity. */
	public static boolean IsBad(double value) {
		return Double.isNaN(value) || Double.isInfinite(value);
	}

	/** True when any element is bad. */
	public static boolean IsBad(double[] values) {
		for (double v : values) {
			if (IsBad(v))
				return true;
		}
		return false;
	}

	public static double Round(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		double factor = Math.pow(10, decimals);
		return Math.round(value * factor) / factor;
	}

	public static double Average(double[] values) {
		double sum = 0;
		for (double v : values)
			sum += v;
		// An empty array gives 0/0 = NaN.
		return sum / values.length;
	}

	public static int ArrayMax(int[] values) {
		// An empty array returns Integer.MIN_VALUE.
		int max = Integer.MIN_VALUE;
		for (int v : values)
			max = Math.max(max, v);
		return max;
	}

	/** Euclidean distance. */
	public static double Distance(double[] a, double[] b) {
		double sum = 0;
		// The loop runs over a's length, so b must be at least as long.
		for (int i = 0; i < a.length; i++)
			sum += (a[i] - b[i]) * (a[i] - b[i]);
		return Math.sqrt(sum);
	}

	/** Largest difference between a and b over all elements, in percent of each element's max-min range. */
	public static double maxDiffPercent(double[] a, double[] b, double[] mins, double[] maxs) {
		double max = 0;
		for (int i = 0; i < a.length; i++)
			max = Math.max(max, Math.abs(a[i] - b[i]) / (maxs[i] - mins[i]) * 100.0);
		return max;
	}

	/** Weighted mean: sum(w*v) / sum(w). */
	public static double weightedSum(double[] values, double[] weights) {
		double sum = 0;
		double weightSum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += weights[i] * values[i];
			weightSum += weights[i];
		}
		return sum / weightSum;
	}
}
