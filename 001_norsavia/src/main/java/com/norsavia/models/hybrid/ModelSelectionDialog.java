package com.norsavia.models.hybrid;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal list of model names from which one or more are picked to join a hybrid model.
 */
@SuppressWarnings("serial")
public class ModelSelectionDialog extends JDialog {

    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;

    /**
     * Starts as RET_CANCEL, so closing the window with its close box (DISPOSE_ON_CLOSE) reads as a
     * cancel.
     */
    private int returnStatus = RET_CANCEL;
    DefaultListModel<String> listModel = new DefaultListModel<>();
    JList<String> modelList = new JList<>(listModel);

    public ModelSelectionDialog(Frame parent) {
        super(parent, "Select Models", true);
        initComponents();
        pack();
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Several models can be picked at once, including ones that are not next to each other in
        // the list.
        modelList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane scroll = new JScrollPane(modelList);
        scroll.setBorder(BorderFactory.createTitledBorder("Available Models"));
        scroll.setPreferredSize(new Dimension(300, 320));

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> doClose(RET_OK));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> doClose(RET_CANCEL));
        // Enter anywhere in the dialog acts as OK.
        getRootPane().setDefaultButton(okButton);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Replaces the whole list. Duplicate names become separate entries. A null array throws only
     * after the old entries were cleared.
     */
    public void setAvailableModels(String[] names) {
        listModel.clear();
        for (String name : names)
            listModel.addElement(name);
    }

    /** @return the names selected in the list */
    public String[] getSelectedModels() {
        // Values come back in list order, not click order. An empty array means nothing was
        // selected.
        List<String> selected = modelList.getSelectedValuesList();
        return selected.toArray(new String[selected.size()]);
    }

    /** @return the return status of this dialog - one of RET_OK or RET_CANCEL */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Hiding ends the modal setVisible(true) call in the caller, which then reads the status and
     * the selection.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
}
