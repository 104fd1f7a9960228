/*
 * Swing panel that edits a genetic-trainer config across five tabs: genes and output, training
 * data, network search, the genetic algorithm with fitness, stopping and logging, and compound
 * clusters. The fields are filled from the config, and then the training file's columns feed the
 * output combo, the breakpoint variable editor and, on request, the gene table. Change listeners
 * are attached only after that, so they set modified for user edits alone. commitChanges parses
 * every field into a new config, stops at the first bad value, and compares the result with a
 * saved config of the same name.
 */
package com.norsavia.models.genetictrainer.ui;

import com.norsavia.common.ColumnInfo;
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.cluster.ClusterInfo;
import com.norsavia.models.cluster.ClusterInfoEditDialog;
import com.norsavia.models.cluster.VariableBreakpoints;
import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.models.genetictrainer.InputGene;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.models.neuralnet.TrainingConfigPanel;
import com.norsavia.models.ui.ModelConfigPanel;
import com.norsavia.utils.file.CsvFileReader;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

/**
 * Edits the settings a genetic trainer run reads. commitChanges validates every field and only
 * then replaces the held config, so a refused commit leaves it untouched.
 */
public class GeneticTrainerConfigEditor extends JPanel {

    /**
     * Indexed by modelTypeCB's selection: index 0 is regular and index 1 is compound. Both the
     * combo's items and this array must keep that order.
     */
    private static final String[] MODEL_TYPES = { "regular", "compound" };
    /**
     * These strings are both the items of clusterTypeCB and the card names in clusterCards. The
     * action listener shows a card by passing the selected item straight to CardLayout.show.
     */
    private static final String BREAKPOINTS = "Breakpoints", MIN_MAX = "Min Max";

    GeneticTrainerConfig config;
    /**
     * Set by the document, button, combo and table-model listeners and cleared only through
     * setModified. Reads and writes are direct with no synchronization.
     */
    boolean modified = false;
    boolean appComponentContext = true;
    /**
     * While true, outputChanged ignores the action events that refilling outputCB fires.
     */
    boolean loadingColumns = false;

    // training file columns and their ranges, read when the file is known
    String[] fileColumns = new String[0];
    HashMap<String, ColumnInfo> fileInfos = new HashMap<>();

    /**
     * Created in initComponents; loadFileColumns reads the training file path from it.
     */
    TrainingConfigPanel trainingPanel;
    ModelConfigPanel modelConfigPanel;
    GeneTableModel genesModel = new GeneTableModel();
    JTable genesTable = new JTable(genesModel);
    JComboBox<String> outputCB = new JComboBox<>();
    JTextField outputMinTF, outputMaxTF;

    JComboBox<String> modelTypeCB = new JComboBox<>(new String[] { LocaleData.getMessage("regularmodel"), LocaleData.getMessage("compoundmodel") });
    JTextField popSizeTF, topResultsTF, selectionBiasTF, replaceFracTF, threadsTF, maxHiddenLayersTF, maxNodesTF;
    JCheckBox optNetworkTypeCB, optHiddenActCB, optOutputActCB, optInputNormCB, optOutputNormCB, optDropoutCB;
    JTextField trainWeightTF, testWeightTF, deadBandsTF, dccWeightsTF, penaltyPerGeneTF;
    JCheckBox penalizeOverfittingCB, useStoppingCB, logFitnessCB;
    JComboBox<String> stoppingOptionCB = new JComboBox<>(new String[] { LocaleData.getMessage("modelstested"), LocaleData.getMessage("hours") });
    JTextField stoppingTF, logFileTF;

    JComboBox<String> clusterTypeCB = new JComboBox<>(new String[] { BREAKPOINTS, MIN_MAX });
    JPanel clusterCards = new JPanel(new CardLayout());
    DefaultTableModel breakpointsModel;
    JTable breakpointsTable;
    /**
     * A working copy of the config's clusters. It is edited in place by the cluster dialog and
     * copied again into the new config on commit.
     */
    ArrayList<ClusterInfo> clusters;
    ClusterTableModel clustersModel = new ClusterTableModel();
    JTable clustersTable = new JTable(clustersModel);
    JTextField maxPatternsTF, maxAgeTF, minPatternsTF, purgePercentTF;
    JCheckBox enablePurgeCB;
    JTabbedPane tabs = new JTabbedPane();

    public GeneticTrainerConfigEditor(Component parent, GeneticTrainerConfig config) {
	this.config = config;
	initComponents();
	// Must follow initComponents, because it reads trainingPanel and sets an editor on
	// breakpointsTable. With false, a missing or unreadable file is not reported at construction.
	loadFileColumns(false);
	// Listeners come last, so filling the fields leaves the editor unmodified.
	watch(this);
	// Table edits, gene refills and cluster changes all mark the editor modified.
	genesModel.addTableModelListener(e -> modified = true);
	breakpointsModel.addTableModelListener(e -> modified = true);
	clustersModel.addTableModelListener(e -> modified = true);
    }

