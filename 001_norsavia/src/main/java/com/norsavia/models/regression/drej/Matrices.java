/*
 * Computes the squared Euclidean distance between two vectors of equal size; no square root is
 * taken.
 */
package com.norsavia.models.regression.drej;

import javax.vecmath.GVector;
import javax.vecmath.MismatchedSizeException;

public final class Matrices {

    /**
     * Squared Euclidean distance |x-y|^2; vectors of different sizes throw MismatchedSizeException.
     */
    public static double distanceSquared(GVector x, GVector y) {
        if (x.getSize() != y.getSize()) {
            throw new MismatchedSizeException();
        }
        double sum = 0.0;
        for (int i = 0; i < x.getSize(); ++i) {
            double d = x.getElement(i) - y.getElement(i);
            // For (1, 2) and (4, 6) the sum is 9 + 16 = 25.
            sum += d * d;
        }
        return sum;
    }
}
