/*
 * Shows a neural network model's configuration and training settings in one Swing panel and starts
 * training runs from it. The constructor stores the network, builds the generated layout, and then
 * `initGUI` places a `ModelConfigPanel` and a `TrainingConfigPanel`, built from the network's
 * config objects, into the empty areas that layout leaves for them. The Start and Batch Trainer
 * buttons first call `commitChanges`, which stops the action if either panel rejects its input.
 * Start Training opens a `TrainingErrorDialog`, raises `activeTraining` and calls
 * `nnet.startTraining(true)`. While that flag stays up, further Start clicks only bring the dialog
 * forward, until `doneTraining` clears both the flag and the dialog reference.
 */
package com.norsavia.models.neuralnet;

import com.norsavia.models.neuralnet.batchtrain.BatchTrainer;
import com.norsavia.models.ui.AbstractModelEditor;
import com.norsavia.models.ui.ModelConfigPanel;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class NeuralNetModelEditor extends AbstractModelEditor {

    /**
     * True from a Start click until `doneTraining` runs. While it is true, the Start handler
     * dereferences `errorDialog` directly, so it relies on that field being set.
     */
    private boolean activeTraining = false;

    public boolean isActiveTraining() {
        return activeTraining;
    }

    public void setActiveTraining(boolean activeTraining) {
        this.activeTraining = activeTraining;
    }

    /**
     * Clears both the dialog reference and the flag, so the next Start click opens a new dialog
     * instead of refocusing the old one.
     */
    public void doneTraining() {
        errorDialog = null;
        this.activeTraining = false;
    }

    /**
     * Dialog for the current or most recent run. Each new Start replaces it, and the old dialog is
     * closed through `doClose` before the replacement.
     */
    TrainingErrorDialog errorDialog;

    /** Creates new form NeuralNetModelEditor */
    public NeuralNetModelEditor(NeuralNetModel net) {
        // Must be assigned before `initComponents` and `initGUI`, because `initGUI` builds the
        // panels from this network's configs.
        nnet = net;
        initComponents();
        initGUI();
        revalidate();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        tesDataButtonGroup = new javax.swing.ButtonGroup();
        batchTypeButtonGroup = new javax.swing.ButtonGroup();
        modelPanelOuter = new javax.swing.JPanel();
        modelPanelArea = new javax.swing.JPanel();
        trainingConfigPanel = new javax.swing.JPanel();
        trainingPanelArea = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        startButton = new javax.swing.JButton();
        prevErrorButton = new javax.swing.JButton();
        batchTrainerButton = new javax.swing.JButton();

        modelPanelOuter.setBorder(javax.swing.BorderFactory.createTitledBorder("Neural Network Configuration"));
        modelPanelOuter.setLayout(new java.awt.BorderLayout());

        modelPanelArea.setLayout(new java.awt.BorderLayout());
        modelPanelOuter.add(modelPanelArea, java.awt.BorderLayout.CENTER);

        trainingConfigPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Training Configuration"));
        trainingConfigPanel.setLayout(new java.awt.BorderLayout());

        trainingPanelArea.setRequestFocusEnabled(false);
        trainingPanelArea.setLayout(new java.awt.BorderLayout());
        trainingConfigPanel.add(trainingPanelArea, java.awt.BorderLayout.CENTER);

        startButton.setText("Start Training");
        startButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startButtonActionPerformed(evt);
            }
        });

        prevErrorButton.setText("Previous Training Errors");
        prevErrorButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                prevErrorButtonActionPerformed(evt);
            }
        });

        batchTrainerButton.setText("Batch Trainer");
        batchTrainerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                batchTrainerButtonActionPerformed(evt);
            }
        });

        // Button bar: Start and Previous Errors sit together on the left, and a stretchable gap
        // pushes Batch Trainer to the right, 22 px from the edge.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(startButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(prevErrorButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(batchTrainerButton)
                .addGap(22, 22, 22))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(startButton)
                    .addComponent(prevErrorButton)
                    .addComponent(batchTrainerButton))
                .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(trainingConfigPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(modelPanelOuter, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Model panel on top and training panel below it, both stretchable. A flexible gap takes
        // up extra height, and the button bar is held at its preferred height at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(modelPanelOuter, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(trainingConfigPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void startButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_startButtonActionPerformed
        // Commits first, so training uses the values currently shown in the fields. Invalid input
        // stops here, and nothing is started.
        if (!commitChanges()) {
            return;
        }
        try {
            // A run is already in progress: the dialog is restored if minimised and brought to the
            // front, and no second run is started.
            if (activeTraining) {
                errorDialog.setState(Frame.NORMAL);
                errorDialog.toFront();
                return;
            }

            // The flag is raised before anything that can throw, so the catch path's
            // `doneTraining` always has a run to reset.
            activeTraining = true;
            // A dialog left over from an earlier, finished run is closed before it is replaced.
            if (errorDialog != null) {
                errorDialog.doClose();
            }

            //Open a new error reporter for this training job
            errorDialog = new TrainingErrorDialog(nnet, this);
            GuiUtilities.placeItAtTheCenterOfTheScreen(errorDialog);
            errorDialog.setVisible(true);

            // The dialog is already visible, and was given the network and this editor, before
            // training is started.
            nnet.startTraining(true);//nnet is a NeuralNetModel

            // Once the dialog closes, both panels are refreshed through `updateFields`.
            errorDialog.addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosed(WindowEvent e) {
                    updateFields();
                }
            });
        } catch (Exception ex) {
            // On failure the dialog is closed and the run is marked done, so a later click can
            // start training again.
            JOptionPane.showMessageDialog(this, "Error training neural network : " + ex.getMessage(), "Error training", JOptionPane.ERROR_MESSAGE);
            // Besides the message dialog, the full stack trace goes to standard error.
            ex.printStackTrace(System.err);
            if (errorDialog != null) {
                errorDialog.doClose();
            }
            doneTraining();
        }
    }//GEN-LAST:event_startButtonActionPerformed

    /**
     * Each click opens a new, ownerless dialog with a table over `NeuralTrainErrorsTableModel` for
     * this network. Unlike the other two buttons, it does not commit the fields first.
     */
    private void prevErrorButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_prevErrorButtonActionPerformed
        // show the errors of previous training runs in a table
        JDialog dialog = new JDialog();

        // The scroll pane gives the table a visible header and lets long error lists scroll.
        dialog.setContentPane(new JScrollPane(new JTable(new NeuralTrainErrorsTableModel(this.nnet))));
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);



    }//GEN-LAST:event_prevErrorButtonActionPerformed

    private void batchTrainerButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_batchTrainerButtonActionPerformed
        //Show Batch training panel / GUI
        if (!commitChanges()) {
            return;
        }

        // Reuses the existing batch trainer window only while it is visible. A hidden one, or none
        // at all, is replaced by a new `BatchTrainer` bound to the network.
        if (trainer != null && trainer.isVisible()) {
            trainer.toFront();
            return;
        }

        trainer = new BatchTrainer(nnet);
        trainer.setLocationRelativeTo(this);
        trainer.setVisible(true);
    }//GEN-LAST:event_batchTrainerButtonActionPerformed
    /**
     * Last batch trainer window opened from this editor; null until the first click.
     */
    private BatchTrainer trainer;
    /**
     * Package-private, so same-package code can reach the edited network.
     */
    NeuralNetModel nnet;
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton batchTrainerButton;
    private javax.swing.ButtonGroup batchTypeButtonGroup;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel modelPanelArea;
    private javax.swing.JPanel modelPanelOuter;
    private javax.swing.JButton prevErrorButton;
    private javax.swing.JButton startButton;
    private javax.swing.ButtonGroup tesDataButtonGroup;
    private javax.swing.JPanel trainingConfigPanel;
    private javax.swing.JPanel trainingPanelArea;
    // End of variables declaration//GEN-END:variables
    TrainingConfigPanel trainingPanel;
    /**
     * Created in `initGUI`. Until then it is null, so `updateFields` and `commitChanges` can only
     * run after the constructor finishes.
     */
    ModelConfigPanel modelPanel;

    /**
     * Updates all input fields with current values from the neural network
     * configuration object
     */
    private void updateFields() {
        // Both panels are refreshed, model panel first. A failure in the first stops the second.
        modelPanel.updateFields();
        trainingPanel.updateFields();
    }

    private void initGUI() {
        // Each panel is built from the network's current config object and added to the
        // placeholder area that `initComponents` created for it.
        modelPanel = new ModelConfigPanel(this.nnet.getModelConfig());
        modelPanelArea.add(modelPanel);
        trainingPanel = new TrainingConfigPanel(this.nnet.getTrainingConfig());
        trainingPanelArea.add(trainingPanel);
        // Pins the layout's computed preferred size as an explicit value, so later changes in
        // child contents no longer alter it.
        this.setPreferredSize(getPreferredSize());
        updateFields();
        revalidate();
    }

    /**
     * Commits changes from input fields to current neural network configuration
     * object
     *
     * @return <code>true</code> if commit successful
     */
    @Override
    public boolean commitChanges() {
        // The model panel is validated first. If it fails, the training panel is not committed,
        // and the network's config setters below are never reached.
        if (!modelPanel.commitChanges()) {
            return false;
        }

        if (!trainingPanel.commitChanges()) {
            return false;
        }
        // Each committed config goes through a new constructor call, so the network is given a new
        // config object, not the panel's own instance.
        nnet.setModelConfig(new ModelConfig(modelPanel.getModelConfig()));
        nnet.setTrainingConfig(new TrainingConfig(trainingPanel.getTrainingConfig()));
        // Set after the training config is replaced, so the job tag, the network's name, lands on
        // the object the network actually holds.
        nnet.getTrainingConfig().setJobTag(this.nnet.getName());
        return true;
    }
}
