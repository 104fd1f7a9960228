/*
 * Reads and writes model files made of a text header followed by a Java-serialized model object.
 * The header holds a magic string, the model class name and a description, and in version 2 six
 * '|'-separated lines of input and output names, minimums and maximums. Opening a file parses only
 * the header; getModel deserializes the object on first use and keeps it, and for version 1 files
 * the name and range getters fall back to that full load. saveModel writes a version 2 file to a
 * "_tmp" sibling, keeps the previous file as "_old", then moves the temp file over the live path,
 * while openModelStream retries briefly when only the temp file exists. cachedOutputNames keeps
 * output names per path, tied to the file's timestamp and length.
 */
package com.norsavia.models;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.ui.LocaleData;
import com.norsavia.utils.GriffinObjectInputStream;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ConcurrentHashMap;

public class ModelFile
{
    /**
     * Both versions are accepted on reading; only the version 2 string is written.
     */
    private static final String MODEL_FILE_MAGIC_STRING_VERSION1 = "GMODEL 1.0";
    private static final String MODEL_FILE_MAGIC_STRING_VERSION2 = "GMODEL 2.0";
    /**
     * With a 300 ms budget and 20 ms sleeps, a missing file is retried about 15 times before
     * opening gives up.
     */
    private static final long SWAP_RETRY_INTERVAL_MS = 20;
    private static final long SWAP_RETRY_BUDGET_MS = 300;
    
    public ModelFile(String modelName) throws Exception
    {
        this(PlatformSettings.GetModelFileFromName(modelName));
    }
    
    /**
     * Parses the header and closes the stream again in finally, leaving the model object unread.
     * inputNames is null for version 1 headers, so metaDataLoaded stays false there and the
     * getters load the full model on demand.
     */
    public ModelFile(File file) throws Exception
    {
        this.modelPath = file;
		
		// Get information in the model file IO stream
		ModelFileInputStream modelInputStream = null;

        try
        {
			modelInputStream = openModelStream(modelPath);

			setModelClassName(modelInputStream.getModelClassName());
			setDescription(modelInputStream.getDescription());
			inputNames = modelInputStream.getInputs();
			inputMins = modelInputStream.getInputMins();
			inputMaxs = modelInputStream.getInputMaxs();
			outputNames = modelInputStream.getOutputs();
			outputMins = modelInputStream.getOutputMins();
			outputMaxs = modelInputStream.getOutputMaxs();
			metaDataLoaded = inputNames != null;
        }
        finally
        {
			if(modelInputStream != null)
				modelInputStream.close();
		}
    }

    /**
     * Wraps a model already in memory; modelPath stays null, so getModel returns this model
     * without reading disk, and saving needs either the model's name or an explicit file.
     */
    public ModelFile(IModel model)
    {
        setModel(model);
    }

    /**
     * Builds a fresh ModelFile on each call, so every call reads and deserializes the file again.
     */
    public static IModel loadModel(String name) throws Exception
    {
        ModelFile file = new ModelFile(PlatformSettings.GetModelFileFromName(name));
        return file.getModel();
    }

    /**
     * Snapshot of a model file's timestamp and length taken when its output names were read.
     */
    private static final class CachedOutputNames
    {
        final long lastModified;
        final long length;
        final String[] names;

        CachedOutputNames(long lastModified, long length, String[] names)
        {
            this.lastModified = lastModified;
            this.length = length;
            this.names = names;
        }

        boolean matches(File file)
        {
            // File.lastModified returns 0 for a missing or unreadable file, so a zero snapshot
            // never matches and a file that disappears stops matching.
            return lastModified != 0L && lastModified == file.lastModified() && length == file.length();
        }
    }

    /**
     * Keyed by absolute path; entries are replaced when a file changes but never removed.
     */
    private static final ConcurrentHashMap<String, CachedOutputNames> OUTPUT_NAME_CACHE = new ConcurrentHashMap<>();

