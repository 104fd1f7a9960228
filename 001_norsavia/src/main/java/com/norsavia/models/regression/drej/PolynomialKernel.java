/*
 * Inhomogeneous polynomial kernel (1 + x·y)^degree, with shared quadratic and cubic instances. A
 * dot product of 2 gives 9 under the quadratic kernel, and degree 0 always yields 1.
 */
package com.norsavia.models.regression.drej;

import javax.vecmath.GVector;

public final class PolynomialKernel implements Kernel {

    public static final PolynomialKernel QUADRATIC_KERNEL = new PolynomialKernel(2);
    public static final PolynomialKernel CUBIC_KERNEL = new PolynomialKernel(3);
    private final int degree;

    public PolynomialKernel(int degree) {
        this.degree = degree;
    }

    public int degree() {
        return this.degree;
    }

    @Override
    public double eval(GVector x, GVector y) {
        return Math.pow(1.0 + x.dot(y), this.degree);
    }
}
