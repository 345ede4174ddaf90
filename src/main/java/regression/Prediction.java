package regression;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Holds the mean and covariance of a prediction; the variance stays null when the regressor skips
 * computing it.
 */
public class Prediction {

	public RealVector mean = null;
	public RealMatrix variance = null;

	public Prediction(RealVector mean, RealMatrix variance) {
		this.mean = mean;
		this.variance = variance;
	}

}
