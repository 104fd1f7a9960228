/*
 * Lets a user edit the names and min/max ranges of a model's inputs and outputs in two
 * side-by-side tables before writing them back. The constructor builds two IOTableModel instances,
 * each holding its own copy of all six name and range arrays taken from the model. The input table
 * edits only the input arrays of its copy, and the output table edits only the output arrays of
 * its copy. Nothing reaches the model until OK, which checks for duplicate names, copies the
 * edited arrays into the model through its setters and then calls the parent editor's
 * updateModelIO. The expand button widens ranges from a CSV file, while Cancel or closing the
 * window drops the edits.
 */
package com.norsavia.models.ui;

import com.norsavia.common.ColumnInfo;
import com.norsavia.models.IClusteredNNetModel;
import com.norsavia.models.IModel;
import com.norsavia.models.hybrid.HybridModel;
import com.norsavia.utils.file.CsvFileReader;
import com.norsavia.utils.text.StringListIgnoreCase;
import com.norsavia.utils.ui.ExcelAdapter;
import com.norsavia.utils.ui.ExtFileChooser;
import com.norsavia.utils.ui.IOInputNamesRenderer;

import java.awt.Color;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

/**
 * This dialog box will let you edit the names and ranges of all model inputs and
 * outputs.
 */
public class IOConfigDialog extends javax.swing.JDialog {

    ModelEditorFrame parentEditor;
    ExcelAdapter inputExcelAdapter;
    ExcelAdapter outputExcelAdapter;
    IModel model;
    /**
     * Each table model takes its own snapshot of the model's arrays when it is built, so edits
     * stay in these copies until updateModelIO writes them back. validateChanges, updateModelIO
     * and the expand handler read input data only from inputTableModel and output data only from
     * outputTableModel.
     */
    IOTableModel inputTableModel;
    IOTableModel outputTableModel;



