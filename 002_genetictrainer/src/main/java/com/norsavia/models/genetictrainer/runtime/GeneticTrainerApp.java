/*
 * Runs a genetic search over input-gene selections for a neural-net model. It restores or creates
 * a persisted result set in a folder beside the config file, loads the training data once, then
 * repeatedly breeds child genomes and trains one model per genome on background threads. runTasks
 * drives the loop on a thread started by start(), and evaluatePop launches TaskRunner threads up
 * to the configured thread limit. Each finished task passes through the single
 * TaskResultProcessor, whose synchronized methods store fitness, merge the child into the
 * population, keep the best models and write Result.bin. Normalized pattern sets are cached per
 * key so concurrent tasks share one copy per key.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.common.ColumnInfo;
import com.norsavia.common.DoubleRange;
import com.norsavia.common.InMemPatternSet;
import com.norsavia.common.Pattern;
import com.norsavia.common.PatternSet;
import com.norsavia.common.PlatformSettings;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.memdb.client.LicenseInfo;
import com.norsavia.models.IClusteredNNetModel;
import com.norsavia.models.cluster.ClusterInfo;
import com.norsavia.models.cluster.VariableBreakpoints;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.genetictrainer.GenAlgPopulation;
import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.models.genetictrainer.GeneticTrainerResultSet;
import com.norsavia.models.genetictrainer.Genome;
import com.norsavia.models.genetictrainer.InputGene;
import com.norsavia.models.genetictrainer.NNGenomeParser;
import com.norsavia.models.genetictrainer.SingleTrainTaskInfo;
import com.norsavia.models.genetictrainer.TrainerResultItem;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.utils.PatternSetLoader;
import com.norsavia.models.utils.PatternSetNormalization;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.LoadedPatternSet;
import com.norsavia.utils.LogInitializer;
import com.norsavia.utils.file.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An instance is built either from a config file, with its own log, or from a loaded config plus a
 * caller's logger. Both constructors finish in initializeTrainer.
 */
public class GeneticTrainerApp {	
	/**
	 * Reopened for each write to the fitness data file. It is shared by initDataFitnessFile, which
	 * truncates the file, and logFitnessData, which appends to it.
	 */
	BufferedWriter writer;
	
	/**
	 * Set by main and read by the shutdown hook, so stopTrainer runs when the JVM exits.
	 */
	static GeneticTrainerApp application;
	
	/**
	 * Expects the config file path as the first argument. It exits with 1 when the argument is
	 * missing and with 2 when the file is absent or unreadable. After start() the training runs on
	 * its own thread and this thread only reads stdin.
	 */
	public static void main( String[] args ) {
		// Makes the trainer thread end the JVM once runTasks returns.
		standalone = true;

		if (args.length < 1) {
			System.err.println("Usage: GeneticTrainerApp trainerConfigFile");
			System.exit(1);
		}
		
		// check if config file exists
		if (!new File(args[0]).exists() || !new File(args[0]).canRead()) {
			System.err.println("File " + new File(args[0]).getAbsolutePath() + " doesn't exists");
			System.exit(2);
		}
		
		// Interrupts active training threads on every JVM exit, including the one triggered by
		// typing exit below.
		Runtime.getRuntime().addShutdownHook(new Thread( () -> application.stopTrainer() ));
				
		try {
			application = new GeneticTrainerApp(new File(args[0]));
			application.start();
			
			// application is running headless
			// simply block here
			// exit when "exit" is read from stdin
			BufferedReader reader = new BufferedReader (new InputStreamReader(System.in));
			String line;
			// At end of stdin readLine returns null, the loop ends, and the exit below stops the
			// JVM even if training is still running.
			while ((line = reader.readLine()) != null) {
		        if (line.trim().equalsIgnoreCase("exit")) {
		            Runtime.getRuntime().exit(0);
		        }
			}
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace(System.err);
		}
		
		System.exit(0);
	}
	
	private static boolean standalone = false;
	
	private Logger logger;
	private GeneticTrainerConfig config;
	private final File configFile;
	
	/**
	 * Status flags read through the getters. complete becomes true only when a stopping criterion
	 * is met.
	 */
	private boolean running = false;
	private boolean complete = false;
	private boolean started = false;
	
	/**
	 * Keyed by the job pattern-set key, whose first two comma-separated fields are the input and
	 * output normalization types.
	 */
	private final ConcurrentHashMap<String, PatternSet> patternSetHolder = new ConcurrentHashMap<>();
	private GeneticTrainerResultSet resultSet;
	private File trainerFolder;
	private final String appName;

	/**
	 * pop is the main population and also holds the hash-to-fitness store used to skip genomes
	 * already trained. kids holds the children of the latest breed.
	 */
	private GenAlgPopulation pop;
	private GenAlgPopulation kids;
	boolean saveKids;
	/**
	 * While true, finished results are not merged into pop with replaceClosest. Reaching
	 * targetEvals good fits interrupts the remaining tasks.
	 */
	boolean initializingPop = false;
	/**
	 * numComplete counts finished evaluations. It grows in evaluatePop for stored or inactive
	 * genomes and in processTask's finally block. A blocking evaluatePop waits until it reaches
	 * targetEvals.
	 */
	int targetEvals, numComplete, genCount;
	private NNGenomeParser genPars;
	/**
	 * stopTrainer ends the generation loop. stopTasks halts launching in evaluatePop and makes
	 * stopTaskRunners act only once until start or runTasks resets it.
	 */
	private boolean stopTrainer = false;
	private boolean stopTasks = false;
	private long startTime;
	PatternSet masterPatternSet;
	/**
	 * Incremented on every getSingleTrainTaskInfo call to number jobs. It is reset to 0 before the
	 * initial population is evaluated.
	 */
	private int taskNumber = 0;
	/**
	 * Counts consecutive evaluation rounds in which every member already had a stored fitness.
	 * runTasks stops at 10000.
	 */
	private int numNoNewGenomes = 0;
	
