package com.norsavia.models.genetictrainer;

import com.norsavia.common.ColumnInfo;
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.IClusteredNNetModel;
import com.norsavia.models.cluster.ClusterInfo;
import com.norsavia.models.cluster.VariableBreakpoints;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.utils.GriffinObjectInputStream;
import com.norsavia.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A config object to hold configuration options and run parameters for a run of 
 * Genetic Trainer.
 * 
 */
public class GeneticTrainerConfig implements Serializable {

//------------------------ STATIC VARIABLES/METHODS FOR SAVING/LOADING ----------
    
    private static final long serialVersionUID = 1L;
    /**
     * stoppingCriteriaOption holds one of these two codes and decides how stoppingCriteria is
     * read: as a count of models tested or as a number of hours.
     */
    public static final int STOPPING_CRITERIA_MODELS_TESTED = 0;
    public static final int STOPPING_CRITERIA_HOURS = 1;
    public static final int STOPPING_CRITERIA_MODELS_DEFAULT = 5000;
    /**
     * 7 * 24 = 168 hours, one week. The field defaults below pair this value with the HOURS
     * option.
     */
    public static final int STOPPING_CRITERIA_HOURS_DEFAULT = 7 * 24;
    
    /**
     * A config made here starts with a stopping budget of 168 hours under the HOURS option. It
     * also gets the per-model training limits set below.
     */
    public GeneticTrainerConfig(String name){
        this.name = name;      
        
        // set up training and models objects
        modelConfig = new ModelConfig();
        trainingConfig = new TrainingConfig();
        
        // set the default training settings for training models
        // First, limit the training time to 60 min
        trainingConfig.setLimitTrainingTime(true);
        // Each candidate model's training is capped at 60 minutes.
        trainingConfig.setMaxTrainingTimeInMinutes(60);
        // Then set up early stopping (else, when should you stop?)
        trainingConfig.setAutoStopIfErrorDecrease(true);
        // Auto-stop uses an error-decrease threshold of 0.005 and an iteration count of 50.
        trainingConfig.setAutoStopErrorDecrease(.005);
        trainingConfig.setAutoStopIterations(50);
                
    }
    
    public GeneticTrainerConfig(GeneticTrainerConfig copyThis){
        this.copyFrom(copyThis);
    }

    /**
     * Every field is overwritten, so the copy constructor needs no defaults of its own. Arrays
     * become new array objects holding the same elements. The InputGene and ColumnInfo objects in
     * inputs and outputs are shared with the source: mutating a gene through one config changes
     * the other, while replacing an array slot does not. The source's dead-band and weight arrays
     * must be non-null.
     */
    public void copyFrom(GeneticTrainerConfig from){
        // flat copies
        this.numTrainingThreads = from.numTrainingThreads;
        GAPopSize = from.getGAPopSize();
        stoppingCriteria = from.getStoppingCriteria();
        stoppingCriteriaOption = from.getStoppingCriteriaOption();
        useStoppingCriteria = from.isUseStoppingCriteria();
        logFitnessData = from.isLogFitnessData();
        logFitnessDataFile = from.getLogFitnessDataFile();
        // These are double arrays, so the copies share nothing with the source.
        dccFitnessDeadBands = Arrays.copyOf(from.getDccFitnessDeadBands(), from.getDccFitnessDeadBands().length);
        dccFitnessWeights = Arrays.copyOf(from.getDccFitnessWeights(), from.getDccFitnessWeights().length);
        penalizeOverfitting = from.isPenalizeOverfitting();
        penaltyPerGene = from.getPenaltyPerGene();
        inputs = Arrays.copyOf(from.getInputs(), from.getInputs() == null ? 0 : from.getInputs().length);
        maxHiddenLayers = from.getMaxHiddenLayers();
        maxNodesPerHiddenLayer = from.getMaxNodesPerHiddenLayer();
        // New ModelConfig and TrainingConfig instances are built from the source's rather than
        // sharing its references.
        modelConfig = new ModelConfig(from.getModelConfig());
        trainingConfig = new TrainingConfig(from.getTrainingConfig());
        name = from.getName();
        numTopResults = from.getNumTopResults();
        selectionBias = from.getSelectionBias();
        replaceFrac = from.getReplaceFrac();
        optHiddenActFunc = from.isOptHiddenActFunc();
        optInputNorm = from.isOptInputNorm();
        optNetworkType = from.isOptNetworkType();
        optOutputActFunc = from.isOptOutputActFunc();
        optOutputNorm = from.isOptOutputNorm();
        optDropout = from.isOptDropout();
        optBatchSize = from.isOptBatchSize();
        optMomentum = from.isOptMomentum();
        optLearningRate = from.isOptLearningRate();
        outputs = Arrays.copyOf(from.getOutputs(), from.getOutputs() == null ? 0 : from.getOutputs().length);
        redoFitness = from.isRedoFitness();
        redoOpt = from.isRedoOpt();
        testErrorFitnessWeight = from.getTestErrorFitnessWeight();
        trainErrorFitnessWeight = from.getTrainErrorFitnessWeight();
        
        // CNN settings
        this.breakpoints = VariableBreakpoints.copyOf(from.breakpoints);
        this.clusters = ClusterInfo.copyOf(from.clusters);
        this.purgeThresholdPercent = from.purgeThresholdPercent;
        this.enableDataPurging = from.enableDataPurging;
        this.useManualClusterDefinition = from.useManualClusterDefinition;
        this.modelType = from.modelType;
        this.maxNumOfPatternsPerCluster = from.maxNumOfPatternsPerCluster;
        this.maxAgeOfDataInDays = from.maxAgeOfDataInDays;
        this.minNumberOfPatternsPerClusterToBeSignificant = from.minNumberOfPatternsPerClusterToBeSignificant;
    }
    