    /**
     * Fast output-names lookup.
     * The result is cached against the model file path and invalidated when the file's
     * {@code lastModified} timestamp or length changes, so editing or replacing a model on disk is
     * picked up on the next lookup.
     */
    public static String[] cachedOutputNames(String modelName) throws Exception
    {
        File file = PlatformSettings.GetModelFileFromName(modelName);
        String key = file.getAbsolutePath();

        CachedOutputNames cached = OUTPUT_NAME_CACHE.get(key);
        if(cached != null && cached.matches(file))
            return cached.names;

        // Timestamp and length are read before parsing and compared again afterwards; if the file
        // changed in between, or no names came back, the names are returned uncached and the next
        // call reads the file again. For a version 1 file getOutputNames triggers a full
        // deserialization.
        long lastModified = file.lastModified();
        long length = file.length();
        ModelFile modelFile = new ModelFile(file);
        String[] names = modelFile.getOutputNames();

        if(names != null && lastModified != 0L && lastModified == file.lastModified() && length == file.length())
            OUTPUT_NAME_CACHE.put(key, new CachedOutputNames(lastModified, length, names));

        return names;
    }

    // Path of the model file
    private File modelPath = null;
    public File getModelPath()
    {
        return modelPath;
    }

    // Model class name stored in the model file
    protected String modelClassName;
    public String getModelClassName()
    {
        return modelClassName;
    }
    public void setModelClassName(String modelClassName)
    {
        this.modelClassName = modelClassName;
    }

    // Optional description stored in the model file
    protected String description;
    public String getDescription()
    {
        return description;
    }
    public void setDescription(String description)
    {
        this.description = description;
    }

    // Model meta-data
    String[] inputNames = null;
    double[] inputMins = null;
    double[] inputMaxs = null;
    String[] outputNames = null;
    double[] outputMins = null;
    double[] outputMaxs = null;
    boolean metaDataLoaded = false;
    
    // Loads model meta-data from model file (only for older models)
    private void getModelMetaDataForOldModels()
    {
        // metaDataLoaded is set before loading, so a failed load is not retried by later getter
        // calls; the exception is swallowed and the arrays stay null. The deserialized model also
        // stays in the model field.
        try
        {
            metaDataLoaded = true;
            IModel tmpModel = getModel();
            inputNames = tmpModel.getInputNames();
            inputMins = tmpModel.getInputMins();
            inputMaxs = tmpModel.getInputMaxs();
            outputNames = tmpModel.getOutputNames();
            outputMins = tmpModel.getOutputMins();
            outputMaxs = tmpModel.getOutputMaxs();
        }
        catch(Exception e) {}
    }
    
    /**
     * Like the other five getters, triggers the one-time full load when the header held no names
     * and ranges.
     */
    public String[] getInputNames() 
    { 
        if(!metaDataLoaded)
            getModelMetaDataForOldModels();
        
        return inputNames; 
    }
    
    public double[] getInputMins() 
    { 
        if(!metaDataLoaded)
            getModelMetaDataForOldModels();
        
        return inputMins; 
    }
    
    public double[] getInputMaxs() 
    { 
        if(!metaDataLoaded)
            getModelMetaDataForOldModels();
        
        return inputMaxs; 
    }
    
    public String[] getOutputNames()
    { 
        if(!metaDataLoaded)
            getModelMetaDataForOldModels();
        
        return outputNames; 
    }
    
    public double[] getOutputMins() 
    { 
        if(!metaDataLoaded)
            getModelMetaDataForOldModels();
        
        return outputMins; 
    }
    
    public double[] getOutputMaxs() 
    { 
        if(!metaDataLoaded)
            getModelMetaDataForOldModels();
        
        return outputMaxs; 
    }

