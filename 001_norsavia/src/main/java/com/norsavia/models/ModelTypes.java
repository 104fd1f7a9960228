package com.norsavia.models;

import com.norsavia.common.PlatformSettings;
import com.norsavia.utils.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static registry mapping GUI model type names to model class names and flags. Order of
 * getModelTypeNames is registration order: stock types first, then types from the cfg file in file
 * order.
 */
public class ModelTypes {

	/**
	 * Get the name of the model flag that instructs loaders to not load an
	 * I/O configuration profile panel instance for a given model type.
	 */
	public static final String NO_IO_CONFIG_FLAG = "NoIOConfig";

	/**
	 * May hold the same name twice if registerModelType is called twice with it, while the maps
	 * keep only the last class and flags for that name.
	 */
	private static ArrayList<String> modelTypeNames = new ArrayList<String>();
	private static HashMap<String, String> modelClasses = new HashMap<String, String>();
	private static HashMap<String, String> modelFlags = new HashMap<String, String>();
	/*
	 * Keys and Values are reversed for this map.
	 * key = model class name, value = model type (name)
	 */
	private static HashMap<String, String> modelClassToTypeMap = new HashMap<String, String>();
	
	private static final String MODEL_CLASS_TYPES_FILE_NAME = "modeltypes.cfg";
	
	//Models are registered here in this static block.
	static {
		
		//Stock Model Types
		registerModelType("Neural Network", "com.norsavia.models.neuralnet.NeuralNetModel");
		registerModelType("Compound Neural Network", "com.norsavia.models.compoundneural.CompoundNeuralModel");
		registerModelType("RBF Network", "com.norsavia.models.rbfnet.RBFNetModel");
		registerModelType("Nonlinear Regression", "com.norsavia.models.regression.NonLinearRegression");
		registerModelType("Custom Model", "com.norsavia.models.customcoded.CustomCodedModel");
		registerModelType("NVIDIA CUDA Neural Network", "com.norsavia.models.cunnmodel.CuNNModel");
		registerModelType("Hybrid Model", "com.norsavia.models.hybrid.HybridModel", NO_IO_CONFIG_FLAG);
		registerModelType("First Order MPC", "com.norsavia.models.FOPDT.FOPDTModel", NO_IO_CONFIG_FLAG);
		
		//External model types -- read these in cfg if the classes exist.
		//Each line is "Name|Class|Flags", the flags being optional.
		try {
			// Read during class initialization, so the cfg file must be in place before ModelTypes
			// is first used; later edits are not seen.
			File modelCfgFile = new File(PlatformSettings.GetCfgDirectory(), MODEL_CLASS_TYPES_FILE_NAME);
			if (modelCfgFile.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(modelCfgFile));
				String line;
				while ((line = reader.readLine()) != null) {
					String[] tokens = TextUtils.tokenize(line, '|');
					
					// Lines with fewer than two fields, blank lines included, are skipped without
					// a message.
					if (tokens.length < 2)
						continue;
					
					//Verify class exists
					try {
						// Loads and initializes the named class; any error other than
						// ClassNotFoundException leaves the loop and stops reading the rest of the
						// file.
						Class.forName(tokens[1]);
					} catch (ClassNotFoundException ex) { //Invalid name or file doesn't exist
						continue;
					}
					
					//Verify model name is not empty, and skip repeated names...
					if (tokens[0].trim().equals("") || modelClasses.containsKey(tokens[0]))
						continue;
					
					String flags = "";
					if (tokens.length > 2)
						flags = tokens[2].trim();
					
					registerModelType(tokens[0], tokens[1], flags); //Name, Class, Flags
				}
			}
		} catch (Exception ex) {
			// Any failure here is printed only, so stock types stay registered even when the cfg
			// file can't be read.
			ex.printStackTrace(System.err);
		}
		
	}
	
	public static String[] getModelTypeNames() {
		return modelTypeNames.toArray(new String[modelTypeNames.size()]);
	}
	
	/**
	 * Register a model type and it's corresponding full class name. All classes must extend
	 * the AbstractModel class: this will NOT be validated. If duplicate model type names are
	 * registered, the program will likely crash due to mismatched models and model type strings.
	 * @param typeName
	 * @param modelClassName
	 */
	public static void registerModelType(String typeName, String modelClassName) {
		registerModelType(typeName, modelClassName, "");
	}
	
	/**
	 * No checks here: a repeated name is listed again in getModelTypeNames but its class and flags
	 * are overwritten.
	 */
	public static void registerModelType(String typeName, String modelClassName, String flags) {
		modelTypeNames.add(typeName);
		modelClasses.put(typeName, modelClassName);
		modelFlags.put(typeName, flags);
		
		modelClassToTypeMap.put(modelClassName, typeName);
	}
	
	/**
	 * Get a model's descriptive type given the Java class name's string.
	 * @param modelClassName
	 * @return The model (type) name, as it appears in the GUI.
	 */
	public static String getModelTypeFromClass(String modelClassName) {
		// Exact, case-sensitive match; getModelType below ignores case and surrounding spaces.
		return modelClassToTypeMap.get(modelClassName);
	}
	
	/**
	 * Get the full class name for a model given its name from the GUI.
	 * @param modelName
	 * @return The corresponding class name.
	 */
	public static String getModelClass(String modelName) {
		return modelClasses.get(modelName);
	}
	
	/**
	 * Get a model's name given a model's class name
	 * @param modelClass
	 * @return The (GUI) name of the model, if it there is one.
	 */
	public static String getModelType(String modelClass) {
		// Linear scan over every registered type; with several names for one class, which one is
		// returned follows HashMap iteration order. A null modelClass throws NullPointerException.
		for (String typeName : modelClasses.keySet()) {
			if (modelClasses.get(typeName).toLowerCase().trim().equals(modelClass.toLowerCase().trim())) {
				return typeName;
			}
		}
		return null;
	}
	
	/**
	 * Returns the flags set for a given model name. It is unnecessary to check that the name
	 * passed is a valid model type... that is checked here. Flags don't need to be added to
	 * cfg files either. By default the flag is an empty string.
	 * @param modelName
	 * @return The flags of the model type, or null if the type is unknown.
	 */
	public static String getModelFlags(String modelName) {
		if (modelFlags.containsKey(modelName)) {
			return modelFlags.get(modelName);
		} else {
			return null;
		}
	}
	
}
