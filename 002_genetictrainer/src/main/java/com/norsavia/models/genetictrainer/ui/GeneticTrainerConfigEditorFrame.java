/*
 * Shows a GeneticTrainerConfigEditor panel in its own window, with a File menu for Save, Save As
 * and Close. The constructor sets up logging, builds the menu and the close handling, then adds
 * the editor and sizes the frame around it. Each save path calls editor.commitChanges() first and
 * stops if it returns false. The editor's modified flag is the shared state: close() uses it to
 * decide whether to ask about saving, and afterwards to tell whether the save worked.
 */
package com.norsavia.models.genetictrainer.ui;

import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.utils.LogInitializer;
import com.norsavia.utils.ui.GFrame;

import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class GeneticTrainerConfigEditorFrame extends GFrame {
    GeneticTrainerConfigEditor editor;

    public GeneticTrainerConfigEditorFrame(GeneticTrainerConfig config) {
        LogInitializer
                .initalizeLog("genetic_trainer_config",
                        2);
        this.setTitle("Genetic Trainer - " +config.getName());
        // initComponents runs before the editor is added because it installs the menu bar and sets
        // DO_NOTHING_ON_CLOSE, so the window's close button reaches close() through the listener
        // below.
        initComponents();
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                close();
            }
        });
        this.editor = new GeneticTrainerConfigEditor(this,config);
        this.editor.setAppComponentContext(false);
        this.add(this.editor);
        this.editor.setVisible(true);
        // A failed icon load only prints a stack trace and the frame still opens. Because
        // setIconImages sits inside the try, one missing resource, which makes ImageIO.read throw
        // on a null URL, leaves the frame with no icons at all.
        try {
            ArrayList<Image> frameIcons = new ArrayList<Image>();
            frameIcons.add(ImageIO.read(this.getClass().getResource("/com/norsavia/models/ui/griffin-mdl16.png")));
            frameIcons.add(ImageIO.read(this.getClass().getResource("/com/norsavia/models/ui/griffin-mdl24.png")));
            frameIcons.add(ImageIO.read(this.getClass().getResource("/com/norsavia/models/ui/griffin-mdl32.png")));
            frameIcons.add(ImageIO.read(this.getClass().getResource("/com/norsavia/models/ui/griffin-mdl48.png")));
            this.setIconImages(frameIcons);
        }catch(Exception e){
            e.printStackTrace(System.err);
        }
        // Packed a second time so the frame is sized to the editor that was just added, not only
        // to the menu bar.
        pack();
        repaint();
    }

    private javax.swing.ButtonGroup TestFileDataSel;
    private javax.swing.ButtonGroup TrainingFileDataSel;
    private javax.swing.ButtonGroup batchSizeButtons;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JMenuItem closeMenu;
    private javax.swing.ButtonGroup cnnOption;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenuItem saveAsMenu;
    private javax.swing.JMenuItem saveMenu;
    private javax.swing.ButtonGroup testFileButtons;


    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        TrainingFileDataSel = new javax.swing.ButtonGroup();
        TestFileDataSel = new javax.swing.ButtonGroup();
        testFileButtons = new javax.swing.ButtonGroup();
        buttonGroup1 = new javax.swing.ButtonGroup();
        cnnOption = new javax.swing.ButtonGroup();
        batchSizeButtons = new javax.swing.ButtonGroup();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        saveMenu = new javax.swing.JMenuItem();
        saveAsMenu = new javax.swing.JMenuItem();
        closeMenu = new javax.swing.JMenuItem();

        // Without this the frame would be disposed before close() could ask about unsaved changes.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        jMenu1.setText("File");

        saveMenu.setText("Save");
        saveMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveMenuActionPerformed(evt);
            }
        });
        jMenu1.add(saveMenu);

        saveAsMenu.setText("Save As");
        saveAsMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveAsMenuActionPerformed(evt);
            }
        });
        jMenu1.add(saveAsMenu);

        closeMenu.setText("Close");
        closeMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeMenuActionPerformed(evt);
            }
        });
        jMenu1.add(closeMenu);

        jMenuBar1.add(jMenu1);

        setJMenuBar(jMenuBar1);

        pack();
    }

    /**
     * Saves the configuration under its current name. The modified flag is cleared only when
     * save() returns without throwing, and close() relies on that to tell whether a YES answer
     * actually saved.
     */
    private void saveMenuActionPerformed(java.awt.event.ActionEvent evt) {
        if (!editor.commitChanges()) return;
        try{
            GeneticTrainerConfig config = editor.getConfig();
            config.save();
            editor.setModified(false);
        }catch(Exception ex){
            JOptionPane.showMessageDialog(this, "Error saving: " + ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }

    public GeneticTrainerConfig getConfig() {
        return editor.getConfig();
    }

    /**
     * Renames the configuration in memory, then saves it. A null name means the input dialog was
     * cancelled and nothing changes. If the save throws, the new name and title stay and the frame
     * stays open. If it succeeds, the frame is disposed.
     */
    private void saveAsMenuActionPerformed(java.awt.event.ActionEvent evt) {
        if (!editor.commitChanges()) return;
        String name = JOptionPane.showInputDialog(this,"New Name","Save As?",
                JOptionPane.INFORMATION_MESSAGE);
        if (name==null) return;
        GeneticTrainerConfig config = editor.getConfig();
        config.setName(name);
        this.setTitle("Genetic Trainer - " +config.getName());
        try {
            config.save();
        }catch(Exception ex){
            JOptionPane.showMessageDialog(this, "Error saving: " + ex.getMessage());
            ex.printStackTrace(System.err);
            return;
        }
        this.dispose();
    }

    private void closeMenuActionPerformed(java.awt.event.ActionEvent evt) {
       close();
    }

    /**
     * The user is asked only when the editor reports unsaved changes. Otherwise the frame is
     * disposed at once.
     */
    private void close(){
        if (this.editor.isModified()) {
            int response = JOptionPane.showConfirmDialog(this, "Configuration modified.  Save changes?",
                    "Changes not saved", JOptionPane.YES_NO_CANCEL_OPTION);
            switch (response) {
                case JOptionPane.YES_OPTION: saveMenuActionPerformed(null);
                    // The editor is still modified here only if the commit or the save failed, so
                    // the frame stays open.
                    if (this.editor.isModified()) return;
                    break;
                // Dismissing the dialog and Cancel both keep the frame open. YES saves and disposes
                // only if the save succeeded. NO disposes directly.
                case JOptionPane.CLOSED_OPTION:
                case JOptionPane.CANCEL_OPTION: return;
            }
        }
        // Reached when there were no changes, when the user answered NO, or after a YES whose save
        // succeeded.
        this.dispose();
    }
}
