/*
 * A modal dialog that edits a model name and description, with setters to prefill both. OK and
 * Cancel, and closing the window, all go through doClose. doClose records RET_OK or RET_CANCEL and
 * hides the dialog, which releases the caller's setVisible(true) call so it can read
 * getReturnStatus and the text getters.
 */
package com.norsavia.models.ui;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Modal dialog that asks for a model name and description. getReturnStatus tells whether it
 * was closed with OK.
 */
public class SaveAsModelDialog extends JDialog {

    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;

    /**
     * Defaults to RET_CANCEL, so only the OK button, or Enter through the default button, reports
     * RET_OK. RET_CANCEL is 0, the same number as JOptionPane.OK_OPTION, so callers must compare
     * against RET_OK.
     */
    private int returnStatus = RET_CANCEL;

    public SaveAsModelDialog(Frame parent) {
        super(parent, true);
        initComponents();
        setTitle(LocaleData.getMessage("saveas"));
        // Makes Enter in the name field act as the OK button.
        getRootPane().setDefaultButton(okButton);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    public String getModelName() {
        // Returns the text as typed, neither trimmed nor checked for being empty.
        return nameTF.getText();
    }

    public void setModelName(String name) {
        // A null name is shown as an empty field.
        nameTF.setText(name == null ? "" : name);
    }

    public String getDescription() {
        return descriptionTA.getText();
    }

    public void setDescription(String description) {
        descriptionTA.setText(description == null ? "" : description);
    }

    private void initComponents() {
        JLabel nameL = new JLabel(LocaleData.getMessage("modelname"));
        JLabel descriptionL = new JLabel(LocaleData.getMessage("description"));
        nameTF = new JTextField(30);
        descriptionTA = new JTextArea(4, 30);
        descriptionTA.setLineWrap(true);
        descriptionTA.setWrapStyleWord(true);
        JScrollPane descriptionSP = new JScrollPane(descriptionTA);
        okButton = new JButton(LocaleData.getMessage("ok"));
        okButton.addActionListener(evt -> doClose(RET_OK));
        JButton cancelButton = new JButton(LocaleData.getMessage("cancel"));
        cancelButton.addActionListener(evt -> doClose(RET_CANCEL));
        // Closing from the window frame counts as Cancel.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                doClose(RET_CANCEL);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        // OK and Cancel get the same size.
        layout.linkSize(okButton, cancelButton);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(nameL).addComponent(descriptionL))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(nameTF).addComponent(descriptionSP)))
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(okButton).addComponent(cancelButton)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(nameL).addComponent(nameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(descriptionL).addComponent(descriptionSP))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(okButton).addComponent(cancelButton)));
        pack();
    }

    private void doClose(int retStatus) {
        // The status is set before hiding, since hiding returns control to the caller, which then
        // reads getReturnStatus.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    private JTextField nameTF;
    private JTextArea descriptionTA;
    private JButton okButton;
}
