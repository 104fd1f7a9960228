/*
 * Records the settings and result of one neural-network training run and appends them as a row to
 * train_results.csv in the log directory. The constructor copies the layer sizes and turns the
 * activation characters into indices through NeuralNetModel. It also works out the raw input count
 * from the first layer and the network type's per-input expansion. logTrainingResult writes the
 * header only when it creates the file. Errors are sent to GriffinLogger rather than thrown.
 */
package com.norsavia.models;

import com.norsavia.common.PatternSet;
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.NeuralNetwork;
import com.norsavia.utils.GriffinLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TrainingRunInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	boolean success;
	int networkType;
	int[] layerNodes;
	int hiddenAct, outputAct;
	int inputs, expandedInputs;
	long iterations;
	int numPatterns;
	double learningRate;
	double trainingTime;
	
	public TrainingRunInfo(boolean success, int networkType, int[] layerNodes, PatternSet patternSet, char[] actTypes,
			long iterations, double learningRate, double trainingTime) {
		this.success = success;
		
		// The array is copied, so later changes to the caller's array do not alter what is logged.
		this.layerNodes = new int[layerNodes.length];
		System.arraycopy(layerNodes, 0, this.layerNodes, 0, layerNodes.length);
		
		this.networkType = networkType;
		// actTypes[0] is the hidden activation and actTypes[1] the output activation, so the array
		// needs at least two entries.
		this.hiddenAct = NeuralNetModel.getActivationIndex(actTypes[0]);
		this.outputAct = NeuralNetModel.getActivationIndex(actTypes[1]);
		// layerNodes[0] holds the expanded input count, so dividing by the type's expansion factor
		// gives the raw count; for example, 12 nodes with a factor of 3 gives 4 inputs, and
		// integer division drops any remainder.
		this.inputs = layerNodes[0] / NeuralNetwork.NUM_FUNCTIONAL_NODES_PER_INPUT[networkType];
		this.expandedInputs = layerNodes[0];
		
		this.iterations = iterations;
		
		this.numPatterns = patternSet.getNumTrainPatterns();
		
		this.learningRate = learningRate;
		this.trainingTime = trainingTime;
	}
	
	public void logTrainingResult() {
		
		BufferedWriter bw = null;
		
		try {
			boolean writeHeader = false;
			File log = new File(PlatformSettings.GetLogDirectory(), "train_results.csv");
			// The header is needed only for a new file, so existing logs do not get a repeated
			// header line.
			if (!log.exists()) {
				writeHeader = true;
				try {
					log.createNewFile();
				} catch (Exception ex) {
					GriffinLogger.error("couldn't create train data file: " + ex.getMessage());
					// Returns before any writing; the finally block still runs, but bw is null, so
					// nothing is closed.
					return;
				}		
			}
			
			bw = new BufferedWriter(new FileWriter(log.getAbsoluteFile(), true)); //Append file "true" flag
			
			if (writeHeader) {
				bw.append("Time Stamp,Input Expansion,Hidden Act,Output Act,Inputs,Hidden Layers,HL1,HL2,HL3,HL4,HL5,Learning Rate,Iterations,Patterns,Time (s)");
				bw.newLine();
			}
			
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
			
			// The hidden-layer count excludes the input and output layers, and HL1 to HL5 take
			// layerNodes[1..5] only while that index is a hidden layer. For example, {8,10,6,1}
			// gives 2, 10, 6, 0, 0, 0. Layers beyond a fifth hidden layer are not written, and
			// dividing by 1000 turns 2500 into 2.5 seconds.
			bw.append(format.format(new Date()) + "," +
					networkType + "," + hiddenAct + "," +
					outputAct + "," + inputs + "," +
					(layerNodes.length - 2) + "," +
					((layerNodes.length > 2) ? layerNodes[1] : 0) + "," +
					((layerNodes.length > 3) ? layerNodes[2] : 0) + "," +
					((layerNodes.length > 4) ? layerNodes[3] : 0) + "," + 
					((layerNodes.length > 5) ? layerNodes[4] : 0) + "," + 
					((layerNodes.length > 6) ? layerNodes[5] : 0) + "," + 
					learningRate + "," +
					iterations + "," +
					numPatterns + "," +
					(trainingTime / 1000.0));
			bw.newLine();
		} catch (Exception ex) {
			GriffinLogger.error("couldn't append to train data file: " + ex.getMessage());
		} finally {
			// Closing in finally releases the file even when writing fails.
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception ex) {
					GriffinLogger.error("couldn't close train data file: " + ex.getMessage());
				}
			}
		}	
			
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int[] getLayerNodes() {
		return layerNodes;
	}

	public void setLayerNodes(int[] layerNodes) {
		// Unlike the constructor, this stores the caller's array without copying it.
		this.layerNodes = layerNodes;
	}

	public int getHiddenAct() {
		return hiddenAct;
	}

	public void setHiddenAct(int hiddenAct) {
		this.hiddenAct = hiddenAct;
	}

	public int getOutputAct() {
		return outputAct;
	}

	public void setOutputAct(int outputAct) {
		this.outputAct = outputAct;
	}

	public int getInputs() {
		return inputs;
	}

	public void setInputs(int inputs) {
		this.inputs = inputs;
	}
	
	public int getExpandedInputs() {
		return expandedInputs;
	}

	public void setExpandedInputs(int expandedInputs) {
		this.expandedInputs = expandedInputs;
	}

	public long getIterations() {
		return iterations;
	}

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}
	
	public int getNumPatterns() {
		return numPatterns;
	}

	public void setNumPatterns(int numPatterns) {
		this.numPatterns = numPatterns;
	}

	public double getLearningRate() {
		return learningRate;
	}

	public void setLearningRate(double learningRate) {
		this.learningRate = learningRate;
	}

	public double getTrainingTime() {
		return trainingTime;
	}

	public void setTrainingTime(double trainingTime) {
		this.trainingTime = trainingTime;
	}
	
}
