/*
 * Checks pattern-set normalization end to end: a small CSV goes through the training loader, each
 * normalization type is applied to a deep copy, and normalized values, statistics and kept raw
 * values are compared with figures computed here; a second test checks that a reordered column
 * subset denormalizes to raw values.
 */
package com.norsavia.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.models.utils.PatternSetLoader;
import com.norsavia.models.utils.PatternSetNormalization;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatternSetTest {

	/**
	 * Minimums are all zero, so an expected normalized value depends only on each maximum.
	 */
	private static final double[] IN_MINS = { 0, 0, 0 }, IN_MAXS = { 10, 20, 40 }, OUT_MINS = { 0 }, OUT_MAXS = { 100 };

	@TempDir
	File dir;

	/** 8 rows of 3 inputs and 1 output, loaded the way neural network training loads them (6 train, 2 test). */
	private PatternSet load() throws Exception {
		StringBuilder text = new StringBuilder("a,b,c,y\n");
		for (int i = 0; i < 8; i++)
			text.append(i).append(',').append(i * i % 7 * 2).append(',').append(40 - i * 5).append(',').append(i * 11 % 97).append('\n');
		File file = new File(dir, "train.csv");
		Files.writeString(file.toPath(), text);
		TrainingConfig config = new TrainingConfig();
		config.setTrainDataFile(file.getPath());
		config.setTestFilePart("whole");
		config.setTestDataPercent(25);
		PatternSet set = PatternSetLoader.loadPatternSet(config, new String[] { "a", "b", "c" }, new String[] { "y" },
				IN_MINS, IN_MAXS, OUT_MINS, OUT_MAXS).getPatternSet();
		assertEquals(6, set.getNumTrainPatterns());
		assertEquals(2, set.getNumTestPatterns());
		return set;
	}

	/** Each normalization type maps the raw values as the model consults, and the raw values stay readable. */
	@Test
	void normalizesEachWayAndKeepsRawValues() throws Exception {
		PatternSet master = load();
		for (int type = 0; type <= 2; type++) {
			// Each type starts from its own copy so it normalizes the loaded raw values, not those
			// left by the previous pass.
			PatternSet set = InMemPatternSet.deepCopy((InMemPatternSet) master);
			PatternSetNormalization.normalizeTyped(set, type, type, IN_MINS, IN_MAXS, OUT_MINS, OUT_MAXS);
			NormalizationParams p = set.getNormalizationParams();
			double[] means = new double[3], norms = new double[3];
			if (type == 2) {
				// mean and RMS over the training rows only
				for (int j = 0; j < 3; j++) {
					for (int r = 0; r < 6; r++)
						means[j] += set.getUnnormalizedPattern(r).getInput(j) / 6;
					for (int r = 0; r < 6; r++)
						norms[j] += Math.pow(set.getUnnormalizedPattern(r).getInput(j) - means[j], 2) / 6;
					norms[j] = Math.sqrt(norms[j]);
				}
				assertArrayEquals(means, p.getInputCovarMeans(), 1e-9);
				assertArrayEquals(norms, p.getInputCovarNorms(), 1e-9);
			} else {
				assertNull(p.getInputCovarMeans());
				assertEquals(type == 0 ? 2.0 : 1.0, p.getOutputNormalizedRanges()[0].getRange(), 1e-12);
			}
			for (int r = 0; r < 8; r++) {
				Pattern raw = set.getUnnormalizedPattern(r);
				assertEquals(master.getPattern(r).getInput(0), raw.getInput(0));
				assertEquals(raw.getInput(0) * 11 % 97, raw.getOutput(0));
				for (int j = 0; j < 3; j++) {
					// Types 0 and 1 scale by the maximum alone since minimums are zero; e.g. a = 3
					// gives -1 + 0.3*2 = -0.4 under type 0 and 0.3 under type 1.
					double expected = type == 2 ? (raw.getInput(j) - means[j]) / norms[j]
							: (type == 0 ? -1 : 0) + raw.getInput(j) / IN_MAXS[j] * (type == 0 ? 2 : 1);
					assertEquals(expected, set.getPattern(r).getInput(j), 1e-9, "type " + type + " row " + r);
				}
			}
		}
	}

	/** The genetic trainer takes a column subset of a normalized set back to model units: the raw values of those columns. */
	@Test
	void deNormalizedColumnSubsetGivesRawValues() throws Exception {
		PatternSet set = load();
		PatternSetNormalization.normalizeTyped(set, 2, 0, IN_MINS, IN_MAXS, OUT_MINS, OUT_MAXS);
		// Column order becomes c then a, so the minimums and maximums passed next are reordered to
		// match: {0, 0} and {40, 10}.
		PatternSet subset = set.inputColumnsSubset(new int[] { 2, 0 });
		// Each returned row holds the subset's inputs followed by the output, in model units;
		// inputs were normalized with type 2 and outputs with type 0.
		double[][] rows = InMemPatternSet.deNormalizeRows(subset, 2, 0, new double[] { 0, 0 }, new double[] { 40, 10 },
				OUT_MINS, OUT_MAXS);
		for (int r = 0; r < 8; r++) {
			Pattern raw = set.getUnnormalizedPattern(r);
			assertArrayEquals(new double[] { raw.getInput(2), raw.getInput(0), raw.getOutput(0) }, rows[r], 1e-9);
			assertArrayEquals(new double[] { raw.getInput(2), raw.getInput(0) }, subset.getUnnormalizedPattern(r).getInputs());
		}
	}
}
