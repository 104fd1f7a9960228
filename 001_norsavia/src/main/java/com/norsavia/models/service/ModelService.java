/*
 * Exposes listing, description, creation, training and consultation of models by turning
 * caller-supplied names, variable lists and configuration maps into calls on IModel, ModelFile,
 * ModelTypes and the per-type ModelConfigurator. Model names go through checkName and fileOf to a
 * file, and key to the lowercase, space-spelled form that indexes the in-memory mJobs map, so
 * every training call finds the same job whatever spelling the caller used. createModel and
 * trainModel share the same path: parse variables, check names are distinct, take missing ranges
 * from a CSV data file, configure, save. trainModel then starts a TrainingJob, while consult and
 * describeModel go through the ModelCache under a lock on its class.
 */
package com.norsavia.models.service;

import com.norsavia.common.ColumnInfo;
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.models.ModelFile;
import com.norsavia.models.ModelTypes;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.file.CsvFileReader;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Facade over the IModel/ModelFile engine: lists, describes, creates, trains and consults models.
 * Training runs as a TrainingJob, tracked per model name.
 */
public class ModelService
{
	private static final Logger LOG = LogManager.getLogger(ModelService.class);

	/** Longest a call may wait for training. */
	public static final long MAX_WAIT_SECONDS = 3600;
	/** Largest number of rows one consult may send. */
	public static final int MAX_CONSULT_ROWS = 10000;
	/** Largest number of data rows returned as a sample by describeDataFile. */
	public static final int MAX_SAMPLE_ROWS = 100;

	/**
	 * Searched in insertion order by both configuratorFor overloads; the first whose supports
	 * matches wins, and mGeneric answers for any model no entry supports.
	 */
	private final List<ModelConfigurator> mConfigurators = new ArrayList<ModelConfigurator>();
	private final GenericConfigurator mGeneric = new GenericConfigurator();
	/**
	 * Keyed by key(name); nothing here ever removes an entry, so a finished job stays visible to
	 * listTrainingJobs and status calls until trainModel puts a new job under the same key.
	 */
	private final ConcurrentHashMap<String, TrainingJob> mJobs = new ConcurrentHashMap<String, TrainingJob>();

	/**
	 * Registration order is the lookup order used by configuratorFor.
	 */
	public ModelService()
	{
		mConfigurators.add(new NeuralNetConfigurator());
		mConfigurators.add(new RbfNetConfigurator());
	}

	/** Every model type the platform knows. */
	public List<Map<String, Object>> listModelTypes()
	{
		List<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
		for (String type : ModelTypes.getModelTypeNames())
		{
			String className = ModelTypes.getModelClass(type);
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("type", type);
			info.put("class", className);

			// A class that fails to load yields null, and the generic configurator then supplies
			// trainability and keys so the type can still be listed.
			Class<?> clazz = loadClass(className);
			ModelConfigurator configurator = clazz == null ? mGeneric : configuratorFor(clazz);
			// hasFlag is a substring test on the type's flag string.
			boolean ioLess = hasFlag(type, "NoIOConfig");

			info.put("available", clazz != null);
			// Mirrors the two checks createModel makes before it builds an instance: the class
			// must load and the type must not carry NoIOConfig.
			info.put("creatable", clazz != null && !ioLess);
			info.put("trainable", configurator.isTrainable());
			info.put("configurationKeys", configurator.configurationKeys());
			if (ioLess)
				info.put("note",
					"Inputs and outputs are defined inside the model; create and edit it in the Model Editor.");
			else if (!configurator.isTrainable())
				info.put("note", "Can be listed, described and consulted here; training needs the Model Editor.");
			types.add(info);
		}
		return types;
	}

	/** Every model file found in the platform model directory. */
	public List<Map<String, Object>> listModels()
	{
		List<Map<String, Object>> models = new ArrayList<Map<String, Object>>();
		File[] files = PlatformSettings.GetModelFiles();
		// No model directory listing yields an empty list rather than an error.
		if (files == null)
			return models;
		// Sorting by path makes the listing order stable between calls.
		Arrays.sort(files);

		for (File file : files)
		{
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			String name = PlatformSettings.GetModelNameFromFile(file);
			info.put("name", name);
			// A file that cannot be parsed is still listed with an error entry; the file, size and
			// date below are added either way.
			try
			{
				ModelFile modelFile = new ModelFile(file);
				info.put("type", typeOf(modelFile.getModelClassName()));
				info.put("description", modelFile.getDescription());
				info.put("inputs", modelFile.getInputNames() == null ? null : Arrays.asList(modelFile.getInputNames()));
				info.put("outputs",
					modelFile.getOutputNames() == null ? null : Arrays.asList(modelFile.getOutputNames()));
			}
			catch (Exception ex)
			{
				info.put("error", "Not a readable model file: " + ex.getMessage());
			}
			info.put("file", file.getAbsolutePath());
			info.put("lastModified", iso(file.lastModified()));
			info.put("sizeBytes", file.length());
			// A job is attached only if trainModel was called for this name in this process.
			TrainingJob job = mJobs.get(key(name));
			if (job != null)
				info.put("training", job.getState().name().toLowerCase());
			models.add(info);
		}
		return models;
	}

