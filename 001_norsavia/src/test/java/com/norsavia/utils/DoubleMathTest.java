package com.norsavia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DoubleMathTest {

	/** Models normalize with one range order and map back by swapping the ranges (or deNormalize). */
	@Test
	void normalizeThenDenormalizeGivesTheValueBack() {
		// 35 is the midpoint of 10..60, so it lands on the midpoint of -1..1: (35 - 10) / (60 -
		// 10) * 2 - 1 = 0.
		double norm = DoubleMath.Normalize(35.0, 10.0, 60.0, -1.0, 1.0);
		assertEquals(0.0, norm, 1e-12);
		// Swapping the source and target ranges inverts the mapping; deNormalize takes the ranges
		// in their original order.
		assertEquals(35.0, DoubleMath.Normalize(norm, -1.0, 1.0, 10.0, 60.0), 1e-12);
		assertEquals(35.0, DoubleMath.deNormalize(norm, 10.0, 60.0, -1.0, 1.0), 1e-12);
	}

	/** NaN (the reader's missing value) and infinities are bad; so is a row holding one. */
	@Test
	void badValuesAreDetected() {
		assertTrue(DoubleMath.IsBad(Double.NaN));
		assertTrue(DoubleMath.IsBad(Double.NEGATIVE_INFINITY));
		assertTrue(DoubleMath.IsBad(new double[] { 1.0, Double.POSITIVE_INFINITY }));
		assertFalse(DoubleMath.IsBad(new double[] { 1.0, 0.0 }));
	}

	/** The genetic trainer's fitness is a weighted mean of 0..100 scores, so it stays in 0..100. */
	@Test
	void weightedSumIsTheWeightedMean() {
		// (3 * 80 + 1 * 40) / 4 = 70; the sum is divided by the total weight 4, which keeps the
		// result a mean.
		assertEquals((3 * 80.0 + 1 * 40.0) / 4, DoubleMath.weightedSum(new double[] { 80, 40 }, new double[] { 3, 1 }), 1e-12);
		// Equal scores give that score whatever the weights are.
		assertEquals(100.0, DoubleMath.weightedSum(new double[] { 100, 100, 100 }, new double[] { 1, 2, 5 }), 1e-12);
	}
}
