/*
 * Swing panel that edits a first-order-plus-dead-time model and charts its simulated step
 * response. The constructor builds the widgets, fills them from the model's SISOModelConfig and
 * ModelTestConfig, and then simulates once. The Simulate button first commits the fields back into
 * those configs, and it redraws only when every value parses. computeResponse turns the test's
 * steady state, step changes and horizon into one-second samples for a SISOModel. simulate copies
 * the rows into the two chart series that the layout in initComponents displays.
 */
package com.norsavia.models.FOPDT;

import com.norsavia.utils.ui.GuiUtilities;
import com.norsavia.models.ui.AbstractModelEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Edits a first-order-plus-dead-time model (its SISOModelConfig and ModelTestConfig) and draws the
 * response that SISOModel predicts for the test: the input steps applied to the steady state over
 * the time horizon. Times are in seconds.
 */
@SuppressWarnings("serial")
public class FOPDTModelEditor extends AbstractModelEditor
{
	/**
	 * Fields are read from this model's configs on fill and written back into those same config
	 * objects on commit; the editor keeps no separate copy of the settings.
	 */
	FOPDTModel model;

	JTextField inputNameTF = new JTextField(12);
	JTextField inputMinTF = new JTextField(8);
	JTextField inputMaxTF = new JTextField(8);
	JTextField outputNameTF = new JTextField(12);
	JTextField outputMinTF = new JTextField(8);
	JTextField outputMaxTF = new JTextField(8);
	JTextField gainTF = new JTextField(8);
	JTextField timeConstantTF = new JTextField(8);
	JTextField deadTimeTF = new JTextField(8);
	JTextField ssInputTF = new JTextField(8);
	JTextField ssOutputTF = new JTextField(8);
	JTextField timeHorizonTF = new JTextField(8);
	/**
	 * Step cells hold text and are parsed only on commit, so any text can sit in the table until
	 * then.
	 */
	DefaultTableModel stepsTableModel = new DefaultTableModel(new Object[] { "Time (s)", "Input Value" }, 0);
	JTable stepsTable = new JTable(stepsTableModel);
	/**
	 * The output uses the chart's primary range axis and the input a second axis, so values in
	 * different units share the time axis without squashing each other.
	 */
	XYSeries outputSeries = new XYSeries("Output");
	XYSeries inputSeries = new XYSeries("Input");

	public FOPDTModelEditor(FOPDTModel model)
	{
		this.model = model;
		// Widgets must exist before updateFields fills them; simulate reads the model's configs,
		// not the fields, so the first chart shows the stored test.
		initComponents();
		updateFields();
		simulate();
	}

	private void initComponents()
	{
		JPanel modelPanel = GuiUtilities.form("First Order Model",
				new JLabel("Input name :"), inputNameTF,
				new JLabel("Input min :"), inputMinTF,
				new JLabel("Input max :"), inputMaxTF,
				new JLabel("Output name :"), outputNameTF,
				new JLabel("Output min :"), outputMinTF,
				new JLabel("Output max :"), outputMaxTF,
				new JLabel("Gain :"), gainTF,
				new JLabel("Time constant (s) :"), timeConstantTF,
				new JLabel("Dead time (s) :"), deadTimeTF);
		JPanel testPanel = GuiUtilities.form("Model Test",
				new JLabel("Steady state input :"), ssInputTF,
				new JLabel("Steady state output :"), ssOutputTF,
				new JLabel("Time horizon (s) :"), timeHorizonTF);

		JButton addButton = new JButton("Add Step");
		// New rows start at time 0 with value 0, as text, like the rows updateFields writes.
		addButton.addActionListener(e -> stepsTableModel.addRow(new Object[] { "0", "0" }));
		JButton removeButton = new JButton("Remove Step");
		removeButton.addActionListener(e -> {
			// Closes any open cell editor before removing rows, so no cell is still being edited
			// when its row goes.
			if (stepsTable.isEditing())
				stepsTable.getCellEditor().stopCellEditing();
			int[] rows = stepsTable.getSelectedRows();
			// Rows are removed from the highest index down, because removing a lower row first
			// would shift the later ones; for selection {1, 3}, row 3 goes before row 1.
			for (int i = rows.length - 1; i >= 0; i--)
				stepsTableModel.removeRow(rows[i]);
		});
		JButton simulateButton = new JButton("Simulate");
		simulateButton.addActionListener(this::simulateButtonActionPerformed);
		JPanel stepsPanel = new JPanel(new BorderLayout());
		stepsPanel.setBorder(BorderFactory.createTitledBorder("Input Step Changes"));
		JScrollPane stepsScroll = new JScrollPane(stepsTable);
		stepsScroll.setPreferredSize(new Dimension(250, 120));
		stepsPanel.add(stepsScroll, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(addButton);
		buttons.add(removeButton);
		buttons.add(simulateButton);
		stepsPanel.add(buttons, BorderLayout.SOUTH);

		JFreeChart chart = ChartFactory.createXYLineChart("Step Response", "Time (s)", "Output",
				new XYSeriesCollection(outputSeries), PlotOrientation.VERTICAL, true, false, false);
		XYPlot plot = chart.getXYPlot();
		NumberAxis inputAxis = new NumberAxis("Input");
		// Both axes drop the forced zero, so a response between, say, 50 and 60 fills the plot
		// instead of sitting in a thin band far from zero.
		inputAxis.setAutoRangeIncludesZero(false);
		((NumberAxis) plot.getRangeAxis()).setAutoRangeIncludesZero(false);
		plot.setRangeAxis(1, inputAxis);
		plot.setDataset(1, new XYSeriesCollection(inputSeries));
		// Dataset 1 (input) is tied to range axis 1, the Input axis; dataset 0 stays on the
		// default Output axis.
		plot.mapDatasetToRangeAxis(1, 1);
		XYStepRenderer inputRenderer = new XYStepRenderer();
		// Step point 0 draws each jump at the start of the interval, so the value of the sample at
		// i + 1 shows from time i, matching how computeResponse assigns inputs.
		inputRenderer.setStepPoint(0);
		plot.setRenderer(1, inputRenderer);
		ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(500, 300));

		// The model form sits left of the test and steps column, with the chart spanning the full
		// width below; the forms keep their preferred heights, and the steps panel and chart take
		// the spare space.
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup()
				.addGroup(layout.createSequentialGroup()
						.addComponent(modelPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(layout.createParallelGroup().addComponent(testPanel).addComponent(stepsPanel)))
				.addComponent(chartPanel));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup()
						.addComponent(modelPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(layout.createSequentialGroup()
								.addComponent(testPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(stepsPanel)))
				.addComponent(chartPanel));
	}

