/*
 * Combines several models, looked up by name through ModelCache, into one model whose inputs and
 * outputs are the merged sets of its members'. Only memberNames is serialized. The member
 * references, the merged name and range arrays and the per-member index maps are transient, and
 * updateIOMappings rebuilds them on readResolve, on every name change, and from isStale when no
 * members are loaded. consult uses the index maps to pick each member's inputs out of the hybrid
 * input vector and to scatter its outputs into the hybrid output vector.
 */
package com.norsavia.models.hybrid;

import com.norsavia.models.AbstractModel;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.models.ui.AbstractModelEditor;
import com.norsavia.utils.SerialClone;
import com.norsavia.utils.text.StringListIgnoreCase;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.Logger;

/**
 * A model which is composed of (consists of) one or more other models.  The hybrid model's
 * inputs and outputs will be the union of those of the models of which it is composed.
 */
public class HybridModel extends AbstractModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The only persisted state; its order sets the order in which members are loaded, merged and
     * consulted.
     */
    protected String[] memberNames;

    /**
     * Members in load order; a name that fails to load is skipped, so index i here matches
     * memberNames[i] only when every earlier name loaded.
     */
    private transient IModel[] memberModels;

    private transient double[] memberInputMins;
    private transient double[] memberInputMaxs;
    private transient String[] memberInputNames;

    private transient double[] memberOutputMins;
    private transient double[] memberOutputMaxs;
    private transient String[] memberOutputNames;

    /**
     * memberInputIndices[i][j] is the position in memberInputNames of member i's input j;
     * memberOutputIndices works the same way for outputs.
     */
    private transient int[][] memberInputIndices;
    private transient int[][] memberOutputIndices;

    /**
     * Builds a second hybrid with the same names, then swaps its cache-loaded members for clones
     * of this one's made by SerialClone. The index maps built from the cache models are kept, so
     * the clones must have the same inputs and outputs in the same order.
     */
    public HybridModel getCopy() {

        updateIOMappings();
        HybridModel ret = new HybridModel();
        ret.setMemberNames(memberNames);
        ret.updateIOMappings();

        IModel[] memberModelCopies = new IModel[memberModels.length];
        for(int i=0; i<memberModels.length; i++)
        {
            memberModelCopies[i] = SerialClone.clone(memberModels[i]);
        }

        ret.setMemberModels(memberModelCopies);

        return ret;
    }

    /**
     * Called by Java serialization after reading; rebuilds every transient field from the restored
     * memberNames.
     */
    private Object readResolve() {
      updateIOMappings();
      return this;
    }

    public String[] getMemberNames() {
        return memberNames;
    }

    public void setMemberNames(String[] memberNames) {
        this.memberNames = memberNames;
        updateIOMappings();
    }

    public String getMemberNames(int index) {
        return memberNames[index];
    }

    /**
     * Edits the current names array in place and then rebuilds all mappings; the index must
     * already exist in the array.
     */
    public void setMemberNames(int index, String newMemberNames) {
        memberNames[index] = newMemberNames;
        updateIOMappings();
    }

    /**
     * Collects every input name of every member, then every output name, keeping each once by
     * exact, case-sensitive match, so a name that is both an input and an output appears once, in
     * the input part. If any member fails to load, the whole result is an empty array, not a
     * partial one. For example, members with inputs [x, y] and [y] and outputs [p] and [x] give
     * [x, y, p].
     */
    @Override
    public String[] getAllVarNames() {

        ArrayList<String> varNames = new ArrayList<>();

        for(int i=0; i<memberNames.length; i++)
        {
            IModel model;
            try
            {
                model = getMemberModel(i);
            }
            catch(Exception ex)
            {
                System.err.println("Error retrieving model " + memberNames[i] + ": " + ex.getMessage());
                return new String[0];
            }

            for(String varName : model.getInputNames())
            {
                if(varNames.contains(varName) == false)
                {
                    varNames.add(varName);
                }
            }

        }

        for(int i=0; i<memberNames.length; i++)
        {
            IModel model;
            try
            {
                model = getMemberModel(i);
            }
            catch(Exception ex)
            {
                System.err.println("Error retrieving model " + memberNames[i] + ": " + ex.getMessage());
                return new String[0];
            }

            for(String varName : model.getOutputNames())
            {
                if(varNames.contains(varName) == false)
                {
                    varNames.add(varName);
                }
            }

        }

        return varNames.toArray(new String[0]);
    }

    private IModel getMemberModel(int idx) throws Exception
    {
        return ModelCache.getModel(memberNames[idx]);
    }

    @Override
    public boolean isStale()
    {
        // A model created without names (or just deserialized) has null memberModels; this
        // rebuilds them when names exist, and they stay null when there are none.
        if(memberModels == null) updateIOMappings();

        if(super.isStale()) return true;

        if(memberModels == null) return false;

        for(IModel memModel : memberModels)
        {
            if(memModel.isStale())
                return true;
        }

        return false;
    }

    /**
     * Rebuilds all transient state from memberNames. Names are trimmed and merged through
     * StringListIgnoreCase in member order, with inputs and outputs kept separate. Each member's
     * ranges are then folded into the merged slots, taking the lowest min and the highest max. For
     * example, inputs [x, y] with y in [0, 10] and [y, z] with y in [5, 20] give names [x, y, z],
     * maps [0, 1] and [1, 2], and y in [0, 20].
     */
    private void updateIOMappings() {

        if(memberNames != null && memberNames.length >= 1) {

            ArrayList<IModel> modelList = new ArrayList<>();

            // Get references to the models involved.
            for(int i = 0; i < memberNames.length; i++) {

                // A name that cannot be loaded shows a dialog and is left out, so the rebuilt
                // arrays cover only the members that loaded.
                try {
                    modelList.add(getMemberModel(i));
                }

                // What do we do if we can't find it?
                catch(Exception ex) {

                    // TODO: Figure out what to do here.
                    JOptionPane.showMessageDialog(null, "Could not load model " + memberNames[i]);
                }
            }

            memberModels = modelList.toArray(new IModel[modelList.size()]);

            memberInputIndices = new int[memberModels.length][];
            memberOutputIndices = new int[memberModels.length][];

            StringListIgnoreCase combinedInputList = new StringListIgnoreCase();
            StringListIgnoreCase combinedOutputList = new StringListIgnoreCase();

            // Build index mappings
            for(int i = 0; i < memberModels.length; i++) {

                String[] inNames = memberModels[i].getInputNames();
                String[] outNames = memberModels[i].getOutputNames();

                int[] inIndices = new int[inNames.length];
                int[] outIndices = new int[outNames.length];

                for(int j = 0; j < inNames.length; j++) {

                    if(combinedInputList.contains(inNames[j].trim()) == false)
                        combinedInputList.add(inNames[j].trim());

                    // indexOf runs after the add, so a name seen for the first time gets the new
                    // last slot and a repeat reuses the earlier one.
                    inIndices[j] = combinedInputList.indexOf(inNames[j].trim());
                }

                for(int j = 0; j < outNames.length; j++) {

                    if(combinedOutputList.contains(outNames[j].trim()) == false)
                        combinedOutputList.add(outNames[j].trim());

                    outIndices[j] = combinedOutputList.indexOf(outNames[j].trim());
                }

                memberInputIndices[i] = inIndices;
                memberOutputIndices[i] = outIndices;
            }

            // Make arrays of input names and maxs and mins...
            memberInputNames = combinedInputList.toArray(new String[combinedInputList.size()]);
            memberOutputNames = combinedOutputList.toArray(new String[combinedOutputList.size()]);

            memberInputMins = new double[memberInputNames.length];
            memberInputMaxs = new double[memberInputNames.length];

            memberOutputMins = new double[memberOutputNames.length];
            memberOutputMaxs = new double[memberOutputNames.length];

            // Set max and mins.
            // Init with reasonable values...
            for (int i = 0; i < memberInputMins.length; i++) {

                // Each slot starts at the opposite extreme so the first member's value always
                // replaces it; every merged slot came from at least one member, so none keeps
                // these seeds.
                memberInputMins[i] = Double.MAX_VALUE;
                memberInputMaxs[i] = -Double.MAX_VALUE;
            }

            for (int i = 0; i < memberOutputMins.length; i++) {

                memberOutputMins[i] = Double.MAX_VALUE;
                memberOutputMaxs[i] = -Double.MAX_VALUE;
            }

            for (int i = 0; i < memberModels.length; i++) {

                double[] inMins = memberModels[i].getInputMins();
                double[] inMaxs = memberModels[i].getInputMaxs();
                double[] outMins = memberModels[i].getOutputMins();
                double[] outMaxs = memberModels[i].getOutputMaxs();

                for (int j = 0; j < memberInputIndices[i].length; j++) {

                    if (memberInputMins[memberInputIndices[i][j]] > inMins[j])
                        memberInputMins[memberInputIndices[i][j]] = inMins[j];

                    if (memberInputMaxs[memberInputIndices[i][j]] < inMaxs[j])
                        memberInputMaxs[memberInputIndices[i][j]] = inMaxs[j];
                }

                for (int j = 0; j < memberOutputIndices[i].length; j++) {

                    if (memberOutputMins[memberOutputIndices[i][j]] > outMins[j])
                        memberOutputMins[memberOutputIndices[i][j]] = outMins[j];

                    if (memberOutputMaxs[memberOutputIndices[i][j]] < outMaxs[j])
                        memberOutputMaxs[memberOutputIndices[i][j]] = outMaxs[j];
                }
            }

            // Stores the result of isModelValid, which is true only if at least one member loaded
            // and every member reports itself valid.
            setModelValid(isModelValid());
        }
        else {

            // With no names everything is empty, and memberModels keeps whatever it held before.
            memberInputIndices = new int[0][0];
            memberOutputIndices = new int[0][0];

            memberInputNames = new String[0];
            memberOutputNames = new String[0];

            memberInputMins = new double[0];
            memberInputMaxs = new double[0];

            memberOutputMins = new double[0];
            memberOutputMaxs = new double[0];
        }
    }

    /**
     * The getters below return the arrays held by this model as built during the last rebuild;
     * each index form expects a position in the merged order.
     */
    @Override
    public double[] getInputMaxs() {

        return memberInputMaxs;
    }

    @Override
    public double getInputMaxs(int index) {

        return memberInputMaxs[index];
    }

    @Override
    public double[] getInputMins() {

        return memberInputMins;
    }

    @Override
    public double getInputMins(int index) {

        return memberInputMins[index];
    }

    @Override
    public String[] getInputNames() {

        return memberInputNames;
    }

    @Override
    public String getInputNames(int index) {

        return memberInputNames[index];
    }

    @Override
    public int getNumInputs() {

        return memberInputNames.length;
    }

    @Override
    public int getNumOutputs() {

        return memberOutputNames.length;
    }

    @Override
    public double[] getOutputMaxs() {

        return memberOutputMaxs;
    }

    @Override
    public double getOutputMaxs(int index) {

        return memberOutputMaxs[index];
    }

    @Override
    public double[] getOutputMins() {

        return memberOutputMins;
    }

    @Override
    public double getOutputMins(int index) {

        return memberOutputMins[index];
    }

    @Override
    public String[] getOutputNames() {

        return memberOutputNames;
    }

    @Override
    public String getOutputNames(int index) {

        return memberOutputNames[index];
    }

    /**
     * With no loaded members the hybrid is invalid; otherwise a single invalid member makes it
     * invalid.
     */
    @Override
    public boolean isModelValid() {

        if(memberModels == null || memberModels.length < 1) return false;

        for(IModel memberModel : memberModels) {
            if(memberModel.isModelValid() == false)
                return false;
        }

        return true;
    }

    /**
     * Inputs must follow the merged input order of getInputNames. Each member is consulted in turn
     * with only its own inputs, gathered through its index map, and its results are written to
     * their merged output slots. Members never see each other's outputs, and when two members
     * share an output name the later member's value wins. For example, with merged inputs [x, y,
     * z] = [1, 2, 3], a member with map [1, 2] gets [2, 3].
     */
    @Override
    public double[] consult(double[] inputs, Logger logger) throws Exception {

        double[] retval = new double[getNumOutputs()];

        for (int i = 0; i < memberModels.length; i++) {

            double[] memberInputs = new double[memberModels[i].getNumInputs()];

            // Need to separate out the input values for the member model...
            for (int j = 0; j < memberInputs.length; j++)
                memberInputs[j] = inputs[memberInputIndices[i][j]];

            // Get output array from the model.
            double[] memberOutputs = memberModels[i].consult(memberInputs, logger);

            // Incorporate output array into array of outputs for this hybrid model
            // using the member output indices as an index into the hybrid model outputs array.
            for (int j = 0; j < memberOutputs.length; j++)
                retval[memberOutputIndices[i][j]] = memberOutputs[j];
        }

        return retval;
    }

    @Override
    public AbstractModelEditor getModelEditor() {
        return new HybridModelEditor(this);
    }

    public IModel[] getMemberModels() {
        return memberModels;
    }

    /**
     * Replaces the member instances without rebuilding any mapping, so the array must line up with
     * the current index maps member for member.
     */
    public void setMemberModels(IModel[] memberModels) {
        this.memberModels = memberModels;
    }
}
