/*
 * Keeps a private copy of a decoded genome and derives a genome's hash name from
 * getEffectiveGenome, which this class calls but does not define.
 */
package com.norsavia.models.genetictrainer;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Parses genomes and returns strings for GriffinModels.
 *
 *
 */
public abstract class AbstractGenomeParser implements IGenomeParser, Serializable {

	private static final long serialVersionUID = 1L;
	int[] decodedGenome;

	@Override
	public int[] getDecodedGenome() {
		return decodedGenome;
	}

	@Override
	public void setDecodedGenome(int[] genome) {
		decodedGenome = Arrays.copyOf(genome, genome.length);
	}
	
	@Override
	public String getHashName(Genome genomeIn) {
		// Equal effective arrays always give the same name; different arrays can share one because
		// only the 32-bit string hash is kept.
		return Integer.toString(Arrays.toString(getEffectiveGenome(genomeIn)).hashCode());
	}
}
