/*
 * Plots directional change correlation against deadband percent in one chart, with one line per
 * model output. The full constructor stores the model, data file and deadband list and starts the
 * worker at once; the no-arg constructor needs configure and then calculate. run copies the
 * deadband list for every output, gets a result matrix from DirectionalChangeCorrelation, and
 * schedules loadCharts on the event thread, which either shows the error text in the status label
 * or replaces the label with the chart. Closing the frame interrupts the worker thread, which is
 * also passed to the calculation.
 */
package com.norsavia.models.ui;

import com.norsavia.models.IModel;
import com.norsavia.models.utils.DirectionalChangeCorrelation;
import com.norsavia.utils.ui.GriffinIcons;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Frame to show the directional change correlation against deadband percent
 * for each output
 *
 */
public class DCCPlotDialog
	extends JFrame implements Runnable {
	IModel model;
	String dataFile;
	double[] deadbands;
	
	/**
	 * Bound to this run method and created once per frame, so it can be started only once.
	 */
	Thread runThread = new Thread(this);
	
	public DCCPlotDialog() {
		initComponents();
		
		setIconImages(GriffinIcons.getGriffinIcons());
		
		setTitle(LocaleData.getMessage("dccpercent"));
	}
	
	public DCCPlotDialog(IModel model, String dataFile, double[] deadbandPercents) {
		initComponents();
		this.model = model;
		this.dataFile = dataFile;
		this.deadbands = deadbandPercents;
		
		setIconImages(GriffinIcons.getGriffinIcons());
		
		setTitle(model.getName()+" "+LocaleData.getMessage("dccpercent"));
		
		calculate();
	}
	
	/**
	 * Stores the inputs without starting the calculation; unlike the constructor, the title leaves
	 * out the model name.
	 */
	public void configure(IModel model, String dataFile, double[] deadbandPercents) {
		this.model = model;
		this.dataFile = dataFile;
		this.deadbands = deadbandPercents;
		
		setTitle(LocaleData.getMessage("dccpercent"));
	}

	private void initComponents() {//GEN-BEGIN:initComponents
		cancelButton = new JButton();
		chartPanel = new JPanel();
		statusLabel = new JLabel();
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});
		
		ResourceBundle bundle = ResourceBundle.getBundle("com/norsavia/models/ui/messages");
		cancelButton.setText(bundle.getString("close"));
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});
		
		chartPanel.setLayout(new BorderLayout());
		
		statusLabel.setFont(new java.awt.Font("Arial", 0, 18));
		statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		statusLabel.setText(bundle.getString("calculatingdcc"));
		chartPanel.add(statusLabel, BorderLayout.CENTER);
		
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap(754, Short.MAX_VALUE)
				.addComponent(cancelButton)
				.addContainerGap())
			.addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, 829, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, 472, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(cancelButton)
				.addContainerGap())
		);
		pack();
	}//GEN-END:initComponents
	
	
	private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		doClose();
	}
	
	private void closeDialog(WindowEvent evt) {
		doClose();
	}
	
	/**
	 * The interrupt goes to the same thread that was passed to CalculateDCC.
	 */
	private void doClose() {
		if( runThread!=null ) {
			runThread.interrupt();
		}
		setVisible(false);
		dispose();
	}
	
	public void calculate() {
		statusLabel.setText("Calculating DCC...");
		
		runThread.start();
	}
	
	/**
	 * Indexed [output][deadband index], as loadCharts reads it. Written by the worker and read on
	 * the event thread after invokeLater.
	 */
	double[][] dccs;
	String errMsg;
	@Override
	public void run() {
		try {
			errMsg = null;
			// Each output gets its own copy of the same deadbands: 2 outputs with {0,2,4} give
			// {{0,2,4},{0,2,4}}.
			double[][] deadbandPercents = new double[model.getNumOutputs()][deadbands.length];
			for( int i=0; i<model.getNumOutputs(); i++ ) {
				System.arraycopy(deadbands, 0, deadbandPercents[i], 0, deadbands.length);
			}
			dccs = DirectionalChangeCorrelation.CalculateDCC(model, dataFile, deadbandPercents, runThread, ModelEditorLog.getLogger(""));
		} catch(Exception ex) {
			errMsg = ex.getMessage();
			ex.printStackTrace(System.err);
		}
		
		// Scheduled after success or failure; errMsg tells loadCharts which case it is.
		SwingUtilities.invokeLater(this::loadCharts);
	}
	
	private void loadCharts() {
		// On error the text replaces the status message and no chart is built.
		if( errMsg!=null ) {
			statusLabel.setText(errMsg);
			return;
		}
		
		XYSeriesCollection seriesCollection = new XYSeriesCollection();
		int numOutputs = model.getNumOutputs();
		for( int i=0; i<numOutputs; i++ ) {
			XYSeries dccSeries = new XYSeries(model.getOutputNames(i));
			// The x value is deadbands[j] and the loop runs over dccs[i].length, so each result
			// row must not be longer than deadbands.
			for( int j=0; j<dccs[i].length; j++ ) {
				dccSeries.add(deadbands[j], dccs[i][j]);
			}
			seriesCollection.addSeries(dccSeries);
		}
		
		// The domain axis is then given ticks every 2 deadband percent, and the range axis is set
		// not to force zero in.
		JFreeChart chart =
			ChartFactory.createXYLineChart(
				"DCC", LocaleData.getMessage("deadbandpercent"), LocaleData.getMessage("dccpercent"), seriesCollection,
				PlotOrientation.VERTICAL, true, false, false);
		((NumberAxis)chart.getXYPlot().getDomainAxis()).setTickUnit(new NumberTickUnit(2));
		((NumberAxis)chart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
		

		ChartPanel jfreeChartPanel = new ChartPanel(chart);
		// removeAll drops the status label before the chart goes in. revalidate and repaint are
		// needed because the panel is already shown.
		chartPanel.removeAll();
		chartPanel.add(jfreeChartPanel,BorderLayout.CENTER);
		chartPanel.revalidate();
		chartPanel.repaint();
		
	}
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton cancelButton;
	private JPanel chartPanel;
	private JLabel statusLabel;
	// End of variables declaration//GEN-END:variables
	
}
