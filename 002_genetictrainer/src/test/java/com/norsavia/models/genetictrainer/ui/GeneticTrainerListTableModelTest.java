/*
 * Drives the trainer list table model against the in-process process manager through the life of
 * one trainer. The test writes a 200-row CSV, saves a trainer config that uses it, and opens the
 * model, which fills its rows asynchronously. It then starts the trainer, waits for status 2 and
 * for Result.bin, stops the trainer, and deletes it. Every check waits with waitFor and looks the
 * row up again by name. No row index is kept, because the list changes from another thread.
 */
package com.norsavia.models.genetictrainer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.ColumnInfo;
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.models.genetictrainer.InputGene;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** The trainers window's list, through the process manager stand-in (stubs/): list, start, stop, delete. */
class GeneticTrainerListTableModelTest {

	/**
	 * Polls the condition every 100 ms and fails with the given description once 60 seconds have
	 * passed.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/**
	 * Finds the row whose first column equals the name, or returns -1 when no row has it.
	 */
	private static int row(GeneticTrainerListTableModel model, String name) {
		for (int i = 0; i < model.getRowCount(); i++) {
			if (name.equals(model.getValueAt(i, 0))) return i;
		}
		return -1;
	}

	/** A saved trainer is listed as stopped; Start runs it (pid shown, results written), Stop ends it, Delete removes it. */
	@Test
	void savedTrainerIsListedStartedStoppedAndDeleted() throws Exception {
		StringBuilder csv = new StringBuilder("a,b,y\n");
		for (int i = 0; i < 200; i++) {
			// a steps through 0..1 in tenths and b through 0..1 in sixths, so y = a + 2b lies in
			// 0..3, the output range set below.
			double a = (i % 11) / 10.0, b = (i % 7) / 6.0;
			csv.append(a).append(',').append(b).append(',').append(a + 2 * b).append('\n');
		}
		File data = new File(PlatformSettings.GetDataDirectory(), "listtest.csv");
		Files.writeString(data.toPath(), csv);
		String name = "list test";
		GeneticTrainerConfig config = new GeneticTrainerConfig(name);
		config.setInputs(new InputGene[] { new InputGene(new ColumnInfo("a", 0, 1)), new InputGene(new ColumnInfo("b", 0, 1)) });
		config.setOutputs(new ColumnInfo[] { new ColumnInfo("y", 0, 3) });
		config.getTrainingConfig().setTrainDataFile(data.getAbsolutePath());
		config.getTrainingConfig().setMaxIterations(2000);
		config.setGAPopSize(4);
		config.save();
		File trainerFile = PlatformSettings.GetGeneticTrainerFileFromName(name);

		GeneticTrainerListTableModel model = new GeneticTrainerListTableModel();
		try {
			waitFor("the trainer in the list", () -> row(model, name) >= 0);
			assertFalse(model.isRunning(row(model, name)));
			// Both sides are made absolute, so that a relative trainer path still matches.
			assertEquals(trainerFile.getAbsoluteFile(), model.getTrainerPath(row(model, name)).getAbsoluteFile());

			model.startApplication(row(model, name));
			assertTrue(model.isRunning(row(model, name)));
			// Status 2 is running; the row only reaches it after the process manager sees the
			// started child alive.
			waitFor("status running", () -> model.getStatus(row(model, name)) == 2);
			// While running, the second column ends with the process id in parentheses, for
			// example "Running (1234)".
			assertTrue(((String) model.getValueAt(row(model, name), 1)).matches(".* \\(\\d+\\)"));
			// Results go into a folder named after the trainer, next to the trainer file.
			File results = new File(new File(trainerFile.getParentFile(), name), "Result.bin");
			waitFor("Result.bin", results::exists);

			model.stopApplication(row(model, name));
			waitFor("status stopped", () -> !model.isRunning(row(model, name)));

			model.deleteApplication(row(model, name));
			waitFor("the trainer to leave the list", () -> row(model, name) < 0);
			assertFalse(trainerFile.exists());
		} finally {
			// The second close checks that closing twice does not throw.
			model.close();
			model.close();
		}
	}
}
