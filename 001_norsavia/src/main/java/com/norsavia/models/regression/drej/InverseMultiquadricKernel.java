/*
 * Inverse multiquadric kernel 1/sqrt(|x-y|² + gamma²). With gamma 1, equal points give 1, and a
 * squared distance of 3 gives 1/sqrt(4) = 0.5.
 */
package com.norsavia.models.regression.drej;

import javax.vecmath.GVector;

public final class InverseMultiquadricKernel implements Kernel {
    private final double gamma;
    private final double squaredGamma;

    public InverseMultiquadricKernel(double gamma) {
        this.gamma = gamma;
        this.squaredGamma = gamma * gamma;
    }

    public double gamma() {
        return this.gamma;
    }

    public double eval(GVector x, GVector y) {
        return 1.0 / Math.sqrt(Matrices.distanceSquared(x, y) + this.squaredGamma);
    }
}