	/** Fills every field from the model's configurations. */
	private void updateFields()
	{
		SISOModelConfig cfg = model.getModelConfig();
		inputNameTF.setText(cfg.getInputName());
		// Concatenation gives Double.toString text such as 1.0, which Double.parseDouble reads
		// back on commit.
		inputMinTF.setText("" + cfg.getInputMin());
		inputMaxTF.setText("" + cfg.getInputMax());
		outputNameTF.setText(cfg.getOutputName());
		outputMinTF.setText("" + cfg.getOutputMin());
		outputMaxTF.setText("" + cfg.getOutputMax());
		gainTF.setText("" + cfg.getGain());
		timeConstantTF.setText("" + cfg.getTimeConstant());
		deadTimeTF.setText("" + cfg.getDeadTime());
		ModelTestConfig test = model.getTestConfig();
		ssInputTF.setText("" + test.getSteadyStateInput());
		ssOutputTF.setText("" + test.getSteadyStateOutput());
		timeHorizonTF.setText("" + test.getTimeHorizon());
		// Old rows are cleared before refilling, so repeated calls, such as from modelIOUpdated,
		// do not duplicate steps.
		stepsTableModel.setRowCount(0);
		for (TimeValuePair step : test.getInputStepChanges())
			stepsTableModel.addRow(new Object[] { "" + step.time, "" + step.value });
	}

	/** The I/O dialog writes names and ranges straight into the model's config. */
	@Override
	public void modelIOUpdated()
	{
		updateFields();
	}