    // Deserialized model, null until first call to getModel().
    IModel model = null;
    /**
     * Deserializes at most once per instance and returns the cached object afterwards. The object
     * stream is layered on the header-parsed stream, so reading starts right after the header
     * lines. The model's stored name is then replaced by the name derived from the file path, and
     * modelDeserialized runs only after that.
     */
    public IModel getModel() throws Exception
    {
        // Check if we need to build the model from the disk file
        if(model == null && modelPath != null)
        {
            // Get information in the model file IO stream
            ModelFileInputStream modelInputStream = null;

            try
            {
                modelInputStream = openModelStream(modelPath);
                try(GriffinObjectInputStream objIn = new GriffinObjectInputStream(modelInputStream))
                {
                    model = (IModel)objIn.readObject();
                    model.setName(PlatformSettings.GetModelNameFromFile(modelPath));
                    model.modelDeserialized();
                }
            }
            finally
            {
                if(modelInputStream != null)
                    modelInputStream.close();
            }
        }
        
        return model;
    }
    
    /**
     * Copies class name and description from the model so a later save writes them into the
     * header; the file path is left unchanged.
     */
    public void setModel(IModel model)
    {
        setModelClassName(model.getClass().getName());
        setDescription(model.getDescription());
        this.model = model;
    }
    
    /**
     * Needs a model set or loaded; the path comes from the model's name, not from the path this
     * instance was opened with.
     */
    public void saveModel() throws Exception
    {
        File file = PlatformSettings.GetModelFileFromName(model.getName());
        saveModel(file);
    }
    