	/** Inputs, outputs, normalization ranges, configuration and, if it was run, the training result. */
	public Map<String, Object> describeModel(String name) throws Exception
	{
		// The file name used below comes from the loaded model's own name, not the caller's
		// spelling.
		IModel model = loadForConsult(name);
		return describe(model, PlatformSettings.GetModelFileFromName(model.getName()));
	}

	private Map<String, Object> describe(IModel model, File file)
	{
		ModelConfigurator configurator = configuratorFor(model);
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("name", model.getName());
		info.put("type", typeOf(model.getClass().getName()));
		info.put("class", model.getClass().getName());
		info.put("description", model.getDescription());
		info.put("valid", model.isModelValid());
		info.put("trainable", configurator.isTrainable());
		info.put("inputs",
			variables(model.getInputNames(), model.getInputMins(), model.getInputMaxs()));
		info.put("outputs",
			variables(model.getOutputNames(), model.getOutputMins(), model.getOutputMaxs()));
		String dataFile = configurator.getDataFile(model);
		if (dataFile != null)
			info.put("dataFile", dataFile);
		info.put("configuration", configurator.describeConfiguration(model));

		// An empty result means no training outcome is known, so lastTraining is omitted rather
		// than shown empty.
		Map<String, Object> result = configurator.describeTrainingResult(model);
		if (!result.isEmpty())
			info.put("lastTraining", result);
		// createModel passes a file that was just saved; the check guards descriptions of models
		// whose file is gone.
		if (file != null && file.exists())
		{
			info.put("file", file.getAbsolutePath());
			info.put("lastModified", iso(file.lastModified()));
		}
		TrainingJob job = mJobs.get(key(model.getName()));
		if (job != null)
			info.put("training", job.describe());
		return info;
	}

	/**
	 * The columns of a .CSV data file, with their value ranges, row count and an optional sample.
	 * rows is only counted on request because counting reads the whole file.
	 */
	public Map<String, Object> describeDataFile(String path, boolean statistics, int sampleRows)
		throws Exception
	{
		File file = resolveDataFile(path);
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("file", file.getAbsolutePath());
		info.put("sizeBytes", file.length());
		info.put("lastModified", iso(file.lastModified()));

		List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
		List<List<Object>> sample = new ArrayList<List<Object>>();
		int rows = 0;
		// Clamps the sample to 0..MAX_SAMPLE_ROWS; for example sampleRows 500 keeps 100 and -3
		// keeps 0.
		int keep = Math.max(0, Math.min(sampleRows, MAX_SAMPLE_ROWS));

		try (CsvFileReader reader = new CsvFileReader(file.getAbsolutePath(), null))
		{
			reader.readHeader();
			String[] names = reader.getColumnNames();
			double[] min = new double[names.length];
			double[] max = new double[names.length];
			int[] numeric = new int[names.length];
			// Sentinels that stay in place for a column with no usable value; its numeric count
			// then stays 0 and min/max are left out of the result.
			Arrays.fill(min, Double.MAX_VALUE);
			Arrays.fill(max, -Double.MAX_VALUE);

			double[] data;
			// With statistics off and keep 0 the loop never runs and only the header is read.
			while (statistics || keep > 0) // Read all the rows only when the statistics are wanted
			{
				data = reader.readData();
				if (data == null)
					break;
				// Short rows are padded with null and bad values become null, so each sample row
				// has one entry per column.
				if (rows < keep)
				{
					List<Object> values = new ArrayList<Object>();
					for (int i = 0; i < names.length; i++)
						values.add(i < data.length && !DoubleMath.IsBad(data[i]) ? (Object) data[i] : null);
					sample.add(values);
				}
				rows++;
				// Without statistics reading stops once the sample is full; for example keep 3
				// reads exactly three rows, and the min/max update below is skipped since it is
				// not reported.
				if (!statistics && rows >= keep)
					break;

				// Bounded by both lengths so a row with fewer values than columns leaves the
				// missing columns untouched.
				for (int i = 0; i < names.length && i < data.length; i++)
				{
					if (DoubleMath.IsBad(data[i]))
						continue;
					numeric[i]++;
					if (data[i] < min[i])
						min[i] = data[i];
					if (data[i] > max[i])
						max[i] = data[i];
				}
			}

			for (int i = 0; i < names.length; i++)
			{
				Map<String, Object> column = new LinkedHashMap<String, Object>();
				column.put("name", names[i]);
				if (statistics)
				{
					column.put("numericRows", numeric[i]);
					if (numeric[i] > 0)
					{
						column.put("min", min[i]);
						column.put("max", max[i]);
					}
				}
				columns.add(column);
			}
		}

		info.put("columns", columns);
		// rows is reported only with statistics, because otherwise it counts just the sampled
		// rows.
		if (statistics)
			info.put("rows", rows);
		if (keep > 0)
			info.put("sample", sample);
		return info;
	}

