/*
 * Lets the user rename a cluster and set a min, a max and Use Min/Use Max flags for each model
 * input, editing a ClusterInfo in place. The constructor builds a RangeTableModel over the full
 * input list, seeded from the cluster's existing ranges, and the JTable writes edits straight into
 * the model's parallel arrays. On OK the name is checked first, then applyChanges validates the
 * ranges and copies only rows with a nonzero min or max back to the ClusterInfo, and then the name
 * is set. The two Master IO buttons move min and max values between the table and a chosen CSV
 * file, one in each direction. The result stays CANCEL unless OK succeeds, so callers read
 * getDialogResult after the modal dialog closes.
 */
package com.norsavia.models.cluster;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.MasterIOList;
import com.norsavia.models.ui.MasterIOColumnSelectionDialog;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ExcelAdapter;
import com.norsavia.utils.ui.ExtFileChooser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 *
 * @see ClusterInfo
 * @see RangeTableModel
 */
public class ClusterInfoEditDialog extends javax.swing.JDialog {

    /**
     * The sanitized new name must not equal any of these; the comparison is exact and
     * case-sensitive, and the listed names are not trimmed.
     */
    String[] existingClusterNames;
    /**
     * Read by the table model's constructor, and written only by the OK handler.
     */
    ClusterInfo clusterInfo;
    RangeTableModel tableModel;
    ExcelAdapter excelAdapter;

    public ClusterInfoEditDialog(java.awt.Window parent, String[] completeInputList, String[] existingClusterNames, ClusterInfo info) {
        // DOCUMENT_MODAL blocks the parent's window tree, and setVisible(true) on this dialog does
        // not return until the dialog is disposed; that is when the caller reads getDialogResult.
        super(parent, ModalityType.DOCUMENT_MODAL);
        initComponents();
        this.existingClusterNames = existingClusterNames;
        clusterInfo = info;
        // Must come after the clusterInfo assignment above, because the inner model's constructor
        // reads clusterInfo to seed the existing ranges and would find it null otherwise.
        tableModel = new RangeTableModel(completeInputList);
        // Replaces the empty placeholder model set in initComponents.
        minMaxJTable.setModel(tableModel);
        // Makes the JTable stop an open cell edit when focus leaves the table, so a value still
        // being typed reaches the model before OK's applyChanges reads the arrays.
        minMaxJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        excelAdapter = new ExcelAdapter(minMaxJTable);
        // Only the name is seeded here; the ranges come in through the table model.
        nameTF.setText(info.getName());
        this.setLocationRelativeTo(parent);
    }

    @SuppressWarnings("unchecked")
        // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    jPanel1 = new javax.swing.JPanel();
    exportToMasterButton = new javax.swing.JButton();
    importButton = new javax.swing.JButton();
    okButton = new javax.swing.JButton();
    cancelButton = new javax.swing.JButton();
    jPanel2 = new javax.swing.JPanel();
    jLabel1 = new javax.swing.JLabel();
    nameTF = new javax.swing.JTextField();
    jPanel3 = new javax.swing.JPanel();
    jPanel4 = new javax.swing.JPanel();
    jScrollPane1 = new javax.swing.JScrollPane();
    minMaxJTable = new javax.swing.JTable();

    // Closing the dialog from its window frame disposes it without touching dialogResult, so that
    // close counts as CANCEL.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

