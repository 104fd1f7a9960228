/*
 * Displays the outcome of a genetic trainer run in a window that loads a result set from
 * Result.bin in the trainer folder. On open it retries the load once, and it then polls every ten
 * seconds until the window is disposed. The frame's result field is the shared state: every table
 * model reads its rows straight from result.getResultItems(), so row i on each tab is the same
 * item, and a reload swaps the whole object before the tables and charts are redrawn. Buttons
 * inside table cells route back to actionPerformed, which takes the event ID as the row and uses
 * the button's action code to save a model, list its inputs, or open the prediction and DCC
 * dialogs. Several option tables pass each column's share of the top results to a
 * GeneTableCellRenderer.
 */
package com.norsavia.models.genetictrainer.ui;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.ModelFile;
import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.models.genetictrainer.GeneticTrainerResultSet;
import com.norsavia.models.genetictrainer.TrainerResultItem;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.ui.ActualVsPredictedDialog;
import com.norsavia.models.ui.DCCPlotDialog;
import com.norsavia.models.ui.LoadingModelProgressBar;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.ui.AppenderTextPane;
import com.norsavia.utils.ui.ButtonTableCellEditor;
import com.norsavia.utils.ui.ButtonTableCellRenderer;
import com.norsavia.utils.ui.GFrame;
import com.norsavia.utils.ui.GeneTableCellRenderer;
import com.norsavia.utils.ui.GuiUtilities;
import com.norsavia.utils.ui.HeaderRenderer;
import com.norsavia.utils.ui.TableUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.util.ShapeUtils;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Form that displays results of a genetic trainer run
 * 
 */
public class GeneticTrainerResultFrame extends GFrame implements ActionListener, ChangeListener {

    /** loaded results */
    GeneticTrainerResultSet result = null;
    /**
     * Folder holding Result.bin and the model files. Its bare name is the key passed to
     * GeneticTrainerConfig.load, and every result item is given this folder so that loadModel can
     * find its files.
     */
    File trainerFolder;
    /**
     * Swing timer that calls refreshResult every 10000 ms. It is started last in the constructor
     * and stopped in dispose, so a closed window stops reading the result file.
     */
    Timer refreshTimer;
    /**
     * Configuration loaded by folder name. The table model constructors read inputs, option flags
     * and the top-result count from it, so it must be set before any of them is built.
     */
    GeneticTrainerConfig config;
    /**
     * Inline button editors in a fixed order: Actual/Pred, DCC, Inputs, Save. This order sets the
     * last four Top Models columns. Index 2 is reused for the gene table's Inputs column and index
     * 3 for the summary table's Save column, and actionPerformed matches on their action codes.
     */
    ButtonTableCellEditor[] tableButtons;
    private JPanel actFuncsTab;
    private JTable actFuncsTable;
    private JPanel bestFitnessGraphPanel;
    private JPanel bestFitnessGraphical;
    private JPanel diversityTab;

    private ButtonGroup genesDisplayButtons;
    private JRadioButton genesDisplayCompact;
    private JRadioButton genesDisplayFit;
    private JLabel genesDisplayLabel;
    private JRadioButton genesDisplayStandard;
    private JTable genesTable;
    private JButton helpButton;
    private JPanel hiddenLayersTab;
    private JTable hiddenLayersTable;
    private JPanel hyperParametersTab;
    private JTable hyperparametersTable;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;

    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JScrollPane jScrollPane6;
    private JScrollPane jScrollPane7;
    private JPanel modelsTested;
    /**
     * Read-only text field that shows result.getModelsTested() after each table refresh.
     */
    private JTextField modelsTestedLabel;
    private JTable netTypeTable;
    private JPanel networkInfo;
    private JTabbedPane networkInfoPane;
    private JPanel networkSummaryTab;
    private JPanel networkTypeTab;
    private JPanel normalizationTab;
    private JTable normalizationTable;
    private JTable summaryTable;
    /**
     * Top-level tabs in the order initComponents adds them: Best Fitness 0, Population Diversity
     * 1, Top Models 2, Gene Selection 3, Network Info 4. stateChanged depends on index 3.
     */
    private JTabbedPane tabbedPane;
    private JPanel topModelInputs;
    private JScrollPane topModelsInfo;
    private JTable topModelsTable;


    /**
     * Creates new form GeneticTrainerResultFrame
     * @param trainerFolder location of result file
     */
    public GeneticTrainerResultFrame(File trainerFolder)
            throws InvalidArgumentException {
        // The order of steps matters. Components must exist before they are configured, and config
        // must load before the table models read it. result must be loaded before any model is
        // attached, because row counts come from it. tableButtons must be created before
        // TopModelsTableModel sizes its columns from tableButtons.length. The constructor throws
        // InvalidArgumentException when no readable result exists after the retry.
        this.trainerFolder = trainerFolder;
        

        // Builds every Swing component with placeholder four-column table models, which the code
        // below replaces with the real ones.
        initComponents();

        // The configuration is looked up by the folder's bare name, not by its full path.
        config = GeneticTrainerConfig.load(trainerFolder.getName());

        // Replaces the fixed title set in initComponents with the config name and the localized
        // results message.
        setTitle(config.getName() + " - " + LocaleData.getMessage("results"));


        // Load results file
        result = loadResults();

        // loadResults returns null on any failure, so one more attempt follows a 500 ms pause.
        if (result == null) {

            // Try again after .5 seconds
            try {
                // An interrupted sleep is ignored, and the second load still runs.
                Thread.sleep(500);
            } catch (Exception ex) {
            }

            result = loadResults();
        }

        // After two failed loads there is nothing to show, so construction stops with an exception
        // instead of building empty tables.
        if (result == null) {
            throw new InvalidArgumentException("No results found");
        }

        // Each result item read from file is given this trainer folder, here and in refreshResult,
        // so that later loadModel calls find the model files.
        result.getResultItems().forEach((item) -> {
            item.setTrainerFolder(trainerFolder);
        });


        // One centered renderer instance is shared by the top models, summary and hyperparameters
        // tables.
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(JLabel.CENTER);

        // Create table inline buttons
        tableButtons = new ButtonTableCellEditor[] { new ButtonTableCellEditor(this, "Actual/Pred"),
            new ButtonTableCellEditor(this, "DCC"), new ButtonTableCellEditor(this, "Inputs"),
            new ButtonTableCellEditor(this, "Save") };

        // Set up top models table
        topModelsTable.setModel(new TopModelsTableModel(result.getConfig().getDccFitnessDeadBands()));
        topModelsTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(topModelsTable));
        // TopModelsTableModel reports String for every column, so registering the centered
        // renderer for column 0's class applies it to every cell. The button columns override it
        // in the loop below.
        topModelsTable.setDefaultRenderer(topModelsTable.getColumnClass(0), centerRenderer);

        // Button columns start after Rank, Fitness, Train Error, Test Error, Weighted DCC and one
        // column per dead band, that is at index 5 + deadBands.length. With three dead bands the
        // four buttons land in columns 8 to 11, which matches the names set in
        // TopModelsTableModel.
        for (int i = 0; i < tableButtons.length; i++) {
            topModelsTable.getColumnModel().getColumn(4 + result.getConfig().getDccFitnessDeadBands().length + 1 + i)
                    .setCellEditor(tableButtons[i]);
            topModelsTable.getColumnModel().getColumn(4 + result.getConfig().getDccFitnessDeadBands().length + 1 + i)
                    .setCellRenderer(new ButtonTableCellRenderer());
        }

        // Column 4 is Weighted DCC. Column 6 is the second dead-band column when there are at
        // least two dead bands, and otherwise a button column.
        topModelsTable.getColumnModel().getColumn(4).setPreferredWidth(100);
        topModelsTable.getColumnModel().getColumn(6).setPreferredWidth(90);