    /**
     * Creates new form IOConfigDialog
     */
    public IOConfigDialog(ModelEditorFrame parent, IModel modelIn) {
        // Passing false makes the dialog modeless, so the parent editor stays usable while it is
        // open; isClosed lets callers find out when it has gone.
        super(parent, false);
        initComponents();
        parentEditor = parent;
        model = modelIn;
        // Setting these models replaces the empty models created in initComponents; the boolean
        // picks which half of the arrays each table shows.
        inputTableModel = new IOTableModel(model,false);
        outputTableModel = new IOTableModel(model,true);
        inputTable.setModel(inputTableModel);
        outputTable.setModel(outputTableModel);
        // modelOnlyInputs is handed to the name renderer. For a clustered model it is the count of
        // modelling inputs, and the blue notice appears only when that count differs from the
        // total, for example 6 modelling inputs out of 8.
        int modelOnlyInputs = model.getNumInputs();
        if (model instanceof IClusteredNNetModel) {
            modelOnlyInputs = ((IClusteredNNetModel)model).getNumModellingInputs();
            if (modelOnlyInputs == model.getNumInputs()) {
                messageLabel.setVisible(false);
            } else {
                messageLabel.setForeground(Color.blue);
                messageLabel.setText(LocaleData.getMessage("hlclusteronlyvariables"));
            }
        } else if (model instanceof HybridModel) {
            messageLabel.setForeground(UIManager.getColor("Label.foreground"));
            messageLabel.setText(LocaleData.getMessage("hybridmodelminmaxinfo"));
            expandMinMaxB.setVisible(false);
        } else {
            messageLabel.setVisible(false);
        }
        // Renderers are registered by class: getColumnClass(0) is String, and getColumnClass(1) is
        // Double. Column 2 is also Double, so the same renderer type covers the name, min and max
        // columns.
        inputTable.setDefaultRenderer(inputTable.getColumnClass(0), new IOInputNamesRenderer(modelOnlyInputs));
        inputTable.setDefaultRenderer(inputTable.getColumnClass(1), new IOInputNamesRenderer(modelOnlyInputs));
        // Commits a cell edit still in progress when the table loses focus, for example when OK is
        // clicked, so the typed value reaches the table model before validateChanges reads it.
        inputTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        outputTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        inputExcelAdapter = new ExcelAdapter(inputTable);
        outputExcelAdapter = new ExcelAdapter(outputTable);
        this.setTitle("Configure I/O");

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        messageLabel = new javax.swing.JLabel();
        expandMinMaxB = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        inputsPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        inputTable = new javax.swing.JTable();
        outputsPanel = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        outputTable = new javax.swing.JTable();

        // With DISPOSE_ON_CLOSE the window's close box disposes the dialog like Cancel does.
        // Disposal fires windowClosed, which sets the closed flag, so OK, Cancel and the close box
        // all end at the same flag.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        // Bottom bar, right-aligned: message label, expand button, OK and Cancel in that order.
        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        messageLabel.setText(" ");
        jPanel1.add(messageLabel);

        // The expand button label and both panel titles come from the messages bundle in this
        // package; a missing key makes getString throw while the dialog is being built.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/norsavia/models/ui/messages"); // NOI18N
        expandMinMaxB.setText(bundle.getString("expandMinMax")); // NOI18N
        expandMinMaxB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                expandMinMaxBActionPerformed(evt);
            }
        });
        jPanel1.add(expandMinMaxB);

        okButton.setText("   OK   ");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        jPanel1.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        jPanel1.add(cancelButton);

        // A one-row grid places the inputs panel and the outputs panel side by side at equal
        // width.
        jPanel2.setLayout(new java.awt.GridLayout(1, 0));

        inputsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("inputs"))); // NOI18N
        inputsPanel.setLayout(new java.awt.BorderLayout());

        // This empty single-column model is replaced with an IOTableModel by the constructor as
        // soon as initComponents returns.
        inputTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Title 1"
            }
        ));
        inputTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(inputTable);

        inputsPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel2.add(inputsPanel);

        outputsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("outputs"))); // NOI18N
        outputsPanel.setLayout(new java.awt.BorderLayout());

        outputTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Title 1"
            }
        ));
        outputTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        jScrollPane2.setViewportView(outputTable);

        outputsPanel.add(jScrollPane2, java.awt.BorderLayout.CENTER);

        jPanel2.add(outputsPanel);

        // jPanel2 takes the spare space, starting from 603 by 510, and the button bar keeps its
        // preferred height below it.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, 603, Short.MAX_VALUE)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The order of steps matters. Validation runs first, so a duplicate name leaves the model
     * untouched and the dialog open. updateModelIO then sets ioUpdated, which is what lets the
     * parent editor be told. dispose comes last.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        if (!validateChanges()) return;
        updateModelIO();
        if (isIoUpdated()) parentEditor.updateModelIO();
        dispose();
    }//GEN-LAST:event_okButtonActionPerformed

    /**
     * Input names are checked only against each other, and output names only against each other,
     * so an input may share a name with an output. The method stops at the first repeat with a
     * warning. For inputs T, P, T it adds T and P, finds T again at the third entry and returns
     * false. Matching is done by StringListIgnoreCase's contains.
     */
    private boolean validateChanges() {
        StringListIgnoreCase inputNames = new StringListIgnoreCase();
        StringListIgnoreCase outputNames = new StringListIgnoreCase();

        for (String input : inputTableModel.inputNames) {
            if (inputNames.contains(input)) {
                JOptionPane.showMessageDialog(this,
                        "Duplicate input name " + input, "Error", JOptionPane.WARNING_MESSAGE);
                return false;
            }
            inputNames.add(input);
        }

        for (String output : outputTableModel.outputNames) {
            if (outputNames.contains(output)) {
                JOptionPane.showMessageDialog(this,
                        "Duplicate output name " + output, "Error", JOptionPane.WARNING_MESSAGE);
                return false;
            }
            outputNames.add(output);
        }
        return true;
    }

    /**
     * Reads a chosen CSV file and can only widen the ranges: a min is lowered, or a max raised,
     * when the file's column goes past it. Columns are requested by name with input names first
     * and output names after, so colInfo[i] belongs to input i and colInfo[inputCount + i] to
     * output i. Example: an input range of 0 to 10 and a column spanning -2 to 8 gives -2 to 10.
     */
    private void expandMinMaxBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_expandMinMaxBActionPerformed
        ExtFileChooser fileChooser = new ExtFileChooser("csv", "CSV");
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                String[] columns = new String[inputTableModel.inputNames.length + outputTableModel.outputNames.length];
                System.arraycopy(inputTableModel.inputNames, 0, columns, 0, inputTableModel.inputNames.length);
                System.arraycopy(outputTableModel.outputNames, 0, columns, inputTableModel.inputNames.length, outputTableModel.outputNames.length);
                ColumnInfo[] colInfo = CsvFileReader.GetColumnInfos(fileChooser.getSelectedFile(), columns);
                for (int i=0;i<inputTableModel.inputNames.length;i++) {
                    if (inputTableModel.inputMins[i] > colInfo[i].getMin()) inputTableModel.inputMins[i] = colInfo[i].getMin();
                    if (inputTableModel.inputMaxs[i] < colInfo[i].getMax()) inputTableModel.inputMaxs[i] = colInfo[i].getMax();
                }
                for (int i=0;i<outputTableModel.outputNames.length;i++) {
                    if (outputTableModel.outputMins[i] > colInfo[i+inputTableModel.inputNames.length].getMin()) outputTableModel.outputMins[i] = colInfo[i+inputTableModel.inputNames.length].getMin();
                    if (outputTableModel.outputMaxs[i] < colInfo[i+inputTableModel.inputNames.length].getMax()) outputTableModel.outputMaxs[i] = colInfo[i+inputTableModel.inputNames.length].getMax();
                }
                // The arrays were changed directly, so both tables must be told their data
                // changed; the model itself is still untouched until OK.
                inputTableModel.fireTableDataChanged();
                outputTableModel.fireTableDataChanged();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Error loading data: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace(System.err);
            }
        }
    }//GEN-LAST:event_expandMinMaxBActionPerformed

    /**
     * Set once the window has been disposed and read through isClosed.
     */
    private boolean closed = false;

    private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        closed = true;
    }//GEN-LAST:event_formWindowClosed

    /**
     * Disposes without calling updateModelIO, so all edits held in the table copies are dropped
     * and ioUpdated stays false.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        dispose();
    }//GEN-LAST:event_cancelButtonActionPerformed

    public boolean isClosed() {
        return closed;
    }

    /**
     * This copies all edits to the model.
     */
    private void updateModelIO() {
        // The flag is set before the setters run; isIoUpdated reports it to callers such as
        // okButtonActionPerformed.
        ioUpdated = true;
        // Fresh copies are handed to the model, so the model and the table models never share
        // array references.
        model.setOutputNames(Arrays.copyOf(outputTableModel.outputNames, outputTableModel.outputNames.length));
        model.setInputNames(Arrays.copyOf(inputTableModel.inputNames, inputTableModel.inputNames.length));
        model.setOutputMins(Arrays.copyOf(outputTableModel.outputMins, outputTableModel.outputMins.length));
        model.setOutputMaxs(Arrays.copyOf(outputTableModel.outputMaxs, outputTableModel.outputMaxs.length));
        model.setInputMins(Arrays.copyOf(inputTableModel.inputMins, inputTableModel.inputMins.length));
        model.setInputMaxs(Arrays.copyOf(inputTableModel.inputMaxs, inputTableModel.inputMaxs.length));
    }

    /**
     * Stays false unless OK passed validation and the edits were written to the model.
     */
    protected boolean ioUpdated = false;

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton expandMinMaxB;
    private javax.swing.JTable inputTable;
    private javax.swing.JPanel inputsPanel;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JLabel messageLabel;
    private javax.swing.JButton okButton;
    private javax.swing.JTable outputTable;
    private javax.swing.JPanel outputsPanel;
    // End of variables declaration//GEN-END:variables

    public boolean isIoUpdated() {
        return ioUpdated;
    }

    /**
     * This table model handles a list of names of inputs OR a list of names of
     * outputs, depending on initialization.
     */
    class IOTableModel extends AbstractTableModel {

        /**
         * allowNameEdit and editable together decide isCellEditable. For a hybrid model editable
         * is false and allowNameEdit stays false, so no cell can be edited. For any other model
         * allowNameEdit is true and editable stays true, so every cell can be edited.
         */
        private boolean allowNameEdit = false;
        /**
         * outputs selects which name and range arrays the table methods read and write; the other
         * half is copied too but is not touched by this instance's table methods.
         */
        boolean outputs = false;
        boolean editable = true;
        String[] inputNames;
        String[] outputNames;
        double[] inputMins;
        double[] inputMaxs;
        double[] outputMins;
        double[] outputMaxs;

        /**
         * All six arrays are copied whatever half is shown, so edits do not touch the model until
         * OK writes them back.
         */
        public IOTableModel(IModel model, boolean outputs) {
            inputNames = Arrays.copyOf(model.getInputNames(), model.getInputNames().length);
            outputNames = Arrays.copyOf(model.getOutputNames(), model.getOutputNames().length);
            inputMins = Arrays.copyOf(model.getInputMins(), model.getInputMins().length);
            inputMaxs = Arrays.copyOf(model.getInputMaxs(), model.getInputMaxs().length);
            outputMins = Arrays.copyOf(model.getOutputMins(), model.getOutputMins().length);
            outputMaxs = Arrays.copyOf(model.getOutputMaxs(), model.getOutputMaxs().length);
            this.outputs = outputs;

            if (model instanceof HybridModel) {
                editable = false; // can't edit anything for a hybrid model
            } else {
                allowNameEdit = true; // set up so that you can edit names, but ranges only if NOT hybrid
            }
        }

        @Override
        public int getRowCount() {
            // One row per name in the selected half.
            if (outputs) {
                return outputNames.length;
            }
            return inputNames.length;
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Column 0 gives the name, column 1 the min and any other index the max. The doubles
            // come back boxed, matching the Double column class.
            if (outputs) {
                switch (columnIndex) {
                    case 0:
                        return outputNames[rowIndex];
                    case 1:
                        return outputMins[rowIndex];
                    default:
                        return outputMaxs[rowIndex];
                }
            } else {
                switch (columnIndex) {
                    case 0:
                        return inputNames[rowIndex];
                    case 1:
                        return inputMins[rowIndex];
                    default:
                        return inputMaxs[rowIndex];
                }
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                return String.class;
            }
            return Double.class;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return LocaleData.getMessage("name");
                case 1:
                    return LocaleData.getMessage("min");
                default:
                    return LocaleData.getMessage("max");
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            if (allowNameEdit) {
                return editable;
            }
            if (columnIndex > 0) {
                return editable;
            }
            return false;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            try {
                if (outputs) {
                    switch (columnIndex) {
                        case 0:
                            outputNames[rowIndex] = (String) aValue;
                            break;
                        case 1:
                            outputMins[rowIndex] = (Double) aValue;
                            break;
                        default:
                            outputMaxs[rowIndex] = (Double) aValue;
                            break;
                    }
                } else {
                    switch (columnIndex) {
                        case 0:
                            inputNames[rowIndex] = (String) aValue;
                            break;
                        case 1:
                            inputMins[rowIndex] = (Double) aValue;
                            break;
                        default:
                            inputMaxs[rowIndex] = (Double) aValue;
                            break;
                    }
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(rootPane, ex.getMessage(), LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