	/**
	 * Create a new model and save it. Limits that are not given are read from the data file. Model
	 * types that define their inputs and outputs internally cannot be created this way.
	 * @param overwrite replace an existing model of the same name
	 */
	public Map<String, Object> createModel(String type, String name, String description,
		List<?> inputs, List<?> outputs, String dataFile, Map<String, Object> configuration,
		boolean overwrite) throws Exception
	{
		// Strips a .gmdl suffix and rejects characters a file name cannot hold before any lookup.
		String modelName = checkName(name);
		if (type == null || type.trim().isEmpty())
			throw new IllegalArgumentException("type is required; see list_model_types");

		// Accept the type name, or a spelling of it that normalizes the same
		String className = ModelTypes.getModelClass(type.trim());
		if (className == null)
		{
			// The loop does not stop at a match, so if several names normalize alike the last one
			// in the registry wins.
			for (String candidate : ModelTypes.getModelTypeNames())
			{
				if (ConfigValues.normalize(candidate)
					.equals(ConfigValues.normalize(type)))
					className = ModelTypes.getModelClass(candidate);
			}
		}
		if (className == null)
			throw new IllegalArgumentException("Unknown model type " + type + "; known types: "
				+ Arrays.toString(ModelTypes.getModelTypeNames()));
		// The registered type name is used from here on, whatever spelling the caller gave.
		String typeName = ModelTypes.getModelTypeFromClass(className);

		if (hasFlag(typeName, "NoIOConfig"))
			throw new IllegalArgumentException("Models of type " + typeName
				+ " define their inputs and outputs internally and must be created in the Model Editor");

		Class<?> clazz = loadClass(className);
		if (clazz == null)
			throw new IllegalStateException("Model class " + className + " is not available");

		File file = PlatformSettings.GetModelFileFromName(modelName);
		if (file.exists() && !overwrite)
			throw new IllegalArgumentException("Model " + modelName
				+ " already exists; set overwrite to replace it");
		// A model with an unfinished job is refused even when overwrite is set.
		if (mJobs.containsKey(key(modelName)) && !mJobs.get(key(modelName)).isFinished())
			throw new IllegalStateException("Model " + modelName + " is being trained");

		// The data file is optional, but a name that is given must resolve to an existing file or
		// resolveDataFile throws.
		File data = dataFile == null || dataFile.trim().isEmpty()
			? null : resolveDataFile(dataFile);

		List<Variable> inputVariables = variables(inputs, "inputs");
		List<Variable> outputVariables = variables(outputs, "outputs");
		if (inputVariables.isEmpty())
			throw new IllegalArgumentException("inputs needs at least one variable");
		if (outputVariables.isEmpty())
			throw new IllegalArgumentException("outputs needs at least one variable");
		// Names are checked against each other before the data file is opened, so a clash is
		// reported without file access.
		checkDistinct(inputVariables, outputVariables);
		// Checks every variable is a data file column and replaces NaN limits with the column
		// range; with no data file every variable must carry its own min and max.
		fillLimits(inputVariables, outputVariables, data);

		// Needs a no-argument constructor on the model class.
		IModel model = (IModel) clazz.getDeclaredConstructor().newInstance();
		model.setName(modelName);
		model.setDescription(description == null ? "" : description);
		ModelConfigurator configurator = configuratorFor(model);
		// The data file is recorded on the model before initialize runs; prepareNew then runs, and
		// the caller's configuration is applied last so its values are set after prepareNew's.
		if (data != null)
			configurator.setDataFile(model, data.getAbsolutePath());
		model.initialize(names(inputVariables), names(outputVariables), mins(inputVariables),
			maxs(inputVariables), mins(outputVariables), maxs(outputVariables), data);
		configurator.prepareNew(model);
		configurator.applyConfiguration(model, configuration);

		// Saved before describe so the file path and modification time can be reported.
		save(model);
		LOG.info("Created model {} of type {}", modelName, typeName);
		return describe(model, file);
	}

