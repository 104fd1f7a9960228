/*
 * Hosts the editing window for one model: a toolbar and menus around a center panel, into which
 * the model's own editor component is placed. A model arrives in one of two ways: directly through
 * the IModel constructor, or through initialize(ModelFile), which loads it on a background thread
 * and then hands it to the private initialize on the Swing event thread. The private initialize
 * swaps in the editor, moves the property-change registration to the new model and refreshes the
 * menus; reconfiguring the I/O list runs it again. Save, save-as, save-as-compound and
 * close-with-save first ask the editor to commit its pending changes. The frame listens for the
 * model's modelValid property to enable the test and actual-vs-predicted buttons.
 */
package com.norsavia.models.ui;

import com.norsavia.common.DoubleRange;
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.FOPDT.FOPDTModel;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelFile;
import com.norsavia.models.ModelParameterInfo;
import com.norsavia.models.ModelTypes;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.compoundneural.CompoundNeuralModelEditor;
import com.norsavia.models.customcoded.CustomCodedModel;
import com.norsavia.models.hybrid.HybridModel;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.rbfnet.RBFNetModel;
import com.norsavia.models.regression.NonLinearRegression;
import com.norsavia.models.utils.MinMaxExportImport;
import com.norsavia.utils.LogInitializer;
import com.norsavia.utils.ui.ExtFileChooser;
import com.norsavia.utils.ui.GFrame;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The frame is registered as a listener on the model it holds; initialize removes it from the
 * previously held model before adding it to the next one.
 */
public class ModelEditorFrame extends GFrame implements PropertyChangeListener {

    /**
     * I/O limit dialog cached across clicks and reused while open; it is recreated when null or
     * when isClosed reports true, and it is dropped after an import.
     */
    IOConfigDialog ioDialog;
    /**
     * The model being edited. It is null until a model is given or loaded, which is why several
     * handlers check it first. The loader thread writes it before queuing initialize on the event
     * thread.
     */
    protected transient IModel model;
    /**
     * The editor component supplied by the model through getModelEditor, placed in the center of
     * customPanel. It is null until the first initialize runs, and it is replaced on each later
     * run.
     */
    private AbstractModelEditor modelEditor;

    /**
     * Title shared by the dialogs of the import-from-model flow.
     */
    private static final String IMPORT_FROM_MODEL_TITLE = "Import from Neural Network Model";

    /**
     * Builds the widgets and installs the given model and its editor right away, then sets up
     * logging, the close handler and the icons; the model appears synchronously, with no loading
     * phase.
     */
    public ModelEditorFrame(IModel model) {
        initComponents();
        initialize(model);
        initLogging();
        initWrapup();
    }

    /**
     * Builds a frame that shows only the loading label; a model is supplied afterwards through
     * initialize(ModelFile).
     */
    public ModelEditorFrame() throws Exception {
        initComponents();
        initWrapup();
        initLogging();
    }

    /**
     * Sets up the model_editor log through LogInitializer.
     */
    private void initLogging() {
        LogInitializer.initalizeLog("model_editor", 2);
    }

