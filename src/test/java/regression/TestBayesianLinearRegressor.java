/*
 * Checks BayesianLinearRegressor on small noiseless data where the label equals the input, laid
 * out with one column per sample, one row per feature, and the labels as a column vector. Each
 * test trains through setTrainingSamples and calls predict on one or more test columns. It then
 * requires every predicted mean within 0.1 of the true value, every checked variance below 1, and
 * mean and variance sizes that match the number of test columns.
 */
package regression;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.junit.Assert;
import org.junit.Test;

public class TestBayesianLinearRegressor {
	
	@Test
	public void testTrivial1DPrediction() {
		// The 1 × 3 matrix is three one-feature samples 1, 2 and 3, whose labels 1, 2 and 3 form a
		// 3 × 1 column.
		RealMatrix trainingPoints = MatrixUtils.createRealMatrix(new double[][]{{1,2,3}});
		RealMatrix trainingLabels = MatrixUtils.createRealMatrix(new double[][]{{1},{2},{3}});
		RealMatrix testPoint = MatrixUtils.createRealMatrix(new double[][]{{1}});
		
		// Every test passes the same constructor argument, 0.1.
		BayesianLinearRegressor blr = new BayesianLinearRegressor(0.1);
		blr.setTrainingSamples(trainingPoints, trainingLabels);
		
		Prediction pred = blr.predict(testPoint);
		Assert.assertTrue(pred.mean.getDimension()==1);
		Assert.assertEquals(1.0, pred.mean.getEntry(0), 0.1);
		
		Assert.assertTrue(pred.variance.getColumnDimension()==1);
		Assert.assertTrue(pred.variance.getRowDimension()==1);
		Assert.assertTrue(pred.variance.getEntry(0, 0)<1);
		
	}
	
	@Test
	public void testGeneralizing1DPrediction() {
		RealMatrix trainingPoints = MatrixUtils.createRealMatrix(new double[][]{{1,2,3,4,5}});
		RealMatrix trainingLabels = MatrixUtils.createRealMatrix(new double[][]{{1},{2},{3},{4},{5}});
		// The value 6 lies outside the training range 1–5, so this checks extrapolation along y =
		// x rather than recall of a training point.
		RealMatrix testPoint = MatrixUtils.createRealMatrix(new double[][]{{6}});
		
		BayesianLinearRegressor blr = new BayesianLinearRegressor(0.1);
		blr.setTrainingSamples(trainingPoints, trainingLabels);
		
		Prediction pred = blr.predict(testPoint);
		Assert.assertEquals(6.0, pred.mean.getEntry(0), 0.1);
		Assert.assertTrue(pred.variance.getEntry(0, 0)<1);
		
	}
	
	@Test
	public void testGeneralizing3DPrediction() {
		// The first two feature rows are identical and the third is always 0, so y = x1, y = x2 or
		// any mix whose weights sum to one fits exactly; the test only needs the prediction for
		// (6, 6, 0) to come out near 6.
		RealMatrix trainingPoints = MatrixUtils.createRealMatrix(new double[][]{{1,2,3,4,5},{1,2,3,4,5},{0,0,0,0,0}});
		RealMatrix trainingLabels = MatrixUtils.createRealMatrix(new double[][]{{1},{2},{3},{4},{5}});
		RealMatrix testPoint = MatrixUtils.createRealMatrix(new double[][]{{6},{6},{0}});
		
		BayesianLinearRegressor blr = new BayesianLinearRegressor(0.1);
		blr.setTrainingSamples(trainingPoints, trainingLabels);
		
		Prediction pred = blr.predict(testPoint);
		Assert.assertTrue(pred.mean.getDimension()==1);
		Assert.assertEquals(6.0, pred.mean.getEntry(0), 0.1);
		
		Assert.assertTrue(pred.variance.getColumnDimension()==1);
		Assert.assertTrue(pred.variance.getRowDimension()==1);
		Assert.assertTrue(pred.variance.getEntry(0, 0)<1);
		
	}
	
	@Test
	public void testGeneralizing3DMultiplePointsPrediction() {
		RealMatrix trainingPoints = MatrixUtils.createRealMatrix(new double[][]{{1,2,3,4,5},{1,2,3,4,5},{0,0,0,0,0}});
		RealMatrix trainingLabels = MatrixUtils.createRealMatrix(new double[][]{{1},{2},{3},{4},{5}});
		// The three test columns (6,6,0), (7,7,0) and (8,8,0) give a 3-element mean and a 3 × 3
		// variance matrix, of which only the diagonal is checked.
		RealMatrix testPoint = MatrixUtils.createRealMatrix(new double[][]{{6,7,8},{6,7,8},{0,0,0}});
		
		BayesianLinearRegressor blr = new BayesianLinearRegressor(0.1);
		blr.setTrainingSamples(trainingPoints, trainingLabels);
		
		Prediction pred = blr.predict(testPoint);
		Assert.assertTrue(pred.mean.getDimension()==3);
		Assert.assertEquals(6.0, pred.mean.getEntry(0), 0.1);
		Assert.assertEquals(7.0, pred.mean.getEntry(1), 0.1);
		Assert.assertEquals(8.0, pred.mean.getEntry(2), 0.1);
		
		Assert.assertTrue(pred.variance.getColumnDimension()==3);
		Assert.assertTrue(pred.variance.getRowDimension()==3);
		Assert.assertTrue(pred.variance.getEntry(0, 0)<1);
		Assert.assertTrue(pred.variance.getEntry(1, 1)<1);
		Assert.assertTrue(pred.variance.getEntry(2, 2)<1);
		
	}

}
