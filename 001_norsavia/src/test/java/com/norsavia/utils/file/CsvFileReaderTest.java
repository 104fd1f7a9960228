/*
 * Loads CSV files through the reader, the pattern-set loader and the model service. It covers
 * rejected rows and their reasons, column matching that ignores case and padding, failure on a
 * missing column, and per-column summaries.
 */
package com.norsavia.utils.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.InMemPatternSet;
import com.norsavia.common.Pattern;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.models.service.ModelService;
import com.norsavia.models.utils.PatternSetLoader;
import com.norsavia.utils.LoadedPatternSet;
import com.norsavia.utils.ReasonsCounter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvFileReaderTest {

	@TempDir
	File dir;

	/**
	 * Each test writes its own data.csv into the per-test temporary directory.
	 */
	private File csv(String text) throws Exception {
		File file = new File(dir, "data.csv");
		Files.writeString(file.toPath(), text);
		return file;
	}

	/** Rows with a bad cell or a value outside its range are counted with their reasons; the rest load raw. */
	@Test
	void loadPatternsRejectsBadAndOutOfRangeRows() throws Exception {
		// Headers carry padding and mixed case, and the Time column is not requested. Rows 2, 3
		// and 5 must be rejected for x, b = 20 and b = 30, leaving rows 1 and 4.
		File file = csv("Time, A ,b,Y\n1,1,2,3\n2,x,2,3\n3,1,20,3\n4,4,5,6\n5,1,30,3\n");
		LoadedPatternSet loaded = CsvFileReader.LoadPatterns(file, new String[] { "a", "B" }, new String[] { "y" },
				new double[] { 0, 0 }, new double[] { 10, 10 }, new double[] { 0 }, new double[] { 10 });

		ReasonsCounter counter = loaded.getReasonsCounter();
		assertEquals(5, counter.getNumProcessed());
		assertEquals(2, counter.getNumSuccessful());
		assertEquals(3, counter.getNumRejected());
		// Reasons appear under the requested names, with the most frequent first: two rows over
		// B's maximum of 10, then one bad value for a.
		assertEquals("B > 10.0: 2\na bad value: 1", counter.getTopReasons());
		Pattern[] patterns = ((InMemPatternSet) loaded.getPatternSet()).getMasterPatterns();
		// patterns[1] is file row 4. Its raw, unnormalized inputs 4 and 5 and its output 6 come
		// back as read.
		assertArrayEquals(new double[] { 4, 5 }, patterns[1].getInputs());
		assertArrayEquals(new double[] { 6 }, patterns[1].getOutputs());
	}

	/** A variable the file has no column for makes the training load fail rather than load NaNs. */
	@Test
	void missingColumnFailsTheLoad() throws Exception {
		TrainingConfig config = new TrainingConfig();
		config.setTrainDataFile(csv("a,y\n1,2\n3,4\n").getPath());
		// The whole file is used, so no rows are split off for testing.
		config.setTestFilePart("whole");
		// b has no column in the file, so the loader returns null instead of a set.
		assertNull(PatternSetLoader.loadPatternSet(config, new String[] { "a", "b" }, new String[] { "y" },
				new double[] { 0, 0 }, new double[] { 9, 9 }, new double[] { 0 }, new double[] { 9 }));
		// Column lookup ignores case: A and Y are found, and b is not.
		assertFalse(CsvFileReader.FileHasColumns(config.getTrainDataFile(), new String[] { "A", "b" }));
		assertTrue(CsvFileReader.FileHasColumns(config.getTrainDataFile(), new String[] { "A", "Y" }));
	}

	/** The service describes every column, with ranges over the numeric cells only. */
	@Test
	void describeDataFileReportsColumnsAndRanges() throws Exception {
		// The header's first name is quoted, and row 2 leaves x empty. x therefore has 2 numeric
		// cells out of 3 rows.
		File file = csv("\"t\",x\n1,5\n2,\n3,-2\n");
		Map<String, Object> info = new ModelService().describeDataFile(file.getPath(), true, 1);

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> columns = (List<Map<String, Object>>) info.get("columns");
		// The quotes are stripped from the reported column name.
		assertEquals("t", columns.get(0).get("name"));
		assertEquals(2, columns.get(1).get("numericRows"));
		assertEquals(-2.0, columns.get(1).get("min"));
		assertEquals(5.0, columns.get(1).get("max"));
		assertEquals(3, info.get("rows"));
	}
}
