/*
 * Holds each sample's mean and the covariance matrix across those samples, in the model's own
 * domain.
 */
package regression;

public class MuSigma2Prediction {

	public double[] mu;
	public double[][] sigma2;

}
