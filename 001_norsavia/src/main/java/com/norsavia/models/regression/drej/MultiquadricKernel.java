/*
 * Negated multiquadric kernel -sqrt(|x-y|² + gamma²), so results are at most zero. For example,
 * gamma 2 and squared distance 5 give -sqrt(9) = -3.
 */
package com.norsavia.models.regression.drej;

import javax.vecmath.GVector;

public final class MultiquadricKernel implements Kernel {
    private final double gamma;
    private final double squaredGamma;

    public MultiquadricKernel(double gamma) {
        this.gamma = gamma;
        this.squaredGamma = gamma * gamma;
    }

    public double gamma() {
        return this.gamma;
    }

    public double eval(GVector x, GVector y) {
        return -Math.sqrt(Matrices.distanceSquared(x, y) + this.squaredGamma);
    }
}