	/**
	 * Train a model in the background; poll getTrainingStatus for progress. A model that is
	 * already being trained is rejected.
	 * @param inputs optional change of the inputs; normalization ranges that are already known
	 *        are inherited, any new variable is read from the file
	 * @param save passed to the training job
	 */
	public Map<String, Object> trainModel(String name, List<?> inputs, List<?> outputs,
		String dataFile, Map<String, Object> configuration, boolean save, long waitSeconds)
		throws Exception
	{
		// Resolves spelling variants to the stored file; the job key is then built from the stored
		// name so later status calls find it.
		File file = fileOf(name);
		String modelName = PlatformSettings.GetModelNameFromFile(file);
		String jobKey = key(modelName);

		TrainingJob existing = mJobs.get(jobKey);
		if (existing != null && !existing.isFinished())
			throw new IllegalStateException("Model " + modelName
				+ " is already being trained; use get_training_status or stop_training");

		// Reads the model from its file, not from ModelCache, so the instance being trained is a
		// separate one.
		IModel model = new ModelFile(file).getModel();
		ModelConfigurator configurator = configuratorFor(model);
		if (!configurator.isTrainable())
			throw new IllegalStateException("Models of type "
				+ typeOf(model.getClass().getName()) + " cannot be trained here; use the Model Editor");

		// Tracks whether anything was altered, so the model is written back before training only
		// when needed.
		boolean changed = false;

		// The data: the new file wins, otherwise the one the model remembers
		File data;
		// A new data file replaces the one the model remembers and counts as a change.
		if (dataFile != null && !dataFile.trim().isEmpty())
		{
			data = resolveDataFile(dataFile);
			configurator.setDataFile(model, data.getAbsolutePath());
			changed = true;
		}
		else
		{
			if (configurator.getDataFile(model) == null
				|| configurator.getDataFile(model).trim().isEmpty())
				throw new IllegalArgumentException("The model has no data file; pass dataFile");
			// A relative remembered path is resolved against the data directory, as
			// resolveDataFile does for new names.
			File remembered = new File(configurator.getDataFile(model));
			if (!remembered.isAbsolute())
				remembered = new File(PlatformSettings.GetDataDirectory(), configurator.getDataFile(model));
			if (!remembered.exists())
				throw new IllegalArgumentException("The model's data file " + remembered
					+ " does not exist; pass dataFile");
			data = remembered;
		}

		// Optionally change the inputs/outputs
		if (inputs != null || outputs != null)
		{
			// A side the caller leaves out keeps its current names and ranges.
			List<Variable> inputVariables = inputs == null
				? existing(model.getInputNames(), model.getInputMins(), model.getInputMaxs())
				: variables(inputs, "inputs");
			List<Variable> outputVariables = outputs == null
				? existing(model.getOutputNames(), model.getOutputMins(), model.getOutputMaxs())
				: variables(outputs, "outputs");
			if (inputVariables.isEmpty())
				throw new IllegalArgumentException("inputs needs at least one variable");
			if (outputVariables.isEmpty())
				throw new IllegalArgumentException("outputs needs at least one variable");
			checkDistinct(inputVariables, outputVariables);
			// A listed variable without limits that matches a current one by name, ignoring case,
			// keeps its old range; for example inputs ["Temp", "Flow"] where Temp was 0..50 keep
			// Temp at 0..50 and Flow is read from the data file.
			inheritLimits(inputVariables, model.getInputNames(), model.getInputMins(), model.getInputMaxs());
			inheritLimits(outputVariables, model.getOutputNames(), model.getOutputMins(), model.getOutputMaxs());
			fillLimits(inputVariables, outputVariables, data);

			// Restore the previous configuration, except the settings that depend on the inputs/outputs
			Map<String, Object> previous = configurator.describeConfiguration(model);
			model.reconfigureIO(names(inputVariables), names(outputVariables), mins(inputVariables),
				maxs(inputVariables), mins(outputVariables), maxs(outputVariables), data, false);
			// These settings depend on the number of inputs and outputs, so they are dropped
			// rather than re-applied to a changed layout.
			previous.remove("hiddenLayers");
			previous.remove("clusterBreakpoints");
			previous.remove("manualClusterDefinition");
			// Restoring is best effort: a setting the new layout rejects is logged and training
			// still proceeds.
			try
			{
				configurator.applyConfiguration(model, previous);
			}
			catch (IllegalArgumentException ex)
			{
				LOG.warn("Could not restore the configuration of {} after changing its inputs/outputs: {}",
					modelName, ex.getMessage());
			}
			changed = true;
		}

		// The caller's configuration is applied after any restore, so it overrides restored
		// values.
		if (configuration != null && !configuration.isEmpty())
		{
			configurator.applyConfiguration(model, configuration);
			changed = true;
		}
		// Written before the job starts so the saved file holds the configuration being trained.
		if (changed)
			save(model);

		TrainingJob job = new TrainingJob(model, configurator, save);
		// Replaces any finished job under the same key; an unfinished one was rejected above.
		mJobs.put(jobKey, job);
		LOG.info("Training model {} from {}", modelName, data);
		job.start();

		// Clamps the wait to 0..MAX_WAIT_SECONDS; for example -5 waits 0 seconds and returns at
		// once, 7200 waits at most 3600.
		long wait = Math.min(Math.max(0, waitSeconds), MAX_WAIT_SECONDS);
		if (wait > 0)
			job.await(wait, TimeUnit.SECONDS);
		return job.describe();
	}

