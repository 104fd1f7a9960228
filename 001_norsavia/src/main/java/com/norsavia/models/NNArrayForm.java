/*
 * Trains and runs a feed-forward network with a single output neuron, holding every layer's
 * outputs, errors, biases and weights in plain arrays copied from a NeuralNetwork object. The
 * constructor only sizes the arrays, so resetNetwork must run first to load or randomize
 * parameters and set every dropout mask to 1. A training pass per pattern is feedForward followed
 * by train, which adds weight and bias changes into the diff arrays. finalizeIteration then
 * applies the averaged changes with momentum and clears the diffs. copyToObjectNN writes the array
 * state back into the object network.
 */
package com.norsavia.models;

import com.norsavia.models.neuralnet.Layer;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetwork;
import com.norsavia.models.neuralnet.Neuron;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.Randomizer;

import java.util.Arrays;

/**
 * Weights are indexed [layer][receiving neuron][sending neuron], so synWeights[k] links layer k to
 * layer k+1.
 */
public class NNArrayForm {
    private final NeuralNetwork basisNN;
    private final ModelConfig modelConfig;
    private double[][] nodeOuts;
    private double[][] nodeErrors;
    private double[][] nodeBias;
    private double[][] nodePrevBias;
    private double[][] nodeBiasDiff;
    /**
     * Per-neuron mask of 0 or 1. It is zero-filled at construction, so feedForward before
     * resetNetwork or resetDropout would skip every weighted sum.
     */
    private final int[][] dropout;
    /**
     * Package-visible switch that turns on logging in finalizeIteration, copyToObjectNN and
     * resetNetwork.
     */
    boolean log = false;
    private double[][][] synWeights;
    private double[][][] synPrevWeights;
    private double[][][] synWeightsDiff;
    private int[] layerNodes;
    private final char hiddenAct;
    private final char outputAct;
    private final int initializationType = 1;
    /**
     * Overwritten in the constructor by the value in Neuron, so 0.01 holds only until construction
     * ends.
     */
    private double reluAlpha = 0.01;
    /**
     * Static, so every instance draws dropout masks and initial weights from the same generator.
     */
    private static Randomizer rand = new Randomizer();

    /**
     * Builds a shape summary: both activation codes, each layer's size, then for each weight layer
     * the row lengths. For layers 3,4,1 that gives "nodeOuts: 3 4 1" and rows "3 3 3 3" and "4".
     */
    public String simpleString() {

        String val = "";
        val += "act funcs: " + this.hiddenAct + " " + this.outputAct;
        val += "\nnodeOuts: ";
        for (int i  = 0; i < this.nodeOuts.length; i++) {
            val += this.nodeOuts[i].length + " ";
        }
        for (int i  = 0; i < this.synWeights.length; i++) {
            val += "\nsyn: ";
            for (int j  = 0; j < this.synWeights[i].length; j++) {
                val += this.synWeights[i][j].length + " ";
            }
        }
        return val;
    }


    /**
     * Needs at least two layers, because the hidden activation is read from index 1. With exactly
     * two layers, index 1 is the output layer, so both codes come from it.
     */
    public NNArrayForm(NeuralNetwork nnIn, ModelConfig modelConfigIn) {
        this.basisNN = nnIn;
        modelConfig = modelConfigIn;
        // A copy is kept, so later changes to the source network's array do not resize the loops
        // here.
        this.layerNodes = new int[nnIn.getLayerNodes().length];
        System.arraycopy(nnIn.getLayerNodes(), 0, this.layerNodes, 0, layerNodes.length);
        this.hiddenAct = nnIn.getActFuncs()[1];
        this.outputAct = nnIn.getActFuncs()[layerNodes.length-1];
        reluAlpha = Neuron.reluAlpha;
        nodeOuts = new double[layerNodes.length][];
        nodeErrors = new double[layerNodes.length][];
        nodeBias = new double[layerNodes.length][];
        nodePrevBias = new double[layerNodes.length][];
        nodeBiasDiff = new double[layerNodes.length][];
        dropout = new int[layerNodes.length][];

        // One weight layer fewer than node layers, since each one joins a pair of neighbouring
        // layers.
        synWeights = new double[layerNodes.length - 1][][];
        synPrevWeights = new double[layerNodes.length - 1][][];
        synWeightsDiff = new double[layerNodes.length - 1][][];

        for (int lay = 0; lay < layerNodes.length; lay++) {
            nodeOuts[lay] = new double[layerNodes[lay]];
            nodeBias[lay] = new double[layerNodes[lay]];
            nodePrevBias[lay] = new double[layerNodes[lay]];
            nodeErrors[lay] = new double[layerNodes[lay]];
            nodeBiasDiff[lay] = new double[layerNodes[lay]];
            dropout[lay] = new int[layerNodes[lay]];

            if (lay < layerNodes.length - 1) {
                synWeights[lay] = new double[layerNodes[lay+1]][layerNodes[lay]];
                synPrevWeights[lay] = new double[layerNodes[lay+1]][layerNodes[lay]];
                synWeightsDiff[lay] = new double[layerNodes[lay+1]][layerNodes[lay]];
            }
        }
    }

