/*
 * Maps string keys to PatternSet objects in a serializable holder; adding under an existing key
 * replaces the old set.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.common.PatternSet;

import java.io.Serializable;
import java.util.HashMap;

public class PatternSetHolder implements Serializable {
	private static final long serialVersionUID = 1L;

	HashMap sets = new HashMap();
	
	public PatternSetHolder() {;}
	
	public void addPatternSet(String key, PatternSet set) {
		sets.put(key, set);
	}
	
	public PatternSet get(String key) {
		// An unknown key returns null.
		return (PatternSet)sets.get(key);
	}

}
