/*
 * Splits CSV rows into cluster files by variable ranges, then merges the kept rows into one output
 * file. Clusters are either passed in or built as every combination of per-variable breakpoint
 * states. Rows may first be cleaned into the cluster folder. A row older than the age limit is
 * rejected; otherwise it goes to the first cluster that accepts it. Rejections are written to
 * RejectedData.csv and counted. Afterwards each non-empty cluster is purged, copied into the
 * output and marked significant by its purged count, and sorted summaries go to ClusterInfo.txt.
 */
package com.norsavia.models.cluster;

import com.norsavia.models.IModel;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.ReasonsCounter;
import com.norsavia.utils.file.CsvFileReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.Logger;

public class ClusterGenerator {
    /**
     * The cleaned copy lives inside the cluster folder, so it is written only after that folder
     * has been emptied.
     */
    private static final String CLEANED_INPUT_FILENAME = "CleanedSourceData.csv";

    /**
     * Builds one cluster per breakpoint-state combination, then runs the same pipeline as the
     * overload that takes clusters directly.
     */
    public static ClusteringResult CreateClusterFiles(
            String inputFileName,
            String clusterFolderName,
            String outputFileName,
            String[] validateColumnNames,
            double[] validateColumnMins,
            double[] validateColumnMaxs,
            VariableBreakpoints[] breakpoints,
            boolean enableDataPurging,
            int maxAgeOfDataInDays,
            int percentDiffThreshold,
            int maxNumberOfPatternsPerCluster,
            int minNumberOfPatternsPerClusterToBeSignificant,
            IModel contextModel,
            Logger logger)
            throws Exception {
        ClusterInfo[] clusters = generateClusterInfos(
                clusterFolderName,
                breakpoints);

        return CreateClusterFiles(
                inputFileName,
                clusterFolderName,
                outputFileName,
                validateColumnNames,
                validateColumnMins,
                validateColumnMaxs,
                clusters,
                enableDataPurging,
                maxAgeOfDataInDays,
                percentDiffThreshold,
                maxNumberOfPatternsPerCluster,
                minNumberOfPatternsPerClusterToBeSignificant,
                contextModel,
                logger);
    }

