package com.norsavia.models.cluster;

import com.norsavia.utils.ReasonsCounter;

/**
 *
 * @see ReasonsCounter
 */
public class ClusteringResult {

    /** The total number of patterns processed. */
    public int numPatternsProcessed = 0;
    /** The number of patterns written to the output. */
    public int numPatternsOutput = 0;
    /**
     * numClusters is passed separately from clusters and is not checked against clusters.length.
     */
    public int numClusters = 0;
    public ClusterInfo[] clusters;
    /** Counts the reasons patterns were excluded. */
    public ReasonsCounter rejectCount;

    public ClusteringResult(int numPatternsProcessed, int numPatternsOutput, int numClusters, ClusterInfo[] clusters) {
        this.numPatternsProcessed = numPatternsProcessed;
        this.numPatternsOutput = numPatternsOutput;
        this.numClusters = numClusters;
        this.clusters = clusters;
    }

    public ClusteringResult(int numPatternsProcessed, int numPatternsOutput, int numClusters, ClusterInfo[] clusters, ReasonsCounter rejectCount) {
        this(numPatternsProcessed, numPatternsOutput, numClusters, clusters);
        this.rejectCount = rejectCount;
    }
}
