/*
 * Holds a fully connected network copied from a NeuralNetwork as plain nested arrays, and runs
 * forward passes and batch backpropagation on those arrays. Weights are indexed
 * [layer][toNode][fromNode], and a transposed copy indexed [layer][fromNode][toNode] is kept in
 * step with them for the backward pass. For each training pattern the caller runs feedForward and
 * then train; train reads the values feedForward left behind and adds learning-rate-scaled changes
 * into the diff arrays. finalizeIteration then averages those diffs over the batch, adds momentum
 * and clears them. Only the first output node is ever computed or trained, and weights stay zero
 * until resetNetwork or copyWeightsFrom fills them.
 */
package com.norsavia.models.neuralnet;

import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.Randomizer;

import java.util.Arrays;

public class NNArrayForm {
    private final NeuralNetwork basisNN;
    /**
     * Per-layer arrays sized by layerNodes. nodeNetInputs keeps the pre-activation sums that some
     * derivative formulas need, and nodeErrors holds the deltas from the latest train call.
     */
    private double[][] nodeOuts, nodeNetInputs, nodeErrors;
    /**
     * The bias is subtracted from the weighted sum. nodePrevBias holds the value from before the
     * last finalizeIteration, for momentum, and nodeBiasDiff sums the changes over a batch.
     */
    private double[][] nodeBias, nodePrevBias, nodeBiasDiff;
    /**
     * synWeights[l][to][from] joins layer l to layer l+1, and synWeightsT is its transpose, so the
     * backward loop can read one row per node. The training-only arrays stay null when the object
     * is built with inferenceOnly.
     */
    private double[][][] synWeights, synWeightsT, synPrevWeights, synWeightsDiff;
    private int[] layerNodes;
    private final char hiddenAct, outputAct;
    private final int initializationType = Layer.INIT_XAVIER_UNIFORM;
    private double reluAlpha = Neuron.DEFAULT_RELU_ALPHA;
    /**
     * Static, so every instance draws its random initial weights from one shared sequence.
     */
    private static final Randomizer rand = new Randomizer();

    /**
     * Prints each layer size, then one number per destination node for each weight matrix; a 3-4-1
     * network gives "nodeOuts: 3 4 1", "syn: 3 3 3 3" and "syn: 4".
     */
    public String simpleString() {
        String val = "";
        val += "act funcs: " + hiddenAct + " " + outputAct;
        val += "\nnodeOuts: ";
        for (double[] layerOuts : nodeOuts)
            val += layerOuts.length + " ";
        for (double[][] layerWeights : synWeights) {
            val += "\nsyn: ";
            for (double[] row : layerWeights)
                val += row.length + " ";
        }
        return val;
    }

    public NNArrayForm(NeuralNetwork nnIn) {
        this(nnIn, false);
    }