    /**
     * Fills inputs and outputs from an existing model. A non-compound model only sets modelType to
     * "regular"; breakpoints, clusters and the other cluster settings keep whatever this config
     * already held. Only the model's first output is copied, so outputs ends up with length 1.
     */
    public void copyModelIO(NeuralNetModel model1){        
        // first do model type if CNN
        if (model1 instanceof CompoundNeuralModel){
            copyCNNModelData((CompoundNeuralModel) model1);
        }else{
            this.modelType = "regular";
        }
        
        String[] inputVars = model1.getInputNames();
        // Clustered models report modelling input names, and these replace the raw input names for
        // the genes.
        if(model1 instanceof IClusteredNNetModel){
            inputVars = ((IClusteredNNetModel)model1).getModellingInputNames();
        }
        
        // Do inputs:
        this.inputs = new InputGene[inputVars.length]; 
        
        for (int i = 0; i < inputVars.length; i++){   
            // Each gene holds exactly one column, so every input is a fixed choice. Its min and
            // max come from the model at the same index.
            inputs[i] = new InputGene(new ColumnInfo[]{
                new ColumnInfo(inputVars[i], model1.getInputMins(i), model1.getInputMaxs(i))
            });
            inputs[i].setName(inputVars[i]);
            inputs[i].setMandatory(true);  // Force all inputs of base model to be mandatory by default.
        }
        
        // next do outputs
        this.setOutputs(new ColumnInfo[]{
            new ColumnInfo(model1.getOutputNames(0), model1.getOutputMins(0), model1.getOutputMaxs(0))});
    }
    
    private void copyCNNModelData(CompoundNeuralModel model1)
    {
        this.modelType = "compound";
        this.breakpoints = VariableBreakpoints.copyOf(model1.getBreakpoints());
        this.clusters = ClusterInfo.copyOf(model1.getClusters());
        this.purgeThresholdPercent = model1.getPurgeThresholdPercent();
        this.enableDataPurging = model1.isEnableDataPurging();
        this.useManualClusterDefinition = model1.isUseManualClusterDefinition();
        this.maxNumOfPatternsPerCluster = model1.getMaxNumOfPatternsPerCluster();
        this.maxAgeOfDataInDays = model1.getMaxAgeOfDataInDays();
        this.minNumberOfPatternsPerClusterToBeSignificant = model1.getMinNumberOfPatternsPerClusterToBeSignificant();
    }
    
    /**
     * The result lists the input columns of every gene, then the outputs, then any cluster
     * variables not already listed. Duplicates among inputs and outputs are kept; only cluster
     * variables are checked. The flag picks manual clusters or breakpoints, never both.
     */
    public String[] getAllVarNames(){
        ArrayList<String> allColumnNames = new ArrayList<String>();
        
        // Get the modelling inputs.
        for(InputGene gene : inputs){
            for(ColumnInfo column : gene.getInputs()){
                allColumnNames.add(column.getName());
            }
        }
        
        // Get the output.        
        for(ColumnInfo column : outputs){
            allColumnNames.add(column.getName());
        }
        
        // Get the non-standard inputs.
        if(useManualClusterDefinition){
            for(ClusterInfo cluster : clusters){
                for(String varName : cluster.getVariableNames()){
                    if(!allColumnNames.contains(varName)){
                        allColumnNames.add(varName);
                    }
                }
            }
        }else{
            for(VariableBreakpoints breakpoint : breakpoints){
                if(!allColumnNames.contains(breakpoint.getVariableName())){
                    allColumnNames.add(breakpoint.getVariableName());
                }
            }
        }
        
        return allColumnNames.toArray(new String[0]);
    }