    /**
     * One activation code is shared by all hidden layers. 't' is 2/(1+e^-x) - 1, with range (-1,
     * 1) and 0 at x = 0. 'G' peaks at 1 when x = 0, and 'S' is x/(1+|x|). An unknown code is
     * logged and the value passes through unchanged.
     */
    private double getHiddenOutput(double val) {
        switch (this.hiddenAct) {
            case 'g':
                return 1.0/(1.0 + Math.exp(-val));
            case 't':
                return (2.0/(1.0+Math.exp(-val)) - 1);
            case 'l':
                return val;
            case 'G':
                return Math.exp(-(val * val));
            case 'S':
                return val / (1 + Math.abs(val));
            case 'R':
                if (val < 0) {
                    return val * reluAlpha;
                }
                return val;

        }
        GriffinLogger.info("activation function not found '" + this.hiddenAct + "'");
        return val;
    }



    /**
     * Same formulas as getHiddenOutput, keyed on the output layer's code.
     */
    private double getOutputOutput(double val) {
        switch (this.outputAct) {
            case 'g':
                return 1.0/(1.0 + Math.exp(-val));
            case 't':
                return (2/(1+Math.exp(-val)) - 1);
            case 'l':
                return val;
            case 'G':
                return Math.exp(-(val * val));
            case 'S':
                return val / (1 + Math.abs(val));
            case 'R':
                if (val < 0) {
                    return val * reluAlpha;
                }
                return val;
        }
        GriffinLogger.info("activation function not found '" + this.outputAct + "'");
        return val;
    }
    /**
     * Runs each row through feedForward and keeps only neuron 0 of the last layer, so one value is
     * returned per input row.
     */
    public double[] getOutputs(double[][] inputs, boolean training) {
        double[] outputs = new double[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            feedForward(inputs[i], training);
            outputs[i] = nodeOuts[layerNodes.length - 1][0];
        }
        return outputs;
    }

    /**
     * Turns an error summed back from the next layer into this neuron's delta by multiplying by
     * the activation derivative, written in terms of the stored output. For 'g' with output 0.5,
     * the factor is 0.25.
     */
    private double getHiddenError(double output, double val) {
        switch (hiddenAct) {
            case 'g':
                return val * (output * (1 - output));
            case 't':
                return val * (1 - output*output)/2;
            case 'l':
                return val;
            case 'G':
                return val * (-2 * output * Math.exp(-(output * output)));
            case 'S':
                double denum = 1 + Math.abs(output);
                return val * (1 / (denum * denum));
            case 'R':
                if (output < 0) {
                    return val * reluAlpha;
                }
                return val;
        }
        return val;
    }

    /**
     * val is the target. The delta is (target - output) times the derivative. For 'g' with output
     * 0.8 and target 1: 0.2 * 0.8 * 0.2 = 0.032.
     */
    private double getOutputError(double output, double val) {
        double error = val - output;
        switch(outputAct) {
            case 'g':
                return error * (output * (1 - output));
            case 't':
                return error * (1 - output*output)/2;
            case 'l':
                return error;
            case 'G':
                return error * (-2 * output * Math.exp(-(output * output)));
            case 'S':
                double denum = 1 + Math.abs(output);
                return error  / (denum * denum);
            case 'R':
                if (output < 0) {
                    return error * reluAlpha;
                }
                return error;
        }

        return error;
    }