    /**
     * The hidden activation comes from index 1 and the output activation from the last index, so
     * one function serves all hidden layers. With inferenceOnly the six training arrays stay null:
     * train and finalizeIteration then cannot run, while resetNetwork and copyWeightsFrom check
     * for null. All weights and biases start at zero.
     */
    public NNArrayForm(NeuralNetwork nnIn, boolean inferenceOnly) {
        basisNN = nnIn;
        layerNodes = new int[nnIn.getLayerNodes().length];
        System.arraycopy(nnIn.getLayerNodes(), 0, layerNodes, 0, layerNodes.length);
        hiddenAct = nnIn.getActFuncs()[1];
        outputAct = nnIn.getActFuncs()[layerNodes.length - 1];
        reluAlpha = nnIn.getReluAlpha();
        nodeOuts = new double[layerNodes.length][];
        nodeNetInputs = new double[layerNodes.length][];
        nodeBias = new double[layerNodes.length][];
        synWeights = new double[layerNodes.length - 1][][];
        if (!inferenceOnly) {
            nodeErrors = new double[layerNodes.length][];
            nodePrevBias = new double[layerNodes.length][];
            nodeBiasDiff = new double[layerNodes.length][];
            synWeightsT = new double[layerNodes.length - 1][][];
            synPrevWeights = new double[layerNodes.length - 1][][];
            synWeightsDiff = new double[layerNodes.length - 1][][];
        }
        for (int i = 0; i < layerNodes.length; i++) {
            nodeOuts[i] = new double[layerNodes[i]];
            nodeNetInputs[i] = new double[layerNodes[i]];
            nodeBias[i] = new double[layerNodes[i]];
            if (!inferenceOnly) {
                nodePrevBias[i] = new double[layerNodes[i]];
                nodeErrors[i] = new double[layerNodes[i]];
                nodeBiasDiff[i] = new double[layerNodes[i]];
            }
            if (i < layerNodes.length - 1) {
                synWeights[i] = new double[layerNodes[i + 1]][layerNodes[i]];
                if (!inferenceOnly) {
                    synWeightsT[i] = new double[layerNodes[i]][layerNodes[i + 1]];
                    synPrevWeights[i] = new double[layerNodes[i + 1]][layerNodes[i]];
                    synWeightsDiff[i] = new double[layerNodes[i + 1]][layerNodes[i]];
                }
            }
        }
    }

    /**
     * Maps a net input through the hidden activation chosen by one character. An unknown character
     * is logged on every call and then acts as linear.
     */
    private double getHiddenOutput(double val) {
        switch (hiddenAct) {
            // linear
            case 'l' -> {
                return val;
            }
            // sigmoid
            case 'g' -> {
                return 1 / (1 + Math.exp(-val));
            }
            // relu
            case 'R' -> {
                // Negative inputs are scaled by reluAlpha, so an alpha of 0.01 maps -5 to -0.05.
                if (val < 0)
                    return val * this.reluAlpha;
                else
                    return val;
            }
            // tanh
            case 't' -> {
                // Equals tanh(x/2), with range -1 to 1; the matching derivative in getHiddenError
                // carries the extra factor of one half.
                return (2 / (1 + Math.exp(-val))) - 1;
            }
            // gaussian
            case 'G' -> {
                return Math.exp(-val * val);
            }
            // softsign
            case 'S' -> {
                return val / (1 + Math.abs(val));
            }
            default -> {
                GriffinLogger.info("activation function not found '" + hiddenAct + "'");
                return val;
            }
        }
    }
    /**
     * Same table as getHiddenOutput but keyed on outputAct, and used only for the output node.
     */
    private double getOutputOutput(double val) {
        switch (outputAct) {
            // linear
            case 'l' -> {
                return val;
            }
            // sigmoid
            case 'g' -> {
                return 1 / (1 + Math.exp(-val));
            }
            // relu
            case 'R' -> {
                if (val < 0)
                    return val * this.reluAlpha;
                else
                    return val;
            }
            // tanh
            case 't' -> {
                return (2 / (1 + Math.exp(-val))) - 1;
            }
            // gaussian
            case 'G' -> {
                return Math.exp(-val * val);
            }
            // softsign
            case 'S' -> {
                return val / (1 + Math.abs(val));
            }
            default -> {
                GriffinLogger.info("activation function not found '" + outputAct + "'");
                return val;
            }
        }
    }

    /**
     * Runs one forward pass per input row and collects output node 0 of each. Every pass
     * overwrites the shared node arrays.
     */
    public double[] getOutputs(double[][] inputs) {
        double[] outputs = new double[inputs.length];
        getOutputs(inputs, outputs);
        return outputs;
    }
    /**
     * outputs must hold at least inputs.length entries.
     */
    public void getOutputs(double[][] inputs, double[] outputs) {
        for(int i = 0; i < inputs.length; i++){
            feedForward(inputs[i]);
            outputs[i] = nodeOuts[layerNodes.length - 1][0];
        }
    }
    public double getOutput(double[] inputs) {
        feedForward(inputs);
        return nodeOuts[layerNodes.length - 1][0];
    }

