package com.norsavia.utils;

import com.norsavia.common.PatternSet;

/**
 * Class to handle the results of reading a pattern set.
 *
 */

public class LoadedPatternSet {

	/**
	 * The fields are final, so this pairing of pattern set and reasons never changes after
	 * construction, though the referenced objects themselves may still change.
	 */
	private final PatternSet patternSet;
	private final ReasonsCounter reasonsCounter;
	
	/**
	 * This class contains the patternSet loaded and reasons for failure and
	 * warnings.
	 * 
	 * @param patternSet from the file, it may contain warnings or errors for a reason
	 * @param reasonsIn the reasons for failure and warnings
	 */
	public LoadedPatternSet (PatternSet patternSet, ReasonsCounter reasonsIn) {
		// Both arguments are stored as given without a null check, so either getter can return
		// null when the caller passed null.
		this.patternSet = patternSet;
		this.reasonsCounter = reasonsIn;
	}
	
	/**
	 * @return the pattern set loaded from the file, it may contain some 
	 * issues.
	 */
	public PatternSet getPatternSet() {
		return this.patternSet;
	}
	
	/**
	 * @return the reasons and warnings for the file loaded.
	 */
	public ReasonsCounter getReasonsCounter() {
		return this.reasonsCounter;
	}
	
}
