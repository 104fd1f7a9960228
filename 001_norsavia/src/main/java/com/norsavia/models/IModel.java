package com.norsavia.models;

import com.norsavia.models.ui.AbstractModelEditor;

import java.beans.PropertyChangeListener;
import java.io.File;

import org.apache.logging.log4j.Logger;

/**
 * IModel
 * This defined all of the methods that an implementation of a "model" must provide at a minimum.
 * Although this interface describes at minimum any model, derivative interfaces allow this
 * functionality to be extended for more specific model types.
 *
 * To add a new model type to DataFuse, your model should implement the IModel interface either
 * directly, or from one of the derivative interfaces. Check out the com.norsavia.models
 * package for additional model support.
 */
public interface IModel {
	/** implementation should return the model name, which should also correspond to the file name without extension.
	 */
	public String getName();

	/** implementation should set the the model name, and the name of the model file should be updated to correspond.
	 */
	public void setName(String name);

	/**
	 * Implementation must return a descriptive string of the model if any exists.
	 *
	 * @return the description of the model
	 */
	public String getDescription();

	/**
	 * Implementation must set the description of the model. The description should be updated by the
	 * GenericDialog, when the user edits it, but this method must provide for the description to be loaded
	 * directly from the model file.
	 *
	 * @param description the new description
	 */
	public void setDescription(String description);

		/**
	 * From an DataFuse perspective, the initialize method is now the primary way to set the model's I/O
	 * configuration, and also allows the model to be initialized. If this function has not been
	 * called, presumably then the model settings will have been determined by loading a file, or it will
	 * otherwise be basically unusable.
	 *
	 * <b>NOTE:</b> the initializaion must also set the model valid flag to FALSE.
	 *
	 * @param inputNames the model's input variable names
	 * @param outputNames the model's output variable names
	 *
	 * @param inputMins the model's lower limit inputs in the order as they appear in inputNames
	 * @param inputMaxs the model's upper limit inputs in the order as they appear in inputNames
	 *
	 * @param outputMins the model's lower limit outputs in the order as they apear in outputNames
	 * @param outputMaxs the model's upper limit outputs in the order as they apear in outputNames
	 */

	public void initialize(
			String[] inputNames, String[] outputNames,
			double[] inputMins, double[] inputMaxs,
			double[] outputMins, double[] outputMaxs,
			File ioDataFile);

	/**
	 * Convenience function that is different so see initialize. The purpose for this method is to take an existing
	 * model and change the I/O structure of said model in order to prepare for a re-training where the new inputs,
	 * outputs, or both are different in both structure and name than what are currently set.
	 * In case there are similar named inputs in the new I/O structure and the existing I/O structure, the preserveLimits
	 * flag allows the ouliers in the data to remain "consistent". If allowed to be overwritten, it is forseeable that
	 * extreme values could be discounted from the previous modeling effort.
	 *
	 * It is very important that the data of the new I/O structure be used to calculate the preliminary means, normalizations
	 * AND ranges for the newly modeled I/O structure.
	 *
	 * @param newInputNames
	 * @param newOutputNames
	 * @param newInputMins
	 * @param newInputMaxs
	 * @param newOutputMins
	 * @param newOutputMaxs
	 * @param newIODataFile
	 * @param preserveLimits
	 */
	public void reconfigureIO(
			String[] newInputNames, String[] newOutputNames,
			double[] newInputMins, double[] newInputMaxs,
			double[] newOutputMins, double[] newOutputMaxs,
			File newIODataFile, boolean preserveLimits);

	/**
	 *
	 * @return the number of inputs that the model uses.
	 * Implementation must return zero if it doesn't know
	 * @see #getInputNames
	 */
	public int getNumInputs();

	/**
	 * @return the min values that this model can accept.
	 * Implementation must make this method return an array of length N, where N is the number of inputs
	 *
	 * @see #getInputNames
	 */
	public double[] getInputMins();

	/**
	 * @return the min value for the input with the specified index
	 *
	 * @see #getInputNames
	 */
	public double getInputMins(int index);

	/**
	 * Implementation must set the input minimums corresponding to the input variable names.
	 *
	 * @see #getInputNames
	 */
	public void setInputMins(double[] mins);

	/**
	 * Implementation must set the input with the specified index to the new value
	 *
	 * @see #getInputNames
	 */
	public void setInputMins(int index, double newMin);

	/**
	 * @return the max allowed input values for this model.
	 * Implementation must make this method return an array of length N, where N is the number of inputs
	 *
	 * @see #getInputNames
	 */
	public double[] getInputMaxs();

	/**
	 * @return the max value for the input with the specified index
	 *
	 * @see #getInputNames
	 */
	public double getInputMaxs(int index);

	/**
	 * Implementation must set the input maximums corresponding to the input variable names.
	 *
	 * @see #getInputNames
	 */
	public void setInputMaxs(double[] maxs);

	/**
	 * Implementation must set the input with the specific index to the new value
	 *
	 * @see #getInputNames
	 */
	public void setInputMaxs(int index, double newMax);

	/**
	 *
	 * @return the number of outputs that the model uses.
	 * Implementation must return zero if it doesn't know
	 *
	 * @see #getOutputNames
	 */
	public int getNumOutputs();

	/**
	 * @return the min values that this model can provide for its outputs.
	 *
	 * @see #getOutputNames
	 */
	public double[] getOutputMins();

	/**
	 * @return the min value for the output with the specific index
	 *
	 * @see #getOutputNames
	 */
	public double getOutputMins(int index);