    /**
     * The header is written by the output stream's constructor, before ObjectOutputStream adds its
     * own stream header and the object, matching the order getModel reads them in.
     */
    public void saveModel(File file) throws Exception
    {
        File tmpFile = new File(file.getAbsolutePath() + "_tmp");
        ModelFileOutputStream outStream = new ModelFileOutputStream(tmpFile, model.getClass().getName(), description, model.getInputNames(),
            model.getInputMins(), model.getInputMaxs(), model.getOutputNames(), model.getOutputMins(), model.getOutputMaxs());

        // Cleared before writing so the serialized model is stored as unchanged; if writing fails
        // the flag stays cleared.
        model.setModelChanged(false);
        try(ObjectOutputStream objOut = new ObjectOutputStream(outStream))
        {
            objOut.writeObject(model);
        }
        finally
        {
            outStream.close();
        }

        // Backups are taken from the live file before it is replaced: a ".og" copy for a network
        // deserialized from an object graph, and the "_old" snapshot for any existing model.
        if(file.exists())
        {
            if(model instanceof NeuralNetModel && ((NeuralNetModel)model).isDeserializedFromObjectGraph())
            {
                File ogBackup = new File(file.getAbsolutePath() + ".og");
                Files.copy(file.toPath(), ogBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            keepPreviousModel(file);
        }
        // The live file is replaced only after the temp file is complete and closed, so a reader
        // sees either the old or the new model, apart from the gap of a non-atomic move that
        // openModelStream waits out.
        replaceWithCompletedModel(tmpFile, file);
        // Readable by everyone, writable by the owner only, executable by everyone; the boolean
        // results are not checked.
        file.setReadable(true, false);
        file.setWritable(true, true);
        file.setExecutable(true, false);
    }
    
    /**
     * Each value is followed by '|' and each list ends with a newline, so names {"a","b"} become
     * "a|b|" and mins {0.0, 1.5} become "0.0|1.5|". Text becomes bytes in the platform default
     * charset.
     */
    class ModelFileOutputStream extends FileOutputStream
    {
        public ModelFileOutputStream(File file, String modelClassName, String description, String[] inputs,
            double[] inputMins, double[] inputMaxs, String[] outputs, double[] outputMins, double[] outputMaxs) throws Exception
        {
            super(file);

            // Write header
            writeHeader(modelClassName, description);

            // Write model I/O data
            writeStringTokens(inputs);
            writeDoubles(inputMins);
            writeDoubles(inputMaxs);
            writeStringTokens(outputs);
            writeDoubles(outputMins);
            writeDoubles(outputMaxs);
        }
        
        private void writeHeader(String className, String description) throws IOException
        {
            // Model file header and version info
            String header = MODEL_FILE_MAGIC_STRING_VERSION2 + ":" + className + ":" + description + "\n";
                    
            byte[] headerBytes = header.getBytes();
            write(headerBytes);
        }
        
        private void writeStringTokens(String[] tokens) throws IOException
        {
            StringBuilder builder = new StringBuilder();
            for(String tok : tokens)
                builder.append(tok).append("|");
            builder.append("\n");
            
            byte[] bytes = builder.toString().getBytes();
            write(bytes);
        }
        
        private void writeDoubles(double[] values) throws IOException
        {
            StringBuilder builder = new StringBuilder();
            for(double val : values)
                builder.append(val).append("|");
            builder.append("\n");
            
            byte[] bytes = builder.toString().getBytes();
            write(bytes);
        }
    }
    
    /**
     * Parses the header in the constructor and leaves the stream at the first byte after it;
     * version 1 files leave the name and range fields null.
     */
    class ModelFileInputStream extends FileInputStream
    {
        protected String modelClassName = "";
        protected String description = "";
        protected String[] inputs = null;
        protected String[] outputs = null;
        protected double[] inputMins = null;
        protected double[] inputMaxs = null;
        protected double[] outputMins = null;
        protected double[] outputMaxs = null;
        
        public ModelFileInputStream(File file) throws FileNotFoundException, InvalidArgumentException, IOException
        {
            super(file);
            
            // Get the magic string from the header, and make sure it's a griffin model file
            String header = readLine();
            // A header needs at least the magic string and the class name, separated by ':'.
            String[] tokens = TextUtils.tokenize(header, ':', 3);
            if(tokens.length < 2)
                throw new InvalidArgumentException(LocaleData.getMessage("Invalid model file"));
            
            // Look for version 1 magic string
            if(tokens[0].equals(MODEL_FILE_MAGIC_STRING_VERSION1))
            {
                // Version1 only has the model class name and optional description
                modelClassName = tokens[1];
                if(tokens.length > 2)
                    description = tokens[2];
                else
                    description = "";
            }
            // Check for version 2 magic string, contains extra information
            else if(tokens[0].equals(MODEL_FILE_MAGIC_STRING_VERSION2))
            {
                // Version2 header also has the model class name and optional description
                modelClassName = tokens[1];
                if(tokens.length > 2)
                    description = tokens[2];
                else
                    description = "";
                
                // Read input/output header
                inputs = tokenizeString(readLine());
                inputMins = tokenizeDoubles(readLine());
                inputMaxs = tokenizeDoubles(readLine());
                outputs = tokenizeString(readLine());
                outputMins = tokenizeDoubles(readLine());
                outputMaxs = tokenizeDoubles(readLine());
            }
            else
                throw new InvalidArgumentException(LocaleData.getMessage("Invalid model version"));
        }
        
        private String[] tokenizeString(String line)
        {
            return TextUtils.tokenize(line, '|', true);
        }
        
        /**
         * Double.parseDouble throws NumberFormatException for a token that is not a number, which
         * aborts the constructor.
         */
        private double[] tokenizeDoubles(String line)
        {
            String[] tokens = TextUtils.tokenize(line, '|', true);
            
            double[] retval = new double[tokens.length];
            for(int ii = 0; ii < retval.length; ++ii)
                retval[ii] = Double.parseDouble(tokens[ii]);

            return retval;
        }
        
        public String getDescription() 
        { 
            return description; 
        }

        public String getModelClassName() 
        { 
            return modelClassName; 
        }
        
        public String[] getInputs()
        {
            return inputs;
        }
        
        public String[] getOutputs()
        {
            return outputs;
        }
        
        public double[] getInputMins()
        {
            return inputMins;
        }
        
        public double[] getInputMaxs()
        {
            return inputMaxs;
        }
        
        public double[] getOutputMins()
        {
            return outputMins;
        }
        
        public double[] getOutputMaxs()
        {
            return outputMaxs;
        }

        /**
         * Casts each byte to a char and stops at '\n', which is consumed but not returned, or at
         * end of file, where an empty line yields "".
         */
        private String readLine() throws IOException
        {
            StringBuilder buffer = new StringBuilder();
            int c;
            while((c = read()) != -1 && c != '\n')
                buffer.append((char)c);
            return buffer.toString();
        }
        
        @Override
        public void reset() throws IOException
        {
            super.reset();
            
            // Skip the first lines of the header after resetting
            readLine();
            readLine();
            readLine();
        }
    }

    /**
     * A replacement model may be in the middle of being written to {@code file}.
     * While only the {@code _tmp} file exists, retry opening briefly before giving up.
     */
    private ModelFileInputStream openModelStream(File file) throws FileNotFoundException, InvalidArgumentException, IOException
    {
        // Only a FileNotFoundException starts retrying, and only while replacementInProgress
        // holds; other header errors propagate at once. Retries sleep 20 ms until the 300 ms
        // budget ends, and stop early when the temp file is gone or the live file is back but
        // still cannot be opened. An interrupt restores the thread's interrupted flag and rethrows
        // the last missing-file exception.
        try
        {
            return new ModelFileInputStream(file);
        }
        catch(FileNotFoundException ex)
        {
            if(replacementInProgress(file) == false)
                throw ex;

            FileNotFoundException missing = ex;
            long deadline = System.currentTimeMillis() + SWAP_RETRY_BUDGET_MS;
            while(System.currentTimeMillis() < deadline)
            {
                try
                {
                    Thread.sleep(SWAP_RETRY_INTERVAL_MS);
                }
                catch(InterruptedException interrupted)
                {
                    Thread.currentThread().interrupt();
                    throw missing;
                }

                try
                {
                    return new ModelFileInputStream(file);
                }
                catch(FileNotFoundException again)
                {
                    missing = again;
                    if(replacementInProgress(file) == false)
                        throw again;
                }
            }
            throw missing;
        }
    }

    private static boolean replacementInProgress(File file)
    {
        // True only when the live file is absent and its "_tmp" sibling exists.
        if(file.exists())
            return false;
        return new File(file.getAbsolutePath() + "_tmp").exists();
    }

    /**
     * The {@code _old} snapshot is only a convenience copy; prefer a hard link (O(metadata)) and
     * fall back to a full copy when links are unsupported or the old snapshot cannot be deleted.
     */
    private static void keepPreviousModel(File file) throws IOException
    {
        // Any older "_old" file is deleted first, since creating a link fails on an existing
        // target; if deleting fails, the snapshot is copied over it instead. A hard link keeps the
        // previous bytes after the swap because the move replaces the live path's directory entry,
        // not the linked data.
        File previous = new File(file.getAbsolutePath() + "_old");
        if(previous.exists() && previous.delete() == false)
        {
            Files.copy(file.toPath(), previous.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }

        try
        {
            Files.createLink(previous.toPath(), file.toPath());
        }
        catch(UnsupportedOperationException | IOException ex)
        {
            Files.copy(file.toPath(), previous.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Promote the completed temp file over the live model. Prefer an atomic move, then overwrite
     * with REPLACE_EXISTING. Retry briefly while the temp file still exists.
     */
    private static void replaceWithCompletedModel(File tmpFile, File file) throws IOException
    {
        // Up to five attempts 50 ms apart; it rethrows at once when the temp file no longer
        // exists, since nothing is left to move, and rethrows the fifth failure.
        IOException lastFailure = null;
        for(int attempt = 0; attempt < 5; ++attempt)
        {
            try
            {
                moveCompletedModel(tmpFile, file);
                return;
            }
            catch(IOException ex)
            {
                lastFailure = ex;
                if(attempt == 4 || tmpFile.exists() == false)
                    throw ex;
                try
                {
                    Thread.sleep(50);
                }
                catch(InterruptedException interrupted)
                {
                    Thread.currentThread().interrupt();
                    throw ex;
                }
            }
        }
        throw lastFailure;
    }

    private static void moveCompletedModel(File tmpFile, File file) throws IOException
    {
        // Tries an atomic replacing move and falls back to a plain replacing move when the file
        // system cannot move atomically.
        try
        {
            Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
        catch(AtomicMoveNotSupportedException ex)
        {
            Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
