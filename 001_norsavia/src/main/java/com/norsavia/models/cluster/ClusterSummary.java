/*
 * Pairs a CSV file name with its summary text; instances sort by file name alone,
 * case-sensitively.
 */
package com.norsavia.models.cluster;

class ClusterSummary implements Comparable {

    public String csvFileName;
    public String summary;

    public ClusterSummary(String csvFileName, String summary) {
        this.csvFileName = csvFileName;
        this.summary = summary;
    }

    @Override
    public int compareTo(Object o) {
        return this.csvFileName.compareTo(((ClusterSummary) o).csvFileName);
    }
}
