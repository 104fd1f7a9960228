/*
 * A single unit of a layered network: it computes its output from its incoming connections and
 * learns by backpropagation. Connections are plain arrays, filled either by `startInsOutsSetup`,
 * the `add*` calls and `completeInsOutsSetup`, or directly by `InsOuts`. Index `i` of `neuronsIn`
 * pairs with `synapsesIn[i]`, and the same holds for the outgoing arrays. `UpdateOutput` forms a
 * weighted sum minus bias and applies the activation chosen by a one-letter code. For training,
 * output neurons derive `error` from a target, while hidden neurons read the `error` of downstream
 * neurons, which must therefore be trained first. The incremental methods change weights at once,
 * while the batch methods accumulate into `Synapse.cumulativeWeightDiff` until
 * `BatchUpdateWeights` applies the average.
 */
package com.norsavia.models.neuralnet;

import com.norsavia.utils.GriffinLogger;

import java.io.Serializable;
import java.util.ArrayList;

public class Neuron implements Serializable {

	private static final long serialVersionUID = 1L;

	protected int id;

	/**
	 * Connection arrays are transient, so they are not serialized and are null after
	 * deserialization until they are set again.
	 */
	protected transient Neuron[] neuronsIn;

	protected transient Neuron[] neuronsOut;

	protected transient Synapse[] synapsesIn;

	protected transient Synapse[] synapsesOut;

	/**
	 * Multiplies the `rate` argument in every weight and bias step.
	 */
	protected double learningRate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Neuron[] getNeuronsIn() {
		return neuronsIn;
	}

	public void setNeuronsIn(Neuron[] neuronsIn) {
		this.neuronsIn = neuronsIn;
	}

	public Neuron getNeuronsIn(int index) {
		return neuronsIn[index];
	}

	public void setNeuronsIn(int index, Neuron newNeuronsIn) {
		this.neuronsIn[index] = newNeuronsIn;
	}

	public Neuron[] getNeuronsOut() {
		return neuronsOut;
	}

	public void setNeuronsOut(Neuron[] neuronsOut) {
		this.neuronsOut = neuronsOut;
	}

	public Neuron getNeuronsOut(int index) {
		return neuronsOut[index];
	}

	public void setNeuronsOut(int index, Neuron newNeuronsOut) {
		this.neuronsOut[index] = newNeuronsOut;
	}

	public Synapse[] getSynapsesIn() {
		return synapsesIn;
	}

	public void setSynapsesIn(Synapse[] synapsesIn) {
		this.synapsesIn = synapsesIn;
	}

	public Synapse getSynapsesIn(int index) {
		return synapsesIn[index];
	}

	public void setSynapsesIn(int index, Synapse newSynapsesIn) {
		this.synapsesIn[index] = newSynapsesIn;
	}

	public Synapse[] getSynapsesOut() {
		return synapsesOut;
	}

	public void setSynapsesOut(Synapse[] synapsesOut) {
		this.synapsesOut = synapsesOut;
	}

	public Synapse getSynapsesOut(int index) {
		return synapsesOut[index];
	}

	public void setSynapsesOut(int index, Synapse newSynapsesOut) {
		this.synapsesOut[index] = newSynapsesOut;
	}

	public double getLearningRate() {
		return learningRate;
	}

	public void setLearningRate(double learningRate) {
		this.learningRate = learningRate;
	}

	/*
	Negative slope of the leaky ReLU activation
	 */
	protected double reluAlpha = DEFAULT_RELU_ALPHA;
	/**
	 * Fraction of the previous step (current minus previous value) that is added again on each
	 * update.
	 */
	protected double momentum;
	public static final double DEFAULT_RELU_ALPHA = 0.01;

	public double getReluAlpha() {
		return reluAlpha;
	}

	public void setReluAlpha(double alpha) {
		this.reluAlpha = alpha;
	}

	public double getMomentum() {
		return momentum;
	}

	public void setMomentum(double momentum) {
		this.momentum = momentum;
	}

	protected boolean droppedOut = false;

