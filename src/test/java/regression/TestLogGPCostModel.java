/*
 * Checks LogGPCostModel built on a GPCostModel with a linear prior. Data matrices hold one point
 * per column and one feature per row.
 */
package regression;

import org.junit.Assert;
import org.junit.Test;

public class TestLogGPCostModel {
	
	@Test
	public void testTrivialPredictionWithPrior()
	{
		// Three features by four points: point j is (j+1, j+1, j+1) with label j+1.
		double[][] trainingPoints=
		{
				{1.0,2.0,3.0,4.0},
				{1.0,2.0,3.0,4.0},
				{1.0,2.0,3.0,4.0}
		};
		
		double[][] trainingLabels=
		{
				{1},
				{2},
				{3},
				{4}
		};
		
		// A single test point, (1, 1, 1), written as a column.
		double[][] testPoint=
		{		
				{1.0},
				{2.0},
				{3.0}
		};
		
		
		GPCostModel baseModel = new GPCostModel();

		LogGPCostModel logModel = new LogGPCostModel(baseModel, new GPLinearPrior(new double[] { 0,0,0 }, 1.0));		
		logModel.train(trainingPoints, trainingLabels);
		
		double[] pred = logModel.predictFeatures(testPoint);
		
		Assert.assertEquals(1.4, pred[0], 0.15);
		
	}
	
	@Test
	public void testCDF()
	{
		GPCostModel model = new GPCostModel();
		LogGPCostModel logModel = new LogGPCostModel(model, new GPLinearPrior(new double[] { 0,0,0 }, 1.0));
		
		// With the second argument 0, the value at 1 must not depend on the third argument. Below
		// 1 a larger third argument raises the value, and above 1 it lowers it.
		Assert.assertEquals(logModel.cdf(1, 0, 1.0), logModel.cdf(1, 0, 10.0), 0.0001);
		Assert.assertTrue(logModel.cdf(0.5,0,0.5)<logModel.cdf(0.5,0,1.0));
		Assert.assertTrue(logModel.cdf(1.5,0,0.5)>logModel.cdf(1.5,0,1.0));
		
		// With a small third argument, the value at 1.5 must already be close to 1.
		Assert.assertEquals(1.0, logModel.cdf(1.5, 0, Math.pow(0.125, 2)), 0.01);
		Assert.assertTrue(1 > logModel.cdf(1.0, 0, 0.125));
		
		
	}

	
	
}
