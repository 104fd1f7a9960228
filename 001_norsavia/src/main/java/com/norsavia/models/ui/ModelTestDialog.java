/*
 * Opens a non-modal dialog with two tables: the model's inputs with an editable value column, and
 * its outputs. Each input value starts at the middle of the input's range. Pressing Consult first
 * ends any cell edit in progress, then consult parses every input value and calls the model, and
 * the returned outputs are copied into the output table's value array before the table is told to
 * refresh. A bad value or a failing model call is shown in an error dialog and leaves the output
 * values unchanged.
 */
package com.norsavia.models.ui;

import com.norsavia.models.IModel;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Lets the user type one value per input, consults the model with them and shows the outputs.
 */
public class ModelTestDialog extends JDialog {

    private final IModel model;
    /**
     * Its values array is the one the input table edits and consult reads.
     */
    private final VariableTableModel inputTableModel;
    private final VariableTableModel outputTableModel;

    public ModelTestDialog(Frame parent, IModel model) {
        super(parent, false);
        this.model = model;
        // The inputs start at the middle of their ranges.
        int numInputs = model.getNumInputs();
        Object[] values = new Object[numInputs];
        for (int i = 0; i < numInputs; i++) {
            // For a range of 0 to 10 the start value is 5.0, stored as a Double.
            values[i] = (model.getInputMins(i) + model.getInputMaxs(i)) / 2;
        }
        inputTableModel = new VariableTableModel(model.getInputNames(), model.getInputMins(), model.getInputMaxs(), values, true);
        outputTableModel = new VariableTableModel(model.getOutputNames(), model.getOutputMins(), model.getOutputMaxs(),
                new Object[model.getNumOutputs()], false);
        initComponents();
        setTitle(model.getName() + " - " + LocaleData.getMessage("testmodel"));
    }

    /**
     * Parses one value per input and consults the model with them.
     */
    static double[] consult(IModel model, Object[] inputValues) throws Exception {
        double[] inputs = new double[inputValues.length];
        for (int i = 0; i < inputs.length; i++) {
            try {
                // Values arrive as Double from the constructor or as edited text, so each is
                // turned into a string and trimmed; " 3.5 " gives 3.5.
                inputs[i] = Double.parseDouble(String.valueOf(inputValues[i]).trim());
            } catch (NumberFormatException ex) {
                // The message names the first input that fails to parse; later inputs are not
                // checked.
                throw new Exception(LocaleData.getMessage("invalidvalue") + ": " + model.getInputNames(i));
            }
        }
        return model.consult(inputs, ModelEditorLog.getLogger(""));
    }

    private void consultButtonActionPerformed() {
        if (inputTable.isEditing()) {
            // Ends an edit in progress so the typed text reaches the values array before it is
            // read.
            inputTable.getCellEditor().stopCellEditing();
        }
        try {
            double[] outputs = consult(model, inputTableModel.values);
            // Copies only as many outputs as both arrays hold, so a length mismatch neither
            // overflows nor fails.
            for (int i = 0; i < outputs.length && i < outputTableModel.values.length; i++) {
                outputTableModel.values[i] = outputs[i];
            }
            // The whole table is redrawn since every value may have changed.
            outputTableModel.fireTableDataChanged();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("errordoingprediction") + " " + ex.getMessage(),
                    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        }
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        inputTable = new JTable(inputTableModel);
        // Moving focus away, such as clicking Consult, ends the edit instead of leaving it
        // pending.
        inputTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        JTable outputTable = new JTable(outputTableModel);
        JScrollPane inputSP = new JScrollPane(inputTable);
        inputSP.setBorder(BorderFactory.createTitledBorder(LocaleData.getMessage("inputs")));
        JScrollPane outputSP = new JScrollPane(outputTable);
        outputSP.setBorder(BorderFactory.createTitledBorder(LocaleData.getMessage("outputs")));
        JButton consultButton = new JButton(LocaleData.getMessage("consult"));
        consultButton.addActionListener(evt -> consultButtonActionPerformed());
        JButton closeButton = new JButton(LocaleData.getMessage("close"));
        closeButton.addActionListener(evt -> dispose());
        // Enter triggers Consult.
        getRootPane().setDefaultButton(consultButton);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.linkSize(consultButton, closeButton);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(inputSP, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
                .addComponent(outputSP, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(consultButton).addComponent(closeButton)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(inputSP, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                .addComponent(outputSP, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(consultButton).addComponent(closeButton)));
        pack();
    }

    /**
     * Name, min, max and value of each variable; only input values are editable.
     */
    static class VariableTableModel extends AbstractTableModel {

        /**
         * The arrays are kept by reference, not copied; row i of every column comes from index i.
         */
        final String[] names;
        final double[] mins;
        final double[] maxs;
        final Object[] values;
        final boolean editable;

        VariableTableModel(String[] names, double[] mins, double[] maxs, Object[] values, boolean editable) {
            this.names = names;
            this.mins = mins;
            this.maxs = maxs;
            this.values = values;
            this.editable = editable;
        }

        @Override
        public int getRowCount() {
            return names.length;
        }

        @Override
        public int getColumnCount() {
            // Columns are name, min, max and value, in that order.
            return 4;
        }

        @Override
        public String getColumnName(int column) {
            // The column index picks a message key; an index above 3 throws
            // ArrayIndexOutOfBoundsException.
            return LocaleData.getMessage(new String[]{"name", "min", "max", "value"}[column]);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the value column, and only in the input table.
            return editable && column == 3;
        }

        @Override
        public Object getValueAt(int row, int column) {
            switch (column) {
                case 0:
                    return names[row];
                case 1:
                    return mins[row];
                case 2:
                    return maxs[row];
                default:
                    // Any column past 2 is the value column.
                    return values[row];
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // The column is not checked; the value goes into the values array as given, which is
            // what consult later parses.
            values[row] = value;
            fireTableCellUpdated(row, column);
        }
    }

    /**
     * Kept as a field so consultButtonActionPerformed can end its cell edit.
     */
    private JTable inputTable;
}
