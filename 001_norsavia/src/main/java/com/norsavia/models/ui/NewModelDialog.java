/*
 * Collects the input and output variables of a model, each with a minimum and maximum, along with
 * a description and a choice to keep the current limits. The two tables start from the model's
 * current values. They can be refilled from the columns of a CSV file chosen through
 * browseButtonActionPerformed, then edited cell by cell or trimmed with
 * removeButtonActionPerformed. The OK button commits any open cell edit and validates both tables
 * before closing. Each table is backed by an IOTableModel whose parallel name and range lists are
 * what the getters turn into arrays once showDialog returns.
 */
package com.norsavia.models.ui;

import com.norsavia.common.ColumnInfo;
import com.norsavia.common.DoubleRange;
import com.norsavia.models.IModel;
import com.norsavia.utils.file.CsvFileReader;
import com.norsavia.utils.ui.ExcelAdapter;
import com.norsavia.utils.ui.ExtFileChooser;
import com.norsavia.utils.ui.StringSelectionList;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * Modal dialog for the input and output list of a model: the names with their ranges, the data
 * file they were read from, whether the current limits are kept, and the description.
 * showDialog returns 2 (JOptionPane.CANCEL_OPTION) when cancelled.
 */
public class NewModelDialog extends JDialog {

    /**
     * Stays CANCEL_OPTION unless okButtonActionPerformed passes validation, so closing by the
     * window frame or the Cancel button reports cancel.
     */
    private int returnStatus = JOptionPane.CANCEL_OPTION;
    /**
     * Set only after a browse has read ranges for both inputs and outputs without error. A
     * cancelled or failed browse leaves the previous value.
     */
    private File ioFileUsed;
    /**
     * Separate models for the two tables. The public getters read the models' lists directly
     * rather than the JTable views.
     */
    private final IOTableModel inputTableModel = new IOTableModel();
    private final IOTableModel outputTableModel = new IOTableModel();

    /**
     * The dialog starts with the model's current inputs, outputs, limits and description.
     */
    public NewModelDialog(Frame parent, IModel model) {
        // A modal dialog, so the setVisible(true) in showDialog blocks the caller until doClose
        // hides it.
        super(parent, true);
        initComponents();
        // Only input names decide whether the model already has an I/O list. Outputs are loaded on
        // their own check below.
        boolean hasIO = model.getInputNames() != null && model.getInputNames().length > 0;
        setTitle(LocaleData.getMessage(hasIO ? "reconfigureiolist" : "newmodel"));
        if (hasIO) {
            // The name, min and max arrays are read index by index, so the min and max arrays must
            // be at least as long as the names.
            inputTableModel.setRows(model.getInputNames(), model.getInputMins(), model.getInputMaxs());
        }
        if (model.getOutputNames() != null && model.getOutputNames().length > 0) {
            outputTableModel.setRows(model.getOutputNames(), model.getOutputMins(), model.getOutputMaxs());
        }
        // Limits can only be kept when the model already has some.
        preserveLimitsCB.setEnabled(hasIO);
        // A null description becomes an empty text area, so getDescription never returns null for
        // it.
        descriptionTA.setText(model.getDescription() == null ? "" : model.getDescription());
        pack();
    }

    /**
     * Shows the dialog and blocks until it is closed. Returns JOptionPane.OK_OPTION or
     * JOptionPane.CANCEL_OPTION (2).
     */
    public int showDialog() {
        // Returns only after doClose has set returnStatus and hidden the dialog.
        setVisible(true);
        return returnStatus;
    }

    public String[] getInputNames() {
        // The list is copied into a new array, so later edits to the table do not change an array
        // already returned.
        return inputTableModel.names.toArray(new String[0]);
    }

    public String[] getOutputNames() {
        return outputTableModel.names.toArray(new String[0]);
    }

    public DoubleRange[] getInputRanges() {
        return inputTableModel.ranges.toArray(new DoubleRange[0]);
    }

