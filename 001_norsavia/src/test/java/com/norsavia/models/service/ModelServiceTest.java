/*
 * Exercises the model service facade end to end on 300 rows of y = 2*x1 + 3*sin(x2), written once
 * to svc.csv before any test runs. One static service is shared by every test. The tests create,
 * train, describe, consult and stop models by name through it. The compound-model tests then load
 * the trained model from its file and drive its editor and clustering directly. Test models are
 * kept apart by their "svc ..." names.
 */
package com.norsavia.models.service;

import static org.junit.jupiter.api.Assertions.*;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.ModelFile;
import com.norsavia.models.cluster.ClusterInfo;
import com.norsavia.models.cluster.ClusteringResult;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.compoundneural.CompoundNeuralModelEditor;
import com.norsavia.models.compoundneural.NeuralClusterElement;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each job of the service facade, on y = 2*x1 + 3*sin(x2). */
class ModelServiceTest
{
	/**
	 * These names match the CSV header written in writeData, so they can be passed as the input
	 * and output columns of svc.csv.
	 */
	static final List<String> IN = List.of("x1", "x2"), OUT = List.of("y");
	static final ModelService service = new ModelService();

	@BeforeAll
	static void writeData() throws Exception
	{
		try (PrintWriter out = new PrintWriter(new File(PlatformSettings.GetDataDirectory(), "svc.csv")))
		{
			out.println("x1,x2,y");
			// The fixed seed makes every run write the same rows, with x1 in [0, 10) and x2 in [0,
			// 4).
			java.util.Random random = new java.util.Random(3);
			for (int i = 0; i < 300; i++)
			{
				double x1 = random.nextDouble() * 10, x2 = random.nextDouble() * 4;
				out.println(x1 + "," + x2 + "," + (2 * x1 + 3 * Math.sin(x2)));
			}
		}
	}

	/**
	 * Sends one row of two inputs and reads the answer as results[0].outputs.y; each cast assumes
	 * that map and list shape and fails with a ClassCastException otherwise.
	 */
	@SuppressWarnings("unchecked")
	static double consultOne(String model, double x1, double x2) throws Exception
	{
		Map<String, Object> answer = service.consult(model, List.of(List.of(x1, x2)));
		Map<String, Object> row = ((List<Map<String, Object>>) answer.get("results")).get(0);
		return (Double) ((Map<String, Object>) row.get("outputs")).get("y");
	}

	@Test
	void listsTypesSayingWhichCannotBeTrainedOrCreated()
	{
		// Indexes the listed type descriptions by their "type" entry, so each flag can be checked
		// by type name.
		Map<String, Map<String, Object>> byType = new java.util.HashMap<>();
		for (Map<String, Object> type : service.listModelTypes())
			byType.put((String) type.get("type"), type);
		assertEquals(true, byType.get("Neural Network").get("trainable"));
		assertEquals(false, byType.get("Nonlinear Regression").get("trainable"));
		assertEquals(false, byType.get("Hybrid Model").get("creatable"));
	}

	@Test
	void createsTrainsDescribesAndConsultsEachTrainableType() throws Exception
	{
		// The compound config splits x2 at 2.0 into two clusters and needs at least 20 rows per
		// cluster; the other two types get only their size and iteration settings.
		Map<String, Map<String, Object>> configs = Map.of(
			"Neural Network", Map.of("hiddenLayers", List.of(6), "maxIterations", 300),
			"Compound Neural Network", Map.of("hiddenLayers", List.of(4), "maxIterations", 200, "minPatternsPerCluster", 20,
				"clusterBreakpoints", List.of(Map.of("variable", "x2", "breakpoints", List.of(2.0)))),
			"RBF Network", Map.of("hiddenNodes", 6));
		for (String type : configs.keySet())
		{
			String name = "svc " + type;
			service.createModel(type, name, "", IN, OUT, "svc.csv", configs.get(type), true);
			// A true flag and 600 return a finished job here, while stopsATrainingEarly passes
			// false and 0 and gets control back with training still running.
			Map<String, Object> job = service.trainModel(name, null, null, null, null, true, 600);
			assertEquals("completed", job.get("state"), type + ": " + job);
			assertEquals(true, service.describeModel(name).get("valid"));
			// the mean of y is about 11, so an untrained model misses by more than 4
			assertEquals(2 * 8 + 3 * Math.sin(3), consultOne(name, 8, 3), 4, type);
		}
		assertTrue(service.listModels().stream().anyMatch(m -> "svc Neural Network".equals(m.get("name"))));
	}

	/** Single-row batches, and an auto-stop interval that is no multiple of the error check, train to the end. */
	@Test
	void trainsWithSingleRowBatchesAndAnOddAutoStopInterval() throws Exception
	{
		// Both configs reuse the name "svc odd", so the second createModel replaces the first
		// model. With maxIterations 10 and autoStopIterations 3, the stop interval runs past the
		// last whole multiple of 3.
		for (Map<String, Object> config : List.of(
			Map.<String, Object>of("hiddenLayers", List.of(6), "maxIterations", 100, "batchTraining", true, "batchSize", 1),
			Map.<String, Object>of("hiddenLayers", List.of(6), "maxIterations", 10, "autoStopIterations", 3)))
		{
			service.createModel("Neural Network", "svc odd", "", IN, OUT, "svc.csv", config, true);
			Map<String, Object> job = service.trainModel("svc odd", null, null, null, null, true, 600);
			assertEquals("completed", job.get("state"), config + ": " + job);
			assertEquals(true, service.describeModel("svc odd").get("valid"), config + ": " + job);
		}
	}

