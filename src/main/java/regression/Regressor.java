/*
 * Regressors that store training samples and then predict for new points.
 */
package regression;

import org.apache.commons.math3.linear.RealMatrix;

public interface Regressor {

	public Prediction predict(RealMatrix testPoints);
	public void setTrainingSamples(RealMatrix trainingPoints, RealMatrix trainingLabels);
}
