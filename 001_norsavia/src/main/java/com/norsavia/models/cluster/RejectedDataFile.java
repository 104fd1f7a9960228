/*
 * Writes a CSV of rejected patterns. The header holds each cluster's name, then the data header.
 * Each row gives the reject reasons for each cluster, then the pattern's data. Output is buffered,
 * so it reaches the file on flush or close.
 */
package com.norsavia.models.cluster;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class RejectedDataFile extends BufferedWriter {

    int numClusters = 0;

    public RejectedDataFile(File outFile, ClusterInfo[] clusters, String dataHeader) throws IOException {
        super(new FileWriter(outFile));
        // Kept so that rows with one shared reason can be padded to the full column count.
        this.numClusters = clusters.length;
        for (int i = 0; i < clusters.length; i++) {
            write(clusters[i].getName());
            write(",");
        }
        write(dataHeader);
        newLine();
    }

    /**
     *
     * @param clusterRejectReasons are the reasons pattern did not fit into clusters, 0
     * element should match clusters[0]
     * @param rowData
     * @throws java.io.IOException
     */
    public void addRow(String[] clusterRejectReasons, String rowData) throws IOException {
        for (int i = 0; i < clusterRejectReasons.length; i++) {
            write(clusterRejectReasons[i] + ", ");
        }
        write(rowData);
        newLine();
    }

    public void addRow(String commonReason, String rowData) throws IOException {
        write(commonReason + ", ");
        // The shared reason fills the first cluster column and numClusters - 1 empty cells follow.
        // For example, 3 clusters give the reason plus 2 blanks.
        for (int i = 0; i < numClusters - 1; i++) {
            write(", ");
        }
        write(rowData);
        newLine();
    }
}
