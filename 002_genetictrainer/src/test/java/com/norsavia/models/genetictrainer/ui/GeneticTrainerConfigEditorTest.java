/*
 * Puts a config through the editor and the saved file, then checks which redo flags edits set. The
 * editor is built with no parent and a TrainerTestData config. It is committed unchanged, saved,
 * and reloaded by name, and the fields of the reloaded config are checked. The same editor object
 * is then used for two edits: a fitness weight change sets only the fitness redo flag, and
 * removing an input gene sets the search redo flag.
 */
package com.norsavia.models.genetictrainer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.models.genetictrainer.TrainerTestData;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Commit, save and reload through the editor, and the redo flags it sets against the saved config. */
public class GeneticTrainerConfigEditorTest {

	@Test
	void committedConfigSavesLoadsAndFlagsRedo() throws Exception {
		if (System.getProperty("platform.home") == null)
			System.setProperty("platform.home", Files.createTempDirectory("gtplatform").toString());
		File csv = TrainerTestData.csv(PlatformSettings.GetDataDirectory());
		GeneticTrainerConfigEditor editor = new GeneticTrainerConfigEditor(null, TrainerTestData.config("edittest", csv, 3));
		// A freshly built editor counts as unmodified, yet commitChanges still succeeds on it.
		assertFalse(editor.isModified());
		assertTrue(editor.commitChanges());
		editor.getConfig().save();

		GeneticTrainerConfig loaded = GeneticTrainerConfig.load("edittest");
		assertEquals(3, loaded.getInputs().length);
		assertTrue(loaded.getInputs()[0].isMandatory());
		assertFalse(loaded.getInputs()[1].isMandatory());
		assertEquals("y", loaded.getOutputs()[0].getName());
		assertEquals(3.5, loaded.getOutputs()[0].getMax());
		assertEquals(3, loaded.getGAPopSize());
		assertEquals(3, loaded.getStoppingCriteria());
		assertEquals(csv.getAbsolutePath(), loaded.getTrainingConfig().getTrainDataFile());
		// A config saved straight after an unchanged commit has neither redo flag set.
		assertFalse(loaded.isRedoOpt() || loaded.isRedoFitness());

		// new fitness weights redo the fitness only
		editor = new GeneticTrainerConfigEditor(null, loaded);
		// Writing into the DCC weights field is enough for the editor to count as modified.
		editor.dccWeightsTF.setText("80");
		assertTrue(editor.isModified());
		assertTrue(editor.commitChanges());
		assertTrue(editor.getConfig().isRedoFitness());
		assertFalse(editor.getConfig().isRedoOpt());

		// fewer input genes redo the search
		editor.genesModel.remove(new int[] { 2 });
		assertTrue(editor.commitChanges());
		assertTrue(editor.getConfig().isRedoOpt());
	}
}