	/**
	 * Fixed at construction. `UpdateOutput` and `Derivative` handle 'G', 'R', 'S', 'g', 'l' and
	 * 't', and any other code is logged and treated as linear.
	 */
	protected final char activationFunction;

	protected double threshold;

	/**
	 * Subtracted from the weighted sum, so the update rules treat it as a weight on a constant
	 * input of -1.
	 */
	protected double bias;

	/**
	 * Despite its name, it holds the bias value from before the last update and drives the bias
	 * momentum term.
	 */
	protected double previousThreshold;

	public boolean isDroppedOut() {
		return droppedOut;
	}

	public void setDroppedOut(boolean val) {
		droppedOut = val;
	}

	public char getActivationFunction() {
		return activationFunction;
	}

	public double getBias() {
		return bias;
	}

	public void setBias(double bias) {
		this.bias = bias;
	}

	public double getPreviousThreshold() {
		return previousThreshold;
	}

	public void setPreviousThreshold(double previousThreshold) {
		this.previousThreshold = previousThreshold;
	}

	protected int layer = 0;

	protected double output;

	/**
	 * Sum before activation, kept because `Derivative` needs it for 'G' and 'S'. It is transient,
	 * so it is valid only after `UpdateOutput` has run in this session.
	 */
	protected transient double netInput;

	/**
	 * Batch accumulator for bias steps, cleared by `BatchUpdateWeights`.
	 */
	protected double cumulativeThresholdDiff;

	/**
	 * Local gradient (delta) of the last training call, read by upstream neurons in their
	 * hidden-layer training.
	 */
	protected double error;

	/**
	 * Creates a neuron with a linear activation function
	 */
	public Neuron(int id) {
		this.id = id;

		//Setting ActivationFunction to linear.
		this.activationFunction = 'l';
	}

	/**
	 * A do-it-yourself ctor
	 */
	public Neuron(int id, int layer, char activationFunction, double momentum, double learningRate) {
		this.id = id;
		this.activationFunction = activationFunction;
		this.layer = layer;
		this.momentum = momentum;
		this.learningRate = learningRate;
	}

	/**
	 * Resets output, bias and the bias history. `error`, momentum settings and the synapse weights
	 * are left as they are.
	 */
	public void initialize() {
		output = 0.0;
		bias = 0.0;
		threshold = 0.0;
		previousThreshold = 0.0;
		cumulativeThresholdDiff = 0.0;
	}

