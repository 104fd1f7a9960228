/*
 * Keeps a list of genomes for a genetic algorithm and a cache of fitness values keyed by genome
 * hash name. breed turns the members' fitnesses into a cumulative roulette table and draws parent
 * pairs from it to build a new population of offspring. replace, replaceClosest and replaceOldest
 * then merge offspring back into this list. Several loops run up to the size field rather than the
 * list length, so size must match the list. The parser supplies the effective genome used for
 * identity checks and cache pruning, and one static random generator serves every instance.
 */
package com.norsavia.models.genetictrainer;

import com.norsavia.utils.IOUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GenAlgPopulation implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Member order comes from sort(), which uses Genome's natural ordering.
	 */
	private ArrayList<Genome> pop = new ArrayList<>();
	/**
	 * Logical member count read by breed, summary and isUniqueGenome; setSize changes it without
	 * resizing pop.
	 */
	private int size;
	/**
	 * Fitness cache keyed by the parser's hash name; the copy constructor hands the same map to
	 * the new population, so both see each other's entries.
	 */
	public ConcurrentHashMap<String, Double> storedFit = new ConcurrentHashMap<>();
	/**
	 * Number of values each gene can take, one entry per gene; it also serves as each gene's range
	 * when distances are normalised.
	 */
	private int[] numGeneVals;
	/**
	 * Seeded from the clock, so breeding differs from run to run.
	 */
	private static Random rand = new Random(System.currentTimeMillis());
	private final IGenomeParser genomeParser;

	/**
	 * Fills the population with size fresh genomes built from numGeneVals; storedFit starts empty.
	 */
	public GenAlgPopulation(final int size, final int[] numGeneVals, IGenomeParser genomeParserIn) {
		genomeParser = genomeParserIn;
		this.size = size;
		this.numGeneVals = numGeneVals;
		for(int i = 0; i < size; i++) {
			pop.add(new Genome(numGeneVals));
		}
	}

	/**
	 * Reuses from's member list and fitness map instead of copying them, so the padding and
	 * trimming below also change from's list while from's size field keeps its old value. New
	 * random genomes are added first; after sorting, entries at the end of the order are dropped
	 * to reach newSize.
	 */
	public GenAlgPopulation(GenAlgPopulation from, int newSize) {
		genomeParser = from.genomeParser;
		size = newSize;
		pop = from.getPop();
		numGeneVals = from.getNumGeneVals();
		storedFit = from.getStoredFitnesses();

		while(pop.size() < newSize)
			pop.add(new Genome(numGeneVals));
		sort();
		while(pop.size() > newSize)
			pop.remove(pop.size() - 1);			
	}

	/**
	 * Wraps the given list directly; numGeneVals stays null until setNumGeneVals, which breed
	 * calls right after.
	 */
	public GenAlgPopulation(ArrayList<Genome> from, IGenomeParser genomeParserIn) {
		genomeParser = genomeParserIn;
		size = from.size();
		pop = from;
	}

	/**
	 * Builds numChildren offspring by fitness-weighted roulette selection. Example with fitnesses
	 * 4, 2, 2 and selectionBias 1: mean 2.667, sample deviation 1.155, power 2.31, raw weights 1,
	 * 0.20, 0.20, cumulative table 0.713, 0.857, 1.0. A wider fitness spread relative to the mean
	 * lowers the power and flattens the choice.
	 */
	public synchronized GenAlgPopulation breed(final int numChildren, double selectionBias) {

		double[] selectionVec = new double[pop.size()];
		double totalFit = 0;
		double maxFit = 0;
		// Sorting first fixes member order, so each index in selectionVec matches the same getMem
		// index used in getParents.
		Collections.sort(pop);

		for(int i = 0; i < size; ++i) {
			maxFit = Math.max(maxFit, getMem(i).getFitness());
		}

		double meanFit = 0;

		for(int i = 0; i < size; ++i) {
			meanFit += getMem(i).getFitness() / size;
		}

		double stdDev = 0;
		for(int i = 0; i < size; ++i) {
			stdDev += Math.pow(getMem(i).getFitness() - meanFit, 2);
		}
		// This is the sample standard deviation. A population of one divides by zero, and equal
		// fitnesses give 0; in both cases fitnessPower is 0, which weights every member equally.
		stdDev = Math.sqrt(stdDev / (size - 1));

		double fitnessPower = stdDev > 0 ? selectionBias * meanFit / stdDev : 0;
		for(int i = 0; i < size; ++i) {
			// Dividing by maxFit keeps each base in 0..1 for non-negative fitness, so the best
			// member's weight is 1 and weaker members shrink as the power grows.
			selectionVec[i] = Math.pow(getMem(i).getFitness() / maxFit, fitnessPower);
			totalFit += selectionVec[i];
		}

		// Normalises the weights into a running total ending at 1; each member owns the interval
		// between its predecessor's value and its own.
		selectionVec[0] = selectionVec[0] / totalFit;
		for(int i = 1; i < size; ++i) {
			selectionVec[i] = selectionVec[i] / totalFit;
			selectionVec[i] = selectionVec[i] + selectionVec[i - 1];
		}

		ArrayList<Genome> children = new ArrayList<>();

		// Each crossover yields two children; the second is dropped when only one slot remains, so
		// an odd numChildren still gives exactly numChildren.
		while(children.size() < numChildren) {
			int[] parents = getParents(selectionVec, rand);
			Genome[] kids = getMem(parents[0]).createOffspring(getMem(parents[1]), rand);
			if(children.size() < numChildren)
				children.add(kids[0]);
			if(children.size() < numChildren)
				children.add(kids[1]);
		}

		// The new population shares this parser but starts with its own empty fitness cache.
		GenAlgPopulation kids = new GenAlgPopulation(children, genomeParser);
		kids.setNumGeneVals(numGeneVals);
		return kids;
	}

	/**
	 * True only when both arrays have the same length and equal values at every position.
	 */
	public boolean isSameStructure(int[] numGeneValsIn) {
		if(numGeneVals.length != numGeneValsIn.length)
			return false;
		for(int i = 0; i < numGeneVals.length; i++) {
			if(numGeneVals[i] != numGeneValsIn[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sorts both populations, then overwrites the last numRep positions of this list with the
	 * first numRep kids in order, capped by both sizes. Example: 10 members, numRep 3 and 5 kids
	 * give positions 7, 8, 9 receiving kids 0, 1, 2. A kid that is a duplicate, or whose fitness
	 * is not above 0, is skipped and the old member stays.
	 */
	public void replace(int numRep, GenAlgPopulation kids, int maxHiddenLayers) throws Exception {
		sort();
		kids.sort();
		numRep = Math.min(Math.min(numRep, pop.size()), kids.size);
		int sizeDiff = pop.size() - numRep;
		int kidInd = 0;

		for(int i = sizeDiff; i < pop.size(); i++) {
			if(isUniqueGenome(kids.getMem(kidInd), maxHiddenLayers) && kids.getMem(kidInd).getFitness() > 0) {
				pop.set(i, kids.getMem(kidInd));//replace bottom best members with top population
			}
			kidInd++;
		}
		Collections.sort(pop);
	}

	/**
	 * Walks members from nearest to farthest in normalised gene distance and replaces the first
	 * that is outside the first numTopMembers positions or not fitter than offspring. Example: 10
	 * members and replaceFrac 0.3 give numTopMembers 7, so positions 0 to 6 are kept unless the
	 * offspring's fitness is at least theirs. If no member qualifies, nothing changes.
	 */
	public void replaceClosest(Genome offspring, double replaceFrac) {
		List<GenomeDistance> closestGenomes = getClosestGenomes(offspring);
		
		int numTopMembers = (int)Math.round(pop.size() * (1.0 - replaceFrac));
		
		for(int i = 0; i < pop.size(); i++) {
			// position is an index into the current pop order, because getDecodedGenomes decodes
			// members in list order.
			int memInd = closestGenomes.get(i).position;
			if(memInd >= numTopMembers) {
				pop.set(memInd, offspring);
				break;
			}
			else if (!(offspring.getFitness() < pop.get(memInd).getFitness())){
				pop.set(memInd, offspring);
				break;
			}
		}	
	}

	/**
	 * Higher age sorts first; replaceOldest uses this order.
	 */
	private static Comparator<Genome> GenomeAgeComparatorOldestFirst = (g1, g2) -> {
		if(g1.getAge() > g2.getAge())
			return -1;
		else if(g1.getAge() < g2.getAge())
			return 1;
		return 0;
	};

	/**
	 * Lower age sorts first.
	 */
	private static Comparator<Genome> GenomeAgeComparatorYoungestFirst = (g1, g2) -> {
		if(g1.getAge() > g2.getAge())
			return 1;
		else if(g1.getAge() < g2.getAge())
			return -1;
		return 0;
	}; 


	/**
	 * A candidate is a duplicate if its effective genome equals any member's, or, when its fitness
	 * is nonzero, if any member has exactly the same fitness. Only the first size members are
	 * checked.
	 */
	private boolean isUniqueGenome(Genome genome, int hiddenLayers) throws Exception {
		for(int i = 0; i < size; i++) {			
			if(genome.getFitness() != 0) {//finding duplicate genomes is slow, if equal fitness then genomes are probably equal
				if(genome.getFitness() == getMem(i).getFitness()) {

					return false;
				}
			}
			if(genomesIdentical(genome, getMem(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Two genomes count as identical when the parser maps them to equal effective arrays, even if
	 * their raw genomes differ.
	 */
	public boolean genomesIdentical(Genome g1, Genome g2) {
		return IOUtils.arraysIdentical(genomeParser.getEffectiveGenome(g1), genomeParser.getEffectiveGenome(g2));
	}



	/**
	 * Picks the first index whose cumulative value reaches a uniform draw in [0, 1). The bound
	 * stops at the last index, so a final entry that rounds just below 1 cannot push the search
	 * past the end.
	 */
	private int[] getParents(double[] selectionVec, Random rand) {
		int mom = 0;
		int dad;
		double momVal = rand.nextDouble();
		while(mom < selectionVec.length - 1 && selectionVec[mom] < momVal)
			mom++;
		// Redraws the second parent until it differs from the first. If no other member has any
		// selection weight, the second parent is picked uniformly from the others instead.
		if(!hasOtherWeight(selectionVec, mom))
			return new int[] {mom, selectionVec.length > 1 ? (mom + 1 + rand.nextInt(selectionVec.length - 1)) % selectionVec.length : mom};
		while(true) {
			dad = 0;
			double dadVal = rand.nextDouble();
			while(dad < selectionVec.length - 1 && selectionVec[dad] < dadVal)
				dad++;
			if(dad != mom)
				break;
		}
		return new int[] {mom, dad};
	}

	/**
	 * Recovers each member's own weight as the gap between neighbouring cumulative values and
	 * reports whether any member other than mom has a positive one; without this check the redraw
	 * loop could never end.
	 */
	private static boolean hasOtherWeight(double[] selectionVec, int mom) {
		for(int i = 0; i < selectionVec.length; i++) {
			double weight = selectionVec[i] - (i > 0 ? selectionVec[i - 1] : 0);
			if(i != mom && weight > 0)
				return true;
		}
		return false;
	}

	public String summary() {
		String result = "";

		for(int i = 0; i < size; i++) {
			// Numbers members from 1 and reads only the first size entries.
			result += "\nmember " + (i + 1) + " fitness: " + getMem(i).getFitness() + " , age: " + getMem(i).getAge();
		}

		return result;
	}



	/**
	 * For each gene, computes the population standard deviation of the decoded values divided by
	 * that gene's range. Example: values 1 and 3 with range 4 give mean 2, variance 1, deviation 1
	 * and result 0.25. The list must be non-empty, and no genome may be shorter than the first.
	 */
	public static double[] getNormalizedVariance(List<int[]> decodedGenomes, int[] ranges) {

		double variances[] = new double[decodedGenomes.get(0).length];

		for(int gene = 0; gene < variances.length; gene++) {
			double average = 0;
			for(int[] genome : decodedGenomes) {
				average += genome[gene];
			}
			average = average / decodedGenomes.size();

			double variance = 0;
			for(int[] genome : decodedGenomes) {
				double tmp = average - genome[gene];
				variance += tmp * tmp;
			}
			variance = Math.sqrt(variance / decodedGenomes.size());
			variances[gene] = variance / ranges[gene];
		}
		return variances;
	}

	/**
	 * Pairs a member index with its distance; the natural order is ascending distance, so sorting
	 * puts the nearest member first.
	 */
	public static class GenomeDistance implements Comparable
	{
		public final int position;
		public final double distance;

		public GenomeDistance(int position, double distance)
		{
			this.position = position;
			this.distance = distance;
		}

		@Override
		public int compareTo(Object o) {
			double otherDist = ((GenomeDistance) o).distance;
			if(this.distance < otherDist)
				return -1;
			else if(this.distance > otherDist)
				return 1;
			return 0;
		}

		@Override
		public String toString() {
			return "member " + position + ": distance " + distance; 
		}
	}

	/**
	 * Distance is the sum over genes of the absolute difference divided by that gene's range.
	 * Example: reference [2, 5], member [4, 1] and ranges [4, 8] give 2/4 + 4/8 = 1.0. The list
	 * comes back nearest first, and position keeps each member's index in memberGenomes.
	 */
	public static List<GenomeDistance> getClosestGenomes(int[] referenceGenome, List<int[]> memberGenomes, int[] ranges) {
		List<GenomeDistance> genomeDists = new ArrayList<>();

		for(int i = 0; i < memberGenomes.size(); i++) {
			double dist = 0;
			for(int j = 0; j < memberGenomes.get(i).length; j++) {
				dist += (double) Math.abs(referenceGenome[j] - memberGenomes.get(i)[j]) / ranges[j];
			}
			genomeDists.add(new GenomeDistance(i, dist));
		}
		Collections.sort(genomeDists);
		return genomeDists;
	}

	public List<GenomeDistance> getClosestGenomes(Genome genome) {
		return getClosestGenomes(genome.decode(), getDecodedGenomes(), numGeneVals);
	}

	public List<int[]> getDecodedGenomes() {
		final List<int[]> genomes = new ArrayList<>();
		pop.forEach(genome -> genomes.add(genome.decode()));
		return genomes;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int size() {
		return size;
	}

	/**
	 * Returns the live map, so writes through it reach this population's cache.
	 */
	public ConcurrentHashMap getStoredFitnesses() {
		return storedFit;
	}

	public void setStoredFitnesses(ConcurrentHashMap storedFitnesses) {
		storedFit = storedFitnesses;
	}

	/**
	 * Returns the live list; changes through it affect this population.
	 */
	public ArrayList<Genome> getPop() {
		return pop;
	}

	public void setPop(ArrayList<Genome> pop) {
		this.pop = pop;
	}

	//sets genome to a new one. Careful here!
	public void initMem(int i) {
		pop.set(i, new Genome(numGeneVals));
	}

	public void setMem(int i, Genome genome) {
		pop.set(i, genome);
	}

	public Genome getMem(int i) {
		return pop.get(i);
	}

	public void sort() {
		Collections.sort(pop);
	}

	private static final int MAX_STORED_FITNESSES_FACTOR = 10;
	
	//prunes the cache down to the live population once it grows past the limit
	public void storeResult(String hashName, double fitness) {
		// Only the first fitness stored for a hash name is kept; later values for the same name
		// are ignored.
		if(storedFit.get(hashName) == null)
			storedFit.put(hashName, fitness);
		// The cap is ten times size but never below 1000: size 50 gives 1000, size 200 gives 2000.
		int limit = Math.max(MAX_STORED_FITNESSES_FACTOR * size, 1000);
		if(storedFit.size() > limit)
			pruneStoredFitnesses();
	}
	
	/**
	 * Drops every cached fitness whose key is not the hash name of a current member; with no
	 * parser nothing is pruned.
	 */
	public void pruneStoredFitnesses() {
		if(genomeParser==null)
			return;
		Set<String> liveKeys = new HashSet<>();
		for(Genome g : pop)
			liveKeys.add(genomeParser.getHashName(g));
		// Removing through the key set view removes the entries from the map itself.
		storedFit.keySet().retainAll(liveKeys);
	}

	/**
	 * Returns null when the hash name has no cached fitness.
	 */
	public Double checkResult(String hashName) {
		return storedFit.get(hashName);
	}

	public double getFitness(int i) {
		return getMem(i).getFitness();
	}

	public int[] getNumGeneVals() {
		return numGeneVals;
	}

	public void setNumGeneVals(int[] numGeneVals) {
		this.numGeneVals = numGeneVals;
	}

	/**
	 * Counts members that have been evaluated and scored above 0.
	 */
	public int getGoodFitCount() {
		int count = 0;
		for(Genome genome : pop) {
			if(genome.isEvaluated() && genome.getFitness() > 0)
				count++;
		}
		return count;
	}

	public void incrementAge() {
		pop.forEach(genome -> genome.setAge(genome.getAge() + 1));
	}

	/**
	 * Sorts oldest first and replaces the oldest member that is outside the first numTopMembers
	 * positions or not fitter than newGenome, then restores the natural order. numTopMembers
	 * truncates: 10 members and repFrac 0.25 give 7, where replaceClosest's rounding would give 8.
	 */
	public void replaceOldest(Genome newGenome, double repFrac) {
		Collections.sort(pop, GenomeAgeComparatorOldestFirst);
		int numTopMembers = (int) (pop.size() * (1 - repFrac));
		for(int i = 0; i < pop.size(); i++) {
			if(i >= numTopMembers || !(pop.get(i).getFitness() > newGenome.getFitness())) {
				pop.set(i, newGenome);
				sort();
				break;
			}
		}
	}
	
	/**
	 * Sums, over all genes, the squared deviations of decoded values from each gene's mean,
	 * without dividing by the member count, so the result grows with population size. Example: one
	 * gene with values 1, 3 and 5 gives mean 3 and diversity 4 + 0 + 4 = 8.
	 */
	public double calcDiversity() {
		//calculate means
		final double[] means = new double[numGeneVals.length];
		
		for(int i = 0; i < pop.size(); i++) {
			int[] genome = pop.get(i).decode();
			for(int j = 0; j < numGeneVals.length; j++) {
				means[j] += genome[j];
			}
		}
		
		for(int i = 0; i < numGeneVals.length; i++) {
			means[i] /= pop.size();
		}
		
		final double diversity[] = new double[numGeneVals.length];
		for(int i = 0; i < pop.size(); i++) {
			int genome[] = pop.get(i).decode();
			for(int j = 0; j < numGeneVals.length; j++) {
				double dist = genome[j] - means[j];
				diversity[j] += dist * dist;
			}
		}
		
		double totalDiversity = 0;
		for(int i = 0; i < numGeneVals.length; i++) {
			totalDiversity += diversity[i];
		}
		return totalDiversity;
	}
}