    /**
     * Returns cluster variables that are neither inputs nor outputs. Example: inputs a and b,
     * output y, and breakpoints b and c give all names [a, b, y, c] and a result of [c].
     */
    public String[] getClusterOnlyVarNames() {
        ArrayList<String> ret = new ArrayList<String>();
        ret.addAll(Arrays.asList(getAllVarNames()));
        
        for(InputGene gene : inputs){
            for(ColumnInfo column : gene.getInputs()){
                // remove(Object) drops one occurrence per call. A column shared by two genes is
                // listed twice and is removed once for each gene, so no copy remains.
                ret.remove(column.getName());
            }
        }
        
        for(ColumnInfo column : outputs){
            ret.remove(column.getName());
        }
        return ret.toArray(new String[0]);
    }
    
    
    // First check to see if these are still needed...
    @Deprecated
    protected boolean tryActivationFunctionsOnTopModel = false;
    
    @Deprecated
    protected boolean tryHiddenLayerCombinations = false;

//----------------------- SAVING SPECIFIC CODE ----------------------------------
    
    /**
     * Saves this object to disk.
     * @throws FileNotFoundException
     * @throws IOException 
     */
    public void save() throws FileNotFoundException, IOException{
        // The file location depends only on name. Renaming a config changes where it is saved, and
        // an existing file for that name is overwritten.
        File file = PlatformSettings.GetGeneticTrainerFileFromName(name);
        
        try (FileOutputStream outStream = new FileOutputStream(file);
                ObjectOutputStream objOut = new ObjectOutputStream(outStream)) {
            // Serializes the whole object graph. Every type held in a non-transient field must be
            // Serializable, or writeObject throws NotSerializableException. That includes
            // ModelConfig, TrainingConfig, InputGene, ColumnInfo, VariableBreakpoints and
            // ClusterInfo.
            objOut.writeObject(this);
        }
                
        // Passing false for ownerOnly grants read, write and execute to all users, not just the
        // owner.
        file.setReadable(true, false);
        file.setWritable(true, false);
        file.setExecutable(true, false);
    }
    
    /**
     * Same path that save and load use for this name.
     */
    public String getAbsolutePath(){
        return PlatformSettings.GetGeneticTrainerFileFromName(name).getAbsolutePath();
    }
    
//----------------------- OTHER METHODS ----------------------------------------
    public boolean[] getMandatory(){
        // One entry per input gene, in the same order as inputs.
        boolean[] mandatoryGenes = new boolean[getInputs().length];
        for(int i = 0; i < mandatoryGenes.length; i++){
            mandatoryGenes[i] = getInputs()[i].isMandatory();
        }
        return mandatoryGenes;
    }
    
