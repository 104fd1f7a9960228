/*
 * Holds one output's regression settings: the kernel function and its parameter, plus whether, and
 * into which ranges, inputs and output are normalized. getKernel turns the chosen function type
 * into a Kernel for fitting. toString gives the short label shown in the editor's table.
 */
package com.norsavia.models.regression;

import com.norsavia.models.regression.drej.GaussianKernel;
import com.norsavia.models.regression.drej.InverseMultiquadricKernel;
import com.norsavia.models.regression.drej.Kernel;
import com.norsavia.models.regression.drej.LinearKernel;
import com.norsavia.models.regression.drej.MultiquadricKernel;
import com.norsavia.models.regression.drej.PolynomialKernel;

import java.io.Serializable;

@SuppressWarnings("serial")
public class RegressionInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The available kernel choices; toString returns display labels rather than the constant
	 * names.
	 */
	public static enum FunctionType {
		LINEAR, GAUSSIAN, MULTIQUADRIC, INVERSE_MULTIQUADRIC, POLYNOMIAL;

		@Override
		public String toString() {
			switch(this) {
			case LINEAR:
				return "Linear";
			case GAUSSIAN:
				return "Gaussian";
			case MULTIQUADRIC:
				return "Multi-Quadric";
			case INVERSE_MULTIQUADRIC:
				return "Inverse Multi-Quadric";
			case POLYNOMIAL:
				return "Polynomial";
			default:
				return "ERROR";
			}
		}
	};
	/**
	 * Linear by default, so a new settings object fits with LinearKernel.KERNEL until changed.
	 */
	protected FunctionType functionType = FunctionType.LINEAR;
	public FunctionType getFunctionType() {
		return functionType;
	}
	public void setFunctionType(FunctionType functionType) {
		this.functionType = functionType;
	}
	
	/**
	 * Parameter for the Gaussian, multiquadric and inverse multiquadric kernels; linear and
	 * polynomial ignore it.
	 */
	protected double gamma = 0.0;
	public double getGamma() {
		return gamma;
	}
	public void setGamma(double gamma) {
		this.gamma = gamma;
	}
	
	/**
	 * Used only when functionType is POLYNOMIAL.
	 */
	protected int polynomialDegree = 2;
	public int getPolynomialDegree() {
		return polynomialDegree;
	}
	public void setPolynomialDegree(int polynomialDegree) {
		this.polynomialDegree = polynomialDegree;
	}
	
	/**
	 * Builds a new kernel object for each parameterized type on every call, so gamma or degree
	 * changes take effect on the next solve. Linear returns the shared LinearKernel.KERNEL
	 * instance. A null functionType makes the switch throw.
	 */
	public Kernel getKernel() {
		switch(functionType) {
		case GAUSSIAN:
			return new GaussianKernel(gamma);
		case MULTIQUADRIC:
			return new MultiquadricKernel(gamma);
		case INVERSE_MULTIQUADRIC:
			return new InverseMultiquadricKernel(gamma);
		case POLYNOMIAL:
			return new PolynomialKernel(polynomialDegree);
		case LINEAR:
		default:
			return LinearKernel.KERNEL;
		}
	}

	/**
	 * When set, each input is mapped from the model's declared input range into
	 * normalizedInputMin..normalizedInputMax before fitting and before evaluation.
	 */
	protected boolean normalizeInputs = false;
	public boolean isNormalizeInputs() {
		return normalizeInputs;
	}
	public void setNormalizeInputs(boolean normalizeInputs) {
		this.normalizeInputs = normalizeInputs;
	}

	protected boolean normalizeOutput = false;
	public boolean isNormalizeOutput() {
		return normalizeOutput;
	}
	public void setNormalizeOutput(boolean normalizeOutput) {
		this.normalizeOutput = normalizeOutput;
	}

	/**
	 * The normalized ranges default to 0 to 1 and are used only when the matching normalize flag
	 * is set.
	 */
	protected double normalizedInputMin = 0.0;
	public double getNormalizedInputMin() {
		return normalizedInputMin;
	}
	public void setNormalizedInputMin(double normalizedInputMin) {
		this.normalizedInputMin = normalizedInputMin;
	}

	protected double normalizedInputMax = 1.0;
	public double getNormalizedInputMax() {
		return normalizedInputMax;
	}
	public void setNormalizedInputMax(double normalizedInputMax) {
		this.normalizedInputMax = normalizedInputMax;
	}

	protected double normalizedOutputMin = 0.0;
	public double getNormalizedOutputMin() {
		return normalizedOutputMin;
	}
	public void setNormalizedOutputMin(double normalizedOutputMin) {
		this.normalizedOutputMin = normalizedOutputMin;
	}

	protected double normalizedOutputMax = 1.0;
	public double getNormalizedOutputMax() {
		return normalizedOutputMax;
	}
	public void setNormalizedOutputMax(double normalizedOutputMax) {
		this.normalizedOutputMax = normalizedOutputMax;
	}

	@Override
	public String toString() {
		// Function label plus its parameter: GAUSSIAN with gamma 0.5 gives "Gaussian (Gamma =
		// 0.5)", the default polynomial gives "Polynomial (Degree = 2)", and linear has no suffix.
		StringBuffer buffer = new StringBuffer();
		buffer.append(functionType.toString());
		switch(functionType) {
		case GAUSSIAN:
		case MULTIQUADRIC:
		case INVERSE_MULTIQUADRIC:
			buffer.append(" (Gamma = " + gamma + ")");
			break;
		case POLYNOMIAL:
			buffer.append(" (Degree = " + polynomialDegree + ")");
			break;
		case LINEAR:
		default:
			break;
		}
		return buffer.toString();
	}
}
