/*
 * Plain dot-product kernel, offered only as the shared KERNEL instance because the constructor is
 * private.
 */
package com.norsavia.models.regression.drej;

import javax.vecmath.GVector;

public final class LinearKernel implements Kernel {
    public static final LinearKernel KERNEL = new LinearKernel();

    private LinearKernel() {
    }

    public double eval(GVector x, GVector y) {
        return x.dot(y);
    }
}