    /**
     * Multiplies the back-propagated error sum by the activation's derivative, written in terms of
     * the stored output where possible. A sigmoid output of 0.8 scales an error of 1 to 0.16. An
     * unmatched character falls through and returns the sum unchanged, as linear does.
     */
    private double getHiddenError(double output, double netInput, double val) {
        switch (hiddenAct) {
            case 'l' -> {
                return val;
            }
            case 'g' -> {
                return val * (output * (1 - output));
            }
            case 'R' -> {
                // Tests the sign of the output rather than of the net input; with a positive
                // reluAlpha the two signs agree.
                if (output < 0)
                    return val * this.reluAlpha;
                else
                    return val;
            }
            case 't' -> {
                return val * (1 - (output * output)) / 2;
            }
            case 'G' -> {
                // The derivative of exp(-x^2) is -2x times exp(-x^2), which is the net input times
                // the stored output.
                return val * (-2 * netInput * output);
            }
            case 'S' -> {
                // Softsign's derivative 1/(1+|x|)^2 is written with the net input, not the output.
                double denum = 1 + Math.abs(netInput);
                return val * (1 / (denum * denum));
            }
        }
        return val;
    }
    /**
     * val arrives as the target and becomes target minus output, so a positive delta means the
     * output should rise. For a target of 1 and a sigmoid output of 0.6, the delta is 0.4 * 0.24 =
     * 0.096.
     */
    private double getOutputError(double output, double netInput, double val) {
        val -= output;
        switch (outputAct) {
            case 'l' -> {
                return val;
            }
            case 'g' -> {
                return val * (output * (1 - output));
            }
            case 'R' -> {
                if (output < 0)
                    return val * this.reluAlpha;
                else
                    return val;
            }
            case 't' -> {
                return val * (1 - (output * output)) / 2;
            }
            case 'G' -> {
                return val * (-2 * netInput * output);
            }
            case 'S' -> {
                double denum = 1 + Math.abs(netInput);
                return val / (denum * denum);
            }
        }
        return val;
    }

    /**
     * Only inputs.length values are copied. A shorter array leaves earlier values in the remaining
     * input slots, and a longer one throws.
     */
    public void feedForward(double[] inputs) {
        // load inputs
        System.arraycopy(inputs, 0, nodeOuts[0], 0, inputs.length);
        // calculate hidden layers
        for(int lay = 1; lay < nodeOuts.length - 1; lay++) {
            // Covers layer 1 up to the layer before the output. With only two layers this loop is
            // skipped and the output reads the inputs directly.
            double[] prevOuts = nodeOuts[lay - 1];
            double[] curOuts = nodeOuts[lay];
            double[] curNetInputs = nodeNetInputs[lay];
            double[] curBias = nodeBias[lay];
            double[][] weights = synWeights[lay - 1];
            int prevLen = prevOuts.length;
            for(int neur = 0; neur < curOuts.length; neur++) {
                double sum = 0;
                double[] neurWeights = weights[neur];
                for(int neurIn = 0; neurIn < prevLen; neurIn++) {
                    sum += prevOuts[neurIn] * neurWeights[neurIn];
                }
                curNetInputs[neur] = sum - curBias[neur];
                curOuts[neur] = getHiddenOutput(curNetInputs[neur]);
            }
        }
        // calculate outputs
        int outLay = layerNodes.length - 1;
        // Only output node 0 is computed, from row 0 of the last weight matrix; any other output
        // nodes keep their old values.
        double[] prevOuts = nodeOuts[outLay - 1];
        double[] outWeights = synWeights[outLay - 1][0];
        double sum = 0;
        for(int neurIn = 0; neurIn < prevOuts.length; neurIn++) {
            sum += prevOuts[neurIn] * outWeights[neurIn];
        }
        nodeNetInputs[outLay][0] = sum - nodeBias[outLay][0];
        nodeOuts[outLay][0] = getOutputOutput(nodeNetInputs[outLay][0]);
    }

