/*
 * Writes a list of I/O min/max entries to a CSV file and reads it back. It checks that every name,
 * type and bound comes back unchanged and in the same order.
 */
package com.norsavia.models.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsavia.models.ModelParameterInfo;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinMaxExportImportTest {

	/** The I/O min/max list written by export is read back by import with the same entries. */
	@Test
	void exportThenImportGivesSameList(@TempDir Path dir) throws Exception {
		// One input and one output, with negative and fractional bounds, so the round trip cannot
		// rely on whole numbers.
		ModelParameterInfo[] params = {
				new ModelParameterInfo("flow", ModelParameterInfo.Type.INPUT, -2.5, 40),
				new ModelParameterInfo("temp", ModelParameterInfo.Type.OUTPUT, 10, 95.25) };
		File file = dir.resolve("minmax.csv").toFile();
		MinMaxExportImport.exportToCsv(file, params);

		ModelParameterInfo[] back = MinMaxExportImport.importFromCsv(file);
		// The count is checked first, so the loop below cannot index past the entries read back.
		assertEquals(2, back.length);
		for (int i = 0; i < params.length; i++) {
			assertEquals(params[i].getName(), back[i].getName());
			assertEquals(params[i].getType(), back[i].getType());
			assertEquals(params[i].getMin(), back[i].getMin());
			assertEquals(params[i].getMax(), back[i].getMax());
		}
	}
}