    /**
     * The steps must stay in this order. The folder is emptied before the cleaned file is written
     * into it, cluster writers are closed before their files are purged and read back, and
     * summaries are written only after every cluster has been output.
     */
    public static ClusteringResult CreateClusterFiles(
            String inputFileName,
            String clusterFolderName,
            String outputFileName,
            String[] validateColumnNames,
            double[] validateColumnMins,
            double[] validateColumnMaxs,
            ClusterInfo[] clusters,
            boolean enableDataPurging,
            int maxAgeOfDataInDays,
            int percentDiffThreshold,
            int maxNumberOfPatternsPerCluster,
            int minNumberOfPatternsPerClusterToBeSignificant,
            IModel contextModel,
            Logger logger)
            throws Exception {
        long startTime = System.currentTimeMillis();

        ReasonsCounter reasonsCounter = new ReasonsCounter();

        prepareClusterFolder(clusterFolderName);

        File cleanedFile = new File(clusterFolderName, CLEANED_INPUT_FILENAME);

        boolean haveReasons = false;
        // When validation columns are given, CleanFile's counter replaces the empty one.
        // haveReasons then stops the loop below from counting processed rows again.
        if (validateColumnNames != null) {
            reasonsCounter = CsvFileReader.CleanFile(inputFileName, cleanedFile.getAbsolutePath(),
                    validateColumnNames, validateColumnMins, validateColumnMaxs, logger);
            haveReasons = true;
        }

        ArrayList<String> varList = new ArrayList<String>();

        // Names are trimmed, lowercased and merged without duplicates, in first-seen order. The
        // reader is opened with this merged list, and each cluster's indices point into it.
        for (ClusterInfo cluster : clusters) {
            MergeStringList(varList, cluster.getVariableNames());
        }

        String[] mergedNameList = varList.toArray(new String[varList.size()]);

        ArrayList<int[]> clusterVarIndices = new ArrayList<int[]>();

        for (ClusterInfo cluster : clusters) {
            clusterVarIndices.add(GetStringIndices(varList, cluster.getVariableNames()));
        }

        String header = "";
        int numPatternsProcessed = 0;

        for (ClusterInfo cluster : clusters) {
            cluster.setClusterFolderName(clusterFolderName);
            cluster.setReasonsCounter(new ReasonsCounter());
        }

        try (CsvFileReader reader = new CsvFileReader(
                validateColumnNames == null ? inputFileName : cleanedFile.getAbsolutePath(), mergedNameList)) {
            Date rowDate = new Date();
            Date oldestPossibleDate = null;

            // A positive limit puts the cutoff that many days before now, e.g. 30 gives 30 days
            // before the run. Zero or less disables the age check.
            if (maxAgeOfDataInDays > 0) {
                GregorianCalendar cutoff = new GregorianCalendar();
                cutoff.add(GregorianCalendar.DAY_OF_YEAR, -maxAgeOfDataInDays);

                oldestPossibleDate = cutoff.getTime();
            }

            String maxAgeReason = "";
            if (oldestPossibleDate != null)
                maxAgeReason = "AGE > " + maxAgeOfDataInDays + " DAYS";

            RejectedDataFile rejectFileWriter = new RejectedDataFile(
                    new File(clusterFolderName, "RejectedData.csv"),
                    clusters,
                    reader.getHeaderLine());

            String[] clusterRejectReasons = new String[clusters.length];
            try {
                double[] values;
                while ((values = reader.readData(rowDate)) != null) {
                    if (!haveReasons)
                        reasonsCounter.addProcessed();

                    // Checking the interrupt flag lets a caller cancel a long run, and the finally
                    // block still closes every writer.
                    if (Thread.interrupted())
                        throw new InterruptedException();

                    numPatternsProcessed++;

                    // Rows older than the cutoff go to the reject file, skipping both cluster
                    // matching and the reason counters.
                    if (oldestPossibleDate != null && rowDate != null && oldestPossibleDate.getTime() > rowDate.getTime()) {
                        rejectFileWriter.addRow(maxAgeReason, reader.getLastReadLine());
                        continue;
                    }

                    boolean rejected = true;

                    // The first cluster that returns no reason takes the row, so cluster order
                    // decides where a row lands when ranges overlap. The reasons array is read
                    // only when every cluster refused, in which case every entry was set for this
                    // row.
                    for (int i = 0; i < clusters.length; i++) {
                        if ((clusterRejectReasons[i] = clusters[i].getRejectReason(getSubSet(values, clusterVarIndices.get(i)))) == null) {
                            clusters[i].appendToClusterFile(
                                    reader.getHeaderLine(),
                                    reader.getLastReadLine(),
                                    false);
                            rejected = false;
                            clusters[i].getReasonsCounter().addSuccessful();
                            break;
                        }
                    }

                    if (rejected) {
                        rejectFileWriter.addRow(clusterRejectReasons, reader.getLastReadLine());
                        // A rejected row records every cluster's reason but counts as one rejected
                        // row. In the cleaned-file case, it is no longer counted as successful.
                        for (int i = 0; i < clusters.length; i++) {
                            clusters[i].getReasonsCounter().addRejected(clusterRejectReasons[i]);
                        }
                        reasonsCounter.addRejected(clusterRejectReasons);
                        if (haveReasons)
                            reasonsCounter.removeSuccessful();
                    } else if (!haveReasons)
                        reasonsCounter.addSuccessful();
                }

                if (reader.getHeaderLine() != null)
                    header = reader.getHeaderLine();
            } finally {
                rejectFileWriter.close();

                for (ClusterInfo cluster : clusters) {
                    // A failed close is ignored so the remaining cluster writers still get closed.
                    try {
                        cluster.closeWriter();

                    } catch (Exception e) {
                    }
                }
            }
        }

        int numSignificantClusters = 0;
        int numPatternsOutput = 0;

        ArrayList<ClusterSummary> clusterSummaries = new ArrayList<ClusterSummary>();

        // The header is written once, and each copied line is preceded by a newline, so the file
        // does not end with one.
        try (BufferedWriter outFile = new BufferedWriter(new FileWriter(new File(outputFileName)))) {
            outFile.write(header);

            for (ClusterInfo cluster : clusters) {
                // Empty clusters are skipped entirely and get no summary.
                if (cluster.getNumPatternsInCluster() < 1)
                    continue;

                try {
                    // The first purge passes no variable ranges and a zero threshold, only the
                    // pattern limit. The range-based purge runs only when purging is enabled and a
                    // context model supplies input names and ranges.
                    cluster.purgeCluster(null, null, null, 0, maxNumberOfPatternsPerCluster);

                    if (enableDataPurging && contextModel != null) {
                        cluster.purgeCluster(
                                contextModel.getInputNames(),
                                contextModel.getInputMins(),
                                contextModel.getInputMaxs(),
                                percentDiffThreshold,
                                maxNumberOfPatternsPerCluster);
                    }
                } catch (Exception ex) {
                    // A cluster whose purge fails is logged and skipped: its rows are not written
                    // out, it is not counted, and it gets no summary.
                    if (logger != null)
                        logger.error("Error purging cluster {}", cluster.getName(), ex);

                    continue;
                }

                try (BufferedReader clusterFile = new BufferedReader(new FileReader(cluster.getPurgedClusterFile()))) {
                    // Drops the purged file's first line, because the output already starts with a
                    // header.
                    clusterFile.readLine();

                    String line;

                    while ((line = clusterFile.readLine()) != null) {
                        outFile.newLine();
                        outFile.write(line);
                        outFile.flush();

                        numPatternsOutput++;
                    }
                }

                // Significance uses the purged count. For example, with a threshold of 10, a
                // cluster of 40 rows purged to 8 is not significant.
                if (cluster.getNumPurgedPatternsInCluster() >= minNumberOfPatternsPerClusterToBeSignificant) {
                    numSignificantClusters++;
                    cluster.setSignificant(true);
                } else {
                    cluster.setSignificant(false);
                }

                clusterSummaries.add(new ClusterSummary(cluster.getName(), cluster.getClusterInfo()));

                if (logger != null)
                    logger.info(cluster.toString());
            }
        }

        // The sort order of ClusterSummary decides the line order in ClusterInfo.txt.
        Collections.sort(clusterSummaries);

        try (BufferedWriter clusterInfoFile = new BufferedWriter(
                new FileWriter(new File(clusterFolderName, "ClusterInfo.txt")))) {
            for (ClusterSummary summary : clusterSummaries) {
                clusterInfoFile.write(summary.summary);
                clusterInfoFile.newLine();
            }
        }

        double clusterTime = DoubleMath.Round((System.currentTimeMillis() - startTime) / 1000.0, 3);
        if (logger != null)
            logger.info("clustered {} patterns info {} clusters in {} seconds",
                    numPatternsProcessed, clusters.length, clusterTime);

        return new ClusteringResult(numPatternsProcessed, numPatternsOutput, numSignificantClusters, clusters,
                reasonsCounter);
    }

