/*
 * Swing panel that edits the member-name list of a HybridModel. The names live in listModel, which
 * memberJList displays. Add and Remove rebuild that list, push it straight to the model through
 * setMemberNames and mark the model changed, while commitChanges pushes it again and refuses an
 * empty list. Add asks for models through a ModelSelectionDialog that offers only non-members, and
 * rejects any model whose output name clashes with one the hybrid already has.
 */
package com.norsavia.models.hybrid;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.ModelCache;
import com.norsavia.models.ui.AbstractModelEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class HybridModelEditor extends AbstractModelEditor {

    HybridModel model;
    javax.swing.DefaultListModel listModel;

    public HybridModelEditor(HybridModel model) {

        this.model = model;
        // The components must exist before the list model is attached to memberJList; a model with
        // null names starts with an empty list.
        initComponents();

        listModel = new DefaultListModel();
        setMemberNames(model.getMemberNames());
        memberJList.setModel(listModel);
    }

    /**
     * Replaces the list contents; null leaves them as they are.
     */
    private void setMemberNames(String[] names) {

        if (names == null)
            return;

        listModel.clear();

        for (int i = 0; i < names.length; i++) {
            listModel.addElement(names[i]);
        }
    }

    /**
     * Reads the list back in display order as strings.
     */
    private String[] getMemberNames() {

        int size = listModel.getSize();
        String[] retval = new String[size];

        for (int i = 0; i < size; i++) {
            retval[i] = listModel.get(i).toString();
        }

        return retval;
    }

    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        addButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        memberJList = new javax.swing.JList();

        setBorder(javax.swing.BorderFactory.createTitledBorder("Member Models"));
        setPreferredSize(new java.awt.Dimension(512, 493));
        setLayout(new java.awt.BorderLayout());

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        addButton.setText("Add");
        addButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        jPanel1.add(addButton);

        removeButton.setText("Remove");
        removeButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });

        jPanel1.add(removeButton);

        add(jPanel1, java.awt.BorderLayout.SOUTH);

        jPanel2.setLayout(new java.awt.BorderLayout());

        jScrollPane1.setViewportView(memberJList);

        jPanel2.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        add(jPanel2, java.awt.BorderLayout.CENTER);
    }

    /**
     * The output names seen so far start from the model's current outputs and grow as each
     * selected model is checked, so a clash is found both against the hybrid and against models
     * picked earlier in the same batch. All comparisons are exact, case-sensitive string matches.
     */
    private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {

        ArrayList<String> outputNames = new ArrayList<>();

        // Get the current output names
        if (model.getOutputNames() != null)
            outputNames.addAll(Arrays.asList(model.getOutputNames()));

        String[] selection = selectModels();
        if (selection != null && selection.length > 0) {

            ArrayList<String> newList = new ArrayList<>();
            String[] members = getMemberNames();
            newList.addAll(Arrays.asList(members));

            for (String modelName : selection) {

                // Make sure we're not adding something we already have...
                boolean alreadyMember = false;
                boolean outputOverlaps = false;

                for (String mem : members) {

                    if (mem.equals(modelName))
                        alreadyMember = true;
                }

                // Check for output name overlaps
                String[] outputs = new String[0];

                // A model that fails to load is reported and skipped, and the remaining selections
                // are still checked.
                try {
                    outputs = ModelCache.getModel(modelName).getOutputNames();
                }
                catch (Exception ex) {

                    JOptionPane.showMessageDialog(
                            this,
                            "Could not load model " + modelName,
                            "Error Loading Model",
                            JOptionPane.ERROR_MESSAGE);

                    continue;
                }

                for (String output : outputs) {

                    if (outputNames.contains(output)) {

                        outputOverlaps = true;
                        JOptionPane.showMessageDialog(
                                this,
                                "Model \"" + modelName + "\" has output \"" + output + "\" which already exists in this model.",
                                "Output Already Exists",
                                JOptionPane.ERROR_MESSAGE);
                        break;  // Don't add the model
                    }
                    else outputNames.add(output);
                }

                if (alreadyMember == false && outputOverlaps == false)
                    newList.add(modelName);

                // An overlap ends the whole batch: with hybrid output [a] and selections M1 with
                // [b], then M2 with [a], then M3 with [c], M1 is added, M2 is refused and M3 is
                // never checked.
                if (outputOverlaps)
                    break;  // Stop adding further models once an overlap is found.
            }

            // Only reached when something was selected; a cancelled dialog leaves the list
            // unchanged.
            setMemberNames(newList.toArray(new String[newList.size()]));
        }

        // Runs even on cancel, so the model is rebuilt from the list and flagged changed on every
        // press.
        model.setMemberNames(getMemberNames());
        model.setModelChanged(true);
    }

    /**
     * Offers every name from PlatformSettings except those matching a current member; a member
     * hides a name only when its trimmed, lower-cased form equals that name exactly. Returns null
     * on cancel, otherwise whatever the dialog reports as selected.
     */
    private String[] selectModels() {

        String[] availableNames = PlatformSettings.GetModelNames();
        ArrayList<String> names = new ArrayList<>();
        String[] memberNames = getMemberNames();

        for (int i = 0; i < availableNames.length; i++) {

            boolean matches = false;
            for (int j = 0; j < memberNames.length; j++) {

                if (memberNames[j].trim().toLowerCase().equals(availableNames[i])) {

                    matches = true;
                    break;
                }
            }

            if (matches == false) {
                names.add(availableNames[i]);
            }
        }

        java.awt.Frame parent = (java.awt.Frame) SwingUtilities.getWindowAncestor(this);
        ModelSelectionDialog dialog = new ModelSelectionDialog(parent);

        dialog.setAvailableModels(names.toArray(new String[names.size()]));
        dialog.setVisible(true);

        // Cancel yields null.
        if (dialog.getReturnStatus() == ModelSelectionDialog.RET_CANCEL) {
            return null;
        }
        else {

            return dialog.getSelectedModels();
        }
    }

    private void removeButtonActionPerformed(java.awt.event.ActionEvent evt) {

        List selection = memberJList.getSelectedValuesList();

        if (selection != null && selection.size() > 0) {

            ArrayList<String> newList = new ArrayList<>();
            String[] members = getMemberNames();
            newList.addAll(Arrays.asList(members));

            for (int i = 0; i < selection.size(); i++) {

                // ArrayList.remove drops only the first matching entry for each selected value.
                newList.remove(selection.get(i).toString());
            }

            setMemberNames(newList.toArray(new String[newList.size()]));
        }

        // As with Add, the model is rebuilt and flagged changed even when nothing was selected.
        model.setMemberNames(getMemberNames());
        model.setModelChanged(true);
    }

    /**
     * An empty list is refused and the model keeps its names; otherwise the names are pushed to
     * the model, which rebuilds its mappings.
     */
    @Override
    public boolean commitChanges() {

        String[] names = getMemberNames();

        if (names.length < 1)
            return false;

        model.setMemberNames(names);
        return true;
    }

    private javax.swing.JButton addButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JList memberJList;
    private javax.swing.JButton removeButton;
}
