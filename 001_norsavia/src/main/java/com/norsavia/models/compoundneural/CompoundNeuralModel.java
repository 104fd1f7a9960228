/*
 * Splits training data into clusters and trains one neural sub-network per significant cluster,
 * plus a default network trained on the combined cluster data. Clusters come either from
 * breakpoints on chosen variables or from manual cluster definitions. The input list is the
 * modelling inputs followed by any extra cluster or breakpoint variables: consolidateInputList
 * builds it, and lazily built index caches map those names to positions in a full input vector.
 * run() then goes through clustering, training each cluster element (in a thread pool when there
 * is more than one), training the default network and merging in older elements. consult sends
 * each pattern to the first matching cluster's network and otherwise falls back to the default
 * network.
 */
package com.norsavia.models.compoundneural;

import com.norsavia.common.PatternSet;
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.AbstractClusteredNNetModel;
import com.norsavia.models.IClusteredNNetModel;
import com.norsavia.models.ModelFile;
import com.norsavia.models.cluster.ClusterGenerator;
import com.norsavia.models.cluster.ClusterInfo;
import com.norsavia.models.cluster.ClusteringResult;
import com.norsavia.models.cluster.VariableBreakpoints;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.models.ui.AbstractModelEditor;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.IOUtils;
import com.norsavia.utils.ReasonsCounter;
import com.norsavia.utils.file.CsvFileReader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;

/**
 * Fields marked transient hold per-run training state and index caches; after deserialization they
 * are rebuilt lazily or reset in readResolve.
 */