	private int activeTaskLimit;
	
	/**
	 * Lets the body of stopTrainer run only once until start() clears it.
	 */
	private boolean stoppedTrainer = false;
	/**
	 * Template model. For compound models it carries the clusters generated once and is handed to
	 * every compound training task.
	 */
	private NeuralNetModel refModel;
	
	/**
	 * Derives the config file and app name from the config's name. The logger comes from the
	 * caller, because initLogging is not called on this path.
	 */
	public GeneticTrainerApp (GeneticTrainerConfig configIn, Logger loggerIn) {
		
		config = configIn;
		
		configFile = PlatformSettings.GetGeneticTrainerFileFromName(configIn.getName());
		appName = PlatformSettings.getGeneticTrainerNameFromFile(configFile);
		
		logger = loggerIn;

		try {
			// exit if the license is expired or of type 2
			LicenseInfo license = GriffinMemDBConnectionPool.getInstance().getConnection().getLicenseInfo();
			if (license.isExpired() || license.getLicenseType() == 2) {
				System.exit(1);
			}
        } catch (IOException ex) {
        	System.exit(1);
		}
		
		initializeTrainer();
	}
	
	/**
	 * The config is loaded by the app name derived from the file. initLogging must run before
	 * initializeTrainer because it sets the logger that initializeTrainer uses.
	 */
	public GeneticTrainerApp (File configFileIn) throws FileNotFoundException {
		configFile = configFileIn;
		appName = PlatformSettings.getGeneticTrainerNameFromFile(configFile);
		
		config = GeneticTrainerConfig.load(appName);
		
		initLogging("genetictrainer_" + appName);
		
		initializeTrainer();
	}
	
	/**
	 * Restores state from Result.bin in a folder named after the app, next to the config file. A
	 * missing or unreadable file yields a fresh result set. When the saved result fits the config,
	 * the population and kids are restored from it; otherwise pop keeps its current value, which
	 * is null on a new instance and after clearResults. Any other exception ends the JVM.
	 */
	private void initializeTrainer() {
		logger.info("initializing genetic trainer \"{}\"", appName);
		
		try {	
			trainerFolder = new File(configFile.getParentFile(), appName);
			
			if (!trainerFolder.exists()) {
				trainerFolder.mkdirs();
			}
			
			File resultFile= new File(trainerFolder, "Result.bin");
			
			resultSet = null;
			if (resultFile.exists()) {
				try {
					resultSet = GeneticTrainerResultSet.load(resultFile);
				} catch (Exception ex) {
					logger.info("could not load results");
					resultSet = new GeneticTrainerResultSet(config);
				}
			} 
			
			if (resultSet == null) {
				logger.info("result set is null");
				resultSet = new GeneticTrainerResultSet(config);
			}
			
			// Only the number of input genes is compared. For example, 5 saved versus 6 configured
			// discards everything, while equal counts keep the population for createPop to check
			// against the genome structure.
			if (resultSet.getConfig().getInputs().length != config.getInputs().length) {
				// results don't match the configured inputs
				// wipe out results and start over
				logger.info("stale result");
				resultSet = new GeneticTrainerResultSet(config);
			} else {
				// Builds a result set for the current config from the loaded one, then takes the
				// saved population and kids from it.
				resultSet = new GeneticTrainerResultSet(config, resultSet);
				pop = resultSet.getGenAlgPop();
				kids = resultSet.getCurrentKids();
			}		
		} catch (Exception ex) {
			logger.error("Error initializing trainer: {}", ex.getMessage(), ex);
			System.exit(1);
			
		}

	}
	
	/**
	 * Body of the trainer thread. genPars must exist before createPop runs inside
	 * initializeReferenceModel. Each data step fills arrays the next one reads: input names and
	 * ranges, then the population and reference model, then the fitness file header, then a fully
	 * evaluated population. Each generation ages the population, breeds and evaluates children,
	 * and the finally block always stops the trainer.
	 */
	public void runTasks() {
		try {
			startTime = System.nanoTime();
			
			genPars = new NNGenomeParser(config);

			// Redoing fitness forces redo-opt, which createPop treats as a reason to rebuild the
			// population and clear results.
			if (config.isRedoFitness()) {
				logger.info("optimization criteria changed, clearing results and resetting optimization");
				config.setRedoOpt(true);
			}
			
			// Writes the result set rebuilt by initializeTrainer to Result.bin before any training
			// starts.
			synchHandler.saveResults();
			
			// A configured count of 0 or below becomes 1, so at least one task can run.
			activeTaskLimit = config.getNumTrainingThreads();
			if (activeTaskLimit < 1)
				activeTaskLimit = 1;
			
			if ("compound".equals(config.getModelType())) {
				logger.info("compound model type: training up to {} candidates concurrently, one thread per candidate",
						activeTaskLimit);
			}
						
			// load the master pattern set
			loadMasterPatternSet();
			initializeReferenceModel();
			initDataFitnessFile();
			initPop();
			
			logger.info("best results:\r\n{}", resultSet.summary());
			logger.info("{} diversity values", resultSet.getDiversity().size());
											
			// Continues counting from the saved generation, so a reload does not restart the
			// generation numbers.
			genCount = resultSet.getGeneration();
			
			stopTasks = false;
			
			int newGenomesStop = 10000;
			while (!stopTrainer && numNoNewGenomes < newGenomesStop) {	
				// check stopping criteria
				checkStoppingCriteria();	
				if (stopTrainer) break;	
				
				// update age and generation counters
				pop.incrementAge();
				genCount++;
				
				// Logs the population summary every 50th generation, for example 50 and 100.
				if (genCount % 50 == 0) {
					logger.info("generation {} beginning", genCount);
					logger.info(pop.summary());
				}
				
				resultSet.nextGeneration();
				
				// create new pop, evaluate, and merge
				evolvePop(0);		
			}
			if (numNoNewGenomes >= newGenomesStop) {
				logger.info("stopping after {} breed operations with no new genomes", newGenomesStop);
			}
		} catch (Exception ex) {
			logger.error("Error running trainer : {}", ex.getMessage(), ex);
			logger.info(Arrays.toString(ex.getStackTrace()));
		} finally {
			stopTrainer();
		}
	}
	
