/*
 * Trains a CuNN model through the native library on a generated CSV, saves it with ModelFile and
 * loads it back by name, expecting the same outputs for the same input.
 */
package com.norsavia.models.cunnmodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.models.IModel;
import com.norsavia.models.ModelFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs on the CPU stand-in of the GriffinCudaNN library (stubs/src/main/c), found through java.library.path. */
class CuNNModelTest {

	/** Trains on a CSV of y = a*b + a/2 through the native library. */
	private static void train(CuNNModel model, Path dir) throws Exception {
		StringBuilder csv = new StringBuilder("a,b,y\n");
		for (int i = 0; i < 300; i++) {
			// a and b run from -1 to 1, so y = ab + a/2 stays within the declared -1.5 to 1.5
			// output range; e.g. i = 5 gives a = -0.375, b ≈ -0.167, y = -0.125.
			double a = (i % 17) / 8.0 - 1, b = (i % 13) / 6.0 - 1;
			csv.append(a).append(',').append(b).append(',').append(a * b + 0.5 * a).append('\n');
		}
		File data = dir.resolve("data.csv").toFile();
		Files.writeString(data.toPath(), csv);
		model.setName("cunn");
		model.initialize(new String[] { "a", "b" }, new String[] { "y" }, new double[] { -1, -1 }, new double[] { 1, 1 },
				new double[] { -1.5 }, new double[] { 1.5 }, null);
		model.setTrainingFile(data.getAbsolutePath());
		model.getModelConfig().hiddenLayerNumNeurons = 16;
		model.getModelConfig().hiddenActivation = "Tanh";
		model.getModelConfig().trainingLearningRate = 0.01;
		model.getModelConfig().trainingEpoch = 400;

		// One-element arrays let the anonymous listener record results into locals it can only
		// capture when effectively final.
		Exception[] error = new Exception[1];
		boolean[] completed = new boolean[1];
		model.startTraining(new TrainingListener() {
			public void trainingStarted(int numPatterns) {}
			public void trainCyclePerformed(long epoch, double l2Loss) {}
			public void trainingCompleted(boolean success, boolean stopped) { completed[0] = success && !stopped; }
			public void error(Exception e, String message) { error[0] = e; }
		});
		// Waits up to 60 seconds; if training has not reported completion by then, completed is
		// still false and the assertion below fails.
		model.trainingThread.join(60000);
		assertNull(error[0]);
		assertTrue(completed[0]);
	}

	/** Saved and loaded back, the model is rebuilt from its weights JSON and consults as before. */
	@Test
	void reloadedModelConsultsFromSavedWeights(@TempDir Path dir) throws Exception {
		CuNNModel model = new CuNNModel();
		train(model, dir);
		double[] in = { 0.3, -0.7, -0.9, 0.4 };
		double[] before = model.consult(in, null);
		new ModelFile(model).saveModel();

		// Loads by the name set in train, so this relies on the save writing under that name.
		IModel loaded = ModelFile.loadModel("cunn");
		assertTrue(loaded instanceof CuNNModel);
		assertArrayEquals(before, loaded.consult(in, null), 1e-6);
	}
}
