/*
 * Trains one plain neural net for a gene selection and also holds the scoring helpers that the
 * compound subclass reuses. run calls the overridable trainModel and keeps either the returned
 * result or the thrown exception for whoever reads the task afterwards. trainModel initializes a
 * model from the info and trains it on the selected input columns. evaluate then de-normalizes the
 * rows and computes the DCC fitness along with RMS train and test errors. compareTo orders tasks
 * by training expense, highest first, so a sorted collection starts with the costliest task.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.common.InMemPatternSet;
import com.norsavia.common.PatternSet;
import com.norsavia.models.genetictrainer.GenAlgPopulation;
import com.norsavia.models.genetictrainer.SingleTrainTaskInfo;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.models.utils.DirectionalChangeCorrelation;

import java.util.Arrays;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//A runnable which produces a neural net model from an input pattern set given some config parameters
@SuppressWarnings("Duplicates")
public class SingleTrainTask implements Runnable, Comparable
{
	/**
	 * Shared by all tasks; it is also passed into model consultation and the DCC calculation.
	 */
	private static Logger logger = LogManager.getLogger(SingleTrainTask.class);

	//A reference to the meat and potatoes of this training task
	protected SingleTrainTaskInfo info;

	//the result 
	private RemoteTrainTaskResult result;
	
	//the exception thrown during training, if any
	private Throwable throwable;
	
	//The pattern set to use for training
	protected PatternSet patternSet;

    /**
     * Population this task belongs to; it is only stored and exposed here, and the two-argument
     * constructor leaves it null.
     */
    protected GenAlgPopulation pop;

	public SingleTrainTask(SingleTrainTaskInfo info, PatternSet patternSet)
	{
		this.info = info;
		this.patternSet = patternSet;
	}

	public SingleTrainTask(SingleTrainTaskInfo info, GenAlgPopulation pop, PatternSet patternSet) {
		this.info = info;
		this.pop = pop;
		this.patternSet = patternSet;
	}

	//do training and keep either the result or the exception
	@Override
	public void run()
	{
		// An InterruptedException is stored without logging, while any other Exception is logged
		// by its message and then stored; throwables that are not Exceptions propagate out of run.
		try 
		{
            result = trainModel();
		} catch (InterruptedException exc) {
			throwable = exc;
		} catch (Exception exc) {
			logger.log(Level.ERROR, exc.getMessage());
			throwable = exc;
		}
	}
	
	protected RemoteTrainTaskResult trainModel() throws Exception
	{
        //create a neural net model using the given parameters, train it, and return the result
		NeuralNetModel model = new NeuralNetModel();
		model.initialize(
				info.getInputNames(),
				new String[]{info.getGenConfig().getOutputs()[0].getName()},
				info.getInputMins(),
				info.getInputMaxes(),
				new double[]{info.getGenConfig().getOutputs()[0].getMin()},
				new double[]{info.getGenConfig().getOutputs()[0].getMax()},
				null
				);
        model.setName(model.getTrainingConfig().getJobTag());
		model.getModelConfig().setHiddenLayers(info.getLocalModelConfig().getHiddenLayers());
		model.setModelConfig(info.getLocalModelConfig());
		model.setTrainingConfig(new TrainingConfig(info.getLocalTrainingConfig()));
        model.getTrainingConfig().setGenTrainer(true);
		model.getTrainingConfig().setAutoSaveAfterTraining(false);
		model.getTrainingConfig().setReuseWeights(false);
		PatternSet curPS = patternSet.inputColumnsSubset(info.getColIndices());
		model.copyNormalizationParams(curPS);
		// The training patterns are set directly here, while the compound task calls setupTraining
		// instead.
		model.setTrainPatternSet(curPS);
		model.startTraining(false);
        model.getTrainingConfig().setAutoSaveAfterTraining(true);
        model.getTrainingConfig().setReuseWeights(true);
        model.getTrainingConfig().setGenTrainer(false);
        return evaluate(info, model, curPS, model.wasTrainingSuccessful());
	}

	//determine the fitness of a neural net model and produce a result
	static RemoteTrainTaskResult evaluate(SingleTrainTaskInfo info, NeuralNetModel model,
                                          PatternSet curPS, boolean trainingSucceeded) throws Exception
	{
		//list of de-normalized patterns
		double[][] deNormedPS = InMemPatternSet.deNormalizeRows(
				curPS, 
				info.getLocalModelConfig().getInputNormType() , 
				info.getLocalModelConfig().getOutputNormType(),
				info.getInputMins(), 
				info.getInputMaxes(),
				new double[]{info.getOutputMin()}, 
				new double[]{info.getOutputMax()});

		double[] dccFitness = getDccs(info.getGenConfig().getDccFitnessDeadBands(), model,
                getSortedPatterns(curPS, deNormedPS), trainingSucceeded
		);
		
		//produce result
        if (trainingSucceeded)
        {
            // Train error covers rows [0, numTrain) and test error covers [numTrain, numPatterns),
            // so the pattern set must hold its train rows first. If there are no test rows,
            // getError divides 0 by 0 and the test error is NaN.
            return new RemoteTrainTaskResult(
                    info.getGeneSelection(),
                    model,
                    dccFitness,
                    getError(model, deNormedPS, 0,
                            curPS.getNumTrainPatterns()),
                    getError(model, deNormedPS, curPS.getNumTrainPatterns(),
                            curPS.getNumPatterns()),
                    true);
        }
        else
        {
            return new RemoteTrainTaskResult(
                    info.getGeneSelection(),
                    model,
                    dccFitness,
                    Double.NaN,
                    Double.NaN,
                    false);
        }
	}

    /**
     * Copies the dead bands into a single-row matrix and returns row 0 of CalculateDCC's output.
     * On failure, or with an empty dead-band array, it returns a zero array with one entry per
     * dead band, which has length 0 when there are none.
     */
    public static double[] getDccs(double[] deadbandsToCheck, NeuralNetModel model, double[][] lDenormedSorted,
                                   boolean success) throws Exception
    {
        double[] dccFitness;
        double[][] deadbands = new double[1][deadbandsToCheck.length];
        if (success && deadbandsToCheck.length > 0)
        {
            System.arraycopy(deadbandsToCheck, 0, deadbands[0], 0, deadbandsToCheck.length);
            dccFitness = DirectionalChangeCorrelation.CalculateDCC(model, lDenormedSorted, deadbands, null, logger)[0];
        }
        else
        {
            dccFitness = new double[deadbands[0].length];
        }
        return dccFitness;
    }

	/**
	 * A higher expense sorts earlier; for example, expenses 5 and 3 return -1. Passing anything
	 * other than a SingleTrainTask throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o)
	{
        //sort from most expensive to least
        SingleTrainTask comp = (SingleTrainTask) o;
		if (info.getTrainingExpense() > comp.getInfo().getTrainingExpense())
		{
			return -1;
		}
		else if (info.getTrainingExpense() < comp.getInfo().getTrainingExpense())
		{
			return 1;
		}
		return 0;
	}

	public SingleTrainTaskInfo getInfo()
	{
		return info;
	}

	public void setInfo(SingleTrainTaskInfo info)
	{
		this.info = info;
	}

	public void setPop(GenAlgPopulation pop)
	{
		this.pop = pop;
	}

	public GenAlgPopulation getPop()
	{
		return pop;
	}

	/**
	 * Returns the de-normalized rows as given, in their existing order.
	 */
	public static double[][] getSortedPatterns(PatternSet ps, double[][] deNormedPatterns)
	{
        return deNormedPatterns;
	}


	//get the error when predicting a set of patterns
	static double getError(NeuralNetModel nnm, double[][] patterns, int startIndex, int endIndex)
		throws Exception
	{

		double err = 0;
		// Each row holds the inputs followed by the output, so the output sits at the index equal
		// to the input count.
		int outi = nnm.getNumInputs();
        double outputRange = nnm.getOutputMaxs(0) - nnm.getOutputMins(0);

		// Arrays.copyOf trims each row to the input count, so the output value is not fed to
		// consult.
		for (int i = startIndex; i < endIndex; ++i)
		{
            //check the current models prediction accuracy
            double[] predictions = nnm.consult(Arrays.copyOf(patterns[i],
					nnm.getInputNames().length), logger);

            //get the error rate on the output attribute
            double actualError = predictions[0] - patterns[i][outi];
            err += (actualError * actualError);
		}
		// The sum is divided by the number of rows in the range; an empty range gives 0/0, which
		// is NaN.
		err /= (endIndex - startIndex);
        // The RMS error is scaled by the output range. For example, squared errors 1 and 9 over 2
        // rows give a mean of 5 and a root of about 2.236, and with a range of 10 that is about
        // 0.224. A zero range yields infinity or NaN.
        err = Math.sqrt(err) / outputRange;
		return err;
		
	}
	
	protected double getTestError(NeuralNetModel nnm, double[][] patterns, PatternSet fullPs)
			throws Exception
		{

			double testError = 0;
			int outi = nnm.getNumInputs();
            double outputRange = nnm.getOutputMaxs(0) - nnm.getOutputMins(0);

			// This runs from the train count to the end of the array but divides by
			// getNumTestPatterns, so it matches getError only when those two counts agree.
			for (int i = fullPs.getNumTrainPatterns(); i < patterns.length; ++i)
			{
                //check the current models prediction accuracy
                double[] predictions =
                        nnm.consult(Arrays.copyOf(patterns[i], 
                        		nnm.getInputNames().length), 
                        		logger);

                //get the error rate on the output attribute
                double actualError = predictions[0] - patterns[i][outi];
                testError +=
                        (actualError * actualError);
			}
			testError /= fullPs.getNumTestPatterns();
            testError = Math.sqrt(testError) / outputRange;
			return testError;
			
		}

	/**
	 * Null until a run completes without an exception.
	 */
	public RemoteTrainTaskResult getResult() {
		return result;
	}

	public Throwable getThrowable() {
		return throwable;
	}
}