	/**
	 * Writes the fields to the model; every number is parsed before anything is set, so an invalid
	 * field leaves the model unchanged. Step changes are stored sorted by time.
	 */
	@Override
	public boolean commitChanges()
	{
		// Stops an open cell editor so text still being typed in a step cell reaches the table
		// model before it is read.
		if (stepsTable.isEditing())
			stepsTable.getCellEditor().stopCellEditing();
		try
		{
			// Fields are trimmed, so surrounding spaces are accepted; empty text throws
			// NumberFormatException, caught below.
			double inMin = Double.parseDouble(inputMinTF.getText().trim());
			double inMax = Double.parseDouble(inputMaxTF.getText().trim());
			double outMin = Double.parseDouble(outputMinTF.getText().trim());
			double outMax = Double.parseDouble(outputMaxTF.getText().trim());
			double gain = Double.parseDouble(gainTF.getText().trim());
			double timeConstant = Double.parseDouble(timeConstantTF.getText().trim());
			double deadTime = Double.parseDouble(deadTimeTF.getText().trim());
			double ssInput = Double.parseDouble(ssInputTF.getText().trim());
			double ssOutput = Double.parseDouble(ssOutputTF.getText().trim());
			double horizon = Double.parseDouble(timeHorizonTF.getText().trim());
			TimeValuePair[] steps = new TimeValuePair[stepsTableModel.getRowCount()];
			for (int i = 0; i < steps.length; i++)
			{
				steps[i] = new TimeValuePair();
				steps[i].time = Double.parseDouble(stepsTableModel.getValueAt(i, 0).toString().trim());
				steps[i].value = Double.parseDouble(stepsTableModel.getValueAt(i, 1).toString().trim());
			}
			// Arrays.sort on objects is stable, so two steps at the same time keep their table
			// order, and in computeResponse the later of them wins.
			Arrays.sort(steps);

			SISOModelConfig cfg = model.getModelConfig();
			cfg.setInputName(inputNameTF.getText().trim());
			cfg.setInputMin(inMin);
			cfg.setInputMax(inMax);
			cfg.setOutputName(outputNameTF.getText().trim());
			cfg.setOutputMin(outMin);
			cfg.setOutputMax(outMax);
			cfg.setGain(gain);
			cfg.setTimeConstant(timeConstant);
			cfg.setDeadTime(deadTime);
			ModelTestConfig test = model.getTestConfig();
			test.setSteadyStateInput(ssInput);
			test.setSteadyStateOutput(ssOutput);
			test.setTimeHorizon(horizon);
			test.setInputStepChanges(steps);
			return true;
		}
		catch (NumberFormatException ex)
		{
			JOptionPane.showMessageDialog(this, "Invalid number: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			// False tells the Simulate button to neither mark the model changed nor redraw.
			return false;
		}
	}

	/**
	 * Simulates the model's test: from the steady state at time 0, one sample per second up to the
	 * time horizon, the input taking each step's value from its time on.
	 *
	 * @return rows of time (s), input and predicted output
	 */
	double[][] computeResponse() throws Exception
	{
		ModelTestConfig test = model.getTestConfig();
		// Sorting a clone leaves the config's own array untouched and makes the simulation
		// independent of the stored order.
		TimeValuePair[] steps = test.getInputStepChanges().clone();
		Arrays.sort(steps);
		// The horizon is floored to whole seconds: 10.7 gives 10 samples at 1 to 10 s, and a
		// horizon below 1 gives 0. A negative horizon makes the array allocation below throw, and
		// simulate reports that in its error dialog.
		int n = (int) Math.floor(test.getTimeHorizon());
		// SISOModel needs the first prediction to come after the steady state time.
		long[] times = new long[n];
		double[] inputs = new double[n];
		double input = test.getSteadyStateInput();
		// s only moves forward, so each step is applied at most once, and steps after the last
		// sample never are. With a steady input of 2 and steps (0 s, 5) and (3 s, 7), the samples
		// at 1, 2 and 3 s carry 5 and the one at 4 s carries 7.
		for (int i = 0, s = 0; i < n; i++)
		{
			// the sample at i + 1 carries the input in force over the second before it, from time i
			for (; s < steps.length && steps[s].time <= i; s++)
				input = steps[s].value;
			// Times are scaled by 1000 for SISOModel and divided back to seconds when the rows are
			// built.
			times[i] = (i + 1) * 1000L;
			inputs[i] = input;
		}
		SISOModel siso = new SISOModel(model.getModelConfig());
		// The steady state is anchored at time 0 with the test's input and output, which is why
		// every sample sits at 1 s or later.
		siso.setSteadyState(0, test.getSteadyStateInput(), test.getSteadyStateOutput());
		// With no samples, predict is skipped and the result is the steady-state row alone.
		double[] outputs = n > 0 ? siso.predict(times, inputs) : new double[0];
		double[][] rows = new double[n + 1][];
		// Row 0 is the steady state itself, so the chart starts at time 0 and there is one more
		// row than there are samples.
		rows[0] = new double[] { 0, test.getSteadyStateInput(), test.getSteadyStateOutput() };
		for (int i = 0; i < n; i++)
			rows[i + 1] = new double[] { times[i] / 1000.0, inputs[i], outputs[i] };
		return rows;
	}

	/**
	 * Each point is added with notify off, and then one change event per series makes the chart
	 * redraw once rather than once per sample. computeResponse either returns all rows or throws
	 * before any is added, so after an error the chart is empty.
	 */
	private void simulate()
	{
		outputSeries.clear();
		inputSeries.clear();
		try
		{
			for (double[] row : computeResponse())
			{
				inputSeries.add(row[0], row[1], false);
				outputSeries.add(row[0], row[2], false);
			}
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, "Error simulating model : " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		inputSeries.fireSeriesChanged();
		outputSeries.fireSeriesChanged();
	}

	private void simulateButtonActionPerformed(ActionEvent evt)
	{
		// Only a successful commit marks the model changed and reruns the simulation from the
		// freshly written configs.
		if (commitChanges())
		{
			model.setModelChanged(true);
			simulate();
		}
	}
}
