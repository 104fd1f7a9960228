/*
 * Trains one compound neural model for a gene selection and scores it. The constructor stores a
 * copy of the given model built with flag true, and that copy serves as a template. Each
 * trainModel call builds a new model from the template with flag false. It initializes that model
 * with the info's inputs and the first configured output, then trains it on the columns picked by
 * the info's column indices. evaluateCnn then scores the result with the base class's
 * de-normalization, DCC and error helpers, and the base class's run stores what comes back.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.common.InMemPatternSet;
import com.norsavia.common.PatternSet;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.genetictrainer.GenAlgPopulation;
import com.norsavia.models.genetictrainer.SingleTrainTaskInfo;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.TrainingConfig;

//A runnable which produces a compound model from an input pattern set given some config parameters
@SuppressWarnings("Duplicates")
public class SingleCompoundTrainTask extends SingleTrainTask
{
    /**
     * Model built and trained by the latest trainModel call; it stays null until that call or
     * setCnnModel sets it.
     */
    private CompoundNeuralModel cnnModel;
    /**
     * Template set once in the constructor; each trainModel builds a new model from it, so a
     * second run does not start from the model the first run trained.
     */
    private final CompoundNeuralModel cnnModelIn;

    public CompoundNeuralModel getCnnModel()
    {
        return cnnModel;
    }

    public void setCnnModel(CompoundNeuralModel cnnModel)
    {
        this.cnnModel = cnnModel;
    }

	public SingleCompoundTrainTask(SingleTrainTaskInfo info, CompoundNeuralModel cnnModel,
                                   PatternSet ps)
	{
		super(info, ps);
        cnnModelIn = new CompoundNeuralModel(cnnModel, true);
	}

	public SingleCompoundTrainTask(SingleTrainTaskInfo info, CompoundNeuralModel cnnModel,
                                   GenAlgPopulation pop, PatternSet ps)
	{
		super(info, pop, ps);
        cnnModelIn = new CompoundNeuralModel(cnnModel, true);
	}

	@Override
	protected RemoteTrainTaskResult trainModel() throws Exception
	{
		//create a compound model from the input model, do training, and return the result
		cnnModel = new CompoundNeuralModel(cnnModelIn, false);
		cnnModel.initialize(info.getInputNames(), info.getModelOnlyInputNames(),
                new String[]{info.getGenConfig().getOutputs()[0].getName()},
                info.getInputMins(), info.getInputMaxes(),
                new double[]{info.getGenConfig().getOutputs()[0].getMin()},
                new double[]{info.getGenConfig().getOutputs()[0].getMax()}, null);
        cnnModel.setMustGenerateClusters(false);
		cnnModel.setModelConfig(new ModelConfig(info.getLocalModelConfig()));
		cnnModel.setTrainingConfig(new TrainingConfig(info.getLocalTrainingConfig()));
        cnnModel.setName(cnnModel.getTrainingConfig().getJobTag());
		cnnModel.getTrainingConfig().setAutoSaveAfterTraining(false);
		cnnModel.getTrainingConfig().setReuseWeights(false);
        cnnModel.getTrainingConfig().setGenTrainer(true);
        // Only the input columns listed in getColIndices are kept, and the normalization
        // parameters on the next line come from this subset, so they match the inputs the model is
        // trained on.
        PatternSet curPS = patternSet.inputColumnsSubset(info.getColIndices());
		cnnModel.copyNormalizationParams(curPS);
		cnnModel.setupTraining();
		cnnModel.startTraining(false);
        cnnModel.getTrainingConfig().setAutoSaveAfterTraining(true);
        cnnModel.getTrainingConfig().setReuseWeights(true);
        cnnModel.getTrainingConfig().setGenTrainer(false);
		// The success flag is read after training, and it decides whether real errors or NaN go
		// into the result.
		return evaluateCnn(info, cnnModel, curPS, cnnModel.wasTrainingSuccessful());
	}

	//determine the fitness of a compound model and produce a result
	static RemoteTrainTaskResult evaluateCnn(SingleTrainTaskInfo info, CompoundNeuralModel cnnModel,
                                             PatternSet curPS, boolean trainingSucceeded) throws Exception
	{
		//list of de-normalized patterns
		double[][] deNormedPS = InMemPatternSet.deNormalizeRows(
				curPS,
				info.getLocalModelConfig().getInputNormType(),
				info.getLocalModelConfig().getOutputNormType(),
				info.getInputMins(),
				info.getInputMaxes(),
				new double[]{info.getOutputMin()},
				new double[]{info.getOutputMax()});
		// When training failed or no dead bands are configured, getDccs returns all zeros, one per
		// dead band.
		double[] dccFitness = getDccs(info.getGenConfig().getDccFitnessDeadBands(), cnnModel,
                getSortedPatterns(
				curPS, deNormedPS
		), trainingSucceeded);

		//produce result
        if (trainingSucceeded)
        {
            // The reported test error is the larger of the model's own weighted test error and the
            // RMS error measured over every pattern, from index 0 to getNumPatterns. For example,
            // 0.04 and 0.06 give 0.06.
            double curTestError = cnnModel.getWeightedTestError(0);
            //measure the error on the de-normalized patterns
            double curMeasuredError = getError(cnnModel, deNormedPS, 0, curPS.getNumPatterns());
            //pick the larger one
            curTestError = Math.max(curTestError, curMeasuredError);
            return new RemoteTrainTaskResult(
                    info.getGeneSelection(),
                    cnnModel,
                    dccFitness,
                    cnnModel.getWeightedTrainError(0),
                    curTestError,
                    true);
        }
        else
        {
            // A failed run still returns the model and the zero DCC array, but with NaN errors and
            // a false flag so callers can tell it apart.
            return new RemoteTrainTaskResult(
                    info.getGeneSelection(),
                    cnnModel,
                    dccFitness,
                    Double.NaN,
                    Double.NaN,
                    false);
        }
	}

    public CompoundNeuralModel getCnnModelIn()
    {
        return cnnModelIn;
    }
}