        // Configure gene selections table
        GeneInputsTableModel genesTableModel = new GeneInputsTableModel();
        genesTable.setModel(genesTableModel);
        genesTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(genesTable));
        // GeneInputsTableModel keeps AbstractTableModel's Object column class, so this makes the
        // gene renderer the default for every column. Column 1 then gets its own button renderer
        // below.
        genesTable.setDefaultRenderer(genesTable.getColumnClass(0), genesTableModel.getRenderer());
        // Column 1 reuses the Inputs editor, so clicks here reach actionPerformed with the same
        // action code as the Top Models Inputs button.
        genesTable.getColumnModel().getColumn(1).setCellEditor(tableButtons[2]);
        genesTable.getColumnModel().getColumn(1).setCellRenderer(new ButtonTableCellRenderer());
        genesTable.getColumnModel().getColumn(1).setPreferredWidth(110);

        // Configure network info table
        summaryTable.setModel(new SummaryTableModel());
        summaryTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(summaryTable));
        summaryTable.setDefaultRenderer(summaryTable.getColumnClass(0), centerRenderer);

        // Column 9 is SummaryTableModel's Save column, and it shares the Save editor with the Top
        // Models table.
        summaryTable.getColumnModel().getColumn(9).setCellEditor(tableButtons[3]);
        summaryTable.getColumnModel().getColumn(9).setCellRenderer(new ButtonTableCellRenderer());
        summaryTable.getColumnModel().getColumn(2).setPreferredWidth(100);
        summaryTable.getColumnModel().getColumn(8).setPreferredWidth(100);
        // Makes the header 40 pixels tall while keeping its preferred width, so the two-line HTML
        // column titles fit.
        summaryTable.getTableHeader()
                .setPreferredSize(new Dimension(summaryTable.getTableHeader().getPreferredSize().width, 40));

        // Configure network type table
        NetTypeTableModel netTypeTableModel = new NetTypeTableModel();
        netTypeTable.setModel(netTypeTableModel);
        netTypeTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(netTypeTable));
        // NetTypeTableModel reports String for every column, so its renderer becomes the default
        // for all cells. The same renderer object later receives the per-column active levels when
        // the model fires data changes.
        netTypeTable.setDefaultRenderer(netTypeTable.getColumnClass(0), netTypeTableModel.getRenderer());
        netTypeTable.setIntercellSpacing(new Dimension(1, 1));
        netTypeTable.getTableHeader()
                .setPreferredSize(new Dimension(netTypeTable.getTableHeader().getPreferredSize().width, 40));

        // Configure hidden layer table
        HiddenLayersTableModel hlTableModel = new HiddenLayersTableModel();
        hiddenLayersTable.setModel(hlTableModel);
        hiddenLayersTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(hiddenLayersTable));
        // HiddenLayersTableModel does not override getColumnClass, so column 0's class is Object
        // and the gene renderer covers every column.
        hiddenLayersTable.setDefaultRenderer(hiddenLayersTable.getColumnClass(0), hlTableModel.getRenderer());
        hiddenLayersTable.setIntercellSpacing(new Dimension(1, 1));

        // Configure normalization table
        NormalizationTableModel normTableModel = new NormalizationTableModel();
        normalizationTable.setModel(normTableModel);
        normalizationTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(normalizationTable));
        normalizationTable.setDefaultRenderer(actFuncsTable.getColumnClass(0), normTableModel.getRenderer());
        normalizationTable.setIntercellSpacing(new Dimension(1, 1));
        // 60 pixels leaves room for the third (Disabled) line that the normalization model may
        // append to a title.
        normalizationTable.getTableHeader()
                .setPreferredSize(new Dimension(normalizationTable.getTableHeader().getPreferredSize().width, 60));

        // Configure act functions table table
        ActFuncsTableModel afTableModel = new ActFuncsTableModel();
        actFuncsTable.setModel(afTableModel);
        actFuncsTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(actFuncsTable));
        // ActFuncsTableModel also keeps the Object column class, so the gene renderer becomes the
        // default for all 13 columns.
        actFuncsTable.setDefaultRenderer(actFuncsTable.getColumnClass(0), afTableModel.getRenderer());
        actFuncsTable.setIntercellSpacing(new Dimension(1, 1));
        // 70 pixels leaves room for the optional third title line that the activation model may
        // append.
        actFuncsTable.getTableHeader()
                .setPreferredSize(new Dimension(actFuncsTable.getTableHeader().getPreferredSize().width, 70));

        // Configure hyper parameters table
        hyperparametersTable.setModel(new HyperparametersTableModel());
        hyperparametersTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(hyperparametersTable));
        hyperparametersTable.setDefaultRenderer(hyperparametersTable.getColumnClass(0), centerRenderer);

        // The first display pass runs only after every table has its real model, because
        // refreshTables casts each table's model to its specific class.
        updateResultsDisplay();

        // Applies the column widths of the preselected Fit option to the gene columns.
        setGenesDisplay();

        // The gene display controls start hidden because the window opens on tab 0. stateChanged
        // shows them only on the Gene Selection tab.
        setGenesDisplay(false);

        // From here on, each tab switch shows or hides the gene display controls.
        tabbedPane.addChangeListener(this);

        // Check for new results every 10s
        refreshTimer = new Timer(10000, (ActionEvent evt) -> {
            // A javax.swing.Timer fires on the event dispatch thread, so refreshResult can update
            // tables and charts directly.
            refreshResult();
        });

        
        // A failure to load an icon is only logged, and the frame still opens without these icons.
        try {
            ArrayList<Image> frameIcons = new ArrayList<>();
            frameIcons.add(ImageIO
                    .read(this.getClass().getResource("/com/norsavia/models/ui/griffin-mdl16.png")));
            frameIcons.add(ImageIO
                    .read(this.getClass().getResource("/com/norsavia/models/ui/griffin-mdl24.png")));
            frameIcons.add(ImageIO
                    .read(this.getClass().getResource("/com/norsavia/models/ui/griffin-mdl32.png")));
            frameIcons.add(ImageIO
                    .read(this.getClass().getResource("/com/norsavia/models/ui/griffin-mdl48.png")));

            setIconImages(frameIcons);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }

        // The timer starts only after the first display pass, so the first poll compares against a
        // fully built display.
        refreshTimer.start();
        
        pack();
    }


    /**
     * Shows or hides the label and the three gene display radio buttons together. It does not
     * change any column width.
     */
    private void setGenesDisplay(boolean val) {
        genesDisplayLabel.setVisible(val);
        genesDisplayStandard.setVisible(val);
        genesDisplayFit.setVisible(val);
        genesDisplayCompact.setVisible(val);
    }


    /**
     * Updates display with results loaded from file
     */
    private void updateResultsDisplay() {

        // Tables are refreshed first, then the three chart methods rebuild from the current
        // result. Each chart method returns early when result is null.
        refreshTables();

        populateModelChart();

        drawFitnessChart();

        drawDiversityChart();
    }


    /**
     * Render table changes
     */
    private void refreshTables() {

        // Every table model reads its row count from result.getResultItems(), so firing data
        // changed makes each table read the current result object again. The gene, network type,
        // normalization, activation and hidden layer models also recompute their renderer's
        // per-column active levels in their fireTableDataChanged overrides. If any step throws,
        // the exception is logged and the tables after it in this block are skipped.
        try {
            modelsTestedLabel.setText("" + result.getModelsTested());

            ((TopModelsTableModel) topModelsTable.getModel()).fireTableDataChanged();

            ((GeneInputsTableModel) genesTable.getModel()).fireTableDataChanged();

            ((SummaryTableModel) summaryTable.getModel()).fireTableDataChanged();

            ((NetTypeTableModel) netTypeTable.getModel()).fireTableDataChanged();

            ((NormalizationTableModel) normalizationTable.getModel()).fireTableDataChanged();

            ((ActFuncsTableModel) actFuncsTable.getModel()).fireTableDataChanged();

            ((HiddenLayersTableModel) hiddenLayersTable.getModel()).fireTableDataChanged();

            ((HyperparametersTableModel) hyperparametersTable.getModel()).fireTableDataChanged();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }


    /**
     * Clean up refresh timer
     */
    @Override
    public void dispose() {
        // Stopping the timer keeps refreshResult from reloading the file after the window is gone.
        super.dispose();
        refreshTimer.stop();
    }


    /**
     * Check for new results from the training job.
     */
    private void refreshResult() {

        // Called by the timer. A missing or unreadable file yields null and leaves the current
        // display unchanged.
        GeneticTrainerResultSet newResult = loadResults();

        // Only a strictly larger tested-model count counts as new. For example, while 120 models
        // tested are shown, a file reporting 150 replaces the result, and one reporting 120 or 100
        // is ignored. A null current result also blocks the swap.
        boolean haveNewResult = newResult != null && result != null
                && newResult.getModelsTested() > result.getModelsTested();

        if (haveNewResult) {
            result = newResult;
            // Items read from the file need the trainer folder again so that later loadModel calls
            // find their files. sort() then fixes the order that the tables number as rows 1, 2, 3
            // and so on.
            result.getResultItems().forEach((item) -> item.setTrainerFolder(trainerFolder));
            result.sort();

            updateResultsDisplay();
        }
    }


    /**
     * Clears results form.
     */
    public void clearResults() {
        // Replaces the result with a new set built from the current config and redraws every table
        // and chart from it. The next poll swaps in the file's result again if its tested count
        // exceeds the new set's count.
        result = new GeneticTrainerResultSet(config);
        updateResultsDisplay();
    }


    /**
     * Loads results from file
     * @return results object
     */
    private GeneticTrainerResultSet loadResults() {
        // The file is always Result.bin directly under trainerFolder. Any exception, including a
        // missing file, becomes null, which the constructor retries once and refreshResult
        // ignores.
        try {
            return GeneticTrainerResultSet.load(new File(trainerFolder, "Result.bin"));
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    //<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The four-column placeholder models set below are replaced in the constructor by the real
        // table models.
        genesDisplayButtons = new ButtonGroup();
        tabbedPane = new JTabbedPane();
        bestFitnessGraphical = new JPanel();
        bestFitnessGraphPanel = new JPanel();
        diversityTab = new JPanel();
        topModelsInfo = new JScrollPane();
        topModelsTable = new JTable();
        topModelInputs = new JPanel();
        jScrollPane1 = new JScrollPane();
        genesTable = new JTable();
        networkInfo = new JPanel();
        networkInfoPane = new JTabbedPane();
        networkSummaryTab = new JPanel();
        jScrollPane4 = new JScrollPane();
        summaryTable = new JTable();
        networkTypeTab = new JPanel();
        jScrollPane5 = new JScrollPane();
        netTypeTable = new JTable();
        hiddenLayersTab = new JPanel();
        jScrollPane2 = new JScrollPane();
        hiddenLayersTable = new JTable();
        normalizationTab = new JPanel();
        jScrollPane6 = new JScrollPane();
        normalizationTable = new JTable();
        actFuncsTab = new JPanel();
        jScrollPane3 = new JScrollPane();
        actFuncsTable = new JTable();
        hyperParametersTab = new JPanel();
        jScrollPane7 = new JScrollPane();
        hyperparametersTable = new JTable();
        modelsTested = new JPanel();
        helpButton = new JButton();
        genesDisplayLabel = new JLabel();
        genesDisplayStandard = new JRadioButton();
        genesDisplayFit = new JRadioButton();
        genesDisplayCompact = new JRadioButton();
        jLabel1 = new JLabel();
        modelsTestedLabel = new JTextField();

        // Closing disposes the window, which runs the overridden dispose and so stops the refresh
        // timer.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Genetic Trainer Results");

        bestFitnessGraphical.setLayout(new BorderLayout());

        // bestFitnessGraphPanel is the container that drawFitnessChart empties and refills on each
        // redraw.
        bestFitnessGraphPanel.setLayout(new BorderLayout());
        bestFitnessGraphical.add(bestFitnessGraphPanel, BorderLayout.CENTER);

        tabbedPane.addTab("Best Fitness", bestFitnessGraphical);

        // diversityTab itself is the chart container that drawDiversityChart empties and refills.
        diversityTab.setLayout(new BorderLayout());
        tabbedPane.addTab("Population Diversity", diversityTab);

        topModelsTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        topModelsInfo.setViewportView(topModelsTable);

        tabbedPane.addTab("Top Models", topModelsInfo);

        topModelInputs.setLayout(new BorderLayout());

        genesTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        // Auto-resize is off so that the preferred widths set by setGenesColumnWidth and
        // fitGenesColumnWidths are kept as set. The scroll pane then scrolls sideways when the
        // gene columns are wider than the view.
        genesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jScrollPane1.setViewportView(genesTable);

        topModelInputs.add(jScrollPane1, BorderLayout.CENTER);

        tabbedPane.addTab("Gene Selection", topModelInputs);

        networkSummaryTab.setLayout(new BorderLayout());

        summaryTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane4.setViewportView(summaryTable);

        networkSummaryTab.add(jScrollPane4, BorderLayout.CENTER);

        // The Network Info tab holds its own nested tab pane, with one table per network setting.
        networkInfoPane.addTab("SUMMARY", networkSummaryTab);

        networkTypeTab.setLayout(new BorderLayout());

        netTypeTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane5.setViewportView(netTypeTable);

        networkTypeTab.add(jScrollPane5, BorderLayout.CENTER);

        networkInfoPane.addTab("Input Expansion", networkTypeTab);

        hiddenLayersTab.setLayout(new BorderLayout());

        hiddenLayersTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane2.setViewportView(hiddenLayersTable);

        hiddenLayersTab.add(jScrollPane2, BorderLayout.CENTER);

        networkInfoPane.addTab("Hidden Layers", hiddenLayersTab);

        normalizationTab.setLayout(new BorderLayout());

        normalizationTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane6.setViewportView(normalizationTable);

        normalizationTab.add(jScrollPane6, BorderLayout.CENTER);

        networkInfoPane.addTab("Normalization", normalizationTab);

        actFuncsTab.setLayout(new BorderLayout());

        actFuncsTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane3.setViewportView(actFuncsTable);

        actFuncsTab.add(jScrollPane3, BorderLayout.CENTER);

        networkInfoPane.addTab("Activation Functions", actFuncsTab);

        hyperParametersTab.setLayout(new BorderLayout());

        hyperparametersTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane7.setViewportView(hyperparametersTable);

        hyperParametersTab.add(jScrollPane7, BorderLayout.CENTER);

        networkInfoPane.addTab("Hyperparameters", hyperParametersTab);

        GroupLayout networkInfoLayout = new GroupLayout(networkInfo);
        networkInfo.setLayout(networkInfoLayout);
        networkInfoLayout.setHorizontalGroup(
            networkInfoLayout.createParallelGroup(Alignment.LEADING)
                .addGap(0, 995, Short.MAX_VALUE)
                .addGroup(networkInfoLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(networkInfoPane)
                )
        );
        networkInfoLayout.setVerticalGroup(
            networkInfoLayout.createParallelGroup(Alignment.LEADING)
                .addGap(0, 498, Short.MAX_VALUE)
                .addGroup(networkInfoLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(networkInfoPane, GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE)
                )
        );

        tabbedPane.addTab("Network Info", networkInfo);

        modelsTested.setPreferredSize(new Dimension(352, 30));

        helpButton.setText("Help");
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                helpButtonActionPerformed(evt);
            }
        });

        genesDisplayLabel.setText("Genes Display:");

        // All three gene display options share one ButtonGroup, so only one can be selected at a
        // time.
        genesDisplayButtons.add(genesDisplayStandard);
        genesDisplayStandard.setText("Standard");
        genesDisplayStandard.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                genesDisplayStandardActionPerformed(evt);
            }
        });

        genesDisplayButtons.add(genesDisplayFit);
        // Fit is preselected, so the constructor's first setGenesDisplay call sizes the gene
        // columns to their header text.
        genesDisplayFit.setSelected(true);
        genesDisplayFit.setText("Fit");
        genesDisplayFit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                genesDisplayFitActionPerformed(evt);
            }
        });

        genesDisplayButtons.add(genesDisplayCompact);
        // genesDisplayCompact is labeled Tiny and maps to the 12-pixel width in setGenesDisplay.
        genesDisplayCompact.setText("Tiny");
        genesDisplayCompact.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                genesDisplayCompactActionPerformed(evt);
            }
        });

        jLabel1.setText("Models tested:");

        modelsTestedLabel.setEditable(false);
        modelsTestedLabel.setColumns(30);

        GroupLayout modelsTestedLayout = new GroupLayout(modelsTested);
        modelsTested.setLayout(modelsTestedLayout);
        modelsTestedLayout.setHorizontalGroup(
            modelsTestedLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(modelsTestedLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabel1)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(modelsTestedLabel, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addComponent(genesDisplayLabel)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(genesDisplayStandard)
                    .addGap(18, 18, 18)
                    .addComponent(genesDisplayFit)
                    .addGap(18, 18, 18)
                    .addComponent(genesDisplayCompact)
                    .addPreferredGap(ComponentPlacement.RELATED, 413, Short.MAX_VALUE)
                    .addComponent(helpButton, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );
        modelsTestedLayout.setVerticalGroup(
            modelsTestedLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(modelsTestedLayout.createSequentialGroup()
                    .addContainerGap(13, Short.MAX_VALUE)
                    .addGroup(modelsTestedLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(modelsTestedLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(genesDisplayStandard)
                            .addComponent(genesDisplayLabel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                            .addComponent(genesDisplayCompact)
                            .addComponent(genesDisplayFit)
                            .addComponent(helpButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                        .addGroup(modelsTestedLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                            .addComponent(modelsTestedLabel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)))
                )
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(modelsTested, GroupLayout.PREFERRED_SIZE, 1000, GroupLayout.PREFERRED_SIZE)
                    .addGap(0, 0, Short.MAX_VALUE)
                )
                .addComponent(tabbedPane)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(modelsTested, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(tabbedPane)
                )
        );
        
        pack();
    }//</editor-fold>//GEN-END:initComponents

    /**
     * Builds the path genetictrainerresults/index.html under the platform docs directory and opens
     * it with the desktop's default handler. Any failure is logged and reported in an error dialog
     * that names the path.
     */
    private void helpButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_helpButtonActionPerformed
        String helpFile = new File(PlatformSettings.GetDocsDirectory(), "genetictrainerresults"
                + System.getProperty("file.separator") + "index.html").getAbsolutePath();

        try {
            Desktop.getDesktop().open(new File(helpFile));
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this, "Error opening help file " + helpFile, "Error Opening Help", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_helpButtonActionPerformed

    /**
     * All three radio handlers delegate to setGenesDisplay, which reads the current selection
     * rather than the event source.
     */
    private void genesDisplayStandardActionPerformed(ActionEvent evt) {//GEN-FIRST:event_genesDisplayStandardActionPerformed
        setGenesDisplay();
    }//GEN-LAST:event_genesDisplayStandardActionPerformed

    private void genesDisplayCompactActionPerformed(ActionEvent evt) {//GEN-FIRST:event_genesDisplayCompactActionPerformed
        setGenesDisplay();
    }//GEN-LAST:event_genesDisplayCompactActionPerformed

    private void genesDisplayFitActionPerformed(ActionEvent evt) {//GEN-FIRST:event_genesDisplayFitActionPerformed
        setGenesDisplay();
    }//GEN-LAST:event_genesDisplayFitActionPerformed


    /**
     * Change how gene names are displayed in header
     */
    private void setGenesDisplay() {
        // Checks the radio buttons in a fixed order. If none were selected, no width would change.
        if (genesDisplayStandard.isSelected()) {
            setGenesColumnWidth(90);
        } else if (genesDisplayCompact.isSelected()) {
            setGenesColumnWidth(12);
        } else if (genesDisplayFit.isSelected()) {
            fitGenesColumnWidths();
        }
    }


    /**
     * Set all gene column widths to the same value
     * @param width column width
     */
    private void setGenesColumnWidth(int width) {

        // Starts at column 2 so the Model and Inputs columns keep their own widths. For example,
        // Tiny sets every gene column to 12 pixels.
        for (int i = 2; i < genesTable.getColumnModel().getColumnCount(); i++) {
            genesTable.getColumnModel().getColumn(i).setPreferredWidth(width);
        }
    }


    /**
     * Set all gene column widths based on the column name width
     */
    private void fitGenesColumnWidths() {

        // Sizes each gene column to the width TableUtils.getHeaderWidth reports for its header,
        // again skipping columns 0 and 1.
        for (int i = 2; i < genesTable.getTableHeader().getColumnModel().getColumnCount(); i++) {
            genesTable.getColumnModel().getColumn(i).setPreferredWidth(TableUtils.getHeaderWidth(genesTable, i));
        }
    }

    /**
     * Inline table button clicks are routed here
     * @param evt inline button event
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        // The event ID is read as the row index into the result items. Every table lists the items
        // in the same order, so the index selects the same item whichever table holds the button.
        int row = evt.getID();

        // The item is held in a local variable, so the background tasks below keep working on it
        // even if the timer later replaces result.
        TrainerResultItem item = result.getResultItems().get(row);

        // Each of the four branches is a separate if on the button's action code, and each code
        // matches exactly one editor.
        if (((ButtonTableCellEditor) evt.getSource()).getActionCode().equals("Save")) {
            String modelName = JOptionPane.showInputDialog(this, "Enter model name :", "Save Model",
                    JOptionPane.PLAIN_MESSAGE);

            // User clicked cancel
            if (modelName == null) {
                return;
            }

            // Make sure user wants to overwrite
            if (PlatformSettings.GetModelFileFromName(modelName).exists()) {
                if (JOptionPane.showConfirmDialog(this, LocaleData.getMessage("modelwiththisnameexistsoverwrite"),
                        "Overwrite?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // The progress bar is centered on screen and stays up until the save thread's finally
            // block disposes it, whether or not the save succeeded.
            LoadingModelProgressBar pbar = new LoadingModelProgressBar(null, false,
                    LocaleData.getMessage("savingmodel"));
            GuiUtilities.placeItAtTheCenterOfTheScreen(pbar);
            pbar.setVisible(true);

            // Loading and saving run off the event dispatch thread, so the window is not blocked
            // during file work.
            Thread saveThread = new Thread(() -> {
                try {
                    NeuralNetModel model = item.loadModel();
                    model.setName(modelName);
                    model.setDescription("Genetic Trainer Result");
                    // Before ModelFile writes the model, it is renamed, described as a genetic
                    // trainer result, given job number 0 and tagged with the chosen name.
                    model.getTrainingConfig().setJobNumber(0);
                    model.getTrainingConfig().setJobTag(modelName);

                    ModelFile modelFile = new ModelFile(model);
                    modelFile.saveModel();

                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null,
                            LocaleData.getMessage("errorsavingmodel") + ": " + ex.getMessage(),
                            LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace(System.err);
                } finally {
                    pbar.dispose();
                }
            });

            saveThread.start();
        }

        if (((ButtonTableCellEditor) evt.getSource()).getActionCode().equals("Inputs")) {

            // The inputs dialog is built and shown right away on the event thread. It needs no
            // model load, only the item's stored name lists.
            AppenderTextPane textPane = new AppenderTextPane();

            String[] names = item.getInputNames();

            for (int i = 0; i < names.length; i++) {
                // The first getModelOnlyInputNames().length names print black on white and the
                // rest blue on grey. For example, five names with three model-only names give
                // three black lines followed by two blue ones.
                if (i < item.getModelOnlyInputNames().length) {
                    textPane.appendToPane(names[i] + "\n", Color.black, Color.white);
                } else {
                    textPane.appendToPane(names[i] + "\n", Color.blue, new Color(200, 200, 200));
                }
            }

            textPane.setEditable(false);

            JDialog dialog = new JDialog(this);
            JPanel okPanel = new JPanel();
            okPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            JButton okButton = new JButton("OK");
            okButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    // The OK button closes whichever window contains it, which here is the inputs
                    // dialog.
                    SwingUtilities.getWindowAncestor((JButton) evt.getSource()).dispose();
                }
            });

            // The blue explanatory label appears only when there are more names than model-only
            // names, matching the blue lines above.
            if (item.getInputNames().length > item.getModelOnlyInputNames().length) {
                JLabel info = new JLabel(LocaleData.getMessage("hlclusteronlyvariables"));
                info.setForeground(Color.blue);
                okPanel.add(info);
            }

            okPanel.add(okButton);
            dialog.getContentPane().setLayout(new BorderLayout());
            dialog.getContentPane().add(okPanel, BorderLayout.SOUTH);
            dialog.getContentPane().add(new JScrollPane(textPane), BorderLayout.CENTER);
            dialog.setSize(350, 600);
            dialog.setTitle("Model Inputs");
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        }

        if (((ButtonTableCellEditor) evt.getSource()).getActionCode().equals("Actual/Pred")) {

            // The dialog is shown before the model loads so it appears at once, and the model is
            // loaded on a separate thread.
            ActualVsPredictedDialog dialog = new ActualVsPredictedDialog();
            GuiUtilities.placeItAtTheCenterOfTheScreen(dialog);
            dialog.setVisible(true);

            Thread calcThread = new Thread(() -> {
                // Sleep a bit before loading the model
                try {
                    // The thread waits one second before loading. An interrupted sleep falls into
                    // the same catch as a failed load and is reported as a prediction error.
                    Thread.sleep(1000);

                    NeuralNetModel model = item.loadModel();

                    // Configuring and calculating move back onto the event thread because they
                    // touch the dialog. The training data file comes from the frame's config, not
                    // from the item.
                    SwingUtilities.invokeLater(() -> {
                        dialog.configure(model, new File(config.getTrainingConfig().getTrainDataFile()));

                        // User may have already cancelled
                        if (dialog.isDisplayable()) {
                            dialog.calculate();
                        }
                    });

                } catch (Exception ex) {
                    // The error dialog is also shown through invokeLater, so it runs on the event
                    // thread rather than the worker.
                    SwingUtilities.invokeLater(() -> {
                        JOptionPane.showMessageDialog(this,
                                com.norsavia.models.ui.LocaleData.getMessage("errordoingprediction") + " "
                                        + ex.getMessage(),
                                com.norsavia.models.ui.LocaleData.getMessage("error"),
                                JOptionPane.ERROR_MESSAGE);
                    });

                    ex.printStackTrace(System.err);
                }
            });
            calcThread.start();
        }

        if (((ButtonTableCellEditor) evt.getSource()).getActionCode().equals("DCC")) {

            DCCPlotDialog dialog = new DCCPlotDialog();
            GuiUtilities.placeItAtTheCenterOfTheScreen(dialog);
            dialog.setVisible(true);

            // Same pattern as Actual/Pred but without the initial pause: load off the event
            // thread, then configure on it and calculate only if the dialog is still displayable.
            Thread dccThread = new Thread(() -> {
                try {
                    NeuralNetModel model = item.loadModel();

                    // Add a couple extra percents to the dcc plot
                    double[] percents = { 2, 4, 6, 8, 10 };

                    SwingUtilities.invokeLater(() -> {
                        // The percents 2, 4, 6, 8 and 10 go to the DCC dialog along with the model
                        // and the config's training data path.
                        dialog.configure(model, config.getTrainingConfig().getTrainDataFile(), percents);

                        // User may have already cancelled
                        if (dialog.isDisplayable()) {
                            dialog.calculate();
                        }
                    });

                } catch (Exception ex) {
                    SwingUtilities.invokeLater(() -> {
                        JOptionPane.showMessageDialog(this,
                                com.norsavia.models.ui.LocaleData.getMessage("errorcalculatingdcc") + " "
                                        + ex.getMessage(),
                                com.norsavia.models.ui.LocaleData.getMessage("error"),
                                JOptionPane.ERROR_MESSAGE);
                    });

                    ex.printStackTrace(System.err);
                }
            });
            dccThread.start();
        }
    }


    // *********** TABBED PANE CALLBACKS **************** //

    /**
     * Shows the gene display selection only while the gene selection tab is selected
     * @param e tab change event
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        // Index 3 is the Gene Selection tab, so the gene display controls are visible only there.
        setGenesDisplay(tabbedPane.getSelectedIndex() == 3);
    }


    /**
     * Displays genetic trainer best fitness over models tested
     */
    private void drawFitnessChart() {

        // No chart is built when result is null, and the panel keeps whatever it showed before.
        if (result == null) {
            return;
        }

        XYSeries bestFit = new XYSeries("Best Fitness");

        // getBestFitnesses() is read as two parallel rows: row 0 holds the x values (models
        // tested) and row 1 the best fitness at each point. Row 1 must have at least as many
        // entries as row 0.
        int N = result.getBestFitnesses()[0].length;
        for (int i = 0; i < N; i++) {
            bestFit.add(result.getBestFitnesses()[0][i], result.getBestFitnesses()[1][i]);
        }

        XYSeriesCollection bestDataSet = new XYSeriesCollection();
        bestDataSet.addSeries(bestFit);

        JFreeChart chart = ChartFactory.createXYLineChart("", "Unique Models Tested", "Best Fitness (out of 100)",
                bestDataSet, PlotOrientation.VERTICAL, false, false, false);

        XYPlot plot = chart.getXYPlot();
        NumberAxis range = (NumberAxis) plot.getRangeAxis();
        // The fitness axis may start above zero, so small changes near the top stay visible.
        range.setAutoRangeIncludesZero(false);

        NumberAxis domain = (NumberAxis) plot.getDomainAxis();

        int domainMin;
        // Early in a run the x axis starts at 1. Once at least twice the population size has been
        // tested, it starts at the smaller of the population size and a tenth of the tested count.
        // For example, with population 50: 80 tested gives 1, 200 tested gives min(50, 20.0) = 20,
        // and 3000 tested gives 50.
        if (result.getModelsTested() < result.getConfig().getGAPopSize() * 2) {
            domainMin = 1;
        } else {
            domainMin = (int) Math.min(result.getConfig().getGAPopSize(), result.getModelsTested() / 10.0);
        }

        // The upper end is the tested count but never less than 10, so a run with 4 models tested
        // still spans 1 to 10.
        domain.setRange(domainMin, Math.max(result.getModelsTested(), 10));

        // Minimum auto range sizes
        range.setAutoRangeMinimumSize(3);
        domain.setAutoRangeMinimumSize(5);

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        plot.setRenderer(renderer);
        renderer.setSeriesStroke(0, new BasicStroke(3.0f));
        // A zero-size up-triangle is set as the series shape.
        Shape point = ShapeUtils.createUpTriangle(0.0f);
        renderer.setSeriesShape(0, point);

        ChartPanel chartPanel = new ChartPanel(chart);

        // The old chart panel is removed before the new one is added, so each redraw leaves
        // exactly one chart in the panel.
        bestFitnessGraphPanel.removeAll();
        bestFitnessGraphPanel.add(chartPanel);
        bestFitnessGraphPanel.doLayout();
    }


    /**
     * Displays genetic trainer population diversity over generations
     */
    private void drawDiversityChart() {

        if (result == null) {
            return;
        }

        XYSeries div = new XYSeries("Population Diversity");

        int gen = 0;

        // Diversity is plotted relative to the first recorded value, which is drawn as the fixed
        // point (0, 1).
        div.add(0.0, 1);
        // Each later value is divided by the first recorded value. For example, 30 against a first
        // value of 40 plots 0.75. An empty or one-entry list leaves only the starting point, and
        // get(0) is never called for an empty list.
        for (int i = 1; i < result.getDiversity().size(); i++) {
            div.add(gen++, result.getDiversity().get(i) / result.getDiversity().get(0));
        }

        XYSeriesCollection divDataSet = new XYSeriesCollection();
        divDataSet.addSeries(div);

        JFreeChart chart = ChartFactory.createXYLineChart("", "Generation", "Population Diversity", divDataSet,
                PlotOrientation.VERTICAL, false, false, false);

        XYPlot plot = chart.getXYPlot();

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        plot.setRenderer(renderer);

        renderer.setSeriesStroke(0, new BasicStroke(3.0f));
        renderer.setSeriesPaint(0, new Color(0, 0, 255));

        Shape point = ShapeUtils.createUpTriangle(0.0f);
        renderer.setSeriesShape(0, point);

        ChartPanel chartPanel = new ChartPanel(chart);

        // As with the fitness chart, the previous chart panel is removed before the new one is
        // added.
        diversityTab.removeAll();
        diversityTab.add(chartPanel);
    }


    /**
     * Builds data sets of genetic trainer model errors and DCCs
     */
    private void populateModelChart() {

        if (result == null) {
            return;
        }

        int numTopModels = result.getResultItems().size();

        XYSeries trainErrSeries = new XYSeries("Train Error");
        XYSeries testErrSeries = new XYSeries("Test Error");
        XYSeries dccSeries = new XYSeries("Weighted DCC");

        // Each model is placed at x equal to its rank, so the first item sits at 1.0. Train and
        // test errors share one collection, and the weighted DCC goes into its own.
        for (int i = 0; i < numTopModels; i++) {
            trainErrSeries.add((double) i + 1, result.getResultItems().get(i).getTrainError());
            testErrSeries.add((double) i + 1, result.getResultItems().get(i).getTestError());

            // The weighted DCC combines the item's DCC values with the config's DCC fitness
            // weights through DoubleMath.weightedSum. This is the same figure the Top Models table
            // shows in column 4, before that table rounds it.
            double weightedDcc = DoubleMath.weightedSum(result.getResultItems().get(i).getDcc(),
                    config.getDccFitnessWeights());
            dccSeries.add((double) i + 1, weightedDcc);
        }

        XYSeriesCollection errDataSet = new XYSeriesCollection();
        errDataSet.addSeries(trainErrSeries);
        errDataSet.addSeries(testErrSeries);

        XYSeriesCollection dccDataSet = new XYSeriesCollection();
        dccDataSet.addSeries(dccSeries);
    }

    public File getTrainerFolder() {
        return trainerFolder;
    }

    /**
     * Changing the folder affects later loadResults calls. Items already loaded keep the folder
     * they were given until a refresh assigns it again.
     */
    public void setTrainerFolder(File trainerFolder) {
        this.trainerFolder = trainerFolder;
    }


    // ****************************** TABLE MODELS **********************************

    /**
     * This table shows the top fitness scores
     */
    class TopModelsTableModel extends AbstractTableModel {

        /**
         * Four decimal places for the error columns, so 0.012345 shows as 0.0123.
         */
        NumberFormat formatter = new DecimalFormat("0.0000");
        String[] columnNames;


        /**
         * The column count is 5 fixed columns, plus one per DCC dead band, plus one per inline
         * button, so tableButtons must already exist. For example, dead bands {1, 5, 10} give 12
         * columns: Rank, Fitness, Train Error, Test Error, Weighted DCC, DCC 1%, DCC 5%, DCC 10%,
         * Actual/Pred, DCC, Inputs, Save.
         */
        public TopModelsTableModel(double[] dccDeadBands) {

            columnNames = new String[5 + dccDeadBands.length + tableButtons.length];

            columnNames[0] = "Rank";
            columnNames[1] = "Fitness";
            columnNames[2] = "Train Error";
            columnNames[3] = "Test Error";
            columnNames[4] = "Weighted DCC";

            for (int i = 0; i < dccDeadBands.length; i++) {
                // The dead band is cast to int for the title, so 2.5 would appear as DCC 2%.
                columnNames[i + 5] = "DCC " + (int) dccDeadBands[i] + "%";
            }

            for (int i = 0; i < tableButtons.length; i++) {
                // The literal 4 matches the four editors in tableButtons, so the button names fill
                // the last four slots.
                columnNames[columnNames.length - 4 + i] = tableButtons[i].getActionCode();
            }
        }


        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }


        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }


        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the trailing button columns are editable, which lets the button editors receive
            // clicks.
            return columnIndex >= columnNames.length - tableButtons.length;
        }


        @Override
        public int getRowCount() {
            // The row count follows the current result, so after refreshResult swaps result the
            // row count changes once data changed is fired.
            return result.getResultItems().size();
        }


        @Override
        public int getColumnCount() {
            return columnNames.length;
        }


        @Override
        public Object getValueAt(int row, int col) {

            // Rank
            if (col == 0) {
                return row + 1;
            }

            // Fitness
            if (col == 1) {
                // Fitness is rounded to two decimals, so 87.456 becomes Math.round(8745.6) / 100.0
                // = 87.46.
                return Math.round(result.getResultItems().get(row).getFitness() * 100) / 100.0;
            }

            // Train error
            if (col == 2) {
                return formatter.format(result.getResultItems().get(row).getTrainError());
            }

            // Test error
            if (col == 3) {
                return formatter.format(result.getResultItems().get(row).getTestError());
            }

            // Weighted DCC
            if (col == 4) {
                // An item with no DCC values shows N/A instead of a weighted sum.
                if (result.getResultItems().get(row).getDcc().length == 0) {
                    return "N/A";
                }

                // Uses the same two-decimal rounding as the Fitness column.
                return Math.round(DoubleMath.weightedSum(result.getResultItems().get(row).getDcc(),
                        config.getDccFitnessWeights()) * 100) / 100.0;
            }

            // DCC
            if (col < columnNames.length - 4) {
                // Columns from 5 up to the first button column are dead-band DCCs, returned
                // unrounded. An item with fewer DCC values than dead bands shows N/A for the
                // missing ones. For example, with three dead bands and two values, column 7 asks
                // for index 2 and gets N/A.
                double[] dcc = result.getResultItems().get(row).getDcc();
                return col - 5 < dcc.length ? dcc[col - 5] : "N/A";
            }

            // Buttons
            if (col >= columnNames.length - tableButtons.length) {
                // The button label is the editor's action code, the same string actionPerformed
                // compares against.
                return tableButtons[col - (columnNames.length - tableButtons.length)].getActionCode();
            }

            return "";
        }
    }

    /**
     * Rows are result items. Columns are Model, Inputs, then one column per configured input gene,
     * and gene cells read Yes, No or Mand.
     */
    public class GeneInputsTableModel extends AbstractTableModel {

        String[] columnNames;
        GeneTableCellRenderer renderer = new GeneTableCellRenderer();


        public GeneInputsTableModel() {

            // There is one gene column per config input, in config order, so a gene's column index
            // is its input index plus 2.
            columnNames = new String[config.getInputs().length + 2];

            columnNames[0] = "Model";
            columnNames[1] = "Inputs";

            for (int i = 0; i < config.getInputs().length; i++) {
                columnNames[i + 2] = config.getInputs()[i].getName();
            }
        }


        public GeneTableCellRenderer getRenderer() {
            return renderer;
        }


        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }


        @Override
        public String getValueAt(int row, int col) {

            switch (col) {
                // Rank
                case 0:
                    return "" + (row + 1);

                // Inputs
                case 1:
                    return "Inputs";

                default: {
                    int geneInd = col - 2;

                    // Mandatory inputs show Mand whatever the item's selection flag says.
                    if (config.getInputs()[geneInd].isMandatory()) {
                        return "Mand";
                    }

                    // Otherwise the item's selected-genes array is indexed by the same position as
                    // config.getInputs(), so both must list the genes in the same order.
                    return result.getResultItems().get(row).getSelectedGenes()[geneInd] ? "Yes" : "No";
                }
            }
        }


        @Override
        public void fireTableDataChanged() {
            // After the table is told to reload, each gene column's active level is recomputed for
            // the shared renderer.
            super.fireTableDataChanged();
            for (int i = 2; i < columnNames.length; i++) {
                renderer.setColumnActiveLevel(i, getColumnActiveAmount(i));
            }

        }


        /**
         * Counts the items whose gene is selected, mandatory genes included, and divides by the
         * configured number of top results rather than the current row count. For example, 7
         * selected with getNumTopResults() of 10 gives 0.7. With only 5 items loaded, the level
         * can reach at most 0.5.
         */
        private double getColumnActiveAmount(int col) {
            double active = 0;
            for (TrainerResultItem item : result.getResultItems()) {
                if (item.getSelectedGenes()[col - 2]) {
                    active += 1;
                }
            }
            return active / config.getNumTopResults();
        }


        @Override
        public int getRowCount() {
            return result.getResultItems().size();
        }


        @Override
        public int getColumnCount() {
            return columnNames.length;
        }


        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the Inputs button column is editable.
            return col == 1;
        }
    }


    /**
     * This table gives a summary of the network configuration of each top model.
     */
    @SuppressWarnings("synthetic-access")
    class SummaryTableModel extends AbstractTableModel {

        /** titles of each column */
        String[] columnNames = new String[10];


        /**
         * Ten fixed columns. The titles containing <br> break into two lines, which fit the
         * 40-pixel header height set in the constructor.
         */
        public SummaryTableModel() {

            columnNames[0] = "Model";
            columnNames[1] = "Fitness";
            columnNames[2] = "<html><center>Input<br>Expansion";
            columnNames[3] = "<html><center>Hidden<br>Act";
            columnNames[4] = "<html><center>Output<br>Act";
            columnNames[5] = "<html><center>Input<br>Norm";
            columnNames[6] = "<html><center>Output<br>Norm";
            columnNames[7] = "<html><center>Number of<br>Inputs";
            columnNames[8] = "<html><center>Hidden<br>Layers";
            columnNames[9] = "Save";
        }


        /**
         * Implements method from base class. Returns class of column object.
         * @param col column index
         * @return class object
         */
        @Override
        public Class<?> getColumnClass(int col) {
            return String.class;
        }


        /**
         * Implements method from base class. Returns name of column to display in table header.
         * @param column column index
         * @return column name
         */
        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }


        /**
         * Implements method from base class. Returns true if cell is editable. Only the save button column is
         * editable.
         * @param rowIndex row index
         * @param columnIndex column index
         * @return <b>true</b> if cell is editable
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 9;
        }


        /**
         * Implements method from base class. Returns the number of top models.
         * @return number of table rows
         */
        @Override
        public int getRowCount() {
            return result.getResultItems().size();
        }


        /**
         * Implements method from base class
         * @return number of columns in the table
         */
        @Override
        public int getColumnCount() {
            return columnNames.length;
        }


        /**
         * Implements method from base class.
         * @param row row number
         * @param col col number
         * @return value to display at the specified position int the table
         */
        @Override
        public Object getValueAt(int row, int col) {

            // These lookup tables turn the stored integer codes into names: network type 0 to 3,
            // activation 0 to 5, normalization 0 to 2. Each code must lie within its table's
            // range, because it is used directly as an array index.
            String[] networkTypes = new String[] { "None", "Trigonometric", "Exponential", "Chebyshev" };

            String[] actTypes = new String[] { "Linear", "Tanh", "Sigmoid", "Gaussian", "ReLU", "SoftSign" };

            String[] normTypes = new String[] { "-1 to 1", "0 to 1", "Covariance" };

            switch (col) {
                case 0:
                    return row + 1;

                // fitness
                case 1:
                    return Math.round(result.getResultItems().get(row).getFitness() * 100) / 100.0;

                // input expansion
                case 2: {
                    // For example, network type 3 shows Chebyshev.
                    return networkTypes[result.getResultItems().get(row).getModelConfig().getNetworkType()];
                }

                // hidden layer activation function
                case 3: {
                    // For example, hidden activation code 4 shows ReLU. The same table serves the
                    // output activation in column 4.
                    return actTypes[result.getResultItems().get(row).getModelConfig().getHiddenActFunc()];
                }

                // output layer activation function
                case 4: {
                    return actTypes[result.getResultItems().get(row).getModelConfig().getOutputActFunc()];
                }

                // input normalization
                case 5: {
                    return normTypes[result.getResultItems().get(row).getModelConfig().getInputNormType()];
                }

                // output normalization
                case 6: {
                    return normTypes[result.getResultItems().get(row).getModelConfig().getOutputNormType()];
                }

                // num inputs
                case 7: {
                    // Counts all input names, including those beyond the model-only list that the
                    // Inputs dialog shows in blue.
                    return result.getResultItems().get(row).getInputNames().length;
                }

                // hidden layers
                case 8: {
                    // Arrays.toString gives a string such as [12, 6], and the regex strips both
                    // brackets to leave 12, 6.
                    return Arrays.toString(result.getResultItems().get(row).getHiddenLayers()).replaceAll("(\\[|\\])",
                            "");
                }

                case 9: {
                    return "Save";
                }
            }

            return "";
        }
    }

    /**
     * Shows which input expansion (network type) each top model uses. Each type 0 to 3 has a
     * column after the Model column, and only the chosen type's cell has text.
     */
    class NetTypeTableModel extends AbstractTableModel {

        String[] columnNames;
        GeneTableCellRenderer renderer = new GeneTableCellRenderer();


        public NetTypeTableModel() {
            columnNames = new String[5];

            columnNames[0] = "<html><center>Model";
            columnNames[1] = "<html><center>None";
            columnNames[2] = "<html><center>Trigonometric";
            columnNames[3] = "<html><center>Exponential";
            columnNames[4] = "<html><center>Chebyshev";

            // If we are not optimizing this parameter, then add a tag
            if (!config.isOptNetworkType()) {
                // When the network type was not optimized, every type column except the configured
                // one gets a (Disabled) line. For example, configured type 2 marks columns 1, 2
                // and 4 and leaves Exponential unmarked.
                for (int i = 0; i < columnNames.length - 1; i++) {
                    if (i != config.getModelConfig().getNetworkType()) {
                        columnNames[i + 1] += "<br>(Disabled)";
                    }
                }
            }

        }


        public GeneTableCellRenderer getRenderer() {
            return renderer;
        }


        @Override
        public void fireTableDataChanged() {
            super.fireTableDataChanged();
            // Columns 1 to 4 each get the fraction of top results that use that type.
            for (int i = 1; i < columnNames.length; i++) {
                renderer.setColumnActiveLevel(i, getColumnActiveAmount(i));
            }

        }


        /**
         * Column c counts the items whose network type is c - 1, divided by the configured
         * top-result count.
         */
        private double getColumnActiveAmount(int col) {
            double active = 0;
            for (TrainerResultItem item : result.getResultItems()) {
                if (item.getModelConfig().getNetworkType() == col - 1) {
                    active += 1;
                }
            }
            return active / config.getNumTopResults();
        }


        @Override
        public Class<?> getColumnClass(int col) {
            return String.class;
        }


        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }


        @Override
        public int getRowCount() {
            return result.getResultItems().size();
        }


        @Override
        public int getColumnCount() {
            return columnNames.length;
        }


        @Override
        public Object getValueAt(int row, int col) {

            String[] networkTypes = new String[] { "Regular", "Trigonometric", "Exponential", "Chebyshev" };

            // Rank
            if (col == 0) {
                return "" + (row + 1);
            }

            // Only the column at the item's type code plus 1 gets text, and all other cells stay
            // empty.
            if (col - 1 == result.getResultItems().get(row).getModelConfig().getNetworkType()) {
                return networkTypes[col - 1];
            }

            return "";
        }
    }

    /**
     * Shows each top model's input count and hidden layer sizes, with one column per possible
     * layer up to config.getMaxHiddenLayers().
     */
    class HiddenLayersTableModel extends AbstractTableModel {

        String[] columnNames;
        GeneTableCellRenderer renderer = new GeneTableCellRenderer(1);


        public HiddenLayersTableModel() {

            // For example, a maximum of 3 hidden layers gives the columns Model, Inputs, H.L. 1,
            // H.L. 2 and H.L. 3.
            columnNames = new String[config.getMaxHiddenLayers() + 2];

            columnNames[0] = "Model";
            columnNames[1] = "Inputs";

            for (int i = 2; i < columnNames.length; i++) {
                columnNames[i] = "H.L. " + (i - 1);
            }
        }


        public GeneTableCellRenderer getRenderer() {
            return renderer;
        }


        @Override
        public void fireTableDataChanged() {
            super.fireTableDataChanged();
            for (int i = 2; i < columnNames.length; i++) {
                renderer.setColumnActiveLevel(i, getColumnActiveAmount(i));
            }

        }


        private double getColumnActiveAmount(int col) {
            double active = 0;
            for (TrainerResultItem item : result.getResultItems()) {
                // Column c counts the items with more than c - 2 layers in their model config,
                // that is those that have layer c - 1. For example, column 3 (H.L. 2) counts the
                // models with at least two hidden layers.
                if (item.getModelConfig().getHiddenLayers().length > col - 2) {
                    active += 1;
                }
            }
            return active / config.getNumTopResults();
        }


        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }


        @Override
        public String getValueAt(int row, int col) {

            // Rank
            if (col == 0) {
                return "" + (row + 1);
            }

            // Inputs
            if (col == 1) {
                // The Inputs column shows the item's full input name count.
                return "" + result.getResultItems().get(row).getInputNames().length;
            }

            int ind = col - 2;
            // Columns past the item's own layer count stay empty. The sizes shown come from the
            // item's getHiddenLayers(), while the active level above reads its model config.
            if (ind < result.getResultItems().get(row).getHiddenLayers().length) {
                return "" + result.getResultItems().get(row).getHiddenLayers()[col - 2];
            }

            return "";
        }


        @Override
        public int getRowCount() {
            return result.getResultItems().size();
        }


        @Override
        public int getColumnCount() {
            return columnNames.length;
        }
    }

    /**
     * This table shows the input and output normalization of the top models
     */
    class NormalizationTableModel extends AbstractTableModel {

        String[] columnNames;
        GeneTableCellRenderer renderer = new GeneTableCellRenderer();


        /**
         * Seven columns: Model, the three input normalization options in columns 1 to 3, then the
         * three output options in columns 4 to 6, each option column matching code 0, 1 or 2.
         */
        public NormalizationTableModel() {

            columnNames = new String[7];

            columnNames[0] = "Model";

            columnNames[1] = "<html><center><font color=blue>Input</font><br>-1 to 1";
            columnNames[2] = "<html><center><font color=blue>Input</font><br>0 to 1";
            columnNames[3] = "<html><center><font color=blue>Input</font><br>Covariance";

            columnNames[4] = "<html><center><font color=blue>Output</font><br>-1 to 1";
            columnNames[5] = "<html><center><font color=blue>Output</font><br>0 to 1";
            columnNames[6] = "<html><center><font color=blue>Output</font><br>Covariance";

            // Indicate which are disabled if we didn't optimize this parameter
            int[][] inputNormDisabledCols = { { 2, 3 }, { 1, 3 }, { 1, 2 } };
            // Row k lists the columns other than code k's own column. When the setting was not
            // optimized, the configured code picks the row and those columns get a (Disabled)
            // line. For example, a fixed input norm type 1 marks columns 1 and 3.
            int[][] outputNormDisabledCols = { { 5, 6 }, { 4, 6 }, { 4, 5 } };

            if (!config.isOptInputNorm()) {
                for (int col : inputNormDisabledCols[config.getModelConfig().getInputNormType()]) {
                    columnNames[col] += "<br>(Disabled)";
                }
            }

            if (!config.isOptOutputNorm()) {
                for (int col : outputNormDisabledCols[config.getModelConfig().getOutputNormType()]) {
                    columnNames[col] += "<br>(Disabled)";
                }
            }
        }


        public GeneTableCellRenderer getRenderer() {
            return renderer;
        }


        @Override
        public void fireTableDataChanged() {
            super.fireTableDataChanged();
            // The loops split the option columns by the length of
            // NeuralNetModel.NORMALIZATION_OPTION_STRINGS. With three option strings they cover
            // columns 1 to 3 and 4 to 6, matching the fixed titles.
            for (int i = 1; i < 1 + NeuralNetModel.NORMALIZATION_OPTION_STRINGS.length; i++) {
                renderer.setColumnActiveLevel(i, getInputColumnActiveAmount(i));
            }

            for (int i = 1 + NeuralNetModel.NORMALIZATION_OPTION_STRINGS.length; i < 1
                    + 2 * NeuralNetModel.NORMALIZATION_OPTION_STRINGS.length; i++) {
                renderer.setColumnActiveLevel(i, getOutputColumnActiveAmount(i));
            }

        }


        private double getInputColumnActiveAmount(int col) {
            double active = 0;
            for (TrainerResultItem item : result.getResultItems()) {
                // Input column c matches input norm code c - 1.
                if (item.getModelConfig().getInputNormType() == col - 1) {
                    active += 1;
                }
            }
            return active / config.getNumTopResults();
        }


        private double getOutputColumnActiveAmount(int col) {
            double active = 0;
            for (TrainerResultItem item : result.getResultItems()) {
                // Output column c matches code c - 1 minus the option count, so with three options
                // column 4 maps to code 0.
                if (item.getModelConfig().getOutputNormType() == col - 1
                        - NeuralNetModel.NORMALIZATION_OPTION_STRINGS.length) {
                    active += 1;
                }
            }
            return active / config.getNumTopResults();
        }


        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }


        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }


        @Override
        public int getRowCount() {
            return result.getResultItems().size();
        }


        @Override
        public int getColumnCount() {
            return columnNames.length;
        }


        @Override
        public Object getValueAt(int row, int col) {

            // Rank
            if (col == 0) {
                return "" + (row + 1);
            }

            // Columns 1 to 3 show the option name only in the column of the item's input norm
            // code.
            if (col < 4) {
                if (col - 1 == result.getResultItems().get(row).getModelConfig().getInputNormType()) {
                    return NeuralNetModel.NORMALIZATION_OPTION_STRINGS[col - 1];
                } else {
                    return "";
                }
            }

            // output normalization
            if (col - 4 == result.getResultItems().get(row).getModelConfig().getOutputNormType()) {
                // Columns 4 to 6 do the same for the output code, offset by 4.
                return NeuralNetModel.NORMALIZATION_OPTION_STRINGS[col - 4];
            }

            return "";
        }
    }

    /**
     * Shows each top model's hidden and output activation functions. Columns 1 to 6 hold hidden
     * codes 0 to 5, and columns 7 to 12 hold output codes 0 to 5.
     */
    class ActFuncsTableModel extends AbstractTableModel {

        String[] columnNames;
        GeneTableCellRenderer renderer = new GeneTableCellRenderer();


        /**
         * Returns a new GeneTableCellRenderer on each call. It is separate from the shared
         * renderer whose active levels fireTableDataChanged sets.
         */
        public TableCellRenderer getCellRenderer(int row, int col) {

            return new GeneTableCellRenderer();
        }


        public ActFuncsTableModel() {

            columnNames = new String[13];

            columnNames[0] = "<html><center>Model";
            columnNames[1] = "<html><center><font color=blue>Hidden</font><br>Linear";
            columnNames[2] = "<html><center><font color=blue>Hidden</font><br>Tanh";
            columnNames[3] = "<html><center><font color=blue>Hidden</font><br>Sigmoid";
            columnNames[4] = "<html><center><font color=blue>Hidden</font><br>Gaussian";
            columnNames[5] = "<html><center><font color=blue>Hidden</font><br>ReLU";
            columnNames[6] = "<html><center><font color=blue>Hidden</font><br>SoftSign";

            columnNames[7] = "<html><center><font color=blue>Output</font><br>Linear";
            columnNames[8] = "<html><center><font color=blue>Output</font><br>Tanh";
            columnNames[9] = "<html><center><font color=blue>Output</font><br>Sigmoid";
            columnNames[10] = "<html><center><font color=blue>Output</font><br>Gaussian";
            columnNames[11] = "<html><center><font color=blue>Output</font><br>ReLU";
            columnNames[12] = "<html><center><font color=blue>Output</font><br>SoftSign";

            // Indicate which are disabled if we didn't optimize this parameter
            int[][] hiddenActDisabledCols = { { 2, 3, 4, 5, 6 }, { 1, 3, 4, 5, 6 }, { 1, 2, 4, 5, 6 },
                { 1, 2, 3, 5, 6 }, { 1, 2, 3, 4, 6 }, { 1, 2, 3, 4, 5 } };

            // Row k lists the five columns other than code k's own. When the function is fixed,
            // those columns are tagged (Disabled). For example, a fixed hidden function 3
            // (Gaussian) marks columns 1, 2, 3, 5 and 6.
            int[][] outputActDisabledCols = { { 8, 9, 10, 11, 12 }, { 7, 9, 10, 11, 12 }, { 7, 8, 10, 11, 12 },
                { 7, 8, 9, 11, 12 }, { 7, 8, 9, 10, 12 }, { 7, 8, 9, 10, 11 } };

            if (!config.isOptHiddenActFunc()) {
                for (int col : hiddenActDisabledCols[config.getModelConfig().getHiddenActFunc()]) {
                    columnNames[col] += "<br>(Disabled)";
                }
            }

            if (!config.isOptOutputActFunc()) {
                for (int col : outputActDisabledCols[config.getModelConfig().getOutputActFunc()]) {
                    columnNames[col] += "<br>(Disabled)";
                }
            }
        }


        public GeneTableCellRenderer getRenderer() {
            return renderer;
        }


        @Override
        public void fireTableDataChanged() {
            super.fireTableDataChanged();
            // The loop bounds come from NeuralNetModel.ACTIVATION_FUNCTION_STRINGS. With six
            // entries they cover columns 1 to 6 and 7 to 12.
            for (int i = 1; i < 1 + NeuralNetModel.ACTIVATION_FUNCTION_STRINGS.length; i++) {
                renderer.setColumnActiveLevel(i, getHiddenColumnActiveAmount(i));
            }

            for (int i = 1 + NeuralNetModel.ACTIVATION_FUNCTION_STRINGS.length; i < 1
                    + 2 * NeuralNetModel.ACTIVATION_FUNCTION_STRINGS.length; i++) {
                renderer.setColumnActiveLevel(i, getOutputColumnActiveAmount(i));
            }

        }


        private double getHiddenColumnActiveAmount(int col) {
            double active = 0;
            for (TrainerResultItem item : result.getResultItems()) {
                // Hidden column c matches code c - 1.
                if (item.getModelConfig().getHiddenActFunc() == col - 1) {
                    active += 1;
                }
            }
            return active / config.getNumTopResults();
        }


        private double getOutputColumnActiveAmount(int col) {
            double active = 0;
            for (TrainerResultItem item : result.getResultItems()) {
                // Output column c matches code c - 1 minus the function count, so with six
                // functions column 7 maps to code 0.
                if (item.getModelConfig().getOutputActFunc() == col - 1
                        - NeuralNetModel.ACTIVATION_FUNCTION_STRINGS.length) {
                    active += 1;
                }
            }
            return active / config.getNumTopResults();
        }


        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }


        @Override
        public String getValueAt(int row, int col) {

            // Rank
            if (col == 0) {
                return "" + (row + 1);
            }

            // Hidden columns show the function name only where c - 1 equals the item's hidden
            // code, so code 1 puts Tanh in column 2.
            if (col < 7) {
                if (col - 1 == result.getResultItems().get(row).getModelConfig().getHiddenActFunc()) {
                    return activationFunction(col - 1);
                } else {
                    return "";
                }
            }

            // Output columns are offset by 7, so output code 4 puts ReLU in column 11.
            if (col >= 7) {
                // output layer activation function
                if (col - 7 == result.getResultItems().get(row).getModelConfig().getOutputActFunc()) {
                    return activationFunction(col - 7);
                }
            }
            return "";
        }


        @Override
        public int getRowCount() {
            return result.getResultItems().size();
        }


        @Override
        public int getColumnCount() {
            return columnNames.length;
        }


        @Override
        public boolean isCellEditable(int row, int col) {
            return true;
        }


        /**
         * Maps codes 0 to 5 to their names, and any other code gives an empty string.
         */
        private String activationFunction(int act) {

            switch (act) {
                case 0:
                    return "Linear";

                case 1:
                    return "Tanh";

                case 2:
                    return "Sigmoid";

                case 3:
                    return "Gaussian";

                case 4:
                    return "ReLU";

                case 5:
                    return "SoftSign";

                default:
                    return "";
            }
        }
    }

    /**
     * Shows each top model's training hyperparameters, taken from its training config.
     */
    class HyperparametersTableModel extends AbstractTableModel {

        String[] columnNames;
        /**
         * Three decimal places, so a learning rate of 0.01234 shows as 0.012.
         */
        NumberFormat formatter = new DecimalFormat("0.000");


        public HyperparametersTableModel() {
            columnNames = new String[] { "Model", "Batch Size", "Learning Rate", "Momentum" };
        }


        @Override
        public Class<?> getColumnClass(int col) {
            return String.class;
        }


        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }


        @Override
        public int getRowCount() {
            return result.getResultItems().size();
        }


        @Override
        public int getColumnCount() {
            return columnNames.length;
        }


        @Override
        public Object getValueAt(int row, int col) {

            TrainerResultItem item = result.getResultItems().get(row);

            switch (col) {
                // Rank
                case 0:
                    return row + 1;

                // Batch size
                case 1:
                    // Batch size is shown only for batch training, and otherwise the cell stays
                    // blank.
                    if (item.getTrainingConfig().isBatchTraining()) {
                        return "" + item.getTrainingConfig().getBatchSize();
                    }
                    return "";

                // Learning rate
                case 2:
                    return formatter.format(item.getTrainingConfig().getLearningRate());

                case 3:
                    return formatter.format(item.getTrainingConfig().getMomentum());

                default:
                    return "";
            }
        }
    }

}
