package com.norsavia.models.FOPDT;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FOPDTModelEditorTest {

	/**
	 * A step entered in the editor is simulated by SISOModel: the input changes from the step's time on, the output is
	 * held through the dead time after it, then follows the first-order response to gain times the step.
	 */
	@Test
	void stepResponseFollowsGainAndDeadTime() throws Exception {
		FOPDTModelEditor editor = new FOPDTModelEditor(new FOPDTModel());
		editor.gainTF.setText("2");
		editor.timeConstantTF.setText("5");
		editor.deadTimeTF.setText("3");
		editor.ssInputTF.setText("10");
		editor.ssOutputTF.setText("50");
		editor.timeHorizonTF.setText("100");
		editor.stepsTableModel.addRow(new Object[] { "10", "20" });
		assertTrue(editor.commitChanges());

		double[][] rows = editor.computeResponse();
		// A horizon of 100 sampled once a second from t=0 to t=100 inclusive gives 101 rows, and
		// row index equals t.
		assertEquals(101, rows.length);
		for (double[] row : rows) {
			// the sample at t carries the input in force over the second before it
			assertEquals(row[0] <= 10 ? 10 : 20, row[1], 0.0, "input at t=" + row[0]);
			// The step comes at t=10 and the dead time is 3, so the output stays at the steady
			// state of 50 up to t=13.
			if (row[0] <= 13)
				assertEquals(50, row[2], 1e-9, "output inside dead time at t=" + row[0]);
		}
		// One second past the dead time: 50 + 2*10*(1 - e^(-1/5)) is about 53.63.
		assertEquals(50 + 20 * (1 - Math.exp(-1 / 5.0)), rows[14][2], 1e-6);
		// By t=100, 87 seconds after the dead time or about 17 time constants, the output has
		// settled at 50 + 2*10 = 70.
		assertEquals(70, rows[100][2], 0.01);
	}
}
