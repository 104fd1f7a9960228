package com.norsavia.models.customcoded;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.models.IModel;
import com.norsavia.models.ModelFile;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomCodedModelFileTest {

	/**
	 * Save and reopen: the header lines end in '|' and the description holds ':', so reading
	 * back relies on tokenize dropping empty tokens and on the limited split of the first line.
	 */
	@Test
	void savedModelHeaderReadsBack(@TempDir Path dir) throws Exception {
		CustomCodedModel model = new CustomCodedModel();
		model.setName("custom");
		model.setDescription("plant: unit 2");
		// Unequal mins and maxs with a negative value, so a swap or a default range on reading
		// back makes the asserts fail.
		model.initialize(new String[] { "a", "b" }, new String[] { "y" }, new double[] { 0, -1.5 }, new double[] { 10, 1.5 },
				new double[] { 2 }, new double[] { 4 }, null);
		File file = dir.resolve("custom.gmdl").toFile();
		new ModelFile(model).saveModel(file);

		ModelFile read = new ModelFile(file);
		assertEquals(CustomCodedModel.class.getName(), read.getModelClassName());
		assertEquals("plant: unit 2", read.getDescription());
		assertArrayEquals(new String[] { "a", "b" }, read.getInputNames());
		assertArrayEquals(new double[] { 0, -1.5 }, read.getInputMins());
		assertArrayEquals(new double[] { 10, 1.5 }, read.getInputMaxs());
		assertArrayEquals(new String[] { "y" }, read.getOutputNames());
		assertArrayEquals(new double[] { 4 }, read.getOutputMaxs());
		IModel back = read.getModel();
		assertTrue(back instanceof CustomCodedModel);
		// The output mins are checked on the rebuilt model rather than on the reader, so they must
		// survive getModel as well.
		assertArrayEquals(new double[] { 2 }, back.getOutputMins());
	}

	/** AbstractModel fires "name" on every setName, also for an unchanged name. */
	@Test
	void listenersHearEqualValueChanges() {
		CustomCodedModel model = new CustomCodedModel();
		List<String> heard = new ArrayList<>();
		// Records property names in the order they are fired.
		model.addPropertyChangeListener(e -> heard.add(e.getPropertyName()));
		model.setName("m");
		// Setting the same name a second time must still fire; a listener that compared old and
		// new values would hear only one event.
		model.setName("m");
		assertEquals(List.of("name", "name"), heard);
	}
}
