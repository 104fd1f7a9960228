/*
 * Checks that a hybrid model built from two saved regression members reports the union of their
 * inputs and returns each member's output. saveLinearMember fits a member on a grid of data and
 * saves it. The hybrid then takes the members by name, so each member must be saved before
 * setMemberNames is called.
 */
package com.norsavia.models.hybrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.models.ModelFile;
import com.norsavia.models.regression.NonLinearRegression;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HybridModelTest {

	/** Two saved members are loaded by name; the hybrid consult routes each member its inputs and gathers both outputs. */
	@Test
	void hybridConsultsEachMemberWithItsInputs() throws Exception {
		// Member A learns y1 = a + b, and member B learns y2 = -b + 2c.
		saveLinearMember("hybridMemberA", new String[] { "a", "b" }, "y1", new double[] { 1, 1 });
		saveLinearMember("hybridMemberB", new String[] { "b", "c" }, "y2", new double[] { -1, 2 });

		HybridModel hybrid = new HybridModel();
		// The names must match the names the members were saved under.
		hybrid.setMemberNames(new String[] { "hybridMemberA", "hybridMemberB" });
		assertTrue(hybrid.isModelValid());
		List<String> ins = Arrays.asList(hybrid.getInputNames());
		// There are three inputs, not four, because b is shared: the union of {a, b} and {b, c} is
		// {a, b, c}.
		assertEquals(3, ins.size());

		// The hybrid's input order is not fixed here, so each value is placed by looking up the
		// index of its name.
		double a = 0.3, b = 0.7, c = 0.4;
		double[] in = new double[3];
		in[ins.indexOf("a")] = a;
		in[ins.indexOf("b")] = b;
		in[ins.indexOf("c")] = c;
		double[] out = hybrid.consult(in, null);
		List<String> outs = Arrays.asList(hybrid.getOutputNames());
		// Expected values: y1 = 0.3 + 0.7 = 1.0 and y2 = 2 * 0.4 - 0.7 = 0.1. The 0.05 tolerance
		// leaves room for the fit.
		assertEquals(a + b, out[outs.indexOf("y1")], 0.05);
		assertEquals(2 * c - b, out[outs.indexOf("y2")], 0.05);
	}

	/** Saves a linear regression of output = w . inputs, fitted on a grid of inputs in 0..1. */
	private static void saveLinearMember(String name, String[] inputs, String output, double[] w) throws Exception {
		NonLinearRegression model = new NonLinearRegression();
		model.setName(name);
		model.initialize(inputs, new String[] { output }, new double[] { 0, 0 }, new double[] { 1, 1 },
				new double[] { -2 }, new double[] { 2 }, null);
		// The 36 rows form a 6 x 6 grid in steps of 0.2. For example, i = 7 gives x0 = 7 % 6 / 5 =
		// 0.2 and x1 = 7 / 6 / 5 = 0.2.
		double[][] data = new double[36][];
		for (int i = 0; i < data.length; i++) {
			double x0 = (i % 6) / 5.0, x1 = (i / 6) / 5.0;
			data[i] = new double[] { x0, x1, w[0] * x0 + w[1] * x1 };
		}
		// solve reports completion through its callback, so the latch waits up to 60 seconds
		// before the model is saved.
		CountDownLatch solved = new CountDownLatch(1);
		model.solve(data, e -> solved.countDown());
		assertTrue(solved.await(60, TimeUnit.SECONDS));
		model.setModelValid(true);
		new ModelFile(model).saveModel();
	}
}