    /**
     * Routes the window close button to close(), which may refuse to close while unsaved changes
     * remain; DO_NOTHING_ON_CLOSE is what lets close() decide instead of Swing hiding the frame.
     * It also loads frame icons in four sizes; if any icon fails to load, a stack trace is printed
     * and setIconImages is never reached, so the frame keeps its default icon.
     */
    private void initWrapup() {
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                close();
            }
        });
        try {
            ArrayList<Image> frameIcons = new ArrayList<Image>();
            frameIcons.add(ImageIO.read(this.getClass().getResource("/com/norsavia/models/ui/griffin-mdl16.png")));
            frameIcons.add(ImageIO.read(this.getClass().getResource("/com/norsavia/models/ui/griffin-mdl24.png")));
            frameIcons.add(ImageIO.read(this.getClass().getResource("/com/norsavia/models/ui/griffin-mdl32.png")));
            frameIcons.add(ImageIO.read(this.getClass().getResource("/com/norsavia/models/ui/griffin-mdl48.png")));
            this.setIconImages(frameIcons);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Reads a model file off the event thread so the window stays responsive while the model
     * loads. It stores the loaded model in the frame's field and then queues the UI update with
     * invokeLater; on failure it shows the exception message in an error dialog. The finally block
     * queues restoring the default cursor on both paths, undoing the wait cursor set by
     * initialize(ModelFile).
     */
    class LoadModelThread extends Thread implements Runnable {

        ModelFile modelFile;

        public LoadModelThread(ModelFile modelFile) {
            this.modelFile = modelFile;
        }

        @Override
        public void run() {
            try {
                // The field is set on this worker thread; the queued lambda reads it back when it
                // runs on the event thread.
                ModelEditorFrame.this.model = modelFile.getModel();
                SwingUtilities.invokeLater(() -> ModelEditorFrame.this.initialize(model));
            } catch (Exception ex) {
                // The error dialog has a null parent, so it is not tied to this frame.
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, ex.getMessage(), LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE));
            } finally {
                SwingUtilities.invokeLater(() -> ModelEditorFrame.this.setCursor(Cursor.getDefaultCursor()));
            }
        }
    }

    /**
     * Starts the loader thread and shows the wait cursor until that thread's finally block
     * restores it. The method returns at once; the loading label stays in view until the queued
     * initialize replaces it with the editor.
     */
    public void initialize(ModelFile modelFile) {
        LoadModelThread loadModelThread = new LoadModelThread(modelFile);
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        loadModelThread.start();
    }

    /**
     * Installs a model and its editor in the frame: removes the loading label, moves this frame's
     * property-change registration to the model, swaps the previous editor out of customPanel for
     * the model's own, titles the window with the model name, and shows or hides the menu items
     * that apply only to some model kinds.
     */
    private void initialize(final IModel model) {
        // Swing's Container.remove ignores a component that is not a child, so this is harmless on
        // later calls once the label is already gone.
        customPanel.remove(loadingLabel);
        if (this.model != null) {
            this.model.removePropertyChangeListener(this);
        }
        this.model = model;
        // This registration keeps the test and actual-vs-predicted buttons in step with later
        // modelValid changes.
        this.model.addPropertyChangeListener(this);
        if (modelEditor != null) {
            customPanel.remove(modelEditor);
        }
        // The model supplies its own editor, so the kind of editor follows the model class.
        modelEditor = model.getModelEditor();
        this.setTitle(model.getName());
        // Placed at CENTER, so the editor fills the space the loading label used.
        customPanel.add(modelEditor, BorderLayout.CENTER);
        modelEditor.setVisible(true);
        modelEditor.revalidate();

        // Import-from-model shows for CompoundNeuralModel and any subclass, because the test is
        // instanceof.
        importFromModelMenu.setVisible(model instanceof CompoundNeuralModel);
        // Save-as-compound is tested by exact class, so a subclass of NeuralNetModel does not get
        // the item; saveAsCompoundMenuItemActionPerformed applies the same exact-class test.
        saveAsCompoundMenuItem.setVisible(model.getClass() == NeuralNetModel.class);

        updateMenuEnables();

        // pack sizes the frame to the new editor's preferred size, and repaint redraws after the
        // component swap.
        this.pack();
        this.repaint();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    //<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        toolBar = new JToolBar();
        ioButton = new JButton();
        jSeparator3 = new JToolBar.Separator();
        actPredButton = new JButton();
        testButton = new JButton();
        jSeparator2 = new JToolBar.Separator();
        saveButton = new JButton();
        saveAsButton = new JButton();
        jSeparator1 = new JToolBar.Separator();
        customPanel = new JPanel();
        loadingLabel = new JLabel();
        jMenuBar1 = new JMenuBar();
        fileMenu = new JMenu();
        exportIOMenuItem = new JMenuItem();
        jSeparator5 = new JPopupMenu.Separator();
        saveMenuItem = new JMenuItem();
        saveAsMenuItem = new JMenuItem();
        saveAsCompoundMenuItem = new JMenuItem();
        jSeparator4 = new JPopupMenu.Separator();
        closeMenuItem = new JMenuItem();
        editMenu = new JMenu();
        ioEditMenu = new JMenuItem();
        reconfigIOMenu = new JMenuItem();
        importFromModelMenu = new JMenuItem();
        jMenu1 = new JMenu();
        correlationMenu = new JMenuItem();
        purgeDataMenu = new JMenuItem();
        dccMenu = new JMenuItem();
        dccPlotMenu = new JMenuItem();
        helpMenu = new JMenu();
        docsMenuItem = new JMenuItem();

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        // Most visible strings come from the messages bundle; a missing key makes getString throw
        // MissingResourceException, so construction of the frame fails.
        ResourceBundle bundle = ResourceBundle.getBundle("com/norsavia/models/ui/messages");
        ioButton.setText(bundle.getString("configureiominmax"));
        ioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ioButtonActionPerformed(evt);
            }
        });
        toolBar.add(ioButton);
        toolBar.add(jSeparator3);

        actPredButton.setText(bundle.getString("actualvspredicted")); // NO I18N
        actPredButton.setFocusable(false);
        actPredButton.setHorizontalTextPosition(SwingConstants.CENTER);
        actPredButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        actPredButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                actPredButtonActionPerformed(evt);
            }
        });
        toolBar.add(actPredButton);

        testButton.setText(bundle.getString("testmodel")); // NO I18N
        testButton.setFocusable(false);
        testButton.setHorizontalTextPosition(SwingConstants.CENTER);
        testButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        testButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                testButtonActionPerformed(evt);
            }
        });
        toolBar.add(testButton);
        toolBar.add(jSeparator2);

        saveButton.setIcon(new ImageIcon(getClass().getResource("/themes/default/icons/save16.png"))); // NO I18N
        saveButton.setText(bundle.getString("save")); // NO I18N
        saveButton.setToolTipText("Save Model");
        saveButton.setFocusable(false);
        saveButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        saveButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });
        toolBar.add(saveButton);

        saveAsButton.setIcon(new ImageIcon(getClass().getResource("/themes/default/icons/saveas16.png"))); // NO I18N
        saveAsButton.setText(bundle.getString("saveas")); // NO I18N
        saveAsButton.setToolTipText("Save Model As");
        saveAsButton.setFocusable(false);
        saveAsButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        saveAsButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        saveAsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveAsButtonActionPerformed(evt);
            }
        });
        toolBar.add(saveAsButton);
        toolBar.add(jSeparator1);

        getContentPane().add(toolBar, BorderLayout.PAGE_START);

        customPanel.setBorder(BorderFactory.createEtchedBorder());
        customPanel.setRequestFocusEnabled(false);
        customPanel.setLayout(new BorderLayout());

        // Placeholder in the center of customPanel until the first model is installed; its
        // preferred size sets the frame's initial size when pack runs at the end of this method.
        loadingLabel.setFont(new Font("Tahoma", 0, 21)); // NO I18N
        loadingLabel.setForeground(new Color(112, 112, 112));
        loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);
        loadingLabel.setText("Loading model...");
        loadingLabel.setMaximumSize(null);
        loadingLabel.setMinimumSize(null);
        loadingLabel.setPreferredSize(new Dimension(698, 701));
        customPanel.add(loadingLabel, BorderLayout.CENTER);

        getContentPane().add(customPanel, BorderLayout.CENTER);

        fileMenu.setText(bundle.getString("file")); // NO I18N

        exportIOMenuItem.setText(bundle.getString("exportiolist")); // NO I18N
        exportIOMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exportIOMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(exportIOMenuItem);
        fileMenu.add(jSeparator5);

        saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        saveMenuItem.setText(bundle.getString("save")); // NO I18N
        saveMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(saveMenuItem);

        saveAsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
        saveAsMenuItem.setText(bundle.getString("saveas")); // NO I18N
        saveAsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveAsMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(saveAsMenuItem);

        saveAsCompoundMenuItem.setText(bundle.getString("saveascompound"));
        saveAsCompoundMenuItem.setToolTipText("Save a compound neural network with the inputs, outputs "
                + "and settings of this model");
        saveAsCompoundMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveAsCompoundMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(saveAsCompoundMenuItem);
        fileMenu.add(jSeparator4);

        closeMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
        closeMenuItem.setText(bundle.getString("close")); // NO I18N
        closeMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(closeMenuItem);

        jMenuBar1.add(fileMenu);

        editMenu.setText(bundle.getString("edit")); // NO I18N
        editMenu.setToolTipText("Edit");

        ioEditMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.CTRL_MASK));
        ioEditMenu.setText(bundle.getString("configureiominmax")); // NO I18N
        ioEditMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ioEditMenuActionPerformed(evt);
            }
        });
        editMenu.add(ioEditMenu);

        reconfigIOMenu.setText(bundle.getString("reconfigureiolist"));
        reconfigIOMenu.setToolTipText("Reconfigure Input and Output List");
        reconfigIOMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                reconfigIOMenuActionPerformed(evt);
            }
        });
        editMenu.add(reconfigIOMenu);

        importFromModelMenu.setText(bundle.getString("importfromneuralmodel"));
        importFromModelMenu.setToolTipText("Import the inputs and network settings of another neural network model");
        importFromModelMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                importFromModelMenuActionPerformed(evt);
            }
        });
        editMenu.add(importFromModelMenu);

        jMenuBar1.add(editMenu);

        jMenu1.setText(bundle.getString("tools")); // NO I18N

        correlationMenu.setText(bundle.getString("correlation")); // NO I18N
        correlationMenu.setToolTipText("Generate Input / Output Correlation"); // NO I18N
        correlationMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                correlationMenuActionPerformed(evt);
            }
        });
        jMenu1.add(correlationMenu);

        purgeDataMenu.setText(bundle.getString("purgedata")); // NO I18N
        purgeDataMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                purgeDataMenuActionPerformed(evt);
            }
        });
        jMenu1.add(purgeDataMenu);

        dccMenu.setText(bundle.getString("directionalchangecorrelation")); // NO I18N
        dccMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dccMenuActionPerformed(evt);
            }
        });
        jMenu1.add(dccMenu);

        dccPlotMenu.setText(bundle.getString("dccplot")); // NO I18N
        dccPlotMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dccPlotMenuActionPerformed(evt);
            }
        });
        jMenu1.add(dccPlotMenu);

        jMenuBar1.add(jMenu1);

        helpMenu.setText("Help");

        docsMenuItem.setText("Documentation");
        docsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                docsMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(docsMenuItem);

        jMenuBar1.add(helpMenu);

        setJMenuBar(jMenuBar1);

        pack();
    }

    /**
     * Starts the model editor. args[0] is a model name or the path of a .gmdl file. When no such
     * model exists and args[1] names a model type from ModelTypes, a new model of that type is
     * opened under that name (this is how Hybrid and First Order MPC models are made).
     */
    public static void main(String[] args) {
        // With no argument, it prints the usage line and the accepted model type names, then exits
        // with status 1 before any window is created.
        if (args.length < 1) {
            System.err.println("Usage: ModelEditorFrame <model name | model file.gmdl> [model type]");
            System.err.println("Model types: " + String.join(", ", ModelTypes.getModelTypeNames()));
            System.exit(1);
        }
        // Everything else runs on the event thread, because both frame constructors build Swing
        // components.
        SwingUtilities.invokeLater(() -> {
            try {
                // A .gmdl suffix, matched without regard to case, marks a file path; anything else
                // is taken as a model name and resolved to its file through PlatformSettings. For
                // example, Reactor.GMDL is opened as a path, while Reactor is looked up by name.
                boolean isPath = args[0].toLowerCase().endsWith(".gmdl");
                File file = isPath ? new File(args[0]) : PlatformSettings.GetModelFileFromName(args[0]);
                ModelEditorFrame frame;
                if (file.exists()) {
                    ModelFile modelFile = new ModelFile(file);
                    frame = new ModelEditorFrame();
                    frame.initialize(modelFile);
                } else {
                    // With no second argument, or one that getModelClass returns null for, the
                    // exception below is thrown; the catch shows its message and exits with status
                    // 1.
                    String className = args.length > 1 ? ModelTypes.getModelClass(args[1]) : null;
                    if (className == null) {
                        throw new Exception("Model " + args[0] + " does not exist.\nTo create it, give its type as "
                                + "the second argument: " + String.join(", ", ModelTypes.getModelTypeNames()));
                    }
                    // The model class needs a no-argument constructor; any reflective failure
                    // falls into the catch and ends the program.
                    IModel model = (IModel) Class.forName(className).getDeclaredConstructor().newInstance();
                    // When the missing model was given as a path, its name is derived from the
                    // file.
                    model.setName(isPath ? PlatformSettings.GetModelNameFromFile(file) : args[0]);
                    // no inputs or outputs yet: Edit > Reconfigure I/O List sets them
                    model.initialize(new String[0], new String[0], new double[0], new double[0], new double[0], new double[0], null);
                    frame = new ModelEditorFrame(model);
                }
                // windows the editors leave hidden must not keep the program running
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent evt) {
                        // windowClosed fires after close() calls dispose; cancelling the
                        // unsaved-changes prompt never disposes, so the program keeps running.
                        System.exit(0);
                    }
                });
                GuiUtilities.placeItAtTheCenterOfTheScreen(frame);
                frame.setVisible(true);
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                JOptionPane.showMessageDialog(null, ex.getMessage(), LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        });
    }

    public IModel getModel() {
        return model;
    }

    /**
     * Replaces the reference only; unlike initialize, it does not swap the editor, move the
     * property-change listener or refresh the buttons.
     */
    public void setModel(IModel model) {
        this.model = model;
    }

    private void saveMenuItemActionPerformed(ActionEvent evt) {
        saveModel();
    }

    private void closeMenuItemActionPerformed(ActionEvent evt) {
        close();
    }

    /**
     * Offers to save unsaved changes before disposing. If the answer is No, the frame disposes
     * without saving; Cancel or dismissing the prompt leaves the window open; a null or unchanged
     * model disposes at once. dispose is what triggers the windowClosed listener that main adds.
     */
    private void close() {
        if (model != null && model.isModelChanged()) {
            int answer = JOptionPane.showConfirmDialog(this,
                    LocaleData.getMessage("modelnotsaved") + "\n" + LocaleData.getMessage("doyouwanttosaveitbeforeexiting"),
                    LocaleData.getMessage("modelnotsaved"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer == JOptionPane.YES_OPTION) {
                // saveModel commits again and returns early if the commit is rejected. The frame
                // stays open when the model is still dirty after the save.
                modelEditor.commitChanges();
                saveModel();
                if (model.isModelChanged()) {
                    return;
                }
            } else if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
                return;
            }
        }
        dispose();
    }

    /**
     * Opens the I/O min/max dialog. It does nothing until the model has at least one input, so a
     * new model created with empty lists gets no dialog. For compound neural models, the editor's
     * clusters are committed first. Repeated clicks bring the same open dialog to the front
     * instead of creating another.
     */
    private void ioButtonActionPerformed(ActionEvent evt) {
        if (model == null || model.getInputNames() == null || model.getInputNames().length == 0) {
            return;
        }
        if (model instanceof CompoundNeuralModel) {
            //Cancel the configuration if the cluster commit fails.
            if (!((CompoundNeuralModelEditor) modelEditor).commitClusters(false)) {
                return;
            }
        }
        if (ioDialog == null || ioDialog.isClosed()) {
            ioDialog = new IOConfigDialog(this, model);
            GuiUtilities.placeItAtTheCenterOfTheScreen(ioDialog);
        }
        ioDialog.setVisible(true);
        ioDialog.toFront();
    }

    /**
     * Flags the model as unsaved, then tells the current editor that the I/O changed; it needs a
     * model and an editor to be installed already.
     */
    public void updateModelIO() {
        model.setModelChanged(true);//model IO has changed and the model has to be saved
        modelEditor.modelIOUpdated();
    }

    private void saveAsMenuItemActionPerformed(ActionEvent evt) {
        saveModelAs();
    }

    /**
     * Commits the editor's pending changes and writes the model through a ModelFile built from it.
     * If the commit is rejected, it returns before the cursor changes, and the model stays flagged
     * as changed. The flag is cleared only when saveModel returns without throwing, so after a
     * failed write the model stays dirty and close() keeps the window open. The finally block
     * restores the cursor on every path, including the early return.
     */
    private void saveModel() {
        try {
            if (!modelEditor.commitChanges()) {
                return;
            }
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            ModelFile modelFile = new ModelFile(model);
            modelFile.saveModel();
            model.setModelChanged(false);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("errorsavingmodel") + " " + ex.getMessage(),
                    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        } finally {
            this.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Asks for a new name and description, then saves under them. The editor is committed before
     * the dialog opens so the saved content is current. The name and description are set on the
     * model before saveModel writes it, and the title is set afterwards, whatever the outcome of
     * the save.
     */
    private void saveModelAs() {
        if (!modelEditor.commitChanges()) {
            return;
        }
        SaveAsModelDialog dialog = new SaveAsModelDialog(this);
        dialog.setModelName(model.getName());
        dialog.setDescription(model.getDescription());
        GuiUtilities.placeItAtTheCenterOfTheScreen(dialog);
        dialog.setVisible(true);
        if (dialog.getReturnStatus() == SaveAsModelDialog.RET_CANCEL) {
            return;
        }
        // Both fields are trimmed, so " Reactor " becomes Reactor, and a name made only of spaces
        // becomes empty and is rejected below.
        String name = dialog.getModelName().trim();
        String desc = dialog.getDescription().trim();
        if (name.equals("")) { // NO I18N
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("entervalidmodelname"),
                    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Keeping the current name skips the overwrite check. Only an explicit Yes goes on to
        // overwrite; closing the prompt cancels.
        if (!model.getName().equals(name)) {
            // The existing-name check compares exactly, case included; for example, renaming
            // Reactor to reactor finds no match and asks nothing.
            String[] existingModelNames = PlatformSettings.GetModelNames();
            for (String exName : existingModelNames) {
                if (exName.equals(name)) {
                    int ans = JOptionPane.showConfirmDialog(this,
                            LocaleData.getMessage("modelwiththisnameexists") + " "
                            + LocaleData.getMessage("doyouwanttooverwrite"),
                            LocaleData.getMessage("doyouwanttooverwrite"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (ans != JOptionPane.YES_OPTION) {
                        return;
                    } else {
                        break;
                    }
                }
            }
        }
        model.setName(name);
        model.setDescription(desc);
        saveModel();
        this.setTitle(name);
    }

    /**
     * Writes a new, untrained compound neural model built from this plain neural network model,
     * leaving the current model and its file untouched. Only models whose class is exactly
     * NeuralNetModel qualify, matching the visibility of the menu item. The suggested name appends
     * " Compound", so a model named Reactor suggests "Reactor Compound".
     */
    private void saveAsCompoundMenuItemActionPerformed(ActionEvent evt) {
        if (model == null || model.getClass() != NeuralNetModel.class) {
            return;
        }
        if (!modelEditor.commitChanges()) {
            return;
        }

        SaveAsModelDialog dialog = new SaveAsModelDialog(this);
        dialog.setTitle("Save As Compound Neural Network");
        dialog.setModelName(model.getName() + " Compound");
        dialog.setDescription(model.getDescription());
        GuiUtilities.placeItAtTheCenterOfTheScreen(dialog);
        dialog.setVisible(true);
        if (dialog.getReturnStatus() == SaveAsModelDialog.RET_CANCEL) {
            return;
        }
        String name = dialog.getModelName().trim();
        String desc = dialog.getDescription().trim();
        if (name.equals("")) { // NO I18N
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("entervalidmodelname"),
                    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Names are compared through the files they map to, so any name that resolves to this
        // model's own file is refused; the compound must be a separate model file.
        File newFile = PlatformSettings.GetModelFileFromName(name);
        if (newFile.equals(PlatformSettings.GetModelFileFromName(model.getName()))) {
            JOptionPane.showMessageDialog(this, "Enter a name other than the name of this model. "
                    + "The compound neural network is saved as a separate model.",
                    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Unlike saveModelAs, this overwrite check looks for the file on disk rather than in the
        // list of model names.
        if (newFile.exists()) {
            int ans = JOptionPane.showConfirmDialog(this,
                    LocaleData.getMessage("modelwiththisnameexists") + " "
                    + LocaleData.getMessage("doyouwanttooverwrite"),
                    LocaleData.getMessage("doyouwanttooverwrite"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // As in saveModelAs, only an explicit Yes overwrites here; closing the prompt
            // cancels.
            if (ans != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // The wait cursor covers creating and writing the compound. The finally block restores it
        // even when the catch returns, and the success message is reached only after a write that
        // threw nothing.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            CompoundNeuralModel compound = CompoundNeuralModel.createFrom((NeuralNetModel) model, name);
            compound.setDescription(desc);
            new ModelFile(compound).saveModel();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("errorsavingmodel") + " " + ex.getMessage(),
                    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
            return;
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }

        JOptionPane.showMessageDialog(this,
                "Compound neural network \"" + name + "\" was saved with the inputs, outputs and settings "
                + "of this model.\n"
                + "It is not trained. Open it from the Models window, define its clusters and train it.",
                "Save As Compound Neural Network", JOptionPane.INFORMATION_MESSAGE);
    }

    private void saveButtonActionPerformed(ActionEvent evt) {
        saveModel();
    }

    private void saveAsButtonActionPerformed(ActionEvent evt) {
        saveModelAs();
    }

    /**
     * Enabled only while the model is valid (see updateMenuEnables); the dialog is created with
     * this frame as its owner.
     */
    private void testButtonActionPerformed(ActionEvent evt) {
        ModelTestDialog dialog = new ModelTestDialog(this, model);
        GuiUtilities.placeItAtTheCenterOfTheScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Lets the user pick a CSV file and shows an actual-versus-predicted dialog for it. The dialog
     * is packed and centred before it is shown, and calculate is called after setVisible returns.
     * Exceptions from building the dialog or from calculating are reported with the
     * errordoingprediction message.
     */
    private void actPredButtonActionPerformed(ActionEvent evt) {
        ExtFileChooser chooser = new ExtFileChooser("csv", "CSV");
        if (chooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION) {
            return;
        }
        try {
            ActualVsPredictedDialog dialog = new ActualVsPredictedDialog(model, chooser.getSelectedFile());
            dialog.pack();
            GuiUtilities.placeItAtTheCenterOfTheScreen(dialog);
            dialog.setVisible(true);
            dialog.calculate();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("errordoingprediction") + " " + ex.getMessage(),
                    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Opens a correlation table window over the model's input and output names for a chosen CSV
     * file, passed by absolute path.
     */
    private void correlationMenuActionPerformed(ActionEvent evt) {
        if (model == null) {
            return;
        }
        ExtFileChooser chooser = new ExtFileChooser("csv", "CSV");
        chooser.setDialogTitle(LocaleData.getMessage("selectdatafile"));
        if (chooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION) {
            return;
        }
        CorrelationTableFrame frame = new CorrelationTableFrame(model.getInputNames(), model.getOutputNames(),
                chooser.getSelectedFile().getAbsolutePath());
        frame.setVisible(true);
    }

    /**
     * Opens the similar-data purge dialog for the current model, positioned relative to this
     * frame.
     */
    private void purgeDataMenuActionPerformed(ActionEvent evt) {
        if (model == null) {
            return;
        }
        PurgeSimilarDataDialog dialog = new PurgeSimilarDataDialog(this, model);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Opens the directional change correlation dialog for the current model, positioned relative
     * to this frame.
     */
    private void dccMenuActionPerformed(ActionEvent evt) {
        DirectionalChangeCorrelationDialog dialog = new DirectionalChangeCorrelationDialog(this, model);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    private void formWindowClosing(WindowEvent evt) {

    }

    /**
     * Builds a DCC plot for a chosen CSV file using five fixed percentages, 2 to 10 in steps of 2,
     * handed to DCCPlotDialog as they are.
     */
    private void dccPlotMenuActionPerformed(ActionEvent evt) {
        double[] percents = new double[]{2, 4, 6, 8, 10};
        ExtFileChooser chooser = new ExtFileChooser("csv", "CSV");
        chooser.setDialogTitle(LocaleData.getMessage("selectdatafile"));
        if (chooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION) {
            return;
        }
        String dataFile = chooser.getSelectedFile().getAbsolutePath();
        DCCPlotDialog dialog = new DCCPlotDialog(model, dataFile, percents);
        dialog.setVisible(true);
    }

    /**
     * Asks the user to confirm, then collects the new inputs and outputs.
     */
    private void reconfigIOMenuActionPerformed(ActionEvent evt) {
        // Only an explicit Yes continues; No or closing the warning leaves the model untouched.
        if (JOptionPane.showConfirmDialog(this,
                LocaleData.getMessage("reconfigureiowarning") + "\n" + LocaleData.getMessage("doyouwanttocontinue"),
                LocaleData.getMessage("doyouwanttocontinue"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        // The dialog is seeded with the current model; only a CANCEL_OPTION result aborts, and any
        // other result goes on to reconfigure.
        NewModelDialog dialog = new NewModelDialog(this, model);
        dialog.setLocationRelativeTo(this);
        if (dialog.showDialog() == JOptionPane.CANCEL_OPTION) {
            return;
        }

        try {
            // Each DoubleRange array is split into parallel min and max arrays, passed in the
            // order input mins, input maxs, output mins, output maxs; the I/O file used and the
            // preserve-limits choice follow as the last two arguments.
            DoubleRange[] inputRanges = dialog.getInputRanges();
            DoubleRange[] outputRanges = dialog.getOutputRanges();
            model.reconfigureIO(dialog.getInputNames(), dialog.getOutputNames(),
                    DoubleRange.getMins(inputRanges), DoubleRange.getMaxs(inputRanges),
                    DoubleRange.getMins(outputRanges), DoubleRange.getMaxs(outputRanges),
                    dialog.getIOFileUsed(),
                    dialog.isPreserveLimits());
            model.setDescription(dialog.getDescription());
            // Marking the model changed makes close() offer to save the reconfigured I/O.
            model.setModelChanged(true);
            // A new editor shows the settings the reconfigured model was given (e.g. its hidden
            // layers and training file).
            initialize(model);
        } catch (Exception ex) {
            // A failure is reported with its message; the model keeps whatever state reconfigureIO
            // left it in, and the editor is not replaced.
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("error") + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Imports inputs, outputs or network settings from another neural model into this compound
     * neural model through the compound editor. The steps run in this order: refuse while training
     * is active, list the candidate sources, ask what to import, confirm clearing trained
     * sub-models when inputs or outputs are chosen, then load the source and hand it to
     * importFrom.
     */
    private void importFromModelMenuActionPerformed(ActionEvent evt) {
        if (!(model instanceof CompoundNeuralModel) || !(modelEditor instanceof CompoundNeuralModelEditor)) {
            return;
        }
        CompoundNeuralModel compoundModel = (CompoundNeuralModel) model;
        CompoundNeuralModelEditor compoundEditor = (CompoundNeuralModelEditor) modelEditor;

        if (compoundEditor.isActiveTraining()) {
            JOptionPane.showMessageDialog(this,
                    "The model is being trained. Import after the training has finished.",
                    IMPORT_FROM_MODEL_TITLE, JOptionPane.WARNING_MESSAGE);
            return;
        }

        // An empty list means no other readable neural or compound model exists; the user is told
        // so rather than shown an empty combo box.
        String[] sourceNames = getImportSourceModelNames();
        if (sourceNames.length == 0) {
            JOptionPane.showMessageDialog(this,
                    "There is no other neural network or compound neural network model to import from.",
                    IMPORT_FROM_MODEL_TITLE, JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        JComboBox<String> sourceCB = new JComboBox<>(sourceNames);
        sourceCB.setMaximumRowCount(15);

        // Inputs and settings are preselected and outputs are not; the panel stacks its rows in a
        // single column with four-pixel gaps.
        JCheckBox inputsCB = new JCheckBox("Inputs and their limits", true);
        JCheckBox settingsCB = new JCheckBox("Network structure, learning rate, momentum and batch size", true);
        JCheckBox outputsCB = new JCheckBox("Outputs and their limits", false);

        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
        panel.add(new JLabel("Import from model:"));
        panel.add(sourceCB);
        panel.add(new JLabel("Import:"));
        panel.add(inputsCB);
        panel.add(settingsCB);
        panel.add(outputsCB);
        panel.add(new JLabel("The cluster definition and the training data file of this model are kept."));

        if (JOptionPane.showConfirmDialog(this, panel, IMPORT_FROM_MODEL_TITLE,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        boolean importInputs = inputsCB.isSelected();
        boolean importOutputs = outputsCB.isSelected();
        boolean importSettings = settingsCB.isSelected();
        // With every box cleared there is nothing to import, so it returns without a message.
        if (!importInputs && !importOutputs && !importSettings) {
            return;
        }

        //Reconfiguration clears the sub-models, so it has to be confirmed.
        boolean trained = model.isModelValid()
                || (compoundModel.getElements() != null && compoundModel.getElements().length > 0)
                || compoundModel.getDefaultNeuralModel() != null;
        // The model counts as trained if it is valid, has at least one element, or has a default
        // neural model. The prompt appears only when inputs or outputs are imported; a
        // settings-only import proceeds without it.
        if ((importInputs || importOutputs) && trained
                && JOptionPane.showConfirmDialog(this,
                        "The trained sub-models of this model will be cleared and the model has to be trained again.\n"
                        + LocaleData.getMessage("doyouwanttocontinue"), LocaleData.getMessage("doyouwanttocontinue"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        String sourceName = (String) sourceCB.getSelectedItem();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // The type check runs before importFrom, so a source that fails to load or is not a
            // NeuralNetModel leaves this model unchanged and ends in the error dialog.
            IModel source = ModelFile.loadModel(sourceName);
            if (!(source instanceof NeuralNetModel)) {
                throw new Exception(sourceName + " is not a neural network model");
            }
            compoundEditor.importFrom((NeuralNetModel) source, importInputs, importOutputs, importSettings);
            // The cached dialog was built against the model as it was before the import, so it is
            // closed and dropped; the next I/O click creates a fresh one.
            if (ioDialog != null) {
                ioDialog.dispose();
                ioDialog = null;
            }
            // Refreshes the test and actual-vs-predicted buttons from the model's validity after
            // the import.
            updateMenuEnables();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("error") + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Lists saved models that can serve as an import source: every name except the current model's
     * own (compared without regard to case) whose file records the NeuralNetModel or
     * CompoundNeuralModel class name. Only these two exact class names match, so subclasses of
     * either are left out, and files that cannot be read are skipped. The result is sorted without
     * regard to case, for example alpha, Beta, gamma.
     */
    private String[] getImportSourceModelNames() {
        ArrayList<String> names = new ArrayList<>();
        for (String name : PlatformSettings.GetModelNames()) {
            if (name.equalsIgnoreCase(model.getName())) {
                continue;  // not itself
            }
            try {
                String className = new ModelFile(name).getModelClassName();
                if (NeuralNetModel.class.getName().equals(className) || CompoundNeuralModel.class.getName().equals(className)) {
                    names.add(name);
                }
            } catch (Exception ex) {
                // an unreadable model file - skip it
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names.toArray(new String[names.size()]);
    }

    private void ioEditMenuActionPerformed(ActionEvent evt) {
        ioButtonActionPerformed(evt);
    }

    /**
     * Writes the model's inputs and then its outputs, each with its min and max, to a chosen CSV
     * file. Any chooser result other than Approve, including closing it, cancels. For example, 3
     * inputs and 2 outputs give a 5-entry array, with the outputs at indices 3 and 4.
     */
    private void exportIOMenuItemActionPerformed(ActionEvent evt) {
        ExtFileChooser chooser = new ExtFileChooser("csv", "CSV File");
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        int numInputs = model.getNumInputs();
        int numOutputs = model.getNumOutputs();
        ModelParameterInfo[] params = new ModelParameterInfo[numInputs + numOutputs];
        for (int i = 0; i < numInputs; i++) {
            params[i] = new ModelParameterInfo(model.getInputNames(i), ModelParameterInfo.Type.INPUT,
                    model.getInputMins(i), model.getInputMaxs(i));
        }
        for (int i = 0; i < numOutputs; i++) {
            params[i + numInputs] = new ModelParameterInfo(model.getOutputNames(i), ModelParameterInfo.Type.OUTPUT,
                    model.getOutputMins(i), model.getOutputMaxs(i));
        }
        try {
            MinMaxExportImport.exportToCsv(chooser.getSelectedFile(), params);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("error") + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Opens the HTML help page for the model's kind with the desktop's default handler.
     * CompoundNeuralModel is tested before NeuralNetModel, so a model matching both gets the
     * compound page; kinds not listed fall back to the compound neural network page as well.
     */
    private void docsMenuItemActionPerformed(ActionEvent evt) {
        if (model == null) {
            return;
        }
        File helpFile;
        if (model instanceof CompoundNeuralModel) {
            helpFile = new File(PlatformSettings.GetDocsDirectory(), "compoundneuralnetwork"
                    + System.getProperty("file.separator") + "index.html");
        } else if (model instanceof NeuralNetModel) {
            helpFile = new File(PlatformSettings.GetDocsDirectory(), "neuralnetmodel"
                    + System.getProperty("file.separator") + "index.html");
        } else if (model instanceof HybridModel) {
            helpFile = new File(PlatformSettings.GetDocsDirectory(), "hybridmodel"
                    + System.getProperty("file.separator") + "index.html");
        } else if (model instanceof NonLinearRegression) {
            helpFile = new File(PlatformSettings.GetDocsDirectory(), "nonlinearregression"
                    + System.getProperty("file.separator") + "index.html");
        } else if (model instanceof CustomCodedModel) {
            helpFile = new File(PlatformSettings.GetDocsDirectory(), "custommodel"
                    + System.getProperty("file.separator") + "index.html");
        } else if (model instanceof RBFNetModel) {
            helpFile = new File(PlatformSettings.GetDocsDirectory(), "rbfnetmodel"
                    + System.getProperty("file.separator") + "index.html");
        } else if (model instanceof FOPDTModel) {
            helpFile = new File(PlatformSettings.GetDocsDirectory(), "firstordermpcmodel"
                    + System.getProperty("file.separator") + "index.html");
        } else {
            helpFile = new File(PlatformSettings.GetDocsDirectory(), "compoundneuralnetwork"
                    + System.getProperty("file.separator") + "index.html");
        }
        // Desktop.getDesktop throws where desktop support is missing, and open throws for a file
        // that does not exist; both end in the error dialog naming the absolute path.
        try {
            Desktop.getDesktop().open(helpFile);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this, "Error opening help file " + helpFile.getAbsolutePath(),
                    "Error Opening Help", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String propName = evt.getPropertyName();
        if (propName.equals("modelValid")) {
            updateMenuEnables();
        }
    }

    /**
     * Test and actual-vs-predicted both need a usable model, so both follow isModelValid; the
     * other actions stay enabled whatever the validity.
     */
    private void updateMenuEnables() {
        testButton.setEnabled(model.isModelValid());
        actPredButton.setEnabled(model.isModelValid());
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton actPredButton;
    private JMenuItem closeMenuItem;
    private JMenuItem correlationMenu;
    /**
     * Center area holding the loading label first and then the current model editor, each placed
     * at BorderLayout.CENTER.
     */
    private JPanel customPanel;
    private JMenuItem dccMenu;
    private JMenuItem dccPlotMenu;
    private JMenuItem docsMenuItem;
    private JMenu editMenu;
    private JMenuItem exportIOMenuItem;
    private JMenu fileMenu;
    private JMenu helpMenu;
    /**
     * Visible only for compound neural models; initialize sets this on each model install.
     */
    private JMenuItem importFromModelMenu;
    private JButton ioButton;
    private JMenuItem ioEditMenu;
    private JMenu jMenu1;
    private JMenuBar jMenuBar1;
    private JToolBar.Separator jSeparator1;
    private JToolBar.Separator jSeparator2;
    private JToolBar.Separator jSeparator3;
    private JPopupMenu.Separator jSeparator4;
    private JPopupMenu.Separator jSeparator5;
    private JLabel loadingLabel;
    private JMenuItem purgeDataMenu;
    private JMenuItem reconfigIOMenu;
    private JButton saveAsButton;
    /**
     * Visible only when the model's class is exactly NeuralNetModel; initialize sets this on each
     * model install.
     */
    private JMenuItem saveAsCompoundMenuItem;
    private JMenuItem saveAsMenuItem;
    private JButton saveButton;
    private JMenuItem saveMenuItem;
    private JButton testButton;
    private JToolBar toolBar;
    // End of variables declaration//GEN-END:variables
}
