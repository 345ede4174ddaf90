package datamodels.segment;

import java.awt.Color;

/**
 * Confidence Level is an abstract type which represents the user's 
 * confidence in correctness of a prediction made by the model.
 * This interface and its implementations allow use of graphical representations
 * or probabilistic representations of confidence. 
 * (See {@link ProbabilisticConfidenceLevel} and {@link DiscreteConfidenceLevel})
 * 
 */
public interface ConfidenceLevel {
	
	/**
	 * 
	 * @return a readable representation of the confidence level
	 */
	public String getReadibleStringRepresentation();
	
	/**
	 * 
	 * @return a String representation which is able to be persisted
	 */
	public String getPersistenceString();
	
	/**
	 * @return a color representation of the confidence level
	 */
	public Color getRepresentativeColor();

}