	public int getLayer() {
		return layer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public double getOutput() {
		return output;
	}

	public void setOutput(double output) {
		this.output = output;
	}

	public double getCumulativeThresholdDiff() {
		return cumulativeThresholdDiff;
	}

	public void setCumulativeThresholdDiff(double cumulativeThresholdDiff) {
		this.cumulativeThresholdDiff = cumulativeThresholdDiff;
	}

	public double getError() {
		return error;
	}

	public void setError(double error) {
		this.error = error;
	}

	/**
	 * Scratch lists used only between `startInsOutsSetup` and `completeInsOutsSetup`. At any other
	 * time they are null, so an `add*` call outside that window throws.
	 */
	private transient ArrayList<Neuron> neuronsInList;
	private transient ArrayList<Neuron> neuronsOutList;
	private transient ArrayList<Synapse> synapseInList;
	private transient ArrayList<Synapse> synapseOutList;

	public void startInsOutsSetup() {
		neuronsInList = new ArrayList<>();
		neuronsOutList = new ArrayList<>();
		synapseInList = new ArrayList<>();
		synapseOutList = new ArrayList<>();
	}

	public void addInNeuron(Neuron in) {
		neuronsInList.add(in);
	}

	public void addOutNeuron(Neuron out) {
		neuronsOutList.add(out);
	}

	public void addInSynapse(Synapse in) {
		synapseInList.add(in);
	}

	public void addOutSynapse(Synapse out) {
		synapseOutList.add(out);
	}

	/**
	 * Copies the lists into arrays in the order they were added, which sets the neuron/synapse
	 * pairing, then drops the lists.
	 */
	public void completeInsOutsSetup() {
		this.InsOuts(neuronsInList.toArray(new Neuron[neuronsInList.size()]),
					 neuronsOutList.toArray(new Neuron[neuronsOutList.size()]),
					 synapseInList.toArray(new Synapse[synapseInList.size()]),
					 synapseOutList.toArray(new Synapse[synapseOutList.size()]));

		neuronsInList = null;
		neuronsOutList = null;
		synapseInList = null;
		synapseOutList = null;
	}

	/**
	 * Stores the arrays as given. Callers must keep `neuronsin[i]` as the source of
	 * `synapsesin[i]`, and likewise for the outgoing arrays.
	 */
	public void InsOuts(Neuron[] neuronsin, Neuron[] neuronsout, Synapse[] synapsesin, Synapse[] synapsesout) {
		this.neuronsIn = neuronsin;
		this.neuronsOut = neuronsout;
		this.synapsesIn = synapsesin;
		this.synapsesOut = synapsesout;
	}

	/**
	 * Source neurons must already be updated, so calls go layer by layer. Example: inputs 1.0 and
	 * 0.5 with weights 0.4 and -0.2 and bias 0.1 give 0.2; under 'g' the output is about 0.5498.
	 */
	public void UpdateOutput() {
		output = 0.0;
		for (Synapse s : this.synapsesIn) {
			output += s.getSourceUnit().getOutput() * s.getWeight();
		}

		output -= bias;
		netInput = output;

		switch (this.activationFunction) {
		case 'G':
			//f(x) = exp(-x^2)
			output = Math.exp(-Math.pow(output, 2.0));
			break;
		case 'R':
			//f(x) = x < 0 ? reluAlpha * x : x
			if (output < 0.0) {
				output = output * reluAlpha;
			}
			break;
		case 'S':
			//f(x) = x / (1 + |x|)
			output = output / (1.0 + Math.abs(output));
			break;
		case 'g':
			//f(x) = 1 / (1 + exp(-X))
			output = 1.0 / (1.0 + Math.exp(-output));
			break;
		case 'l':
			//f(x) = x
			break;
		case 't':
			//f(x) = 2 / (1 + exp(-x)) - 1
			output = 2.0 / (1.0 + Math.exp(-output)) - 1.0;
			break;
		// An unknown code leaves the output equal to `netInput`, as if it were linear.
		default:
			GriffinLogger.info("activation function not found '" + this.activationFunction + "'");
		}

	}

	public void OutputIncrementalTrain(double rate, double target) {
		// Continuing the sigmoid example: target 1.0 and output 0.5498 give a derivative of about
		// 0.2475 and an error of about 0.1114.
		error = (target - output) * Derivative();
		IncrementalUpdateWeights(rate);
	}

	/**
	 * Uses `previousWeight` of the outgoing synapses: once the downstream neuron has been updated
	 * incrementally, that field holds the weight as it was before that update.
	 */
	public void HiddenIncrementalTrain(double rate) {
		double errorSum = 0.0;
		for (int i = 0; i < neuronsOut.length; i++) {
			errorSum += neuronsOut[i].error * synapsesOut[i].previousWeight;
		}
		error = errorSum * Derivative();
		IncrementalUpdateWeights(rate);
	}

	private void IncrementalUpdateWeights(double rate) {
		for (int i = 0; i < synapsesIn.length; i++) {
			double temp_weight = synapsesIn[i].weight;
			// Step is rate·learningRate·error·input plus momentum·(w − previous). Example: w 0.4,
			// previous 0.35, rate 1, learningRate 0.5, error 0.1, input 1 and momentum 0.9 give
			// 0.495, and previous becomes 0.4.
			synapsesIn[i].weight += rate * this.learningRate * error * neuronsIn[i].output + this.momentum * (synapsesIn[i].weight - synapsesIn[i].previousWeight);
			synapsesIn[i].previousWeight = temp_weight;

			// Any batch sum left over is discarded, so stale accumulation does not carry into
			// later batch updates.
			if (synapsesIn[i].cumulativeWeightDiff != 0.0) {
				synapsesIn[i].cumulativeWeightDiff = 0.0;
			}
		}

		double previousBias = bias;
		this.bias += rate * this.learningRate * error * -1.0 + this.momentum * (bias - this.previousThreshold);
		this.previousThreshold = previousBias;

		if (cumulativeThresholdDiff != 0.0) {
			cumulativeThresholdDiff = 0.0;
		}
	}

	public void OutputBatchTrain(double rate, double target) {
		error = (target - output) * Derivative();
		BatchCumulateWeights(rate);
	}

	/**
	 * Uses the current weights, because batch mode does not change them until
	 * `BatchUpdateWeights`.
	 */
	public void HiddenBatchTrain(double rate) {
		double errorSum = 0.0;
		int numNeurons = neuronsOut.length;

		for (int i = 0; i < numNeurons; i++) {
			errorSum += neuronsOut[i].error * synapsesOut[i].weight;
		}
		error = errorSum * Derivative();
		BatchCumulateWeights(rate);
	}

	/**
	 * Adds this pattern's steps to the accumulators without touching the weights or the bias.
	 */
	private void BatchCumulateWeights(double rate) {
		int numSynapses = synapsesIn.length;
		for (int i = 0; i < numSynapses; i++) {
			synapsesIn[i].cumulativeWeightDiff += rate * this.learningRate * error * neuronsIn[i].output;
		}

		this.cumulativeThresholdDiff += rate * this.learningRate * error * -1.0;
	}

	/**
	 * `numPatterns` must be the number of patterns accumulated since the last update. For example,
	 * an accumulated 0.3 over 3 patterns adds 0.1 plus the momentum term.
	 */
	public void BatchUpdateWeights(int numPatterns) {
		for (Synapse synapse : synapsesIn) {

			double weight = synapse.weight;
			synapse.weight += (synapse.cumulativeWeightDiff / numPatterns) + this.momentum * (synapse.weight - synapse.previousWeight);
			synapse.previousWeight = weight;
			synapse.cumulativeWeightDiff = 0.0;
		}

		double previousBias = bias;
		this.bias += (cumulativeThresholdDiff / numPatterns) + this.momentum * (bias - this.previousThreshold);

		this.previousThreshold = previousBias;
		this.cumulativeThresholdDiff = 0.0;
	}

	/**
	 * Reads `output` or `netInput` from the last `UpdateOutput`, so it must follow that call for
	 * the same pattern.
	 */
	public double Derivative() {
		double temp_derivative;

		switch (this.activationFunction) {
		case 'G':
			//f(x) = exp(-x^2)
			//f_0p(x) = -2x * f(x)
			temp_derivative = -2.0 * netInput * output;
			break;
		case 'R':
			//f(x) = x < 0 ? reluAlpha * x : x
			//f_0p(x) = x < 0 ? alpha : 1
			if (output < 0.0) {
				temp_derivative = reluAlpha;
			} else {
				temp_derivative = 1.0;
			}
			break;
		case 'S':
			//f(x) = x / (1 + |x|)
			//f_0p(x) = 1 / (1 + |x|)^2
			double denum = 1.0 + Math.abs(netInput);
			temp_derivative = 1.0 / (denum * denum);
			break;
		case 'g':
			//f(x) = 1 / (1 + exp(-x))
			//f_0p(x) = f(x) * ( 1 - f(x))
			temp_derivative = output * (1.0 - output);
			break;
		case 'l':
			//f(x) = x
			//f_0p(x) = 1
			temp_derivative = 1.0;
			break;
		case 't':
			//f(x) = 2 / (1 + exp(-x)) - 1
			//f_0p(x) = (1 - (f(x))^2) / 2
			temp_derivative = (1.0 - Math.pow(output, 2.0)) / 2.0;
			break;
		default:
			GriffinLogger.info("activation function not found '" + this.activationFunction + "'");
			// Returns 1, which matches the linear treatment of unknown codes in `UpdateOutput`.
			temp_derivative = 1.0;
		}
		return temp_derivative;
	}

}