	/**
	 * Implementation must set the output minimums corresponding to the output variable names.
	 *
	 * @see #getOutputNames
	 */
	public void setOutputMins(double[] mins);

	/**
	 * Implementation must set the output with the specific index to the new value
	 */
	public void setOutputMins(int index, double newMins);

	/**
	 * @return the max allowed output values for this model.
	 *
	 * @see #getOutputNames
	 */
	public double[] getOutputMaxs();

	/**
	 * @return the max value for the output with the specific index
	 *
	 * @see #getOutputNames
	 */
	public double getOutputMaxs(int index);

	/**
	 * Implementation must set the output maximums corresponding to the output variable names.
	 *
	 * @see #getOutputNames
	 */
	public void setOutputMaxs(double[] maxs);

	/**
	 * Implementation must set the output maximums corresponding to the output with a specific index to the new value.
	 */
	public void setOutputMaxs(int index, double newMaxs);

	/**
	 * @return the names of all the inputs to the model that DataFuse knows about.
	 */
	public String[] getInputNames();

	/**
	 * @return the name of the input with the specific index.
	 *
	 * @see #getInputNames
	 */
	public String getInputNames(int index);

	/**
	 * Implementation must set an input name for the input with the specific index.
	 *
	 * @see #getInputNames
	 */
	public void setInputNames(int index, String newInputNames);

	/**
	 *
	 * Implementation must set all the model input names.
	 *
	 * @see #getInputNames
	 */
	public void setInputNames(String[] inputNames);

	/**
	 *
	 * @return the names of all the outputs from the model that DataFuse knows about.
	 */
	public String[] getOutputNames();

	/**
	 * Convenience method that should return the names of *all* the variables DataFuse knows about that this model
	 * uses, which will consist of combining the inputs names array with the output names array.
	 *
	 * Implementation must return all the model I/O names.
	 *
	 * @see #getOutputNames
	 */
	public String[] getAllVarNames();

	/**
	 * @return the name of the output at the specific index.
	 *
	 * @see #getOutputNames
	 */
	public String getOutputNames(int index);

	/**
	 * Implementation must set the name of the output with the specific index
	 *
	 * @see #getOutputNames
	 */
	public void setOutputNames(int index, String newOutputNames);

	/**
	 * Implementation must set all the model output names.
	 *
	 * @see #getOutputNames
	 */
	public void setOutputNames(String[] outputNames);


	/**
	 * Implementation must use the activeInputs variable to consult the model.
	 * Implementation must return the results in the array outputs.
	 *
	 * Note: It is up to the implementation class to refuse to consult if the
	 *	    modelValid flag is false.
 *
	 * @see #isModelValid()
	 *
	 * @param activeInputs the holder for all input variables from which the model may derive its inputs
	 *
	 * @param consultingLogger the logger that should be used when consuling the models if the model requires special
	 * logging to debug an issue.
	 * @return <b>complete</b> consulted output results, it is up to the implementation to map corresponding the
	 * model names to the names DataFuse knows about for this model.
	 *
	 * @throws Exception if a problem arises
	 */
	public double[] consult(double[] activeInputs, Logger consultingLogger)
			throws Exception;


	/**
	 * Implementation must return true if this model can provide consultation in a batch oriented manner. The default
	 * implementation returns false.
	 *
	 * @return true if this model implementation can process batch consults - the default implementation returns
	 * false.
	 */
	public default boolean isBatchConsultSupported() { return false; }

	/**
	 * This method returns the maximum batch size for the batch consult. The default implementation
	 * returns 256.
	 *
	 * @return the maximum batch size this model implementation can handle
	 */
	public default int getBatchConsultMaxSize() { return 256; }


	/**
	 * Implementation must return the class type of this model type.
	 *
	 * @return the class of this model
	 */
	@SuppressWarnings("rawtypes")
	public Class getModelType();

	/**
	 * Implementation must return a model editor that edits the model type represented by this model. The editor must
	 * also be a sub class of AbstractModelEditor.
	 *
	 * @return the editor for this model
	 */
	public AbstractModelEditor getModelEditor();

	/**
	 * Implementation must return a flag to determine whether or not the model is ok
	 * to use for consultation
	 * @return true if the model is valid
	 */
	public boolean isModelValid();

	/**
	 * This method is used to track all changes made to the the model that require the model to be retrained in
	 * order to be valid.
	 * When a property change on any of the model parameters is detected the implementation must set modelChanged to
	 * true indicating that the model no longer represents the data from which it was trained.
	 * The implementation must clear modelChanged when the model has been retrained
	 * @return true if the model has changed
	 */
	public boolean isModelChanged();

	/**
	 * modifies the modelChanged flag - should only be set when the model has been re-trained in order
	 * to indicate that changes made by the user don't impact the validity of the model.
	 * @param changed
	 */
	public void setModelChanged(boolean changed);

	/**
	 * Implementing classes must provide a Java PropertyChange hook for any of its parameters, otherwise
	 * properties that are shared between the whole application will fail to hear changes.
	 * @param listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Must enable the deregistration of any listeners registered through addPropertyChangeListener
	 * @param listener
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener);

	/** Return true if the model file for this model has been changed since the model was considered "loaded". */
	public boolean isStale();

	/** This method is used to indicate that a model has had its first initialization after deserialization. Just prior
	 * to returning, the implemented interface should store the current system time in order to make {@link #isStale()}
	 * work properly.
	 */
	public void modelDeserialized();
}
