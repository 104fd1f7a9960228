package com.norsavia.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts the rows processed, loaded (successful) and rejected, and how often each reject reason
 * occurred.
 */
public class ReasonsCounter implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_TOP_REASONS = 10;
	private int numProcessed;
	private int numSuccessful;
	private int numRejected;
	private final Map<String, Integer> reasons = new LinkedHashMap<>();

	public void addProcessed() {
		numProcessed++;
	}

	public void addSuccessful() {
		numSuccessful++;
	}

	public void removeSuccessful() {
		numSuccessful--;
	}

	/** Counts one rejected row and each of its reasons. */
	public void addRejected(String... rowReasons) {
		numRejected++;
		for (String reason : rowReasons)
			reasons.merge(reason, 1, Integer::sum);
	}

	public int getNumProcessed() {
		return numProcessed;
	}

	public int getNumSuccessful() {
		return numSuccessful;
	}

	public int getNumRejected() {
		return numRejected;
	}

	/** Adds the counts and reasons of another counter to this one. */
	public void merge(ReasonsCounter other) {
		numProcessed += other.numProcessed;
		numSuccessful += other.numSuccessful;
		numRejected += other.numRejected;
		other.reasons.forEach((reason, count) -> reasons.merge(reason, count, Integer::sum));
	}

	public String getTopReasons() {
		return getTopReasons(DEFAULT_TOP_REASONS);
	}

	/** The n most frequent reasons, one per line as "reason: count", most frequent first. */
	public String getTopReasons(int n) {
		List<Map.Entry<String, Integer>> list = new ArrayList<>(reasons.entrySet());
		list.sort((a, b) -> b.getValue() - a.getValue());
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < n && i < list.size(); i++) {
			if (i > 0)
				ret.append('\n');
			ret.append(list.get(i).getKey()).append(": ").append(list.get(i).getValue());
		}
		return ret.toString();
	}
}