    /**
     * Must follow feedForward for the same pattern, because it reads the outputs and net inputs
     * from that pass. It only adds to the diff arrays; the weights change only in
     * finalizeIteration.
     */
    public void train(double learningRate, double target) {
        // calculate output errors
        nodeErrors[layerNodes.length - 1][0] = getOutputError(nodeOuts[layerNodes.length - 1][0],
                nodeNetInputs[layerNodes.length - 1][0], target);
        // correct output weights
        for(int neurIn = 0; neurIn < layerNodes[layerNodes.length - 2]; neurIn++) {
            // Each output weight gains rate times output delta times the feeding node's output; a
            // rate of 0.1, a delta of 0.096 and an input of 0.5 add 0.0048.
            synWeightsDiff[layerNodes.length - 2][0][neurIn] += learningRate * nodeErrors[layerNodes.length - 1][0] * nodeOuts[layerNodes.length - 2][neurIn];
        }
        // The diff is subtracted because the bias enters the sum with a minus sign.
        nodeBiasDiff[layerNodes.length - 1][0] -= learningRate * nodeErrors[layerNodes.length - 1][0];
        // backpropogate
        for(int lay = layerNodes.length - 2; lay > 0; lay--) {
            // Runs from the last hidden layer back to layer 1, since the input layer has no error.
            // Output errors other than index 0 are never written by this class, so they stay at
            // zero.
            double[] nextErrors = nodeErrors[lay + 1];
            double[] curErrors = nodeErrors[lay];
            double[] curOuts = nodeOuts[lay];
            double[] curNetInputs = nodeNetInputs[lay];
            double[] prevOuts = nodeOuts[lay - 1];
            int prevLen = layerNodes[lay - 1];
            for(int neur = 0; neur < curOuts.length; neur++) {
                double errSum = 0;
                // The row of synWeightsT holds the weights leaving this node. It is correct only
                // while resetNetwork, finalizeIteration or copyWeightsFrom keep it equal to
                // synWeights.
                double[] wT = synWeightsT[lay][neur];
                for(int neurOut = 0; neurOut < nextErrors.length; neurOut++) {
                    errSum += nextErrors[neurOut] * wT[neurOut];
                }
                curErrors[neur] = getHiddenError(curOuts[neur], curNetInputs[neur],errSum);
                double scaledErr = learningRate * curErrors[neur];
                double[] wDiff = synWeightsDiff[lay - 1][neur];
                for(int neurIn = 0; neurIn < prevLen; neurIn++) {
                    wDiff[neurIn] += scaledErr * prevOuts[neurIn];
                }
                nodeBiasDiff[lay][neur] -= scaledErr;
            }
        }
    }
    /**
     * Applies the batch as w + diff/numPatterns + momentums[lay] * (w - prev), stores the old w as
     * prev, clears the diff and updates the transpose. numPatterns must be positive, and momentums
     * is indexed by destination layer, so it needs at least layerNodes.length entries (index 0 is
     * unused). Example: w 0.5, prev 0.4, diff 0.3, three patterns and momentum 0.9 give 0.5 + 0.1
     * + 0.09 = 0.69.
     */
    public void finalizeIteration(int numPatterns, double[] momentums) {
        for(int lay = 1; lay < layerNodes.length; lay++) {
            for(int neur = 0; neur < nodeOuts[lay].length; neur++) {
                for(int neurIn = 0; neurIn < nodeOuts[lay-1].length; neurIn++) {
                    double weight = synWeights[lay - 1][neur][neurIn];
                    double newWeight = weight +
                            synWeightsDiff[lay - 1][neur][neurIn] / numPatterns +
                            momentums[lay] * (weight - synPrevWeights[lay - 1][neur][neurIn]);
                    synWeights[lay - 1][neur][neurIn] = newWeight;
                    synWeightsT[lay - 1][neurIn][neur] = newWeight;
                    synPrevWeights[lay - 1][neur][neurIn] = weight;
                    synWeightsDiff[lay - 1][neur][neurIn] = 0;
                }
                // Biases follow the same rule with the same layer's momentum.
                double threshold = nodeBias[lay][neur];
                nodeBias[lay][neur] = nodeBias[lay][neur] +
                        nodeBiasDiff[lay][neur] / numPatterns +
                        momentums[lay] * (threshold - nodePrevBias[lay][neur]);
                nodePrevBias[lay][neur] = threshold;
                nodeBiasDiff[lay][neur] = 0;
            }
        }
    }