    private void initComponents() {
	setLayout(new BorderLayout());

	// Inputs and output
	for (InputGene gene : config.getInputs()) {
	    ColumnInfo ci = gene.getInputs(0);
	    // Only the first ColumnInfo of each gene is shown. Its name, min and max, together with
	    // the mandatory flag, form one editable row.
	    genesModel.rows.add(new Object[] { ci.getName(), ci.getMin(), ci.getMax(), gene.isMandatory() });
	}
	outputCB.setEditable(true);
	// A config without outputs leaves the output name and range fields empty.
	ColumnInfo out = config.getOutputs().length > 0 ? config.getOutputs()[0] : null;
	outputCB.setSelectedItem(out == null ? "" : out.getName());
	outputMinTF = tf(out == null ? "" : out.getMin());
	outputMaxTF = tf(out == null ? "" : out.getMax());
	// Registered after the initial selection, so the editor's own fill does not run outputChanged.
	outputCB.addActionListener(e -> outputChanged());
	JPanel genesButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
	genesButtons.add(button("fillfromtrainingfile", e -> loadFileColumns(true)));
	// The gene model's remove sorts the indices itself, so selected rows can be removed in any
	// order.
	genesButtons.add(button("removeselected", e -> genesModel.remove(genesTable.getSelectedRows())));
	JPanel genesPanel = new JPanel(new BorderLayout());
	genesPanel.setBorder(BorderFactory.createTitledBorder(LocaleData.getMessage("inputgenes")));
	genesPanel.add(new JScrollPane(genesTable), BorderLayout.CENTER);
	genesPanel.add(genesButtons, BorderLayout.SOUTH);
	JPanel ioPanel = new JPanel(new BorderLayout());
	ioPanel.add(genesPanel, BorderLayout.CENTER);
	ioPanel.add(GuiUtilities.form(LocaleData.getMessage("output"), label("output"), outputCB, label("min"), outputMinTF,
		label("max"), outputMaxTF), BorderLayout.SOUTH);
	tabs.addTab(LocaleData.getMessage("inputsandoutput"), ioPanel);

	// Training data and training settings, with the optimize boxes for batch, momentum and rate
	trainingPanel = new TrainingConfigPanel(config.getTrainingConfig());
	// Batch size, momentum and learning rate are optimize options that belong to this config but
	// are shown on the training panel.
	trainingPanel.setGenTrainOptions(config.isOptBatchSize(), config.isOptMomentum(), config.isOptLearningRate());
	trainingPanel.addPropertyChangeListener(evt -> {
	    // When the panel asks to load variables, genes are filled from the file only if the gene
	    // table is still empty. Otherwise only the columns are refreshed.
	    if ("LoadInputVariables".equals(evt.getPropertyName()))
		loadFileColumns(genesModel.rows.isEmpty());
	});
	tabs.addTab(LocaleData.getMessage("trainingdata"), trainingPanel);

	// Network search: the settings used when not optimized come from the model config
	maxHiddenLayersTF = tf(config.getMaxHiddenLayers());
	// The maximum nodes per hidden layer.
	maxNodesTF = tf(config.getMaxNodesPerHiddenLayer());
	optNetworkTypeCB = cb("optnetworktype", config.isOptNetworkType());
	optHiddenActCB = cb("opthiddenactfunc", config.isOptHiddenActFunc());
	optOutputActCB = cb("optoutputactfunc", config.isOptOutputActFunc());
	optInputNormCB = cb("optinputnorm", config.isOptInputNorm());
	optOutputNormCB = cb("optoutputnorm", config.isOptOutputNorm());
	optDropoutCB = cb("optdropout", config.isOptDropout());
	// the run sets the hidden layers from each genome; the panel only needs a valid entry there
	ModelConfig fixed = new ModelConfig(config.getModelConfig());
	// A config without hidden layers gets a single layer of one node. This only gives the panel a
	// value to show.
	if (fixed.getHiddenLayers() == null || fixed.getHiddenLayers().length == 0)
	    fixed.setHiddenLayers(new int[] { 1 });
	// The panel edits a copy, so the held config's model settings stay unchanged until commit.
	modelConfigPanel = new ModelConfigPanel(fixed);
	modelConfigPanel.setBorder(BorderFactory.createTitledBorder(LocaleData.getMessage("fixednetworksettings")));
	JPanel netPanel = new JPanel(new BorderLayout());
	JPanel searchPanel = new JPanel(new BorderLayout());
	searchPanel.add(GuiUtilities.form(LocaleData.getMessage("networksearch"), label("maxhiddenlayers"), maxHiddenLayersTF,
		label("maxnodesperhiddenlayer"), maxNodesTF, label(null), optNetworkTypeCB, label(null), optHiddenActCB,
		label(null), optOutputActCB, label(null), optInputNormCB, label(null), optOutputNormCB,
		label(null), optDropoutCB), BorderLayout.NORTH);
	netPanel.add(searchPanel, BorderLayout.WEST);
	netPanel.add(modelConfigPanel, BorderLayout.CENTER);
	tabs.addTab(LocaleData.getMessage("network"), netPanel);

	// Genetic algorithm, fitness, stopping and logging
	modelTypeCB.setSelectedIndex("compound".equals(config.getModelType()) ? 1 : 0);
	// Tab 4 is the compound clusters tab, the fifth one added. The listener is registered after
	// the initial selection, before that tab exists, so it cannot fire too early.
	modelTypeCB.addActionListener(e -> tabs.setEnabledAt(4, modelTypeCB.getSelectedIndex() == 1));
	popSizeTF = tf(config.getGAPopSize());
	topResultsTF = tf(config.getNumTopResults());
	selectionBiasTF = tf(config.getSelectionBias());
	replaceFracTF = tf(config.getReplaceFrac());
	threadsTF = tf(config.getNumTrainingThreads());
	trainWeightTF = tf(config.getTrainErrorFitnessWeight());
	testWeightTF = tf(config.getTestErrorFitnessWeight());
	// For example, dead bands of [0.0, 5.0] show as "0.0, 5.0", which list() parses back.
	deadBandsTF = tf(join(config.getDccFitnessDeadBands()));
	dccWeightsTF = tf(join(config.getDccFitnessWeights()));
	penalizeOverfittingCB = cb("penalizeoverfitting", config.isPenalizeOverfitting());
	penaltyPerGeneTF = tf(config.getPenaltyPerGene());
	useStoppingCB = cb("usestoppingcriteria", config.isUseStoppingCriteria());
	// Any option other than models tested is shown as hours.
	stoppingOptionCB.setSelectedIndex(config.getStoppingCriteriaOption() == GeneticTrainerConfig.STOPPING_CRITERIA_MODELS_TESTED ? 0 : 1);
	stoppingTF = tf(config.getStoppingCriteria());
	logFitnessCB = cb("logfitnessdata", config.isLogFitnessData());
	logFileTF = tf(config.getLogFitnessDataFile());
	logFileTF.setColumns(25);
	JPanel gaPanel = new JPanel();
	gaPanel.setLayout(new GroupLayout(gaPanel));
	JPanel gaForm = GuiUtilities.form(LocaleData.getMessage("geneticalgorithm"), label("modeltype"), modelTypeCB,
		label("populationsize"), popSizeTF, label("numtopresults"), topResultsTF, label("selectionbias"), selectionBiasTF,
		label("replacefraction"), replaceFracTF, label("trainingthreads"), threadsTF);
	JPanel fitForm = GuiUtilities.form(LocaleData.getMessage("fitness"), label("trainerrorweight"), trainWeightTF,
		label("testerrorweight"), testWeightTF, label("dccdeadbands"), deadBandsTF, label("dccweights"), dccWeightsTF,
		label(null), penalizeOverfittingCB, label("penaltypergene"), penaltyPerGeneTF);
	JPanel stopForm = GuiUtilities.form(LocaleData.getMessage("stoppingcriteria"), label(null), useStoppingCB,
		label("stoppingoption"), stoppingOptionCB, label("stoppingvalue"), stoppingTF);
	JPanel logForm = GuiUtilities.form(LocaleData.getMessage("fitnesslogging"), label(null), logFitnessCB,
		label("logfitnessdatafile"), logFileTF);
	GroupLayout gl = (GroupLayout) gaPanel.getLayout();
	gl.setHorizontalGroup(gl.createSequentialGroup()
		.addGroup(gl.createParallelGroup().addComponent(gaForm).addComponent(stopForm))
		.addGroup(gl.createParallelGroup().addComponent(fitForm).addComponent(logForm)));
	gl.setVerticalGroup(gl.createSequentialGroup()
		.addGroup(gl.createParallelGroup().addComponent(gaForm).addComponent(fitForm))
		.addGroup(gl.createParallelGroup().addComponent(stopForm).addComponent(logForm)));
	JPanel gaTab = new JPanel(new BorderLayout());
	gaTab.add(gaPanel, BorderLayout.NORTH);
	tabs.addTab(LocaleData.getMessage("geneticalgorithm"), gaTab);

	// Compound model clusters: breakpoints or min/max cluster definitions
	breakpointsModel = new DefaultTableModel(new Object[] { LocaleData.getMessage("variablename"), LocaleData.getMessage("breakpoint") + " 1",
		LocaleData.getMessage("breakpoint") + " 2", LocaleData.getMessage("breakpoint") + " 3", LocaleData.getMessage("breakpoint") + " 4" }, 0);
	// At most four breakpoints per variable fit the table. Further breakpoints are not shown, and
	// commit rebuilds the list from the table alone.
	for (VariableBreakpoints vb : config.getBreakpoints()) {
	    Object[] row = { vb.getVariableName(), "", "", "", "" };
	    for (int i = 0; i < vb.getBreakpoints().length && i < 4; i++)
		row[i + 1] = "" + vb.getBreakpoints(i);
	    breakpointsModel.addRow(row);
	}
	breakpointsTable = new JTable(breakpointsModel);
	clusters = new ArrayList<>(Arrays.asList(ClusterInfo.copyOf(config.getClusters())));
	JPanel bpButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
	bpButtons.add(button("add", e -> breakpointsModel.addRow(new Object[] { "", "", "", "", "" })));
	bpButtons.add(button("remove", e -> {
	    int[] rows = breakpointsTable.getSelectedRows();
	    // Removing from the highest selected row down keeps the lower indices valid.
	    for (int i = rows.length - 1; i >= 0; i--)
		breakpointsModel.removeRow(rows[i]);
	}));
	JPanel bpPanel = new JPanel(new BorderLayout());
	bpPanel.add(new JScrollPane(breakpointsTable), BorderLayout.CENTER);
	bpPanel.add(bpButtons, BorderLayout.SOUTH);
	JPanel clButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
	clButtons.add(button("add", e -> editCluster(-1)));
	// With no row selected, getSelectedRow is -1, so Edit opens a new cluster just as Add does.
	clButtons.add(button("edit", e -> editCluster(clustersTable.getSelectedRow())));
	clButtons.add(button("remove", e -> clustersModel.remove(clustersTable.getSelectedRows())));
	JPanel clPanel = new JPanel(new BorderLayout());
	clPanel.add(new JScrollPane(clustersTable), BorderLayout.CENTER);
	clPanel.add(clButtons, BorderLayout.SOUTH);
	clusterCards.add(bpPanel, BREAKPOINTS);
	clusterCards.add(clPanel, MIN_MAX);
	// Registered before the saved choice is selected, so that selection shows its card.
	clusterTypeCB.addActionListener(e -> ((CardLayout) clusterCards.getLayout()).show(clusterCards, (String) clusterTypeCB.getSelectedItem()));
	clusterTypeCB.setSelectedItem(config.isUseManualClusterDefinition() ? MIN_MAX : BREAKPOINTS);
	maxPatternsTF = tf(config.getMaxNumOfPatternsPerCluster());
	maxAgeTF = tf(config.getMaxAgeOfDataInDays());
	minPatternsTF = tf(config.getMinNumberOfPatternsPerClusterToBeSignificant());
	enablePurgeCB = cb("enabledatapurging", config.isEnableDataPurging());
	purgePercentTF = tf(config.getPurgeThresholdPercent());
	JPanel cnnPanel = new JPanel(new BorderLayout());
	cnnPanel.add(GuiUtilities.form(null, label("clusterdefinition"), clusterTypeCB), BorderLayout.NORTH);
	cnnPanel.add(clusterCards, BorderLayout.CENTER);
	cnnPanel.add(GuiUtilities.form(LocaleData.getMessage("clusterdata"), label("maxpatternspercluster"), maxPatternsTF,
		label("maxageofdataindays"), maxAgeTF, label("minpatternspercluster"), minPatternsTF, label(null), enablePurgeCB,
		label("purgethresholdpercent"), purgePercentTF), BorderLayout.SOUTH);
	tabs.addTab(LocaleData.getMessage("compoundclusters"), cnnPanel);
	// Only the compound model type enables the cluster tab.
	tabs.setEnabledAt(4, modelTypeCB.getSelectedIndex() == 1);

	add(tabs, BorderLayout.CENTER);
    }