    /**
     * Checks to see if a re-ordering Optimization has to be run.
     * @param conf  The config to compare this to.
     * @return      whether or not you need to rerun the optimization for reordering.
     */
    public boolean checkRedoOpt(GeneticTrainerConfig conf ){        
        
        // Always calc a fresh optimization if redoOpt is true:
        // (Ignores everything else da capo!)
        if(this.redoOpt){ return true; }
        
        // If the input and output variable names do not match Perfectly,
        // then we have to do the optimization over again.
        if(inputs.length != conf.getInputs().length)
            return true;
        
        // Genes and their columns are compared by position. Reordering them forces a redo even
        // when the sets of names are equal.
        for(int i = 0; i < inputs.length; i++){
            if(inputs[i].getInputs().length != conf.getInputs()[i].getInputs().length){
                return true;
            }else{
                for(int j = 0; j < inputs[i].getInputs().length; j++){
                    if(!inputs[i].getInputs()[j].getName().equals(conf.getInputs()[i].getInputs()[j].getName())){
                        return true;
                    }
                }
            }
        }
        
        // Only the first output name is compared.
        if(!outputs[0].getName().equals(conf.getOutputs()[0].getName()))
            return true;
        
        // Now check that the model types are the same:
        if(!this.modelType.equals(conf.getModelType()))
            return true;
        
        // Exact double comparison, so any change to the penalty, however small, forces a redo.
        if(this.penaltyPerGene != (conf.getPenaltyPerGene())){
            return true;
        }
        
        // Then check to see if the optimization settings were changed:
                
        // Always recalc if the option has changed
        if(this.optNetworkType != conf.optNetworkType){
            return true;
        } // but if the option has not changed and the back-end settings match,
        // keep purring along!
        if (!this.optNetworkType && (this.modelConfig.getNetworkType() != conf.getModelConfig().getNetworkType())){
            return true;
        }
        
        if(this.optHiddenActFunc != conf.optHiddenActFunc){
            return true;
        }
        if(!this.optHiddenActFunc && (this.modelConfig.getHiddenActFunc() != conf.getModelConfig().getHiddenActFunc())){
            return true;
        }
        if(this.optOutputActFunc != conf.optOutputActFunc){
            return true;
        }
        if(!this.optOutputActFunc && (this.modelConfig.getOutputActFunc() != conf.getModelConfig().getOutputActFunc())){
            return true;
        }
        if(this.optInputNorm != (conf.optInputNorm)){
            return true;
        }
        if(!this.optInputNorm && (modelConfig.getInputNormType() != conf.getModelConfig().getInputNormType())){
            return true;
        }
        if(this.optOutputNorm != conf.optOutputNorm){
            return true;
        }
        if(!this.optOutputNorm && modelConfig.getOutputNormType() != conf.getModelConfig().getOutputNormType()){
            return true;
        }
        
        
        if(this.optDropout != conf.optDropout){
            return true;
        }
        // Unlike the settings above, whether dropout is used is compared even when optDropout is
        // on. The dropout rates are compared only when optDropout is off and dropout is used.
        if(this.modelConfig.isUseDropout() != conf.getModelConfig().isUseDropout()){
            return true;
        }
        if(!this.optDropout && this.modelConfig.isUseDropout() && 
            ((this.modelConfig.getInputDropout() != conf.getModelConfig().getInputDropout()) || 
                this.modelConfig.getHiddenDropout() != conf.getModelConfig().getHiddenDropout())){
            return true;
        }
        
        
        // For batch size, momentum and learning rate only the flags are compared. A changed fixed
        // value does not force a redo.
        if(this.optBatchSize != conf.optBatchSize){
            return true;
        }
        
        if(this.optMomentum != conf.optMomentum){
            return true;
        }
        if(this.optLearningRate != conf.optLearningRate){
            return true;
        }
        
        if(!this.modelType.equals(conf.getModelType()))
            return true;
        
        if(this.useManualClusterDefinition != conf.isUseManualClusterDefinition())
            return true;
        // Breakpoints are compared element by element with equals, in order.
        if(this.breakpoints.length != conf.getBreakpoints().length)
            return true;
        for(int i = 0; i < this.breakpoints.length; i++){
            if(!this.breakpoints[i].equals(conf.getBreakpoints()[i]))
                return true;
        }
        // Clusters are skipped when either array is null. readResolve and the field default keep
        // them non-null unless setClusters is given null.
        if(this.clusters != null && conf.getClusters() != null){
            if(this.clusters.length != conf.getClusters().length)
                return true;
            for(int i = 0; i < this.clusters.length; i++){
                if(!this.clusters[i].equals(conf.getClusters()[i]))
                    return true;
            }
        }
        
        // if we got here, you probably don't need to redo the optimization:
        return false;
    }
    
    /**
     * Checks to see if the fitness specifications have changed such that you 
     * will need to redo the fitness analysis for each model.
     * @param conf      The config to compare this to.
     * @return          Whether or not you need to redo fitness calcs.
     */
    public boolean checkRedoFitnessSpecs(GeneticTrainerConfig conf){
        if(this.dccFitnessDeadBands.length != conf.getDccFitnessDeadBands().length){
            return true;
        }
        if(this.dccFitnessWeights.length != conf.getDccFitnessWeights().length){
            return true;
        }
        if(this.testErrorFitnessWeight != conf.getTestErrorFitnessWeight()){
            return true;
        }
        if(this.trainErrorFitnessWeight != conf.getTrainErrorFitnessWeight()){
            return true;
        }
        for(int i = 0; i < this.dccFitnessDeadBands.length; i++){
            if(this.dccFitnessDeadBands[i] != conf.getDccFitnessDeadBands()[i] ||
                this.dccFitnessWeights[i] != conf.getDccFitnessWeights()[i])
                return true;
        }
        
        // Now let's check to make sure your test file is the same:
        if(!this.trainingConfig.getTrainDataFile().equals(conf.getTrainingConfig().getTrainDataFile())){
            return true;
        }
        // The test split is compared on both the file part and the percentage.
        if(!this.trainingConfig.getTestFilePart().equals(conf.getTrainingConfig().getTestFilePart())
                || this.trainingConfig.getTestDataPercent() != conf.getTrainingConfig().getTestDataPercent()){
            return true;
        }
        
        // You can keep doing it:
        return false;        
    }

    /**
     * Unlike getClusterOnlyVarNames, this keeps variables that are also inputs or outputs. A
     * variable can appear in several clusters, hence the final duplicate removal.
     */
    public String[] getAllClusterVarNames() {
        
        ArrayList<String> clusterVarNames = new ArrayList<String>();
        
        if(useManualClusterDefinition){
            for(ClusterInfo cluster : this.clusters){
                clusterVarNames.addAll(Arrays.asList(cluster.getVariableNames()));
            }
        }else{
            for(VariableBreakpoints vb : this.breakpoints){
                clusterVarNames.add(vb.getVariableName());
            }
        }
        
        
        
        return IOUtils.removeDuplicates(clusterVarNames.toArray(new String[0]));
    }

//-------------------------------- DE-SERIALIZATION --------------------------------
    
