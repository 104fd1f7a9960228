/*
 * Represents one candidate in a genetic search as an int array of genes, along with its fitness,
 * errors and age. The constructor sizes each gene. In binary mode a gene with N possible values
 * takes ceil(log2 N) bits, or one bit when N is 2; otherwise each slot holds the gene value
 * directly. decode turns the array back into one value per gene, and createOffspring makes two
 * children by uniform crossover and mutation. compareTo orders genomes by descending fitness.
 */
package com.norsavia.models.genetictrainer;

import com.norsavia.utils.DoubleMath;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

public class Genome implements Comparable, Serializable {

	private static final long serialVersionUID = 1L;

	public final int[] bits;
	public final int[] numGeneVals;
	public final int[] numBitsVec;
	public final int numGenes;

	private double crossProb = 0.5;
	private double mutProb = 0.02;

	private double fitness = 0;

	private boolean evaluated = false;

	private double testError;

	private double trainError;
	private double[] dcc;
	private int age = 0; public int getAge() { return age; }	public void setAge(int age) { this.age = age; }

	private boolean useBinary = true;

	public Genome(int[] geneSizeVec) {
	   this(geneSizeVec, true); // binary conversion input
	}

	public Genome(int[] geneSizeVec, boolean binaryConv) {
		final Random rand = new Random();
		useBinary = binaryConv;
		numGenes = geneSizeVec.length;
		numGeneVals = geneSizeVec;
		numBitsVec = new int[geneSizeVec.length];

		int i;
		int genomeLength = 0;
		for (i = 0; i < numGeneVals.length; i++) {
			if (numGeneVals[i] != 2 && binaryConv) {
				// Bits needed for N values: N=5 gives log2 5 ≈ 2.32, so 3 bits. N=1 gives 0 bits,
				// and such a gene always decodes to 0.
				numBitsVec[i] = (int) Math.round(Math.ceil(Math.log(numGeneVals[i]) / Math.log(2)));
				genomeLength += numBitsVec[i];
			} else {
				numBitsVec[i] = 1;
				genomeLength++;
			}
		}

		bits = new int[genomeLength];

		// In non-binary mode every gene got one slot, so bits.length equals numGenes and index i
		// also fits numGeneVals; each slot draws a value in 0..N-1.
		for (i = 0; i < bits.length; i++) {
			if (binaryConv)
				bits[i] = rand.nextInt(2); // values either 1 or 0
			else 
				bits[i] = rand.nextInt(numGeneVals[i]);
		}
	}

	/**
	 * Stores the given arrays by reference. useBinary keeps its default of true, and the genome
	 * starts unevaluated with fitness 0.
	 */
	public Genome(int[] bits, int[] geneSizeVec, int[] numBitsVec) {
		this.bits = bits;
		numGeneVals = geneSizeVec;
		this.numBitsVec = numBitsVec;
		numGenes = geneSizeVec.length;
	}

	public Genome(Genome from) {
		bits = Arrays.copyOf(from.bits, from.bits.length);
		numGeneVals = Arrays.copyOf(from.numGeneVals, from.numGeneVals.length);
		numBitsVec = Arrays.copyOf(from.numBitsVec, from.numBitsVec.length);
		numGenes = from.numGenes;
		useBinary = from.useBinary;
		crossProb = from.crossProb;
		mutProb = from.mutProb;
		fitness = from.fitness;
		evaluated = from.evaluated;
		testError = from.testError;
		age = from.age;
		dcc = from.dcc == null ? null : Arrays.copyOf(from.dcc, from.dcc.length);
	}

	public int[] decode() {

		// when not binary, the bits are the gene values themselves
		if (useBinary) {
			int[] vals = new int[numGenes];

			double binVal;
			int bit;
			int place = 0;
			for (int i = 0; i < numGenes; i++) {
				if (numBitsVec[i] == 1) { // genevals was 2 therefore this is our bit
					vals[i] = bits[place];
					place++;
				} else {
					// The raw value 0..2^n-1 is scaled into the gene's range. With N=5 and n=3,
					// binVal 7 gives round(35/8)=4 and binVal 0 gives 0.
					binVal = 0;
					for (bit = 0; bit < numBitsVec[i]; bit++) {
						// Bits are read least significant first: bits 1,0,1 give binVal 1+0+4 = 5.
						binVal += Math.pow(2, bit) * bits[place + bit];
					}

					// integer rounding!
					vals[i] = (int) Math.round(binVal * numGeneVals[i]
							/ Math.pow(2, numBitsVec[i]));
					
					place += numBitsVec[i];
				}
			}

			return vals;
		} else {
			return Arrays.copyOf(bits, bits.length);
		}
	}

