/*
 * Kernel expansion f(x) = Σ coeffs[i]·kernel(point_i, x), where each column of the data matrix
 * becomes one stored point. The constructor copies the coefficients and every column into its own
 * vectors, so later edits to the caller's matrix or vector do not change the function.
 */
package com.norsavia.models.regression.drej;

import java.io.Serializable;

import javax.vecmath.GMatrix;
import javax.vecmath.GVector;
import javax.vecmath.MismatchedSizeException;

public final class Representer implements Function, Serializable {
    private final Kernel kernel;
    private final GVector[] points;
    private final GVector coeffs;

    public Representer(Kernel kernel, GMatrix data, GVector coeffs) {
        if (kernel == null) {
            throw new NullPointerException("kernel");
        }
        // Column count must equal coefficient count, since eval pairs coefficient i with column i.
        if (data.getNumCol() != coeffs.getSize()) {
            throw new MismatchedSizeException();
        }
        this.kernel = kernel;
        this.points = new GVector[data.getNumCol()];
        this.coeffs = new GVector(coeffs);
        for (int i = 0; i < data.getNumCol(); ++i) {
            this.points[i] = new GVector(data.getNumRow());
            data.getColumn(i, this.points[i]);
        }
    }

    public double eval(GVector x) {
        double sum = 0.0;
        for (int i = 0; i < this.coeffs.getSize(); ++i) {
            sum += this.coeffs.getElement(i) * this.kernel.eval(this.points[i], x);
        }
        return sum;
    }
}
