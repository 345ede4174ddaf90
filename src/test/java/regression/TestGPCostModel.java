/*
 * Exercises GPCostModel with double[][] inputs that hold one row per feature and one column per
 * sample, with labels as an n × 1 array. The tests cover prediction after training, prediction
 * with no training, the effect of a linear prior, and the cdf helper.
 */
package regression;

import org.junit.Assert;
import org.junit.Test;

public class TestGPCostModel {

	@Test
	public void testTrivialPrediction() {
		double[][] trainingPoints = { { 1, 2, 3 }, { 1, 2, 3 }, { 1, 2, 3 } };
		double[][] trainingLabels = { { 1 }, { 2 }, { 3 } };
		double[][] testPoint = { { 1 }, { 2 }, { 3 } };
		GPCostModel model = new GPCostModel();
		model.train(trainingPoints, trainingLabels);
		double[] pred = model.predictFeatures(testPoint);
		Assert.assertEquals(1, pred[0], 0.1);

	}
	
	@Test
	public void testEmptyPrediction() {
		double[][] testPoint = { { 1 }, { 2 }, { 3 } };
		GPCostModel model = new GPCostModel();
		// No call to train comes first, and the expected prediction is 0.
		double[] pred = model.predictFeatures(testPoint);
		Assert.assertEquals(0, pred[0], 0.01);
	}
	
	@Test
	public void testTrivialPredictionWithAdd() {
		double[][] trainingPoints = { { 1, 2, 3, 4 }, { 1, 2, 3, 4 }, { 1, 2, 3, 4 } };
		double[][] trainingLabels = { { 1 }, { 2 }, { 3 }, {4} };
		double[][] testPoint = { { 1 }, { 2 }, { 3 } };
		GPCostModel model = new GPCostModel();
		model.train(trainingPoints, trainingLabels);
		double[] pred = model.predictFeatures(testPoint);
		Assert.assertEquals(1, pred[0], 0.15);
	}

	@Test
	public void testTrivialPredictionWithPrior() {
		double[][] trainingPoints = { { 1, 2, 3, 4 }, { 1, 2, 3, 4 }, { 1, 2, 3, 4 } };
		double[][] trainingLabels = { { 1 }, { 2 }, { 3 }, {4} };
		double[][] testPoint = { { 1 }, { 2 }, { 3 } };
		GPCostModel model = new GPCostModel();
		// Uses the same data as the test above; a prior with zero weights and bias 1.0 moves the
		// expected first prediction from about 1 to about 1.4.
		model.setPrior(new GPLinearPrior(new double[]{0,0,0},1.0));
		model.train(trainingPoints, trainingLabels);
		double[] pred = model.predictFeatures(testPoint);
		Assert.assertEquals(1.4, pred[0], 0.15);
	}
	
	@Test
	public void testCDF() {
		GPCostModel model = new GPCostModel();
		// The expected values are the standard normal CDF at 0 and at 1.
		Assert.assertEquals(0.5, model.cdf(0, 0, 1), 0.0001);
		Assert.assertEquals(0.841, model.cdf(1, 0, 1), 0.001);
	}

}