    /**
     * With true, copies the basis network's arrays and sets prev equal to the current values, so
     * the first momentum term is zero and the diffs are cleared. With false, biases are zeroed and
     * weights are drawn fresh. Null checks let inference-only instances reset too.
     */
    public void resetNetwork(boolean useBasisNN) {
        if (useBasisNN) {
            double[][] srcBias = basisNN.getArrayBias();
            double[][][] srcWeights = basisNN.getArrayWeights();
            for(int lay = 0; lay < layerNodes.length; lay++) {
                System.arraycopy(srcBias[lay], 0, nodeBias[lay], 0, nodeBias[lay].length);
                if (nodePrevBias != null) {
                    System.arraycopy(srcBias[lay], 0, nodePrevBias[lay], 0, nodePrevBias[lay].length);
                    Arrays.fill(nodeBiasDiff[lay], 0);
                }
                if (lay < layerNodes.length - 1) {
                    for(int toNeur = 0; toNeur < synWeights[lay].length; toNeur++) {
                        System.arraycopy(srcWeights[lay][toNeur], 0, synWeights[lay][toNeur], 0, synWeights[lay][toNeur].length);
                        if (synPrevWeights != null) {
                            System.arraycopy(srcWeights[lay][toNeur], 0, synPrevWeights[lay][toNeur], 0, synPrevWeights[lay][toNeur].length);
                            Arrays.fill(synWeightsDiff[lay][toNeur], 0);
                        }
                    }
                    // The transpose is rebuilt by swapping the source's indices.
                    if (synWeightsT != null) {
                        for(int fromNeur = 0; fromNeur < synWeightsT[lay].length; fromNeur++) {
                            for(int toNeur = 0; toNeur < synWeightsT[lay][fromNeur].length; toNeur++) {
                                synWeightsT[lay][fromNeur][toNeur] = srcWeights[lay][toNeur][fromNeur];
                            }
                        }
                    }
                }
            }
        } else {
            for(int lay = 0; lay < layerNodes.length; lay++) {
                Arrays.fill(nodeBias[lay], 0);
                if (nodePrevBias != null) {
                    Arrays.fill(nodePrevBias[lay], 0);
                    Arrays.fill(nodeBiasDiff[lay], 0);
                }
                if (lay < layerNodes.length - 1) {
                    // The range comes from the fan-in and fan-out of this pair of layers. Each
                    // drawn value goes to all three copies, so momentum starts at zero.
                    double norm = Layer.getInitializationRange(layerNodes[lay], layerNodes[lay + 1], initializationType);
                    for(int toNeur = 0; toNeur < layerNodes[lay + 1]; toNeur++) {
                        for(int fromNeur = 0; fromNeur < layerNodes[lay]; fromNeur++) {
                            double randVal = Layer.getInitializationValue(norm, initializationType, rand);
                            synWeights[lay][toNeur][fromNeur] = randVal;
                            if (synWeightsT != null)
                                synWeightsT[lay][fromNeur][toNeur] = randVal;
                            if (synPrevWeights != null) {
                                synPrevWeights[lay][toNeur][fromNeur] = randVal;
                                synWeightsDiff[lay][toNeur][fromNeur] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    public NeuralNetwork getBasisNN() {
        return basisNN;
    }
    /**
     * Getters return the internal arrays themselves, so writing into a returned array changes this
     * network's state.
     */
    public double[][] getNodeOuts() {
        return nodeOuts;
    }
    public void setNodeOuts(double[][] nodeOuts) {
        this.nodeOuts = nodeOuts;
    }
    public double[][] getNodeErrors() {
        return nodeErrors;
    }
    public void setNodeErrors(double[][] nodeErrors) {
        this.nodeErrors = nodeErrors;
    }
    /**
     * The "Thresh" accessors read and replace the bias arrays.
     */
    public double[][] getNodeThresh() {
        return nodeBias;
    }
    public void setNodeThresh(double[][] nodeThresh) {
        this.nodeBias = nodeThresh;
    }
    public double[][] getNodePrevThresh() {
        return nodePrevBias;
    }
    public void setNodePrevThresh(double[][] nodePrevThresh) { this.nodePrevBias = nodePrevThresh; }
    public double[][] getNodeThreshDiffs() {
        return nodeBiasDiff;
    }
    public void setNodeThreshDiffs(double[][] nodeThreshDiffs) {
        this.nodeBiasDiff = nodeThreshDiffs;
    }
    public double[][][] getSynWeights() {
        return synWeights;
    }
    /**
     * Replacing the weights leaves synWeightsT unchanged. train reads the transpose, so the two
     * differ until finalizeIteration or resetNetwork writes it.
     */
    public void setSynWeights(double[][][] synWeights) {
        this.synWeights = synWeights;
    }
    public double[][][] getSynPrevWeights() {
        return synPrevWeights;
    }
    public void setSynPrevWeights(double[][][] synPrevWeights) {
        this.synPrevWeights = synPrevWeights;
    }
    public double[][][] getSynWeightDiffs() {
        return synWeightsDiff;
    }
    public void setSynWeightDiffs(double[][][] synWeightDiffs) {
        this.synWeightsDiff = synWeightDiffs;
    }
    public int[] getLayerNodes() {
        return layerNodes;
    }
    /**
     * Loops take their bounds from layerNodes, so a replacement must match the shapes allocated at
     * construction.
     */
    public void setLayerNodes(int[] layerNodes) {
        this.layerNodes = layerNodes;
    }

    /**
     * Returns the whole output layer, although feedForward fills only entry 0.
     */
    public double[] getOutputs() {
        return nodeOuts[layerNodes.length - 1];
    }

    public char getHiddenAct() {
        return hiddenAct;
    }
    public char getOutputAct() {
        return outputAct;
    }

    /**
     * Copies biases, weights and, when this instance trains, the source's transpose, so the source
     * then needs training arrays too. Loop sizes come from this instance. Prev and diff arrays are
     * left as they were, so the next finalizeIteration applies momentum against the earlier prev
     * values.
     */
    public void copyWeightsFrom(NNArrayForm source) {
        for(int lay = 0; lay < layerNodes.length; lay++) {
            System.arraycopy(source.nodeBias[lay], 0, nodeBias[lay], 0, nodeBias[lay].length);
            if (lay < layerNodes.length - 1) {
                for(int toNeur = 0; toNeur < synWeights[lay].length; toNeur++) {
                    System.arraycopy(source.synWeights[lay][toNeur], 0, synWeights[lay][toNeur], 0, synWeights[lay][toNeur].length);
                }
                if (synWeightsT != null) {
                    for(int fromNeur = 0; fromNeur < synWeightsT[lay].length; fromNeur++) {
                        System.arraycopy(source.synWeightsT[lay][fromNeur], 0, synWeightsT[lay][fromNeur], 0, synWeightsT[lay][fromNeur].length);
                    }
                }
            }
        }
    }
}
