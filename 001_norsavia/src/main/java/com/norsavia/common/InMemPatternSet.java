package com.norsavia.common;

import com.norsavia.utils.InvalidArgumentException;

/**
 * A pattern set held in memory. Until setNumTrainPatternsForCombinedView is called, every pattern
 * counts as training.
 */
public class InMemPatternSet extends PatternSet {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the array itself, not a copy. sortedOrder and the normalization data stay unset.
	 */
	public InMemPatternSet(Pattern[] patterns) {
		this.patterns = patterns;
		this.numTrainPatterns = patterns.length;
	}

	public InMemPatternSet(PatternSet from) {
		super(from);
	}

	/** The first numTrain patterns are the training set and the rest the test set. */
	public void setNumTrainPatternsForCombinedView(int numTrain) {
		// This must lie between 0 and the pattern count, because the test count is the pattern
		// count minus this value.
		this.numTrainPatterns = numTrain;
	}

	/** The patterns as given or loaded, untouched by normalization. */
	public Pattern[] getMasterPatterns() {
		return rawPatterns != null ? rawPatterns : patterns;
	}

	/**
	 * Every pattern is cloned. The copy constructor shows which arrays are shared instead.
	 */
	public static InMemPatternSet deepCopy(InMemPatternSet from) {
		return new InMemPatternSet(from);
	}

	/**
	 * Rows of inputs then outputs in model units, taken back from the set's normalized patterns
	 * (types 0 and 1 min-max, 2 covariance equalization).
	 */
	public static double[][] deNormalizeRows(PatternSet set, int inputNormType, int outputNormType, double[] inputMins,
			double[] inputMaxs, double[] outputMins, double[] outputMaxs) throws InvalidArgumentException {
		return set.deNormalize(inputNormType, outputNormType, inputMins, inputMaxs, outputMins, outputMaxs);
	}
}