    /**
     * This method is called by the object stream in order to resolve the object that is
     * stored to file. This is used in case there is a moer appropriate object that can
     * be used in place of the one that is stored to file.
     * 
     * This is needed if there is a change to the class structure, new fields, etc.
     * 
     * @return The appropriate complete object.
     */
    public Object readResolve() {
        
        // Correct for missing models in ModelConfig & TrainingConfig
        // This occurs if the default constructor for GeneticTrainerConfig(String) is NOT called
        // but instead the default constructor is called by the serializer.
        if (this.modelConfig == null) {
            // A stream without this field leaves it null. It is rebuilt from plain ModelConfig
            // defaults.
            this.modelConfig = new ModelConfig();
            // TODO: See if anything else needs to be looked at here
        }
        
        if (this.trainingConfig == null) {
            // Only the String constructor applies the 60-minute limit and the auto-stop settings.
            // A TrainingConfig rebuilt here does not receive them.
            this.trainingConfig = new TrainingConfig();
            // TODO: See if anything else needs to be looked at here
        }
        
        // checkRedoOpt calls equals on modelType, so it must not stay null.
        if(this.modelType == null)
            this.modelType = "regular";
        
        // Java serialization runs neither this class's field initializers nor its constructors, so
        // a field missing from an older stream reads as 0.0. Zero is taken to mean missing and is
        // replaced by the field default. A selection bias explicitly set to 0.0 therefore comes
        // back as 3.0 after a save and load.
        if(this.selectionBias == 0.0){
            selectionBias = 3.0;   // cannot serialize final values so we have to do this here for backwards compatibility.
        }
        // Same rule as selectionBias: a stored 0.0 becomes 0.75, so a replacement fraction of zero
        // cannot survive a save and load.
        if(this.replaceFrac == 0.0){
            replaceFrac = 0.75;
        }
        
        // serialized old geneticTrainer, this parameter could be missing (zero).
        if (numTrainingThreads < 1) 
            numTrainingThreads = DEFAULT_NUM_TRAINING_THREADS;
        
        // getAllVarNames, getAllClusterVarNames and checkRedoOpt iterate breakpoints without a
        // null check, so a missing array becomes an empty one.
        if(this.breakpoints == null){
            this.breakpoints = new VariableBreakpoints[0];
        }
        
        // Same for clusters, which getAllVarNames and getAllClusterVarNames iterate when manual
        // clusters are in use.
        if(this.clusters == null){
            this.clusters = new ClusterInfo[0];
        }
        
        // Returning this keeps the deserialized instance, now with the gaps filled.
        return this; // leave the rest of the process alone
    }
    
    /**
     * Loads a config with the name passed which has also been saved to disk.
     * @param name      Config to load.
     * @return          The loaded config or null if not found.
     */
    public static GeneticTrainerConfig load(String name){
        // Any IOException (including a missing file) or an unknown class in the stream is printed
        // to stderr and becomes a null return, so callers must check for null. Other runtime
        // exceptions propagate, such as a ClassCastException when the file holds another type.
        try {
            File file = PlatformSettings.GetGeneticTrainerFileFromName(name);
            FileInputStream inStream = new FileInputStream(file);
            try (GriffinObjectInputStream objIn = new GriffinObjectInputStream(inStream)) {
                return (GeneticTrainerConfig)objIn.readObject();
            }
        } catch (IOException | ClassNotFoundException ex) {
            System.err.println("Error opening genetic trainer config file: "+name);
            ex.printStackTrace(System.err);
            return null;
        }
           
    }
//----------------------------- OTHER VARIABLES ------------------------------
    protected boolean useStoppingCriteria = false;
    
    public boolean isUseStoppingCriteria() {
        return useStoppingCriteria;
    }

    public void setUseStoppingCriteria(boolean val) {
        this.useStoppingCriteria = val;
    }

    protected int stoppingCriteriaOption = STOPPING_CRITERIA_HOURS;
    
    public int getStoppingCriteriaOption() {
        return stoppingCriteriaOption;
    }

    public void setStoppingCriteriaOption(int val) {
        this.stoppingCriteriaOption = val;
    }
    
    protected int stoppingCriteria = STOPPING_CRITERIA_HOURS_DEFAULT;

    public int getStoppingCriteria() {
        return stoppingCriteria;
    }

    public void setStoppingCriteria(int val) {
        this.stoppingCriteria = val;
    }

    
    /**
     * Set to true if you want to redo (re-order) the inputs in this config.
     */
    protected boolean redoOpt = false;
    
    public boolean isRedoOpt(){
        return redoOpt;
    }
    public void setRedoOpt(boolean redoOpt) {
        this.redoOpt = redoOpt;
    }
    /**
     * Set to true if you want to redo the fitness calcuations on all paths
     * in a file.
     */
    protected boolean redoFitness = false;
    
