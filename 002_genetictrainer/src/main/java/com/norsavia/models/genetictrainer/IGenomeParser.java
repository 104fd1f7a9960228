package com.norsavia.models.genetictrainer;

/**
 * Maps genomes to decoded and effective gene values.
 */
public interface IGenomeParser {
	// returns decoded genome 
	public int[] getDecodedGenome();
	public void setDecodedGenome(int[] values);
	// returns effective genome
	public int[] getEffectiveGenome(Genome g);
	
	
	/**
	 * Name derived from the genome.
	 */
	public String getHashName(Genome g);
}
