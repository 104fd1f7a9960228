package com.norsavia.utils;

import java.util.Random;

public class Randomizer {

	public final Random random;

	public Randomizer() {
		random = new Random();
	}

	/**
	 * The same seed gives the same sequence of values.
	 */
	public Randomizer(long seed) {
		random = new Random(seed);
	}

	/** Uniform in [min, max). */
	public double Uniform(double min, double max) {
		// With max < min, the result lies in (max, min].
		return min + (max - min) * random.nextDouble();
	}

	/** Normal with the given mean and standard deviation. */
	public double Normal(double mean, double sd) {
		return mean + sd * random.nextGaussian();
	}

	public double nextDouble() {
		return random.nextDouble();
	}
}
