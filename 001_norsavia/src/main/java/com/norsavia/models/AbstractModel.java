/*
 * Holds the state shared by every model: a name, a description, the input and output variable
 * names with a min and max limit per variable, and valid and changed flags. Setters report each
 * change through a notifier that is created only when the first listener is added, so changes made
 * before that send no events. initialize copies the I/O configuration into fresh arrays and clears
 * the valid flag. reconfigureIO can first carry over the limits of variables whose names match the
 * current ones. isStale compares the model file's modification time with the time recorded by
 * modelDeserialized.
 */
package com.norsavia.models;

import com.norsavia.common.PlatformSettings;
import com.norsavia.utils.PropertyChangeNotifier;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;

/** AbstractModel
 * Abstract base definition and framework for all model definitions.
 */
public abstract class AbstractModel implements IModel, Serializable {
	/**
	 * Fixed stream version for saved models; changing it makes previously saved models fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	protected transient PropertyChangeNotifier propertySupport; //don't serialize - this has nothing to do with the state of the model
	/**
	 * New instances start as changed, but being transient it comes back false after
	 * deserialization, because field initializers of a serializable class are not rerun then.
	 */
	protected transient boolean modelChanged = true;

	public AbstractModel()
	{
	}

	public AbstractModel(AbstractModel from) {
		super();
		copyFrom(from);
	}

	/**
	 * Duplicates each non-null array of the source. A null source array leaves this model's
	 * current array in place, and the name is not copied.
	 */
	public void copyFrom(AbstractModel from) {
		description = from.description;
		modelChanged = from.modelChanged;
		modelValid = from.modelValid;

		if (from.inputNames != null)
			inputNames = Arrays.copyOf(from.inputNames, from.inputNames.length);

		if (from.inputMins != null)
			inputMins = Arrays.copyOf(from.inputMins, from.inputMins.length);
		if (from.inputMaxs != null)
			inputMaxs = Arrays.copyOf(from.inputMaxs, from.inputMaxs.length);
		if (from.outputNames != null)
			outputNames = Arrays.copyOf(from.outputNames, from.outputNames.length);

		if (from.outputMins != null)
			outputMins = Arrays.copyOf(from.outputMins, from.outputMins.length);
		if (from.outputMaxs != null)
			outputMaxs = Arrays.copyOf(from.outputMaxs, from.outputMaxs.length);
	}

	public boolean isModelChanged() {
		return modelChanged;
	}

	public void setModelChanged(boolean changed) {
		// Returning on an unchanged value means listeners only hear real transitions, which also
		// lets the old value be passed as !changed.
		if (changed == this.modelChanged)
			return;

		this.modelChanged = changed;

		if (propertySupport != null)
			propertySupport.firePropertyChange("modelChanged", !changed, changed);
	}

	/** the model name */
	protected String name = "";
	/** the smallest values used to train the model *
	 * @see #inputNames
	 */
	protected double[] inputMins;
	/** the largest values used to train the model *
	 * @see #inputNames
	 */
	protected double[] inputMaxs;
	/** the smallest values used to train the model *
	 * @see #outputNames
	 */
	protected double[] outputMins;
	/** the largest values used to train the model *
	 * @see #outputNames
	 */
	protected double[] outputMaxs;

	/** A longer description that should explain what all this stuff means */
	protected String description;

	/** The names of the variables used by this model that DataFuse knows about
	 * */
	protected String[] inputNames;

	/** The model specific inputs that DataFuse might not know about
	 */
	@Deprecated
	protected String[] modelOnlyInputNames;

	/** The names of the variables used and produced by this model that DataFuse knows about
	 */
	protected String[] outputNames;

	/////////////////////////////////////////////
	// functions
	/////////////////////////////////////////////
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		String oldName = this.name;
		this.name = name;