    /**
     * Compares the trimmed, lowercased form, so "Flow " and "flow" become one entry.
     */
    private static void MergeStringList(ArrayList<String> nameList, String[] newNames) {
        for (int i = 0; i < newNames.length; i++) {
            if (!nameList.contains(newNames[i].trim().toLowerCase()))
                nameList.add(newNames[i].trim().toLowerCase());
        }
    }

    /**
     * Uses the same normalised form. An unlisted name would give -1, but here every cluster's
     * names are merged before they are looked up.
     */
    private static int[] GetStringIndices(ArrayList<String> nameList, String[] names) {
        int[] indices = new int[names.length];

        for (int i = 0; i < names.length; i++) {
            indices[i] = nameList.indexOf(names[i].trim().toLowerCase());
        }

        return indices;
    }

    public static String[] getVariableNames(VariableBreakpoints[] breakpoints) {
        String[] retval = new String[breakpoints.length];

        for (int i = 0; i < retval.length; i++)
            retval[i] = breakpoints[i].getVariableName();

        return retval;
    }

    /**
     * Picks the values at the given positions, in the order of the indices.
     */
    public static double[] getSubSet(double[] fullList, int[] indices) {
        double[] retval = new double[indices.length];

        for (int i = 0; i < indices.length; i++)
            retval[i] = fullList[indices[i]];

        return retval;
    }

