package regression;

/**
 * Gives a mean value used as a prior for a GP regressor
 *
 */
public interface GPPrior {

	/**
	 * @return The prior value of a sample at the given features
	 */
	public double prior(double[] features);
	
}