		if (propertySupport != null)
			propertySupport.firePropertyChange("name", oldName, name);
	}

	/**
	 * Counts through getInputNames(), so a subclass override of the names also changes the count;
	 * with the base getter, an unset names array throws NullPointerException.
	 */
	public int getNumInputs()
	{
		return getInputNames().length;
	}

	public double[] getInputMins()
	{
		return inputMins;
	}

	/**
	 * Stores the caller's array itself rather than a copy, unlike initialize, so later edits to
	 * that array change the model without any event.
	 */
	public void setInputMins(double[] inputMins) {
		double oldMins[] = this.inputMins;
		this.inputMins = inputMins;

		if (propertySupport != null)
			propertySupport.firePropertyChange("inputMins", oldMins, inputMins);
	}

	public double getInputMins(int index) {return inputMins[index];}
	/**
	 * Edits the stored array in place. An index outside the array, or an unset array, throws;
	 * listeners get the index with the old and new value.
	 */
	public void setInputMins(int index, double newInputMins) {
		double oldMin = inputMins[index];
		inputMins[index] = newInputMins;

		if (propertySupport != null)
			propertySupport.fireIndexedPropertyChange("inputMins", index, oldMin, newInputMins);
	}

	public double[] getInputMaxs()
	{
		return inputMaxs;
	}

	public void setInputMaxs(double[] inputMaxs) {
		double oldMaxs[] = this.inputMaxs;
		this.inputMaxs = inputMaxs;

		if (propertySupport != null)
			propertySupport.firePropertyChange("inputMaxs", oldMaxs, inputMaxs);
	}

	public double getInputMaxs(int index) {return inputMaxs[index];}
	public void setInputMaxs(int index, double newInputMaxs) {
		double oldMax = inputMaxs[index];
		inputMaxs[index] = newInputMaxs;

		if (propertySupport != null)
			propertySupport.fireIndexedPropertyChange("inputMaxs", index, oldMax, newInputMaxs);
	}

	// TODO: This should eventually only be retrieved from the outputs or output
	// TODO: normalization table
	public int getNumOutputs()
	{
		// Counted from outputMins, not outputNames, so the count follows whichever min array was
		// last set.
		return outputMins.length;
	}

	public double[] getOutputMins()
	{
		return outputMins;
	}

	public void setOutputMins(double[] outputMins) {
		double oldMins[] = this.outputMins;
		this.outputMins = outputMins;

		if (propertySupport != null)
			propertySupport.firePropertyChange("outputMins", oldMins, outputMins);
	}

	public double getOutputMins(int index) {return outputMins[index];}
	public void setOutputMins(int index, double newOutputMins) {
		double oldMin = outputMins[index];
		outputMins[index] = newOutputMins;

		if (propertySupport != null)
			propertySupport.fireIndexedPropertyChange("outputMins", index, oldMin, newOutputMins);
	}


	public double[] getOutputMaxs()
	{
		return outputMaxs;
	}

	public void setOutputMaxs(double[] outputMaxs) {
		double oldMaxs[] = this.outputMaxs;
		this.outputMaxs = outputMaxs;

		if (propertySupport != null)
			propertySupport.firePropertyChange("outputMaxs", oldMaxs, outputMaxs);
	}

	public double getOutputMaxs(int index) {return outputMaxs[index];}
	public void setOutputMaxs(int index, double newOutputMaxs) {
		double oldMax = outputMaxs[index];
		outputMaxs[index] = newOutputMaxs;

		if (propertySupport != null)
			propertySupport.fireIndexedPropertyChange("outputMaxs", index, oldMax, newOutputMaxs);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		String oldDesc = this.description;
		this.description = description;

		if (propertySupport != null)
			propertySupport.firePropertyChange("description", oldDesc, description);
	}

	/**
	 * Sets the whole I/O configuration from copies of the arguments. It marks the model invalid by
	 * assigning the field directly, so no modelValid event is fired even when the flag was true.
	 */
	public void initialize(
			String[] inputNames, String[] outputNames,
			double[] inputMins, double[] inputMaxs,
			double[] outputMins, double[] outputMaxs,
			File ioDataFile) {
		this.inputNames = Arrays.copyOf(inputNames, inputNames.length);
		this.outputNames = Arrays.copyOf(outputNames, outputNames.length);

		// Limit arrays are copied to the length of their names array, truncating or padding with
		// 0.0. For example, three input names with two mins give [min0, min1, 0.0].
		this.inputMins = Arrays.copyOf(inputMins, inputNames.length);
		this.inputMaxs = Arrays.copyOf(inputMaxs, inputNames.length);

		this.outputMins = Arrays.copyOf(outputMins, outputNames.length);
		this.outputMaxs = Arrays.copyOf(outputMaxs, outputNames.length);

		modelValid = false;
	}

	@SuppressWarnings("AssignmentToMethodParameter")
	public void reconfigureIO(
			String[] newInputNames, String[] newOutputNames,
			double[] newInputMins, double[] newInputMaxs,
			double[] newOutputMins, double[] newOutputMaxs,
			File newIODataFile, boolean preserveLimits)
	{
		// Matching is case-insensitive against every old name, and the caller's new limit arrays
		// are overwritten in place before initialize copies them. For old inputs [Temp] with min 0
		// and max 100, new inputs [temp, flow] get index 0 set to 0 and 100, while flow keeps the
		// caller's values. If two old names match, the later one wins.
		if (preserveLimits) {
			for (int i = 0; i < newInputNames.length; i++) {
				for (int j = 0; j < inputNames.length; j++) {
					if (inputNames[j].toLowerCase().equals(newInputNames[i].toLowerCase())) {
						newInputMins[i] = inputMins[j];
						newInputMaxs[i] = inputMaxs[j];
					}
				}
			}

			for (int i = 0; i < newOutputNames.length; i++) {
				for (int j = 0; j < outputNames.length; j++) {
					if (outputNames[j].toLowerCase().equals(newOutputNames[i].toLowerCase())) {
						newOutputMins[i] = outputMins[j];
						newOutputMaxs[i] = outputMaxs[j];
					}
				}
			}
		}

		// Called whether or not limits were carried over, so the model always ends up invalid with
		// fresh copies of the new arrays.
		initialize(
				newInputNames, newOutputNames,
				newInputMins, newInputMaxs,
				newOutputMins, newOutputMaxs,
				newIODataFile);
	}

	public String[] getInputNames() {
		return inputNames;
	}

	public void setInputNames(String[] inputNames) {
		String[] oldNames = this.inputNames;
		this.inputNames = inputNames;

		if (propertySupport != null)
			propertySupport.firePropertyChange("inputNames", oldNames, inputNames);
	}

	public String getInputNames(int index) {return inputNames[index];}
	public void setInputNames(int index, String newInputNames) {
		String oldName = inputNames[index];
		inputNames[index] = newInputNames;

		if (propertySupport != null)
			propertySupport.fireIndexedPropertyChange("inputNames", index, oldName, newInputNames);
	}

	public String[] getOutputNames() {
		return outputNames;
	}

	public void setOutputNames(String[] outputNames) {
		String[] oldNames = this.outputNames;
		this.outputNames = outputNames;

		if (propertySupport != null)
			propertySupport.firePropertyChange("outputNames", oldNames, outputNames);
	}

	/** convenience method that returns *all* of the variable names from this model which is
	 * the input names followed by the output names.
	 *
	 * @return the names of all variables in this model;
	 */
	public String[] getAllVarNames()
	{
		// Inputs come first, then outputs: inputs [a, b] and outputs [c] give [a, b, c]. Both
		// arrays must be set, or Arrays.asList throws.
		ArrayList<String> allVarNames = new ArrayList<>();
		allVarNames.addAll(Arrays.asList(inputNames));
		allVarNames.addAll(Arrays.asList(outputNames));

		return allVarNames.toArray(new String[]{});
	}

	public String getOutputNames(int index) {return outputNames[index];}
	public void setOutputNames(int index, String newOutputNames) {
		String oldName = outputNames[index];
		outputNames[index] = newOutputNames;

		if (propertySupport != null)
			propertySupport.fireIndexedPropertyChange("outputNames", index, oldName, newOutputNames);
	}


	/////////////////////////////////////////////

	public Class getModelType()
	{
		return this.getClass();
	}

	/**
	 * Not transient, so the valid flag is saved and restored with the model; it starts false.
	 */
	protected boolean modelValid = false;

	public boolean isModelValid() {
		return modelValid;
	}

	public void setModelValid(boolean val) {
		// Same early return as setModelChanged; after the assignment, !modelValid is the previous
		// value.
		if (val == modelValid)
			return;

		modelValid = val;

		if (propertySupport != null)
			propertySupport.firePropertyChange("modelValid", !modelValid, modelValid);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// The notifier is transient and created lazily, so after deserialization no events are
		// sent until a listener is added again.
		if (propertySupport == null)
			propertySupport = new PropertyChangeNotifier(this);
		propertySupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (propertySupport != null)
			propertySupport.removePropertyChangeListener(listener);
	}

	protected File getModelFile() {
		// The file is resolved from the current name, so renaming the model changes which file
		// isStale checks.
		return PlatformSettings.GetModelFileFromName(name);
	}

	/**
	 * Transient, so it is 0 both for new instances and right after deserialization, until
	 * modelDeserialized runs.
	 */
	transient long modelLoadTime = 0;

	/** IModel interface implementation */
	public void modelDeserialized() {
		modelLoadTime = System.currentTimeMillis();
	}

	/** IModel interface implementation */
	public boolean isStale() {
		// File.lastModified returns 0 for a missing file, so a missing file never counts as stale.
		// An existing file reports stale before modelDeserialized runs, because the load time is
		// still 0.
		return getModelFile().lastModified() > modelLoadTime;
	}

	/**
	 * Transient, so it is null after deserialization until setLogger is called.
	 */
	protected transient Logger logger = null;

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
}
