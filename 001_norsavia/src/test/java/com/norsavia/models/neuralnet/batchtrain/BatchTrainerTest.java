/*
 * Trains two network structures from one base model on separate trainer threads. It then checks
 * that each structure ends with its own valid, consultable model named after the base and its row
 * index.
 */
package com.norsavia.models.neuralnet.batchtrain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.models.neuralnet.NeuralNetModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchTrainerTest {

	/** Start of the batch trainer: two structures, two TrainerThreads, one trained model each. */
	@Test
	void twoStructuresAreTrainedOnTrainerThreads(@TempDir Path dir) throws Exception {
		// Eighty rows of y = a + 2b. The largest value, 8/9 + 2 * 6/7, is about 2.6, which stays
		// inside the output range [0, 3].
		StringBuilder csv = new StringBuilder("a,b,y\n");
		for (int i = 0; i < 80; i++) {
			double a = (i % 9) / 9.0, b = (i % 7) / 7.0;
			csv.append(a).append(',').append(b).append(',').append(a + 2 * b).append('\n');
		}
		File data = dir.resolve("data.csv").toFile();
		Files.writeString(data.toPath(), csv);

		NeuralNetModel base = new NeuralNetModel();
		base.setName("base");
		base.initialize(new String[] { "a", "b" }, new String[] { "y" }, new double[] { 0, 0 }, new double[] { 1, 1 },
				new double[] { 0 }, new double[] { 3 }, data);
		base.getTrainingConfig().setMaxIterations(200);
		base.getTrainingConfig().setSuppressLogMessages(true);

		BatchTrainConfiguration config = new BatchTrainConfiguration(base);
		// With two threads allowed and two entries added, each structure gets its own thread. The
		// test asserts exactly this: two threads are returned.
		config.setMaxTrainThreads(2);
		StructureTableModel table = new StructureTableModel(config);
		table.addNewEntry();
		table.addNewEntry();
		// Only the second structure is given a single hidden layer of 3 nodes. The last assertion
		// checks that the trained model kept it.
		config.getStructures(1).hiddenLayers = "3";

		TrainerThread[] threads = BatchTrainer.startTrainerThreads(base, config, table, new LinkedBlockingQueue<>(), null);
		assertEquals(2, threads.length);
		for (TrainerThread thread : threads) {
			// The join is bounded at 60 seconds, and the thread must then be dead. A hung trainer
			// therefore fails the test instead of blocking it.
			thread.join(60000);
			assertTrue(!thread.isAlive(), "a trainer thread did not finish");
		}
		// An empty task run on the event thread lets updates that were queued there before it take
		// effect ahead of the table checks.
		SwingUtilities.invokeAndWait(() -> { });

		for (int i = 0; i < 2; i++) {
			NeuralStructure ns = config.getStructures(i);
			NeuralNetModel trained = ns.getTrainedModel();
			assertNotSame(base, trained);
			// Each trained model is named base_ followed by the row index, for example base_1.
			assertEquals("base_" + i, trained.getName());
			assertTrue(trained.isModelValid(), "structure " + i + ": " + ns.status);
			// Column 7 of the structure table holds the structure's status.
			assertEquals(NeuralStructure.TRAINING_COMPLETE_STATUS, table.getValueAt(i, 7));
			assertTrue(ns.trainError >= 0);
			trained.consult(new double[] { 0.5, 0.5 }, null);
		}
		assertArrayEquals(new int[] { 3 }, config.getStructures(1).getTrainedModel().getModelConfig().getHiddenLayers());
	}
}
