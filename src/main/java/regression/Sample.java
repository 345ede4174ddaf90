/*
 * Holds one float feature vector, kept as the array that was passed in.
 */
package regression;

public class Sample {
	public float[] features;

	public Sample(float[] features) {
		this.features = features;
	}
}