public class CompoundNeuralModel extends AbstractClusteredNNetModel implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Created inside the model's cluster folder; this file becomes the default network's training
	 * data in run().
	 */
	private static final String COMBINED_CLUSTER_DATA_FILENAME = "CombinedClusterData.csv";
	public CompoundNeuralModel(){
	}
	
	/**
	 * Delegates to the two-argument constructor with copyOnlyConfig false.
	 */
	public CompoundNeuralModel(CompoundNeuralModel from){
		this(from, false);
	}
	
	/**
	 * copyOnlyConfig is only forwarded to the superclass. The cluster settings, breakpoints,
	 * modelling names, significant clusters and elements below are copied in every case.
	 * getInputsOnlyModel relies on this to build sub-network templates.
	 */
	public CompoundNeuralModel(CompoundNeuralModel from, boolean copyOnlyConfig){
		super(from, copyOnlyConfig);
		
		this.fileToClusterAndTrain = from.fileToClusterAndTrain;
        this.maxAgeOfDataInDays = from.maxAgeOfDataInDays;
        this.maxNumOfPatternsPerCluster = from.maxNumOfPatternsPerCluster;
        this.maxTrainingThreads = from.maxTrainingThreads;
        
        this.minNumberOfPatternsPerClusterToBeSignificant = from.minNumberOfPatternsPerClusterToBeSignificant;
        this.enableDataPurging = from.enableDataPurging;
        this.purgeThresholdPercent = from.purgeThresholdPercent;
        
        this.useManualClusterDefinition = from.useManualClusterDefinition;
        this.clusters = ClusterInfo.copyOf(from.clusters);
        this.breakpoints = VariableBreakpoints.copyOf(from.breakpoints);
        // A null array stays null, so a model that was never initialized can still be copied.
        this.modellingInputNames = from.modellingInputNames != null ? Arrays.copyOf(from.modellingInputNames, from.modellingInputNames.length) : null;
        
        if(from.combinedClusterFile != null)
            this.combinedClusterFile = new File(from.combinedClusterFile.getAbsolutePath());
        
        // Each significant cluster is wrapped in a new ClusterInfo, so replacing entries in this
        // list leaves the source's list as it was. from.significantClusters must be non-null;
        // readResolve guarantees this for deserialized models.
        this.significantClusters = new ArrayList<ClusterInfo>();
        from.significantClusters.forEach(info -> this.significantClusters.add(new ClusterInfo(info)));
        // Elements are rebuilt in the same order, so element i still matches significant cluster i
        // in the copy.
        if(from.getElements() != null){
        	this.elements = new NeuralClusterElement[from.getElements().length];
        	for(int i = 0; i < this.elements.length; i++)
				this.elements[i] = new NeuralClusterElement(from.getElements(i), from.getElements(i).getClusterInfo());
        }
	}
	
	/**
	 * Initializes the model using the inputs as the modelling inputs.
	 * @param inputNames      array of input names for this compound neural network
	 * @param outputNames     array of output names for this compound neural network
	 * @param inputMins       minimum values for the inputs
	 * @param inputMaxs       maximum values for the inputs
	 * @param outputMins      minimum values for outputs
	 * @param outputMaxs      maximum values for outputs
	 * @param ioDataFile      file containing input/output data
	 */
	@Override
	public void initialize(String[] inputNames,
			String[] outputNames,
			double[] inputMins,
			double[] inputMaxs,
			double[] outputMins,
			double[] outputMaxs,
			File ioDataFile){
		
		// Every input is treated as a modelling input here; consolidateInputList in the overload
		// then appends any cluster or breakpoint variables after them.
		initialize(inputNames, inputNames, outputNames, 
				inputMins, inputMaxs, 
				outputMins, outputMaxs, 
				ioDataFile);
	}
	
	/**
	 * The order matters. The superclass stores names and ranges first, then consolidateInputList
	 * rebuilds inputNames from modellingInputNames and widens the min/max arrays. Only after that
	 * can buildBreakpointVariableIndices map names to their final positions.
	 */
	public void initialize(String[] inputNames, 
			String[] modellingInputNames,
			String[] outputNames,
			double[] inputMins,
			double[] inputMaxs,
			double[] outputMins,
			double[] outputMaxs,
			File trainingDataFile){
		
		super.initialize(inputNames,
				outputNames,
				inputMins,
				inputMaxs,
				outputMins,
				outputMaxs,
				trainingDataFile);
		
		this.setModellingInputNames(modellingInputNames);
		// Clears the existing sub-networks. The next run() then has nothing to reuse, and
		// getAllInternalClusterNetwork returns null.
		this.elements = null;
		consolidateInputList();
        buildBreakpointVariableIndices();
	}

	/**
	 * Still read by readResolve as the training data file for serialized models that have no
	 * TrainingConfig.
	 */
	@Deprecated
	protected String fileToClusterAndTrain = "";
	/** Moved to TrainingConfig **/
	@Deprecated
	public String getFileToClusterAndTrain() { return fileToClusterAndTrain; }
	@Deprecated
	public void setFileToClusterAndTrain(String fileToClusterAndTrain) { this.fileToClusterAndTrain = fileToClusterAndTrain; }
	
	
	/**
	 * Used only when useManualClusterDefinition is false. It is read by consolidateInputList,
	 * getAllClusterVarNames, generateClusters and the breakpoint index cache.
	 */
	protected VariableBreakpoints[] breakpoints;
	public VariableBreakpoints[] getBreakpoints(){ return breakpoints; }
	public void setBreakpoints(VariableBreakpoints[] breakpoints){ this.breakpoints = breakpoints; }
	public VariableBreakpoints getBreakpoints(int index){ return breakpoints[index]; }
	public void setBreakpoints(int index, VariableBreakpoints newBreakpoints){ breakpoints[index] = newBreakpoints; }
	
	/**
	 * Picks between breakpoints and clusters everywhere the model builds its input list, names its
	 * cluster variables, generates clusters or routes a consult.
	 */
	protected boolean useManualClusterDefinition = false;
	public boolean isUseManualClusterDefinition(){ return useManualClusterDefinition; }
	public void setUseManualClusterDefinition(boolean useManualClusterDefinition){ this.useManualClusterDefinition = useManualClusterDefinition; }
	
	
	protected ClusterInfo[] clusters = null;
	public ClusterInfo[] getClusters(){ return clusters; }
	public void setClusters(ClusterInfo[] clusters){ this.clusters = clusters; }
	public ClusterInfo getClusters(int index){ return clusters[index]; }
	public void setClusters(int index, ClusterInfo newClusters){ clusters[index] = newClusters; }
	
	/**
	 * Passed to ClusterGenerator as the per-cluster pattern cap.
	 */
	protected int maxNumOfPatternsPerCluster = 50000;
	public int getMaxNumOfPatternsPerCluster(){ return maxNumOfPatternsPerCluster; }
	public void setMaxNumOfPatternsPerCluster(int maxNumOfPatternsPerCluster){ this.maxNumOfPatternsPerCluster = maxNumOfPatternsPerCluster; }
	
	/**
	 * Zero or a negative value means run() sizes its pool from Runtime.availableProcessors().
	 */
	protected int maxTrainingThreads = 0;
	public int getMaxTrainingThreads(){ return maxTrainingThreads; }
	public void setMaxTrainingThreads(int maxTrainingThreads){ this.maxTrainingThreads = maxTrainingThreads; }
	
	
	protected int maxAgeOfDataInDays = 0;
	public int getMaxAgeOfDataInDays(){ return maxAgeOfDataInDays; }
	public void setMaxAgeOfDataInDays(int maxAgeOfDataInDays){ this.maxAgeOfDataInDays = maxAgeOfDataInDays; }
	
	
	
	/**
	 * A cluster whose purged pattern count is at least this value joins significantClusters in
	 * generateClusters. The value is also passed to the generator itself.
	 */
	protected int minNumberOfPatternsPerClusterToBeSignificant = 20;
	public int getMinNumberOfPatternsPerClusterToBeSignificant(){ return minNumberOfPatternsPerClusterToBeSignificant; }
	public void setMinNumberOfPatternsPerClusterToBeSignificant(int minNumberOfPatternsPerClusterToBeSignificant){ this.minNumberOfPatternsPerClusterToBeSignificant = minNumberOfPatternsPerClusterToBeSignificant; }
	
	// If this flag is set, any cluster that is not trained with new data will be removed from the model
	private boolean dropOldSubModelsIfNoNewData = false;
	public boolean isDropOldSubModelsIfNoNewData(){ return dropOldSubModelsIfNoNewData; }
	public void setDropOldSubModelsIfNoNewData(boolean dropOldSubModelsIfNoNewData){ this.dropOldSubModelsIfNoNewData = dropOldSubModelsIfNoNewData; }
	
	@Deprecated
	protected int minPercentOfSignificantClustersToBeSuccess = 20;
	
	/**
	 * Passed to ClusterGenerator together with purgeThresholdPercent.
	 */
	protected boolean enableDataPurging = false;
	public boolean isEnableDataPurging(){ return this.enableDataPurging; }
	public void setEnableDataPurging(boolean enable){ this.enableDataPurging = enable; }
	protected int purgeThresholdPercent = 5;
	
	
	/**
	 * Entry i matches significantClusters.get(i) for the first significantClusters.size() entries.
	 * When dropOldSubModelsIfNoNewData is false, run() appends older unmatched elements after
	 * those. consult and the weighted error methods look only at the first
	 * significantClusters.size() entries.
	 */
	protected NeuralClusterElement[] elements;
	/**
	 * Fallback network used by consult when no significant cluster matches, or when the matching
	 * cluster is flagged as not good for consult.
	 */
	protected NeuralNetModel defaultNeuralModel;
	
	double weightedTestError;
	double weightedTrainError;
	
	public int getPurgeThresholdPercent(){ return purgeThresholdPercent; }
	public void setPurgeThresholdPercent(int purgeThresholdPercent){ this.purgeThresholdPercent = purgeThresholdPercent; }
	public NeuralClusterElement[] getElements(){ return elements; }
	public void setElements(NeuralClusterElement[] elements){ this.elements = elements; }
	public NeuralClusterElement getElements(int index){ return elements[index]; }
	public void setElements(int index, NeuralClusterElement newElements){ elements[index] = newElements; }

	public NeuralNetModel getDefaultNeuralModel(){ return defaultNeuralModel; }
	public void setDefaultNeuralModel(NeuralNetModel defaultNeuralModel){ this.defaultNeuralModel = defaultNeuralModel; }

	/**
	 * The folder is derived from the model name, so renaming the model points cluster files at a
	 * different folder.
	 */
	public String getClusterFilesFolder(){
		return PlatformSettings.GetModelClusterDirectory(this.name).getAbsolutePath(); 
	}
	
	/**
	 * Reports true if any element or the default network reports it. A null elements array or null
	 * default network is simply skipped.
	 */
	@Override
	public boolean isDeserializedFromObjectGraph(){
		if(elements != null){
			for(NeuralClusterElement elem : elements){
				if(elem != null && elem.isDeserializedFromObjectGraph())
					return true;
			}
		}
		if(defaultNeuralModel != null && defaultNeuralModel.isDeserializedFromObjectGraph())
			return true;
		
		return false;
	}
	
	/**
	 * Each output's value is the pattern-weighted average from getWeightedTestError.
	 */
	@Override
	public double[] getTestErrors(){
		double[] retval = new double[this.outputNames.length];
		for(int i = 0; i < this.outputNames.length; i++)
			retval[i] = getWeightedTestError(i);
		
		return retval;
	}
	
	@Override
	public double getTrainError(int index){
		return getTrainErrors()[index];
	}
	
	@Override
	public double getTestError(int index){
		return getTestErrors()[index];
	}
	
	/**
	 * Averages each cluster network's train error weighted by the patterns it trained on. The
	 * default network is then counted only for the patterns it has beyond the clusters' total.
	 * Example: cluster errors 0.1 on 100 and 0.2 on 200 patterns, default error 0.3 on 500
	 * patterns: 10 + 40 + 0.3 × 200 = 110, and 110 / 500 = 0.22. defaultNeuralModel must be
	 * non-null.
	 */
	public double getWeightedTrainError(int index){
		double totalError = 0.0;
		int totalPatterns = 0;
		for(int i = 0; i < significantClusters.size(); i++){
			totalError += elements[i].getOutputNetworks(index).getTrainError() * elements[i].getOutputNetworks(index).getNumPatternsTrainedOn();
			totalPatterns += elements[i].getOutputNetworks(index).getNumPatternsTrainedOn();
		}
		// Adds in the number of training set inputs without a count, so it doesn't count any duplicates of the cluster set
		int uniqueDefaultPatterns = defaultNeuralModel.getOutputNetworks(index).getNumPatternsTrainedOn() - totalPatterns;
		totalError += defaultNeuralModel.getTrainError(index) * uniqueDefaultPatterns;
		totalPatterns += uniqueDefaultPatterns;
		
		return totalError/totalPatterns;
	}

	/**
	 * Unlike the train error, the default network is weighted here by its full trained-on count,
	 * and the weights are trained-on counts rather than test-set sizes. Example: cluster error 0.1
	 * on 100 patterns and default error 0.2 on 300 gives (10 + 60) / 400 = 0.175.
	 */
	public double getWeightedTestError(int index){
		double totalError = 0.0;
		double totalPatterns = 0.0;
		for(int i = 0; i < significantClusters.size(); i++){
			totalError += elements[i].getOutputNetworks(index).getTestError() * elements[i].getOutputNetworks(index).getNumPatternsTrainedOn();
			totalPatterns += elements[i].getOutputNetworks(index).getNumPatternsTrainedOn();
		}
		totalError += defaultNeuralModel.getOutputNetworks(index).getTestError() * defaultNeuralModel.getOutputNetworks(index).getNumPatternsTrainedOn();
		totalPatterns += defaultNeuralModel.getOutputNetworks(index).getNumPatternsTrainedOn();
		
		return totalError/totalPatterns;
	}
	
	@Override
	public double[] getTrainErrors(){
		double[] retval = new double[this.outputNames.length];
		for(int i = 0; i < this.outputNames.length; i++)
			retval[i] = getWeightedTrainError(i);
		
		return retval;
	}
	
	/**
	 * Consult-time filter state. It is not serialized, so a deserialized model starts with no
	 * filtering until setMaximumModelErrorForConsult is called.
	 */
	transient double maximumModelErrorForConsult = 0.0;
	transient boolean subModelGoodForConsult[];
	transient Thread trainingThread;
	transient NeuralNetModel currentlyTrainedNet;
	
	/**
	 * With a positive limit, each element is flagged good only if every one of its output test
	 * errors is at or below the limit. Example: limit 0.05 with errors {0.03, 0.07} flags that
	 * element bad. A zero or negative limit sets the flags to null, which turns filtering off. The
	 * flags are computed once, from the elements present at call time, so elements must be
	 * non-null when the limit is positive.
	 */
	public void setMaximumModelErrorForConsult(double testErrorLimit){
		maximumModelErrorForConsult = testErrorLimit;
		if(this.maximumModelErrorForConsult > 0){
			this.subModelGoodForConsult = new boolean[elements.length];
			for(int i = 0; i < elements.length; i++){
				subModelGoodForConsult[i] = true;
				double[] errs = elements[i].getTestErrors();
				for(double e : errs){
					if(e > this.maximumModelErrorForConsult){
						this.subModelGoodForConsult[i] = false;
						break;
					}
				}
			}
		} else this.subModelGoodForConsult = null;
		
	}

	@Override
	public double[] consult(double[] inputs, Logger logger) throws Exception{
		if(!isModelValid())
			throw new Exception("Model " + this.name + " is not yet trained");
		
		// Sub-networks are built from getInputsOnlyModel, so they take only the modelling inputs.
		// Example: 3 modelling inputs plus one breakpoint variable gives 4 values, and the first 3
		// are passed on.
		double[] inputsOnly = inputs.length == modellingInputNames.length ? inputs : Arrays.copyOf(inputs, modellingInputNames.length);
		
		if(!this.useManualClusterDefinition){
			// The full vector is passed, because breakpoint indices can point past the modelling
			// inputs.
			double[] breakpointvalues = this.getBreakpointVariableValues(inputs);
			for(int i = 0; i < significantClusters.size(); i++){
				if(elements[i].belongsToCluster(breakpointvalues)){
					if(this.subModelGoodForConsult == null || subModelGoodForConsult[i])
						return elements[i].consult(inputsOnly, logger);
					else break; // cluster elements i not good for consult, so break out of the loop and go to default model
				}
			}
		}
		else{
			for(int i = 0; i < significantClusters.size(); i++){
				if(elements[i].belongsToCluster(getClusterVariableValues(inputs, i))){
					if(this.subModelGoodForConsult == null || subModelGoodForConsult[i])
						return elements[i].consult(inputsOnly, logger);
					else break; // cluster elements i not good for consult, so break out of the loop and go to default model
				}
			}
		}
		return defaultNeuralModel.consult(inputsOnly, logger);
	}

	@Override
	public AbstractModelEditor getModelEditor(){
		return new CompoundNeuralModelEditor(this);
	}

	transient boolean trainingSuccess = true;
	/**
	 * volatile so that abortTraining, running on another thread, sees the pool run() creates.
	 */
	private transient volatile ExecutorService clusterExecutor;
	@Override
	public void startTraining(boolean newTrainThread) throws Exception {
		if(!this.trainingConfig.isSuppressLogMessages())
			GriffinLogger.info("training beginning - job " + this.getTrainingConfig().getJobTag() + " ------------------------");

		cancelTraining = false;
		if (newTrainThread) {
			trainingThread = new Thread(this);
			trainingThread.start();
		} else
			run();
	}

	/**
	 * Set by abortTraining and checked by run() between stages and by each pool task before it
	 * starts.
	 */
	private boolean cancelTraining = false;
	@Override
	public void abortTraining(){
		cancelTraining = true;
		NeuralNetModel current = currentlyTrainedNet;
		if(current != null)
			current.stopCurrentTraining();
		if(this.elements != null){
			for(NeuralClusterElement e : elements){
				e.stopCurrentTraining();
			}
		}
		ExecutorService exec = this.clusterExecutor;
		if (exec != null) exec.shutdownNow();
		if(trainingThread != null && trainingThread.isAlive())
			trainingThread.interrupt();
	}
	
	/**
	 * While clusters train in the pool, currentlyTrainedNet is not set, so this returns true only
	 * during single-element training and default-network training.
	 */
	public boolean isCurrentlyTraining(){
		return currentlyTrainedNet != null;
	}
	
	@Override
	public void stopCurrentTraining(){
		if(currentlyTrainedNet != null)
			currentlyTrainedNet.stopCurrentTraining();
	}

	/**
	 * Element networks come first and the default network last, so the result has elements.length
	 * + 1 entries. The last entry is null if no default network exists yet.
	 */
	public NeuralNetModel[] getAllInternalClusterNetwork() {
		if(elements == null) return null;
		
		NeuralNetModel[] retval = new NeuralNetModel[elements.length + 1];
		System.arraycopy(elements, 0, retval, 0, elements.length);
		retval[retval.length - 1] = this.defaultNeuralModel;
		
		return retval;
	}

	transient String trainingExceptionMsg = null;
	public String getTrainingExceptionMsg(){ return trainingExceptionMsg; }
	
	/**
	 * Not serialized. It is rebuilt lazily after deserialization, and volatile supports the
	 * double-checked locking in getBreakpointVariableValues.
	 */
	transient volatile int[] breakpointVariableIndices;
	
	/**
	 * One index array per significant cluster. It is reset to null wherever significantClusters is
	 * replaced, so it is rebuilt against the new list.
	 */
	transient volatile int[][] clusterVariableIndices;
	
	/** Returns the values for the cluster breakpoint variables from the array of all input, cluster breakpoint, and cluster cluster variable values **/
	private double[] getBreakpointVariableValues(double[] inputAndClusterVarVals) throws Exception{
		// Double-checked locking: the volatile field is read once without the lock, then checked
		// again under the lock, so the indices are built only once even when consults run
		// concurrently.
		int[] indices = breakpointVariableIndices;
		if (indices == null) {
			synchronized(this) {
				indices = breakpointVariableIndices;
				if (indices == null) {
					buildBreakpointVariableIndices();
					indices = breakpointVariableIndices;
				}
			}
		}

		double[] retval = new double[indices.length];
		for(int i = 0; i < retval.length; i++){
			// The input array must be long enough to cover every index, including those placed
			// after the modelling inputs.
			retval[i] = inputAndClusterVarVals[indices[i]];
		}
		
		return retval;
	}
	
	/**
	 * Fills breakpointVariableIndices. Names are matched to inputs case-insensitively and ignoring
	 * surrounding whitespace; a name that is not an input gets the next slot after the inputs, in
	 * breakpoint order. For example, with 4 inputs and breakpoint variables "b1" (not an input)
	 * then "x2" (input 1), the indices are {4, 1}.
	 */
	public void buildBreakpointVariableIndices(){
	    // With no breakpoints the array stays empty, so breakpoint values for a consult are an
	    // empty vector.
	    int[] indices = new int[0];
		if(this.breakpoints != null){
			String[] breakpointVariableNames = ClusterGenerator.getVariableNames(this.breakpoints);
			indices = new int[breakpointVariableNames.length];
			int extraVarCount = 0;
			for(int i = 0; i < indices.length; i++){
				indices[i] = -1;
				// first check if the variable is one of the inputs
				for(int j = 0; j < this.inputNames.length; j++){
					if(this.inputNames[j].trim().toLowerCase().equals(breakpointVariableNames[i].trim().toLowerCase())){
						indices[i] = j;
						break;
					}
				}
				// After consolidateInputList has run, every breakpoint name is already in
				// inputNames, so this fallback applies only when it has not.
				if(indices[i] == -1){
					// not from input variable, so it is placed after the inputs
					indices[i] = this.inputNames.length + extraVarCount++;
				}
			}
		}
		breakpointVariableIndices = indices;
	}
	
	/** returns all the cluster variables (including breakpoint variables) of a cluster from all the inputs, breakpoint variables of the model, and cluster variables **/
	private double[] getClusterVariableValues(double[] completeIOPattern, int clusterIndex){
		
		// Builds the indices for all significant clusters at once under the lock. The count of
		// extra variables restarts at zero for each cluster. Example: inputs {x0, x1, x2} with
		// cluster variables {"x2", "c"} gives {2, 3}.
		int[][] allIndices = clusterVariableIndices;
		if (allIndices == null) {
			synchronized(this) {
				allIndices = clusterVariableIndices;
				if (allIndices == null) {
					allIndices = new int[significantClusters.size()][];
					for (int i = 0; i < significantClusters.size(); i++) {
						int extraVarCount = 0;
						String[] clusterVarNames = significantClusters.get(i).getVariableNames();
						int[] indices = new int[clusterVarNames.length];						
						for(int j = 0; j < indices.length; j++){
							indices[j] = -1;
							// first check if the variable is one of the inputs
							for(int k = 0; k < this.inputNames.length; k++){
								if(this.inputNames[k].trim().toLowerCase().equals(clusterVarNames[j].trim().toLowerCase())){
									indices[j] = k;
									break;
								}
							}
							// if input variable not found then it must be the breakpoint or cluster name
							if (indices[j] == -1){ 
								indices[j] = this.inputNames.length + extraVarCount++;
							}
						}
						allIndices[i] = indices;
					}
					clusterVariableIndices = allIndices;
				}
			}
		}
		
		// The result length comes from the cluster's variable mins, so it must equal the number of
		// variable names used for the indices.
		double[] retval = new double[significantClusters.get(clusterIndex).getVariableMins().length];
		
		for(int i = 0; i < retval.length; i++) {
			retval[i] = completeIOPattern[allIndices[clusterIndex][i]];
		}
		
		return retval;
	}
	
	/** If the input names are changed this must be called as well
	 * Object variables like breakpointVariableIndices must be recreated after calling this **/
	public void consolidateInputList(){
		ArrayList<String> allInputNames = new ArrayList<String>();

		allInputNames.addAll(Arrays.asList(this.modellingInputNames));

		if(this.useManualClusterDefinition){
			for(ClusterInfo cluster : this.clusters){
				for(String varName : cluster.getVariableNames()){
					if(!allInputNames.contains(varName))
						allInputNames.add(varName);
				}
			}
		} else {
			if(this.breakpoints != null){
				if(this.breakpoints != null){
					for(VariableBreakpoints breakpoint : this.breakpoints){
						if(!allInputNames.contains(breakpoint.getVariableName()))
							allInputNames.add(breakpoint.getVariableName());
					}
				}
			}
		}
		this.inputNames = allInputNames.toArray(new String[]{});
		double[] newInputMins = new double[this.inputNames.length];
		double[] newInputMaxs = new double[this.inputNames.length];
		System.arraycopy(inputMins, 0, newInputMins, 0, Math.min(inputMins.length, newInputMins.length));
		System.arraycopy(inputMaxs, 0, newInputMaxs, 0, Math.min(inputMins.length, newInputMins.length));
		if(allInputNames.size() > this.modellingInputNames.length){
			for(int i = inputMins.length; i < newInputMins.length; i++){
				newInputMins[i] = Double.NEGATIVE_INFINITY;
				newInputMaxs[i] = Double.POSITIVE_INFINITY;
			}
		}
		this.inputMins = newInputMins;
		this.inputMaxs = newInputMaxs;
	}
	
	@Override
	public String[] getAllClusterVarNames(){
		ArrayList<String> clusterVarNames = new ArrayList<String>();
		if(this.useManualClusterDefinition){
			for(ClusterInfo cluster : this.clusters){
				clusterVarNames.addAll(Arrays.asList(cluster.getVariableNames()));
			}
		} else {
			for(VariableBreakpoints vb : this.breakpoints){
				clusterVarNames.add(vb.getVariableName());
			}
		}
		return IOUtils.removeDuplicates(clusterVarNames.toArray(new String[]{}));
	}
	
	/**
	 * Searches only the positions after the modelling inputs, ignoring case but not whitespace, so
	 * modelling inputs can never be removed here. The first match is taken out of the names, mins
	 * and maxs together. The breakpoint index cache is not rebuilt here.
	 */
	public void removeClusterInput(String inputName){
		int inputIndex = -1;
		for(int i = this.modellingInputNames.length; i < getInputNames().length; i++){
			if(getInputNames()[i].toLowerCase().equals(inputName.toLowerCase())){
				inputIndex = i;
				break;
			}			
		}
		if(inputIndex >= 0){
			this.setInputNames(IOUtils.removeFromArray(getInputNames(), inputIndex));
			this.setInputMins(IOUtils.removeFromArray(getInputMins(), inputIndex));
			this.setInputMaxs(IOUtils.removeFromArray(getInputMaxs(), inputIndex));
		}
	}
	
	/**
     * Disconnects current model from input/output lists (both model only and cluster) and imports a new list from another model<br>
     * Clears out the clusters so that this model can be used with the new lists<br>
     *
     * @param source The model supplying the import
     * @param importInputs True if inputs should be imported
     * @param importOutputs True if outputs should be imported
     * @param importSettings True if training parameters, etc., should be imported
     */
    public void importFrom(NeuralNetModel source,
                           boolean importInputs,
                           boolean importOutputs,
                           boolean importSettings){

        // Fails fast so that no state changes when there is no source.
        if (source == null)
            throw new IllegalArgumentException("No model to import from");

        // The model is re-initialized only when inputs or outputs are imported; a settings-only
        // import just copies configuration values.
        if(importInputs || importOutputs){

            String[] newInputNames, newOutputNames;
            double[] newInputMins, newInputMaxs, newOutputMins, newOutputMaxs;

            if(importInputs){
                // save inputs of source model
                newInputNames = source instanceof IClusteredNNetModel ? ((IClusteredNNetModel) source).getModellingInputNames() :
                        source.getInputNames();
                if (newInputNames == null || newInputNames.length == 0 ||
                        source.getInputMins() == null || source.getInputMaxs() == null)
                    throw new IllegalArgumentException("Model " + source.getName() + " has no inputs");

                // The ranges are cut to the name count, which drops any cluster-variable ranges
                // the source appended after its modelling inputs.
                newInputMins = Arrays.copyOf(source.getInputMins(), newInputNames.length);
                newInputMaxs = Arrays.copyOf(source.getInputMaxs(), newInputNames.length);
            } else {
                // keep the current modelling inputs
                newInputNames = this.getModellingInputNames();
                if (newInputNames == null || newInputNames.length == 0 ||
                        this.inputMins == null || this.inputMaxs == null)
                    throw new IllegalArgumentException("Model " + this.getName() + " has no inputs");

                // Keeps only this model's modelling-input ranges; consolidateInputList inside
                // initialize re-adds the cluster variables.
                newInputMins = Arrays.copyOf(this.inputMins, newInputNames.length);
                newInputMaxs = Arrays.copyOf(this.inputMaxs, newInputNames.length);
            }

            newInputNames = Arrays.copyOf(newInputNames, newInputNames.length);

            NeuralNetModel outputsFrom = importOutputs ? source : this;
            newOutputNames = outputsFrom.getOutputNames();
            if (newOutputNames == null || newOutputNames.length == 0 ||
                    outputsFrom.getOutputMins() == null || outputsFrom.getOutputMaxs() == null)
                throw new IllegalArgumentException("Model " + outputsFrom.getName() + " has no outputs");

            newOutputNames = Arrays.copyOf(newOutputNames, newOutputNames.length);
            newOutputMins = Arrays.copyOf(outputsFrom.getOutputMins(), newOutputNames.length);
            newOutputMaxs = Arrays.copyOf(outputsFrom.getOutputMaxs(), newOutputNames.length);

            // Empty arrays let getAllClusterVarNames and consolidateInputList iterate without null
            // checks.
            if (clusters == null) clusters = new ClusterInfo[0];
            if (breakpoints == null) breakpoints = new VariableBreakpoints[0];

            // check for inputs and outputs with same names - not allowed
            for (String outputName : newOutputNames) {
                for (String inputName : newInputNames)
                    if (inputName.trim().equalsIgnoreCase(outputName.trim()))
                        throw new IllegalArgumentException("Variable " + outputName + " would be both an input and an output of the model");

                for (String clusterVarName : getAllClusterVarNames())
                    if (clusterVarName.trim().equalsIgnoreCase(outputName.trim()))
                        throw new IllegalArgumentException("Output " + outputName + " is used as a cluster variable of this model");
            }
            // Saved before initialize and set back afterwards, so the hidden layer layout in
            // effect before the import is what remains.
            int[] hiddenLayers = this.modelConfig.getHiddenLayers();
            this.initialize(newInputNames,
                    newInputNames,
                    newOutputNames,
                    newInputMins,
                    newInputMaxs,
                    newOutputMins,
                    newOutputMaxs,
                    null);
            
            if (hiddenLayers != null)
            	this.modelConfig.setHiddenLayers(hiddenLayers);

            // Everything tied to the old variable layout is discarded here: the default network,
            // the significant clusters and the cluster index cache. initialize has already cleared
            // elements and rebuilt the breakpoint indices.
            defaultNeuralModel = null;
            significantClusters = new ArrayList<ClusterInfo>();
            clusterVariableIndices = null;
        }

        if(importSettings){
            // Copies network structure and dropout settings. The source's hidden layers replace
            // the current ones only when the source has them.
            ModelConfig fromConfig = source.getModelConfig();
            if (fromConfig != null) {
                this.modelConfig.setNetworkType(fromConfig.getNetworkType());
                if (fromConfig.getHiddenLayers() != null)
                    this.modelConfig.setHiddenLayers(fromConfig.getHiddenLayers());
                this.modelConfig.setHiddenActFunc(fromConfig.getHiddenActFunc());
                this.modelConfig.setOutputActFunc(fromConfig.getOutputActFunc());
                this.modelConfig.setInputNormType(fromConfig.getInputNormType());
                this.modelConfig.setOutputNormType(fromConfig.getOutputNormType());
                this.modelConfig.setUseDropout(fromConfig.isUseDropout());
                this.modelConfig.setInputDropout(fromConfig.getInputDropout());
                this.modelConfig.setHiddenDropout(fromConfig.getHiddenDropout());
            }


            // Only learning rate, momentum and batch settings are copied here.
            TrainingConfig fromTraining = source.getTrainingConfig();
            if (fromTraining != null) {
                this.trainingConfig.setLearningRate(fromTraining.getLearningRate());
                this.trainingConfig.setMomentum(fromTraining.getMomentum());
                this.trainingConfig.setBatchTraining(fromTraining.isBatchTraining());
                this.trainingConfig.setBatchSize(fromTraining.getBatchSize());
            }
        }

        this.setModelChanged(true);
    }

    /**
     * Creates a new compound model based on the source model.<br>
     * First verifies that the model contains inputs and outputs<br>
     *
     * @param source The model to copy from
     * @param newName The name of the new model
     *
     * @return A new compound neural net copied from the supplied model
     */
    public static CompoundNeuralModel createFrom(NeuralNetModel source, String newName){
        // The new model starts in breakpoint mode with empty cluster definitions, then imports
        // inputs, outputs and settings. Its training config is replaced after the import by a copy
        // of the source's, so that copy supersedes the training values importFrom wrote. The job
        // tag is the new name, the job number is 0 and gen training is off.
        if (source == null)
            throw new IllegalArgumentException("No model to copy from");

        CompoundNeuralModel model = new CompoundNeuralModel();
        model.setName(newName);
        model.setDescription(source.getDescription());
        model.setUseManualClusterDefinition(false);
        model.setBreakpoints(new VariableBreakpoints[0]);
        model.setClusters(new ClusterInfo[0]);

        model.importFrom(source, true, true, true);

        TrainingConfig training = new TrainingConfig(source.getTrainingConfig());
        training.setJobTag(newName);
        training.setJobNumber(0);
        training.setGenTrainer(false);
        model.setTrainingConfig(training);

        return model;
    }
	
	/**
	 * Holds the clusters from the last clustering that met the significance threshold, in the same
	 * order as the leading entries of elements.
	 */
	protected ArrayList<ClusterInfo> significantClusters = new ArrayList<ClusterInfo>();

	public ArrayList<ClusterInfo> getSignificantClusters(){ return significantClusters; }
	public void setSignificantClusters(ArrayList<ClusterInfo> significantClusters){ this.significantClusters = significantClusters; }
	
	/**
	 * Relays sub-network events to this model's own listener, prefixing them with the current
	 * network's name.
	 */
	private transient ClusterNetTrainingListener clusterNetListener;

	/**
	 * Resets the cluster index cache and the significant list before clustering, so stale entries
	 * are never mixed with new results.
	 */
	public ClusteringResult generateClusters() throws Exception{
		clusterVariableIndices = null;
		significantClusters = new ArrayList<ClusterInfo>();
        combinedClusterFile = new File(getClusterFilesFolder(), COMBINED_CLUSTER_DATA_FILENAME);

		File clusterFolder = new File(getClusterFilesFolder());
		if(!clusterFolder.exists())
			clusterFolder.mkdirs();

        // cluster generator needs the input and output mins and maxes
        String[] ioNames = this.getAllVarNames();
        double[] ioMins = new double[ioNames.length];
        double[] ioMaxs = new double[ioNames.length];

        for(int i = 0; i < this.inputNames.length; i++){
            ioMins[i] = this.getInputMins(i);
            ioMaxs[i] = this.getInputMaxs(i);
        }
        for(int i = 0; i < this.outputNames.length; i++){
            ioMins[i + this.inputNames.length] = this.getOutputMins(i);
            ioMaxs[i + this.inputNames.length] = this.getOutputMaxs(i);
        }
		// Checks up front that the training file has every input, output and cluster variable
		// column, and throws otherwise.
		if(!CsvFileReader.FileHasColumns(trainingConfig.getTrainDataFile(), ioNames))
			throw new Exception("File " + trainingConfig.getTrainDataFile() + " is missing an input, output, or cluster variable");

		ClusteringResult result;
		if(this.useManualClusterDefinition){
			result = ClusterGenerator.CreateClusterFiles(trainingConfig.getTrainDataFile(),
					getClusterFilesFolder(),
					combinedClusterFile.getAbsolutePath(),
					ioNames,
					ioMins,
                    ioMaxs,
                    this.clusters,
					this.enableDataPurging,
					this.maxAgeOfDataInDays,
					this.purgeThresholdPercent,
					this.maxNumOfPatternsPerCluster,
					this.minNumberOfPatternsPerClusterToBeSignificant,
					this,
					trainingConfig.isSuppressLogMessages() ? null : logger);
		}
		else{
			result = ClusterGenerator.CreateClusterFiles(trainingConfig.getTrainDataFile(),
					getClusterFilesFolder(),
					combinedClusterFile.getAbsolutePath(),
					ioNames,
					ioMins,
					ioMaxs,
					this.breakpoints,
					this.enableDataPurging,
					this.maxAgeOfDataInDays,
					this.purgeThresholdPercent,
					this.maxNumOfPatternsPerCluster,
					this.minNumberOfPatternsPerClusterToBeSignificant,
					this,
					trainingConfig.isSuppressLogMessages() ? null : logger);
		}
		// Example: with the threshold at 20, a cluster left with 19 purged patterns is not
		// trained, and its patterns are answered by the default network at consult time.
		for(ClusterInfo ci : result.clusters){
			if(ci.getNumPurgedPatternsInCluster() >= minNumberOfPatternsPerClusterToBeSignificant){
				significantClusters.add(ci);
			}
		}
		return result;
	}

	/**
	 * Because it is transient, it deserializes as false; readResolve sets it back to true. Setting
	 * it to false makes run() skip clustering and reuse the current significantClusters and
	 * combined file.
	 */
	private transient boolean mustGenerateClusters = true;
	public void setMustGenerateClusters(boolean val) { mustGenerateClusters = val; }
    /**
     * Stored as an absolute path; it is the default network's training data.
     */
    protected File combinedClusterFile = new File("");
	public void setCombinedClusterFile(File file){ this.combinedClusterFile = new File(file.getAbsolutePath()); }
	public File getCombinedClusterFile(){ return this.combinedClusterFile; }

	@Override
	public void run(){
		try{
			// Rebuilds the input list first, so any change to cluster settings is reflected before
			// clustering.
			consolidateInputList();
			// Template for sub-networks, restricted to the modelling inputs.
			CompoundNeuralModel inputsOnlyModel = getInputsOnlyModel();
			this.clusterNetListener = new ClusterNetTrainingListener();
			trainingExceptionMsg = null;


			if (mustGenerateClusters) {
				ClusteringResult result = generateClusters();
				clusterNetListener.patternsLoaded(null, result.rejectCount);

				// Nothing loaded successfully, so training stops here. The finally block still
				// sets validity and clears currentlyTrainedNet.
				if (result.rejectCount.getNumSuccessful() == 0) return;

				clusterNetListener.clusteringCompleted(result);
			}

			this.trainingSuccess = true;

			// One new element per significant cluster, in the same order, which keeps element i
			// aligned with cluster i.
			NeuralClusterElement[] newElements = new NeuralClusterElement[significantClusters.size()];
			for(int i = 0; i < newElements.length; i++){
				ClusterInfo ci = significantClusters.get(i);
				// With weight reuse, the first old element of the same kind is kept: its cluster
				// info is refreshed and its parameters are updated from the template. Any cluster
				// without such a match gets a fresh element.
				if(trainingConfig.isReuseWeights()){
					if(this.elements != null){
						for(NeuralClusterElement element : this.elements){
							if(element.getClusterInfo().IsSameKind(ci)){
								newElements[i] = element;
								newElements[i].getClusterInfo().copyFrom(ci);
								newElements[i].updateParameters(inputsOnlyModel);
								break;
							}
						}
					}
				}
				if(newElements[i] == null){
					newElements[i] = new NeuralClusterElement(inputsOnlyModel, ci);
				}
				// The relaying listener is attached only when this model has a listener of its
				// own.
				if(trainingListener != null)
					newElements[i].setTrainingListener(this.clusterNetListener);
				newElements[i].getTrainingConfig().setJobTag(newElements[i].getName());
			}

			// Example: with maxTrainingThreads 0, 8 processors and 3 elements, the pool has 3
			// threads. The lower bound of 1 also covers the case of zero elements.
			int threadBudget = maxTrainingThreads > 0 ? maxTrainingThreads
			: Runtime.getRuntime().availableProcessors();
			int numThreads = Math.max(1, Math.min(newElements.length, threadBudget));
			
			// A single element trains on this thread and is tracked in currentlyTrainedNet, so
			// stopCurrentTraining and abortTraining can reach it.
			if(newElements.length == 1){
				NeuralClusterElement elem = newElements[0];
				if(cancelTraining)
					throw new InterruptedException();

				currentlyTrainedNet = elem;
				elem.startTraining(false);
				this.trainingSuccess = this.trainingSuccess && elem.wasTrainingSuccessful();
				if(!this.trainingSuccess)
					throw new Exception(elem.getName() + " training failed");
			}
			else if(newElements.length > 1){
				// anyFailed lets queued tasks skip their work once any element fails. Each task
				// catches its own exceptions, so a failure is recorded in the flag rather than
				// through its future.
				AtomicBoolean anyFailed = new AtomicBoolean(false);

				clusterExecutor = Executors.newFixedThreadPool(numThreads);
				try {
					List<Future<?>> futures = new ArrayList<>();
					for (NeuralClusterElement elem : newElements)
						futures.add(clusterExecutor.submit(() -> {
							try {
								if (cancelTraining || anyFailed.get()) return;

								elem.startTraining(false);
								if (!elem.wasTrainingSuccessful())
									anyFailed.set(true);
							} catch (InterruptedException ie) {
								// Restores the interrupt flag on the pool thread rather than
								// swallowing it.
								Thread.currentThread().interrupt();
							} catch (Exception e) {
								anyFailed.set(true);
								GriffinLogger.error("Cluster training failed: " + elem.getName(), e);
							}
						}));

					// Waits for every task. Any throwable that escapes a task arrives as an
					// ExecutionException and is rethrown, as is or wrapped, to the outer catch.
					for (Future<?> f : futures)
						try {
							f.get();
						} catch (ExecutionException e) {
							if (e.getCause() instanceof Exception) //noinspection ConstantConditions
								throw (Exception) e.getCause();

							throw new Exception(e.getCause());
						}
				} finally {
					// The pool is shut down and the field cleared even on failure, so a later
					// abortTraining does not reach a finished pool.
					clusterExecutor.shutdown();
					clusterExecutor = null;
				}

				if(cancelTraining)
					throw new InterruptedException();

				// Success is checked in element order, and the first element that failed is named
				// in the thrown exception.
				for (NeuralClusterElement elem : newElements) {
					this.trainingSuccess = this.trainingSuccess && elem.wasTrainingSuccessful();
					if (!this.trainingSuccess)
						throw new Exception(elem.getName() + " training failed");
				}
			}
			
			if(cancelTraining)
				throw new InterruptedException();
			
			
			

			NeuralNetModel newDefaultNeuralModel;
			// The default network is either reused or copied from the template. It then trains on
			// the combined cluster file without saving itself, because the compound model handles
			// saving.
			if(trainingConfig.isReuseWeights() && this.defaultNeuralModel != null){
				newDefaultNeuralModel = this.defaultNeuralModel;
				newDefaultNeuralModel.copyFrom(inputsOnlyModel, true);
			}
			else
				newDefaultNeuralModel = new NeuralNetModel(inputsOnlyModel, true);
			newDefaultNeuralModel.setName("Default Model");
			newDefaultNeuralModel.getTrainingConfig().setTrainDataFile(this.combinedClusterFile.getAbsolutePath());
			newDefaultNeuralModel.getTrainingConfig().setAutoSaveAfterTraining(false);

			currentlyTrainedNet = newDefaultNeuralModel;
			if(this.trainingListener != null)
				newDefaultNeuralModel.setTrainingListener(this.clusterNetListener);
			newDefaultNeuralModel.getTrainingConfig().setJobTag(this.trainingConfig.getJobTag() + " Default Model");
			newDefaultNeuralModel.startTraining(false);

			this.trainingSuccess = this.trainingSuccess && newDefaultNeuralModel.wasTrainingSuccessful();
			if(!this.trainingSuccess)
				throw new Exception(newDefaultNeuralModel.getName() + " training failed");
			// The new default network is committed only after it has trained successfully.
			currentlyTrainedNet = null;
			this.defaultNeuralModel = newDefaultNeuralModel;
			// Unless old sub-models are dropped, each old element with no new element of the same
			// kind or the same name (ignoring case) is kept after the new ones. Example: old {A,
			// B, C} and new {A', D}, where A' matches A, gives {A', D, B, C}.
			if(this.elements != null && !dropOldSubModelsIfNoNewData){
				// first check if any pre-existing element has been overwritten; if so, don't readd that element
				ArrayList<NeuralClusterElement> salvagedList = new ArrayList<>();
				for(NeuralClusterElement element : elements){
					boolean foundMatch = false;
					for(NeuralClusterElement newElement : newElements){
						if(element.getClusterInfo().IsSameKind(newElement.getClusterInfo()) ||
								element.getClusterInfo().getName().equalsIgnoreCase(newElement.getClusterInfo().getName())){
							foundMatch = true;
							break;
						}
					}
					if(!foundMatch)
						salvagedList.add(element);
				}
				// size enough to hold all of old elements and new elements
				elements = new NeuralClusterElement[salvagedList.size() + newElements.length];
				System.arraycopy(newElements, 0, elements, 0, newElements.length);
				for(int i = 0; i < salvagedList.size(); i++)
					elements[newElements.length + i] = salvagedList.get(i);
			}
			else
				elements = newElements;

			// Only the errors for output 0 are logged.
			GriffinLogger.info("training complete for compound neural model " + this.getName() + "\nTrain Error: " + this.getWeightedTrainError(0) + "   Test Error: " + this.getWeightedTestError(0));
			
			// The parent listener hears of overall completion once, here, because the relaying
			// listener ignores per-network completion.
			if(this.trainingListener != null)
				trainingListener.trainingCompleted(true);
			
			this.setModelChanged(true);
			this.setModelValid(this.trainingSuccess);
			
			// Saves the whole model, including the new default network, then clears the changed
			// flag because the saved file matches memory.
			if(trainingConfig.isAutoSaveAfterTraining()){
				ModelFile modelFile = new ModelFile(this);
				modelFile.saveModel(); // save with added default neural model
				this.modelChanged = false;
			}
		} catch (Exception ex){
            // A cancel reports trainingCompleted(false) rather than an error. Any other exception
            // goes to errorInTraining and the log.
            if(ex instanceof InterruptedException){
				this.trainingSuccess = false;
				if(this.trainingListener != null)
					this.trainingListener.trainingCompleted(false);
            	GriffinLogger.info("training canceled " + trainingConfig.getJobTag());
            	return;
            }

            if(this.trainingListener != null)
				this.trainingListener.errorInTraining(ex);

			this.trainingSuccess = false;
			GriffinLogger.error("Error training " + name, ex);
        } finally {
			// Runs on every path, including the early return, so validity always follows
			// trainingSuccess and no network stays marked as in training.
			this.setModelValid(this.trainingSuccess);
			currentlyTrainedNet = null;
		}
	}

    /**
     * Returns a model for consult or training which contains only the original inputs for the model,
     * without clusters.  Used internally to create models for submodels
     * @return a copy of this model restricted to the modelling inputs
     */
    private CompoundNeuralModel getInputsOnlyModel(){
        // This is a config-only copy with cluster variables removed. inputMins and inputMaxs must
        // be at least as long as modellingInputNames, because Arrays.copyOf would otherwise pad
        // them with zeros.
        CompoundNeuralModel retModel = new CompoundNeuralModel(this, true);
        retModel.setInputNames(Arrays.copyOf(this.modellingInputNames, this.modellingInputNames.length));
        retModel.setInputMins(Arrays.copyOf(this.inputMins, this.modellingInputNames.length));
        retModel.setInputMaxs(Arrays.copyOf(this.inputMaxs, this.modellingInputNames.length));

        return retModel;
    }

    /**
     * Reads the outer model's trainingListener and currentlyTrainedNet. During pool training
     * currentlyTrainedNet is null, so per-output start and completion events are not forwarded.
     */
    class ClusterNetTrainingListener implements CompoundNeuralNetTrainingListener{

		@Override
		public void trainingStarted(String outputName) {
			if(trainingListener != null && currentlyTrainedNet != null)
				trainingListener.trainingStarted(currentlyTrainedNet.getName() + ": " + outputName);
		}
		@Override
		public void trainCyclePerformed(long epoch, double trainError, double testError) {
			if(trainingListener != null)
				trainingListener.trainCyclePerformed(epoch, trainError, testError);
		}
		@Override
		public void trainingCompleted(String outputName, boolean successful) {
			if(trainingListener != null && currentlyTrainedNet != null)
				trainingListener.trainingCompleted(currentlyTrainedNet.getName() + ":" + outputName, successful);
		}
		@Override
		public void trainingCompleted(boolean success) { /* do nothing, handled once by parent model */ }
		@Override
		public void errorInTraining(Throwable ex) {
			if(trainingListener != null)
				trainingListener.errorInTraining(ex);
		}

		@Override
		public void patternsLoaded(PatternSet set, ReasonsCounter counter) {
			if(trainingListener != null)
				trainingListener.patternsLoaded(set, counter);
		}

		@Override
		public void clusteringCompleted(ClusteringResult result) {
			// The model's listener must be a CompoundNeuralNetTrainingListener here; otherwise the
			// cast throws ClassCastException.
			if(trainingListener != null)
				((CompoundNeuralNetTrainingListener)trainingListener).clusteringCompleted(result);
		}
    }

    
	@Override
	public boolean wasTrainingSuccessful(){
		if(this.elements == null) return false;
		boolean success = true;
		for(NeuralClusterElement element : elements)
			success = success && element.wasTrainingSuccessful();

		return success;
	}

    /**
     * Backward compatibility code
     * @return this model
     */
    @Override
    public Object readResolve(){
    	// Captured before the superclass hook runs, so the decision rests on the state as
    	// deserialized.
    	boolean noTrainConf = this.trainingConfig == null;
    	
		super.readResolve();
		
		// For older serialized models, the modelling names come from modelOnlyInputNames when
		// present, otherwise from the full inputNames.
		if(this.modellingInputNames == null || this.modellingInputNames.length < 1){
			if(this.modelOnlyInputNames != null && this.modelOnlyInputNames.length > 0)
				this.modellingInputNames = Arrays.copyOf(this.modelOnlyInputNames, this.modelOnlyInputNames.length);
			else
				this.modellingInputNames = Arrays.copyOf(this.inputNames, this.inputNames.length);
		}
		
		// model may be missing its training config
		if(noTrainConf){
			// Rebuilds the training config from the legacy fields kept in modelConfig and on the
			// model itself. The data file comes from the deprecated fileToClusterAndTrain.
			this.trainingConfig = new TrainingConfig();
			trainingConfig.setAutoStopIfErrorDecrease(modelConfig.isAutoStopIfErrorDecrease());
			trainingConfig.setAutoStopErrorDecrease(modelConfig.getAutoStopErrorDecrease());
			trainingConfig.setAutoStopIterations(modelConfig.getAutoStopIterations());
			trainingConfig.setMaxIterations(modelConfig.getMaxIterations());
			trainingConfig.setLearningRate(modelConfig.getLearningRate());
			trainingConfig.setMomentum(modelConfig.getMomentum());
			trainingConfig.setJobNumber(modelConfig.getJobNumber());
			trainingConfig.setReuseWeights(this.isReuseWeightsForTraining());
			trainingConfig.setAutoSaveAfterTraining(this.isAutoSaveAfterTraining());
			trainingConfig.setTestDataPercent(this.getTestDataPercent());
			trainingConfig.setJobTag(this.getName());
			trainingConfig.setTrainDataFile(this.getFileToClusterAndTrain());
		}
		
		// The copy constructor and consult iterate this list, so it must never be null.
		if(significantClusters == null)
			significantClusters = new ArrayList<ClusterInfo>();
		
		// Transient fields deserialize to false, so this restores the default that every run
		// starts by clustering.
		mustGenerateClusters = true;

		return this;
	}
}
