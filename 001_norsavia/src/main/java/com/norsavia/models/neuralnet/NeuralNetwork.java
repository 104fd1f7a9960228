/*
 * Holds a feed-forward network whose parameters live in per-layer arrays, optionally widening each
 * raw input into several functional-link terms before the first layer. Training in train builds a
 * separate NNArrayForm and runs shuffled mini-batch or full-pass iterations on pre-expanded
 * inputs. It samples train and test error to decide auto-stop, then deep-copies the form's biases
 * and weights into arrayBias and arrayWeights. Output and GetAverageNetworkError use a per-thread
 * NNArrayForm loaded from those arrays, which is rebuilt whenever invalidateInferenceCache bumps a
 * shared generation counter. On deserialization, readResolve recreates transient state and, for
 * instances saved as Layer/Neuron/Synapse objects, rewires that graph and migrates it into the
 * array form.
 */
package com.norsavia.models.neuralnet;

import com.norsavia.common.Pattern;
import com.norsavia.common.PatternSet;
import com.norsavia.models.TrainingRunInfo;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.Randomizer;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serializable; every transient field is rebuilt in readResolve, because deserialization runs
 * neither this class's constructors nor its field initializers.
 */
public class NeuralNetwork implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Seeded from the wall clock, so batch shuffles differ between runs; read only by
     * shuffleIndices.
     */
    private transient Randomizer randomizer = new Randomizer(new Date().getTime());
    /**
     * Bumped by invalidateInferenceCache; a thread whose last seen value differs from it rebuilds
     * its inference form on its next lookup.
     */
    private transient AtomicLong inferenceWeightsGeneration = new AtomicLong(0);
    /**
     * Per-thread one-element holder of the generation this thread last loaded; it starts at -1,
     * below any value the counter can hold.
     */
    private transient ThreadLocal<long[]> tlLastSeenInferenceGeneration 
        = ThreadLocal.withInitial(() -> new long[]{ -1 });
    /**
     * Per-thread inference form, so each thread feeds forward through its own form and buffers.
     */
    private transient ThreadLocal<NNArrayForm> tlInferenceForm = new ThreadLocal<>();
    /**
     * Set only by readResolve when a graph-form instance was migrated; being transient, it
     * describes this in-memory instance, not the stored data.
     */
    private transient boolean deserializedFromObjectGraph = false;
    
    /**
     * Leaves every parameter array null; copyOf uses this constructor and fills the fields itself.
     */
    public NeuralNetwork() {
        randomizer = new Randomizer(new Date().getTime());
        stopTraining = false;
    }
    
    // Handles both regular and functional-link neural networks

    // Available neural net types
    public static final int REGULAR_NEURAL_NETWORK = 0;
    /**
     * Type codes index NUM_FUNCTIONAL_NODES_PER_INPUT and NETWORK_TYPE_STRINGS, so they must stay
     * 0 to 3 in this order.
     */
    public static final int TRIGONOMETRIC_FUNCTIONAL_LINK_NEURAL_NETWORK = 1;
    public static final int EXP_FUNCTIONAL_LINK_NEURAL_NETWORK = 2;
    public static final int CHEBYSHEV_FUNCTIONAL_LINK_NEURAL_NETWORK = 3;

    /**
     * Indexed by type code; entry 0 reads "None" for the regular network.
     */
    public static final String[] NETWORK_TYPE_STRINGS = {"None", "Trigonometric Functional Link",
                                                          "Exponential Functional Link", "Chebyshev Functional Link"};

    // number of expanded input nodes per raw input, indexed by network type
    public static int[] NUM_FUNCTIONAL_NODES_PER_INPUT = {1, 5, 4, 4};

    /**
     * Node count per layer, input first; entry 0 already includes the functional-link expansion,
     * e.g. 3 raw inputs in a trigonometric net are stored as 15.
     */
    private int[] layerNodes;
    /**
     * Per-layer momentums, passed whole to NNArrayForm.finalizeIteration after each batch or pass.
     */
    private double[] momentums;
    /**
     * Per-layer learning rates, replaced in place by applyParameters.
     */
    private double[] learningRates;
    /**
     * One activation key per layer; modelToString reads index 1 as the hidden activation and the
     * last index as the output activation, and applyParameters ignores index 0.
     */
    private char[] actFuncs;
    private int neuralType;

    /**
     * arrayBias[layer][neuron]; null until training stores weights, copyOf copies them or a graph
     * is migrated.
     */
    private double[][] arrayBias;
    /**
     * arrayWeights[layer][to][from] holds the weight from neuron from in layer to neuron to in
     * layer+1, so it has one fewer layer than arrayBias; a non-null value is the test for a
     * trained network.
     */
    private double[][][] arrayWeights;
    /**
     * Reported by getReluAlpha; overwritten on graph migration from the first neuron of layer 1.
     */
    private double reluAlpha = Neuron.DEFAULT_RELU_ALPHA;

    /**
     * Returns the caller's own array for a regular network, otherwise a new array with
     * NUM_FUNCTIONAL_NODES_PER_INPUT[type] terms per input, so input i fills a contiguous block
     * starting at i times the factor.
     */
    private double[] functionalLinkExpansion(double[] input) {
        if( neuralType == REGULAR_NEURAL_NETWORK )
            return input;

        // The length must equal layerNodes[0]; the factor table and the number of writes in each
        // case below must agree (5, 4 and 4).
        double[] retval = new double[input.length * NUM_FUNCTIONAL_NODES_PER_INPUT[neuralType]];
        int idx = 0;

        for( int i = 0; i < input.length; i++ ) {
            switch( neuralType ){
            case TRIGONOMETRIC_FUNCTIONAL_LINK_NEURAL_NETWORK:
                retval[idx++] = input[i];
                // For x = 0.5 the block is 0.5, 1, about 0, -1, about 0.
                retval[idx++] = Math.sin( Math.PI * input[i] );
                retval[idx++] = Math.cos( Math.PI * input[i] );
                retval[idx++] = Math.cos( 2 * Math.PI * input[i] );
                retval[idx++] = Math.cos( 3 * Math.PI * input[i] );
                break;
            case EXP_FUNCTIONAL_LINK_NEURAL_NETWORK:
                retval[idx++] = input[i];
                // For x = 1 the block is 1, e, e^2, e^3, so large inputs make the higher terms
                // grow fast.
                retval[idx++] = Math.exp( input[i] );
                retval[idx++] = Math.exp( 2 * input[i] );
                retval[idx++] = Math.exp( 3 * input[i] );
                break;
            case CHEBYSHEV_FUNCTIONAL_LINK_NEURAL_NETWORK:
                double x = input[i];
                double x2 = x*x;
                double x3 = x2*x;
                double x4 = x2*x2;
                // The terms are the Chebyshev polynomials T1 to T4; for x = 0.5 they give 0.5,
                // -0.5, -1, -0.5.
                retval[idx++] = x;
                retval[idx++] = 2 * x2 - 1;
                retval[idx++] = 4 * x3 - 3 * x;
                retval[idx++] = 8 * x4 - 8 * x2 + 1;
                break;
            }
        }

        return retval;
    }

    /**
     * NeuralNetwork() - loads a pre-designated network architecture for training
     *         
     * @param	neuralType					Should be one of the REGULAR_NEURAL_NETWORK or *_FUNCTIONAL_LINK_NEURAL_NETWORK indices
     * @param	layerNodes[]        	Defines the network size.  First element is the number of input nodes, next element is the number
     *                              	of hidden layer nodes, etc., and the last element is the number of output nodes.
     *                              	The input node count is multiplied by the functional expansion factor of the network type.
     * @param	layerLearningRates		Learning rate of each layer.
     * @param	layerActivationFunctions	Activation function key of each layer.
     * @param	layerMomentums			Momentum of each layer.
     * 
     */
    public NeuralNetwork(
    		int neuralType,
    		int[] layerNodes,
    		double[] layerLearningRates,
            char[] layerActivationFunctions,
            double[] layerMomentums) {
        // Copies every array so later changes by the caller do not reach the network; no weights
        // exist until train runs.
        this.neuralType = neuralType;

        this.momentums = new double[layerMomentums.length];
        System.arraycopy(layerMomentums, 0, this.momentums, 0, layerMomentums.length);

    	this.learningRates = new double[layerLearningRates.length];
    	System.arraycopy(layerLearningRates, 0, this.learningRates, 0, layerLearningRates.length);

        this.layerNodes = new int[layerNodes.length];
        System.arraycopy(layerNodes, 0, this.layerNodes, 0, layerNodes.length);
        // Only the stored input count is expanded; e.g. {3,8,1} with the Chebyshev type becomes
        // {12,8,1}.
        this.layerNodes[0] *= NUM_FUNCTIONAL_NODES_PER_INPUT[neuralType];

        this.actFuncs = new char[layerActivationFunctions.length];
        System.arraycopy(layerActivationFunctions, 0, this.actFuncs, 0, layerActivationFunctions.length);
    }

    /**
     * Element-wise deep copy; a null array gives null and null elements stay null.
     */
    public static NeuralNetwork[] copyOf(NeuralNetwork[] from) {
        if( from == null )
            return null;

        NeuralNetwork[] retval = new NeuralNetwork[from.length];
        for( int i = 0; i < retval.length; i++ )
            retval[i] = copyOf(from[i]);
        return retval;
    }
    
    // this method is called by java deserialization during object de-serialization
    // before returning the object to the caller of readObject()
    private Object readResolve() {
        // Transient fields come back as null, false or 0, so the random source, stop flag and
        // inference cache state are rebuilt before the instance is used.
        randomizer = new Randomizer(new Date().getTime());
        stopTraining = false;
        inferenceWeightsGeneration = new AtomicLong(0);
        tlLastSeenInferenceGeneration = ThreadLocal.withInitial(() -> new long[]{ -1 });
        tlInferenceForm = new ThreadLocal<>();

        // Graph-form instances carry layers but no weight arrays; instances stored in array form
        // skip all of this.
        if( this.layers != null && this.arrayWeights == null ){
            deserializedFromObjectGraph = true;
            for(var i = 0; i < this.layers.length; i++){
                this.layers[i].setNeuronsList(this, i);
            }

            // Synapses keep neuron ids, which index the neurons array to restore source and target
            // references; these must be set before ConnectNeuronsInOut walks them.
            for(var i = 0; i < this.synapses.length; i++){
                this.synapses[i].setSourceUnit(this.neurons[this.synapses[i].getSourceNeuronId()]);
                this.synapses[i].setTargetUnit(this.neurons[this.synapses[i].getTargetNeuronId()]);
            }

            ConnectNeuronsInOut();

            // Constructor not called when de-serializing from graph file, so these need to be filled in somehow
            if( this.actFuncs == null || this.actFuncs.length == 0 ){
                // Missing parameter arrays are rebuilt from the first neuron of each layer, so
                // every layer needs at least one neuron.
                this.actFuncs = new char[this.layers.length];
                for( int i = 0; i < this.layers.length; i++ )
                    this.actFuncs[i] = this.layers[i].neurons[0].getActivationFunction();
            }

            if( this.momentums == null || this.momentums.length == 0 ){
                this.momentums = new double[this.layers.length];
                for( int i = 0; i < this.layers.length; i++ )
                    this.momentums[i] = this.layers[i].neurons[0].momentum;
            }

            if( this.learningRates == null || this.learningRates.length == 0 ){
                this.learningRates = new double[this.layers.length];
                for( int i = 0; i < this.layers.length; i++ )
                    this.learningRates[i] = this.layers[i].neurons[0].learningRate;
            }

            // Counts are taken from the graph as they are, without multiplying by the expansion
            // factor.
            if( this.layerNodes == null || this.layerNodes.length == 0 ){
                this.layerNodes = new int[this.layers.length];
                for( int i = 0; i < this.layers.length; i++ )
                    this.layerNodes[i] = this.layers[i].neurons.length;
            }
            
            // Runs before migration so the copied biases reflect any threshold-to-bias move.
            checkUpdateBias();
            
            // Needs at least two layers and a neuron in layer 1; otherwise the default alpha
            // stays.
            if( this.layers.length > 1 && this.layers[1].neurons.length > 0 )
                this.reluAlpha = this.layers[1].neurons[0].getReluAlpha();
            
            // convert the de-serialized object graph to array form for runtime efficiency
            migrateObjectGraphToArrays();
            
            // zap the object instances
            this.layers = null;
            // With the graph dropped, arrayBias and arrayWeights are the only parameters, and a
            // later serialization writes the array form.
            this.neurons = null;
            this.synapses = null;
            this.numLayers = 0;
        }
        // Returns the same instance, now in array form if it came from a graph.
        return this;
    }
    
    /**
     * Needs a fully connected graph whose getSynapsesIn order follows the source layer's neuron
     * order, since fromNeur indexes both. E.g. layers of 3, 4 and 1 neurons give bias rows of 3, 4
     * and 1 and weight blocks of 4x3 and 1x4.
     */
    private void migrateObjectGraphToArrays() {
        int numLay = this.layers.length;
        this.arrayBias = new double[numLay][];
        this.arrayWeights = new double[numLay-1][][];
        for( int lay = 0; lay < numLay; lay++ ){
            int neurCount = this.layers[lay].neurons.length;
            this.arrayBias[lay] = new double[neurCount];
            for( int neur = 0; neur < neurCount; neur++ )
                this.arrayBias[lay][neur] = this.layers[lay].neurons[neur].getBias();
            if( lay < numLay - 1 ) {
                int toCount = this.layers[lay+1].neurons.length;
                int fromCount = neurCount;
                this.arrayWeights[lay] = new double[toCount][fromCount];
                for( int toNeur = 0; toNeur < toCount; toNeur++ ) {
                    for( int fromNeur = 0; fromNeur < fromCount; fromNeur++ ) {
                        this.arrayWeights[lay][toNeur][fromNeur] = this.layers[lay+1].neurons[toNeur].getSynapsesIn()[fromNeur].getWeight();
                    }
                }
            }
        }
    }
    
    /**
     * Decides from the first neuron, in layer order, that has a non-zero bias or a non-zero
     * threshold: if that neuron has a zero bias but a threshold, every neuron's threshold becomes
     * its bias and is then zeroed; if it has a bias, or if all values are zero, nothing changes.
     */
    private void checkUpdateBias() {
        if( this.layers == null )
            return;

        boolean updateToBias = false;
        boolean cont = true;
        for( Layer layer : this.layers ){
            if( !cont )
                break;
            for( Neuron neuron : layer.neurons ){
                if( neuron.getBias() == 0 && neuron.threshold != 0 ){
                    updateToBias = true;
                    cont = false;
                    break;
                }
                // A bias found first means biases are already in use, so the scan stops without
                // moving anything.
                if( neuron.getBias() != 0 ) {
                    cont = false;
                    break;
                }
            }
        }

        if( updateToBias ){
            for( Layer layer : this.layers ){
                for( Neuron neuron : layer.neurons ){
                    neuron.bias = neuron.threshold;
                    neuron.threshold = 0.0;
                }
            }
        }
    }

    /**
     * Lets a trained network take new momentums and learning rates without retraining, but only
     * when the type, the expanded layer sizes and the non-input activations match and weights
     * exist; false means nothing was changed.
     */
    public boolean applyParameters(
                    int neuralType,
                    int[] layerNodes,
                    double[] layerLearningRates,
                    char[] layerActivationFunctions,
                    double[] layerMomentums) {

        if( neuralType != this.neuralType )
            return false;

        if( this.layerNodes == null || this.layerNodes.length != layerNodes.length )
            return false;

        int[] expandedNodes = new int[layerNodes.length];
        System.arraycopy(layerNodes, 0, expandedNodes, 0, layerNodes.length);
        // Expands the caller's input count the same way the constructor does, e.g. {3,8,1} with
        // the trigonometric type is compared as {15,8,1}.
        expandedNodes[0] *= NUM_FUNCTIONAL_NODES_PER_INPUT[neuralType];
        if( !Arrays.equals(this.layerNodes, expandedNodes) )
            return false;

        // input activation function is not used, so it can change without issue
        for( int i = 1; i < layerActivationFunctions.length; i++ ){
            if( this.actFuncs[i] != layerActivationFunctions[i] )
                return false;
        }

        if( this.arrayWeights == null )
            return false;

        // Copies into the existing arrays, so the caller's arrays must be no longer than the
        // stored ones.
        System.arraycopy(layerMomentums, 0, this.momentums, 0, layerMomentums.length);
        System.arraycopy(layerLearningRates, 0, this.learningRates, 0, layerLearningRates.length);

        return true;
    }

    /**
     * Order matters: each neuron's setup starts before any synapse registers with it and completes
     * only after all synapses have, so every neuron sees its full fan-in and fan-out.
     */
    private void ConnectNeuronsInOut(){
        for( Neuron neuron : neurons )
            neuron.startInsOutsSetup();

        for( Synapse synapse : synapses ) {
            synapse.sourceUnit.addOutNeuron(synapse.targetUnit);
            synapse.sourceUnit.addOutSynapse(synapse);
            synapse.targetUnit.addInNeuron(synapse.sourceUnit);
            synapse.targetUnit.addInSynapse(synapse);
        }

        for( Neuron neuron : neurons )
            neuron.completeInsOutsSetup();
    }

    /**
     * outputs[0] pairs with the first pattern of the chosen split (index 0 for train,
     * getNumTrainPatterns for test), so the buffer must hold that split's outputs in pattern
     * order. Returns the RMSE of one target column divided by the range; e.g. errors 0.1 and -0.3
     * give sqrt(0.05), about 0.224, and a range of 2 gives about 0.112.
     */
    private double getError( PatternSet set, double targetNormalizedRange, int targetInd, double[] outputs, boolean isTrain ) {
        int start, end, numPatterns;
        if( isTrain ){
            start = 0;
            end = set.getNumTrainPatterns();
            numPatterns = set.getNumTrainPatterns();
        }else{
            start = set.getNumTrainPatterns();
            end = set.getNumPatterns();
            numPatterns = set.getNumPatterns() - set.getNumTrainPatterns();
        }

        double mse = 0;
        int outIdx = 0;
        for( int i = start; i < end; i++ ) {
            double error = outputs[outIdx] - set.getPattern(i).getOutput(targetInd);
            mse += error * error;
            outIdx++;
        }

        // An empty split divides 0 by 0, giving NaN, which is reported as 100 below.
        mse /= numPatterns;

        // 100 is far above the 1.0 limit that train uses to call a run failed.
        if( Double.isInfinite(mse) || Double.isNaN(mse) )
            return 100;

        return Math.sqrt(mse) / targetNormalizedRange;
    }

    /**
     * Runs the whole test split through nn in one getOutputs call, writing one output per pattern
     * into outputBuffer, then scores it; expandedInputs must be the test split's rows.
     */
    public double GetTestError(PatternSet patternSet, double targetNormalizedRange, int targetInd, NNArrayForm nn,
            double[][] expandedInputs, double[] outputBuffer) {
        nn.getOutputs(expandedInputs, outputBuffer);
        return getError(patternSet, targetNormalizedRange, targetInd, outputBuffer, false);
    }

    /**
     * Same as GetTestError, but for the training split's rows and buffer.
     */
    public double GetTrainError(PatternSet patternSet, double targetNormalizedRange, int targetInd, NNArrayForm nn,
            double[][] expandedInputs, double[] outputBuffer) {
        nn.getOutputs(expandedInputs, outputBuffer);
        return getError(patternSet, targetNormalizedRange, targetInd, outputBuffer, true);
    }

    /**
     * GetAverageNetworkError()
     * This method will feed all patterns forward and compare the outputs with the
     * actual values. It will calculate the average error of the output units
     * together. Error is returned as a fraction of the target range so values > 1.0
     * can be considered "bad".
     * @param	set             set of patterns to measure error against
     * @param targetNormalizedRange   normalized range of (denormalized) output to use as denominator
     * @param convertNan		if true, will signal a bad net (rather than NaN) by returning 100
     * @param isTrain   if true, only test against the training set patterns, else only the test set patterns
     */
    public double GetAverageNetworkError(PatternSet set, double targetNormalizedRange, boolean convertNan, boolean isTrain) {
        // One accumulator per output unit; the result averages each unit's RMS error, so every
        // unit counts equally.
        int noofoutputunits = this.layerNodes[this.layerNodes.length-1];
        double[] mse = new double[noofoutputunits];

        int start, end, numPatterns;
        if( isTrain ){
            start = 0;
            end = set.getNumTrainPatterns();
            numPatterns = set.getNumTrainPatterns();
        }else{
            start = set.getNumTrainPatterns();
            end = set.getNumPatterns();
            numPatterns = set.getNumPatterns() - set.getNumTrainPatterns();
        }

        // Uses the calling thread's cached form; without stored weights there is no form.
        NNArrayForm form = getInferenceForm();
        if( form == null )
            throw new IllegalStateException("Network has not been trained yet.");

        for( int j = start; j < end; j++ ) {
            Pattern p = set.getPattern(j);
            // Inputs are expanded per pattern here, unlike train, which expands each split once up
            // front.
            double[] expandedInputs = functionalLinkExpansion(p.getInputs());

            form.feedForward(expandedInputs);
            double output = form.getOutputs()[0];

            for( int i = 0; i < noofoutputunits; i++ ) {
                double error = (output - p.getOutput(i)) / targetNormalizedRange;
                mse[i] += error * error;
            }
        }

        double meanSquaredError = 0;
        for( int i = 0; i < noofoutputunits; i++ ){
            mse[i] /= numPatterns;
            meanSquaredError += Math.sqrt(mse[i]);
        }

        meanSquaredError /= noofoutputunits;
        // Without convertNan, a NaN or infinite result is returned as is.
        if( convertNan && (Double.isInfinite(meanSquaredError) || Double.isNaN(meanSquaredError)) )
            return 100;

        return meanSquaredError;
    }

    /**
     * Output() - calculates output activations from current network weights and node values
     *
     * @param	inputs		input to the network (will not be altered)
     * @return output activations that result from the supplied inputs
     */
    public double[] Output(double[] inputs)
    {
        // Throws until weights exist from training, copyOf or graph migration.
        NNArrayForm form = getInferenceForm();
        if( form == null )
        	throw new IllegalStateException("Network has not been trained yet.");

        double[] expandedInputs = functionalLinkExpansion(inputs);
        form.feedForward(expandedInputs);

        double[] out = form.getOutputs();
        // The form's output array is reused on this thread's next call, so callers get a copy.
        return Arrays.copyOf(out, out.length);
    }
    
    /**
     * Each thread keeps its own form and reuses it until the shared generation changes. E.g. a
     * thread has seen generation 0; training finishes and bumps it to 1; that thread's next call
     * builds a new form from the stored arrays.
     */
    private NNArrayForm getInferenceForm() {
        if( this.layerNodes == null || this.arrayWeights == null )
            return null;
        long currentGeneration = inferenceWeightsGeneration.get();
        long[] lastSeenGeneration = tlLastSeenInferenceGeneration.get();
        NNArrayForm form = tlInferenceForm.get();
        if( form != null && lastSeenGeneration[0] == currentGeneration )
            return form;
        // new generation seen for this thread - create and load a new inference form
        form = new NNArrayForm(this, true);
        // true is the same mode that train uses when it reuses stored weights.
        form.resetNetwork(true);
        tlInferenceForm.set(form);
        lastSeenGeneration[0] = currentGeneration;
        return form;
    }

    /**
     * Call this after changing arrayBias or arrayWeights; forms already built keep the old values
     * until their thread's next lookup.
     */
    public void invalidateInferenceCache() {
        inferenceWeightsGeneration.incrementAndGet();
    }

    /**
     * Fisher-Yates shuffle of the first len entries; every order is equally likely, given the
     * generator.
     */
    private void shuffleIndices( int[] arr, int len ){
        for( int i = len-1; i > 0; i-- ){
            int j = randomizer.random.nextInt(i+1);
            int tmp = arr[i];
            arr[i] = arr[j];
            arr[j] = tmp;
        }
    }

    /**
     * Returns one expanded row per pattern of the split, in pattern order; row i of the test
     * result is pattern getNumTrainPatterns + i.
     */
    private double[][] getExpandedInputs( PatternSet patterns, boolean isTrain ){
        int start, end, numPatterns;
        if( isTrain ){
            start = 0;
            end = patterns.getNumTrainPatterns();
            numPatterns = patterns.getNumTrainPatterns();
        }else{
            start = patterns.getNumTrainPatterns();
            end = patterns.getNumPatterns();
            numPatterns = patterns.getNumPatterns() - patterns.getNumTrainPatterns();
        }

        // The preallocated rows are replaced by the arrays from functionalLinkExpansion; for a
        // regular network these are the patterns' own input arrays.
        double[][] expandedInputs = new double[numPatterns][this.layerNodes[0]];
        int exIdx = 0;
        for( int i = start; i < end; i++ ){
            expandedInputs[exIdx] = functionalLinkExpansion(patterns.getPattern(i).getInputs());
            exIdx++;
        }

        return expandedInputs;
    }

    /**
     * Returns true only if no divergence was seen and the worst of the final error and the last
     * five sampled errors is below 1.0 for both splits. Interruption ends training early and still
     * stores the weights reached so far; any other exception runs the finally block, which also
     * stores weights, before it propagates.
     */
    public boolean train(PatternSet set,
            ModelConfig modelConfig,
            double targetRange,
            TrainingConfig trainingConfig,
            NeuralNetTrainingListener listener,
            int targetInd) throws InterruptedException {

        boolean success = true;
        // Errors start at 1, the failure threshold, until the first sample replaces them.
        this.trainError = 1;
        this.testError = 1;

        long trainingStarted = System.currentTimeMillis();

        double learningRate = trainingConfig.getLearningRate();

        boolean autoStopped = false;
        // With a listener, errors are sampled every 2 iterations for progress reports; without
        // one, the 5 only sizes iterError, because the sampling test below also requires a
        // listener.
        final int errorCheckInt = listener != null ? 2 : 5;

        // One slot is reserved per error check so iterError never overflows. For example, 1000 max
        // iterations checked every 5 iterations gives 200 slots. Either the auto-stop interval or
        // errorCheckInt can trigger a check, so the slot counts of both are added.
        final double[][] iterError = new double[3][
                trainingConfig.getMaxIterations() / errorCheckInt
                + (trainingConfig.isAutoStopIfErrorDecrease() ?
                   trainingConfig.getMaxIterations() / trainingConfig.getAutoStopIterations() : 0)];
        // Declared before the try so the finally block can pass them to the error methods.
        double[][] expandedTrainInputs = new double[0][];
        double[][] expandedTestInputs = new double[0][];
        double[] trainOutputBuffer = new double[0];
        double[] testOutputBuffer = new double[0];

        int iterErrorCount = 0;

        // per-layer array form of the network used during training
        NNArrayForm nnArrayForm = new NNArrayForm(this);
        boolean reusingWeights = false;

        // Weights are reused only when the config asks for it, an earlier train call has completed
        // (lastTrainedOnMilliseconds set) and stored arrays are present.
        if(trainingConfig.isReuseWeights() && this.lastTrainedOnMilliseconds > 0 && this.arrayWeights != null) {
            reusingWeights = true;
            nnArrayForm.resetNetwork(true);	// re-use node threshold and synapse weight values from training
        }
        else {
            nnArrayForm.resetNetwork(false);
        }

        try {
            expandedTrainInputs = getExpandedInputs(set, true);
            expandedTestInputs = getExpandedInputs(set, false);
            trainOutputBuffer = new double[expandedTrainInputs.length];
            testOutputBuffer = new double[expandedTestInputs.length];

            // Targets for the single output column targetInd, indexed like the rows of
            // expandedTrainInputs.
            double[] trainTargets = new double[set.getNumTrainPatterns()];
            for( int ti = 0; ti < trainTargets.length; ti++ )
                trainTargets[ti] = set.getPattern(ti).getOutput(targetInd);

            // Identity permutation of train row indexes, shuffled in place each iteration in batch
            // mode.
            int[] batchInds = new int[expandedTrainInputs.length];
            for(int i=0; i < expandedTrainInputs.length; i++)
                batchInds[i] = i;
            
            // Restarted here so the reported rate leaves out input expansion.
            trainingStarted = System.currentTimeMillis();
            int maxIterations = trainingConfig.getMaxIterations();
            int outputLayerIdx = this.layerNodes.length - 1;
            // Fetched once and read after each feedForward, so the loop depends on the form
            // writing its outputs into this same array.
            double[] outputLayerOuts = nnArrayForm.getNodeOuts()[outputLayerIdx];
            double totalOutput;
            
            // trainedIteration is a field, so progress stays readable through getTrainedIteration
            // during and after the loop.
            for(trainedIteration = 1; trainedIteration <= maxIterations; trainedIteration++) {
                if(Thread.interrupted())
                    throw new InterruptedException();

                // Set through stopTraining; it is checked once per iteration, so the current pass
                // always finishes.
                if(this.stopTraining)
                    break;

                // Sum of all first-output values in this iteration, used only as a divergence
                // check.
                totalOutput = 0;
                if( trainingConfig.isBatchTraining() ){
                    shuffleIndices(batchInds, batchInds.length);

                    for( int ind = 0; ind < expandedTrainInputs.length; ){
                        int N;
                        // A remainder smaller than two batches is folded into the last batch, so
                        // no batch is smaller than batchSize unless the whole set is. E.g. 10 rows
                        // with batch size 4 give batches of 4 and 6.
                        if( expandedTrainInputs.length - ind >= 2 * trainingConfig.getBatchSize() )
                            N = trainingConfig.getBatchSize();
                        else
                            N = expandedTrainInputs.length - ind;

                        int i;
                        for( i = 0; i < N; i++ ) {
                            int row = batchInds[ind];
                            nnArrayForm.feedForward(expandedTrainInputs[row]);
                            totalOutput += outputLayerOuts[0];
                            nnArrayForm.train(learningRate, trainTargets[row]);
                            ind++;
                            // Stops at the end of the shuffled rows; the extra increment keeps i
                            // equal to the rows handled, as the for update would have.
                            if( ind == expandedTrainInputs.length ) {
                                i++;
                                break;
                            }
                        }

                        // Applies the step accumulated over the i rows just processed, using the
                        // per-layer momentums.
                        nnArrayForm.finalizeIteration(i, momentums);
                    }
                }else{
                    // Full-pass mode visits rows in a fixed order and applies one update per
                    // iteration.
                    for( int row = 0; row < set.getNumTrainPatterns(); row++ ){
                        nnArrayForm.feedForward(expandedTrainInputs[row]);
                        totalOutput += outputLayerOuts[0];
                        nnArrayForm.train(learningRate, trainTargets[row]);
                    }

                    nnArrayForm.finalizeIteration(set.getNumTrainPatterns(), momentums);
                }

                // A sum of exactly 0 also marks the run as failed; the break skips the decrement
                // in finally, so trainedIteration keeps the failing iteration.
                if(Double.isInfinite(totalOutput) || Double.isNaN(totalOutput) || totalOutput == 0) {
                    if( !trainingConfig.isSuppressLogMessages() )
                    	GriffinLogger.info(trainingConfig.getJobTag() +
                                ": TRAINING FAILED (weights did not converge, total output " + totalOutput + ")");
                    success = false;
                    break;
                }

                // Samples errors on listener ticks or on each auto-stop boundary; each sample
                // takes one iterError slot.
                if( ((this.trainedIteration % errorCheckInt) == 0 && listener != null)
                         || ( trainingConfig.isAutoStopIfErrorDecrease() && (this.trainedIteration % trainingConfig.getAutoStopIterations()) == 0 ) ) {
                    trainError = GetTrainError(set, targetRange, targetInd, nnArrayForm, expandedTrainInputs, trainOutputBuffer);
                    testError = GetTestError(set, targetRange, targetInd, nnArrayForm, expandedTestInputs, testOutputBuffer);

                    // Row 0 holds the iteration, row 1 the train error and row 2 the test error.
                    iterError[0][iterErrorCount] = this.trainedIteration;
                    iterError[1][iterErrorCount] = trainError;
                    iterError[2][iterErrorCount] = testError;

                    // Auto-stop is judged only on boundaries after the first one, and only once an
                    // earlier sample exists to compare with.
                    if( trainingConfig.isAutoStopIfErrorDecrease() && iterErrorCount > 0
                            && (this.trainedIteration > trainingConfig.getAutoStopIterations() && (this.trainedIteration % trainingConfig.getAutoStopIterations()) == 0) ) {
                        double trainErrDecrease = 0;
                        double testErrDecrease = 0;

                        // Walks back to the newest sample at or before one interval ago. E.g. with
                        // interval 50 and samples every 2 iterations, at iteration 100 it lands on
                        // the sample for 50.
                        int prevIter = iterErrorCount;
                        while( prevIter > 0 && iterError[0][prevIter] > this.trainedIteration - trainingConfig.getAutoStopIterations() )
                            prevIter--;

                        // Positive values mean the error fell; e.g. train error going from 0.120
                        // to 0.115 is a drop of 0.5.
                        trainErrDecrease = iterError[1][prevIter] - iterError[1][iterErrorCount];
                        trainErrDecrease *= 100.0;	// convert to a percentage
                        testErrDecrease = iterError[2][prevIter] - iterError[2][iterErrorCount];
                        testErrDecrease *= 100.0;	// convert to a percentage
                        // Stops when both errors fell by less than the configured amount (a rise
                        // counts too), or when test error fell by less than it while sitting above
                        // train error.
                        if( (trainErrDecrease < trainingConfig.getAutoStopErrorDecrease()
                                    && testErrDecrease < trainingConfig.getAutoStopErrorDecrease())
                                || (trainError < testError  // test error is increasing as train error is dropping
                                    && testErrDecrease < trainingConfig.getAutoStopErrorDecrease()) ) {
                            autoStopped = true;
                            // The pre-increment offsets the decrement in finally, so the reported
                            // count is this iteration.
                            this.trainedIteration++;
                            // if reusing weights is enabled, the final iteration error is checked; if absurdly high,
                            // weights are abandoned and we start over with random weights
                            if( reusingWeights && testError > trainingConfig.getTestErrorLimitForReusedWeights() ) {
                                // Poor reused weights are dropped: training restarts from a fresh
                                // reset with the counter and sample history cleared, and continue
                                // then advances the counter again.
                                reusingWeights = false;
                                this.trainedIteration = 1;
                                iterErrorCount = 0;
                                nnArrayForm.resetNetwork(false);
                                continue;
                            }
                            else
                            	break;
                        }
                    }

                    // Auto-stop samples are also sent to the listener when one is present.
                    if( listener != null )
                        listener.trainCyclePerformed(this.trainedIteration, trainError, testError);
                    iterErrorCount++;
                }

                // At the last iteration, reused weights whose latest sampled test error exceeds
                // the limit trigger one more fresh run; reusingWeights is then false, so a restart
                // happens at most once per call across both paths.
                if( this.trainedIteration == maxIterations && reusingWeights
                		 && testError > trainingConfig.getTestErrorLimitForReusedWeights() ) {
                	reusingWeights = false;
                	this.trainedIteration = 1;
                	iterErrorCount = 0;
                	nnArrayForm.resetNetwork(false);
                }
            }
        }
        catch(Exception ex) {
            // Interruption ends training with only a log line; other exceptions propagate after
            // finally runs.
            if(ex instanceof InterruptedException)
                GriffinLogger.info("neural net training interrupted model " + trainingConfig.getJobTag());
            else
                throw ex;
        }
        finally {
            // Undoes the loop's last increment on a normal exit; a divergence break leaves the
            // failing iteration in place.
            if(success)
                this.trainedIteration--;

            long trainingTime = System.currentTimeMillis() - trainingStarted;
            // Floored at 1 ms so the rate never divides by zero.
            if(trainingTime <= 0)
                trainingTime = 1;
            double trainingRate = ((double)this.trainedIteration / (double)trainingTime) * 1000.0;

            // note the trainError and testError may be NaN (Not a Number), which can fail comparisons
            trainError = GetTrainError(set, targetRange, targetInd, nnArrayForm, expandedTrainInputs, trainOutputBuffer);
            // Final errors use the weights as they stand after the last iteration.
            testError = GetTestError(set, targetRange, targetInd, nnArrayForm, expandedTestInputs, testOutputBuffer);

            // take preceding 5 entries into account in determining if model is good enough
            int i = iterErrorCount - 1;
            // Keeps the worst of the final errors and up to five latest samples, so a run that
            // only ends well still fails. E.g. samples 0.8, 1.1 and 0.9 with a final 0.7 leave the
            // train error at 1.1.
            while(i > iterErrorCount - 6 && i >= 0) {
                if(iterError[1][i] > trainError)
                    trainError = iterError[1][i];
                if(iterError[2][i] > testError)
                    testError = iterError[2][i];

                i--;
            }

            // 1.0 means an RMSE equal to the whole target range.
            if(trainError >= 1.0 || testError >= 1.0)
                success = false;

            this.numPatternsTrainedOn = set.getNumTrainPatterns();
            // Non-zero from here on, which allows weight reuse on the next train call.
            this.lastTrainedOnMilliseconds = System.currentTimeMillis();
            this.trainInfo = new TrainingRunInfo(success, neuralType, this.layerNodes,
                    set,
                    this.actFuncs, this.trainedIteration, learningRate, trainingTime);

            if(listener != null)
                listener.trainCyclePerformed(this.trainedIteration, trainError, testError);

            // store the weights to allow for weight re-use if training is re-attempted
            long startTime = System.nanoTime();
            // Deep-copies from nnArrayForm, then bumps the generation so each thread's next Output
            // reloads.
            storeTrainedWeights(nnArrayForm);
            this.invalidateInferenceCache();
            double copyTime = (double)(System.nanoTime() - startTime) / 1000000000.0;

            // The iteration count is capped at the maximum for this message only.
            if(!trainingConfig.isSuppressLogMessages())
                GriffinLogger.info(trainingConfig.getJobTag() + ": training complete " + (success ? " (success)\r\n" : " (failure)\n") +
                        this.modelToString(set, modelConfig, trainingConfig) + "\ntrained " +
                        Math.min(trainingConfig.getMaxIterations(), this.trainedIteration) +
                        " iterations in " + trainingTime/1000.0 + " seconds;  " + String.format("%.2f", trainingRate) +
                        " iterations per second" + (autoStopped ? " (autostopped)" : ""));
        }

        return success;
    }
    
    /**
     * The form's thresholds become arrayBias; copying each row keeps the stored arrays independent
     * of the form.
     */
    private void storeTrainedWeights( NNArrayForm nnArrayForm ) {
    	// store the weights to allow for weight re-use if training is re-attempted
        double[][] srcBias = nnArrayForm.getNodeThresh();
        double[][][] srcWeights = nnArrayForm.getSynWeights();
		this.arrayBias = new double[srcBias.length][];
        for( int lay = 0; lay < srcBias.length; lay++ ) {
        	this.arrayBias[lay] = Arrays.copyOf(srcBias[lay], srcBias[lay].length);
        }
		this.arrayWeights = new double[srcWeights.length][][];
        for( int lay = 0; lay < srcWeights.length; lay++ ) {
        	this.arrayWeights[lay] = new double[srcWeights[lay].length][];
        	for( int toNeur = 0; toNeur < srcWeights[lay].length; toNeur++ )
        		this.arrayWeights[lay][toNeur] = Arrays.copyOf(srcWeights[lay][toNeur], srcWeights[lay][toNeur].length);
        }
    }

    /**
     * false clears an earlier stop request so the next train call can run.
     */
    public void setStopTraining(boolean stopTraining) {		// if true, training in progress stops at the next iteration
        this.stopTraining = stopTraining;
    }
    public void stopTraining() {
        this.stopTraining = true;
    }

    /**
     * Transient and reset in both the constructor and readResolve, so a stop request never
     * survives serialization.
     */
    private transient boolean stopTraining = false;
    /**
     * Graph-form parameters, filled only when a graph-form instance is deserialized; readResolve
     * clears them after migration.
     */
    protected Neuron[] neurons;
    protected Synapse[] synapses;
    protected Layer[] layers;
    /**
     * Zeroed together with the graph fields.
     */
    protected int numLayers;

    /**
     * Deep-copies the parameter arrays and trained weights into a fresh instance with its own
     * random source, stop flag and inference cache; trainInfo is shared and the graph fields are
     * not copied. The source's layerNodes, momentums, learningRates and actFuncs must be non-null,
     * since Arrays.copyOf throws on null.
     */
    public static NeuralNetwork copyOf(NeuralNetwork from) {
        if( from == null )
            return null;

        NeuralNetwork copy = new NeuralNetwork();

        copy.neuralType = from.neuralType;
        copy.layerNodes = Arrays.copyOf(from.layerNodes, from.layerNodes.length);
        copy.momentums = Arrays.copyOf(from.momentums, from.momentums.length);
        copy.learningRates = Arrays.copyOf(from.learningRates, from.learningRates.length);
        copy.actFuncs = Arrays.copyOf(from.actFuncs, from.actFuncs.length);
        copy.reluAlpha = from.reluAlpha;

        copy.trainError = from.trainError;
        copy.testError = from.testError;
        copy.numPatternsTrainedOn = from.numPatternsTrainedOn;
        copy.lastTrainedOnMilliseconds = from.lastTrainedOnMilliseconds;
        copy.trainedIteration = from.trainedIteration;
        copy.trainInfo = from.trainInfo;  // shared reference, not deep-copied
		// Untrained sources have null weights, which the copy keeps.
		if( from.arrayBias != null ) {
			copy.arrayBias = new double[from.arrayBias.length][];
	        for( int lay = 0; lay < from.arrayBias.length; lay++ ) {
				copy.arrayBias[lay] = Arrays.copyOf(from.arrayBias[lay], from.arrayBias[lay].length);
	        }
		}
		if( from.arrayWeights != null ) {
			copy.arrayWeights = new double[from.arrayWeights.length][][];
	        for( int lay = 0; lay < from.arrayWeights.length; lay++ ) {
	        	copy.arrayWeights[lay] = new double[from.arrayWeights[lay].length][];
	        	for( int toNeur = 0; toNeur < from.arrayWeights[lay].length; toNeur++ )
	        		copy.arrayWeights[lay][toNeur] = Arrays.copyOf(from.arrayWeights[lay][toNeur], from.arrayWeights[lay][toNeur].length);
	        }
		}
        return copy;
    }

    /**
     * modelToString() - Returns a readable string that describes the current net simulator object.
     *
     * @param	set	corresponding training pattern set for which NN was designed to fit/interpolate
     * @param config   the configuration for the model
     * @param trainConfig   the training configuration
     * @returns a string that describes the network type, activations, normalization, layer sizes,
     *          training parameters and errors in a human-readable format
     */
    public String modelToString(PatternSet set, ModelConfig config, TrainingConfig trainConfig) {
        // Any exception is returned as a short failure string instead of being thrown.
        try {
            String desc = "Input expansion: ";
            switch( this.neuralType ){
                case REGULAR_NEURAL_NETWORK:  desc += "regular"; break;
                case TRIGONOMETRIC_FUNCTIONAL_LINK_NEURAL_NETWORK:  desc += "trigonometric"; break;
                case EXP_FUNCTIONAL_LINK_NEURAL_NETWORK:  desc += "exponential"; break;
                case CHEBYSHEV_FUNCTIONAL_LINK_NEURAL_NETWORK:  desc += "Chebyshev"; break;
                default: desc += "none"; break;
            }

            desc += ".  Activation: ";
            // Index 1 describes the hidden layers' activation.
            switch( this.actFuncs[1] ){
                case 'g':   desc += "sigmoid"; break;
                case 'G':   desc += "gaussian"; break;
                case 't':   desc += "hyperbolic tangent"; break;
                case 'l':   desc += "linear"; break;
                case 'R':   desc += "ReLU"; break;
                case 'S':   desc += "SoftSign"; break;
                default: desc += "none (" + this.actFuncs[0] + ")"; break;
            }

            desc += ", ";
            switch( this.actFuncs[this.layerNodes.length-1] ){
                case 'g':   desc += "sigmoid"; break;
                case 'G':   desc += "gaussian"; break;
                case 't':   desc += "hyperbolic tangent"; break;
                case 'l':   desc += "linear"; break;
                case 'R':   desc += "ReLU"; break;
                case 'S':   desc += "SoftSign"; break;
                default: desc += "none (" + this.actFuncs[this.layerNodes.length-1] + ")"; break;
            }

            desc += ".  Normalization: " + NeuralNetModel.NORMALIZATION_OPTION_STRINGS[config.getInputNormType()] +
                ", " + NeuralNetModel.NORMALIZATION_OPTION_STRINGS[config.getOutputNormType()];

            // Pattern 0 supplies the raw input and output counts, so a non-null set must not be
            // empty.
            if( set != null ) {
                desc += "\r\n" + set.getPattern(0).getNumInputs() + " inputs, ";
                desc += set.getPattern(0).getNumOutputs() + " outputs. ";
                desc += set.getNumTrainPatterns() + "/" + set.getNumTestPatterns() + " train/test patterns. ";
            }

            // E.g. {15,8,4,1} prints as "15 |8 4| 1".
            desc += "\r\nLayer Sizes: " + this.layerNodes[0] + " |";
            for(int i=1; i < this.layerNodes.length-1; i++) {
                desc += this.layerNodes[i];
                if(i < this.layerNodes.length-2)
                    desc += " ";
            }
            desc += "| " + this.layerNodes[this.layerNodes.length-1];

            desc += "\r\nTraining Params: LR: " + trainConfig.getLearningRate() + " M: " +
                trainConfig.getMomentum() + (trainConfig.isBatchTraining() ? " batch size: " + trainConfig.getBatchSize() : "");

            desc += "\r\nTrain Error: " + String.format("%.5f", this.trainError) +
                           "   Test Error: " + String.format("%.5f", this.testError);

            return desc;
        }
        catch(Exception ex) {
            return " [model string failed: " + ex.getMessage() + "]";
        }
    }

    @Override
    public String toString() {
        // Passes no pattern set and no configs.
        return modelToString(null, null, null);
    }

    /**
     * Gives Object's identity text, class name and hash, since toString is overridden.
     */
    public String toObjectString(){
        return super.toString();
    }

	/**
	 * Returns the live array; edits change the network, and the setters store the given array
	 * without copying.
	 */
	public int[] getLayerNodes() {
		return layerNodes;
	}

	/**
	 * Stored as given; entry 0 must already be the expanded input count that
	 * functionalLinkExpansion produces.
	 */
	public void setLayerNodes(int[] layerNodes) {
		this.layerNodes = layerNodes;
	}

	public double[] getMomentums() {
		return momentums;
	}

	public void setMomentums(double[] momentums) {
		this.momentums = momentums;
	}

	public double[] getLearningRates() {
		return learningRates;
	}

	public void setLearningRates(double[] learningRates) {
		this.learningRates = learningRates;
	}

	public char[] getActFuncs() {
		return actFuncs;
	}

	public void setActFuncs(char[] actFuncs) {
		this.actFuncs = actFuncs;
	}

	public int getNeuralType() {
		return neuralType;
	}

	/**
	 * Changing the type alone leaves layerNodes[0] sized for the old expansion.
	 */
	public void setNeuralType(int neuralType) {
		this.neuralType = neuralType;
	}

	/**
	 * Live arrays; per-thread inference forms are rebuilt only after invalidateInferenceCache.
	 */
	public double[][] getArrayBias() {
		return arrayBias;
	}

	public double[][][] getArrayWeights() {
		return arrayWeights;
	}

    public double getReluAlpha() {
        return reluAlpha;
    }

    public boolean isDeserializedFromObjectGraph(){
        return deserializedFromObjectGraph;
    }

	/**
	 * Set by train to the worst of the final error and the recent samples, not just the final one.
	 */
	protected double trainError=0.0;
    public double getTrainError() {
        return trainError;
    }

    protected double testError=0.0;
    public double getTestError() {
        return testError;
    }

    /**
     * -1 until a train call finishes.
     */
    protected int numPatternsTrainedOn=-1;
    public int getNumPatternsTrainedOn() {
        return numPatternsTrainedOn;
    }

    /**
     * 0 means no completed train call; train reads it to decide whether weights may be reused.
     */
    protected long lastTrainedOnMilliseconds=0;
    /**
     * Iteration count of the last run, as adjusted in train's finally block.
     */
    protected long trainedIteration;
    /**
     * Package-private; copyOf shares it between copies.
     */
    TrainingRunInfo trainInfo;

    public long getLastTrainedOnMilliseconds() {
        return lastTrainedOnMilliseconds;
    }

    public void setLastTrainedOnMilliseconds(long lastTrainedOnMilliseconds) {
        this.lastTrainedOnMilliseconds = lastTrainedOnMilliseconds;
    }

    public long getTrainedIteration() {
        return trainedIteration;
    }

    public void setTrainedIteration(long trainedIteration) {
        this.trainedIteration = trainedIteration;
    }

    public TrainingRunInfo getTrainInfo() {
        return trainInfo;
    }

    public void setTrainInfo(TrainingRunInfo trainInfo) {
        this.trainInfo = trainInfo;
    }

}