    /**
     * A plain file at the path is deleted so that a directory can be made there. An existing
     * directory has the files it lists deleted. Otherwise the folder is created with its parents,
     * and a failure to create it throws.
     */
    private static void prepareClusterFolder(String folderPath) throws Exception {
        File folder = new File(folderPath);

        if (folder.exists() && folder.isDirectory() == false) {
            folder.delete();
        }

        if (folder.exists() && folder.isDirectory()) {
            for (File file : folder.listFiles())
                file.delete();
        } else if (!folder.mkdirs())
            throw new Exception("Unable to create cluster folder " + folder.getAbsolutePath());
    }

    /**
     * The number of clusters is the product of the variables' state counts. For example, states 3
     * and 2 give six clusters, 00, 10, 20, 01, 11 and 21 with .csv, with the first variable
     * changing fastest. Each cluster applies both bounds from getMinMax for its state.
     */
    private static ClusterInfo[] generateClusterInfos(
            String clusterFolderName,
            VariableBreakpoints[] breakpoints) {
        ArrayList<ClusterInfo> clusters = new ArrayList<ClusterInfo>();

        int[] stateIndices = new int[breakpoints.length];

        for (int i = 0; i < stateIndices.length; i++)
            stateIndices[i] = 0;

        // The do-while adds the all-zero combination before the first increment, so an empty
        // breakpoint array still yields one cluster.
        do {
            double[] mins = new double[breakpoints.length];
            double[] maxs = new double[breakpoints.length];
            boolean[] useMin = new boolean[breakpoints.length];
            boolean[] useMax = new boolean[breakpoints.length];
            String[] variableNames = new String[breakpoints.length];

            for (int i = 0; i < breakpoints.length; i++) {
                double[] minMax = breakpoints[i].getMinMax(stateIndices[i]);

                mins[i] = minMax[0];
                useMin[i] = true;
                useMax[i] = true;
                maxs[i] = minMax[1];
                variableNames[i] = breakpoints[i].getVariableName();
            }

            ClusterInfo info = new ClusterInfo(clusterFolderName, getClusterName(stateIndices), variableNames, mins,
                    useMin, maxs, useMax);
            clusters.add(info);
        } while ((stateIndices = incrementStateIndices(breakpoints, stateIndices)) != null);

        return clusters.toArray(new ClusterInfo[clusters.size()]);
    }

    // Advances the state indices like an odometer; returns null once every combination has been visited
    private static int[] incrementStateIndices(VariableBreakpoints[] breakpoints, int[] currentStateIndex) {
        // Works on a copy so the caller's indices stay unchanged.
        int[] retval = new int[breakpoints.length];

        for (int i = 0; i < breakpoints.length; i++)
            retval[i] = currentStateIndex[i];

        int varIndex = 0;

        boolean overFlow = false;

        do {
            overFlow = false;

            // A carry past the last variable means the final combination has already been
            // produced.
            if (varIndex >= breakpoints.length)
                return null;

            retval[varIndex]++;

            if (retval[varIndex] >= breakpoints[varIndex].getNumStates()) {
                retval[varIndex] = 0;
                overFlow = true;
                varIndex++;
            }
        } while (overFlow);

        return retval;
    }

    /**
     * Joins the state indices without separators, e.g. {1, 0, 2} gives 102.csv.
     */
    private static String getClusterName(int[] stateIndices) {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < stateIndices.length; i++)
            buffer.append("" + stateIndices[i]);

        buffer.append(".csv");

        return buffer.toString();
    }
}
