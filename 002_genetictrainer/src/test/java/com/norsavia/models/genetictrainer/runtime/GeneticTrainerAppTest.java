/*
 * Runs a whole genetic trainer once, then checks what that run left on disk. The setup builds a
 * small CSV and saves a trainer config named "apptest". It then runs GeneticTrainerApp on that
 * config's file, which blocks until the run ends. Both tests read the Result.bin written into the
 * trainer folder that the setup stores in resultFolder, so they depend on the setup having
 * finished.
 */
package com.norsavia.models.genetictrainer.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.genetictrainer.GeneticTrainerResultSet;
import com.norsavia.models.genetictrainer.TrainerResultItem;
import com.norsavia.models.genetictrainer.TrainerTestData;
import com.norsavia.models.neuralnet.NeuralNetModel;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the trainer headless on a tiny CSV until its models-tested stopping criterion. */
public class GeneticTrainerAppTest {

	static File csv, resultFolder;

	@BeforeAll
	static void run() throws Exception {
		// platform.home is set only when absent, so that a home given to the JVM is kept; it must
		// be set before PlatformSettings resolves any folder.
		if (System.getProperty("platform.home") == null)
			System.setProperty("platform.home", Files.createTempDirectory("gtplatform").toString());
		csv = TrainerTestData.csv(PlatformSettings.GetDataDirectory());
		// The 3 is the value that the later models-tested check uses as its lower bound.
		TrainerTestData.config("apptest", csv, 3).save();
		GeneticTrainerApp app = new GeneticTrainerApp(PlatformSettings.GetGeneticTrainerFileFromName("apptest"));
		app.runTasks();
		resultFolder = app.getTrainerFolder();
	}

	@Test
	void runWritesResultsModelsAndLog() {
		GeneticTrainerResultSet result = GeneticTrainerResultSet.load(new File(resultFolder, "Result.bin"));
		assertTrue(result.getModelsTested() >= 3);
		assertFalse(result.getResultItems().isEmpty());
		// Each result item must have a saved model file named after the item, with the .gmdl
		// extension.
		for (TrainerResultItem item : result.getResultItems())
			assertTrue(new File(resultFolder, item.getModelName() + ".gmdl").isFile());
		// The log file name is "genetictrainer_" followed by the trainer name.
		assertTrue(new File(PlatformSettings.GetLogDirectory(), "genetictrainer_apptest.log").length() > 0);
	}

	@Test
	void reloadedResultsGiveWorkingModels() throws Exception {
		GeneticTrainerResultSet result = GeneticTrainerResultSet.load(new File(resultFolder, "Result.bin"));
		TrainerResultItem best = result.getResultItems().get(0);
		assertTrue(best.getFitness() > 0);
		// The item read back from Result.bin is given the result folder before its model is
		// loaded.
		best.setTrainerFolder(resultFolder);
		NeuralNetModel model = best.loadModel();
		assertEquals(best.getInputNames().length, model.getNumInputs());
		double[] in = new double[model.getNumInputs()];
		java.util.Arrays.fill(in, 0.5);
		// Only the first output of a consultation on all-0.5 inputs is checked, and only for being
		// finite.
		assertTrue(Double.isFinite(model.consult(in, null)[0]));
	}
}
