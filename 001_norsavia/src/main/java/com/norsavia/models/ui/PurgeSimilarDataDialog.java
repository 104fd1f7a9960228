/*
 * Makes a reduced copy of a CSV data file using the selected model's input columns. The user picks
 * an input file and an output file (by default the input name with a prefix, in the same folder)
 * and a percent from 0 to 100. purgeButtonActionPerformed checks the two paths and calls
 * purgeFile. purgeFile gets one keep-or-drop flag per data row from PurgeSimilarData.purgeData,
 * then copies the header and the kept lines verbatim. The counts it returns fill the result label.
 * The dialog stays open for further runs until closed.
 */
package com.norsavia.models.ui;

import com.norsavia.models.IModel;
import com.norsavia.models.utils.PurgeSimilarData;
import com.norsavia.utils.file.CsvFileReader;
import com.norsavia.utils.ui.ExtFileChooser;

import java.awt.Cursor;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/**
 * Removes rows of a data file whose inputs are within a percent of a later kept row (percent of
 * each input's model range), and writes the kept rows to a new file.
 */
public class PurgeSimilarDataDialog extends JDialog {

    /**
     * Prepended to the input file name to suggest the output file.
     */
    private static final String PURGED_FILE_PREFIX = "cleaned_";

    /**
     * Supplies the input column names and the min and max ranges passed to purgeData, and the name
     * used in the title.
     */
    private final IModel model;

    public PurgeSimilarDataDialog(Frame parent, IModel model) {
        super(parent, true);
        this.model = model;
        initComponents();
        setTitle(model.getName() + " - " + LocaleData.getMessage("purgedata"));
    }

    /**
     * Writes the header and the rows that PurgeSimilarData keeps, compared on the model inputs,
     * from inFile to outFile. Returns the number of data rows read and the number kept.
     */
    static int[] purgeFile(IModel model, File inFile, File outFile, int percent) throws Exception {
        // Only the model's input columns are loaded, so rows are compared on inputs alone. Output
        // columns are still copied, because whole lines are written.
        double[][] dataSet = CsvFileReader.loadDataSet(inFile, model.getInputNames(), true);
        // purged[i] true means data row i is left out of the output file.
        boolean[] purged = PurgeSimilarData.purgeData(dataSet, model.getInputMins(), model.getInputMaxs(), percent);
        int kept = 0;
        // Row i of the data set is the i-th non-blank data line after the header (the reader skips blank lines).
        try (BufferedReader reader = new BufferedReader(new FileReader(inFile));
                BufferedWriter writer = new BufferedWriter(new FileWriter(outFile))) {
            // The first line is taken as the header and copied unchanged.
            String line = reader.readLine();
            writer.write(line);
            writer.newLine();
            int idx = 0;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // Lines are matched to flags by counting non-blank lines. Lines beyond
                // purged.length are not written.
                if (idx < purged.length && !purged[idx]) {
                    writer.write(line);
                    writer.newLine();
                    kept++;
                }
                idx++;
            }
        }
        // Returns {rows read, rows kept}. For 10 rows with 3 flagged it returns {10, 7}, and the
        // caller shows 10 − 7 = 3 removed.
        return new int[]{purged.length, kept};
    }

    private void browseButtonActionPerformed() {
        ExtFileChooser chooser = new ExtFileChooser("csv", "CSV");
        chooser.setDialogTitle(LocaleData.getMessage("selectdatafile"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        dataFileTF.setText(file.getAbsolutePath());
        // Suggests the output next to the input. For example, data.csv gives cleaned_data.csv in
        // the same folder, which the user may still change.
        outFileTF.setText(new File(file.getParentFile(), PURGED_FILE_PREFIX + file.getName()).getAbsolutePath());
    }

    private void outBrowseButtonActionPerformed() {
        ExtFileChooser chooser = new ExtFileChooser("csv", "CSV");
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        outFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
    }

    private void purgeButtonActionPerformed() {
        File inFile = new File(dataFileTF.getText().trim());
        File outFile = new File(outFileTF.getText().trim());
        // The input path must name an existing regular file, not a folder or a missing path.
        if (!inFile.isFile()) {
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("selectdatafile"),
                    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The output must be given and must differ from the input, since FileWriter would empty
        // the input file while it is still being read.
        if (outFileTF.getText().trim().isEmpty() || outFile.getAbsoluteFile().equals(inFile.getAbsoluteFile())) {
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("selectotheroutputfile"),
                    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The purge runs on the event thread, so the wait cursor is shown until the finally block
        // restores it.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // SpinnerNumberModel built from int values holds an Integer, so the cast matches.
            int[] counts = purgeFile(model, inFile, outFile, (Integer) percentSpinner.getValue());
            // The purgeresult message is formatted with rows read, rows kept and rows removed, in
            // that order.
            resultLabel.setText(String.format(LocaleData.getMessage("purgeresult"), counts[0], counts[1], counts[0] - counts[1]));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("error") + ": " + ex.getMessage(),
                    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    private void initComponents() {
        // Closing the window disposes the dialog, and no result is returned to the caller.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JLabel dataFileL = new JLabel(LocaleData.getMessage("datafile"));
        dataFileTF = new JTextField(40);
        JButton browseButton = new JButton(LocaleData.getMessage("browse"));
        browseButton.addActionListener(evt -> browseButtonActionPerformed());
        JLabel outFileL = new JLabel(LocaleData.getMessage("outputfile"));
        outFileTF = new JTextField(40);
        JButton outBrowseButton = new JButton(LocaleData.getMessage("browse"));
        outBrowseButton.addActionListener(evt -> outBrowseButtonActionPerformed());
        JLabel percentL = new JLabel(LocaleData.getMessage("purgepercent"));
        // The percent starts at 5 and is limited to 0 through 100 in steps of 1.
        percentSpinner = new JSpinner(new SpinnerNumberModel(5, 0, 100, 1));
        resultLabel = new JLabel(" ");
        JButton purgeButton = new JButton(LocaleData.getMessage("purgedata"));
        purgeButton.addActionListener(evt -> purgeButtonActionPerformed());
        JButton closeButton = new JButton(LocaleData.getMessage("close"));
        // Close just disposes. Any file already written by a purge stays on disk.
        closeButton.addActionListener(evt -> dispose());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(dataFileL).addComponent(outFileL).addComponent(percentL))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(dataFileTF).addComponent(outFileTF)
                                .addComponent(percentSpinner, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(browseButton).addComponent(outBrowseButton)))
                .addComponent(resultLabel)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(purgeButton).addComponent(closeButton)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(dataFileL)
                        .addComponent(dataFileTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(browseButton))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(outFileL)
                        .addComponent(outFileTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(outBrowseButton))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(percentL)
                        .addComponent(percentSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(resultLabel)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(purgeButton).addComponent(closeButton)));
        pack();
    }

    private JTextField dataFileTF;
    private JTextField outFileTF;
    private JSpinner percentSpinner;
    private JLabel resultLabel;
}
