/*
 * Checks that GenAlgPopulation keeps its size while children are bred and merged back in over
 * several generations. It also checks that breeding finishes when fitness is equal for every
 * member or held by one member alone. Each test builds its genome layout from a parser over the
 * shared test config, so no CSV is read.
 */
package com.norsavia.models.genetictrainer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class GenAlgPopulationTest {

	@Test
	void breedingAndMergingKeepThePopulationSize() {
		NNGenomeParser parser = new NNGenomeParser(TrainerTestData.config("pop", new File("x.csv"), 3));
		GenAlgPopulation pop = new GenAlgPopulation(6, parser.getGenomeSizeVec(), parser);
		// Fitness values 10, 17, 24 … 45 are all different, so members carry unequal selection
		// weight.
		for (int i = 0; i < pop.size(); i++)
			pop.getMem(i).setFitness(10 + i * 7);
		for (int gen = 0; gen < 5; gen++) {
			GenAlgPopulation kids = pop.breed(2, 3.0);
			assertEquals(2, kids.size());
			for (int k = 0; k < kids.size(); k++) {
				kids.getMem(k).setFitness(20 + gen + k);
				// Each child is merged into the population rather than appended, so the size
				// asserted below stays 6.
				pop.replaceClosest(kids.getMem(k), 0.75);
			}
			assertEquals(6, pop.size());
			assertEquals(6, pop.getPop().size());
		}
		// The asserted size of 4 shows that the second argument sets the new population's size.
		pop = new GenAlgPopulation(pop, 4);
		assertEquals(4, pop.getPop().size());
	}

	/** A converged population, or one where a single member holds all the weight, still breeds. */
	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void breedingEndsWhenOnlyOneParentCouldBeDrawn() {
		NNGenomeParser parser = new NNGenomeParser(TrainerTestData.config("pop", new File("x.csv"), 3));
		GenAlgPopulation pop = new GenAlgPopulation(4, parser.getGenomeSizeVec(), parser);
		for (int i = 0; i < pop.size(); i++)
			pop.getMem(i).setFitness(50);
		// All members have equal fitness, as in a converged population.
		assertEquals(4, pop.breed(4, 3.0).size());
		for (int i = 0; i < pop.size(); i++)
			pop.getMem(i).setFitness(i == 0 ? 50 : 0);
		assertEquals(4, pop.breed(4, 3.0).size());
	}
}