    public DoubleRange[] getOutputRanges() {
        return outputTableModel.ranges.toArray(new DoubleRange[0]);
    }

    /**
     * The data file the inputs and outputs were read from, or null when none was read.
     */
    public File getIOFileUsed() {
        return ioFileUsed;
    }

    public boolean isPreserveLimits() {
        // A checkbox left disabled by the constructor reports false even if it is somehow
        // selected.
        return preserveLimitsCB.isEnabled() && preserveLimitsCB.isSelected();
    }

    public String getDescription() {
        return descriptionTA.getText();
    }

    /**
     * Reads the range of each named column from a CSV data file; a column without numeric values
     * is an error.
     */
    static DoubleRange[] readRanges(File dataFile, String[] names) throws Exception {
        // The ColumnInfo array is indexed like names, so infos[i] must describe names[i].
        ColumnInfo[] infos = CsvFileReader.GetColumnInfos(dataFile, names);
        DoubleRange[] ranges = new DoubleRange[names.length];
        for (int i = 0; i < names.length; i++) {
            // A min still at Double.MAX_VALUE or a max still at -Double.MAX_VALUE is taken to mean
            // no numeric value was found in that column. The whole read then fails, naming the
            // column.
            if (infos[i].getMin() == Double.MAX_VALUE || infos[i].getMax() == -Double.MAX_VALUE) {
                throw new Exception(LocaleData.getMessage("nonumericvalues") + " " + names[i]);
            }
            ranges[i] = new DoubleRange(infos[i].getMin(), infos[i].getMax());
        }
        return ranges;
    }

