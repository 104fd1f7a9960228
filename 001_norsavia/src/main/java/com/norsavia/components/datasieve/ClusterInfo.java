package com.norsavia.components.datasieve;

import java.io.Serializable;

/** This is here to handle loading legacy models */
@Deprecated
public class ClusterInfo implements Serializable
{
	// this just redirects to the new class in case some legacy models
	// are still indexing the old class
	private Object readResolve() {
		// Deserialization swaps this legacy instance for the new cluster class, so callers never
		// see this type. Only the name, folder, variable names and the min/max bounds with their
		// use flags are carried over.
		com.norsavia.models.cluster.ClusterInfo retval = new com.norsavia.models.cluster.ClusterInfo
				(
				this.clusterFolderName,
				this.name,
				this.variableNames,
				this.variableMins,
				this.useMin,
				this.variableMaxs,
				this.useMax);

		// The pattern counts are not constructor arguments, so they are copied across with setters
		// before the result is returned.
		retval.setNumPatternsInCluster(this.numPatternsInCluster);
		retval.setNumPurgedPatternsInCluster(this.numPurgedPatternsInCluster);
		return retval;
	}

	/**
	 * Has to keep matching the value in stored streams, or legacy models will fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Number of patterns in the cluster;
	 */
	private int numPatternsInCluster = 0;

	/**
	 * Number of purged patterns in the cluster.
	 */
	private int numPurgedPatternsInCluster = 0;

	/**
	 * name is the name of the cluster
	 */
	protected String name = "";

	/**
	 * significant is whether or not the cluster is complete and therefore independent of any parent's data
	 */
	protected boolean significant;

	/**
	 * variable names are the names of all the variables found in the data
	 */
	protected String variableNames[];

	/**
	 * variable mins are the min used to define the cluster
	 */
	protected double variableMins[];

	/**
	 * variable maxs are the max used to define the cluster
	 */
	protected double variableMaxs[];

	/**
	 * whether to use mins
	 */
	protected boolean useMin[];

	/**
	 * whether to use maxs
	 */
	protected boolean useMax[];

	/**
	 * whether to include the min value
	 */
	protected boolean minInclusive[];

	/**
	 * whether to include the max value
	 */
	protected boolean maxInclusive[];

	/**
	 * the "path" to clustered data file
	 */
	protected String clusterFolderName = "";

}
