/*
 * Fits one kernel regression model per output from a table of input/output patterns, then uses
 * those models to predict outputs. initialize sizes the per-output settings. solve either loads a
 * CSV or takes rows directly, then starts a background thread that executes run. run builds each
 * output's training matrix using that output's RegressionInfo normalization and solves one
 * Representer per output. It records any failure in trainingException and notifies the listener on
 * the Swing event thread. consult applies the same normalization to a single input vector and maps
 * each prediction back when output normalization is on.
 */
package com.norsavia.models.regression;

import com.norsavia.models.AbstractModel;
import com.norsavia.models.regression.drej.Regression;
import com.norsavia.models.regression.drej.Representer;
import com.norsavia.models.ui.AbstractModelEditor;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.file.CsvFileReader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.vecmath.GMatrix;
import javax.vecmath.GVector;

import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class NonLinearRegression extends AbstractModel implements Runnable {
	private static final long serialVersionUID = 1L;

	/**
	 * One settings object per output, indexed like the output names; run and consult both read
	 * entry i for output i.
	 */
	protected RegressionInfo[] outputRegressionInfo;
	/**
	 * Fitted models, one per output; null after initialize, and replaced by a fresh array at the
	 * start of each run.
	 */
	protected Representer[] outputModels;
	/**
	 * Path of the training CSV, as chosen or typed in the editor and stored through setDataFile.
	 */
	protected String dataFile;

	public NonLinearRegression() {
		super();
	}

	@Override
	public void initialize(String[] inputNames, String[] outputNames, double[] inputMins, double[] inputMaxs, double[] outputMins,
			double[] outputMaxs, File ioDataFile) {
		super.initialize(inputNames, outputNames, inputMins, inputMaxs, outputMins, outputMaxs, ioDataFile);
		// A new default settings object for every output, so earlier settings and fitted models
		// are discarded whenever the model is re-initialized.
		this.outputRegressionInfo = new RegressionInfo[outputNames.length];
		for(int i = 0; i < outputRegressionInfo.length; i++) {
			this.outputRegressionInfo[i] = new RegressionInfo();
		}
		this.outputModels = null;
		// A data file already set is kept; the path of ioDataFile only fills a null or blank
		// value.
		if((ioDataFile != null) && ((this.dataFile == null) || (this.dataFile.trim().equals(""))))
			this.dataFile = ioDataFile.getAbsolutePath();
	}

	public RegressionInfo[] getOutputRegressionInfo() {
		return this.outputRegressionInfo;
	}

	public void setOutputRegressionInfo(RegressionInfo[] outputRegressionInfo) {
		this.outputRegressionInfo = outputRegressionInfo;
	}

	public RegressionInfo getOutputRegressionInfo(int index) {
		return this.outputRegressionInfo[index];
	}

	public void setOutputRegressionInfo(int index, RegressionInfo outputRegressionInfo) {
		this.outputRegressionInfo[index] = outputRegressionInfo;
	}

	/**
	 * @return the outputModels
	 */
	public Representer[] getOutputModels() {
		return outputModels;
	}

	/**
	 * @param outputModels the outputModels to set
	 */
	public void setOutputModels(Representer[] outputModels) {
		this.outputModels = outputModels;
	}
	
	/**
	 * @return the outputModels
	 */
	public Representer getOutputModels(int index) {
		return outputModels[index];
	}

	/**
	 * @param outputModels the outputModels to set
	 */
	public void setOutputModels(int index, Representer outputModels) {
		this.outputModels[index] = outputModels;
	}

	public String getDataFile() {
		return this.dataFile;
	}

	public void setDataFile(String dataFile) {
		this.dataFile = dataFile;
	}

	public void solve(File dataFile, ActionListener l) throws Exception {
		int numInputs = getNumInputs();
		int numOutputs = getNumOutputs();
		// Column names in CSV order, inputs first and then outputs, so in each loaded row the
		// inputs sit at 0..numInputs-1 and output i sits at numInputs+i.
		String[] ioNames = new String[numInputs+numOutputs];
		for(int i = 0; i < numInputs; i++)
			ioNames[i] = this.getInputNames(i);
		for(int i = 0; i < numOutputs; i++)
			ioNames[numInputs+i] = this.getOutputNames(i);

		// Loading happens on the caller's thread, so a read failure throws from here before any
		// training thread is started.
		double[][] patterns = CsvFileReader.loadDataSet(dataFile, ioNames, false);
		solve(patterns, l);
	}

	/**
	 * Returns at once: fitting runs on a new thread, and completion is reported through l.
	 */
	public void solve(double[][] trainingData, ActionListener l) {
		this.trainingListener = l;
		this.trainingData = trainingData;
		this.trainingThread = new Thread(this);
		this.trainingThread.setName("Regression Thread");
		// The busy flag is set and the old error is cleared before the thread starts, so the
		// editor never sees a stale exception or an idle state for this run.
		this.currentlyTraining = true;
		this.trainingException = null;
		this.trainingThread.start();
	}

	/**
	 * Per-run state shared between the caller, the training thread and the editor; transient keeps
	 * it out of serialized models.
	 */
	transient Thread trainingThread = null;
	transient double[][] trainingData = null;
	transient boolean currentlyTraining = false;
	transient Throwable trainingException = null;
	transient ActionListener trainingListener = null;

	@Override
	public synchronized void run() {
		try {
			int numOutputs = this.getNumOutputs();
			int numInputs = this.getNumInputs();
			this.outputModels = new Representer[numOutputs];
			for(int i = 0; i < numOutputs; i++) {
				RegressionInfo info = this.outputRegressionInfo[i];
				// One column per pattern: data has numInputs rows and one column per training row,
				// and outVals holds the matching target values.
				GMatrix data = new GMatrix(numInputs, trainingData.length);
				GVector outVals = new GVector(trainingData.length);
				for (int j = 0; j < trainingData.length; j++)
				{
					double[] colValues = new double[numInputs];
					for(int k = 0; k < numInputs; k++) {
						if(info.isNormalizeInputs())
							colValues[k] = DoubleMath.Normalize(trainingData[j][k], getInputMins(k), getInputMaxs(k), info.getNormalizedInputMin(), info.getNormalizedInputMax());
						else
							colValues[k] = trainingData[j][k];
					}
					data.setColumn(j, colValues);
					if(info.isNormalizeOutput())
						outVals.setElement(j, DoubleMath.Normalize(trainingData[j][numInputs+i], getOutputMins(i), getOutputMaxs(i), info.getNormalizedOutputMin(), info.getNormalizedOutputMax()));
					else
						outVals.setElement(j, trainingData[j][numInputs+i]);
				}
				
				// Outputs are solved one at a time, each with its own kernel; an exception on one
				// output ends the loop and leaves the later entries of outputModels null.
				this.outputModels[i] = Regression.solve(data, outVals, info.getKernel(), 0.5);
			}
		} catch (Exception ex) {
			this.trainingException = ex;
		} finally {
			// Runs on success and on a caught exception alike, so the busy flag is always cleared
			// before the listener is notified.
			this.currentlyTraining = false;
		}

		// The listener is called on the event thread whether training succeeded or not; it must
		// check trainingException to tell. The event source is the inner Runnable, not this model.
		if (this.trainingListener != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					trainingListener.actionPerformed(new ActionEvent(this, 0, "Training Complete"));
				}
			});
		}
	}

    public void abortTraining() {
		// Does nothing unless a run is flagged as in progress; otherwise it only sends an
		// interrupt to the training thread.
		if (!this.currentlyTraining)
			return;

		if (this.trainingThread != null)
			this.trainingThread.interrupt();
    }

	@Override
	public double[] consult(double[] inputs, Logger log) {
		int numInputs = this.getNumInputs();
		int numOutputs = this.getNumOutputs();
		
		// One vector is reused for every output and refilled each time, because each output's
		// settings may normalize inputs differently.
		GVector normInputs = new GVector(numInputs);
		double[] prediction = new double[numOutputs];
		for(int i = 0; i < numOutputs; i++) {
			RegressionInfo info = this.outputRegressionInfo[i];
			for(int j = 0; j < numInputs; j++) {
				if(info.isNormalizeInputs())
					normInputs.setElement(j, DoubleMath.Normalize(inputs[j], getInputMins(j), getInputMaxs(j), info.getNormalizedInputMin(), info.getNormalizedInputMax()));
				else
					normInputs.setElement(j, inputs[j]);
			}
			// The range arguments are in the reverse order from the training call, taking the
			// model's value from the normalized range back to the output's own min/max.
			if(info.isNormalizeOutput())
				prediction[i] = DoubleMath.Normalize(outputModels[i].eval(normInputs), info.getNormalizedOutputMin(), info.getNormalizedOutputMax(), getOutputMins(i), getOutputMaxs(i));
			else
				prediction[i] = outputModels[i].eval(normInputs);
		}
		return prediction;
	}

	@Override
	public AbstractModelEditor getModelEditor() {
		return new NonLinearRegressionEditor(this);
	}

}
