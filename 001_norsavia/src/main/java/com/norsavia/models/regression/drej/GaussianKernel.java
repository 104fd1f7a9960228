/*
 * Gaussian radial kernel exp(-gamma²·|x-y|²). The negated square of gamma is computed once, so
 * each call needs one multiply and one exp.
 */
package com.norsavia.models.regression.drej;

import javax.vecmath.GVector;

public class GaussianKernel implements Kernel {
    private final double gamma;
    private final double negSquaredGamma;

    public GaussianKernel(double gamma) {
        this.gamma = gamma;
        this.negSquaredGamma = -gamma * gamma;
    }

    public double gamma() {
        return this.gamma;
    }

    public double eval(GVector x, GVector y) {
        return Math.exp(this.negSquaredGamma * Matrices.distanceSquared(x, y));
    }
}
