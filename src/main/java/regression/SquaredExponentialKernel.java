package regression;

import org.apache.commons.math3.linear.RealVector;

public class SquaredExponentialKernel extends Kernel {

	private double outputVariance = 1d;
	private double lengthScale = 1d;

	public SquaredExponentialKernel() {

	}

	public SquaredExponentialKernel(double outputVariance, double lengthScale) {
		this.outputVariance = outputVariance;
		this.lengthScale = lengthScale;
	}

	@Override
	public double computeCovariance(RealVector point1, RealVector point2) {
		// The squared Euclidean distance over the square of lengthScale; e.g. a difference of
		// (1, 1) with lengthScale 1 gives exp(-1) times the output variance.
		return outputVariance*Math.exp(-0.5 * Math.pow(point1.getDistance(point2) / lengthScale, 2));
	}

}