	public Genome[] createOffspring(Genome partner, Random rand) {
		int[] kidMe = new int[bits.length];
		System.arraycopy(bits, 0, kidMe, 0, bits.length);

		int[] kidB = new int[bits.length];
		// Copies only this genome's length from the partner, so the partner must be at least as
		// long.
		System.arraycopy(partner.bits, 0, kidB, 0, bits.length);

		// Uniform crossover swaps each position between the two children with probability
		// crossProb. Then each child mutates that position independently with probability mutProb:
		// binary mode flips 0 and 1, otherwise a new value in range is drawn.
		for (int i = 0; i < bits.length; i++) {
			// this is the kidMe mating section
			if (rand.nextDouble() < crossProb) {
				kidMe[i] = partner.bits[i];
				kidB[i] = bits[i];
			}

			// this is the kidMe mutate section
			if (rand.nextDouble() < mutProb) {
				if (useBinary)
					kidMe[i] = Math.abs(kidMe[i] - 1);
				else
					kidMe[i] = rand.nextInt(numGeneVals[i]);
			}

			// now do same for kid B
			if (rand.nextDouble() < mutProb) {
				if (useBinary)
					kidB[i] = Math.abs(kidB[i] - 1);
				else
					kidB[i] = rand.nextInt(numGeneVals[i]);
			}
		}

		// Children share this genome's size arrays and start with default probabilities, fitness
		// 0, unevaluated and age 0. useBinary is set afterwards because this constructor does not
		// take it.
		Genome kidMeGen = new Genome(kidMe, numGeneVals, numBitsVec);
		Genome kidBGen = new Genome(kidB, numGeneVals, numBitsVec);
		kidMeGen.useBinary = kidBGen.useBinary = useBinary;

		return new Genome[] { kidMeGen, kidBGen };
	}

	/**
	 * Returns -1 when this fitness is higher, so sorting puts the fittest genome first.
	 */
	@Override
	public int compareTo(Object b) {
		double fitA = this.fitness;
		double fitB = ((Genome) b).getFitness();

		// bigger fitness is better
		if (fitA == fitB)
			return 0;
		else
			return ((fitA - fitB) > 0) ? -1 : 1;
	}

	@Override
	public String toString() {
		// has to be decoded back to value ranges
		return Arrays.toString(this.decode());
	}

	public String toStringBits() {
		// raw genome bits, not decoded
		return Arrays.toString(this.bits);
	}	
	
	public String toStringEffectiveGenome(NNGenomeParser nng, int numThresholds) {
		int[] fullGenome = nng.getEffectiveGenome(this);
		// The entry numThresholds+1 places from the end, plus one, is taken as the hidden-layer
		// count. With length 10, numThresholds 4 and fullGenome[5]=1 that count is 2, so
		// 10-(4-2)=8 entries are kept and the trailing slots beyond it are dropped.
		int numHiddenLayers = fullGenome[fullGenome.length - numThresholds -1] + 1;
		int[] effectiveGenome = new int[ fullGenome.length - (numThresholds - numHiddenLayers)];
		System.arraycopy(fullGenome, 0, effectiveGenome, 0, effectiveGenome.length);
		return Arrays.toString(effectiveGenome);
	}

	/**
	 * Java serialization calls this after reading an object. When DoubleMath.ArrayMax of the bits
	 * returns 1, the genome is switched to binary mode.
	 */
	public Object readResolve() {
		if (DoubleMath.ArrayMax(this.bits) == 1)
			this.useBinary = true;

		return this;
	}

	public String getHashName(NNGenomeParser nng, int numThresholds)
	{
		// Built from String.hashCode of the trimmed genome text, so equal effective genomes give
		// equal names, while different ones can still collide.
		return Integer.toString(this.toStringEffectiveGenome(nng, numThresholds).hashCode());
	}
	
	public double getMutProb() {
		return mutProb;
	}

	public void setMutProb(double mutProb) {
		this.mutProb = mutProb;
	}

	public double getCrossProb() {
		return crossProb;
	}

	public void setCrossProb(double crossProb) {
		this.crossProb = crossProb;
	}

	public double getFitness() {
		return fitness;
	}

	/**
	 * Recording a fitness also marks the genome evaluated; setEvaluated(false) clears the mark
	 * without resetting the value.
	 */
	public void setFitness(double fit) {
		this.evaluated = true;
		this.fitness = fit;
	}

	public boolean isEvaluated() {
		return evaluated;
	}

	public void setEvaluated(boolean evaluated) {
		this.evaluated = evaluated;
	}

	public double getTestError() {
		return testError;
	}

	public void setTestError(double testError) {
		this.testError = testError;
	}

	public double getTrainError() {
		return trainError;
	}

	public void setTrainError(double trainError) {
		this.trainError = trainError;
	}

	public double[] getDcc() {
		return dcc;
	}

	public void setDcc(double[] dcc) {
		this.dcc = dcc;
	}
}
