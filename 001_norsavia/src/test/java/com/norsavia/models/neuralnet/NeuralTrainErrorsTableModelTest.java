/*
 * Trains a two-output neural network briefly and checks that the training-errors table has one row
 * per output. Each row carries the numbers the model itself reports for that output.
 */
package com.norsavia.models.neuralnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NeuralTrainErrorsTableModelTest {

	/** After a training run, the previous-errors table lists each output with its errors, patterns, time and iterations. */
	@Test
	void tableShowsLastTrainingRunPerOutput(@TempDir Path dir) throws Exception {
		// Sixty rows of y = a + b and z = a - b, with a stepping by ninths and b by sevenths. The
		// data stays inside the output ranges [0, 2] and [-1, 1].
		StringBuilder csv = new StringBuilder("a,b,y,z\n");
		for (int i = 0; i < 60; i++) {
			double a = (i % 9) / 9.0, b = (i % 7) / 7.0;
			csv.append(a).append(',').append(b).append(',').append(a + b).append(',').append(a - b).append('\n');
		}
		File data = dir.resolve("data.csv").toFile();
		Files.writeString(data.toPath(), csv);
		NeuralNetModel model = new NeuralNetModel();
		model.setName("errtable");
		model.initialize(new String[] { "a", "b" }, new String[] { "y", "z" }, new double[] { 0, 0 }, new double[] { 1, 1 },
				new double[] { 0, -1 }, new double[] { 2, 1 }, data);
		NeuralTrainErrorsTableModel table = new NeuralTrainErrorsTableModel(model);
		// Before any training, the error cell of row 0 holds a placeholder text.
		assertEquals("no result yet", table.getValueAt(0, 1));

		// A short, quiet run without auto-save. The checks below assume training has finished when
		// startTraining(false) returns.
		model.getTrainingConfig().setMaxIterations(50);
		model.getTrainingConfig().setSuppressLogMessages(true);
		model.getTrainingConfig().setAutoSaveAfterTraining(false);
		model.startTraining(false);

		assertEquals(2, table.getRowCount());
		for (int row = 0; row < 2; row++) {
			assertEquals(model.getOutputNames(row), table.getValueAt(row, 0));
			// Parsing only checks that the error cells hold numbers. A non-numeric cell throws and
			// fails the test.
			Double.parseDouble(table.getValueAt(row, 1).toString());
			Double.parseDouble(table.getValueAt(row, 2).toString());
			// Counts are compared as strings because the table returns text.
			assertEquals("" + model.getNumPatternsUsedForTraining(row), table.getValueAt(row, 3));
			assertFalse(table.getValueAt(row, 4).toString().isEmpty());
			assertEquals("" + model.getTrainedIterations(row), table.getValueAt(row, 5));
		}
	}
}
