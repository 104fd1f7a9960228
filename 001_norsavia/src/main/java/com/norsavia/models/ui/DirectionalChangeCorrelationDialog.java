/*
 * Lets the user pick a CSV data file and a list of dead band percents, runs the directional change
 * correlation for the model on a background thread, and fills a read-only table with the results.
 * The Calculate button parses the dead bands, disables itself and starts a worker that calls
 * calculate. The worker posts showResults back onto the event dispatch thread with either the
 * result matrix or an error message, and showResults re-enables the button. Closing the dialog by
 * either route goes through doClose, which interrupts the worker held in calcThread before
 * disposing.
 */
package com.norsavia.models.ui;

import com.norsavia.models.IModel;
import com.norsavia.models.utils.DirectionalChangeCorrelation;
import com.norsavia.utils.ui.ExtFileChooser;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Computes the directional change correlation of each model output on a data file for the dead
 * bands the user enters, and shows it as a table (one row per output, one column per dead band).
 */
public class DirectionalChangeCorrelationDialog extends JDialog {

    /**
     * Its name titles the dialog and its output names label the result rows.
     */
    private final IModel model;
    /**
     * Worker of the latest run; it stays set after the run ends, and doClose uses it only to
     * interrupt.
     */
    private Thread calcThread;

    public DirectionalChangeCorrelationDialog(Frame parent, IModel model) {
        // Non-modal, so the owner frame stays usable while a calculation runs.
        super(parent, false);
        this.model = model;
        initComponents();
        setTitle(model.getName() + " - " + LocaleData.getMessage("directionalchangecorrelation"));
    }

    /**
     * Parses dead band percents separated by commas, e.g. "2, 4, 6".
     */
    static double[] parseDeadbands(String text) {
        // Splitting on commas with any surrounding spaces turns "2, 4, 6" into three tokens; a
        // trailing comma as in "2,4," adds no token because split drops trailing empty strings.
        String[] tokens = text.trim().split("\\s*,\\s*");
        double[] deadbands = new double[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            // An empty field or a leading comma leaves an empty token, so parseDouble throws
            // NumberFormatException, which the caller turns into an error message.
            deadbands[i] = Double.parseDouble(tokens[i]);
        }
        return deadbands;
    }

    /**
     * The same dead bands are used for every output. Returns DCC % [output][dead band].
     */
    static double[][] calculate(IModel model, String dataFile, double[] deadbands, Thread thread) throws Exception {
        // One row per output; each row gets its own clone of the dead bands, so the rows share no
        // storage.
        double[][] deadbandPercents = new double[model.getNumOutputs()][];
        for (int i = 0; i < deadbandPercents.length; i++) {
            deadbandPercents[i] = deadbands.clone();
        }
        // The thread passed in is the same object doClose interrupts.
        return DirectionalChangeCorrelation.CalculateDCC(model, dataFile, deadbandPercents, thread, ModelEditorLog.getLogger(""));
    }

