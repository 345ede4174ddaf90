/*
 * Turns a stored confidence string back into a ConfidenceLevel, the reverse of
 * getPersistenceString.
 */
package datamodels.segment;

public class ConfidenceFactory {
	
    private ConfidenceFactory(){}
    
    public static ConfidenceLevel getConfidenceFromPersistenceRepresentation(String persistenceString){
        try {
            return new ProbabilisticConfidenceLevel(Float.parseFloat(persistenceString));
        } catch(NumberFormatException e ){
            // Non-numeric strings must name an enum constant, otherwise IllegalArgumentException
            // is thrown.
            return DiscreteConfidenceLevel.valueOf(persistenceString);
        }
    }

}