    /**
     * Fills nodeOuts layer by layer. Each neuron applies its activation to the masked weighted sum
     * minus its bias. Only neuron 0 of the output layer is computed. The log parameter hides the
     * field of the same name.
     */
    public void feedForward(double[] inputs, boolean training, boolean log) {
        // The caller's array is used directly unless the input dropout mask below is applied; the
        // mask zeroes entries of a copy, so the caller's inputs stay as they were.
        nodeOuts[0] = inputs;
        if (training && modelConfig.isUseDropout()) {
            nodeOuts[0] = inputs.clone();
            for (int i = 0; i < layerNodes[0]; i++) {
                nodeOuts[0][i] *= dropout[0][i];
            }
        }

        // The scale is 1 in training. Outside training with dropout on, it becomes the keep
        // fraction, so hidden dropout of 20 gives 0.8. This stands in for the masks that were
        // applied during training.
        double dropoutFactor = 1;
        for (int lay = 1; lay < nodeOuts.length - 1; lay++) {

            // Layer 1 is fed by the input layer, so it uses the input dropout rate. Deeper layers
            // use the hidden rate.
            if (modelConfig.isUseDropout() && !training)  {
                if (lay == 1) {
                    dropoutFactor = 1 - modelConfig.getInputDropout() / 100.0;
                }
                else {
                    dropoutFactor = 1 - modelConfig.getHiddenDropout() / 100.0;
                }
            }
            for (int neur = 0; neur < nodeOuts[lay].length; neur++) {
                nodeOuts[lay][neur] = 0;
                // A dropped neuron skips the weighted sum, but it still passes 0 - bias through
                // the activation below, so its output is not necessarily zero. The next layer
                // multiplies each incoming output by its mask, so that output is not passed on.
                if (dropout[lay][neur] > 0) {
                    for (int neurIn = 0; neurIn < nodeOuts[lay-1].length; neurIn++) {
                        if (log) {
                            GriffinLogger.info(nodeOuts[lay][neur] + " + " + nodeOuts[lay - 1][neurIn] + "*" + synWeights[lay - 1][neur][neurIn] + "[" + dropoutFactor + ", " + dropout[lay - 1][neurIn] + "]");
                        }
                        // Multiplying by the sender's mask removes inputs and hidden neurons that
                        // were dropped. This holds for the input layer too, even though
                        // nodeOuts[0] has already been zeroed.
                        nodeOuts[lay][neur] += nodeOuts[lay-1][neurIn] * synWeights[lay-1][neur][neurIn] * dropoutFactor * dropout[lay - 1][neurIn];
                    }
                    if (log) {
                        GriffinLogger.info(nodeOuts[lay][neur] + " - " + nodeBias[lay][neur] + " = " + (nodeOuts[lay][neur] - nodeBias[lay][neur]));
                        GriffinLogger.info("activation " + hiddenAct + " -> " + getHiddenOutput(nodeOuts[lay][neur] - nodeBias[lay][neur]));
                    }
                }
                else {
                    if (log) {
                        GriffinLogger.info("dropped out");
                    }
                }
                nodeOuts[lay][neur] = getHiddenOutput(nodeOuts[lay][neur] - nodeBias[lay][neur]);
            }
        }

        // The output layer keeps whatever scale the last hidden-layer pass set. With a single
        // hidden layer, that is the input dropout rate.
        int outLay = layerNodes.length - 1;
        nodeOuts[outLay][0] = 0;
        for (int neurIn = 0; neurIn < nodeOuts[outLay - 1].length; neurIn++) {
            if (log) {
                GriffinLogger.info(nodeOuts[outLay][0] + " + " + nodeOuts[outLay - 1][neurIn] + "*" + synWeights[outLay - 1][0][neurIn] + "[" + dropoutFactor + ", " + dropout[outLay - 1][neurIn] + "]");
            }
            nodeOuts[outLay][0] += nodeOuts[outLay - 1][neurIn] * synWeights[outLay - 1][0][neurIn] * dropoutFactor * dropout[outLay - 1][neurIn];
        }
        if (log) {
            GriffinLogger.info(nodeOuts[outLay][0] + " - " + nodeBias[outLay][0] + " = " + (nodeOuts[outLay][0] - nodeBias[outLay][0]));
            GriffinLogger.info("activation " + hiddenAct + " -> " + getOutputOutput(nodeOuts[outLay][0] - nodeBias[outLay][0]));
        }
        nodeOuts[outLay][0] = getOutputOutput(nodeOuts[outLay][0] - nodeBias[outLay][0]);


    }

    public void feedForward(double[] inputs, boolean training) {
        this.feedForward(inputs, training, false);
    }

