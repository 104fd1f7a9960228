/*
 * Charts actual against predicted values for each output of a model, one tab per output, and
 * reports the normalized RMSE of the selected tab. A constructor or configure overload picks one
 * data source (a Pattern array, raw double rows, or a CSV file), and dataType records which one.
 * calculate starts a background thread whose run turns the source into Pattern rows, consults the
 * model row by row or in batches, and fills two XYSeries per output while adding squared errors
 * into the shared rmse array. Charts and the error label are then placed on the event thread, and
 * closing the frame interrupts the worker, which stops between rows without drawing charts.
 */
package com.norsavia.models.ui;

import com.norsavia.common.InMemPattern;
import com.norsavia.common.InMemPatternSet;
import com.norsavia.common.Pattern;
import com.norsavia.models.IModel;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.file.CsvFileReader;
import com.norsavia.utils.ui.GriffinIcons;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Frame charting actual vs. predicted values for each model output.
 */
public class ActualVsPredictedDialog
	extends JFrame implements Runnable {
	IModel model;
	/**
	 * One entry per output. It holds sums of squared errors while predictions are added, then RMSE
	 * divided by the output range. updateError reads it by tab index.
	 */
	double[] rmse;
	
	/**
	 * Created once per frame and bound to this run method, so calculate can start it only once; a
	 * second Thread.start throws IllegalThreadStateException.
	 */
	Thread runThread = new Thread(this);
	
	File inFile;
	double[][] doubleData;
	Pattern[] patternsData;
	
	/**
	 * Selects which of inFile, doubleData or patternsData run reads. Left unset it is 0, the
	 * patterns case.
	 */
	int dataType;
	final int DATA_TYPE_PATTERNS = 0;
	final int DATA_TYPE_DOUBLE = 1;
	final int DATA_TYPE_FILE = 2;
	
	/**
	 * Leaves model and data unset, so a configure overload must run before calculate.
	 */
	public ActualVsPredictedDialog() {
		initComponents();
		
		setIconImages(GriffinIcons.getGriffinIcons());
		
		setTitle(LocaleData.getMessage("actualvspredicted"));
	}
	
	public ActualVsPredictedDialog(IModel model, File inFile) {
		initComponents();
		this.model = model;
		this.inFile = inFile;
		this.dataType = DATA_TYPE_FILE;
		
		setIconImages(GriffinIcons.getGriffinIcons());
		
		setTitle(model.getName()+" "+LocaleData.getMessage("actualvspredicted"));
	}
	
	/**
	 * Reuses the file constructor for model, icons and title, then overrides dataType so the empty
	 * placeholder File is never read.
	 */
	public ActualVsPredictedDialog(IModel model, double[][] dataIn) {
		this(model,new File(""));
		this.doubleData = dataIn;
		this.dataType = DATA_TYPE_DOUBLE;
	}
	
	public ActualVsPredictedDialog(IModel model, Pattern[] dataIn) {
		this(model,new File(""));
		this.patternsData = dataIn;
		this.dataType = DATA_TYPE_PATTERNS;
	}
	
	/**
	 * The configure overloads don't clear the other data fields; only dataType decides which one
	 * run uses.
	 */
	public void configure(IModel model, File inFile) {
		this.model = model;
		this.inFile = inFile;
		this.dataType = DATA_TYPE_FILE;
		
		setTitle(model.getName()+" "+LocaleData.getMessage("actualvspredicted"));
	}

	public void configure(IModel model, double[][] doubleData) {
		this.model = model;
		this.doubleData = doubleData;
		this.dataType = DATA_TYPE_DOUBLE;
		
		setTitle(model.getName()+" "+LocaleData.getMessage("actualvspredicted"));
	}

	public void configure(IModel model, Pattern[] patternsData) {
		this.model = model;
		this.patternsData = patternsData;
		this.dataType = DATA_TYPE_PATTERNS;
		
		setTitle(model.getName()+" "+LocaleData.getMessage("actualvspredicted"));
	}			
	
	/**
	 * The status text stays in the first tab until the first chart replaces it.
	 */
	public void calculate() {
		statusLabel.setText("Calculating Actual vs. Predicted...");
		
		runThread.start();
	}

	/**
	 * Builds a single "Output" tab holding the status label; run later retitles that tab and adds
	 * one tab per further output.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		closeButton = new JButton();
		centerPanel = new JPanel();
		chartsPane = new JTabbedPane();
		outputTab = new JPanel();
		statusLabel = new JLabel();
		modelErrorLabel = new JLabel();
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});
		
		ResourceBundle bundle = ResourceBundle.getBundle("com/norsavia/models/ui/messages");
		closeButton.setText(bundle.getString("close"));
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				closeButtonActionPerformed(evt);
			}
		});
		
		centerPanel.setLayout(new BorderLayout());
		
		outputTab.setName("");
		outputTab.setLayout(new BorderLayout());
		
		statusLabel.setFont(new java.awt.Font("Arial", 0, 18));
		statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		statusLabel.setText("Loading Model...");
		outputTab.add(statusLabel, BorderLayout.CENTER);
		
		chartsPane.addTab("Output", outputTab);
		
		centerPanel.add(chartsPane, BorderLayout.CENTER);
		
		modelErrorLabel.setText(" ");
		
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(modelErrorLabel, GroupLayout.PREFERRED_SIZE, 533, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(closeButton)
				.addContainerGap())
			.addComponent(centerPanel, GroupLayout.DEFAULT_SIZE, 863, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addComponent(centerPanel, GroupLayout.DEFAULT_SIZE, 539, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(closeButton)
					.addComponent(modelErrorLabel))
				.addContainerGap())
		);
		pack();
	}//GEN-END:initComponents
	
	
	private void closeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
		doClose();
	}//GEN-LAST:event_closeButtonActionPerformed
	
	/** Closes the dialog */
	private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
		doClose();
	}//GEN-LAST:event_closeDialog
	
	/**
	 * The interrupt makes the per-row checks in addPredictions and addBatchPredictions return
	 * false, so run ends without building charts.
	 */
	private void doClose() {
		if( runThread!=null ) {
			runThread.interrupt();
		}
		setVisible(false);
		dispose();
	}
	
	@Override
	public void run() {
		try {
			XYSeries[] series = null;
			
			switch( dataType ) {
				case DATA_TYPE_PATTERNS:
					series = generateActualPredicted(model,patternsData);
					break;
				case DATA_TYPE_DOUBLE:
					series = generateActualPredicted(model,doubleData);
					break;
				case DATA_TYPE_FILE:
					series = generateActualPredicted(model,inFile.getAbsolutePath());
					break;	
			}
			
			// A null result means the worker was interrupted mid-loop. A model with no outputs
			// gives an empty array and also ends here.
			if(series==null || series.length==0) {
				// interrupted
				return;
			}
			
			String[] outputNames = model.getOutputNames();
			
			// idx walks the series in pairs, actual then predicted, in the order
			// generateActualPredicted built them; with two outputs the tabs get series 0,1 and
			// 2,3.
			int idx = 0;
			int pane = 0;
			for( String outputName: outputNames ) {
				XYSeriesCollection seriesCollection = new XYSeriesCollection();
				seriesCollection.addSeries(series[idx++]);
				seriesCollection.addSeries(series[idx++]);
				
				// The range axis is later set not to force zero in, so values far from zero still
				// fill the plot.
				JFreeChart chart =
					ChartFactory.createXYLineChart(
						outputName+" - "+LocaleData.getMessage("actualvspredicted"), "row", outputName, seriesCollection,
						PlotOrientation.VERTICAL, true, false, false);
				((NumberAxis)chart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
				
				// Captured per iteration because the lambda runs later on the event thread. The
				// first chart replaces the status label in the existing tab and later ones append
				// tabs, so tab index equals output index, which updateError depends on.
				final boolean first = pane++==0;
				SwingUtilities.invokeLater(() -> {
					if( first ) {
						chartsPane.setTitleAt(0,outputName);
						outputTab.remove(statusLabel);
						outputTab.add(new ChartPanel(chart));
						outputTab.revalidate();
						outputTab.repaint();
					} else {
						chartsPane.add(outputName, new ChartPanel(chart));
					}
				});

			}
			
			// Queued after every chart task, so all tabs exist before updateError first reads the
			// selected index; the listener refreshes the label on each tab switch.
			SwingUtilities.invokeLater(() -> {
				updateError();
				chartsPane.addChangeListener(e -> updateError());
			});
			
		} catch(Exception ex) {
			// Reached by any failure, such as a bad file or a wrongly sized batch result; the
			// status label keeps its text.
			JOptionPane.showMessageDialog(this,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
			GriffinLogger.error("error doing actual vs predicted",ex);
		}		
	}
	
	/**
	 * Shows the normalized RMSE and that value scaled back by the output range. Example: 0.05 with
	 * range 0 to 200 shows "0.0500 (10.0000 unnormalized RMSE)".
	 */
	private void updateError() {
		DecimalFormat errFormatter = new DecimalFormat("0.0000");

		int ind = chartsPane.getSelectedIndex();
		double err = rmse[ind];
		double regularRMSE = err*(model.getOutputMaxs(ind)-model.getOutputMins(ind));
		modelErrorLabel.setText(
			chartsPane.getTitleAt(chartsPane.getSelectedIndex())+" error: "
			+errFormatter.format(err)
			+" ("
	                +errFormatter.format(regularRMSE)
			+" unnormalized RMSE)");
	}
	
	/**
	 * Each row is split at getNumInputs: the first values are inputs and the rest outputs, with
	 * pattern ids starting at 1. With 3 inputs, [1,2,3,4,5] gives inputs [1,2,3] and outputs
	 * [4,5]. A row shorter than the input count makes copyOfRange throw.
	 */
	private XYSeries[] generateActualPredicted(IModel model, double[][] dataIn) throws FileNotFoundException, IOException, Exception {
		// convert the array of values to Pattern objects
		// this is for reuse of the generateActualPredicted function that uses Pattern objects
		Pattern[] data = new Pattern[dataIn.length];
		for( int row=0; row<data.length; row++ ) {
			data[row] =
				new InMemPattern(row+1,
					Arrays.copyOf(dataIn[row], model.getNumInputs()),
					Arrays.copyOfRange(dataIn[row], model.getNumInputs(), dataIn[row].length));
		}
		
		return generateActualPredicted(model,data);
	}
	
	/**
	 * Loads the columns named by the model's inputs and outputs, passing its min and max arrays.
	 * The cast needs the loaded set to be an InMemPatternSet.
	 */
	private XYSeries[] generateActualPredicted(IModel model, String fileName) throws FileNotFoundException, IOException, Exception {
		Pattern[] data = ((InMemPatternSet)CsvFileReader.LoadPatterns(
				new File(fileName), 
				model.getInputNames(),
				model.getOutputNames(), 
				model.getInputMins(), model.getInputMaxs(),
				model.getOutputMins(), model.getOutputMaxs()).getPatternSet()).getMasterPatterns();
		
		return generateActualPredicted(model,data);
	}	
	
	private XYSeries[] generateActualPredicted(IModel model, Pattern[] data) throws FileNotFoundException, IOException, Exception {
		// Two series per output, interleaved: index 2k is actual and 2k+1 is predicted for output
		// k.
		XYSeries[] series = new XYSeries[model.getOutputNames().length*2];
		
		int idx = 0;
		for( int i=0; i<model.getOutputNames().length; i++ ) {
			series[idx++] = new XYSeries(model.getOutputNames(i)+" "+LocaleData.getMessage("actual"));
			series[idx++] = new XYSeries(model.getOutputNames(i)+" "+LocaleData.getMessage("predicted"));
		}
		
		String[] outputNames = model.getOutputNames();

		// Fresh for each call, so the squared-error sums start at zero.
		rmse = new double[outputNames.length];

		if (model.isBatchConsultSupported()) {
			if (!addBatchPredictions(model, data, series, outputNames.length)) {
				return null;
			}
		} else if (!addPredictions(model, data, series, outputNames.length)) {
			return null;
		}

		// Mean of the squared errors, square root, then divided by the output range. Example:
		// errors 2 and 4 over 2 rows give (4+16)/2 = 10, sqrt about 3.1623, and with range 100
		// about 0.0316. Zero rows give NaN.
		for (int i = 0; i < outputNames.length; i++) {
			// convert MSE to RMSE
			rmse[i] /= data.length;
			rmse[i] = Math.sqrt(rmse[i]);
			rmse[i] /= (model.getOutputMaxs(i)-model.getOutputMins(i));
		}

		return series;
	}

	/**
	 * One consult per row with offset 0; the interrupt is checked before each row.
	 */
	private boolean addPredictions(IModel model, Pattern[] data, XYSeries[] series, int numOutputs) throws Exception {
		for (int row = 0; row < data.length; row++) {
			if (runThread.isInterrupted()) {
				return false;
			}
			addPredictionToSeries(data[row], row, model.consult(data[row].getInputs(), null), 0, series, numOutputs);
		}
		return true;
	}

	private boolean addBatchPredictions(IModel model, Pattern[] data, XYSeries[] series, int numOutputs) throws Exception {
		int numInputs = model.getNumInputs();
		// Clamped to at least 1 so a zero or negative limit can't stall the loop with row += 0.
		int maxBatchSize = Math.max(1, model.getBatchConsultMaxSize());
		for (int row = 0; row < data.length; row += maxBatchSize) {
			if (runThread.isInterrupted()) {
				return false;
			}

			// The last batch takes what is left: a limit of 100 over 250 rows gives 100, 100, 50.
			int batchSize = Math.min(maxBatchSize, data.length - row);
			// Inputs are flattened row-major, numInputs values per row.
			double[] batchInputs = new double[batchSize * numInputs];
			for (int batchRow = 0; batchRow < batchSize; batchRow++) {
				System.arraycopy(data[row + batchRow].getInputs(), 0, batchInputs,
						batchRow * numInputs, numInputs);
			}

			double[] predictions = model.consult(batchInputs, null);
			// Predictions must be row-major with numOutputs values per row; checking the size
			// first keeps the offsets below in bounds.
			if (predictions.length != batchSize * numOutputs) {
				throw new Exception("Batch consult returned unexpected output size.");
			}

			for (int batchRow = 0; batchRow < batchSize; batchRow++) {
				if (runThread.isInterrupted()) {
					return false;
				}
				addPredictionToSeries(data[row + batchRow], row + batchRow,
						predictions, batchRow * numOutputs, series, numOutputs);
			}
		}

		return true;
	}

	/**
	 * Adds one row's actual and predicted point for each output and adds its squared error to
	 * rmse[i]. predictedOffset selects the row inside a batch result.
	 */
	private void addPredictionToSeries(Pattern dataRow, int row,
			double[] predicted, int predictedOffset, XYSeries[] series,
			int numOutputs) {
		int idx = 0;
		for (int i = 0; i < numOutputs; i++) {
			double actual = dataRow.getOutput(i);
			double prediction = predicted[predictedOffset + i];

			// The x value is the 1-based row number, matching the pattern ids.
			series[idx++].add(row + 1.0, actual);
			series[idx++].add(row + 1.0, prediction);

			double error = (prediction - actual);
			rmse[i] += error * error;
		}
	}
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton closeButton;
	private JPanel centerPanel;
	private JTabbedPane chartsPane;
	private JPanel outputTab;
	private JLabel statusLabel;
	private JLabel modelErrorLabel;
	// End of variables declaration//GEN-END:variables
	
}
