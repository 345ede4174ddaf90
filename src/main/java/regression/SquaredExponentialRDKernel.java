/*
 * Squared exponential covariance with a separate length scale per dimension; without scales, every
 * dimension uses 1. For example, a difference of (2, 1) with scales (2, 1) gives
 * outputVariance·e⁻¹.
 */
package regression;

import org.apache.commons.math3.linear.RealVector;

public class SquaredExponentialRDKernel extends Kernel {

	private double outputVariance; // s^2
	private double[] lengthScales;
	
	public SquaredExponentialRDKernel() {
		this.outputVariance = 1d;
	}
	
	public SquaredExponentialRDKernel(double outputVariance, double[] lengthScales) {
		this.outputVariance = outputVariance;
		this.lengthScales = lengthScales;
	}
	
	@Override
	public double computeCovariance(RealVector point1, RealVector point2) {
		double ret = 0;
		// The loop runs over point1's dimensions, so lengthScales needs at least that many
		// entries.
		for(int i = 0; i < point1.getDimension(); ++i) {
			double lengthScale = 1d;
			if(lengthScales!=null) {
				lengthScale = lengthScales[i];
			}
			ret += Math.pow(((point1.getEntry(i) - point2.getEntry(i))/lengthScale), 2);
		}
		ret *= -0.5;
		ret = Math.exp(ret);
		ret = this.outputVariance * ret;
		return ret;
	}

}
