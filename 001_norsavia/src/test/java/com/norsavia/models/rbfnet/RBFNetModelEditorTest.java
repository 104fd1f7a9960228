/*
 * Trains an RBF network on y = sin(x), first through the editor's committed settings and then
 * directly. The second test aborts from inside the training listener and checks that the interrupt
 * lands on the calling thread.
 */
package com.norsavia.models.rbfnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.PatternSet;
import com.norsavia.models.neuralnet.NeuralNetTrainingListener;
import com.norsavia.utils.ReasonsCounter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RBFNetModelEditorTest {

	/** A model of y = sin(x) on [0, 3] with its training file. */
	private static RBFNetModel model(Path dir) throws Exception {
		// The file has 121 evenly spaced points on [0, 3] with a step of 0.025. sin stays within
		// [0, 1] there, inside the output range [-1, 1].
		StringBuilder csv = new StringBuilder("x,y\n");
		for (int i = 0; i <= 120; i++) {
			double x = 3.0 * i / 120;
			csv.append(x).append(',').append(Math.sin(x)).append('\n');
		}
		File data = dir.resolve("sin.csv").toFile();
		Files.writeString(data.toPath(), csv);

		RBFNetModel model = new RBFNetModel();
		model.setName("rbf");
		model.initialize(new String[] { "x" }, new String[] { "y" }, new double[] { 0 }, new double[] { 3 },
				new double[] { -1 }, new double[] { 1 }, data);
		return model;
	}

	/** Settings committed from the editor train the network on a CSV; the editor shows the errors and the model consults. */
	@Test
	void editorSettingsTrainNetworkThatConsults(@TempDir Path dir) throws Exception {
		RBFNetModel model = model(dir);
		RBFNetModelEditor editor = new RBFNetModelEditor(model);
		// These fields only reach the model through commitChanges, which must succeed before
		// training.
		editor.hiddenNodesTF.setText("8");
		editor.testPercentTF.setText("10");
		editor.autoSaveCB.setSelected(false);
		assertTrue(editor.commitChanges());
		assertEquals(8, model.getNumHiddenNodes());

		// The editor's own listener is attached so that its error field and log area are filled
		// during training.
		model.setTrainingListener(editor.listener);
		model.startTraining(false);
		// An empty task run on the event thread lets editor updates that were queued there before
		// it take effect ahead of the checks.
		SwingUtilities.invokeAndWait(() -> { });

		assertTrue(model.isModelValid());
		assertFalse(editor.trainErrorTF.getText().isEmpty());
		assertTrue(editor.logArea.getText().contains("Training completed"), editor.logArea.getText());
		// Only interior points from 0.3 to about 2.8 are checked, each within 0.1 of sin(x).
		for (double x = 0.3; x < 2.8; x += 0.25)
			assertEquals(Math.sin(x), model.consult(new double[] { x }, null)[0], 0.1, "x=" + x);
	}

	/** The model service trains on its own thread (newThread false); an abort during training interrupts that thread. */
	@Test
	void abortReachesTheThreadThatTrains(@TempDir Path dir) throws Exception {
		RBFNetModel model = model(dir);
		Throwable[] error = new Throwable[1];
		model.setTrainingListener(new NeuralNetTrainingListener() {
			// The abort is issued from the listener, on whichever thread runs the training.
			public void trainingStarted(String tag) { model.abortTraining(); }
			public void trainCyclePerformed(long learningEpoch, double error, double wallTime) { }
			public void trainingCompleted(String tag, boolean success) { }
			public void trainingCompleted(boolean success) { }
			public void errorInTraining(Throwable t) { error[0] = t; }
			public void patternsLoaded(PatternSet set, ReasonsCounter counter) { }
		});
		model.startTraining(false);
		// An abort must not be reported as a training error.
		assertNull(error[0]);
		// Thread.interrupted both tests and clears the interrupt flag of the test thread. A true
		// result shows that training ran on it, and clearing the flag keeps the interrupt from
		// leaking into later tests.
		assertTrue(Thread.interrupted());
	}
}
