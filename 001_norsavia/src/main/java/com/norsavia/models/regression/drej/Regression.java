package com.norsavia.models.regression.drej;

import javax.vecmath.GMatrix;
import javax.vecmath.GVector;
import javax.vecmath.MismatchedSizeException;

/**
 * Regularized least-squares regression in a kernel space.
 */
public final class Regression {

    /**
     * Fits f(x) = sum of c[i] * kernel(point i, x) to the values, with one data point per column
     * of data, by solving (K + lambda*I) c = values where K[i][j] = kernel(point i, point j). A
     * singular system throws javax.vecmath.SingularMatrixException.
     */
    public static Representer solve(GMatrix data, GVector values, Kernel kernel, double lambda) {
        // One value is needed per data point, that is, per column.
        if (data.getNumCol() != values.getSize()) {
            throw new MismatchedSizeException();
        }
        GMatrix system = kernelMatrix(data, kernel);
        for (int i = 0; i < system.getNumRow(); ++i) {
            // Adding lambda to the diagonal regularizes the fit. With lambda 0, duplicate points
            // give equal rows and K is singular.
            system.setElement(i, i, system.getElement(i, i) + lambda);
        }
        // invert works in place, so system now holds (K + lambda*I)^-1.
        system.invert();
        GVector coeffs = new GVector(values.getSize());
        // c = (K + lambda*I)^-1 * values.
        coeffs.mul(system, values);
        return new Representer(kernel, data, coeffs);
    }

    /**
     * Symmetric matrix of the kernel over every pair of data columns.
     */
    private static GMatrix kernelMatrix(GMatrix data, Kernel kernel) {
        int n = data.getNumCol();
        GVector[] points = new GVector[n];
        for (int i = 0; i < n; ++i) {
            points[i] = new GVector(data.getNumRow());
            data.getColumn(i, points[i]);
        }
        GMatrix k = new GMatrix(n, n);
        for (int i = 0; i < n; ++i) {
            // Starting j at i evaluates each pair once and mirrors it. This assumes kernel.eval(a,
            // b) equals eval(b, a).
            for (int j = i; j < n; ++j) {
                double v = kernel.eval(points[i], points[j]);
                k.setElement(i, j, v);
                k.setElement(j, i, v);
            }
        }
        return k;
    }
}