	public Map<String, Object> getTrainingStatus(String name) throws Exception
	{
		File file = fileOf(name);
		String modelName = PlatformSettings.GetModelNameFromFile(file);
		TrainingJob job = mJobs.get(key(modelName));
		// The job map lives only in memory, so a model trained in another process or before a
		// restart reports state none.
		if (job == null)
		{
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("model", modelName);
			info.put("state", "none");
			info.put("finished", Boolean.TRUE);
			info.put("message", "No training has been started for this model in this process");
			return info;
		}
		return job.describe();
	}

	/** Wait for training; returns at the latest after waitSeconds, with the progress so far. */
	public Map<String, Object> awaitTraining(String name, long waitSeconds) throws Exception
	{
		File file = fileOf(name);
		TrainingJob job = mJobs.get(key(PlatformSettings.GetModelNameFromFile(file)));
		// An absent or finished job skips the wait; the answer then comes from getTrainingStatus,
		// which also covers the no-job case.
		if (job != null && !job.isFinished())
			job.await(Math.min(Math.max(0, waitSeconds), MAX_WAIT_SECONDS), TimeUnit.SECONDS);
		return getTrainingStatus(name);
	}

	public List<Map<String, Object>> listTrainingJobs()
	{
		List<Map<String, Object>> jobs = new ArrayList<Map<String, Object>>();
		for (TrainingJob job : mJobs.values())
			jobs.add(job.describe());
		return jobs;
	}

	public Map<String, Object> stopTraining(String name, boolean abort) throws Exception
	{
		File file = fileOf(name);
		String modelName = PlatformSettings.GetModelNameFromFile(file);
		TrainingJob job = mJobs.get(key(modelName));
		// A finished job counts as not being trained, so stopping it twice fails the second time.
		if (job == null || job.isFinished())
			throw new IllegalStateException("Model " + modelName + " is not being trained");
		job.stop(abort);
		// Waits up to five seconds so the returned description can reflect the stop; it may still
		// show the job running if it takes longer.
		job.await(5, TimeUnit.SECONDS);
		return job.describe();
	}

	/**
	 * Evaluate the model with one or more rows. Each row is an object of input name to value or
	 * an array of values in input order. A row whose evaluation fails does not fail the others.
	 */
	public Map<String, Object> consult(String name, List<?> inputRows) throws Exception
	{
		// Rejected before the model is loaded, so bad requests cost no model access.
		if (inputRows == null || inputRows.isEmpty())
			throw new IllegalArgumentException("inputs is required: an object of input name to value, or an array of rows");
		if (inputRows.size() > MAX_CONSULT_ROWS)
			throw new IllegalArgumentException("At most " + MAX_CONSULT_ROWS + " rows per consult");

		IModel model = loadForConsult(name);
		// An untrained model fails the whole call rather than each row.
		if (!model.isModelValid())
			throw new IllegalStateException("Model " + model.getName()
				+ " has not been trained (model is not valid)");

		String[] inputNames = model.getInputNames();
		String[] outputNames = model.getOutputNames();
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

		for (int rowNo = 0; rowNo < inputRows.size(); rowNo++)
		{
			// Row parsing is outside the try, so a malformed row or unknown input name fails the
			// whole call; only errors during evaluation stay local to their row.
			double[] values = inputRow(inputRows.get(rowNo), inputNames, rowNo);
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			try
			{
				double[] output = model.consult(values, LOG);
				if (output == null)
					throw new IllegalStateException("The model returned no outputs");
				Map<String, Object> outputMap = new LinkedHashMap<String, Object>();
				// Bounded by both lengths, so extra outputs from the model are dropped and missing
				// ones are omitted.
				for (int i = 0; i < outputNames.length && i < output.length; i++)
					outputMap.put(outputNames[i],
						DoubleMath.IsBad(output[i]) || Double.isNaN(output[i]) ? null : (Object) output[i]);
				result.put("outputs", outputMap);
			}
			catch (Exception ex)
			{
				// Some exceptions carry no message, so the exception's string form is used
				// instead.
				result.put("error", ex.getMessage() == null ? ex.toString() : ex.getMessage());
			}
			results.add(result);
		}

		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("model", model.getName());
		info.put("inputs", Arrays.asList(inputNames));
		info.put("outputs", Arrays.asList(outputNames));
		info.put("results", results);
		return info;
	}

	/** Write the model to its file. */
	static void save(IModel model) throws Exception
	{
		new ModelFile(model).saveModel();
	}

	/** The cached instance of the model. */
	private IModel loadForConsult(String name) throws Exception
	{
		File file = fileOf(name);
		// Access to ModelCache from this class is serialized by locking on the cache class.
		synchronized (ModelCache.class)
		{
			return ModelCache.getModel(PlatformSettings.GetModelNameFromFile(file));
		}
	}

