/*
 * A confidence given as a probability between 0 and 1, shown as a rounded number and a color from
 * red to white.
 */
package datamodels.segment;

import java.awt.Color;
import java.text.DecimalFormat;

/**
 * Probabilistic confidence level representation.
 */
public class ProbabilisticConfidenceLevel implements ConfidenceLevel {
	
	private static DecimalFormat decimalFormat = new DecimalFormat("#.##");
	private float probability;
	
	public ProbabilisticConfidenceLevel(float probability) {
		// Values outside 0 to 1 are rejected; ConfidenceFactory passes this exception on for
		// stored numbers out of range.
		if(probability < 0.0 || probability > 1.0){
			throw new IllegalArgumentException();
		}
		this.probability = probability;
	}
	
	public float getProbability() {
		return probability;
	}
	
	public void setProbability(float value) {
		this.probability = value;
	}
	
	@Override
	public String getReadibleStringRepresentation() {
		// Rounds to at most two fraction digits, with trailing zeros dropped.
		return decimalFormat.format(probability);
	} 
	
	@Override
	public Color getRepresentativeColor() {
		// Probability 0 gives pure red and 1 gives white; 0.5 gives a light red.
		return new Color(1.0f, probability, probability);
	}

	@Override
	public String getPersistenceString() {
		return String.valueOf(probability);
	}
}
