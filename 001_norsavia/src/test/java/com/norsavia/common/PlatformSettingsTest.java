/*
 * Checks that model and genetic-trainer names turn into files and back unchanged, blanks included,
 * and that the model listing keeps only plain model files.
 */
package com.norsavia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlatformSettingsTest {

	/** Names with blanks survive name -> file -> name, and temporary or backup model files are not models. */
	@Test
	void namesRoundTripAndOnlyModelFilesAreListed() throws Exception {
		File model = PlatformSettings.GetModelFileFromName("Boiler 2 model");
		assertEquals("Boiler 2 model", PlatformSettings.GetModelNameFromFile(model));
		// Creates a model file plus a temporary and a backup copy in the model directory; the
		// listing must give the bare name and no name still carrying the extension.
		for (String name : new String[] { "Boiler 2 model.gmdl", "Boiler 2 model.gmdl_tmp", "Boiler 2 model.gmdl_old" })
			new File(PlatformSettings.GetModelDirectory(), name).createNewFile();
		List<String> names = Arrays.asList(PlatformSettings.GetModelNames());
		assertTrue(names.contains("Boiler 2 model"));
		assertFalse(names.stream().anyMatch(name -> name.contains(".gmdl")), names.toString());

		File trainer = PlatformSettings.GetGeneticTrainerFileFromName("gt 1");
		assertEquals("gt 1", PlatformSettings.getGeneticTrainerNameFromFile(trainer));
	}
}
