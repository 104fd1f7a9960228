/*
 * Flags rows of a data set that are near-duplicates of some later row, so callers can drop the
 * flagged rows.
 */
package com.norsavia.models.utils;

import com.norsavia.utils.DoubleMath;

public class PurgeSimilarData {
    public PurgeSimilarData() {
    }

    // return whether each is purged or not
    public static boolean[] purgeData(double[][] inDataSet, double[] mins, double[] maxs, int percentDiff) {
        boolean[] purged  = new boolean[inDataSet.length];
        for (int i = 0; i < purged.length; i++) {
            purged[i] = false;
        }

        // Scanning backwards, each surviving row purges earlier rows whose difference is strictly
        // below percentDiff. Purged rows never purge others, and the last row is never purged.
        for (int i = purged.length - 1; i >= 0; i--) {
            if (!purged[i]) {
                for (int j = i - 1; j >= 0; j--) {
                    if (!purged[j]) {
                        if (DoubleMath.maxDiffPercent(inDataSet[i], inDataSet[j], mins, maxs) < percentDiff) {
                            purged[j] = true;
                        }
                    }
                }
            }
        }
        return purged;
    }

}