	/**
	 * Creates or resizes the population first, because the dummy genome below needs its gene
	 * sizes. Compound models copy the cluster, breakpoint and purging settings from the config and
	 * use one training thread each, since parallelism comes from running several tasks at once.
	 */
	private void initializeReferenceModel() throws Exception {

		createPop();	
		
		if (config.getModelType().equals("compound")) {
			refModel = new CompoundNeuralModel();
	        ((CompoundNeuralModel)refModel).setMaxAgeOfDataInDays(config.getMaxAgeOfDataInDays());
	        ((CompoundNeuralModel)refModel).setMaxNumOfPatternsPerCluster(config.getMaxNumOfPatternsPerCluster());
			((CompoundNeuralModel)refModel).setMinNumberOfPatternsPerClusterToBeSignificant(config.getMinNumberOfPatternsPerClusterToBeSignificant());
			((CompoundNeuralModel)refModel).setEnableDataPurging(config.isEnableDataPurging());
			((CompoundNeuralModel)refModel).setPurgeThresholdPercent(config.getPurgeThresholdPercent());
			((CompoundNeuralModel)refModel).setClusters(ClusterInfo.copyOf(config.getClusters()));
			((CompoundNeuralModel)refModel).setBreakpoints(VariableBreakpoints.copyOf(config.getBreakpoints()));
			((CompoundNeuralModel)refModel).setUseManualClusterDefinition(config.isUseManualClusterDefinition());
			((CompoundNeuralModel)refModel).setMaxTrainingThreads(1);
			refModel.setTrainingConfig(config.getTrainingConfig());
		} else {
			refModel = new NeuralNetModel();
		}
				
		refModel.setName(config.getName());
		
		// create a reference model using a dummy usable genome
		// this will ensure has enough inputs and outputs, correct model type etc
		Genome genome = new Genome(pop.getNumGeneVals());
		// Setting every bit to 1 gives a genome with active genes. Its task info therefore carries
		// the full input list and ranges, and its pattern set is loaded into the cache.
		for (int i = 0 ; i < genome.bits.length; ++i) {
			genome.bits[i] = 1;
		}
		// This call also takes task number 0 and caches the pattern set for this genome's
		// normalization key.
		SingleTrainTaskInfo taskInfo = getSingleTrainTaskInfo(genome, 0);
		
		if (config.getModelType().equals("compound")) {
			((CompoundNeuralModel)refModel).initialize(taskInfo.getInputNames(), 
					taskInfo.getModelOnlyInputNames(), 
					new String[] {taskInfo.getGenConfig().getOutputs()[0].getName()},
					taskInfo.getInputMins(),
					taskInfo.getInputMaxes(),
					new double[] {taskInfo.getGenConfig().getOutputs()[0].getMin()},
					new double[] {taskInfo.getGenConfig().getOutputs()[0].getMax()},
					null);
			// Clusters are generated once here, on the reference model that
			// SingleCompoundTrainTask receives.
			logger.info("generating clusters");
			((CompoundNeuralModel)refModel).generateClusters();
		} else {
			refModel.initialize(taskInfo.getInputNames(), 
				new String[] {taskInfo.getGenConfig().getOutputs()[0].getName()},
				taskInfo.getInputMins(),
				taskInfo.getInputMaxes(),
				new double[] {taskInfo.getGenConfig().getOutputs()[0].getMin()},
				new double[] {taskInfo.getGenConfig().getOutputs()[0].getMax()},
				null);
		}
		
		logger.info("finished creating reference model");		
	}
	
