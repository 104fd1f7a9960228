package com.norsavia.models.cluster;

import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Breakpoints split a variable into breakpoints.length+1 states, e.g. breaks {1, 5} give states
 * (-inf,1], (1,5], (5,inf). Equality uses name and breakpoints, ordering uses name only.
 */
public class VariableBreakpoints implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    public VariableBreakpoints() {
    }

    public VariableBreakpoints(String varName, double[] breaks) {
        this.variableName = varName;
        // Stores the caller's array without copying, so later changes to it show here.
        this.breakpoints = breaks;
    }

    /** The name of the variable. */
    protected String variableName = "";
    /** The list of breakpoints for this variable. */
    protected double[] breakpoints;

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    /**
     * Returns the internal array itself; writes to it change this object.
     */
    public double[] getBreakpoints() {
        return breakpoints;
    }

    public void setBreakpoints(double[] breakpoints) {
        this.breakpoints = breakpoints;
    }

    public double getBreakpoints(int index) {
        return breakpoints[index];
    }

    public void setBreakpoints(int index, double b) {
        breakpoints[index] = b;
    }
    /**
     * dontUseInModel is not copied by copyOf, is not part of equals, and does not affect hashCode.
     */
    protected boolean dontUseInModel = false;

    public boolean isDontUseInModel() {
        return dontUseInModel;
    }

    public void setDontUseInModel(boolean dontUseInModel) {
        this.dontUseInModel = dontUseInModel;
    }

    /**
     * Throws NullPointerException if breakpoints was never set, as with the no-arg constructor.
     */
    public int getNumStates() {
        return breakpoints.length + 1;
    }

    /**
     * Gets the min and max for a given state.
     *
     * @param stateIndex
     * @return min-max for a given state (min at index 0 and max at index 1)
     */
    public double[] getMinMax(int stateIndex) {
        double[] retval = new double[2];
        retval[0] = -Double.MAX_VALUE;
        retval[1] = Double.MAX_VALUE;
        // State k lies between breakpoints k-1 and k. The out-of-range ends stay ±MAX_VALUE, e.g.
        // with {1, 5}, state 0 is [-MAX, 1] and state 2 is [5, MAX].
        int minIndex = stateIndex - 1;
        int maxIndex = stateIndex;
        if (minIndex >= 0 && minIndex < breakpoints.length) {
            retval[0] = breakpoints[minIndex];
        }
        if (maxIndex >= 0 && maxIndex < breakpoints.length) {
            retval[1] = breakpoints[maxIndex];
        }
        return retval;
    }

    /**
     *
     * @param from the data to copy
     * @return a new VariableBreakpoints object loaded with data from the "from" object
     */
    public static VariableBreakpoints copyOf(VariableBreakpoints from) {
        if (from == null) {
            return null;
        }
        // Throws NullPointerException if from has null breakpoints.
        double[] bps = Arrays.copyOf(from.getBreakpoints(), from.getBreakpoints().length);
        return new VariableBreakpoints(from.getVariableName(), bps);
    }

    /**
     *
     * @param from the array of variable breakpoints to copy from
     * @return a new array. The VariableBreakpoint object in the new array are new
     * objects. They are NOT the same object.
     */
    public static VariableBreakpoints[] copyOf(VariableBreakpoints[] from) {
        if (from == null) {
            return null;
        }
        VariableBreakpoints[] retval = new VariableBreakpoints[from.length];
        for (int i = 0; i < retval.length; i++) {
            // Null elements stay null in the copy.
            retval[i] = VariableBreakpoints.copyOf(from[i]);
        }
        return retval;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VariableBreakpoints)) {
            return false;
        }
        VariableBreakpoints oth = (VariableBreakpoints) obj;
        // hashCode uses the breakpoints only, so equal objects land in the same hash bucket.
        return TextUtils.equals(variableName, oth.variableName) && Arrays.equals(breakpoints, oth.breakpoints);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(breakpoints);
    }

    @Override
    public int compareTo(Object other) {
        // Throws NullPointerException if either variable name is null, and ClassCastException for
        // other types.
        return variableName.compareTo(((VariableBreakpoints) other).variableName);
    }
}
