/*
 * Scores trained candidates and orders them by that score. CalculateFitness adds a per-gene
 * penalty to a weighted overfitting penalty, then getFitness blends train accuracy, test accuracy
 * and DCC values by their weights, subtracts the penalty and keeps only results from 0 to 100.
 * ResultDiff compares two results on the same blend without penalties, and compare sorts items
 * highest fitness first.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.models.genetictrainer.TrainerResultItem;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.GriffinLogger;

import java.util.Comparator;

public class GeneticTrainerResultItemComparator implements Comparator<TrainerResultItem> {
	double trainW;
	double testW;
	double[] dccWs;
	
	public GeneticTrainerResultItemComparator(double[] dccW, double trainW, double testW) {
		this.dccWs = dccW;
		this.trainW = trainW;
		this.testW = testW;
	}
	
    @Override
    public int compare(TrainerResultItem a, TrainerResultItem b)
    {
    	// b minus a gives descending order: a at 80 and b at 60 yields -1, so a comes first; a NaN
    	// fitness compares as 0 against everything.
    	double result = b.getFitness() - a.getFitness();
    	if (result < 0) {
    		return -1;
    	} else if (result > 0) {
    		return 1;
    	} else {
    		return 0;
    	}
    }
    
    public static double getGenesPenalty(boolean[] genesSelected, GeneticTrainerConfig config) {
    	int numGenes = 0;
    	for (boolean gene : genesSelected) {
    		if (gene) {
    			numGenes++;
    		}
    	}
    	
    	// For example 3 selected genes at 0.5 each give a penalty of 1.5.
    	return numGenes * config.getPenaltyPerGene();
    }
    
    public static double getOverfittingPenalty(double trainError, double testError, GeneticTrainerConfig config) {
    	if (config.isPenalizeOverfitting()){
	    	// Only a test error above the train error counts, scaled by 100 into percentage
	    	// points: train 0.05 and test 0.08 give 3.0.
	    	if (trainError < testError) {
	    		return (testError - trainError) * 100.0;
	    	} else {
	    		return 0;
	    	}
   		} else {
    		return 0;
    	}
    }
    
    public static double getFitness(double[] dccWs, double trainW, double testW, double[] dcc, double trainErr, double testErr, double penalty) {
		//f(x) = (Weight1 * Val1) + (Weight2 * Val2)) / (Weight1+Weight2)
		int nonDccVals = 2;
		// Slots 0 and 1 hold train and test, DCC entries follow. dcc must be no longer than dccWs
		// or arraycopy throws, and with an empty dcc the DCC weights stay zero so only train and
		// test count.
		double[] fitVals = new double[dccWs.length + nonDccVals];
		double[] fitWeights = new double[dccWs.length + nonDccVals];
		
		if (dcc.length > 0) {
			System.arraycopy(dccWs, 0, fitWeights, nonDccVals, dccWs.length);
		}
		
		fitWeights[0] = trainW;
		fitWeights[1] = testW;
		
		if (dcc.length > 0) {
			System.arraycopy(dcc, 0, fitVals, nonDccVals, dcc.length);
		}
		
		// Errors become accuracy percentages, e.g. a train error of 0.1 gives 90.
		fitVals[0] = 100.0 * (1.0 - trainErr);
		fitVals[1] = 100.0 * (1.0 - testErr);
		
		//DCC values can be NaN; set them to zero so fitness is still calculated
		for (int i = nonDccVals; i < fitVals.length; i++) {
			if (!Double.isFinite(fitVals[i])) {
				GriffinLogger.warn("No valid DCC(NaN). Ignoring DCC for fitness");
				fitVals[i] = 0;
			}
		}
		
		double fit = DoubleMath.weightedSum(fitVals, fitWeights);
		
		fit = fit - penalty;

    	// A score outside 0 to 100, including one pushed below zero by penalties, becomes 0 rather
    	// than the nearest bound.
    	if(!Double.isFinite(fit) || fit > 100 || fit < 0) {
    		fit = 0;
    	}

		return fit;
    }

    public static double ResultDiff(double[] dccWs, double trainW, double testW, double[] dccA, double trainErrA, double testErrA, double[] dccB, double trainErrB, double testErrB) {
        //f(x) = (Weight1 * Val1) + (Weight2 * Val2)) / (Weight1+Weight2)
        int nonDccVals = 2;
        double[] fitValsA = new double[dccWs.length + nonDccVals];
        double[] fitValsB = new double[dccWs.length + nonDccVals];
        double[] fitWeights = new double[dccWs.length + nonDccVals];

        System.arraycopy(dccA, 0, fitValsA, nonDccVals, dccA.length);
        System.arraycopy(dccB, 0, fitValsB, nonDccVals, dccB.length);
        System.arraycopy(dccWs, 0, fitWeights, nonDccVals, dccWs.length);

        fitValsA[0] = 100.0 * (1.0 - trainErrA);
        fitValsB[0] = 100.0 * (1.0 - trainErrB);
        fitValsA[1] = 100.0 * (1.0 - testErrA);
        fitValsB[1] = 100.0 * (1.0 - testErrB);

        double fitA = DoubleMath.weightedSum(fitValsA, fitWeights);
        double fitB = DoubleMath.weightedSum(fitValsB, fitWeights);

        // Here DCC weights are used even when a DCC array is empty, and no NaN handling, penalty
        // or limit applies; a positive return means B scores higher.
        return fitB-fitA;
    }
    
    /**
     * The overfitting penalty is scaled by the larger error weight over the total weight: raw
     * penalty 3, weights 2 and 1, total 4 give 3 * 2 / 4 = 1.5.
     */
    public static double CalculateFitness(GeneticTrainerConfig config, boolean[] geneSelection, double[] dccs, double trainError, double testError) {
		// genes penalty
		double genesPenalty = getGenesPenalty(geneSelection, config);
		
		// overfitting penalty
		double overfittingPenalty = getOverfittingPenalty(trainError, testError, config)
				* Math.max(config.getTrainErrorFitnessWeight(), config.getTestErrorFitnessWeight())
				/ config.getTotalFitnessWeight();
		
		//calculate fitness
		double fitness = getFitness(config.getDccFitnessWeights(), 
									config.getTrainErrorFitnessWeight(),
									config.getTestErrorFitnessWeight(),
									dccs, 
									trainError, 
									testError, 
									genesPenalty + overfittingPenalty);
    	return fitness;
    }
}
