package com.norsavia.models.service;

import com.norsavia.models.IModel;
import com.norsavia.models.neuralnet.NeuralNetTrainingListener;

import java.util.Map;

/**
 * Headless (GUI-free) hook set for one family of {@link IModel} types: configuration, data file
 * and training.
 */
public interface ModelConfigurator {
    /** True if this configurator handles the given model instance. */
    boolean supports(IModel model);

    /** True if this configurator handles the given model class. */
    boolean supports(Class<?> modelClass);

    /** Configuration keys accepted by this family, mapped to a description of each. */
    Map<String, String> configurationKeys();

    /** Current configuration of an existing model, keyed by property name. */
    Map<String, Object> describeConfiguration(IModel model);

    /** Prepares a newly created model instance. */
    void prepareNew(IModel model);

    /**
     * Applies a loosely typed configuration map onto the model. Throws
     * {@link IllegalArgumentException} for invalid values.
     */
    void applyConfiguration(IModel model, Map<String, Object> configuration);

    /** Path of the training data file, or {@code null} when there is none. */
    String getDataFile(IModel model);

    /** Sets the training data file; throws {@link IllegalArgumentException} when the family has none. */
    void setDataFile(IModel model, String path);

    /** True if this family can be trained headlessly. */
    boolean isTrainable();

    /** Trains the model, reporting progress through the listener. */
    boolean train(IModel model, NeuralNetTrainingListener listener) throws Exception;

    /** Requests that training stop, or abort. */
    void stopTraining(IModel model, boolean abort);

    /** Results of the last training run. */
    Map<String, Object> describeTrainingResult(IModel model);
}
