package regression;

import java.io.File;

/**
 * Models take features as a features-by-samples array and labels as one row per sample holding a
 * single value.
 */
public interface CostModel {

	/**
	 * Sets the prior for the model. Default is 0 everywhere
	 * @param prior
	 */
	public void setPrior(GPPrior prior);
	
	
	public void train(double[][] trainingFeatures, double[][] trainingLabels);
	public double[] predictFeatures(double[][] feats);
	public void loadModel(File precomputedModelFile);
	public void saveModelToFile(File destinationModelFile);
	

}
