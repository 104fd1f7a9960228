/*
 * Shows one check box per given Master IO list column, labelled from
 * MasterIOList.COLUMN_DISPLAY_NAMES and ticked at start, and blocks the application until OK,
 * Cancel or the close box ends it. Each of these routes runs doClose, which records the result and
 * disposes the dialog. After setVisible(true) returns, the caller reads getDialogResult and then
 * getColumnsSelected or isColumnSelected; disposing does not reset the check box states.
 */
package com.norsavia.models.ui;

import com.norsavia.models.MasterIOList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modal dialog that lets the user tick which of the given Master IO list columns to use.
 * getDialogResult is JOptionPane.OK_OPTION, or JOptionPane.CANCEL_OPTION (2) when cancelled.
 */
public class MasterIOColumnSelectionDialog extends JDialog {

    /**
     * Copied, so later changes to the caller's array do not affect the dialog.
     */
    private final int[] columns;
    private final JCheckBox[] columnCBs;
    /**
     * Starts as cancel, so the result stays cancel unless OK is pressed.
     */
    private int dialogResult = JOptionPane.CANCEL_OPTION;

    /**
     * @param columns MasterIOList column indices, e.g. 1 = process min, 2 = process max
     */
    public MasterIOColumnSelectionDialog(Window parent, int[] columns) {
        // Application modal, so setVisible(true) returns only after doClose hides the dialog.
        super(parent, ModalityType.APPLICATION_MODAL);
        this.columns = Arrays.copyOf(columns, columns.length);
        columnCBs = new JCheckBox[columns.length];
        setTitle(LocaleData.getMessage("selectcolumns"));

        JPanel checkPanel = new JPanel(new GridLayout(0, 1));
        checkPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        for (int i = 0; i < columns.length; i++) {
            // The column index selects the label, so each index must lie within
            // COLUMN_DISPLAY_NAMES.
            columnCBs[i] = new JCheckBox(MasterIOList.COLUMN_DISPLAY_NAMES[columns[i]], true);
            checkPanel.add(columnCBs[i]);
        }
        JButton okButton = new JButton(LocaleData.getMessage("ok"));
        okButton.addActionListener(evt -> doClose(JOptionPane.OK_OPTION));
        JButton cancelButton = new JButton(LocaleData.getMessage("cancel"));
        cancelButton.addActionListener(evt -> doClose(JOptionPane.CANCEL_OPTION));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                doClose(JOptionPane.CANCEL_OPTION);
            }
        });
        getContentPane().add(checkPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Enter presses OK.
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(parent);
    }

    public int getDialogResult() {
        return dialogResult;
    }

    /**
     * With a repeated column the first matching check box decides; a column that was not given
     * returns false.
     */
    public boolean isColumnSelected(int column) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] == column) {
                return columnCBs[i].isSelected();
            }
        }
        return false;
    }

    /**
     * The ticked columns, in the order they were given.
     */
    public int[] getColumnsSelected() {
        // Given {1, 2} with only 2 ticked, this returns {2}.
        return Arrays.stream(columns).filter(this::isColumnSelected).toArray();
    }

    private void doClose(int result) {
        // Set before hiding, so the value is in place when setVisible(true) returns to the caller.
        dialogResult = result;
        setVisible(false);
        dispose();
    }
}