    /**
     * Lets the user pick the inputs and then the outputs among the columns of a CSV file, and
     * fills both tables with the ranges found in the file.
     */
    private void browseButtonActionPerformed() {
        ExtFileChooser chooser = new ExtFileChooser("csv", "CSV");
        chooser.setDialogTitle(LocaleData.getMessage("selectdatafile"));
        // Cancelling the file chooser leaves the tables, ioFileUsed and the file field as they
        // were.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        try {
            String[] columns;
            // Only the header is needed here. The reader is closed by try-with-resources before
            // readRanges reads the file again through its File.
            try (CsvFileReader reader = new CsvFileReader(file.getAbsolutePath())) {
                columns = reader.readHeader().getColumnNames();
            }
            StringSelectionList inputList = new StringSelectionList(columns);
            if (JOptionPane.showConfirmDialog(this, inputList, LocaleData.getMessage("selectinputs"),
                    JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                return;
            }
            String[] inputs = inputList.getSelectedList();
            ArrayList<String> rest = new ArrayList<>(Arrays.asList(columns));
            // Columns chosen as inputs are not offered as outputs, so no column can be both. For
            // example, columns [a, b, c] with input [a] offer [b, c].
            rest.removeAll(Arrays.asList(inputs));
            StringSelectionList outputList = new StringSelectionList(rest.toArray(new String[0]));
            if (JOptionPane.showConfirmDialog(this, outputList, LocaleData.getMessage("selectoutputs"),
                    JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                return;
            }
            String[] outputs = outputList.getSelectedList();
            // Both range sets are read before either table is touched, so a column without numbers
            // leaves both tables unchanged.
            DoubleRange[] inputRanges = readRanges(file, inputs);
            DoubleRange[] outputRanges = readRanges(file, outputs);
            inputTableModel.setRows(inputs, DoubleRange.getMins(inputRanges), DoubleRange.getMaxs(inputRanges));
            outputTableModel.setRows(outputs, DoubleRange.getMins(outputRanges), DoubleRange.getMaxs(outputRanges));
            ioFileUsed = file;
            dataFileTF.setText(file.getAbsolutePath());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("error") + ": " + ex.getMessage(),
                    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        }
    }

    private void removeButtonActionPerformed() {
        // getSelectedRows gives indices in ascending order, which removeRows walks backwards.
        // Selected rows in both tables are removed with one click.
        inputTableModel.removeRows(inputTable.getSelectedRows());
        outputTableModel.removeRows(outputTable.getSelectedRows());
    }

    /**
     * Closes with OK only when there is at least one input and one output, every name is filled
     * in and every minimum is below its maximum.
     */
    private void okButtonActionPerformed() {
        // A cell still being edited has not reached the model yet. Stopping the edit first makes
        // validation see the typed value.
        if (inputTable.isEditing()) {
            inputTable.getCellEditor().stopCellEditing();
        }
        if (outputTable.isEditing()) {
            outputTable.getCellEditor().stopCellEditing();
        }
        String error = null;
        // An empty input or output list is checked before row contents, so its message takes
        // precedence.
        if (inputTableModel.names.isEmpty() || outputTableModel.names.isEmpty()) {
            error = LocaleData.getMessage("needinputsandoutputs");
        } else {
            // Inputs are validated first, and only the first problem found is reported.
            error = inputTableModel.validateRows();
            if (error == null) {
                error = outputTableModel.validateRows();
            }
        }
        if (error != null) {
            JOptionPane.showMessageDialog(this, error, LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        doClose(JOptionPane.OK_OPTION);
    }

    private void doClose(int retStatus) {
        // The status is stored before hiding, because hiding unblocks showDialog, which then
        // returns returnStatus.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    private void initComponents() {
        JLabel dataFileL = new JLabel(LocaleData.getMessage("datafile"));
        dataFileTF = new JTextField(40);
        dataFileTF.setEditable(false);
        JButton browseButton = new JButton(LocaleData.getMessage("browse"));
        browseButton.addActionListener(evt -> browseButtonActionPerformed());

        inputTable = new JTable(inputTableModel);
        outputTable = new JTable(outputTableModel);
        // Swing's terminateEditOnFocusLost property ends a cell edit when focus leaves the table,
        // for example when a button is clicked.
        inputTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        outputTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        new ExcelAdapter(inputTable);
        new ExcelAdapter(outputTable);
        JScrollPane inputSP = new JScrollPane(inputTable);
        inputSP.setBorder(BorderFactory.createTitledBorder(LocaleData.getMessage("inputs")));
        JScrollPane outputSP = new JScrollPane(outputTable);
        outputSP.setBorder(BorderFactory.createTitledBorder(LocaleData.getMessage("outputs")));

        JButton removeButton = new JButton(LocaleData.getMessage("removeselected"));
        removeButton.addActionListener(evt -> removeButtonActionPerformed());
        preserveLimitsCB = new JCheckBox(LocaleData.getMessage("preservelimits"));

        JLabel descriptionL = new JLabel(LocaleData.getMessage("description"));
        descriptionTA = new JTextArea(3, 40);
        descriptionTA.setLineWrap(true);
        descriptionTA.setWrapStyleWord(true);
        JScrollPane descriptionSP = new JScrollPane(descriptionTA);

        JButton okButton = new JButton(LocaleData.getMessage("ok"));
        okButton.addActionListener(evt -> okButtonActionPerformed());
        JButton cancelButton = new JButton(LocaleData.getMessage("cancel"));
        cancelButton.addActionListener(evt -> doClose(JOptionPane.CANCEL_OPTION));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                doClose(JOptionPane.CANCEL_OPTION);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        // linkSize gives OK and Cancel the same size.
        layout.linkSize(okButton, cancelButton);
        // The two table panes sit side by side, each preferring 330 pixels of width and able to
        // grow.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(dataFileL).addComponent(dataFileTF).addComponent(browseButton))
                .addGroup(layout.createSequentialGroup()
                        .addComponent(inputSP, GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)
                        .addComponent(outputSP, GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE))
                .addGroup(layout.createSequentialGroup()
                        .addComponent(removeButton).addComponent(preserveLimitsCB))
                .addComponent(descriptionL)
                .addComponent(descriptionSP)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(okButton).addComponent(cancelButton)));
        // Rows run top to bottom: file, tables (260 pixels preferred height), remove and preserve
        // controls, description, then the buttons.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(dataFileL)
                        .addComponent(dataFileTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(browseButton))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(inputSP, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
                        .addComponent(outputSP, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(removeButton).addComponent(preserveLimitsCB))
                .addComponent(descriptionL)
                .addComponent(descriptionSP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(okButton).addComponent(cancelButton)));
    }

    /**
     * Name, min and max of each variable; every cell is editable.
     */
    static class IOTableModel extends AbstractTableModel {

        /**
         * names and ranges are parallel lists. Index i in both describes the same variable, so
         * every add, set and remove must touch both.
         */
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<DoubleRange> ranges = new ArrayList<>();

        /**
         * Replaces all rows. mins and maxs are read at each index of newNames, so they must be at
         * least as long as it.
         */
        void setRows(String[] newNames, double[] mins, double[] maxs) {
            names.clear();
            ranges.clear();
            for (int i = 0; i < newNames.length; i++) {
                names.add(newNames[i]);
                ranges.add(new DoubleRange(mins[i], maxs[i]));
            }
            fireTableDataChanged();
        }

        void removeRows(int[] rows) {
            // Removing from the highest index down keeps the lower indices still to be removed
            // valid. Removing [1, 3] ascending would shift old row 3 to 2 and remove the wrong
            // one.
            for (int i = rows.length - 1; i >= 0; i--) {
                names.remove(rows[i]);
                ranges.remove(rows[i]);
            }
            fireTableDataChanged();
        }

        /**
         * Returns the first problem found, or null when every row is valid.
         */
        String validateRows() {
            // Returns at the first bad row, so only one message is shown even when several rows
            // are invalid.
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i) == null || names.get(i).trim().isEmpty()) {
                    return LocaleData.getMessage("entervalidname");
                }
                // The negated less-than also rejects equal bounds and NaN. Min 5 with max 5 fails,
                // as does any NaN bound, since every comparison with NaN is false.
                if (!(ranges.get(i).getMin() < ranges.get(i).getMax())) {
                    return LocaleData.getMessage("minmustbelessthanmax") + ": " + names.get(i);
                }
            }
            return null;
        }

        @Override
        public int getRowCount() {
            return names.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            // Column 0 is the name, 1 the min, 2 the max. getValueAt and setValueAt use the same
            // mapping.
            return LocaleData.getMessage(column == 0 ? "name" : column == 1 ? "min" : "max");
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Declaring Double lets JTable use its numeric renderer and editor for the min and max
            // columns.
            return column == 0 ? String.class : Double.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            if (column == 0) {
                return names.get(row);
            }
            return column == 1 ? ranges.get(row).getMin() : ranges.get(row).getMax();
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            try {
                if (column == 0) {
                    // Names are stored trimmed, but an all-blank name is only rejected later by
                    // validateRows.
                    names.set(row, value.toString().trim());
                } else {
                    // A Number comes from the table's numeric editor. Any other value is parsed
                    // from its string, and a failed parse throws NumberFormatException, which is
                    // caught below.
                    double v = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
                    DoubleRange old = ranges.get(row);
                    // Ranges are rebuilt rather than changed, keeping the other bound. Setting
                    // column 1 to 8 on a range of 0 to 10 gives 8 to 10. A min above the max is
                    // accepted here and only caught by validateRows.
                    ranges.set(row, column == 1 ? new DoubleRange(v, old.getMax()) : new DoubleRange(old.getMin(), v));
                }
                // Fires only after a successful update. The catch skips it, so a rejected paste
                // repaints nothing.
                fireTableCellUpdated(row, column);
            } catch (NumberFormatException ex) {
                // a pasted cell that is not a number leaves the value as it was
            }
        }
    }

    private JTextField dataFileTF;
    private JTable inputTable;
    private JTable outputTable;
    private JCheckBox preserveLimitsCB;
    private JTextArea descriptionTA;
}