	@Test
	void stopsATrainingEarly() throws Exception
	{
		// The iteration limit of 100,000,000 keeps training running until the stop request.
		service.createModel("Neural Network", "svc long", "", IN, OUT, "svc.csv",
			Map.of("hiddenLayers", List.of(8), "maxIterations", 100000000), true);
		service.trainModel("svc long", null, null, null, null, false, 0);
		// Checked straight after the non-waiting start, so the job must still be running.
		assertEquals(false, service.getTrainingStatus("svc long").get("finished"));
		service.stopTraining("svc long", false);
		// Waits up to 60 for the stopped job and expects the state "stopped", not "completed".
		Map<String, Object> done = service.awaitTraining("svc long", 60);
		assertEquals("stopped", done.get("state"), done.toString());
		assertTrue(service.listTrainingJobs().stream().anyMatch(j -> "svc long".equals(j.get("model"))));
	}

	@Test
	void answersHarmlessMistakes()
	{
		assertThrows(Exception.class, () -> service.describeModel("no such model"));
		// x9 is not a column of svc.csv. The error must name it, and no model file may remain
		// afterwards.
		Exception missing = assertThrows(IllegalArgumentException.class, () -> service.createModel("Neural Network",
			"svc bad", "", List.of("x1", "x9"), OUT, "svc.csv", null, true));
		assertTrue(missing.getMessage().contains("x9"), missing.getMessage());
		assertFalse(PlatformSettings.GetModelFileFromName("svc bad").exists());
		// With a null data file the creation must fail, and its message must list the columns [x1,
		// x2, y].
		Exception noLimits = assertThrows(IllegalArgumentException.class, () -> service.createModel("Neural Network",
			"svc bad", "", IN, OUT, null, null, true));
		assertTrue(noLimits.getMessage().contains("[x1, x2, y]"), noLimits.getMessage());
	}

	/** The compound model editor's Clear Models drops the sub-models; the model then answers through its default model. */
	@Test
	void clearedCompoundModelConsultsThroughItsDefaultModel() throws Exception
	{
		CompoundNeuralModel model = trainedCompoundModel("svc cleared");
		// The clusters are checked as non-empty first, so clearing them below actually removes
		// something.
		assertFalse(model.getSignificantClusters().isEmpty());
		// The button is found by its label anywhere in the editor's component tree.
		find(new CompoundNeuralModelEditor(model), "Clear Models").doClick();
		double[] in = { 8, 3 };
		assertArrayEquals(model.getDefaultNeuralModel().consult(in, null), model.consult(in, null));
	}

	/** Each sub-model takes its cluster's limits, and a row that no manual cluster takes counts once as rejected. */
	@Test
	void compoundClustersBoundTheirSubModelsAndCountEachRowOnce() throws Exception
	{
		CompoundNeuralModel model = trainedCompoundModel("svc bounds");
		// The one breakpoint at 2.0 gives two elements, each bounded at 2.0 on x2, the second
		// input.
		assertEquals(2, model.getElements().length);
		for (NeuralClusterElement element : model.getElements())
			assertTrue(element.getInputMins()[1] == 2.0 || element.getInputMaxs()[1] == 2.0, element.getName());

		String[] x2 = { "x2" };
		model.setUseManualClusterDefinition(true);
		// The manual clusters take x2 in [0, 1] and [3, 4]. A row with x2 = 2, for example, falls
		// in neither and is rejected. Each row ends up either successful or rejected, so the two
		// counts add up to 300.
		model.setClusters(new ClusterInfo[] {
			new ClusterInfo(model.getClusterFilesFolder(), "low", x2, new double[] { 0 }, new boolean[] { true }, new double[] { 1 }, new boolean[] { true }),
			new ClusterInfo(model.getClusterFilesFolder(), "high", x2, new double[] { 3 }, new boolean[] { true }, new double[] { 4 }, new boolean[] { true }) });
		ClusteringResult result = model.generateClusters();
		assertEquals(result.numPatternsOutput, result.rejectCount.getNumSuccessful());
		assertEquals(300 - result.numPatternsOutput, result.rejectCount.getNumRejected());
	}

	/** A compound model clustered at x2 = 2.0, trained through the service and loaded from its file. */
	static CompoundNeuralModel trainedCompoundModel(String name) throws Exception
	{
		// This is the same compound config that the type test trains.
		service.createModel("Compound Neural Network", name, "", IN, OUT, "svc.csv", Map.of("hiddenLayers", List.of(4),
			"maxIterations", 200, "minPatternsPerCluster", 20,
			"clusterBreakpoints", List.of(Map.of("variable", "x2", "breakpoints", List.of(2.0)))), true);
		assertEquals("completed", service.trainModel(name, null, null, null, null, true, 600).get("state"));
		return (CompoundNeuralModel) ModelFile.loadModel(name);
	}

	/**
	 * A depth-first search that returns the first button, in component order, whose text equals
	 * the given text, or null if there is none.
	 */
	static AbstractButton find(Component c, String text)
	{
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
			return (AbstractButton) c;
		AbstractButton found = null;
		// A component that is not a container gives an empty child array. Once a match is found,
		// the remaining children are skipped without searching them.
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0])
			found = found == null ? find(child, text) : found;
		return found;
	}
}