    private void browseButtonActionPerformed() {
        // Offers files with the csv extension; cancelling the chooser leaves the field unchanged.
        ExtFileChooser chooser = new ExtFileChooser("csv", "CSV");
        chooser.setDialogTitle(LocaleData.getMessage("selectdatafile"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            dataFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    private void calculateButtonActionPerformed() {
        final double[] deadbands;
        try {
            // Parsed on the event thread before any work starts, so bad input shows a dialog and
            // no worker is created.
            deadbands = parseDeadbands(deadbandsTF.getText());
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("invaliddeadbands"),
                    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The path is trimmed but not otherwise checked before the worker starts.
        final String dataFile = dataFileTF.getText().trim();
        // Disabled here and re-enabled only in showResults, so the button starts one run at a
        // time.
        calculateButton.setEnabled(false);
        statusLabel.setText(LocaleData.getMessage("calculatingdcc"));
        calcThread = new Thread(() -> {
            try {
                double[][] dccs = calculate(model, dataFile, deadbands, Thread.currentThread());
                // Swing components may only be touched on the event dispatch thread, so the
                // results are handed over through invokeLater rather than shown from the worker.
                SwingUtilities.invokeLater(() -> showResults(deadbands, dccs, null));
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                // An exception with a null message is shown by its toString, so the status line
                // never reads just "null".
                SwingUtilities.invokeLater(() -> showResults(deadbands, null,
                        ex.getMessage() != null ? ex.getMessage() : ex.toString()));
            }
        });
        calcThread.start();
    }

    private void showResults(double[] deadbands, double[][] dccs, String errMsg) {
        // Re-enabled on both the success and the error path.
        calculateButton.setEnabled(true);
        if (errMsg != null) {
            statusLabel.setText(LocaleData.getMessage("error") + ": " + errMsg);
            return;
        }
        statusLabel.setText(LocaleData.getMessage("dccpercent"));
        // Column 0 holds output names, then one column per dead band; dead band 2 is headed "2.0
        // %" because the double is appended as is.
        String[] columns = new String[deadbands.length + 1];
        columns[0] = LocaleData.getMessage("name");
        for (int j = 0; j < deadbands.length; j++) {
            columns[j + 1] = deadbands[j] + " %";
        }
        // Overridden so result cells cannot be edited.
        DefaultTableModel tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // Rows stop at the first output whose result row is null; outputs after it are not shown.
        for (int i = 0; i < dccs.length && dccs[i] != null; i++) {
            Object[] row = new Object[columns.length];
            row[0] = model.getOutputNames(i);
            for (int j = 0; j < dccs[i].length; j++) {
                // Cell (i, j+1) is the DCC percent of output i at dead band j.
                row[j + 1] = dccs[i][j];
            }
            tableModel.addRow(row);
        }
        resultTable.setModel(tableModel);
    }

    private void doClose() {
        // Null only if no worker was ever started; interrupting a thread that has already finished
        // has no effect.
        if (calcThread != null) {
            calcThread.interrupt();
        }
        dispose();
    }

    private void initComponents() {
        // The close box does not dispose directly; the listener below routes it through doClose so
        // the worker is interrupted there too.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                doClose();
            }
        });
        JLabel dataFileL = new JLabel(LocaleData.getMessage("datafile"));
        dataFileTF = new JTextField(40);
        JButton browseButton = new JButton(LocaleData.getMessage("browse"));
        browseButton.addActionListener(evt -> browseButtonActionPerformed());
        JLabel deadbandsL = new JLabel(LocaleData.getMessage("deadbandpercent"));
        // Default dead bands shown when the dialog opens.
        deadbandsTF = new JTextField("2, 4, 6, 8, 10");
        statusLabel = new JLabel(" ");
        resultTable = new JTable();
        JScrollPane resultSP = new JScrollPane(resultTable);
        calculateButton = new JButton(LocaleData.getMessage("calculate"));
        calculateButton.addActionListener(evt -> calculateButtonActionPerformed());
        JButton closeButton = new JButton(LocaleData.getMessage("close"));
        closeButton.addActionListener(evt -> doClose());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        // Gives Calculate and Close the same size.
        layout.linkSize(calculateButton, closeButton);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(dataFileL).addComponent(deadbandsL))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(dataFileTF).addComponent(deadbandsTF))
                        .addComponent(browseButton))
                .addComponent(statusLabel)
                .addComponent(resultSP, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(calculateButton).addComponent(closeButton)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(dataFileL)
                        .addComponent(dataFileTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(browseButton))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(deadbandsL)
                        .addComponent(deadbandsTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(statusLabel)
                .addComponent(resultSP, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(calculateButton).addComponent(closeButton)));
        pack();
    }

    /**
     * Created in initComponents, which the constructor runs before any handler can use them.
     */
    private JTextField dataFileTF;
    private JTextField deadbandsTF;
    private JLabel statusLabel;
    private JTable resultTable;
    private JButton calculateButton;
}
