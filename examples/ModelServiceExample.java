/*
 * Shows each job of the model service facade on generated data. It writes 300 rows of y = 2*x1 +
 * 3*sin(x2) to example.csv in the platform data folder, then lists the model types and describes
 * the file. It creates a neural network, a compound network split at x2 = 2.0, and an RBF network.
 * One extra training is started, stopped and awaited to show the job calls. The three models are
 * then trained, consulted and described. Deliberately wrong calls come last, printing the messages
 * the service raises.
 */
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.service.ModelService;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * Calls every job of the ModelService facade on a small CSV it writes into the platform data folder.
 * Run after "mvn package":  java -cp "dist/*" examples/ModelServiceExample.java
 */
public class ModelServiceExample
{
	public static void main(String[] args) throws Exception
	{
		File csv = new File(PlatformSettings.GetDataDirectory(), "example.csv");
		try (PrintWriter out = new PrintWriter(csv))
		{
			out.println("x1,x2,y");
			// A fixed seed of 7 writes the same data on every run.
			java.util.Random random = new java.util.Random(7);
			for (int i = 0; i < 300; i++)
			{
				double x1 = random.nextDouble() * 10, x2 = random.nextDouble() * 4;
				out.println(x1 + "," + x2 + "," + (2 * x1 + 3 * Math.sin(x2)));
			}
		}
		ModelService service = new ModelService();
		for (Map<String, Object> type : service.listModelTypes())
			System.out.println("type: " + type);
		System.out.println("data: " + service.describeDataFile("example.csv", true, 2));

		List<String> inputs = List.of("x1", "x2"), outputs = List.of("y");
		Map<String, Object> config = Map.of("hiddenLayers", List.of(6), "maxIterations", 300, "testDataPercent", 20);
		service.createModel("Neural Network", "example nn", "y from x1 and x2", inputs, outputs, "example.csv", config, true);
		service.createModel("Compound Neural Network", "example cnn", "clustered on x2", inputs, outputs, "example.csv",
			Map.of("hiddenLayers", List.of(4), "maxIterations", 200, "minPatternsPerCluster", 20,
				"clusterBreakpoints", List.of(Map.of("variable", "x2", "breakpoints", List.of(2.0)))), true);
		service.createModel("RBF Network", "example rbf", "radial basis", inputs, outputs, "example.csv", Map.of("hiddenNodes", 6), true);

		// one training is stopped early, the others are awaited
		service.createModel("Neural Network", "example stopped", "stopped early", inputs, outputs, "example.csv",
			Map.of("hiddenLayers", List.of(8), "maxIterations", 100000000), true);
		// This call passes 0 as its last argument, where the trainings below pass 600; the code
		// then sleeps half a second and stops the job.
		service.trainModel("example stopped", null, null, null, null, true, 0);
		Thread.sleep(500);
		System.out.println("status: " + service.getTrainingStatus("example stopped"));
		System.out.println("stop: " + service.stopTraining("example stopped", false));
		System.out.println("stopped: " + service.awaitTraining("example stopped", 60));

		List<List<Double>> rows = List.of(List.of(2.0, 1.0), List.of(8.0, 3.0));
		for (String name : List.of("example nn", "example cnn", "example rbf"))
		{
			System.out.println("trained: " + service.trainModel(name, null, null, null, null, true, 600));
			// The expected values follow from the data formula: 2*2 + 3*sin(1) ≈ 6.52 and 2*8 +
			// 3*sin(3) ≈ 16.42.
			System.out.println("consult " + name + " (expect about 6.5 and 16.4): " + service.consult(name, rows));
			System.out.println("describe: " + service.describeModel(name));
		}
		System.out.println("jobs: " + service.listTrainingJobs());
		System.out.println("models: " + service.listModels());

		// the answers the service gives for harmless mistakes
		tryCall("unknown model", () -> service.describeModel("no such model"));
		// x9 is not a column of example.csv.
		tryCall("missing column", () -> service.createModel("Neural Network", "example bad", "", List.of("x1", "x9"),
			outputs, "example.csv", null, true));
		// One value is given where the models take two inputs.
		tryCall("wrong value count", () -> service.consult("example nn", List.of(List.of(1.0))));
		System.exit(0);
	}

	interface Call { Object run() throws Exception; }

	/**
	 * Prints the call's result, or the exception's message if it throws, so that each mistake is
	 * shown without ending the run.
	 */
	static void tryCall(String what, Call call)
	{
		try
		{
			System.out.println(what + ": " + call.run());
		}
		catch (Exception ex)
		{
			System.out.println(what + ": " + ex.getMessage());
		}
	}
}
