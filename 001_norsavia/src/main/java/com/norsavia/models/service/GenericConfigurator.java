/*
 * Both supports methods return true for any argument, so wherever configurators are tried in turn
 * this one matches every model. Describing returns fresh empty maps, and a null or empty
 * configuration is accepted as a no-op. Setting a data file and training both throw, while
 * stopping training does nothing.
 */
package com.norsavia.models.service;

import com.norsavia.models.IModel;
import com.norsavia.models.neuralnet.NeuralNetTrainingListener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fallback for model types with no headless configuration or training. Configuration keys,
 * trainability and data files do not apply. A non-empty configuration is rejected rather than
 * silently ignored.
 */
final class GenericConfigurator implements ModelConfigurator {
    @Override public boolean supports(IModel model) {
        return true;
    }

    @Override public boolean supports(Class<?> modelClass) {
        return true;
    }

    @Override public Map<String, String> configurationKeys() {
        return Collections.emptyMap();
    }

    /**
     * A new LinkedHashMap on each call, so a caller can add entries without affecting later calls.
     */
    @Override public Map<String, Object> describeConfiguration(IModel model) {
        return new LinkedHashMap<>();
    }

    @Override public void prepareNew(IModel model) {
    }

    @Override public void applyConfiguration(IModel model, Map<String, Object> configuration) {
        // Null and empty maps both pass; the model is dereferenced only when building the
        // rejection message.
        if (configuration != null && !configuration.isEmpty()) {
            throw new IllegalArgumentException("Models of type " + model.getClass().getSimpleName()
                    + " have no headless configuration; use the Model Editor");
        }
    }

    @Override public String getDataFile(IModel model) {
        return null;
    }

    @Override public void setDataFile(IModel model, String path) {
        throw new IllegalArgumentException("Models of type " + model.getClass().getSimpleName()
                + " have no data file");
    }

    @Override public boolean isTrainable() {
        return false;
    }

    /**
     * Throws IllegalStateException, unlike the IllegalArgumentException from setDataFile;
     * isTrainable already reports false for this family.
     */
    @Override public boolean train(IModel model, NeuralNetTrainingListener listener) {
        throw new IllegalStateException("Models of type " + model.getClass().getSimpleName()
                + " cannot be trained headlessly; use the Model Editor");
    }

    /**
     * Empty, so stop or abort requests for these models are silently accepted.
     */
    @Override public void stopTraining(IModel model, boolean abort) {
    }

    /**
     * Always empty, because no training run can happen through this configurator.
     */
    @Override public Map<String, Object> describeTrainingResult(IModel model) {
        return new LinkedHashMap<>();
    }
}