    public boolean isRedoFitness(){
        return this.redoFitness;
    }
    public void setRedoFitness(boolean redoFitness){
        this.redoFitness = redoFitness;
    }
    
    /**
     * The trainer's name
     */
    protected String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * The number of top results to save to a file.
     */
    protected int numTopResults = 20;

    public int getNumTopResults() {
        return numTopResults;
    }

    public void setNumTopResults(int numTopResults) {
        this.numTopResults = numTopResults;
    }

    /**
     * List of the fitness Weights for each OW type;
     */
    protected double[] dccFitnessWeights = {50};

    public double[] getDccFitnessWeights() {
        return dccFitnessWeights;
    }

    public void setDccFitnessWeights(double[] dccFitnessWeights) {
        this.dccFitnessWeights = dccFitnessWeights;
    }
    
    /**
     * Learning errors below which you will not get any benefit from lowering.
     */
    protected double[] dccFitnessDeadBands = {5};

    /**
     * Dead bands pair by index with dccFitnessWeights, and checkRedoFitnessSpecs relies on both
     * arrays having the same length.
     */
    public double[] getDccFitnessDeadBands() {
        return dccFitnessDeadBands;
    }

    public void setDccFitnessDeadBands(double[] dccFitnessDeadBands) {
        this.dccFitnessDeadBands = dccFitnessDeadBands;
    }

    /**
     * The fitness allocated some weight as is based on this weight. 
     * This is a way for a config to store this value until its brought into 
     * the trainer, after which the value will change.
     */
    protected double trainErrorFitnessWeight = 50;

    public double getTrainErrorFitnessWeight() {
        return trainErrorFitnessWeight;
    }

    public void setTrainErrorFitnessWeight(double trainErrorFitnessWeight) {
        this.trainErrorFitnessWeight = trainErrorFitnessWeight;
    }

    /**
     * The fitness allocated some weight as is based on this weight.
     * This is a way for a config to store this value until its brought into 
     * the trainer, after which the value will change.
     */
    protected double testErrorFitnessWeight = 150;

    public double getTestErrorFitnessWeight() {
        return testErrorFitnessWeight;
    }

    public void setTestErrorFitnessWeight(double testErrorFitnessWeight) {
        this.testErrorFitnessWeight = testErrorFitnessWeight;
    }
    
    /**
     * Get the total weight (add all weights from each component.
     * @return the sum of the weights... 
     */
    public double getTotalFitnessWeight(){
        // With the defaults: 50 train + 150 test + 50 for the single dcc weight = 250.
        double w = 0;
        w += this.trainErrorFitnessWeight + this.testErrorFitnessWeight;
        for(double temp : this.dccFitnessWeights){
            w += temp;
        }
        return w;
    }
    
    /**
     * If this is true, then you are penalizing large genomes by adding a penalty
     * to the overall return value of a fitness function per number of genes active
     * in that genome.
     */
    protected boolean penalizeOverfitting = false;

    public boolean isPenalizeOverfitting() {
        return penalizeOverfitting;
    }

    public void setPenalizeOverfitting(boolean val) {
        this.penalizeOverfitting = val;
    }

    /**
     * List of the outputs for each model. Should always be one..
     */
    protected ColumnInfo[] outputs = new ColumnInfo[0];

    public ColumnInfo[] getOutputs() {
        return outputs;
    }

    public void setOutputs(ColumnInfo[] outputs) {
        this.outputs = outputs;
    }
    
    /**
     * Allows users to optimize normalization for the inputs.
     */
    protected boolean optInputNorm = true;

    public boolean isOptInputNorm() {
        return optInputNorm;
    }

    public void setOptInputNorm(boolean optInputNorm) {
        this.optInputNorm = optInputNorm;
    }
    
    /**
     * Allows users to optimize normalization for the output.
     */
    protected boolean optOutputNorm = true;

    public boolean isOptOutputNorm() {
        return optOutputNorm;
    }

    public void setOptOutputNorm(boolean optOutputNorm) {
        this.optOutputNorm = optOutputNorm;
    }

    
    /**
     * Set to true if you want to optimize the network type during enter.
     */
    protected boolean optNetworkType = true;

    public boolean isOptNetworkType() {
        return optNetworkType;
    }

    public void setOptNetworkType(boolean optNetworkType) {
        this.optNetworkType = optNetworkType;
    }

    /**
     * Set to true if you want to optimize the hidden layer activation function during entry.
     */
    protected boolean optHiddenActFunc = true;

    public boolean isOptHiddenActFunc() {
        return optHiddenActFunc;
    }

    public void setOptHiddenActFunc(boolean optHiddenActFunc) {
        this.optHiddenActFunc = optHiddenActFunc;
    }

    /**
     * Set to true if you want to optimize the output activation function during entry.
     */
    protected boolean optOutputActFunc = true;

