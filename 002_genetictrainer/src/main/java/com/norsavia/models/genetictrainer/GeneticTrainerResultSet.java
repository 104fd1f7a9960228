/*
 * Holds a genetic trainer's persistent state: the best result items up to the configured count,
 * the current, offspring and best-results populations, counts of models tested and generations, a
 * best-fitness step curve and a per-generation diversity history. save writes the whole object
 * with Java serialization, and load reads it back or returns null when the file cannot be opened
 * or read. Only resultUpdated is transient, so every other field, including the populations and
 * their fitness caches, travels with the file.
 */
package com.norsavia.models.genetictrainer;

import com.norsavia.utils.GriffinObjectInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class GeneticTrainerResultSet implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private ArrayList<TrainerResultItem> resultItems = new ArrayList<TrainerResultItem>();
	private GenAlgPopulation genAlgPop;
	private GenAlgPopulation currentKids;
	private GenAlgPopulation bestResultsPop;
	/**
	 * Maximum number of result items kept, taken from the config's top-results count.
	 */
	private int size;
	/**
	 * Transient, so save and load both leave it false.
	 */
	public transient boolean resultUpdated = false;
	private GeneticTrainerConfig config;
	private int modelsTested = 0;
	private int generation = 0;
	/**
	 * Row 0 holds models-tested counts and row 1 the matching best fitness; each column is one
	 * point of a step curve.
	 */
	private double[][] bestFitnesses;
	private ArrayList<Double> diversity = new ArrayList<>();
	public static final String RESULT_FILE_NAME = "Result.bin";
	private static final int MAX_DIVERSITY_ENTRIES = 10000;

	public GeneticTrainerResultSet(GeneticTrainerConfig config) {
		this.config = config;
		size = config.getNumTopResults();
		resetBestFitnessesHard();
	}

	/**
	 * Takes over from's lists, populations and history by reference, then trims the result items
	 * to this config's count, which also shortens from's list.
	 */
	public GeneticTrainerResultSet(GeneticTrainerConfig config, GeneticTrainerResultSet from) {
		this.config = config;
		size = config.getNumTopResults();
		resultItems = from.getResultItems();
		trimResults();
		
		genAlgPop = from.getGenAlgPop();
		currentKids = from.getCurrentKids();
		bestResultsPop = from.getBestResultsPop();
		modelsTested = from.getModelsTested();
		bestFitnesses = from.getBestFitnesses();
		generation = from.getGeneration();
		diversity = from.getDiversity();
	}
	
	public GeneticTrainerResultSet(ArrayList<TrainerResultItem> resultItems, GenAlgPopulation genAlgPop, GenAlgPopulation currentKids, GenAlgPopulation bestResultsPop, int size, GeneticTrainerConfig config, int modelsTested, int generation, double[][] bestFitnesses, ArrayList<Double> diversity) {
		this.resultItems = resultItems;
		this.genAlgPop = genAlgPop;
		this.currentKids = currentKids;
		this.bestResultsPop = bestResultsPop;
		this.size = size;
		this.config = config;
		this.modelsTested = modelsTested;
		this.generation = generation;
		this.bestFitnesses = bestFitnesses;
		this.diversity = diversity;
	}
	
	public GeneticTrainerConfig getConfig() {
		return config;
	}

	public void setConfig(GeneticTrainerConfig config) {
		this.config = config;
	}

	/**
	 * Sorting before trimming keeps the first size items in TrainerResultItem's natural order.
	 */
	public void addResult(TrainerResultItem result) {
		resultItems.add(result);
		sort();
		trimResults();
	}

	public void sort() {
		Collections.sort(resultItems);
	}

	private void trimResults() {
		while(resultItems.size() > size)
			resultItems.remove(resultItems.size() - 1);
	}

	public ArrayList<TrainerResultItem> getResultItems() {
		return resultItems;
	}

	public void setResultItems(ArrayList<TrainerResultItem> resultItems) {
		this.resultItems = resultItems;
	}

	public boolean isResultUpdated() {
		return resultUpdated;
	}

	public void setResultUpdated(boolean resultUpdated) {
		this.resultUpdated = resultUpdated;
	}

	public void modelTested() {
		modelsTested++;
	}

	public int getModelsTested() {
		return modelsTested;
	}

	public void setModelsTested(int modelsTested) {
		this.modelsTested = modelsTested;
	}
	
	/**
	 * Records the current population's diversity before advancing the generation, so genAlgPop
	 * must be set. Past 10000 entries the oldest are dropped first.
	 */
	public void nextGeneration() {
		diversity.add(genAlgPop.calcDiversity());
		generation++;
		while(diversity.size() > MAX_DIVERSITY_ENTRIES)
			diversity.remove(0);
	}
	
	public int getGeneration() {
		return generation;
	}

	public String summary() {
		String summary = "";
		for(TrainerResultItem item : resultItems) {
			summary += "\nfitness: " + item.getFitness();
		}
		return summary;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
	
	/**
	 * Returns the last recorded fitness, or 0 when there is no history; after a forced entry this
	 * need not be the highest value.
	 */
	public double getBestFitness() {
		if(bestFitnesses[0].length == 0) return 0;
		return bestFitnesses[1][bestFitnesses[1].length-1];
	}
	
	public double[][] getBestFitnesses(){
		return bestFitnesses;
	}
	
	/**
	 * The first call creates four points: column 0 stays at (0, 0) and columns 1 to 3 hold
	 * (modelsTested, fitness). A higher fitness, or force, appends three points forming a vertical
	 * step; otherwise the last point's x moves to modelsTested. Example: last point (10, 0.5),
	 * then 0.7 at 15 appends (15, 0.5), (15, 0.7), (15, 0.7); a later 0.6 at 20 moves the last
	 * point to (20, 0.7).
	 */
	public void newBestFitness(double fitness, boolean force) {
		int N = bestFitnesses[0].length;
		if(N==0) {
			bestFitnesses = new double[2][4];
			bestFitnesses[0][1] = modelsTested;
			bestFitnesses[1][1] = fitness;
			bestFitnesses[0][2] = modelsTested;
			bestFitnesses[1][2] = fitness;	
			bestFitnesses[0][3] = modelsTested;
			bestFitnesses[1][3] = fitness;	
		} else if (fitness > getBestFitness() || force) {
			double[][] newBest = new double[2][N+3];
			System.arraycopy(bestFitnesses[0], 0, newBest[0], 0, N);
			System.arraycopy(bestFitnesses[1], 0, newBest[1], 0, N);
			newBest[0][N] = modelsTested;
			newBest[0][N+1] = modelsTested;
			newBest[0][N+2] = modelsTested;
			// Repeating the previous fitness at the new x makes the curve rise straight up instead
			// of sloping.
			newBest[1][N] = bestFitnesses[1][N-1];
			newBest[1][N+1] = fitness;
			newBest[1][N+2] = fitness;
			bestFitnesses = new double[2][N+3];
			bestFitnesses[0] = newBest[0];
			bestFitnesses[1] = newBest[1];
		} else {
			bestFitnesses[0][N-1] = modelsTested;
		}
	}
	
	/**
	 * Collapses the curve to two points at the current count with the current best value; does
	 * nothing when that value is 0, including an empty history.
	 */
	public void resetBestFitnesses() {
		double bestFit = getBestFitness();
		if(bestFit==0) return;
		bestFitnesses = new double[2][2];
		bestFitnesses[0][0] = modelsTested;
		bestFitnesses[0][1] = modelsTested;
		bestFitnesses[1][0] = bestFit;
		bestFitnesses[1][1] = bestFit;	
	}
	
	/**
	 * Two empty rows, so bestFitnesses[0].length reads as zero points.
	 */
	public void resetBestFitnessesHard() {
		bestFitnesses = new double[2][0];
	}

	public GenAlgPopulation getGenAlgPop() {
		return genAlgPop;
	}

	public void setGenAlgPop(GenAlgPopulation genAlgPop) {
		this.genAlgPop = genAlgPop;
	}

	public GenAlgPopulation getCurrentKids() {
		return currentKids;
	}

	public void setCurrentKids(GenAlgPopulation currentKids) {
		this.currentKids = currentKids;
	}
	
	public GenAlgPopulation getBestResultsPop() {
		return bestResultsPop;
	}

	public void setBestResultsPop(GenAlgPopulation newBest) {
		this.bestResultsPop = newBest;
	}

	/**
	 * Writes the whole object graph, then makes the file readable by every user; resultUpdated is
	 * cleared only if writing succeeded.
	 */
	public synchronized void save(File saveFile) throws Exception {		
		try (
			FileOutputStream outStream = new FileOutputStream(saveFile);
			ObjectOutputStream objOut = new ObjectOutputStream(outStream);) {
			objOut.writeObject(this);
		}
		saveFile.setReadable(true, false);
		resultUpdated = false;

	}

	/**
	 * Returns null when the file cannot be opened or deserialisation fails with IOException or
	 * ClassNotFoundException; a successful read clears resultUpdated.
	 */
	public static GeneticTrainerResultSet load(File file) {
		FileInputStream inStream = null;
		GeneticTrainerResultSet result = null;
		try {
			inStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
		try(
			GriffinObjectInputStream objIn = new GriffinObjectInputStream(inStream);)	{
			result = (GeneticTrainerResultSet)objIn.readObject();
			result.resultUpdated = false;

		} catch (IOException | ClassNotFoundException e) {
		}
		return result;
	}

	/**
	 * Deletes every file in folder whose whole name ends in .gmdl; a failed delete is reported on
	 * standard error and the rest go on. folder must be a readable directory, since listFiles
	 * returns null otherwise.
	 */
	public void clearModels(File folder) throws Exception {
		
		File[] files = folder.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return name.matches(".*\\.gmdl");
			}
		});
		
		for(File file: files) {
			if(!file.delete())
				System.err.println("Can't remove " + file.getAbsolutePath());
		}
	}

	public ArrayList<Double> getDiversity() {
		return diversity;
	}

}