    private static JLabel label(String key) {
	return new JLabel(key == null ? "" : LocaleData.getMessage(key));
    }

    /**
     * Any value is shown through its string form, for example 0.5 becomes "0.5".
     */
    private static JTextField tf(Object value) {
	return new JTextField("" + value, 8);
    }

    private static JCheckBox cb(String key, boolean selected) {
	JCheckBox box = new JCheckBox(LocaleData.getMessage(key));
	box.setSelected(selected);
	return box;
    }

    private static JButton button(String key, java.awt.event.ActionListener l) {
	JButton b = new JButton(LocaleData.getMessage(key));
	b.addActionListener(l);
	return b;
    }

    /**
     * Arrays.toString gives "[1.0, 2.0]", and the brackets are cut off to leave "1.0, 2.0". An
     * empty array gives "".
     */
    private static String join(double[] vals) {
	String s = Arrays.toString(vals);
	return s.substring(1, s.length() - 1);
    }

    /** Marks the editor modified on any typed text, button or combo change. */
    private void watch(Container c) {
	// One listener is shared by every text field. Each kind of document change marks the editor
	// modified.
	DocumentListener docListener = new DocumentListener() {
	    public void insertUpdate(DocumentEvent e) { modified = true; }
	    public void removeUpdate(DocumentEvent e) { modified = true; }
	    public void changedUpdate(DocumentEvent e) { modified = true; }
	};
	// Walks the whole component tree. The tabbed pane holds every tab as a child, so all tabs are
	// covered.
	for (Component comp : c.getComponents()) {
	    if (comp instanceof JTextComponent)
		((JTextComponent) comp).getDocument().addDocumentListener(docListener);
	    else if (comp instanceof AbstractButton)
		((AbstractButton) comp).addActionListener(e -> modified = true);
	    else if (comp instanceof JComboBox) {
		((JComboBox<?>) comp).addActionListener(e -> modified = true);
		// The search stops at a combo box, so its inner editor field and arrow button get no
		// listeners. Only its action listener marks changes.
		continue;
	    }
	    // Text components and buttons are also Containers, so they are still descended into.
	    if (comp instanceof Container)
		watch((Container) comp);
	}
    }

