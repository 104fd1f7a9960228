/*
 * Supplies a Swing table with one row per output of a NeuralNetModel, reading every cell directly
 * from the model on each call, so nothing is cached and the table always shows the model's current
 * state. Column 0 is the output name. The other columns show that output's last training results,
 * or a placeholder until that output has a trained network.
 */
package com.norsavia.models.neuralnet;

import com.norsavia.utils.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

/**
 * One row per output of a NeuralNetModel with the results of its last training run: train and test
 * error, patterns used, when it was trained and the iterations run (as the compound editor's error
 * table shows them per cluster).
 */
@SuppressWarnings("serial")
public class NeuralTrainErrorsTableModel extends AbstractTableModel
{
    /**
     * Header texts. Their count sets the column count, and every column is reported as String, so
     * getValueAt returns only text.
     */
    private static final String[] COLUMNS = { "Output", "Train Error", "Test Error", "# Train Patterns", "Trained Time", "Iterations" };

    private final NeuralNetModel model;
    /**
     * Instance field rather than static because SimpleDateFormat is not thread-safe. For example,
     * 14:05:09 on 3 March 2021 is shown as "03/03/21 14:05:09".
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");

    public NeuralTrainErrorsTableModel(NeuralNetModel model)
    {
        this.model = model;
    }

    @Override
    public int getRowCount()
    {
        // The row count follows the model's output count rather than the length of its network
        // array. getValueAt therefore checks the array bounds itself.
        return model.getNumOutputs();
    }

    @Override
    public int getColumnCount()
    {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return String.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // The name is returned before the network check, so it shows even for an untrained output.
        if (columnIndex == 0)
            return model.getOutputNames(rowIndex);
        // A row counts as trained only when the network array exists, reaches this row and holds a
        // network at this row. Checking in this order keeps an untrained or shorter array from
        // causing a null or index failure.
        boolean haveModel = model.getOutputNetworks() != null && rowIndex < model.getOutputNetworks().length
                && model.getOutputNetworks(rowIndex) != null;
        try
        {
            switch (columnIndex)
            {
            case 1:
                // Errors are formatted by TextUtils.FormatDouble. Before training the error
                // columns read "no result yet", while the pattern count is left blank.
                return !haveModel ? "no result yet" : TextUtils.FormatDouble(model.getTrainError(rowIndex));
            case 2:
                return !haveModel ? "no result yet" : TextUtils.FormatDouble(model.getTestError(rowIndex));
            case 3:
                return !haveModel ? "" : "" + model.getNumPatternsUsedForTraining(rowIndex);
            case 4:
                // A missing network is given the timestamp 0, so an untrained row and one with no
                // recorded time both fall into the blank case below.
                long trainedOn = haveModel ? model.getLastTrainedOnMilliseconds(rowIndex) : 0;
                return trainedOn < 1 ? "" : dateFormat.format(new Date(trainedOn));
            default:
                // The default branch serves column 5. Zero iterations, whether untrained or never
                // run, shows as blank.
                long iterations = haveModel ? model.getTrainedIterations(rowIndex) : 0;
                return iterations == 0 ? "" : "" + iterations;
            }
        }
        catch (Exception ex)
        {
            // Any failure in a model getter becomes an "error" cell, so the exception never
            // reaches the table's painting.
            return "error";
        }
    }
}
