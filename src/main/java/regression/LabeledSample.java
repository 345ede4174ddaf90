/*
 * A Sample paired with a single float target value.
 */
package regression;

public class LabeledSample extends Sample {

	public float label;
	
	public LabeledSample(float[] features, float label) {
		super(features);
		this.label = label;
	}

}
