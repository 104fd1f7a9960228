/*
 * Edits output 0's regression function through the dialog, switching it to a degree-2 polynomial,
 * and checks that the next solve fits y = x² with it.
 */
package com.norsavia.models.regression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.models.regression.RegressionInfo.FunctionType;

import org.junit.jupiter.api.Test;

class RegressionInfoEditorDialogTest {

	/** An output's function edited in the dialog (polynomial, degree 2) is the one the next solve fits. */
	@Test
	void editedFunctionIsUsedBySolve() throws Exception {
		NonLinearRegression model = new NonLinearRegression();
		model.initialize(new String[] { "x" }, new String[] { "y" }, new double[] { -2 }, new double[] { 2 },
				new double[] { 0 }, new double[] { 4 }, null);
		// The dialog is given the info object the model holds for output 0, so applyChanges
		// changes the model directly, as the assertion below shows.
		RegressionInfoEditorDialog dialog = new RegressionInfoEditorDialog(null, model.getOutputRegressionInfo(0));
		dialog.functionTypeCB.setSelectedItem(FunctionType.POLYNOMIAL);
		dialog.degreeTF.setText("2");
		assertTrue(dialog.applyChanges());
		dialog.dispose();
		assertEquals(FunctionType.POLYNOMIAL, model.getOutputRegressionInfo(0).getFunctionType());

		// There are 41 points from -2 to 2 in steps of 0.1, for example i = 5 gives x = -1.5 and y
		// = 2.25.
		double[][] data = new double[41][];
		for (int i = 0; i < data.length; i++) {
			double x = -2 + 4.0 * i / (data.length - 1);
			data[i] = new double[] { x, x * x };
		}
		// With a null callback, completion is awaited by joining the training thread. Any failure
		// is then read from trainingException.
		model.solve(data, null);
		model.trainingThread.join();
		assertNull(model.trainingException);
		for (double x = -1.8; x < 1.9; x += 0.3)
			assertEquals(x * x, model.consult(new double[] { x }, null)[0], 0.05, "x=" + x);
	}
}
