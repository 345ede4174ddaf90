/*
 * Checks that GaussianProcessRegressor, built with a default SquaredExponentialKernel and the
 * argument 0.1, reproduces the label at a training input. With samples 1, 2 and 3 and labels 1, 2
 * and 3, a query at 1 must predict within 0.1 of 1 and return a 1 × 1 variance below 1.
 */
package regression;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.junit.Assert;
import org.junit.Test;

public class TestGaussianProcessRegression {

	@Test
	public void testTrivial1DPrediction() {
		RealMatrix trainingPoints = MatrixUtils
				.createRealMatrix(new double[][] { { 1, 2, 3 } });
		RealMatrix trainingLabels = MatrixUtils
				.createRealMatrix(new double[][] { { 1 }, { 2 }, { 3 } });
		RealMatrix testPoint = MatrixUtils
				.createRealMatrix(new double[][] { { 1 } });

		GaussianProcessRegressor gpr = new GaussianProcessRegressor(
				new SquaredExponentialKernel(), 0.1);
		gpr.setTrainingSamples(trainingPoints, trainingLabels);

		Prediction pred = gpr.predictWithVariances(testPoint);
		Assert.assertTrue(pred.mean.getDimension() == 1);
		Assert.assertEquals(1.0, pred.mean.getEntry(0), 0.1);

		Assert.assertTrue(pred.variance.getColumnDimension() == 1);
		Assert.assertTrue(pred.variance.getRowDimension() == 1);
		Assert.assertTrue(pred.variance.getEntry(0, 0) < 1);

	}

}