    exportToMasterButton.setText("Export to Master IO");
    exportToMasterButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        exportToMasterButtonActionPerformed(evt);
      }
    });
    jPanel1.add(exportToMasterButton);

    importButton.setText("Import from Master IO");
    importButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        importButtonActionPerformed(evt);
      }
    });
    jPanel1.add(importButton);

    okButton.setText("OK");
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

    jLabel1.setText("Cluster Name :");

    javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
      jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel2Layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jLabel1)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(nameTF, javax.swing.GroupLayout.DEFAULT_SIZE, 611, Short.MAX_VALUE)
        .addContainerGap())
    );
    jPanel2Layout.setVerticalGroup(
      jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel2Layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(nameTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabel1))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Variable Ranges"));
    jPanel3.setLayout(new java.awt.BorderLayout());

    jPanel4.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
    jPanel3.add(jPanel4, java.awt.BorderLayout.PAGE_END);

    // Empty placeholder model; the constructor swaps in the RangeTableModel.
    minMaxJTable.setModel(new javax.swing.table.DefaultTableModel(
      new Object [][] {

      },
      new String [] {

      }
    ));
    jScrollPane1.setViewportView(minMaxJTable);

    jPanel3.add(jScrollPane1, java.awt.BorderLayout.CENTER);

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(jPanel1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 706, Short.MAX_VALUE)
      .addComponent(jPanel3, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 706, Short.MAX_VALUE)
      .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(18, 18, 18)
        .addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
    );

    // pack runs here so that the constructor's setLocationRelativeTo centers the dialog at its
    // final size.
    pack();
  }// </editor-fold>//GEN-END:initComponents

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // test the cluster name
        if (nameTF.getText().trim().equals("")) {
            javax.swing.JOptionPane.showMessageDialog(this, "Enter a valid cluster name.", "Invalid Name", javax.swing.JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The sanitized form, not the typed text, is what gets compared against existing names and
        // what gets stored.
        String name = TextUtils.ToAlphaNumericAndUnderscore(nameTF.getText());
        for (int i = 0; i < existingClusterNames.length; i++) {
            if (existingClusterNames[i].equals(name)) {
                javax.swing.JOptionPane.showMessageDialog(this, "Cluster Name already in use. Use a different name.", "Invalid Name", javax.swing.JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        try {
            // Runs before setName. If it throws, the cluster keeps its old name, and it keeps its
            // old ranges too, because applyChanges writes nothing until every row passes.
            tableModel.applyChanges();
            clusterInfo.setName(name);
            // Set before dispose, because the caller's blocked setVisible returns on dispose and
            // reads the result straight away.
            dialogResult = OK;
            this.dispose();
        } catch (Exception ex) {
            // For applyChanges failures the message names the problem (no ranges, or min not below
            // max). The dialog stays open so the user can correct it.
            javax.swing.JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_okButtonActionPerformed

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // Leaves dialogResult at CANCEL.
        dispose();
    }//GEN-LAST:event_cancelButtonActionPerformed

    private void importButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_importButtonActionPerformed
        // Offers only the process min and max columns. The selection decides which of the two
        // arrays get overwritten.
        MasterIOColumnSelectionDialog dialog = new MasterIOColumnSelectionDialog(javax.swing.SwingUtilities.getWindowAncestor(this), new int[]{MasterIOList.PROCESS_MIN, MasterIOList.PROCESS_MAX});
        dialog.setVisible(true);
        // Only an explicit CANCEL_OPTION aborts; any other result goes on to the file choice.
        if (dialog.getDialogResult() == javax.swing.JOptionPane.CANCEL_OPTION) {
            return;
        }

        try {
            MasterIOList masterIO = new MasterIOList();
            ExtFileChooser fileChooser = new ExtFileChooser("csv", "CSV");
            // Starts in the model directory; the next line stops the chooser from using a
            // preferences folder instead.
            fileChooser.setCurrentDirectory(PlatformSettings.GetModelDirectory());
            fileChooser.setUsePreferencesDir(false);
            if (fileChooser.showOpenDialog(this) == javax.swing.JFileChooser.CANCEL_OPTION) {
                return;
            }
            // A load failure goes to the outer catch, which logs and reports it; the table is
            // untouched at that point.
            masterIO.load(fileChooser.getSelectedFile());
            int numMasterIORows = masterIO.getNumRows();
            // For each table row, the first Master IO row whose name matches, ignoring case,
            // supplies the values. Rows with no match keep their current min and max. The Use Min
            // and Use Max flags are never changed here.
            for (int i = 0; i < tableModel.variableNames.length; i++) {
                for (int j = 0; j < numMasterIORows; j++) {
                    if (masterIO.getValueAt(j, MasterIOList.NAME).toLowerCase().equals(tableModel.variableNames[i].toLowerCase())) {
                        if (dialog.isColumnSelected(MasterIOList.PROCESS_MIN)) {
                            try {
                                // A blank or non-numeric cell leaves the existing value in place,
                                // so only parseable cells overwrite.
                                tableModel.variableMins[i] = Double.parseDouble(masterIO.getValueAt(j, MasterIOList.PROCESS_MIN));
                            } catch (Exception e) {
                                // ignore blank or non-numeric cells
                            }
                        }
                        if (dialog.isColumnSelected(MasterIOList.PROCESS_MAX)) {
                            try {
                                tableModel.variableMaxs[i] = Double.parseDouble(masterIO.getValueAt(j, MasterIOList.PROCESS_MAX));
                            } catch (Exception e) {
                                // ignore blank or non-numeric cells
                            }
                        }
                        // Stops at the first matching Master IO row, so later rows with the same
                        // name are ignored.
                        break;
                    }
                }
            }
            // The arrays were written directly, bypassing setValueAt, so the table must be told to
            // refresh every row.
            tableModel.fireTableDataChanged();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            javax.swing.JOptionPane.showMessageDialog(this, "Error loading master IO list: " + ex.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_importButtonActionPerformed

    private void exportToMasterButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exportToMasterButtonActionPerformed
        // The same column choice as for import; here it picks which Master IO columns get
        // overwritten.
        MasterIOColumnSelectionDialog dialog = new MasterIOColumnSelectionDialog(javax.swing.SwingUtilities.getWindowAncestor(this), new int[]{MasterIOList.PROCESS_MIN, MasterIOList.PROCESS_MAX});
        dialog.setVisible(true);
        if (dialog.getDialogResult() == javax.swing.JOptionPane.CANCEL_OPTION) {
            return;
        }

        try {
            MasterIOList masterIO = new MasterIOList();
            ExtFileChooser fileChooser = new ExtFileChooser("csv", "CSV");
            fileChooser.setCurrentDirectory(PlatformSettings.GetModelDirectory());
            fileChooser.setUsePreferencesDir(false);
            // The chosen file is read and, at the end, overwritten in place.
            if (fileChooser.showOpenDialog(this) == javax.swing.JFileChooser.CANCEL_OPTION) {
                return;
            }
            masterIO.load(fileChooser.getSelectedFile());
            // colValues below is indexed in step with this array.
            int[] colsToSync = dialog.getColumnsSelected();
            // colValues is parallel to colsToSync. Any selected column other than the min is taken
            // to be the max.
            String[] colValues = new String[colsToSync.length];
            // Every table row is exported, including rows left at 0 and 0 that applyChanges would
            // drop. An unbounded min or max goes out as the -99999 or 99999 the table shows.
            // Example: with only the max column selected, colsToSync has one entry and
            // colValues[0] holds the row's formatted max.
            for (int i = 0; i < tableModel.variableNames.length; i++) {
                for (int j = 0; j < colsToSync.length; j++) {
                    if (colsToSync[j] == MasterIOList.PROCESS_MIN) {
                        colValues[j] = TextUtils.FormatDouble(tableModel.variableMins[i]);
                    } else {
                        colValues[j] = TextUtils.FormatDouble(tableModel.variableMaxs[i]);
                    }
                }
                masterIO.sync(tableModel.variableNames[i], colsToSync, colValues);
            }
            masterIO.saveAs(fileChooser.getSelectedFile());
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
            javax.swing.JOptionPane.showMessageDialog(this, "Error exporting to master IO list: " + ex.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_exportToMasterButtonActionPerformed
    /**
     * Values returned by getDialogResult.
     */
    public static final int OK = 1;
    public static final int CANCEL = 0;
    /**
     * Starts at CANCEL; only a successful OK changes it to OK.
     */
    private int dialogResult = CANCEL;

    public int getDialogResult() {
        return dialogResult;
    }

    /**
     * Table model with one row per input, held in five parallel arrays indexed by row. As an inner
     * class it reads the enclosing dialog's clusterInfo when it is constructed and writes to it in
     * applyChanges. The number of rows never changes after construction.
     */
    class RangeTableModel extends AbstractTableModel {

        /**
         * A copy of the input list, so its length fixes the row count and later changes to the
         * caller's array don't reach the table.
         */
        String[] variableNames;
        /**
         * A row whose min and max are both 0 means "no range", and applyChanges leaves it out.
         */
        double[] variableMins;
        double[] variableMaxs;
        // control whether repsponse criteria is > or >= to min
        boolean[] useMin;
        // control whether repsponse criteria is < or <= to max
        boolean[] useMax;

        public RangeTableModel(String[] inputNames) {
            // create an array to hold the variable names
            variableNames = Arrays.copyOf(inputNames, inputNames.length);
            variableMins = new double[inputNames.length];
            variableMaxs = new double[inputNames.length];
            useMin = new boolean[inputNames.length];
            useMax = new boolean[inputNames.length];
            // May be null, in which case every row keeps the defaults set below.
            String[] clusterVarNames = clusterInfo.getVariableNames();
            // Counts the cluster variables already matched. Once all are found, later rows skip
            // the inner search.
            int variablesProcessed = 0;
            // copy the ranges that already exist into the variableMin and max array
            for (int i = 0; i < variableNames.length; i++) {
                // Defaults for rows the cluster has no range for: no range and both flags off.
                variableMins[i] = 0;
                variableMaxs[i] = 0;
                useMin[i] = false;
                useMax[i] = false;
                if (clusterVarNames != null && variablesProcessed < clusterVarNames.length) {
                    for (int j = 0; j < clusterVarNames.length; j++) {
                        // Matching trims and ignores case on both sides, and the first match wins.
                        if (variableNames[i].trim().toLowerCase().equals(clusterVarNames[j].trim().toLowerCase())) {
                            variableMins[i] = clusterInfo.getVariableMins(j);
                            // The cluster stores an unbounded min as -Double.MAX_VALUE. The table
                            // shows -99999.0 instead, and applyChanges maps it back: -MAX_VALUE
                            // becomes -99999.0 in the cell, then -MAX_VALUE again on OK.
                            if (variableMins[i] == -Double.MAX_VALUE) {
                                variableMins[i] = -99999.0;
                            }
                            variableMaxs[i] = clusterInfo.getVariableMaxs(j);
                            // The same mapping for an unbounded max, which is shown as 99999.0.
                            if (variableMaxs[i] == Double.MAX_VALUE) {
                                variableMaxs[i] = 99999.0;
                            }
                            useMin[i] = clusterInfo.isUseMin(j);
                            useMax[i] = clusterInfo.isUseMax(j);
                            variablesProcessed++;
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Validates every kept row before writing anything to clusterInfo, so a thrown Exception
         * leaves the cluster unchanged. Kept variables follow the table's row order.
         */
        public void applyChanges() throws Exception {
            ArrayList<String> varNames = new ArrayList<String>();
            ArrayList<Integer> varIndices = new ArrayList<Integer>();
            for (int i = 0; i < variableNames.length; i++) {
                // Keeps a row if either bound is nonzero. For example, min 0 and max 5 is kept,
                // while min 0 and max 0 is dropped.
                if (variableMins[i] != 0.0 || variableMaxs[i] != 0.0) {
                    varNames.add(variableNames[i]);
                    varIndices.add(i);
                }
            }
            // make sure we have at least one input
            if (varNames.size() < 1) {
                throw new Exception("No variable range defined for cluster");
            }
            // copy the mins and maxs to there own array
            double[] varMins = new double[varNames.size()];
            double[] varMaxs = new double[varNames.size()];
            boolean[] varUseMin = new boolean[varNames.size()];
            boolean[] varUseMax = new boolean[varNames.size()];
            for (int i = 0; i < varMins.length; i++) {
                int idx = varIndices.get(i);
                varMins[i] = variableMins[idx];
                // Any min of exactly -99999.0, whether typed or seeded, becomes unbounded; a max
                // of 99999.0 is treated the same way below.
                if (varMins[i] == -99999.0) {
                    varMins[i] = -Double.MAX_VALUE;
                }
                varMaxs[i] = variableMaxs[idx];
                if (varMaxs[i] == 99999.0) {
                    varMaxs[i] = Double.MAX_VALUE;
                }
                // Checked after the mapping, so a range of -99999 to 10 passes as unbounded below
                // 10. Equal bounds, such as 5 and 5, are rejected too.
                if (varMins[i] >= varMaxs[i]) {
                    throw new Exception("For input " + varNames.get(i) + " min is greater or equal to max.");
                }
                varUseMin[i] = useMin[idx];
                varUseMax[i] = useMax[idx];
            }
            // now store the range data in the clusterInfo structure
            clusterInfo.setVariableNames(varNames.toArray(new String[varNames.size()]));
            clusterInfo.setVariableMins(varMins);
            clusterInfo.setVariableMaxs(varMaxs);
            clusterInfo.setUseMin(varUseMin);
            clusterInfo.setUseMax(varUseMax);
        }

        @Override
        public int getRowCount() {
            return variableNames.length;
        }

        @Override
        public int getColumnCount() {
            // Must match the five cases in getValueAt, getColumnClass and getColumnName.
            return 5;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Numbers and flags are autoboxed to Double and Boolean, matching getColumnClass.
            switch (columnIndex) {
                case 0:
                    return variableNames[rowIndex];
                case 1:
                    return variableMins[rowIndex];
                case 2:
                    return variableMaxs[rowIndex];
                case 3:
                    return useMin[rowIndex];
                case 4:
                    return useMax[rowIndex];
                default:
                    return "?";
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Columns 3 and 4 get Boolean, which gives them checkbox rendering and editing.
            switch (columnIndex) {
                case 0:
                    return String.class;
                case 1:
                case 2:
                    return Double.class;
                default:
                    return Boolean.class;
            }
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return "Input";
                case 1:
                    return "Min";
                case 2:
                    return "Max";
                case 3:
                    return "Use Min";
                case 4:
                    return "Use Max";
                default:
                    return "?";
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Input names are fixed; every other column can be edited.
            return (columnIndex == 0) ? false : true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 1:
                    // Relies on getColumnClass giving Double/Boolean editors, so the cast matches
                    // the editor's value type. A cleared cell gives null and keeps the old value.
                    if (aValue != null) variableMins[rowIndex] = (Double) aValue;
                    break;
                case 2:
                    if (aValue != null) variableMaxs[rowIndex] = (Double) aValue;
                    break;
                case 3:
                    // The Boolean column's editor supplies a Boolean here.
                    useMin[rowIndex] = (Boolean) aValue;
                    break;
                case 4:
                    useMax[rowIndex] = (Boolean) aValue;
                    break;
            }
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton exportToMasterButton;
    private javax.swing.JButton importButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable minMaxJTable;
    private javax.swing.JTextField nameTF;
    private javax.swing.JButton okButton;
    // End of variables declaration//GEN-END:variables
}
