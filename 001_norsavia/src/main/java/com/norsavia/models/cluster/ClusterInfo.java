/*
 * Holds a named cluster's per-variable lower and upper limits, with flags for which limits apply,
 * and manages the CSV file of patterns that belong to the cluster. Rows go in through
 * appendToClusterFile, which keeps a writer open between calls and counts rows in
 * numPatternsInCluster. purgeCluster later reads that file back, marks rows as dropped for being
 * similar or too old, and writes the surviving rows to a prefixed copy. The five variable arrays
 * run in parallel and are indexed together, so code that uses them expects equal lengths. The
 * writer and reasons counter are transient, and readResolve rebuilds what deserialization leaves
 * out.
 */
package com.norsavia.models.cluster;

import com.norsavia.models.utils.PurgeSimilarData;
import com.norsavia.utils.ReasonsCounter;
import com.norsavia.utils.file.CsvFileReader;
import com.norsavia.utils.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

public class ClusterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String PURGED_FILE_PREFIX = "cleaned_";

    /**
     * The arrays are stored by reference, not copied, so later changes the caller makes to them
     * show up in this object.
     */
    public ClusterInfo(String clusterFolder,
                       String name,
                       String[] variableNames,
                       double[] variableMins,
                       boolean[] useMin,
                       double[] variableMaxs,
                       boolean[] useMax) {
        clusterFolderName = clusterFolder;
        this.name = name;
        this.variableNames = variableNames;
        this.variableMins = variableMins;
        this.variableMaxs = variableMaxs;

        this.useMin = useMin;
        this.useMax = useMax;
    }

    /**
     * Copies only the folder, name and variable arrays, so the pattern counts start at zero,
     * significant is false and a fresh ReasonsCounter comes from the field initializer.
     */
    public ClusterInfo(ClusterInfo from) {
        copyFrom(from);
    }

    /**
     * Called by Java serialization after an object is read. The old inclusive flags are copied
     * only when the newer flag arrays are absent, so streams that already carry useMin and useMax
     * keep them.
     */
    private Object readResolve() {
        // convert from the deprecated min/max booleans
        if(minInclusive != null && useMin == null)
            useMin = Arrays.copyOf(minInclusive, minInclusive.length);
        if(maxInclusive != null && useMax == null)
            useMax = Arrays.copyOf(maxInclusive, maxInclusive.length);
        // the counter is transient and not restored on deserialization,
        // so create it manually here.
        reasonsCounter = new ReasonsCounter();
        return this;
    }

    /**
     * Array fields are copied element by element, while the two strings are shared. A null array
     * in from leaves this object's current array in place rather than setting it to null.
     */
    public void copyFrom(ClusterInfo from) {
        clusterFolderName = from.clusterFolderName;
        name = from.name;
        if (from.variableNames != null)
            variableNames = Arrays.copyOf(from.variableNames, from.variableNames.length);
        if (from.variableMins != null)
            variableMins = Arrays.copyOf(from.variableMins, from.variableMins.length);
        if (from.variableMaxs != null)
            variableMaxs = Arrays.copyOf(from.variableMaxs, from.variableMaxs.length);
        if (from.useMin != null)
            useMin = Arrays.copyOf(from.useMin, from.useMin.length);
        if (from.useMax != null)
            useMax = Arrays.copyOf(from.useMax, from.useMax.length);
    }

    /**
     * Example: old names [A, B] with B's limits 1..5, new list [B, C]. B is found at index 1 and
     * keeps 1..5 and its flags, while C gets 0..0 with both flags false.
     */
    public void changeToNewInputList(String[] newInputList) {
        // note that this may change the sizes of the variable arrays.
        // correlate the input names and create new arrays; names not found
        // in the old list get min/max values of zero.
        final String[] newVariableNames = Arrays.copyOf(newInputList, newInputList.length);
        final double[] newVarMins = new double[newVariableNames.length];
        final double[] newVarMaxs = new double[newVariableNames.length];
        final boolean[] newUseMin = new boolean[newVariableNames.length];
        final boolean[] newUseMax = new boolean[newVariableNames.length];
        for (int i = 0; i < newVariableNames.length; i++) {
            newVarMins[i] = 0.0;
            newVarMaxs[i] = 0.0;
            // A negative index means the name has no match in the old list, so the zero values and
            // false flags from array creation stay.
            final int idx = TextUtils.StringIndexInArrayNoCase(newVariableNames[i], variableNames);
            if (idx >= 0) {
                newVarMins[i] = variableMins[idx];
                newVarMaxs[i] = variableMaxs[idx];
                newUseMin[i] = useMin[idx];
                newUseMax[i] = useMax[idx];
            }
        }
        // now all the temp arrays are good, so assign them back and move on.
        this.variableNames = newVariableNames;
        this.variableMins = newVarMins;
        this.variableMaxs = newVarMaxs;
        this.useMin = newUseMin;
        this.useMax = newUseMax;
    }

    public static ClusterInfo copyOf(ClusterInfo from) {
        return new ClusterInfo(from);
    }

    /**
     * Keeps the input length, and null entries stay null in the result rather than being copied.
     */
    public static ClusterInfo[] copyOf(ClusterInfo[] from) {
        if (from == null)
            return null;

        ClusterInfo[] retval = new ClusterInfo[from.length];
        for (int i = 0; i < retval.length; i++) {
            if (from[i] != null)
                retval[i] = new ClusterInfo(from[i]);
        }
        return retval;
    }

    /**
     * Counts data rows written to the cluster file. It is reset to zero when appendToClusterFile
     * creates a new file, and purgeCluster sizes its row flags from it.
     */
    private int numPatternsInCluster = 0;

    public int getNumPatternsInCluster() {
        return numPatternsInCluster;
    }

    public void setNumPatternsInCluster(int val) {
        numPatternsInCluster = val;
    }

    /**
     * Number of rows written to the purged file by the latest purgeCluster call.
     */
    private int numPurgedPatternsInCluster = 0;

    public int getNumPurgedPatternsInCluster() {
        return numPurgedPatternsInCluster;
    }

    public void setNumPurgedPatternsInCluster(int val) {
        numPurgedPatternsInCluster = val;
    }

    protected String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * When false, getClusterInfo adds " - NOT TRAINED" to the display text.
     */
    protected boolean significant;

    public boolean isSignificant() {
        return significant;
    }

    public void setSignificant(boolean significant) {
        this.significant = significant;
    }

    public BufferedWriter getWriter() {
        return writer;
    }

    public void setWriter(BufferedWriter writer) {
        this.writer = writer;
    }

    /**
     * Transient, so it is not serialized; readResolve creates a new one after deserialization.
     */
    protected transient ReasonsCounter reasonsCounter = new ReasonsCounter();

    /**
     * Parallel arrays: index i of each array describes the same variable.
     */
    protected String[] variableNames;
    protected double[] variableMins;
    protected double[] variableMaxs;
    protected boolean[] useMin;
    protected boolean[] useMax;

    /**
     * Kept only so older serialized objects can be read; readResolve moves these values into
     * useMin and useMax.
     */
    @Deprecated
    protected boolean[] minInclusive;
    @Deprecated
    protected boolean[] maxInclusive;

    public ReasonsCounter getReasonsCounter() {
        return reasonsCounter;
    }

    public void setReasonsCounter(ReasonsCounter reasonsCounter) {
        this.reasonsCounter = reasonsCounter;
    }

    public String[] getVariableNames() {
        return variableNames;
    }

    public void setVariableNames(String[] variableNames) {
        this.variableNames = variableNames;
    }

    /**
     * Indexed accessors throw if the array is null or the index is out of range.
     */
    public String getVariableNames(int index) {
        return variableNames[index];
    }

    public void setVariableNames(int index, String newVariableNames) {
        this.variableNames[index] = newVariableNames;
    }

    public double[] getVariableMins() {
        return variableMins;
    }

    public void setVariableMins(double[] variableMins) {
        this.variableMins = variableMins;
    }

    public double getVariableMins(int index) {
        return variableMins[index];
    }

    public void setVariableMins(int index, double newVariableMins) {
        this.variableMins[index] = newVariableMins;
    }

    public double[] getVariableMaxs() {
        return variableMaxs;
    }

    public void setVariableMaxs(double[] variableMaxs) {
        this.variableMaxs = variableMaxs;
    }

    public double getVariableMaxs(int index) {
        return variableMaxs[index];
    }

    public void setVariableMaxs(int index, double newVariableMaxs) {
        this.variableMaxs[index] = newVariableMaxs;
    }

    /**
     * Array getters return the live arrays, so writing into the result changes this object.
     */
    public boolean[] isUseMin() {
        return useMin;
    }

    public void setUseMin(boolean[] useMin) {
        this.useMin = useMin;
    }

    public boolean isUseMin(int index) {
        return useMin[index];
    }

    public void setUseMin(int index, boolean newUseMin) {
        this.useMin[index] = newUseMin;
    }

    public boolean[] isUseMax() {
        return useMax;
    }

    public void setUseMax(boolean[] useMax) {
        this.useMax = useMax;
    }

    public boolean isUseMax(int index) {
        return useMax[index];
    }

    public void setUseMax(int index, boolean newUseMax) {
        this.useMax[index] = newUseMax;
    }

    @Deprecated
    public boolean[] isMinInclusive() {
        return minInclusive;
    }

    @Deprecated
    public void setMinInclusive(boolean[] minInclusive) {
        this.minInclusive = minInclusive;
    }

    @Deprecated
    public boolean isMinInclusive(int index) {
        return minInclusive[index];
    }

    @Deprecated
    public void setMinInclusive(int index, boolean newMinInclusive) {
        this.minInclusive[index] = newMinInclusive;
    }

    @Deprecated
    public boolean[] isMaxInclusive() {
        return maxInclusive;
    }

    @Deprecated
    public void setMaxInclusive(boolean[] maxInclusive) {
        this.maxInclusive = maxInclusive;
    }

    @Deprecated
    public boolean isMaxInclusive(int index) {
        return maxInclusive[index];
    }

    @Deprecated
    public void setMaxInclusive(int index, boolean newMaxInclusive) {
        this.maxInclusive[index] = newMaxInclusive;
    }

    protected String clusterFolderName = "";

    public String getClusterFolderName() {
        return clusterFolderName;
    }

    public void setClusterFolderName(String clusterFolderName) {
        this.clusterFolderName = clusterFolderName;
    }

    /**
     * Unlike equals, this ignores the folder name. It compares the limits with !=, so NaN limits
     * never match while 0.0 and -0.0 do.
     */
    public boolean IsSameKind(ClusterInfo to) {
        // see if the names, variables, limits and limit flags are the same

        if (to == null)
            return false;

        // Both useMax arrays must be null or both non-null. When both are null and the names
        // match, the result is true without comparing anything else.
        if (name.equals(to.name) && (useMax != null || to.useMax == null) && (useMax == null || to.useMax != null)) {
            // Only the useMax lengths are checked; the other arrays are indexed on the assumption
            // that they have that same length.
            if (useMax != null && useMax.length != to.useMax.length)
                return false;

            if (useMax != null) {
                for (int i = 0; i < useMax.length; i++) {
                    if (useMin[i] != to.useMin[i])
                        return false;
                    if (useMax[i] != to.useMax[i])
                        return false;
                    if (!variableNames[i].equals(to.variableNames[i]))
                        return false;
                    if (variableMins[i] != to.variableMins[i])
                        return false;
                    if (variableMaxs[i] != to.variableMaxs[i])
                        return false;
                }
            }
            // we made it this far, so they have to be the same.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks variables in order and returns the first broken limit, testing the minimum before the
     * maximum. Limits are inclusive: a value equal to the limit passes. Example: T with min 10 in
     * use and value 9.5 gives T followed by " < " and 10 as formatted by FormatDouble. The values
     * array sets the loop length, so it must not be longer than the limit arrays.
     */
    public String getRejectReason(final double[] values) {
        for (int i = 0; i < values.length; i++) {
            if (useMin[i] && values[i] < variableMins[i]) {
                return variableNames[i] + " < " + TextUtils.FormatDouble(variableMins[i]);
            } else if (useMax[i] && values[i] > variableMaxs[i]) {
                return variableNames[i] + " > " + TextUtils.FormatDouble(variableMaxs[i]);
            }
        }
        // if we get here, we are good.
        return null;
    }

    /**
     * Stays open between appends so each row does not reopen the file; closeWriter releases it.
     */
    transient BufferedWriter writer;

    /**
     * The .csv check ignores case and surrounding spaces, but the name is used untrimmed. Example:
     * "run1" gives run1.csv and "Run1.CSV" stays as is, both in the cluster folder.
     */
    public File getFullClusterFile() {
        if (name.trim().toLowerCase().endsWith(".csv"))
            return new File(clusterFolderName, name);
        else
            return new File(clusterFolderName, name + ".csv");

    }

    /**
     * Example: name "run1" gives cleaned_run1.csv in the same folder as the full cluster file.
     */
    public File getPurgedClusterFile() {
        if (name.trim().toLowerCase().endsWith(".csv"))
            return new File(clusterFolderName, PURGED_FILE_PREFIX + name);
        else
            return new File(clusterFolderName, PURGED_FILE_PREFIX + name + ".csv");
    }


    /**
     * Errors from flush or close are dropped, and the finally block always clears the field so the
     * next append opens a new writer.
     */
    public void closeWriter() {
        if (writer != null) {
            try {
                writer.flush();
                writer.close();
            } catch (final Exception e) {
                // just ignore any error.
            } finally {
                writer = null;
            }
        }
    }

    /**
     * With no writer and no file, it creates the file, writes the header and resets the count.
     * With no writer but an existing file, it opens the file in append mode without rewriting the
     * header and keeps counting from the current value. An open writer is reused.
     */
    public void appendToClusterFile(final String header, final String line, final boolean closeWriter) throws IOException {
        try {

            final File file = getFullClusterFile();
            // keep the writer open between calls instead of reopening the file each time.
            if (writer == null && !file.exists()) {
                writer = new BufferedWriter(new FileWriter(file));
                writer.write(header);
                numPatternsInCluster = 0;
            } else if (writer == null) {
                writer = new BufferedWriter(new FileWriter(file, true));
            }

            // The line break goes before each row, so the header has no trailing newline and the
            // file never ends with one.
            writer.newLine();
            writer.write(line);
            // Flushing on every call puts each row on disk even while the writer stays open.
            writer.flush();
            numPatternsInCluster++;

            if (closeWriter)
                closeWriter();

        } catch (final Exception ex) {
            // Closing on failure means the next call reopens the file instead of reusing a broken
            // writer. The caught exception is then thrown again unchanged.
            closeWriter();
            throw ex;
        }
    }

    /**
     * Expects numPatternsInCluster to equal the number of data rows in the cluster file, because
     * each row is matched to one entry in the purged flags. Rows are dropped first for similarity,
     * when inputNames is given, and then oldest first until no more than maxNumberOfPatterns
     * remain.
     */
    public void purgeCluster(final String[] inputNames,
                             final double[] inputMins,
                             final double[] inputMaxs,
                             final int percentDiffThreshold,
                             final int maxNumberOfPatterns) throws Exception {

        // default all rows to not be purged
        boolean[] purged = new boolean[numPatternsInCluster];
        for (int i = 0; i < purged.length; i++) {
            purged[i] = false;
        }

        // similar rows are only purged when input names are given
        if (inputNames != null) {
            // load the data into memory and look for rows to purge
            final double[][] dataSet = CsvFileReader.loadDataSet(getFullClusterFile(), inputNames, true);
            // The similarity result replaces the default flags entirely, so its length has to
            // match the file's data row count.
            purged = PurgeSimilarData.purgeData(dataSet, inputMins, inputMaxs, percentDiffThreshold);
        }

        // make sure this is a valid value to use before using it
        // also make sure it's less than the number of patterns in this file before doing anything
        if (maxNumberOfPatterns > 0 && numPatternsInCluster > maxNumberOfPatterns) {
            // run through the list and purge in chronological order until we are under the max number to include
            // need to keep track especially of patterns already purged by clustering and not count them against max
            int numRowsIncluded = 0;
            int cutoff = -1;
            // Scans from the newest row back and counts only rows still kept. Example: 10 rows,
            // none similar, max 4. The count reaches 4 at row 6, so rows 0 to 5 are marked and
            // rows 6 to 9 remain. If fewer kept rows exist than the maximum, cutoff stays -1 and
            // nothing more is dropped.
            for (int j = purged.length - 1; j >= 0; j--) {
                if (!purged[j])
                    numRowsIncluded++;
                if (numRowsIncluded >= maxNumberOfPatterns) {
                    cutoff = j;
                    break;
                }
            }

            // if the cutoff is less than zero, no need to do anything
            // if it's zero or greater, we need to purge all patterns starting at 0 up to the cutoff row
            if (cutoff >= 0) {
                // The cutoff row itself is excluded, since it is the oldest row that still counts
                // toward the maximum.
                for (int j = 0; j < cutoff; j++)
                    purged[j] = true;
            }
        }

        // write the contents to a file
        numPurgedPatternsInCluster = 0;
        // The purged file is overwritten on each call, and both streams are closed by
        // try-with-resources even if writing fails.
        try (final BufferedReader reader = new BufferedReader(new FileReader(getFullClusterFile())); final BufferedWriter clusterWriter = new BufferedWriter(new FileWriter(getPurgedClusterFile()))) {
            // get the header
            String line = reader.readLine();
            clusterWriter.write(line);
            clusterWriter.newLine();

            // get all the patterns and add not purged ones
            int idx = 0;
            while ((line = reader.readLine()) != null) {
                // Data rows are read in the same order used to build the flags, so idx lines up
                // with purged.
                if (!purged[idx++]) {
                    clusterWriter.write(line);
                    clusterWriter.newLine();
                    numPurgedPatternsInCluster++;
                }
            }
        }
    }

    public String getClusterInfo() {
        return getClusterInfo(false);
    }

    /**
     * Example: name C1, variable T with limits 10 and Double.MAX_VALUE, both in use, gives "C1 :
     * T(>=10.0, <=Inf)". A variable with neither flag set shows as T().
     */
    public String getClusterInfo(boolean skipClusterName) {
        // build the display text
        final StringBuilder buffer = new StringBuilder();

        if (!skipClusterName)
            buffer.append(name).append(" : ");

        for (int i = 0; i < variableNames.length; i++) {
            boolean comma = false;
            buffer.append(variableNames[i]).append("(");
            if (useMin[i]) {
                buffer.append(">=");
                if (variableMins[i] == -Double.MAX_VALUE)
                    buffer.append("-Inf");
                else
                    buffer.append(variableMins[i]);
                comma = true;
            }
            if (useMax[i]) {
                if (comma)
                    buffer.append(", ");
                buffer.append("<=");
                if (variableMaxs[i] == Double.MAX_VALUE)
                    buffer.append("Inf");
                else
                    buffer.append(variableMaxs[i]);
            }
            buffer.append(")");
            // don't add a , if we are at the end
            if (i < variableNames.length - 1)
                buffer.append(", ");
        }

        if (!significant)
            buffer.append(" - NOT TRAINED");

        return buffer.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof pattern matching. Pattern counts, the significant flag and the reasons
        // counter are not part of equality.
        if (!(obj instanceof ClusterInfo oth)) return false;
        // TextUtils.equals is used for the two strings, and Arrays.equals compares the arrays
        // element by element, so two null arrays count as equal.
        return TextUtils.equals(clusterFolderName, oth.clusterFolderName) && TextUtils.equals(name, oth.name) && Arrays.equals(useMax, oth.useMax) && Arrays.equals(useMin, oth.useMin) && Arrays.equals(variableMins, oth.variableMins) && Arrays.equals(variableMaxs, oth.variableMaxs) && Arrays.equals(variableNames, oth.variableNames);
    }

    @Override
    public String toString() {
        return name + ": " + numPatternsInCluster + " patterns in cluster";
    }
}
