/*
 * Writes a small seeded CSV and builds a GeneticTrainerConfig over it with inputs a, b and c and
 * output y. The config is kept small: a population of 3, at most one hidden layer of up to 3
 * nodes, and 20 iterations. The search stops once modelsToTest models have been tested.
 */
package com.norsavia.models.genetictrainer;

import com.norsavia.common.ColumnInfo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

/** A tiny CSV (y = 2a + b, c is noise) and a trainer on it that stops after a few models. */
public class TrainerTestData {

	public static File csv(File dir) throws IOException {
		File file = new File(dir, "gt_data.csv");
		// The fixed seed gives the same 80 rows on every run.
		Random rand = new Random(7);
		try (PrintWriter out = new PrintWriter(file)) {
			out.println("a,b,c,y");
			for (int i = 0; i < 80; i++) {
				double a = rand.nextDouble(), b = rand.nextDouble(), c = rand.nextDouble();
				// With a and b in [0, 1), y stays near [0, 3), inside the output range of -0.5 to
				// 3.5 set below. For example, a=0.5 and b=0.2 give about 1.2.
				out.println(a + "," + b + "," + c + "," + (2 * a + b + 0.01 * rand.nextGaussian()));
			}
		}
		return file;
	}

	public static GeneticTrainerConfig config(String name, File csv, int modelsToTest) {
		GeneticTrainerConfig config = new GeneticTrainerConfig(name);
		InputGene[] genes = { new InputGene(new ColumnInfo("a", 0, 1)), new InputGene(new ColumnInfo("b", 0, 1)),
				new InputGene(new ColumnInfo("c", 0, 1)) };
		// Input a carries most of y, and it is marked mandatory.
		genes[0].setMandatory(true);
		config.setInputs(genes);
		config.setOutputs(new ColumnInfo[] { new ColumnInfo("y", -0.5, 3.5) });
		config.getTrainingConfig().setTrainDataFile(csv.getAbsolutePath());
		config.getTrainingConfig().setTestFilePart("eof");
		// 20 percent of the 80 rows is 16 rows.
		config.getTrainingConfig().setTestDataPercent(20);
		config.getTrainingConfig().setMaxIterations(20);
		config.getTrainingConfig().setMaxTrainingTimeInMinutes(1);
		config.setGAPopSize(3);
		config.setNumTopResults(2);
		config.setMaxHiddenLayers(1);
		config.setMaxNodesPerHiddenLayer(3);
		config.setUseStoppingCriteria(true);
		config.setStoppingCriteriaOption(GeneticTrainerConfig.STOPPING_CRITERIA_MODELS_TESTED);
		// Because of the option above, modelsToTest is a count of models tested.
		config.setStoppingCriteria(modelsToTest);
		return config;
	}
}
