package com.norsavia.models;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide cache of deserialized models keyed by model file. Entries unused for over an hour
 * are dropped.
 */
public class ModelCache
{
    static class ModelEntry
    {
        IModel model;
        long cacheLastUsedTime;
        
        public ModelEntry(IModel model)
        {
            this.model = model;
            cacheLastUsedTime = System.currentTimeMillis();
        }
    }
    
    private static final HashMap<File, ModelEntry> cachedModels = new HashMap<>();
    
    public static IModel getModel(String modelName) throws Exception
    {
        // First check the cache for the model
        File path = PlatformSettings.GetModelFileFromName(modelName);
        
        // Make sure the file exists (if it exists, last modified will be nonzero)
        long fileModified = path.lastModified();
        // File.lastModified returns 0 when the file is missing or cannot be read, so this rejects
        // both before any cache lookup.
        if(fileModified == 0)
            throw new Exception("File " + path + " doesn't exists or is not readable");
        
        // Get the model if it already exists in the cache
        if(cachedModels.containsKey(path))
        {
            ModelEntry entry = cachedModels.get(path);
            
            // Check the staleness of the model... if it is stale,
            // disregard the cached model
            if(entry.model.isStale() == false)
            {
                // Update the cache last used time and return the cached model
                entry.cacheLastUsedTime = System.currentTimeMillis();
                return entry.model;
            }
            
            // Remove from the cache since it is stale
            cachedModels.remove(path);
        }
        
        ModelFile file = new ModelFile(path);
        
        // Cache the model from the file so subsequent calls use cache
        ModelEntry entry = new ModelEntry(file.getModel());        
        entry.cacheLastUsedTime = System.currentTimeMillis();
        cachedModels.put(path, entry);
        
        // Remove old models from the cache over an hour old
        long oneHoursBack = System.currentTimeMillis() - 3600000;
        // Keys are collected first because removing from the map while iterating its keySet would
        // throw ConcurrentModificationException.
        ArrayList<File> toDelete = new ArrayList<>();
        for(File key : cachedModels.keySet())
        {
            if(cachedModels.get(key).cacheLastUsedTime < oneHoursBack)
                toDelete.add(key);
        }
        for(File key : toDelete)
            cachedModels.remove(key);
        
        return entry.model;
    }
    
    public static IModel getModel(ModelFile modelFile) throws Exception
    {
        // Converts the path to a name and back so both overloads use the same cache key.
        return getModel(PlatformSettings.GetModelNameFromFile(modelFile.getModelPath()));
    }
    
}
