package com.norsavia.models.regression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class NonLinearRegressionTest {

	/** Solved on samples of a smooth function, the model consults close to that function between the samples. */
	@Test
	void solvedRegressionFollowsSmoothFunction() throws Exception {
		NonLinearRegression model = new NonLinearRegression();
		model.initialize(new String[] { "x" }, new String[] { "y" }, new double[] { 0 }, new double[] { 3 },
				new double[] { -1 }, new double[] { 1 }, null);
		RegressionInfo info = model.getOutputRegressionInfo(0);
		info.setFunctionType(RegressionInfo.FunctionType.GAUSSIAN);
		info.setGamma(3.0);
		info.setNormalizeInputs(true);
		info.setNormalizedInputMin(0.0);
		info.setNormalizedInputMax(1.0);

		double[][] data = new double[61][];
		for (int i = 0; i < data.length; i++) {
			double x = 3.0 * i / (data.length - 1);
			data[i] = new double[] { x, Math.sin(x) };
		}
		model.solve(data, null);
		model.trainingThread.join();
		assertNull(model.trainingException);

		for (double x = 0.3; x < 2.8; x += 0.25) {
			assertEquals(Math.sin(x), model.consult(new double[] { x }, null)[0], 0.05, "x=" + x);
		}
	}

	/** A new regression has no outputs until its I/O is configured; its editor shows no rows instead of failing. */
	@Test
	void editorOfNewRegressionHasNoRows() {
		assertEquals(0, new NonLinearRegressionEditor(new NonLinearRegression()).tableModel.getRowCount());
	}
}
