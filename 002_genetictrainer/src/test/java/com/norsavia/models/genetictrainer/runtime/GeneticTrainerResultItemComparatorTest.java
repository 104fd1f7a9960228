/*
 * Checks CalculateFitness against sums worked by hand for a default config named "fit", first
 * without and then with penalties.
 */
package com.norsavia.models.genetictrainer.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsavia.models.genetictrainer.GeneticTrainerConfig;

import org.junit.jupiter.api.Test;

public class GeneticTrainerResultItemComparatorTest {

	@Test
	void fitnessIsWeightedMeanOfErrorScoresAndDcc() {
		GeneticTrainerConfig config = new GeneticTrainerConfig("fit"); // weights: train 50, test 150, DCC {50}
		// (50 * 90 + 150 * 80 + 50 * 60) / 250
		assertEquals(78.0, GeneticTrainerResultItemComparator.CalculateFitness(config, new boolean[] { true }, new double[] { 60 }, 0.1, 0.2), 1e-9);
	}

	@Test
	void penaltiesLowerFitness() {
		GeneticTrainerConfig config = new GeneticTrainerConfig("fit");
		// With both penalties on, the 78 above loses 1 per true gene (3) and the weighted
		// test-minus-train error gap, (0.2 - 0.1) * 100 * 150 / 250 = 6, giving 69.
		config.setPenalizeOverfitting(true);
		config.setPenaltyPerGene(1);
		// 78 - 3 genes * 1 - (0.2 - 0.1) * 100 * 150 / 250
		assertEquals(69.0, GeneticTrainerResultItemComparator.CalculateFitness(config, new boolean[] { true, true, true, false },
				new double[] { 60 }, 0.1, 0.2), 1e-9);
	}
}