    public boolean isOptOutputActFunc() {
        return optOutputActFunc;
    }

    public void setOptOutputActFunc(boolean optOutputActFunc) {
        this.optOutputActFunc = optOutputActFunc;
    }

    /**
     * Set to true if you want to allow the software to optimize the dropout.
     */
    protected boolean optDropout = false;

    public boolean isOptDropout() {
        return optDropout;
    }

    public void setOptDropout(boolean optDropout) {
        this.optDropout = optDropout;
    }

    /**
     * Set to true if you want to optimize the learning rate.
     */
    protected boolean optLearningRate = false;

    public boolean isOptLearningRate() {
        return optLearningRate;
    }

    public void setOptLearningRate(boolean optLearningRate) {
        this.optLearningRate = optLearningRate;
    }

    /**
     * Set to true if you want to optimize the batch size.
     */
    protected boolean optBatchSize = true;

    public boolean isOptBatchSize() {
        return optBatchSize;
    }

    public void setOptBatchSize(boolean optBatchSize) {
        this.optBatchSize = optBatchSize;
    }

    /**
     * Set to true if you want to optimize momentum.
     */
    protected boolean optMomentum = false;

    public boolean isOptMomentum() {
        return optMomentum;
    }

    public void setOptMomentum(boolean optMomentum) {
        this.optMomentum = optMomentum;
    }

    /**
     * Maximum number of hidden layers in a model.
     */
    protected int maxHiddenLayers = 2;

    public int getMaxHiddenLayers() {
        return maxHiddenLayers;
    }

    public void setMaxHiddenLayers(int maxHiddenLayers) {
        this.maxHiddenLayers = maxHiddenLayers;
    }

    /**
     * The max number of nodes to put into a hidden layer.
     */
    protected int maxNodesPerHiddenLayer = 0;

    public int getMaxNodesPerHiddenLayer() {
        return maxNodesPerHiddenLayer;
    }

    public void setMaxNodesPerHiddenLayer(int maxNodesPerHiddenLayer) {
        this.maxNodesPerHiddenLayer = maxNodesPerHiddenLayer;
    }

    /**
     * The population size of the genomes in a given generation.
     */
    protected int GAPopSize = 50;

    public int getGAPopSize() {
        return GAPopSize;
    }

    public void setGAPopSize(int geneticAlgorithmPopSize) {
        this.GAPopSize = geneticAlgorithmPopSize;
    }

    /**
     * Selection Bias of the genetic algorithm.
     */
    protected double selectionBias = 3.0;

    public double getSelectionBias() {
        return selectionBias;
    }

    public void setSelectionBias(double selectionBias) {
        this.selectionBias = selectionBias;
    }

    /**
     * Replacement Fraction of worst genes after each generation.
     */
    protected double replaceFrac = 0.75;

    public double getReplaceFrac() {
        return replaceFrac;
    }

    public void setReplaceFrac(double replaceFrac) {
        this.replaceFrac = replaceFrac;
    }

    
    /**
     * Set to true if you want to log fitness data.
     */
    protected boolean logFitnessData = false;

    public boolean isLogFitnessData() {
        return logFitnessData;
    }

    public void setLogFitnessData(boolean val) {
        this.logFitnessData = val;
    }

    /**
     * File to log fitness data to.
     */
    protected String logFitnessDataFile = "";

    public String getLogFitnessDataFile() {
        return logFitnessDataFile;
    }

    public void setLogFitnessDataFile(String logFitnessDataFile) {
        this.logFitnessDataFile = logFitnessDataFile;
    }
    
    /**
     * Contains hatever information is needed to traing the model.
     */
    protected TrainingConfig trainingConfig;

    public TrainingConfig getTrainingConfig() {
        return trainingConfig;
    }

    public void setTrainingConfig(TrainingConfig trainingConfig) {
        this.trainingConfig = trainingConfig;
    }
    
    /**
     * Holds the hyper parameter settings for a neural network model.
     */
    protected ModelConfig modelConfig;

    public ModelConfig getModelConfig() {
        return modelConfig;
    }

    public void setModelConfig(ModelConfig modelConfig) {
        this.modelConfig = modelConfig;
    }
    
    /**
     * The penalty applied for each active gene in a network. This is applied to
     * the fitness value during the caluclation after fitness and before accel.
     */
    protected double penaltyPerGene = 0;

    public double getPenaltyPerGene() {
        return penaltyPerGene;
    }

    public void setPenaltyPerGene(double penalty) {
        this.penaltyPerGene = penalty;
    }
    
    /**
     * A list of the InputGenes. If there is a -1 in an array, then that array will not be searched
     * when creating the individual. 
     *
     * If the row does not contain a -1, then it will be searched over. If there is 
     * exactly one value in an array, then that value will be the column chosen for
     * a given gene.
     */
    protected InputGene[] inputs = new InputGene[0];

