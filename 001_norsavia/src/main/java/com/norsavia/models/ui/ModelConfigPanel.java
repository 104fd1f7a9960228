/*
 * Edits a neural network configuration through a form: network type, activation and normalization
 * choices as combo box indices, hidden layer sizes as comma separated text, and dropout percents.
 * setModelConfig builds a new ModelConfig from the caller's and fills every field from it.
 * commitChanges validates the text fields and, only when all are valid, writes every field back
 * into that object, which getModelConfig returns. The dropout check box enables or disables the
 * two percent fields through updateFields.
 */
package com.norsavia.models.ui;

import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.NeuralNetwork;

import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Panel for the neural network structure: network type, hidden layers, activation functions,
 * normalization and dropout.
 *
 * @see ModelConfig
 */
public class ModelConfigPanel extends JPanel {

    /**
     * Edited copy that commitChanges writes into and getModelConfig hands back.
     */
    private ModelConfig modelConfig;

    /**
     * initComponents must run first, because setModelConfig writes into the components it creates.
     */
    public ModelConfigPanel(ModelConfig modelConfigIn) {
        initComponents();
        setModelConfig(modelConfigIn);
    }

    /**
     * Returns the panel's own object, not a copy, holding the values of the last successful
     * commitChanges.
     */
    public ModelConfig getModelConfig() {
        return modelConfig;
    }

    /**
     * Replaces the edited copy with a copy of the given config and reloads the fields from it.
     */
    public void setModelConfig(ModelConfig modelConfigIn) {
        // commitChanges writes into this new object, so the config passed in is not changed by the
        // panel.
        modelConfig = new ModelConfig(modelConfigIn);
        // Combo box indices are the stored codes; a code outside the list makes setSelectedIndex
        // throw IllegalArgumentException.
        networkTypeCB.setSelectedIndex(modelConfig.getNetworkType());
        int[] layers = modelConfig.getHiddenLayers();
        StringBuilder text = new StringBuilder();
        // A null or empty array gives an empty field; {12, 8} becomes "12, 8", the format
        // commitChanges parses.
        for (int i = 0; layers != null && i < layers.length; i++) {
            text.append(i > 0 ? ", " : "").append(layers[i]);
        }
        hiddenLayersTF.setText(text.toString());
        hiddenActCB.setSelectedIndex(modelConfig.getHiddenActFunc());
        outputActCB.setSelectedIndex(modelConfig.getOutputActFunc());
        inputNormCB.setSelectedIndex(modelConfig.getInputNormType());
        outputNormCB.setSelectedIndex(modelConfig.getOutputNormType());
        useDropoutCB.setSelected(modelConfig.isUseDropout());
        // Filled even when dropout is off, so turning it on starts from the stored percents.
        inputDropoutTF.setText("" + modelConfig.getInputDropout());
        hiddenDropoutTF.setText("" + modelConfig.getHiddenDropout());
        // setSelected does not fire the check box's action listener, so the enabled state is
        // brought in line here.
        updateFields();
    }

    /**
     * The dropout percents are editable only while dropout is on.
     */
    public void updateFields() {
        // Both percent fields follow the one check box.
        inputDropoutTF.setEnabled(useDropoutCB.isSelected());
        hiddenDropoutTF.setEnabled(useDropoutCB.isSelected());
    }

