/*
 * Carries a genetic run's state (result items, three populations, size, config, counters, best
 * fitnesses and diversity) purely as a serialization form; the private constructor stops other
 * classes from creating it.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.models.genetictrainer.GenAlgPopulation;
import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.models.genetictrainer.TrainerResultItem;

import java.io.Serializable;
import java.util.ArrayList;

public class GeneticTrainerResultSet implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String RESULT_FILE_NAME = "Result.bin";
	
	private ArrayList<TrainerResultItem> resultItems = new ArrayList<>();
	private GenAlgPopulation genAlgPop;
	private GenAlgPopulation currentKids;
	private GenAlgPopulation bestResultsPop;
	private int size;
	private GeneticTrainerConfig config;
	private int modelsTested = 0;
	private int generation = 0;
	private double[][] bestFitnesses;
	private ArrayList<Double> diversity = new ArrayList<>();
	
	private GeneticTrainerResultSet() {}
	
	// deserialized instances are replaced by the genetictrainer package's result set
	private Object readResolve() {
		// Three arguments share the GenAlgPopulation type, so a swapped order would still compile;
		// the order must follow that constructor's parameters.
		return new com.norsavia.models.genetictrainer.GeneticTrainerResultSet(resultItems, genAlgPop, currentKids, bestResultsPop, size, config, modelsTested, generation, bestFitnesses, diversity);
	}
}