    /**
     * Must follow feedForward on the same pattern, because it reads the outputs stored in
     * nodeOuts. Changes are added into the diff arrays and are not applied until
     * finalizeIteration.
     */
    public void train(double learningRate, double target) {
        //get error val for output
        this.nodeErrors[layerNodes.length - 1][0] = this.getOutputError(this.nodeOuts[layerNodes.length - 1][0], target);
        //output layer update
        for (int neurIn = 0; neurIn < layerNodes[layerNodes.length - 2]; neurIn++) {
            // Updates only weights whose sending neuron is kept. The change is learning rate times
            // output delta times sender output.
            if (dropout[layerNodes.length-2][neurIn] > 0) {
                this.synWeightsDiff[layerNodes.length - 2][0][neurIn] += learningRate * nodeErrors[layerNodes.length - 1][0] * nodeOuts[layerNodes.length - 2][neurIn];
            }
        }
        // Subtracted because the bias is subtracted from the weighted sum in feedForward, so
        // raising the net input means lowering the bias.
        nodeBiasDiff[this.layerNodes.length-1][0] -= learningRate * nodeErrors[layerNodes.length - 1][0];
        //backpropigate errors
        for (int lay = this.layerNodes.length - 2; lay > 0; lay--) {
            // Dropped neurons keep their previous error value and get no weight or bias changes
            // for this pattern.
            for (int neur = 0; neur < this.nodeOuts[lay].length; neur++) {
                if (dropout[lay][neur] > 0) {
                    this.nodeErrors[lay][neur] = 0;
                    for (int neurOut = 0; neurOut < layerNodes[lay + 1]; neurOut++) {
                        // Each receiving neuron's delta is weighted by the link and by its mask.
                        // The output layer's mask is set to 1 only by resetDropout.
                        this.nodeErrors[lay][neur] += this.nodeErrors[lay + 1][neurOut] * this.synWeights[lay][neurOut][neur] * dropout[lay+1][neurOut];
                    }
                    // The derivative uses this neuron's stored output, so hidden deltas depend on
                    // the feedForward that ran just before.
                    this.nodeErrors[lay][neur] = this.getHiddenError(this.nodeOuts[lay][neur], this.nodeErrors[lay][neur]);

                    for (int neurIn = 0; neurIn < layerNodes[lay - 1]; neurIn++) {
                        // The sender's mask keeps dropped senders from gaining weight changes for
                        // this pattern.
                        this.synWeightsDiff[lay - 1][neur][neurIn] += learningRate * nodeErrors[lay][neur] * nodeOuts[lay - 1][neurIn] * dropout[lay - 1][neurIn];
                    }
                    nodeBiasDiff[lay][neur] -= learningRate * nodeErrors[lay][neur];
                }
            }
        }
    }