	/**
	 * Repeats until the population holds config.getGAPopSize() members with good fitness. Each
	 * pass resizes pop and keeps members already evaluated with positive fitness. It reinitializes
	 * the others and reuses their stored fitness where the genome hash is known. Finally it
	 * evaluates the rest in blocking mode, then sorts and resizes.
	 */
	private void initPop() {
		// evaluate initial pop until have adequate number of nnets
		initializingPop = true;
		
		resultSet.setGenAlgPop(pop);

		while (!stopTrainer && pop.getGoodFitCount() < config.getGAPopSize()) {
			pop = new GenAlgPopulation(pop, config.getGAPopSize());
			
			int memInd = 0, jobSize = 0;
			while (memInd < pop.size()) {
				if (pop.getMem(memInd).isEvaluated() && pop.getMem(memInd).getFitness() > 0) {
					memInd++;
					logger.info("member {} already evaluated", memInd);
					continue;
				}
				
				pop.initMem(memInd);	
				// The stored-fitness lookup is keyed by the hash of the member as it is after
				// initMem.
				Double storedValue = pop.checkResult(genPars.getHashName(pop.getMem(memInd)));
				if (storedValue != null) {
					logger.info("fitness already stored for genome {}: {}", pop.getMem(memInd).toString(), storedValue);
					pop.getMem(memInd).setFitness(storedValue);
					memInd++;
				} else {
					logger.info("initializing member {} of {}", memInd+1, pop.size());
				
					SingleTrainTaskInfo taskInfo = getSingleTrainTaskInfo(pop.getMem(memInd), memInd);
										
					// The member is reinitialized and memInd is not advanced, so the same slot is
					// retried until it yields task info.
					if (taskInfo == null) {
						logger.info("no genes selected for member {}", memInd+1);
						logger.info("genome: {}", pop.getMem(memInd).toStringBits());
						pop.initMem(memInd);
						continue;
					} else {
						memInd++;
						jobSize++;
					}
				}
			}
			
			// When every member was already evaluated or found in the store, no training is
			// launched in this pass.
			if (jobSize > 0) {
				logger.info("evaluating init pop");
				
				taskNumber = 0;
				// Blocking with a target equal to the population size makes evaluatePop wait for
				// that many completions. processTask interrupts the remaining runners once the
				// good-fit count reaches the target.
				evaluatePop(pop, true, config.getGAPopSize());
			}
			
			pop.sort();
			pop = new GenAlgPopulation(pop, config.getGAPopSize());
			
			logger.info("init pop loop: {}", pop.summary());
		}
		
		resultSet.setGenAlgPop(pop);
		synchHandler.saveResults();
		
		logger.info("population initialized");
	}
	
	/**
	 * Rebuilds the population and clears results and saved models when there is no restored
	 * population, its structure differs from the parser's genome sizes, or redo-opt is set. The
	 * redo flags are cleared and the config saved, so the reset happens once. Otherwise only a
	 * size change is applied. Exceptions are only logged and pop keeps its prior value.
	 */
	private void createPop() {
		try {
			if (pop == null || !pop.isSameStructure(genPars.getGenomeSizeVec()) || config.isRedoOpt()) {
				logger.info("resetting results (pop == null? {} redo opt? {})", (pop ==null), config.isRedoOpt());
				pop = new GenAlgPopulation(config.getGAPopSize(), genPars.getGenomeSizeVec(), genPars);
				
				resultSet = new GeneticTrainerResultSet(config);
				resultSet.clearModels(trainerFolder);
				
				kids = null;
				
				// turn off redo opt
				config.setRedoFitness(false);
				config.setRedoOpt(false);
				config.save();
			} else if (pop.size() != config.getGAPopSize()) {
				pop.sort();
				logger.info("resizing pop (was {} need {}", pop.size(), config.getGAPopSize());
				pop = new GenAlgPopulation(pop, config.getGAPopSize());
			}
		} catch (Exception ex) {
			logger.error("failed to create population");
		}
		
	}

	/**
	 * Truncates the fitness data file and writes the header row. For 3 genes this is "col0, col1,
	 * col2, result". The file is closed at once, and logFitnessData reopens it in append mode for
	 * each row.
	 */
	private void initDataFitnessFile() {
		if (config.isLogFitnessData()) {
			try {
				writer = new BufferedWriter(new FileWriter(config.getLogFitnessDataFile()));
				
				// initialize file with headers
				for (int i = 0; i < pop.getNumGeneVals().length; ++i) {
					writer.append("col" + i + ", ");
				}
				writer.append("result");
				writer.newLine();
				
				writer.close();
				
				logger.info("logging fitness data to {}", config.getLogFitnessDataFile());
				
			} catch (Exception ex) {
				logger.error("error initializing fitness data file {}", config.getLogFitnessDataFile(), ex);
			}
		} else {
			logger.info("not logging fitness data");
		}
	}
	
	/**
	 * Breeds two children using the configured selection bias and evaluates them without blocking.
	 * numReplace is not read.
	 */
	private void evolvePop(int numReplace) throws Exception {
		initializingPop = false;
				
		saveKids = false;
		kids = pop.breed(2, config.getSelectionBias());
			
		targetEvals = 2;
		evaluatePop(kids);
	}
	
	private void evaluatePop(GenAlgPopulation myPop) {
		evaluatePop(myPop, false, 0);
	}
	
	/**
	 * Walks myPop launching one TaskRunner per member while fewer than activeTaskLimit runners are
	 * alive, and sleeps 500 ms when the limit is reached. A member with a stored fitness takes
	 * that value, and one with no active genes gets fitness 0 without training. In blocking mode
	 * the loop continues after all members are launched until numComplete reaches the target.
	 */
	private void evaluatePop(GenAlgPopulation myPop, boolean blocking, int targetEvalsIn) {
		targetEvals = targetEvalsIn;
		numComplete = 0;
		
		int numAlreadyStored = 0;
		int k = 0;
		while (!stopTasks && !stopTrainer && (k < myPop.size() || (blocking && numComplete < targetEvals))) {
			if (synchHandler.numTaskRunners() < activeTaskLimit && k < myPop.size()) {
				// check stored values
				String hashName = genPars.getHashName(myPop.getMem(k));
				// The lookup uses the main population's store even when myPop holds the children,
				// because processTask stores every result there.
				Double storedValue = pop.checkResult(hashName);
				if (storedValue != null) {
					myPop.getMem(k).setFitness(storedValue);
					numComplete++;
					k++;
					numAlreadyStored++;
				} else {
					SingleTrainTaskInfo taskInfo = getSingleTrainTaskInfo(myPop.getMem(k), k);
					if (!taskInfo.isActiveGenes()) {
						myPop.getMem(k).setFitness(0);
						numComplete++;
						k++;
					} else {
						SingleTrainTask task = getTrainTask(taskInfo, myPop);
						TaskRunner job = new TaskRunner(task);
						synchHandler.addTaskRunner(job);
						job.start();
						k++;
					}
				}
			} else if (synchHandler.numTaskRunners() == 0 && k == myPop.size()) {
				// no active tasks and no more work to do
				break;
			} else {
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
					logger.info("error during sleep");
				}
			}
		}		
		
