package segmentation;

/**
 * This exception might be thrown by the {@link SegmentFeatureExtractor} interface 
 * to indicate invalid feature values. It carries an array with partially set feature values at time of
 * error.
 *
 */
public class FeatureExtractionError extends Exception {
	private static final long serialVersionUID = 1L;
	
	private double[] partialFeatureVector;

	/**
	 * The array is stored and returned by reference.
	 */
	public FeatureExtractionError(double[] partialFeatureVector) {
		this.partialFeatureVector = partialFeatureVector;
	}

	public double[] getPartialFeatureVector() {
		return partialFeatureVector;
	}
}
