/*
 * Shows a live chart of training and test error while a neural network model trains, and lets the
 * user stop training or close the window. The window registers itself as the model's training
 * listener. The model's callbacks move it through initializing (while patterns load), training
 * (per-output cycles) and completion, and each callback updates the chart series, the error fields
 * and the status label. Swing changes are posted with SwingUtilities.invokeLater, so the callbacks
 * may come from a non-Swing thread. Stop and close requests are recorded in the stopPending,
 * closeOnComplete and trainingStopped flags and acted on by the next callback, which ends in
 * doClose to dispose the window and notify the editor.
 */
package com.norsavia.models.neuralnet;

import com.norsavia.common.PatternSet;
import com.norsavia.utils.ReasonsCounter;
import com.norsavia.utils.ui.GriffinIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class TrainingErrorDialog extends JFrame implements NeuralNetTrainingListener {

    private final NeuralNetModel nnet;
    private final NeuralNetModelEditor editor;
    /**
     * When set, the end of training closes the window instead of showing the result. It is set by
     * a second stop click, or by a window-close request, during initializing or training.
     */
    private boolean closeOnComplete = false;
    /**
     * True from construction until trainingStarted runs, patternsLoaded finds no patterns, or an
     * error arrives. While it is true, a close request is deferred instead of finished at once.
     */
    private boolean initializing = true;
    private boolean training = false;
    /**
     * Marks a stop requested while the model is still initializing, or a close requested during
     * training. patternsLoaded and trainingStarted check it and stop or close instead of
     * continuing. errorInTraining and trainingCompleted(boolean) clear it.
     */
    private boolean stopPending = false;
    /**
     * Once stopTraining sets it, it stays set. It suppresses the one-second pause after each
     * output and the final completion popup.
     */
    private boolean trainingStopped = false;
    /**
     * Status text shown by trainingCompleted(boolean); stopTraining changes it to "Training
     * stopped".
     */
    String finishedMessage = "Training complete";
    ChartPanel jfreeChartPanel;
    JFreeChart chart;
    XYSeriesCollection seriesCollection;
    XYSeries trainErrorSeries;
    XYSeries testErrorSeries;
    
    /**
     * Builds the Swing components first, then registers as the model's training listener and
     * builds the chart.
     */
    public TrainingErrorDialog(NeuralNetModel net, NeuralNetModelEditor editor) {
    	super("Model Training Results - " + net.getName());
        setIconImages(GriffinIcons.getGriffinIcons());
        initComponents();
        this.nnet = net;
        this.editor = editor;
        nnet.setTrainingListener(this);

        seriesCollection = new XYSeriesCollection();
        trainErrorSeries = new XYSeries("Train Error");
        // Each series keeps at most 5000 points, and JFreeChart drops the oldest point when a new
        // one would exceed that, so long runs show only the latest 5000 reported cycles.
        trainErrorSeries.setMaximumItemCount(5000);
        seriesCollection.addSeries(trainErrorSeries);
        testErrorSeries = new XYSeries("Test Error");
        testErrorSeries.setMaximumItemCount(5000);
        seriesCollection.addSeries(testErrorSeries);
        
        // Line chart with a legend, no tooltips and no URLs.
        chart = ChartFactory.createXYLineChart("Error","Iteration", "Error", seriesCollection, PlotOrientation.VERTICAL, true, false, false);
        // Minimum auto-range spans of 0.2 on the error axis and 25 on the iteration axis keep the
        // axes from zooming in on nearly flat or very short data early in training.
        chart.getXYPlot().getRangeAxis().setAutoRangeMinimumSize(0.2);
        chart.getXYPlot().getDomainAxis().setAutoRangeMinimumSize(25.0);
        jfreeChartPanel = new ChartPanel(chart);
        chartPanel.add(jfreeChartPanel, BorderLayout.CENTER);
    }

    private void initComponents() {// GEN-BEGIN:initComponents
        stopButton = new JButton();
        chartPanel = new JPanel();
        jLabel1 = new JLabel();
        trainErrorTF = new JTextField();
        jLabel2 = new JLabel();
        testErrorTF = new JTextField();
        jPanel1 = new JPanel();
        trainingLabel = new JLabel();

        // The title-bar close button does nothing by itself; closing goes through closeDialog so
        // that a running training can be stopped first.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        stopButton.setText("Stop Training");
        stopButton.setOpaque(false);
        stopButton.setPreferredSize(null);
        stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
               stopButtonActionPerformed(evt);
            }
        });

        chartPanel.setLayout(new BorderLayout());

        jLabel1.setText("Train Error : ");

        trainErrorTF.setEditable(false);

        jLabel2.setText("Test Error :");

        testErrorTF.setEditable(false);

        jPanel1.setBorder(BorderFactory.createTitledBorder("Training Message"));

        trainingLabel.setText("INITIALIZING TRAINING");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(trainingLabel)
                .addGap(0, 206, 32767))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(-1, 32767)
                .addComponent(trainingLabel)
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // In these layout calls -1 is GroupLayout.DEFAULT_SIZE, -2 is PREFERRED_SIZE and 32767 is
        // Short.MAX_VALUE. The chart panel therefore stretches to fill any extra width and height,
        // while the error fields stay at 80 pixels and the button at 117.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(chartPanel, -1, -1, 32767)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, -1, -1, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(trainErrorTF, -2, 80, -2)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(testErrorTF, -2, 80, -2))
                    .addComponent(stopButton, -2, 117, -2))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(chartPanel, -1, 416, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel1)
                            .addComponent(trainErrorTF, -2, -1, -2)
                            .addComponent(testErrorTF, -2, -1, -2)
                            .addComponent(jLabel2))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(stopButton, -2, -1, -2))
                    .addComponent(jPanel1, -2, -1, -2))
                .addContainerGap())
        );

        pack();
    }//GEN-END:initComponents

    /**
     * Three cases are decided in order. A click while a stop is already pending and the model is
     * still initializing or training turns the stop into stop-and-close. A click once the button
     * reads "Close" closes the window, and any other click stops training. The button text is thus
     * part of the state: stopTraining, errorInTraining and trainingCompleted can set it to
     * "Close".
     */
    private void stopButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_stopButtonActionPerformed
        if (stopPending && (initializing || training)) {
            closeOnComplete = true;
            SwingUtilities.invokeLater(() -> {
                stopButton.setText("Closing...");
                stopButton.setEnabled(false);
            });
        } else if (stopButton.getText().equals("Close")){
            doClose();
        } else {
        	stopTraining();
        }
    }//GEN-LAST:event_stopButtonActionPerformed

    /** Closes the dialog */
    private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
        // Also called with null from trainingStarted. While initializing, it only marks stop and
        // close as pending, because there is no network to stop yet; patternsLoaded or
        // trainingStarted later finishes the close. While training, it asks the network to stop
        // and leaves closing to trainingCompleted(boolean). A repeated request while a stop is
        // already pending is ignored.
        if (stopPending && (initializing || training)) {
            return;
        } else if (initializing) {
            SwingUtilities.invokeLater(() -> {
                trainingLabel.setText("STOPPING TRAINING");
                stopButton.setText("Closing...");
                stopButton.setEnabled(false);
            });
            stopPending = true;
            closeOnComplete = true;
        } else if (training) {
            stopPending = true;
            closeOnComplete = true;
            stopTraining();
        }
        // Checked again after the branches, so the initializing and training paths, which leave a
        // phase flag set, do not close here.
        if (!training && !initializing) {
            doClose();
        }
    }//GEN-LAST:event_closeDialog

    /**
     * Sets trainingStopped, marks a stop as pending when the model is still initializing, updates
     * the label and button on the Swing thread, and tells the network currently being trained, if
     * any, to stop. The button becomes "Close" unless a close is already pending, so a later click
     * goes to doClose. Calling it more than once, as doClose does after an earlier stop, repeats
     * these steps.
     */
    private void stopTraining() {
        trainingStopped = true;
        if (initializing) {
            stopPending = true;
        }
        SwingUtilities.invokeLater(() -> {
            trainingLabel.setText("STOPPING TRAINING");
            finishedMessage = "Training stopped";
            trainingLabel.setForeground(Color.black);
            if (closeOnComplete) {
                stopButton.setText("Closing...");
                stopButton.setEnabled(false);
            } else {
                stopButton.setText("Close");
            }
        });
        // During initializing there may be no network yet; the stop is then only recorded in the
        // flags.
        if (nnet.getCurrentlyTrainedNetwork() != null) {
            nnet.getCurrentlyTrainedNetwork().stopTraining();
        }
    }

    /**
     * Stops training first so that any network still running is told to stop, then hides and
     * disposes the window and tells the editor that training is over. Called from the Close
     * button, from closeDialog and from the listener callbacks once a pending close can complete.
     */
    public void doClose() {
    	stopTraining();
        setVisible(false);
        dispose();
        editor.doneTraining();
    }

    // neural net training listener interface methods

    public void patternsLoaded(PatternSet set, ReasonsCounter reasons) {
        // A stop requested during pattern loading ends here, and the window closes before any
        // training starts. With zero patterns after filtering, both phase flags are cleared before
        // stopTraining runs, so it does not mark a stop as pending and a later close request
        // closes immediately.
        if (stopPending) {
            doClose();
            return;
        } else if (set.getNumPatterns() == 0) {
            initializing = false;
            training = false;
            stopTraining();
            SwingUtilities.invokeLater(() -> {
                toFront();
                trainingLabel.setText("Training aborted: 0 patterns after filtering");
                JOptionPane.showMessageDialog(this, "Training aborted: 0 patterns after filtering", "Training Aborted",
                        JOptionPane.ERROR_MESSAGE);
            });
        }
    }

    /**
     * Last epoch reported by trainCyclePerformed for the current output. It is reset to 0 when an
     * output starts and shown in the completion messages.
     */
    long iterations = 0;
    /**
     * Called when training of one output begins, and initializing always ends here. If a stop was
     * requested earlier, the network is told to stop; when a close was also requested, closeDialog
     * now finds both phase flags false and closes the window. Otherwise the chart is retitled with
     * the output name and cleared, and the button is re-enabled as Stop Training.
     */
    public void trainingStarted(String outputName) {
        iterations = 0;
        initializing = false;
        if (stopPending) {
            stopTraining();
            if (closeOnComplete) {
                closeDialog(null);
            }
            return;
        }

        training = true;
        // Stored in a field because the title update runs later on the Swing thread.
        currentOutputName = outputName;
        SwingUtilities.invokeLater(() -> {
            chart.setTitle(currentOutputName);
            trainErrorSeries.clear();
            testErrorSeries.clear();
            trainingLabel.setText("TRAINING");
            stopButton.setEnabled(true);
            stopButton.setText("Stop Training");
        });
    }
    
    String currentOutputName;
	/**
	 * The Swing task below reads these fields when it runs, not when it is posted, so with several
	 * cycles queued it shows the newest errors.
	 */
	double currentTrainError = 0.0;
	double currentTestError = 0.0;

	/**
	 * Four decimals with no forced leading zero: 1.5 shows as 1.5000 and 0.25 as .2500.
	 */
	java.text.DecimalFormat errFormatter = new DecimalFormat("#.0000");
	/**
	 * Called once per reported training cycle. Each point goes to its series through a separate
	 * Swing task, and addOrUpdate replaces the y value when the same epoch arrives twice instead
	 * of adding a duplicate x.
	 */
	public void trainCyclePerformed(long epoch, double trainError, double testError) {
		// detect when training restarted and clear series if it has
		if (iterations > epoch) {
			SwingUtilities.invokeLater(() -> {
				trainErrorSeries.clear();
				testErrorSeries.clear();
			});
		}
		iterations = epoch;
		SwingUtilities.invokeLater(new DataSeriesUpdater(trainErrorSeries, epoch, trainError));
		SwingUtilities.invokeLater(new DataSeriesUpdater(testErrorSeries, epoch, testError));	
		currentTrainError = trainError;
		currentTestError = testError;
		SwingUtilities.invokeLater(() -> {
			chartPanel.repaint();
			trainErrorTF.setText(errFormatter.format(currentTrainError));
			testErrorTF.setText(errFormatter.format(currentTestError));
		});
	}

	/**
	 * Per-output completion shows success with the iteration count, or a red failure message with
	 * the error fields blanked. Unless training was stopped, the calling thread then waits one
	 * second before returning, which keeps this result on screen before a following
	 * trainingStarted clears the chart. An interrupted wait is ignored.
	 */
	public void trainingCompleted(String outputName, boolean success) {
        SwingUtilities.invokeLater(() -> {
        	if (success) {
        		trainingLabel.setText(outputName + " trained after " + iterations + " iterations");
        		trainingLabel.setForeground(Color.black);
        	} else {
        		trainingLabel.setText(outputName + " failed");
        		trainingLabel.setForeground(Color.red);
    			trainErrorTF.setText("");
    			testErrorTF.setText("");
        	}
        });
        if (!trainingStopped) {
        	try {Thread.sleep(1000);} catch (Exception e) {};
        }
    }

    /**
     * Kept so the Swing task below can read the message after this method has returned.
     */
    Throwable trainError;
    /**
     * Logs the error to standard error, tells the editor that training is no longer active, and
     * clears all phase and stop flags. The next Close click or window close therefore takes the
     * immediate-close path.
     */
    public void errorInTraining(Throwable ex) {
        trainError = ex;
        System.err.println(ex.getMessage());
        ex.printStackTrace(System.err);
        editor.setActiveTraining(false);
        training = false;
        initializing = false;
        stopPending = false;
        SwingUtilities.invokeLater(() -> {
            trainingLabel.setText("Error during training: " + trainError.getMessage());
            stopButton.setText("Close");
            toFront();
            JOptionPane.showMessageDialog(this, "Error during training: " + trainError.getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE);
        });
    }

    /**
     * Overall completion, after all outputs. With a close pending, the window closes without
     * showing a result. Otherwise the final status uses finishedMessage, which reads "Training
     * stopped" after a user stop. The popup appears only if the window is visible and training ran
     * to its end without a stop.
     */
    @Override
    public void trainingCompleted(boolean success) {
    	editor.setActiveTraining(false);
    	stopPending = false;
    	training = false;
    	if (closeOnComplete) {
    		doClose();
    	} else {
	        SwingUtilities.invokeLater(() -> {
	        	toFront();
	            if (success) {
	                trainingLabel.setText(finishedMessage + " after " + iterations + " iterations");
	                trainingLabel.setForeground(Color.black);
	            } else {
	                trainingLabel.setText("Training failed");
	                trainingLabel.setForeground(Color.red);
	    			trainErrorTF.setText("");
	    			testErrorTF.setText("");
	            }
	            stopButton.setText("Close");
	            String message = "Training " + (success ? "complete" : "failed");
	            if (isVisible() && !trainingStopped) {
	            	toFront();
	                JOptionPane.showMessageDialog(this, message, success ? "Training Complete" : "Training Failed",
	                        JOptionPane.INFORMATION_MESSAGE);
	            }
	        });
    	}
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel chartPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JButton stopButton;
    private javax.swing.JTextField testErrorTF;
    private javax.swing.JTextField trainErrorTF;
    private javax.swing.JLabel trainingLabel;
    // End of variables declaration//GEN-END:variables

    class DataSeriesUpdater implements Runnable {
    	/**
    	 * Swing task that adds one (iteration, error) point to a series. The values are captured
    	 * when the task is created, so later cycles cannot change them.
    	 */
    	private XYSeries series;
    	private double x;
    	private double y;
    	public DataSeriesUpdater(XYSeries series, double x, double y) {
    		this.series = series;
    		this.x = x;
    		this.y = y;
    	}
		@Override
		public void run() {
			series.addOrUpdate(x, y);
		}
    }
}