		// With two children, finding both in the store increments the counter. A single unstored
		// child resets it to 0, even if it had no active genes.
		if (numAlreadyStored < myPop.size()) {
			numNoNewGenomes = 0;
		} else {
			numNoNewGenomes++;
		}
	}
	
	/**
	 * Each call takes the next task number. Only genomes with active genes cause the pattern set
	 * for their key to be loaded into the cache, where getTrainTask reads it.
	 */
	private SingleTrainTaskInfo getSingleTrainTaskInfo(Genome genome, int memberInd) {								
		SingleTrainTaskInfo taskInfo = genPars.getSingleTaskInfo(genome, 
				memberInd, 
				taskNumber++, 
				allInputNames,
				config.getAllClusterVarNames(),
				inputMinsMaxs);
						
		if (!taskInfo.isActiveGenes())
			return taskInfo;
		
		loadPatternSetFromKey(taskInfo.getJobPatternSetKey());
		
		return taskInfo;
	}
	
	/**
	 * Compound tasks also receive the shared reference model, which holds the generated clusters.
	 */
	private SingleTrainTask getTrainTask(SingleTrainTaskInfo taskInfo, GenAlgPopulation pop) {
		SingleTrainTask task;
		PatternSet patternSet = patternSetHolder.get(taskInfo.getJobPatternSetKey());
			
		if (config.getModelType().equals("compound")) {
			task = new SingleCompoundTrainTask(taskInfo, (CompoundNeuralModel)refModel, pop, patternSet);
		} else {
			task = new SingleTrainTask(taskInfo, pop, patternSet);
		}
		
		return task;
	}
	
	/**
	 * One thread per training task. The finally block always removes the runner from the active
	 * list, so the launch loop regains a slot even when the task throws.
	 */
	class TaskRunner extends Thread {
		SingleTrainTask task;
		
		public TaskRunner(SingleTrainTask taskIn) {
			this.task = taskIn;
		}
		
		@Override
		public void run() {
			
			try {
				task.run();
				// processTask is synchronized, so results from concurrent runners are applied one
				// at a time.
				synchHandler.processTask(task);
			} catch (Exception ex) {
				logger.error("error running task", ex);
			} finally {
				try {
					synchHandler.removeTaskRunner(this);
				} catch (Exception ex) {
					logger.error("job {} not found in jobs list", task.getInfo().getJobNumber(), ex);
				}
			}
		}

		public SingleTrainTask getTask() {
			return task;
		}

		public void setSingleTrainTask(SingleTrainTask task) {
			this.task = task;
		}
		
	}
	
	/**
	 * A single shared instance whose methods all synchronize on it. This serializes access to
	 * activeTaskRunners, the result set, the Result.bin writes and the fitness data file.
	 */
	class TaskResultProcessor {
		/**
		 * Failed or throwing tasks are only logged. A successful result is applied only if its
		 * genome hash is not yet stored: fitness is computed, stored and copied into the member,
		 * the best list is updated, the member is merged into pop, and results are saved.
		 * numComplete always increments in finally, so blocking waits also count failures.
		 */
		public synchronized void processTask(SingleTrainTask task) {
			try {
				if (task.getThrowable() != null) {
					Throwable ex = task.getThrowable();
					logger.error("Error from remote trainer task: {}", 
							ex.getMessage(),
							ex);
				} else {
					RemoteTrainTaskResult result = task.getResult();
					if (!result.isSuccess()) {
						logger.info("remote train task result received for model {} - train failed", task.getInfo().getJobNumber());			
						
						// didn't work - note in the data fitness file
						if (config.isLogFitnessData()) {
							logFitnessData(task, 0);
		            	}
					} else {
						// If the same genome was trained twice concurrently, only the first result
						// is counted, stored and merged.
						if (GeneticTrainerApp.this.pop.checkResult(genPars.getHashName(task.getPop().getMem(task.getInfo().getMemberInd()))) == null) {
							resultSet.modelTested();
							
							// Fitness is computed by the comparator from the selected genes, DCCs,
							// training error and test error under the config's criteria.
							double resultFitness = GeneticTrainerResultItemComparator.CalculateFitness(config, result.getSelectedGenes(), result.getDccs(), result.getTrainError(), result.getTestError());	
							logger.info("remote train task result received for model {} - fitness: {} {}", task.getInfo().getJobNumber(), resultFitness, Arrays.toString(result.getDccs()));			
							
							// log fitness data if option selected
			            	if (config.isLogFitnessData()) {
								logFitnessData(task, resultFitness);
			            	}
			            	
			            	GeneticTrainerApp.this.pop.storeResult(genPars.getHashName(task.getPop().getMem(task.getInfo().getMemberInd())), resultFitness);
			            	
			            	// copy fitness, errors, dccs
			            	task.getPop().getMem(task.getInfo().getMemberInd()).setFitness(resultFitness);
			            	task.getPop().getMem(task.getInfo().getMemberInd()).setTestError(result.getTestError());
			            	task.getPop().getMem(task.getInfo().getMemberInd()).setTrainError(result.getTrainError());
			            	task.getPop().getMem(task.getInfo().getMemberInd()).setDcc(result.getDccs());
			            			            	
			            	replaceInBest(task.getPop().getMem(task.getInfo().getMemberInd()), result);
			            	
			            	if (saveKids) {
			            		resultSet.setCurrentKids(task.getPop());
			            	}
			            	
			            	// only merge into the population once it is initialized
			            	if (!initializingPop) {
			            		GeneticTrainerApp.this.pop.replaceClosest(task.getPop().getMem(task.getInfo().getMemberInd()), config.getReplaceFrac());
			            	}
			            	
			            	saveResults();
							
			            	
			            	// During initialization, reaching the target count of good fits
			            	// interrupts the tasks still running.
			            	if (task.getPop().getGoodFitCount() >= targetEvals && initializingPop) {
			            		logger.info("got enough fitnesses ({})", targetEvals);
			            		if (!stopTasks)
			            			stopTaskRunners(); 
			            	}
			            	
			            	// May stop the whole trainer from a runner thread once a criterion is
			            	// met.
			            	checkStoppingCriteria();	
						}
					}
				}
			} catch (Exception ex) {
				logger.error("error processing task {}", task.getInfo().getJobNumber(), ex);
			} finally {
				numComplete++;
			}
		}
		
		/**
		 * Appends one row of decoded gene values followed by the fitness, for example "3, 0, 1,
		 * 0.82". The columns match the header written by initDataFitnessFile.
		 */
		private synchronized void logFitnessData(SingleTrainTask task, double fitness) {
			// log data for regression analysis
			try {
				writer = new BufferedWriter(new FileWriter(config.getLogFitnessDataFile(), true));
									
				int[] genome = task.getPop().getMem(task.getInfo().getMemberInd()).decode();

				for (int i = 0; i < genome.length; ++i) {
					writer.append(genome[i] + ", ");
				}

				writer.append(Double.toString(fitness));
				writer.newLine();
				writer.close();
			} catch (IOException ex) {
				logger.error("error writing to fitness data file {}", config.getLogFitnessDataFile(), ex);
			}
		}
			
		/**
		 * Keeps the top config.getNumTopResults() genomes and their saved models. A genome
		 * identical to a stored one with positive fitness is not inserted. Otherwise it replaces
		 * the last member after sorting, if its fitness is higher, and its model is written to the
		 * trainer folder.
		 */
		private synchronized void replaceInBest(Genome newMem, RemoteTrainTaskResult result) {
			GenAlgPopulation best = resultSet.getBestResultsPop();
			// A newly created best population reaches the result set only through the
			// setBestResultsPop call at the end.
			if (best == null) {
				best = new GenAlgPopulation(config.getNumTopResults(), pop.getNumGeneVals(), genPars);
				logger.info("best is null");
			} else if (best.size() != config.getNumTopResults()) {
				logger.info("creating new best results (currently {})", best.size());
				best = new GenAlgPopulation(best, config.getNumTopResults());
				resultSet.setBestResultsPop(best);
			} else {
				best.sort();
			}

			boolean insert = true;
			int i;
			for (i = 0; i < best.size(); ++i) {
				if (pop.genomesIdentical(newMem, best.getMem(i)) && best.getMem(i).getFitness() > 0) {
					logger.info("same genome as item {}", i);
					logger.info("{}: {}", Arrays.toString(genPars.getEffectiveGenome(newMem)), Arrays.toString(genPars.getEffectiveGenome(best.getMem(i))));
					insert = false;
					break;
				}
			}
			
			// Records the fitness with the result set whether or not the genome is inserted.
			resultSet.newBestFitness(newMem.getFitness(), false);
			
			boolean save = true;
			// For example, if the last of 5 best members has fitness 0.4, a new 0.6 replaces it
			// and a new 0.3 does not.
			if (insert && newMem.getFitness() > best.getMem(best.size() - 1).getFitness()) {
				// best must be null or a valid size
				TrainerResultItem item;
				try {
					// The last item's saved model is deleted only when the item list has as many
					// entries as the best population.
					if (resultSet.getResultItems().size() == best.size()) {
						resultSet.getResultItems().get(best.size()-1).deleteModel(trainerFolder);
					}
					
					best.setMem(best.size()-1, newMem);
										
					best.sort();
					
					String[] modelOnlyInputNames = null;
					if (result.getModel() instanceof IClusteredNNetModel) {
						modelOnlyInputNames = ((IClusteredNNetModel)result.getModel()).getModellingInputNames();
					} 
					item = new TrainerResultItem(
							trainerFolder,
							GeneticTrainerApp.this.genPars.getHashName(newMem),
							result.getModel().getInputNames(),
							modelOnlyInputNames,
							result.getSelectedGenes(), 
							result.getDccs(), 
							result.getTrainError(), 
							result.getTestError(), 
							result.getModel().getModelConfig().getHiddenLayers(), 
							result.getModel().getModelConfig(),
							result.getModel().getTrainingConfig(), 
							newMem.getFitness());
						
					resultSet.addResult(item);
					logger.info("adding result {} with effective genome {}", genPars.getHashName(newMem), Arrays.toString(genPars.getEffectiveGenome(newMem)));
					
					item.saveModel(result.getModel());
				} catch (Exception ex) {
					logger.error("error saving model", ex);
					save = false;
				}
			}
			// save is false only when building or saving the model failed, and then Result.bin is
			// not rewritten here.
			if (save)
				saveResults();
			
			resultSet.setBestResultsPop(best);
		}
		
		public synchronized void saveResults() {
			try {
				// save the best results
				resultSet.save(new File(trainerFolder, "Result.bin"));
			} catch (Exception ex) {
				logger.error("failed to save result set",ex);
			}
		}
		
		/**
		 * Acts only while stopTasks is false. It interrupts each active runner and empties the
		 * list, so later removeTaskRunner calls find nothing to remove.
		 */
		public synchronized void stopTaskRunners() {
			logger.info("stopping active training tasks");
			
			if (!stopTasks) {
				stopTasks = true;
				activeTaskRunners.forEach(job -> {
                    GeneticTrainerApp.this.logger.info("interrupting job {}", job.getTask().getInfo().getJobNumber());
                    job.interrupt();
                });
				activeTaskRunners.clear();
			}
		}
		
		public synchronized void addTaskRunner(TaskRunner job) {
			activeTaskRunners.add(job);
		}
		
		public synchronized void removeTaskRunner(TaskRunner job) {
			try {
				// ArrayList.remove returns false for an absent element rather than throwing, so
				// runners removed by stopTaskRunners pass through quietly.
				activeTaskRunners.remove(job);
			} catch (Exception ex) {
				logger.info("couldn't remove job {}", job.getTask().getInfo().getJobNumber(), ex);
			}
		}
		
		public synchronized int numTaskRunners() {
			return activeTaskRunners.size();
		}
	}
	
	private final TaskResultProcessor synchHandler = new TaskResultProcessor();
	/**
	 * Guarded by the synchronized methods of synchHandler.
	 */
	private final ArrayList<TaskRunner> activeTaskRunners = new ArrayList<>();
	/**
	 * Indices of the compound model's extra columns, which follow the model inputs and are used
	 * only for clustering.
	 */
	private int[] clusterOnlyInputColumns = new int[0];
	
	String[] allInputNames, outputNames;
	double[] inputMins, inputMaxs, outputMins, outputMaxs;
	
	/**
	 * Maps each input name to its range and is passed to the genome parser for every task. It is
	 * filled after the data is loaded.
	 */
	HashMap<String, DoubleRange> inputMinsMaxs = new HashMap<>();
	ArrayList<ColumnInfo> modelInputList = new ArrayList<>();
	
	/**
	 * For a key starting "1,2", input type 1 and output type 2 are used. computeIfAbsent on the
	 * concurrent map keeps one normalized copy per key.
	 */
	private void loadPatternSetFromKey(String comboKey) {
		String[] split = comboKey.split(",");
		int inputNormType = Integer.parseInt(split[0]);
		int outputNormType = Integer.parseInt(split[1]);
		
		patternSetHolder.computeIfAbsent(comboKey, k -> loadPatternSet(inputNormType, outputNormType));
	}
	
	/**
	 * Normalizes a deep copy, so the master set and sets for other keys stay unchanged.
	 * masterPatternSet must be an InMemPatternSet for the cast. If normalization fails, the error
	 * is logged and the copy is returned unnormalized.
	 */
	public PatternSet loadPatternSet(int inputNormType, int outputNormType) {
		// copy the master
		InMemPatternSet patternSet = InMemPatternSet.deepCopy((InMemPatternSet)masterPatternSet);
		// then normalize to specified types
		try {
			PatternSetNormalization.normalizeTyped(patternSet, inputNormType, outputNormType, inputMins, inputMaxs, outputMins, outputMaxs);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return patternSet;
	}
	
	/**
	 * Builds the input column list: every gene's inputs first, then, for compound models, the
	 * cluster-only variables. For example, with 10 variable names, 1 output and 6 model inputs,
	 * numInputs is 9. Columns 6 to 8 then take names 7 to 9 of the variable list, because the
	 * outputs come first in that list. Throws if no data could be loaded.
	 */
	private void loadMasterPatternSet() throws InvalidArgumentException  {
		modelInputList = new ArrayList<>();
		for (InputGene gene : config.getInputs()) {
			modelInputList.addAll(Arrays.asList(gene.getInputs()));
		}
		
		int numInputs;
		if (config.getModelType().equals("compound")) {
			// include allVarNames - outputs
			numInputs = config.getAllVarNames().length - config.getOutputs().length;
		} else {
			numInputs = modelInputList.size();
		}
		
		allInputNames = new String[numInputs];
		inputMins = new double[numInputs];
		inputMaxs = new double[numInputs];
						
		for (int i=0; i<modelInputList.size(); ++i) {
			allInputNames[i] = modelInputList.get(i).getName();
			inputMins[i] = modelInputList.get(i).getMin();
			inputMaxs[i] = modelInputList.get(i).getMax();
		}		
		
		if (config.getModelType().equals("compound")) {
			clusterOnlyInputColumns = new int[numInputs - modelInputList.size()];
			for (int i = modelInputList.size(); i < numInputs; ++i) {
				allInputNames[i] = config.getAllVarNames()[i+config.getOutputs().length];
				// These columns get an unbounded range for loading. The loop after loading
				// replaces it with the range observed in the data.
				inputMins[i] = Double.NEGATIVE_INFINITY;
				inputMaxs[i] = Double.POSITIVE_INFINITY;
				clusterOnlyInputColumns[i-modelInputList.size()] = i;
			}
		}
		
		// Only the first configured output is modelled.
		outputNames = new String[1];
		outputMins = new double[1];
		outputMaxs = new double[1];
		outputNames[0] = config.getOutputs()[0].getName();
		outputMins[0] = config.getOutputs()[0].getMin();
		outputMaxs[0] = config.getOutputs()[0].getMax();
		
		LoadedPatternSet loadedPatternSet = PatternSetLoader.loadPatternSet(config.getTrainingConfig(), 
				allInputNames, 
				outputNames,
				inputMins, 
				inputMaxs, 
				outputMins, 
				outputMaxs);
		
		masterPatternSet = loadedPatternSet == null ? null : loadedPatternSet.getPatternSet();
		
		if (masterPatternSet != null) {
			logger.info("ready to train with {} train patterns and {} test patterns", masterPatternSet.getNumTrainPatterns(), masterPatternSet.getNumTestPatterns());
			logger.info("{} patterns processed, {} patterns rejected:\n {}", 
					loadedPatternSet.getReasonsCounter().getNumProcessed(),
					loadedPatternSet.getReasonsCounter().getNumRejected(), 
					loadedPatternSet.getReasonsCounter().getTopReasons());
			
			// Scans the unnormalized values of every pattern. Values 3, 7 and 5 give the range [3,
			// 7]. With no patterns, min stays positive infinity and max stays negative infinity.
			for (int col : clusterOnlyInputColumns) {
				double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
				for (int r = 0; r < masterPatternSet.getNumPatterns(); ++r) {
					Pattern p = masterPatternSet.getUnnormalizedPattern(r);
					double v = p.getInput(col);
					if (v < min)
						min = v;
					if (v > max)
						max = v;
				}
				
				inputMins[col] = min;
				inputMaxs[col] = max;				
			}
			
			for (int i = 0; i < allInputNames.length; ++i) {
				inputMinsMaxs.put(allInputNames[i], new DoubleRange(inputMins[i], inputMaxs[i]));
			}
			
		} else {
			throw new InvalidArgumentException("failed to load training/test data");
		}
	}
	
	/**
	 * Called from the generation loop and after each processed result. For example, 1.5 hours of
	 * running against a criterion of 1 stops the trainer. Any other option value does nothing.
	 */
	private void checkStoppingCriteria() {			
		if (config.isUseStoppingCriteria()) {
			switch(config.getStoppingCriteriaOption()) {
			case GeneticTrainerConfig.STOPPING_CRITERIA_MODELS_TESTED:
				// number of models tested
				if (resultSet.getModelsTested() >= config.getStoppingCriteria()) {
					logger.info("stopping criteria met: {} models tested ", resultSet.getModelsTested());
					complete = true;
					stopTrainer();
				}
				break;
			case GeneticTrainerConfig.STOPPING_CRITERIA_HOURS:
				// hours running
				double hoursRunning = ((double)System.nanoTime() - startTime) / 1e9 / 3600.;
				if (hoursRunning > config.getStoppingCriteria()) {
					logger.info("stopping criteria met: {} hours running", hoursRunning);
					complete = true;
					stopTrainer();
				}
				break;
			} 
		}
	}
	
	/**
	 * Resets the flags, then runs runTasks on a new thread and returns immediately. In standalone
	 * mode the JVM exits when training ends.
	 */
	public void start() {
		started = true;
		running = true;
		complete = false;
		stopTasks = false;
		stopTrainer = false;
		stoppedTrainer = false;
		
		try {
			Thread trainerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					GeneticTrainerApp.this.runTasks();
					
					if (GeneticTrainerApp.standalone) {
						Runtime.getRuntime().exit(0);
					}
				}
			});
			trainerThread.start();
		} catch (Exception ex) {
			logger.error("Error starting trainer: {}", ex.getMessage(), ex);
		}
	}
	
	/**
	 * The body runs once until start() clears stoppedTrainer: it sets the stop flag, interrupts
	 * the runners, then sleeps one second. running is cleared on every call.
	 */
	private void stopTrainer() {
		if (!stoppedTrainer) {
			try
			{
				stopTrainer = true;
				synchHandler.stopTaskRunners();
				logger.info("client closed, trainer stopping");
			} catch (Exception ex) {
				logger.error("Error stopping trainer : {}", ex.getMessage(), ex);
			} finally {
				stoppedTrainer = true;
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {};
			}
		}
		
		running = false;
	}
	
	public GeneticTrainerResultSet getResultSet() {
		return resultSet;
	}

	public void setResultSet(GeneticTrainerResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public File getTrainerFolder() {
		return trainerFolder;
	}

	public void setTrainerFolder(File trainerFolder) {
		this.trainerFolder = trainerFolder;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
	
	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean wasStarted() {
		return started;
	}

	public void setStarted(boolean val) {
		started = val;
	}
	
	public int getModelsTested() {
		return resultSet.getModelsTested();
	}
	
	/**
	 * Stops training and deletes the trainer folder. initializeTrainer then starts from an empty
	 * result set, and because pop is null the next run builds a new population.
	 */
	public void clearResults() {
		stopTrainer();
		running = false;
		started = false;
        complete = false;
        pop = null;
        
        try {
        	FileUtils.deleteFolder(trainerFolder);
        	logger.info("genetic trainer results cleared from {}", trainerFolder);
        } catch (Exception ex) {
        	logger.error("failed to delete gen trainer directory {}", trainerFolder);
        }
        
        initializeTrainer();
	}

	private File logFile; //stores full filename of logfile, in logfiledirectory
	
    /**
     * Truncates the log file, configures logging, then takes a logger named after the app and
     * registers it as the app engine logger.
     */
    private void initLogging(String logName) {
		logFile = new File(PlatformSettings.GetLogDirectory(), logName + ".log");
		try {
			new FileOutputStream(logFile).close(); // clear contents of log file
		} catch (Exception ex) {
		}
	
		LogInitializer.initalizeLog(logName, 2);

		logger = LogManager.getLogger(appName);
		
		// register the logger as the app engine logger
		GriffinLogger.setAppEngineLogger(logger);
    }
}
