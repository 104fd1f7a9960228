package com.norsavia.models.rbfnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RBFNetModelEditorTest {

	/** Settings committed from the editor train the network on a CSV; the editor shows the errors and the model consults. */
	@Test
	void editorSettingsTrainNetworkThatConsults(@TempDir Path dir) throws Exception {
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
		RBFNetModelEditor editor = new RBFNetModelEditor(model);
		editor.hiddenNodesTF.setText("8");
		editor.testPercentTF.setText("10");
		editor.autoSaveCB.setSelected(false);
		assertTrue(editor.commitChanges());
		assertEquals(8, model.getNumHiddenNodes());

		model.setTrainingListener(editor.listener);
		model.startTraining(false);
		SwingUtilities.invokeAndWait(() -> { });

		assertTrue(model.isModelValid());
		assertFalse(editor.trainErrorTF.getText().isEmpty());
		assertTrue(editor.logArea.getText().contains("Training completed"), editor.logArea.getText());
		for (double x = 0.3; x < 2.8; x += 0.25)
			assertEquals(Math.sin(x), model.consult(new double[] { x }, null)[0], 0.1, "x=" + x);
	}
}
