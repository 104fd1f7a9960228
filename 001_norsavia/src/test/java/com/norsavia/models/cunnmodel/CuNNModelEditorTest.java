/*
 * Drives training from the editor: fields are set as a user would, committed into the model, and
 * training runs with the editor as listener, after which status text and the loss chart are
 * checked.
 */
package com.norsavia.models.cunnmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CuNNModelEditorTest {

	/** Settings committed from the editor train the network; the editor charts one loss per epoch, and the loss falls. */
	@Test
	void editorTrainsModelAndChartsLossPerEpoch(@TempDir Path dir) throws Exception {
		StringBuilder csv = new StringBuilder("a,b,y\n");
		for (int i = 0; i < 300; i++) {
			double a = (i % 17) / 16.0, b = (i % 13) / 12.0;
			// y = a + b with a and b in [0, 1], so y stays inside the output range 0 to 2; e.g. i
			// = 20 gives a = 0.1875, b ≈ 0.5833, y ≈ 0.7708.
			csv.append(a).append(',').append(b).append(',').append(a + b).append('\n');
		}
		File data = dir.resolve("data.csv").toFile();
		Files.writeString(data.toPath(), csv);

		CuNNModel model = new CuNNModel();
		model.initialize(new String[] { "a", "b" }, new String[] { "y" }, new double[] { 0, 0 }, new double[] { 1, 1 },
				new double[] { 0 }, new double[] { 2 }, null);
		CuNNModelEditor editor = new CuNNModelEditor();
		editor.setEditedModel(model);
		editor.trainFileTF.setText(data.getAbsolutePath());
		editor.epochsTF.setText("60");
		editor.learningRateTF.setText("0.01");
		editor.hiddenLayersTF.setText("1");
		editor.neuronsTF.setText("16");
		assertTrue(editor.commitChanges());

		model.startTraining(editor.listener);
		// Polls for at most 600 x 100 ms, 60 seconds.
		for (int i = 0; i < 600 && model.isTrainingRunning(); i++)
			Thread.sleep(100);
		// The empty task returns only after events already queued on the event dispatch thread
		// have run, so label and chart reflect them.
		SwingUtilities.invokeAndWait(() -> { });

		assertTrue(model.isModelValid(), editor.statusLabel.getText());
		assertEquals("Training completed", editor.statusLabel.getText());
		assertEquals(60, editor.lossSeries.getItemCount());
		assertTrue(editor.lossSeries.getY(59).doubleValue() < editor.lossSeries.getY(0).doubleValue());
	}
}
