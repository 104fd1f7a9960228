package com.norsavia.utils;

/**
 * Pearson correlation of every x variable with every y variable, accumulated row by row. Rows
 * with a bad value are skipped for the pairs that value belongs to.
 */
public class PearsonCorrelation {

	private final int numX;
	private final int numY;
	private final double[][] n, sumX, sumY, sumXX, sumYY, sumXY;

	public PearsonCorrelation(int numX, int numY) {
		this.numX = numX;
		this.numY = numY;
		n = new double[numX][numY];
		sumX = new double[numX][numY];
		sumY = new double[numX][numY];
		sumXX = new double[numX][numY];
		sumYY = new double[numX][numY];
		sumXY = new double[numX][numY];
	}

	public void addData(double[] x, double[] y) {
		for (int i = 0; i < numX; i++) {
			if (DoubleMath.IsBad(x[i]))
				continue;
			for (int j = 0; j < numY; j++) {
				if (DoubleMath.IsBad(y[j]))
					continue;
				// Counts are kept per pair, so each pair's correlation uses only the rows where
				// both of its values are good.
				n[i][j]++;
				sumX[i][j] += x[i];
				sumY[i][j] += y[j];
				sumXX[i][j] += x[i] * x[i];
				sumYY[i][j] += y[j] * y[j];
				sumXY[i][j] += x[i] * y[j];
			}
		}
	}

	/** [x][y] correlations; NaN where a variable has no variation. */
	public double[][] calculate() {
		double[][] ret = new double[numX][numY];
		for (int i = 0; i < numX; i++) {
			for (int j = 0; j < numY; j++) {
				double cov = n[i][j] * sumXY[i][j] - sumX[i][j] * sumY[i][j];
				double varX = n[i][j] * sumXX[i][j] - sumX[i][j] * sumX[i][j];
				double varY = n[i][j] * sumYY[i][j] - sumY[i][j] * sumY[i][j];
				// Example: x = 1,2,3 and y = 2,4,6 give cov 12, varX 6 and varY 24, so 12 /
				// sqrt(144) = 1. A pair with no rows gives 0/0 = NaN.
				ret[i][j] = cov / Math.sqrt(varX * varY);
			}
		}
		return ret;
	}
}