    /**
     * Reads the training file's columns and ranges; with fillGenes the gene table is rebuilt from
     * them (every numeric, non-constant column but the output), keeping the mandatory flags.
     */
    private void loadFileColumns(boolean fillGenes) {
	String file = trainingPanel.getTrainDataFile();
	// The columns and ranges are cleared first, so a missing or failed file leaves both empty.
	fileColumns = new String[0];
	fileInfos.clear();
	// The error is reported only for a user-requested fill. A missing file at construction passes
	// silently.
	if (!new File(file).isFile()) {
	    if (fillGenes)
		JOptionPane.showMessageDialog(this, LocaleData.getMessage("errorreadingtrainingfile") + "\n" + file,
			LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
	    return;
	}
	// The reader supplies the header names. GetColumnInfos then scans the file for each column's
	// range, and the two arrays are paired by index.
	try (CsvFileReader reader = new CsvFileReader(file, null)) {
	    fileColumns = reader.getColumnNames();
	    ColumnInfo[] infos = CsvFileReader.GetColumnInfos(new File(file), fileColumns);
	    for (int i = 0; i < fileColumns.length; i++)
		fileInfos.put(fileColumns[i], infos[i]);
	} catch (Exception ex) {
	    ex.printStackTrace(System.err);
	    JOptionPane.showMessageDialog(this, LocaleData.getMessage("errorreadingtrainingfile") + "\n" + ex.getMessage(),
		    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
	    return;
	}
	// refilling the combo must not count as choosing an output
	loadingColumns = true;
	// The current output name is read before the items are removed, because clearing the combo
	// changes its selection. The name is then restored.
	String output = outputName();
	outputCB.removeAllItems();
	for (String col : fileColumns)
	    outputCB.addItem(col);
	outputCB.setSelectedItem(output);
	loadingColumns = false;
	// The variable cell of the breakpoint table becomes a drop-down of the file's columns.
	JComboBox<String> varCB = new JComboBox<>(fileColumns);
	breakpointsTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(varCB));
	if (fillGenes) {
	    // Mandatory flags are remembered by column name, so a column that stays a gene keeps its
	    // flag after the rebuild.
	    HashMap<String, Boolean> mandatory = new HashMap<>();
	    for (Object[] row : genesModel.rows)
		mandatory.put((String) row[0], (Boolean) row[3]);
	    genesModel.rows.clear();
	    for (String col : fileColumns) {
		ColumnInfo ci = fileInfos.get(col);
		// The output is skipped, and so is any column whose min is not below its max. A column of
		// constant 5, with min = max = 5, is left out.
		if (col.equals(outputName()) || !(ci.getMin() < ci.getMax()))
		    continue;
		genesModel.rows.add(new Object[] { col, ci.getMin(), ci.getMax(), mandatory.getOrDefault(col, false) });
	    }
	    // Once the constructor has registered its listener, this refresh also marks the editor
	    // modified.
	    genesModel.fireTableDataChanged();
	}
    }

    /** A chosen output takes its range from the file and leaves the gene list. */
    private void outputChanged() {
	String name = outputName();
	// A name typed in that is not a file column has no range, so nothing changes.
	ColumnInfo ci = fileInfos.get(name);
	if (ci == null || loadingColumns)
	    return;
	outputMinTF.setText("" + ci.getMin());
	outputMaxTF.setText("" + ci.getMax());
	// The loop runs downward, so removing a row does not shift the ones still to be checked.
	for (int i = genesModel.rows.size() - 1; i >= 0; i--)
	    if (genesModel.rows.get(i)[0].equals(name))
		genesModel.remove(new int[] { i });
    }

    private String outputName() {
	// For an editable combo, the editor's text is used, so a typed name counts before it is
	// committed as a selection.
	Object o = outputCB.isEditable() ? outputCB.getEditor().getItem() : outputCB.getSelectedItem();
	return o == null ? "" : o.toString().trim();
    }

    /** Variables a cluster may be defined on: the file's columns but the output, plus the genes. */
    private String[] clusterVarNames() {
	ArrayList<String> names = new ArrayList<>(Arrays.asList(fileColumns));
	// ArrayList.remove(Object) takes out only the first column named like the output.
	names.remove(outputName());
	// Genes without a column in the file are still offered, which keeps clusters definable before
	// a file is read.
	for (Object[] row : genesModel.rows)
	    if (!names.contains(row[0]))
		names.add((String) row[0]);
	return names.toArray(new String[0]);
    }

    private void editCluster(int row) {
	// A negative row starts a blank cluster. Otherwise the existing object in the list is edited
	// in place.
	ClusterInfo info = row < 0 ? new ClusterInfo("", "", null, null, null, null, null) : clusters.get(row);
	// The dialog gets the names of every cluster except the one being edited.
	ArrayList<String> otherNames = new ArrayList<>();
	for (ClusterInfo c : clusters)
	    if (c != info)
		otherNames.add(c.getName());
	ClusterInfoEditDialog dialog = new ClusterInfoEditDialog(SwingUtilities.getWindowAncestor(this), clusterVarNames(),
		otherNames.toArray(new String[0]), info);
	dialog.setVisible(true);
	// Only a new cluster needs adding, and only on OK. An edited cluster is already in the list.
	if (dialog.getDialogResult() == ClusterInfoEditDialog.OK && row < 0)
	    clusters.add(info);
	// The table is refreshed on any result, because an existing cluster may have been changed in
	// place.
	clustersModel.fireTableDataChanged();
    }

    public void setAppComponentContext(boolean val) {
	appComponentContext = val;
    }

    public GeneticTrainerConfig getConfig() {
	return config;
    }

    public boolean isModified() {
	return modified;
    }

    public void setModified(boolean val) {
	modified = val;
    }

    /**
     * Checks and writes every field into a copy of the config, which then replaces the held one.
     * Against the saved config of the same name it sets redoOpt/redoFitness when the changes need
     * the search or the fitness values redone. False (with a message) when anything is invalid.
     */
    public boolean commitChanges() {
	// Stopping an open cell edit writes the pending value into the table model before it is read.
	for (JTable t : new JTable[] { genesTable, breakpointsTable })
	    if (t.isEditing())
		t.getCellEditor().stopCellEditing();
	// Both panels commit first. If either refuses, this method returns false before any config is
	// built.
	if (!trainingPanel.commitChanges() || !modelConfigPanel.commitChanges())
	    return false;
	try {
	    // All later setters write to c, and config is replaced only after the last check passes.
	    GeneticTrainerConfig c = new GeneticTrainerConfig(config);
	    c.setTrainingConfig(new TrainingConfig(trainingPanel.getTrainingConfig()));
	    c.setModelConfig(new ModelConfig(modelConfigPanel.getModelConfig()));
	    c.setOptBatchSize(trainingPanel.isOptBatchSize());
	    c.setOptMomentum(trainingPanel.isOptMomentum());
	    c.setOptLearningRate(trainingPanel.isOptLearningRate());

	    // inputs and output
	    if (genesModel.rows.isEmpty())
		throw new Exception(LocaleData.getMessage("noinputgenes"));
	    String output = outputName();
	    if (output.isEmpty())
		throw new Exception(LocaleData.getMessage("nooutput"));
	    InputGene[] genes = new InputGene[genesModel.rows.size()];
	    for (int i = 0; i < genes.length; i++) {
		Object[] row = genesModel.rows.get(i);
		// The test is a negated less-than, so it also refuses NaN bounds.
		if (!((Double) row[1] < (Double) row[2]))
		    throw new Exception(LocaleData.getMessage("minmustbelessthanmax") + " " + row[0]);
		if (row[0].equals(output))
		    throw new Exception(LocaleData.getMessage("outputisalsoaninput") + " " + output);
		genes[i] = new InputGene(new ColumnInfo((String) row[0], (Double) row[1], (Double) row[2]));
		genes[i].setMandatory((Boolean) row[3]);
	    }
	    // A lower bound of -Double.MAX_VALUE accepts any finite number, negative ones included.
	    double outMin = dbl(outputMinTF, "output", -Double.MAX_VALUE), outMax = dbl(outputMaxTF, "output", -Double.MAX_VALUE);
	    if (!(outMin < outMax))
		throw new Exception(LocaleData.getMessage("minmustbelessthanmax") + " " + output);
	    c.setInputs(genes);
	    c.setOutputs(new ColumnInfo[] { new ColumnInfo(output, outMin, outMax) });

	    // network search
	    c.setMaxHiddenLayers(integer(maxHiddenLayersTF, "maxhiddenlayers", 1));
	    // The maximum nodes may be 0, and the maximum hidden layers must be at least 1.
	    c.setMaxNodesPerHiddenLayer(integer(maxNodesTF, "maxnodesperhiddenlayer", 0));
	    c.setOptNetworkType(optNetworkTypeCB.isSelected());
	    c.setOptHiddenActFunc(optHiddenActCB.isSelected());
	    c.setOptOutputActFunc(optOutputActCB.isSelected());
	    c.setOptInputNorm(optInputNormCB.isSelected());
	    c.setOptOutputNorm(optOutputNormCB.isSelected());
	    c.setOptDropout(optDropoutCB.isSelected());

	    // genetic algorithm, fitness, stopping, logging
	    c.setModelType(MODEL_TYPES[modelTypeCB.getSelectedIndex()]);
	    // The population needs at least 2 members.
	    c.setGAPopSize(integer(popSizeTF, "populationsize", 2));
	    c.setNumTopResults(integer(topResultsTF, "numtopresults", 1));
	    // Double.MIN_VALUE is the smallest positive double, so the selection bias must be strictly
	    // above 0.
	    c.setSelectionBias(dbl(selectionBiasTF, "selectionbias", Double.MIN_VALUE));
	    // Together with the check below, the replace fraction must lie in [0, 1].
	    c.setReplaceFrac(dbl(replaceFracTF, "replacefraction", 0));
	    if (c.getReplaceFrac() > 1)
		throw new Exception(LocaleData.getMessage("invalidvaluefor") + " " + LocaleData.getMessage("replacefraction"));
	    c.setNumTrainingThreads(integer(threadsTF, "trainingthreads", 1));
	    c.setTrainErrorFitnessWeight(dbl(trainWeightTF, "trainerrorweight", 0));
	    c.setTestErrorFitnessWeight(dbl(testWeightTF, "testerrorweight", 0));
	    // The dead bands and the weights are comma lists of numbers of at least 0. For example,
	    // bands "0, 5" with weights "1" fail the length check.
	    c.setDccFitnessDeadBands(list(deadBandsTF, "dccdeadbands"));
	    c.setDccFitnessWeights(list(dccWeightsTF, "dccweights"));
	    if (c.getDccFitnessDeadBands().length != c.getDccFitnessWeights().length)
		throw new Exception(LocaleData.getMessage("mismatcheddcc"));
	    // The total weight the config reports must be positive. The negated test also refuses NaN.
	    if (!(c.getTotalFitnessWeight() > 0))
		throw new Exception(LocaleData.getMessage("invalidvaluefor") + " " + LocaleData.getMessage("fitness"));
	    c.setPenalizeOverfitting(penalizeOverfittingCB.isSelected());
	    c.setPenaltyPerGene(dbl(penaltyPerGeneTF, "penaltypergene", 0));
	    c.setUseStoppingCriteria(useStoppingCB.isSelected());
	    c.setStoppingCriteriaOption(stoppingOptionCB.getSelectedIndex() == 0 ? GeneticTrainerConfig.STOPPING_CRITERIA_MODELS_TESTED
		    : GeneticTrainerConfig.STOPPING_CRITERIA_HOURS);
	    c.setStoppingCriteria(integer(stoppingTF, "stoppingvalue", 1));
	    c.setLogFitnessData(logFitnessCB.isSelected());
	    c.setLogFitnessDataFile(logFileTF.getText().trim());
	    // Logging needs a file name, and an all-blank name counts as empty after trimming.
	    if (c.isLogFitnessData() && c.getLogFitnessDataFile().isEmpty())
		throw new Exception(LocaleData.getMessage("nologfile"));

	    // compound clusters
	    if ("compound".equals(c.getModelType())) {
		// Cluster settings are validated only for compound models. The manual definition needs at
		// least one cluster, and the breakpoint definition needs at least one breakpoint row.
		c.setUseManualClusterDefinition(MIN_MAX.equals(clusterTypeCB.getSelectedItem()));
		c.setClusters(ClusterInfo.copyOf(clusters.toArray(new ClusterInfo[0])));
		c.setBreakpoints(breakpoints(output));
		c.setMaxNumOfPatternsPerCluster(integer(maxPatternsTF, "maxpatternspercluster", 1));
		c.setMaxAgeOfDataInDays(integer(maxAgeTF, "maxageofdataindays", 0));
		c.setMinNumberOfPatternsPerClusterToBeSignificant(integer(minPatternsTF, "minpatternspercluster", 0));
		c.setEnableDataPurging(enablePurgeCB.isSelected());
		c.setPurgeThresholdPercent(integer(purgePercentTF, "purgethresholdpercent", 0));
		if (c.isUseManualClusterDefinition() && c.getClusters().length == 0)
		    throw new Exception(LocaleData.getMessage("noclusters"));
		if (!c.isUseManualClusterDefinition() && c.getBreakpoints().length == 0)
		    throw new Exception(LocaleData.getMessage("nobreakpoints"));
	    } else {
		// a regular model reads no cluster variables from the training file
		c.setBreakpoints(new VariableBreakpoints[0]);
		// Both lists are emptied, so a regular config carries none of the cluster definitions
		// still held in the editor.
		c.setClusters(new ClusterInfo[0]);
	    }

	    // The saved file of the same name is the baseline. The checks only turn redoOpt and
	    // redoFitness on here, never off.
	    if (PlatformSettings.GetGeneticTrainerFileFromName(c.getName()).exists()) {
		GeneticTrainerConfig saved = GeneticTrainerConfig.load(c.getName());
		if (saved != null) {
		    if (c.checkRedoOpt(saved))
			c.setRedoOpt(true);
		    if (c.checkRedoFitnessSpecs(saved))
			c.setRedoFitness(true);
		}
	    }
	    // This is reached only after every check has passed.
	    config = c;
	    return true;
	} catch (Exception ex) {
	    JOptionPane.showMessageDialog(this, ex.getMessage(), LocaleData.getMessage("invalidsetting"), JOptionPane.ERROR_MESSAGE);
	    return false;
	}
    }

    /**
     * The text is trimmed and parsed. A value below min or non-numeric text both produce one
     * message that names the field and its minimum, for example "(>= 1)".
     */
    private static int integer(JTextField tf, String key, int min) throws Exception {
	try {
	    int v = Integer.parseInt(tf.getText().trim());
	    if (v >= min)
		return v;
	} catch (NumberFormatException ex) {
	}
	throw new Exception(LocaleData.getMessage("invalidvaluefor") + " " + LocaleData.getMessage(key) + " (>= " + min + ")");
    }

    /**
     * Only finite values of at least min pass. "NaN" and "Infinity" both parse, but they are
     * refused here.
     */
    private static double dbl(JTextField tf, String key, double min) throws Exception {
	try {
	    double v = Double.parseDouble(tf.getText().trim());
	    if (v >= min && Double.isFinite(v))
		return v;
	} catch (NumberFormatException ex) {
	}
	throw new Exception(LocaleData.getMessage("invalidvaluefor") + " " + LocaleData.getMessage(key));
    }

    /**
     * An empty field gives an empty list rather than an error. Otherwise each comma-separated part
     * must be a number of at least 0, for example "0, 2.5".
     */
    private static double[] list(JTextField tf, String key) throws Exception {
	String text = tf.getText().trim();
	if (text.isEmpty())
	    return new double[0];
	String[] parts = text.split(",");
	double[] vals = new double[parts.length];
	try {
	    for (int i = 0; i < parts.length; i++)
		vals[i] = Double.parseDouble(parts[i].trim());
	} catch (NumberFormatException ex) {
	    throw new Exception(LocaleData.getMessage("invalidvaluefor") + " " + LocaleData.getMessage(key));
	}
	for (double v : vals)
	    if (!(v >= 0))
		throw new Exception(LocaleData.getMessage("invalidvaluefor") + " " + LocaleData.getMessage(key));
	return vals;
    }

    /** Rows with a variable name; their filled cells must be increasing numbers. */
    private VariableBreakpoints[] breakpoints(String output) throws Exception {
	// Rows with a blank variable are skipped. Each named row must use a new variable other than
	// the output, and its filled cells must strictly increase.
	ArrayList<VariableBreakpoints> list = new ArrayList<>();
	ArrayList<String> names = new ArrayList<>();
	for (int r = 0; r < breakpointsModel.getRowCount(); r++) {
	    Object name = breakpointsModel.getValueAt(r, 0);
	    if (name == null || name.toString().trim().isEmpty())
		continue;
	    String var = name.toString().trim();
	    if (names.contains(var) || var.equals(output))
		throw new Exception(LocaleData.getMessage("invalidbreakpointvariable") + " " + var);
	    names.add(var);
	    ArrayList<Double> vals = new ArrayList<>();
	    try {
		for (int col = 1; col < breakpointsModel.getColumnCount(); col++) {
		    Object cell = breakpointsModel.getValueAt(r, col);
		    if (cell != null && !cell.toString().trim().isEmpty())
			vals.add(Double.parseDouble(cell.toString().trim()));
		}
	    } catch (NumberFormatException ex) {
		vals.clear();
	    }
	    double[] breaks = new double[vals.size()];
	    // A value not above the one before it empties the array, which ends the loop. For example,
	    // "3, 1" fails, while "1, 3" gives [1.0, 3.0].
	    for (int i = 0; i < breaks.length; i++) {
		breaks[i] = vals.get(i);
		if (i > 0 && breaks[i] <= breaks[i - 1])
		    breaks = new double[0];
	    }
	    if (breaks.length == 0)
		throw new Exception(LocaleData.getMessage("invalidbreakpoints") + " " + var);
	    list.add(new VariableBreakpoints(var, breaks));
	}
	return list.toArray(new VariableBreakpoints[0]);
    }

    /** One row per input gene: column name, min, max, mandatory. */
    class GeneTableModel extends AbstractTableModel {
	ArrayList<Object[]> rows = new ArrayList<>();
	/**
	 * Columns by index: 0 is the name, 1 the min, 2 the max and 3 the mandatory flag.
	 */
	final String[] names = { "input", "min", "max", "mandatory" };

	public int getRowCount() { return rows.size(); }
	public int getColumnCount() { return names.length; }
	public Object getValueAt(int r, int c) { return rows.get(r)[c]; }
	@Override
	public String getColumnName(int c) { return LocaleData.getMessage(names[c]); }
	/**
	 * The column classes let JTable use numeric editors for min and max and a check box for
	 * mandatory.
	 */
	@Override
	public Class<?> getColumnClass(int c) { return c == 0 ? String.class : c == 3 ? Boolean.class : Double.class; }
	/**
	 * The input name cannot be edited.
	 */
	@Override
	public boolean isCellEditable(int r, int c) { return c > 0; }
	@Override
	public void setValueAt(Object val, int r, int c) {
	    // A null value is ignored, so the cell keeps its last value.
	    if (val != null) {
		rows.get(r)[c] = val;
		fireTableCellUpdated(r, c);
	    }
	}

	/**
	 * The indices are sorted in place and removed from the highest down. Removing rows 1 and 3
	 * therefore takes out 3 first, leaving 1 valid.
	 */
	void remove(int[] indices) {
	    Arrays.sort(indices);
	    for (int i = indices.length - 1; i >= 0; i--)
		rows.remove(indices[i]);
	    fireTableDataChanged();
	}
    }

    /** The min/max clusters: name and input ranges. */
    class ClusterTableModel extends AbstractTableModel {
	/**
	 * The table is built in a field initializer, before initComponents assigns clusters. Until
	 * then it reports zero rows.
	 */
	public int getRowCount() { return clusters == null ? 0 : clusters.size(); }
	public int getColumnCount() { return 2; }
	/**
	 * Column 1 shows the cluster's input ranges as text.
	 */
	public Object getValueAt(int r, int c) { return c == 0 ? clusters.get(r).getName() : clusters.get(r).getClusterInfo(true); }
	@Override
	public String getColumnName(int c) { return LocaleData.getMessage(c == 0 ? "clustername" : "inputranges"); }

	/**
	 * Removes the highest index first, for the same reason as the gene table.
	 */
	void remove(int[] indices) {
	    Arrays.sort(indices);
	    for (int i = indices.length - 1; i >= 0; i--)
		clusters.remove(indices[i]);
	    fireTableDataChanged();
	}
    }
}
