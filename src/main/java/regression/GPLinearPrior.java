/*
 * A prior mean equal to a bias plus a weighted sum of the features. For example, weights (2, 3),
 * bias 1 and features (1, 1) give 6.
 */
package regression;

/**
 * A GP prior representing a multi-variate linear function
 *
 */
public class GPLinearPrior implements GPPrior {

	private double[] linWeights;
	private double bias;
	
	public GPLinearPrior(double[] linWeights, double bias) {
		this.linWeights = linWeights;
		this.bias = bias;
	}
	
	@Override
	public double prior(double[] features) {
		double ret = this.bias;
		// The number of features must equal the number of weights.
		if(features.length!=this.linWeights.length) {
			throw new IllegalArgumentException();
		}
		for(int i = 0; i < features.length; ++i) {
			ret += features[i] * this.linWeights[i];
		}
		return ret;
	}

}