	/** The model file of a name; names may omit the extension and spell spaces as underscores. */
	private static File fileOf(String name) throws Exception
	{
		String modelName = checkName(name);
		File file = PlatformSettings.GetModelFileFromName(modelName);
		// An exact hit is returned in canonical form; the fallback below returns the listed file
		// as it stands.
		if (file.exists())
			return file.getCanonicalFile();

		// The stored name may differ by case or underscores
		File[] files = PlatformSettings.GetModelFiles();
		if (files != null)
		{
			for (File candidate : files)
			{
				// Matches through key, so "Pump_A" finds a stored "pump a".
				if (key(PlatformSettings.GetModelNameFromFile(candidate)).equals(key(modelName)))
					return candidate;
			}
		}
		throw new IllegalArgumentException("Model " + modelName + " does not exist in "
			+ PlatformSettings.GetModelDirectory());
	}

	/** A model name is a file name; reject characters a file system could not hold. */
	private static String checkName(String name)
	{
		if (name == null || name.trim().isEmpty())
			throw new IllegalArgumentException("Model name is required");
		String clean = name.trim();
		// Only the lowercase suffix is stripped; for example "Pump A.gmdl" becomes "Pump A", while
		// "Pump A.GMDL" is left as it is.
		if (clean.endsWith(".gmdl"))
			clean = clean.substring(0, clean.length()
				- ("gmdl".length() + 1));
		for (char character : clean.toCharArray())
		{
			// Characters below 32 are control characters.
			if (character == '/' || character == '\\' || character == ':' || character == '*'
				|| character == '?' || character == '"' || character == '<' || character == '>'
				|| character == '|' || character < 32)
				throw new IllegalArgumentException("Model name " + name
					+ " contains the character '" + character + "' which is not allowed in a file name");
		}
		return clean;
	}

	/** The key under which a model name is tracked; ignores case and spells underscores as spaces. */
	private static String key(String name)
	{
		// For example "Pump_A" and " pump a " both give "pump a".
		return name.trim().replace('_', ' ').toLowerCase(Locale.ROOT);
	}

	/** A data file as an absolute path; bare names are resolved against the data directory. */
	public static File resolveDataFile(String dataFile)
	{
		if (dataFile == null || dataFile.trim().isEmpty())
			throw new IllegalArgumentException("dataFile is required");
		File file = new File(dataFile.trim());
		if (!file.isAbsolute())
			file = new File(PlatformSettings.GetDataDirectory(), dataFile.trim());
		// isFile also rejects a directory with that name.
		if (!file.isFile())
			throw new IllegalArgumentException("Data file " + file.getAbsolutePath() + " does not exist");
		return file;
	}

	/**
	 * Package-private so TrainingJob and other classes in the package can reach it.
	 */
	ModelConfigurator configuratorFor(IModel model)
	{
		for (ModelConfigurator configurator : mConfigurators)
		{
			if (configurator.supports(model))
				return configurator;
		}
		return mGeneric;
	}

	/** The configurator for a model class, used when there is no instance. */
	private ModelConfigurator configuratorFor(Class<?> clazz)
	{
		for (ModelConfigurator configurator : mConfigurators)
		{
			if (configurator.supports(clazz))
				return configurator;
		}
		return mGeneric;
	}

	/** Null is returned rather than an exception: the catalogue lists types that may not be available. */
	private static Class<?> loadClass(String className)
	{
		try
		{
			// Class.forName also initializes the class, so an initializer failure is treated like
			// a missing class.
			return Class.forName(className);
		}
		catch (Throwable ex) // Missing dependencies surface as linkage errors, not exceptions
		{
			return null;
		}
	}

	private static boolean hasFlag(String type, String flag)
	{
		// A null type has no flags, so hasFlag is false for it.
		String flags = type == null ? null : ModelTypes.getModelFlags(type);
		return flags != null && flags.contains(flag);
	}

	/** The registered type name matching a class name, so results use the names callers see. */
	private static String typeOf(String className)
	{
		if (className == null)
			return null;
		String type = ModelTypes.getModelTypeFromClass(className);
		// Classes not registered as a type are reported by their class name.
		return type != null ? type : className;
	}

