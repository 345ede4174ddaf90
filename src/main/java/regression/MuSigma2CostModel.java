package regression;

/**
 * Models that also give a mean and a covariance matrix per prediction.
 */
public interface MuSigma2CostModel extends CostModel {

	public MuSigma2Prediction predictMuSigma2(double[][] feats);

	/**
	 * @return the expected value of a sample with the given mean (which may be in a log-domain)
	 */
	public double meanFromMu(double mu);
	
	/**
	 * Estimates the probability that the real performance for a sample is less than X
	 */
	public double cdf(double x, double mean, double variance);
}
