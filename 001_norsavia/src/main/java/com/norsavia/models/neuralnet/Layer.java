/*
 * Gathers the neurons of a network that share one layer index and offers static helpers for
 * Xavier-style weight initialization. A caller first computes a range from the neuron counts of
 * two adjacent layers, then draws each weight with that range from a normal or uniform
 * distribution. The neuron array is transient, so after deserialization it is null until
 * setNeuronsList or setNeurons fills it again.
 */
package com.norsavia.models.neuralnet;

import com.norsavia.utils.Randomizer;

import java.io.Serializable;
import java.util.ArrayList;

// Layer contains neurons
public class Layer
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final static int INIT_XAVIER_NORMAL = 0;
    public final static int INIT_XAVIER_UNIFORM = 1;

    public static double getInitializationRange(final int layerNeurons,
    										final int layerNeuronsNext,
    										final int initType) {
    	switch (initType){
    	case INIT_XAVIER_NORMAL:
    		// With 10 and 6 neurons this gives sqrt(2/16), about 0.354.
    		return Math.sqrt(2.0 / (layerNeurons + layerNeuronsNext));

    	case INIT_XAVIER_UNIFORM:
    		// With 10 and 6 neurons this gives sqrt(6/16), about 0.612.
    		return Math.sqrt(6.0 / (layerNeurons + layerNeuronsNext));
    	}
		// Any initType other than the two constants falls back to the uniform range.
		return Math.sqrt(6.0 / (layerNeurons + layerNeuronsNext));
    }

    public static double getInitializationValue(final double range, final int initType, final Randomizer rand) {
    	switch (initType){
    	case INIT_XAVIER_NORMAL:
    		return rand.Normal(0.0, range);

    	case INIT_XAVIER_UNIFORM:
        	return rand.Uniform(-range, range);
    	}
        // Unknown init types draw uniformly, matching the fallback range above.
        return rand.Uniform(-range, range);
    }



	public Layer(){}

	public Layer( NeuralNetwork neuralNet, int layer ){
        // get neurons from neural net
        setNeuronsList(neuralNet, layer);
	}

	protected transient Neuron[] neurons;


    public void setNeuronsList(NeuralNetwork neuralNet, int layer){
        ArrayList<Neuron> list = new ArrayList<Neuron>();

        // Scans every neuron in the network, so the layer keeps the network's neuron order; a
        // layer index with no neurons yields a zero-length array.
        for ( Neuron neuron: neuralNet.neurons ){
        	if ( neuron.layer == layer )
        		list.add(neuron);
        }
        neurons = list.toArray(new Neuron[list.size()]);
    }
	
	/**
	 * Adjust outgoing weights when dropout is applied
	 */
    public void adjustForDropout( double activeProb )
    {
        // Each outgoing weight is scaled in place, e.g. 0.5 becomes 0.4 with activeProb 0.8;
        // calling this twice compounds the scaling.
        for ( Neuron neuron: neurons){
        	for ( Synapse syn: neuron.getSynapsesOut() ){
        		syn.setWeight(syn.getWeight() * activeProb);
        	}
        }
    }

	/**
	 * @return the neurons
	 */
	public Neuron [] getNeurons() {
		return neurons;
	}

	/**
	 * @param neurons the neurons to set
	 */
	public void setNeurons(final Neuron [] neurons) {
		this.neurons = neurons;
	}

	public Neuron getNeurons(final int index)
	{
		return neurons[index];
	}

	public void setNeurons(final int index, final Neuron newNeurons) {
		this.neurons[index] = newNeurons;
	}

}