    /**
     * momentums is indexed by receiving layer from 1 up to layerNodes.length - 1, so it needs at
     * least layerNodes.length entries. numPatterns should be the number of train calls since the
     * diffs were last cleared, so that the summed change is averaged.
     */
    public void finalizeIteration(int numPatterns, double[] momentums) {
        for (int lay = 1; lay < this.layerNodes.length; lay++) {
            for (int neur = 0; neur < this.nodeOuts[lay].length; neur++) {
                for (int neurIn = 0; neurIn < this.nodeOuts[lay - 1].length; neurIn++) {
                    double weight = this.synWeights[lay - 1][neur][neurIn];
                    // New weight = weight + diff/numPatterns + momentum * (weight - previous). For
                    // example, diff 0.5 over 10 patterns, momentum 0.9, weight 1.0 and previous
                    // 0.98 give 1.0 + 0.05 + 0.018 = 1.068.
                    this.synWeights[lay - 1][neur][neurIn] += this.synWeightsDiff[lay - 1][neur][neurIn] /numPatterns + momentums[lay] * (weight - this.synPrevWeights[lay - 1][neur][neurIn]);
                    // The pre-update value must be saved as the previous weight after it is used,
                    // so the next momentum term sees this step's change.
                    this.synPrevWeights[lay - 1][neur][neurIn] = weight;
                    this.synWeightsDiff[lay - 1][neur][neurIn] = 0;
                }
                // Biases follow the same averaged-plus-momentum rule as the weights, using their
                // own previous values.
                double threshold = this.nodeBias[lay][neur];
                this.nodeBias[lay][neur] += this.nodeBiasDiff[lay][neur] /numPatterns + momentums[lay] * (threshold - this.nodePrevBias[lay][neur]);
                this.nodePrevBias[lay][neur] = threshold;
                this.nodeBiasDiff[lay][neur] = 0;
            }
        }

        if (log) {
            GriffinLogger.info("finalize iteration");
            for (int lay = 0; lay < this.layerNodes.length; lay++) {
                GriffinLogger.info("biases: " + Arrays.toString(this.nodeBias[lay]));
                if (lay < this.layerNodes.length - 1) {
                    for (int nodeOut = 0; nodeOut < this.layerNodes[lay + 1]; nodeOut++) {
                        GriffinLogger.info("weights: " + Arrays.toString(this.synWeights[lay][nodeOut]));
                    }
                }
            }
        }
    }
    /**
     * Draws fresh masks for inputs and hidden layers. The config rates are percents, so input
     * dropout of 20 zeroes each input with probability 0.2. The output layer's mask is left as it
     * is. Nothing changes when dropout is off.
     */
    public void applyDropout() {
        if (modelConfig.isUseDropout()) {
            double dropoutProb = modelConfig.getInputDropout()/ 100.0;
            for (int i = 0; i < layerNodes[0]; i++) {
                if (rand.nextDouble() < dropoutProb) {
                    dropout[0][i] = 0;
                }
                else {
                    dropout[0][i] = 1;
                }
            }

            dropoutProb = modelConfig.getHiddenDropout()/ 100.0;
            // Only layers 1 to length-2 are hidden. Both the input and the output layer are
            // skipped here.
            for (int i = 1; i < layerNodes.length - 1; i++) {
                for (int j = 0; j < layerNodes[i]; j++) {
                    if (rand.nextDouble() < dropoutProb) {
                        dropout[i][j] = 0;
                    }
                    else {
                        dropout[i][j] = 1;
                    }
                }
            }
        }
    }

    /**
     * Copies outputs, errors, biases and previous biases into the matching Neuron objects. Each
     * outgoing synapse then takes its weight from the receiving neuron's row.
     */
    public void copyToObjectNN() {

        for (int lay = 0; lay < basisNN.getLayers().length; lay++) {
            for (int neur = 0; neur < basisNN.getLayers()[lay].getNeurons().length; neur++) {
                basisNN.getLayers()[lay].getNeurons()[neur].setOutput(nodeOuts[lay][neur]);
                basisNN.getLayers()[lay].getNeurons()[neur].setError(nodeErrors[lay][neur]);
                basisNN.getLayers()[lay].getNeurons()[neur].setBias(nodeBias[lay][neur]);
                basisNN.getLayers()[lay].getNeurons()[neur].setPreviousThreshold(nodePrevBias[lay][neur]);

                if (lay < basisNN.getLayers().length - 1) {
                    for (int  syn = 0; syn < basisNN.getLayers()[lay].getNeurons()[neur].getSynapsesOut().length; syn++) {
                        // Outgoing synapse index syn is the receiving neuron, so the value comes
                        // from synWeights[lay][syn][neur] rather than [neur][syn].
                        basisNN.getLayers()[lay].getNeurons()[neur].getSynapsesOut()[syn].setWeight(synWeights[lay][syn][neur]);
                        basisNN.getLayers()[lay].getNeurons()[neur].getSynapsesOut()[syn].setPreviousWeight(synPrevWeights[lay][syn][neur]);
                    }
                }
            }
        }
        if (log) {
            for (int lay = 0; lay < this.layerNodes.length; lay++) {
                for (int neur = 0; neur < this.layerNodes[lay]; neur++) {
                    GriffinLogger.info("activation " + basisNN.getLayers()[lay].getNeurons(neur).getActivationFunction());
                }
            }
        }
    }