	private static int indexOf(String[] names, String name)
	{
		for (int i = 0; i < names.length; i++)
		{
			// Case-insensitive, returning the first match, which is how every name lookup in this
			// class matches variables, columns and consult inputs.
			if (names[i].equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}

	static String iso(long modified)
	{
		// File.lastModified gives 0 for a missing file, which maps to null here.
		return modified <= 0 ? null : Instant.ofEpochMilli(modified).toString();
	}

	private static List<Map<String, Object>> variables(String[] names, double[] mins, double[] maxs)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (names == null)
			return list;
		for (int i = 0; i < names.length; i++)
		{
			Map<String, Object> variable = new LinkedHashMap<String, Object>();
			variable.put("name", names[i]);
			// Shorter min or max arrays are tolerated; the variable is then listed without that
			// limit.
			if (mins != null && i < mins.length)
				variable.put("min", mins[i]);
			if (maxs != null && i < maxs.length)
				variable.put("max", maxs[i]);
			list.add(variable);
		}
		return list;
	}

	/** A variable as given by the caller; min/max is NaN when the data file will provide them. */
	private static final class Variable
	{
		final String name;
		/**
		 * NaN marks a limit the caller left out for fillLimits or inheritLimits to supply;
		 * hasLimits needs both present.
		 */
		double min = Double.NaN;
		double max = Double.NaN;

		Variable(String name)
		{
			this.name = name;
		}

		boolean hasLimits()
		{
			return !Double.isNaN(min) && !Double.isNaN(max);
		}
	}

	/** Inputs/outputs arrive as plain names or as {name, min, max}. */
	private static List<Variable> variables(List<?> items, String what)
	{
		List<Variable> variables = new ArrayList<Variable>();
		if (items == null)
			return variables;

		for (int i = 0; i < items.size(); i++)
		{
			Object item = items.get(i);
			Variable variable;
			if (item instanceof String)
			{
				// A plain name carries no limits, so both stay NaN.
				variable = new Variable(((String) item).trim());
			}
			else if (item instanceof Map<?, ?>)
			{
				// Keys other than name, min and max are reported as an error by rejectUnknownKeys.
				ConfigValues values = new ConfigValues((Map) item);
				String name = values.string("name");
				if (name == null || name.trim().isEmpty())
					throw new IllegalArgumentException(what + "[" + i + "] needs a name");
				variable = new Variable(name.trim());
				Double min = values.number("min");
				Double max = values.number("max");
				values.rejectUnknownKeys(what + "[" + i + "]");
				// Exactly one limit given is an error, so a variable never holds only half a
				// range.
				if ((min == null) != (max == null))
					throw new IllegalArgumentException(what + "[" + i + "] " + variable.name
						+ ": give both min and max or neither");
				if (min != null)
				{
					// Strict: min equal to max, for example 5 and 5, is rejected here, unlike flat
					// data columns, which fillLimits widens.
					if (min.doubleValue() >= max.doubleValue())
						throw new IllegalArgumentException(what + "[" + i + "] " + variable.name
							+ ": min must be less than max");
					variable.min = min;
					variable.max = max;
				}
			}
			else
			{
				throw new IllegalArgumentException(what + "[" + i + "] must be a name or a {name, min, max} object");
			}

			if (variable.name.isEmpty())
				throw new IllegalArgumentException(what + "[" + i + "] needs a name");
			// Duplicate names within one list are caught here ignoring case; clashes between
			// inputs and outputs are caught by checkDistinct.
			for (Variable other : variables)
			{
				if (other.name.equalsIgnoreCase(variable.name))
					throw new IllegalArgumentException(what + " lists " + variable.name + " twice");
			}
			variables.add(variable);
		}
		return variables;
	}

	/** The currently configured inputs/outputs, carrying their known ranges. */
	private static List<Variable> existing(String[] names, double[] mins, double[] maxs)
	{
		List<Variable> variables = new ArrayList<Variable>();
		// Assumes mins and maxs are at least as long as names, one entry per variable.
		for (int i = 0; i < names.length; i++)
		{
			Variable variable = new Variable(names[i]);
			variable.min = mins[i];
			variable.max = maxs[i];
			variables.add(variable);
		}
		return variables;
	}

	/** A variable that already exists keeps its normalization ranges unless new ones are given. */
	private static void inheritLimits(List<Variable> variables, String[] names, double[] mins, double[] maxs)
	{
		for (Variable variable : variables)
		{
			// Limits given by the caller win over inherited ones.
			if (variable.hasLimits())
				continue;
			int index = indexOf(names, variable.name);
			if (index >= 0)
			{
				variable.min = mins[index];
				variable.max = maxs[index];
			}
		}
	}

	private static void checkDistinct(List<Variable> inputs, List<Variable> outputs)
	{
		for (Variable input : inputs)
		{
			for (Variable output : outputs)
			{
				if (input.name.equalsIgnoreCase(output.name))
					throw new IllegalArgumentException(input.name + " cannot be both an input and an output");
			}
		}
	}

	/**
	 * Fill in the min/max of every variable that was not given one, from the data file. Every
	 * variable must be a column of the data file, if one is given.
	 */
	private static void fillLimits(List<Variable> inputs, List<Variable> outputs, File dataFile)
		throws Exception
	{
		List<Variable> unset = new ArrayList<Variable>();
		for (Variable variable : inputs)
		{
			if (!variable.hasLimits())
				unset.add(variable);
		}
		for (Variable variable : outputs)
		{
			if (!variable.hasLimits())
				unset.add(variable);
		}

		// Every variable is checked against the columns, including those with caller-given limits,
		// so the model never names a column the file lacks.
		if (dataFile != null)
		{
			// Report the variables that are not columns of the data file
			String[] columns;
			try (CsvFileReader reader = new CsvFileReader(dataFile.getAbsolutePath(), null))
			{
				columns = reader.readHeader().getColumnNames();
			}
			List<String> missing = new ArrayList<String>();
			for (Variable variable : inputs)
			{
				if (indexOf(columns, variable.name) < 0)
					missing.add(variable.name);
			}
			for (Variable variable : outputs)
			{
				if (indexOf(columns, variable.name) < 0)
					missing.add(variable.name);
			}
			if (!missing.isEmpty())
				throw new IllegalArgumentException("Data file " + dataFile.getName()
					+ " has no column(s) " + missing + "; its columns are " + Arrays.toString(columns));
		}

		// Returns only after the column check, so a data file is validated even when no limits
		// need reading.
		if (unset.isEmpty())
			return;
		if (dataFile == null)
			throw new IllegalArgumentException("min and max are required for " + Arrays.toString(names(unset))
				+ " when no dataFile is given (limits are read from the data file otherwise)");

		String[] unsetNames = new String[unset.size()];
		for (int i = 0; i < unsetNames.length; i++)
			unsetNames[i] = unset.get(i).name;
		// infos is indexed in step with unsetNames, one entry per requested column.
		ColumnInfo[] infos = CsvFileReader.GetColumnInfos(dataFile, unsetNames);
		for (int i = 0; i < unsetNames.length; i++)
		{
			ColumnInfo info = infos[i];
			// The sentinels mean the column held no numeric value, so no range can be derived.
			if (info.getMin() == Double.MAX_VALUE || info.getMax() == -Double.MAX_VALUE)
				throw new IllegalArgumentException("Column " + unsetNames[i] + " in "
					+ dataFile.getName() + " has no numeric values; give min and max");
			double min = info.getMin();
			double max = info.getMax();
			// A constant column is widened so the range is not empty: 20 gives 18..22, -4 gives
			// -4.4..-3.6, and 0 gives -1..1.
			if (min == max)
			{
				double margin = min == 0 ? 1 : Math.abs(min) * 0.1;
				min -= margin;
				max += margin;
			}
			// Writes into the same Variable objects held by the caller's input and output lists,
			// so the filled limits reach initialize or reconfigureIO.
			unset.get(i).min = min;
			unset.get(i).max = max;
		}
	}

	private static String[] names(List<Variable> variables)
	{
		String[] names = new String[variables.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = variables.get(i).name;
		return names;
	}

	private static double[] mins(List<Variable> variables)
	{
		double[] values = new double[variables.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = variables.get(i).min;
		return values;
	}

	private static double[] maxs(List<Variable> variables)
	{
		double[] values = new double[variables.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = variables.get(i).max;
		return values;
	}

	/**
	 * One row of a consult: an object of input name to value, or an array of values in input
	 * order.
	 */
	private static double[] inputRow(Object row, String[] inputNames, int rowNo)
	{
		double[] values = new double[inputNames.length];
		if (row instanceof Map<?, ?>)
		{
			boolean[] given = new boolean[inputNames.length];
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) row).entrySet())
			{
				String name = String.valueOf(entry.getKey());
				// Keys match inputs ignoring case, so "Temp" and "TEMP" in one row fill the same
				// input and the later entry wins.
				int index = indexOf(inputNames, name);
				if (index < 0)
					throw new IllegalArgumentException("Row " + rowNo + ": " + name
						+ " is not an input of the model; inputs are " + Arrays.toString(inputNames));
				values[index] = number(entry.getValue(), "Row " + rowNo + " input " + name);
				given[index] = true;
			}
			// Every input must be given; there is no default value for an omitted one.
			for (int i = 0; i < given.length; i++)
			{
				if (!given[i])
					throw new IllegalArgumentException("Row " + rowNo + " is missing input " + inputNames[i]);
			}
			return values;
		}
		if (row instanceof List<?>)
		{
			List<?> array = (List<?>) row;
			// Arrays must match the input count exactly and are read in the model's input order.
			if (array.size() != inputNames.length)
				throw new IllegalArgumentException("Row " + rowNo + " has " + array.size()
					+ " values; the model has " + inputNames.length + " inputs " + Arrays.toString(inputNames));
			for (int i = 0; i < values.length; i++)
				values[i] = number(array.get(i), "Row " + rowNo + " input " + inputNames[i]);
			return values;
		}
		throw new IllegalArgumentException("Row " + rowNo
			+ " must be an object of input name to value or an array of values");
	}

	private static double number(Object value, String what)
	{
		// Numbers are widened to double; numeric text is trimmed and parsed, and
		// Double.parseDouble also accepts forms such as NaN and Infinity.
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String) value).trim());
			}
			catch (NumberFormatException ex)
			{
				throw new IllegalArgumentException(what + " is not a number: " + value);
			}
		}
		// Null and any other type, such as booleans or nested objects, fall through to this error.
		throw new IllegalArgumentException(what + " must be a number");
	}
}