    /**
     * Validates the fields and writes them into the edited copy. Nothing is written when a field
     * is invalid.
     */
    public boolean commitChanges() {
        // Parsed fully before anything is written, so a failing entry leaves the config as it was.
        int[] hiddenLayers;
        try {
            // nodes per hidden layer, comma separated, e.g. "12, 8"
            String[] tokens = hiddenLayersTF.getText().trim().split("\\s*,\\s*");
            // An empty field splits to one empty token and fails parseInt; a trailing comma as in
            // "12, 8," is dropped by split and accepted.
            hiddenLayers = new int[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                hiddenLayers[i] = Integer.parseInt(tokens[i]);
                // Each layer needs at least one node, so "12, 0" is rejected.
                if (hiddenLayers[i] < 1) {
                    // Caught by the catch just below, so a range error and a parse error show the
                    // same message.
                    throw new Exception("Invalid range");
                }
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("invalidhiddenlayers"),
                    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The dropout percents are read only when dropout is on; otherwise the stored values stay.
        int inputDropout = modelConfig.getInputDropout();
        int hiddenDropout = modelConfig.getHiddenDropout();
        if (useDropoutCB.isSelected()) {
            try {
                // Both fields are trimmed, so " 20 " parses as 20.
                inputDropout = Integer.parseInt(inputDropoutTF.getText().trim());
                hiddenDropout = Integer.parseInt(hiddenDropoutTF.getText().trim());
                // Each percent must lie in 0 to 90 inclusive; 90 passes, 91 or -1 fails.
                if (inputDropout < 0 || inputDropout > 90 || hiddenDropout < 0 || hiddenDropout > 90) {
                    throw new Exception("Invalid range");
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, LocaleData.getMessage("invaliddropout"),
                        LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
                // Returning here also leaves the already parsed hidden layers unwritten, since
                // nothing has been stored yet.
                return false;
            }
        }

        // Reached only after both checks pass, so all fields are stored together or none are.
        modelConfig.setNetworkType(networkTypeCB.getSelectedIndex());
        modelConfig.setHiddenLayers(hiddenLayers);
        modelConfig.setHiddenActFunc(hiddenActCB.getSelectedIndex());
        modelConfig.setOutputActFunc(outputActCB.getSelectedIndex());
        // The setters also set the normalization min/max that belong to the type.
        modelConfig.setInputNormType(inputNormCB.getSelectedIndex());
        modelConfig.setOutputNormType(outputNormCB.getSelectedIndex());
        // The flag is stored even when off, together with the dropout values kept from before.
        modelConfig.setUseDropout(useDropoutCB.isSelected());
        modelConfig.setInputDropout(inputDropout);
        modelConfig.setHiddenDropout(hiddenDropout);
        return true;
    }

    private void initComponents() {
        JLabel networkTypeL = new JLabel(LocaleData.getMessage("networktype"));
        JLabel hiddenLayersL = new JLabel(LocaleData.getMessage("hiddenlayers"));
        JLabel hiddenActL = new JLabel(LocaleData.getMessage("hiddenactivation"));
        JLabel outputActL = new JLabel(LocaleData.getMessage("outputactivation"));
        JLabel inputNormL = new JLabel(LocaleData.getMessage("inputnormalization"));
        JLabel outputNormL = new JLabel(LocaleData.getMessage("outputnormalization"));
        JLabel inputDropoutL = new JLabel(LocaleData.getMessage("inputdropout"));
        JLabel hiddenDropoutL = new JLabel(LocaleData.getMessage("hiddendropout"));

        // Each combo box lists a static string array, so an item's position is the code stored in
        // the config.
        networkTypeCB = new JComboBox<>(NeuralNetwork.NETWORK_TYPE_STRINGS);
        hiddenLayersTF = new JTextField();
        hiddenLayersTF.setToolTipText(LocaleData.getMessage("hiddenlayerstip"));
        hiddenActCB = new JComboBox<>(NeuralNetModel.ACTIVATION_FUNCTION_STRINGS);
        outputActCB = new JComboBox<>(NeuralNetModel.ACTIVATION_FUNCTION_STRINGS);
        inputNormCB = new JComboBox<>(NeuralNetModel.NORMALIZATION_OPTION_STRINGS);
        outputNormCB = new JComboBox<>(NeuralNetModel.NORMALIZATION_OPTION_STRINGS);
        useDropoutCB = new JCheckBox(LocaleData.getMessage("usedropout"));
        // Keeps the percent fields' enabled state in step with user clicks on the check box.
        useDropoutCB.addActionListener((ActionEvent evt) -> updateFields());
        // Narrow fields, four columns wide, for the percents.
        inputDropoutTF = new JTextField(4);
        hiddenDropoutTF = new JTextField(4);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        // Labels in the left column, inputs in the right; the dropout check box sits in the label
        // column with both percent fields beside it.
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(networkTypeL).addComponent(hiddenLayersL).addComponent(hiddenActL)
                        .addComponent(outputActL).addComponent(inputNormL).addComponent(outputNormL)
                        .addComponent(useDropoutCB))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(networkTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(hiddenLayersTF, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                        .addComponent(hiddenActCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(outputActCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(inputNormCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(outputNormCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(inputDropoutL)
                                .addComponent(inputDropoutTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(hiddenDropoutL)
                                .addComponent(hiddenDropoutTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));
        // One row per setting, aligned on text baseline; the last row holds the check box and both
        // dropout fields.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(networkTypeL).addComponent(networkTypeCB))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(hiddenLayersL).addComponent(hiddenLayersTF))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(hiddenActL).addComponent(hiddenActCB))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(outputActL).addComponent(outputActCB))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(inputNormL).addComponent(inputNormCB))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(outputNormL).addComponent(outputNormCB))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(useDropoutCB).addComponent(inputDropoutL).addComponent(inputDropoutTF)
                        .addComponent(hiddenDropoutL).addComponent(hiddenDropoutTF)));
    }

    /**
     * Created in initComponents and read by setModelConfig, updateFields and commitChanges.
     */
    private JComboBox<String> networkTypeCB;
    private JTextField hiddenLayersTF;
    private JComboBox<String> hiddenActCB;
    private JComboBox<String> outputActCB;
    private JComboBox<String> inputNormCB;
    private JComboBox<String> outputNormCB;
    private JCheckBox useDropoutCB;
    private JTextField inputDropoutTF;
    private JTextField hiddenDropoutTF;
}