    // loads biases and weights from the basis network, or re-initializes them randomly
    public void resetNetwork(boolean useBasisNN) {
        // Reads each bias from the basis network, and each weight from the receiving neuron's
        // incoming synapse at the sender's index. The previous values are set equal to these, so
        // the first momentum term is zero.
        if (useBasisNN) {
            for (int lay = 0; lay < layerNodes.length; lay++) {
                for (int neur = 0; neur < basisNN.getLayers()[lay].getNeurons().length; neur++) {
                    this.nodeBias[lay][neur] = basisNN.getLayers()[lay].getNeurons()[neur].getBias();
                    this.nodePrevBias[lay][neur] = nodeBias[lay][neur];
                }
                if (lay < layerNodes.length - 1) {
                    // The weight diffs for this layer are replaced with fresh zero arrays sized
                    // from the basis network. The bias diffs are not touched.
                    this.synWeightsDiff[lay] = new double[basisNN.getLayers()[lay+1].getNeurons().length][basisNN.getLayers()[lay].getNeurons().length];
                    for (int toNeur = 0; toNeur < basisNN.getLayers()[lay + 1].getNeurons().length; toNeur++) {
                        for (int fromNeur = 0; fromNeur < basisNN.getLayers()[lay].getNeurons().length; fromNeur++) {
                            this.synWeights[lay][toNeur][fromNeur] = basisNN.getLayers()[lay + 1].getNeurons()[toNeur].getSynapsesIn()[fromNeur].getWeight();
                            this.synPrevWeights[lay][toNeur][fromNeur] = synWeights[lay][toNeur][fromNeur];
                            if (log) {
                                GriffinLogger.info("layer " + lay + " from " + fromNeur + " to " + toNeur + " = " + synWeights[lay][toNeur][fromNeur]);
                            }
                        }
                    }
                }
            }
        }
        else {
            for (int lay = 0; lay < layerNodes.length; lay++) {
                for (int neur = 0; neur < layerNodes[lay]; neur++) {
                    this.nodeBias[lay][neur] = 0;
                    this.nodePrevBias[lay][neur] = 0;
                }
                if (lay < layerNodes.length - 1) {
                    // The range depends on the sizes of the two layers being linked and on the
                    // fixed initialization type. Weight and previous weight share one draw, so the
                    // first momentum term is zero.
                    double norm = Layer.getInitializationRange(layerNodes[lay], layerNodes[lay+1], initializationType);
                    for (int toNeur = 0; toNeur < layerNodes[lay + 1]; toNeur++) {
                        for (int fromNeur = 0; fromNeur < layerNodes[lay]; fromNeur++) {
                            double randVal = Layer.getInitializationValue(norm, initializationType, rand);
                            this.synWeights[lay][toNeur][fromNeur] = randVal;
                            this.synPrevWeights[lay][toNeur][fromNeur] = randVal;
                        }
                    }
                }
            }
        }
        // Every mask goes back to 1, so the output layer mask and all others pass values through
        // unchanged until applyDropout runs.
        resetDropout();
    }

    public void resetDropout() {
        for (int i = 0; i < layerNodes.length; i++) {
            for (int j = 0; j < layerNodes[i]; j++) {
                dropout[i][j] = 1;
            }
        }
    }

    public NeuralNetwork getBasisNN() {
        return basisNN;
    }

    /**
     * Returns the live arrays rather than copies, so changes made by a caller alter this network's
     * state directly.
     */
    public double[][] getNodeOuts() {
        return nodeOuts;
    }

    /**
     * The setters swap in arrays without checking their shapes. The loops still follow layerNodes,
     * so replacement arrays must match those sizes.
     */
    public void setNodeOuts(double[][] nodeOuts) {
        this.nodeOuts = nodeOuts;
    }

    public double[][] getNodeErrors() {
        return nodeErrors;
    }

    public void setNodeErrors(double[][] nodeErrors) {
        this.nodeErrors = nodeErrors;
    }

    public double[][] getNodeThresh() {
        return nodeBias;
    }

    public void setNodeThresh(double[][] nodeThresh) {
        this.nodeBias = nodeThresh;
    }

    public double[][] getNodePrevThresh() {
        return nodePrevBias;
    }

    public void setNodePrevThresh(double[][] nodePrevThresh) {
        this.nodePrevBias = nodePrevThresh;
    }

    public double[][] getNodeThreshDiffs() {
        return nodeBiasDiff;
    }

    public void setNodeThreshDiffs(double[][] nodeThreshDiffs) {
        this.nodeBiasDiff = nodeThreshDiffs;
    }

    public double[][][] getSynWeights() {
        return synWeights;
    }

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
     * Changing the layer sizes does not resize any of the other arrays. Only values consistent
     * with the existing shapes keep the loops in bounds.
     */
    public void setLayerNodes(int[] layerNodes) {
        this.layerNodes = layerNodes;
    }

    /**
     * Returns the whole output layer array. Only index 0 is written by feedForward.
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
}