    /**
     * Returns the internal array, not a copy, so changes made through it alter this config. The
     * other array getters behave the same way.
     */
    public InputGene[] getInputs() {
        return inputs;
    }

    public void setInputs(InputGene[] inputs) {
        this.inputs = inputs;
    }

    public InputGene getInputs(int index){
        return inputs[index];
    }

    /**
     * Writes into the current inputs array. A config made with copyFrom has its own array and is
     * not affected.
     */
    public void setInputs(int index, InputGene newInputs){
        this.inputs[index] = newInputs;
    }
    
    /**
     * The type of model- "regular" for NN models, and "compound" for CNN models
     */
    protected String modelType = "regular";

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
    
    /**
     * Defines the variable classes to cluster data upon. Used for the auto-cluster cnn framework.
     */
    protected VariableBreakpoints[] breakpoints = new VariableBreakpoints[0];

    public VariableBreakpoints[] getBreakpoints() {
        return breakpoints;
    }

    public void setBreakpoints(VariableBreakpoints[] breakpoints) {
        this.breakpoints = breakpoints;
    }

    /**
     * Threshold for performances below which data will be purged.
     */
    protected int purgeThresholdPercent = 5;

    public int getPurgeThresholdPercent() {
        return purgeThresholdPercent;
    }

    public void setPurgeThresholdPercent(int purgeThresholdPercent) {
        this.purgeThresholdPercent = purgeThresholdPercent;
    }
    
    /**
     * Check this to enable data purging during training.
     */
    protected boolean enableDataPurging = false;
    
    public boolean isEnableDataPurging() {
        return enableDataPurging;
    }

    public void setEnableDataPurging(boolean enableDataPurging) {
        this.enableDataPurging = enableDataPurging;
    }

    /**
     * Decides whether cluster variables come from clusters (true) or breakpoints (false). It has
     * no initializer, so it is false unless set or copied.
     */
    protected boolean useManualClusterDefinition;

    public boolean isUseManualClusterDefinition() {
        return useManualClusterDefinition;
    }

    public void setUseManualClusterDefinition(boolean useManualClusterDefinition) {
        this.useManualClusterDefinition = useManualClusterDefinition;
    }
    
    
    /**
     * Defines hand-set cluster parameters and definitions. Used for the manual cluster cnn
     * model type.
     */
    protected ClusterInfo[] clusters = new ClusterInfo[0];

    public ClusterInfo[] getClusters() {
        return clusters;
    }

    public void setClusters(ClusterInfo[] clusters) {
        this.clusters = clusters;
    }

    /**
     * The maximum number of patterns to put into each cluster's training file
     */
    protected int maxNumOfPatternsPerCluster = 10000;

    public int getMaxNumOfPatternsPerCluster() {
        return maxNumOfPatternsPerCluster;
    }

    public void setMaxNumOfPatternsPerCluster(int maxNumOfPatternsPerCluster) {
        this.maxNumOfPatternsPerCluster = maxNumOfPatternsPerCluster;
    }

    /**
     * Maximum age of a data row in days. Data older than this is ignored during training.
     * 0 means there are no ages
     */
    protected int maxAgeOfDataInDays = 0;

    public int getMaxAgeOfDataInDays() {
        return maxAgeOfDataInDays;
    }

    public void setMaxAgeOfDataInDays(int maxAgeOfDataInDays) {
        this.maxAgeOfDataInDays = maxAgeOfDataInDays;
    }
    
    /**
     * Minimum number of patterns a cluster must contain in order for it to be 
     * considered significant. Clusters with fewer training rows than this value 
     * will be dropped.
     */
    protected int minNumberOfPatternsPerClusterToBeSignificant = 100;

    /**
     * Minimum number of patterns a cluster must contain in order for it to be 
     * considered significant. Clusters with fewer training rows than this value 
     * will be dropped.
     */
    public int getMinNumberOfPatternsPerClusterToBeSignificant() {
        return minNumberOfPatternsPerClusterToBeSignificant;
    }

    public void setMinNumberOfPatternsPerClusterToBeSignificant(int minNumberOfPatternsPerClusterToBeSignificant) {
        this.minNumberOfPatternsPerClusterToBeSignificant = minNumberOfPatternsPerClusterToBeSignificant;
    }
    
    /**
     * readResolve also falls back to this default when a loaded thread count is below 1.
     */
    public static final int DEFAULT_NUM_TRAINING_THREADS = 1;
    /**
     * Number of threads used to train models.
     */
    private int numTrainingThreads = DEFAULT_NUM_TRAINING_THREADS;

    public int getNumTrainingThreads() {
        return numTrainingThreads;
    }

    public void setNumTrainingThreads(int numTrainingThreads) {
        this.numTrainingThreads = numTrainingThreads;
    }
    
    

    
}
