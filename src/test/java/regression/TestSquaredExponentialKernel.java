/*
 * Checks the default squared exponential kernel against fixed values. The expected numbers equal
 * exp(-d²/2) for squared distance d²: 1 at zero distance, 0.606 at distance 1, and about 0.135 at
 * distance 2. The matrix tests pass 1×3 matrices, meaning three one-dimensional points, one per
 * column.
 */
package regression;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.junit.Assert;
import org.junit.Test;

public class TestSquaredExponentialKernel {
	@Test
	public void testCov1D()
	{
		SquaredExponentialKernel sek = new SquaredExponentialKernel();
		Assert.assertEquals(1, sek.computeCovariance(new ArrayRealVector(new double[]{1}), new ArrayRealVector(new double[]{1})), 0.01);
		// Points 1 and 2 are at distance 1, giving exp(-0.5) ≈ 0.606 within the loose 0.1
		// tolerance.
		Assert.assertEquals(0.606, sek.computeCovariance(new ArrayRealVector(new double[]{1}), new ArrayRealVector(new double[]{2})), 1e-1);
	}
	
	@Test
	public void testCov2D()
	{
		SquaredExponentialKernel sek = new SquaredExponentialKernel();
		Assert.assertEquals(1, sek.computeCovariance(new ArrayRealVector(new double[]{1,1}), new ArrayRealVector(new double[]{1,1})), 0.01);
		// Only the first coordinate differs by 1, so the squared distance and expected value match
		// the 1-D case.
		Assert.assertEquals(0.606, sek.computeCovariance(new ArrayRealVector(new double[]{1,1}), new ArrayRealVector(new double[]{2,1})), 1e-1);
	}
	
	@Test
	public void testCovMatTrivial()
	{
		//all vars=1, all ells=1
		SquaredExponentialKernel sek = new SquaredExponentialKernel();
		// All three points in both arguments equal 1, so every pair has distance zero and
		// covariance 1.
		RealMatrix covMat = sek.computeCovarianceMatrix(MatrixUtils.createRealMatrix(new double[][]{{1,1,1}}), MatrixUtils.createRealMatrix(new double[][]{{1,1,1}}));
		
		Assert.assertTrue(covMat.getColumnDimension() == 3);
		Assert.assertTrue(covMat.getRowDimension() == 3);
		Assert.assertEquals(1, covMat.getEntry(0,0), 0.01);
		Assert.assertEquals(1, covMat.getEntry(0,1), 0.01);
		Assert.assertEquals(1, covMat.getEntry(0,2), 0.01);
		Assert.assertEquals(1, covMat.getEntry(1,0), 0.01);
		Assert.assertEquals(1, covMat.getEntry(1,1), 0.01);
		Assert.assertEquals(1, covMat.getEntry(1,2), 0.01);
		Assert.assertEquals(1, covMat.getEntry(2,0), 0.01);
		Assert.assertEquals(1, covMat.getEntry(2,1), 0.01);
		Assert.assertEquals(1, covMat.getEntry(2,2), 0.01);
	}
	
	@Test
	public void testCovMat()
	{
		//all vars=1, all ells=1
		SquaredExponentialKernel sek = new SquaredExponentialKernel();
		// Entry (i, j) pairs point i of the first argument with point j of the second. Each row is
		// therefore constant: row 1 compares 2 with 1 (0.6), and row 2 compares 3 with 1 (≈0.13).
		RealMatrix covMat = sek.computeCovarianceMatrix(MatrixUtils.createRealMatrix(new double[][]{{1,2,3}}), MatrixUtils.createRealMatrix(new double[][]{{1,1,1}}));
		
		
		Assert.assertTrue(covMat.getColumnDimension() == 3);
		Assert.assertTrue(covMat.getRowDimension() == 3);
		Assert.assertEquals(1, covMat.getEntry(0,0), 0.01);
		Assert.assertEquals(1, covMat.getEntry(0,1), 0.01);
		Assert.assertEquals(1, covMat.getEntry(0,2), 0.01);
		Assert.assertEquals(0.6, covMat.getEntry(1,0), 0.01);
		Assert.assertEquals(0.6, covMat.getEntry(1,1), 0.01);
		Assert.assertEquals(0.6, covMat.getEntry(1,2), 0.01);
		Assert.assertEquals(0.13, covMat.getEntry(2,0), 0.01);
		Assert.assertEquals(0.13, covMat.getEntry(2,1), 0.01);
		Assert.assertEquals(0.13, covMat.getEntry(2,2), 0.01);
	}
	
	@Test
	public void testCovMatSyymetric()
	{
		//all vars=1, all ells=1
		SquaredExponentialKernel sek = new SquaredExponentialKernel();
		// With identical arguments the matrix must be symmetric with 1 on the diagonal; points 1
		// and 3 are two apart, giving ≈0.13.
		RealMatrix covMat = sek.computeCovarianceMatrix(MatrixUtils.createRealMatrix(new double[][]{{1,2,3}}), MatrixUtils.createRealMatrix(new double[][]{{1,2,3}}));
		
		
		Assert.assertTrue(covMat.getColumnDimension() == 3);
		Assert.assertTrue(covMat.getRowDimension() == 3);
		Assert.assertEquals(1, covMat.getEntry(0,0), 0.01);
		Assert.assertEquals(0.6, covMat.getEntry(0,1), 0.01);
		Assert.assertEquals(0.13, covMat.getEntry(0,2), 0.01);
		Assert.assertEquals(0.6, covMat.getEntry(1,0), 0.01);
		Assert.assertEquals(1, covMat.getEntry(1,1), 0.01);
		Assert.assertEquals(0.6, covMat.getEntry(1,2), 0.01);
		Assert.assertEquals(0.13, covMat.getEntry(2,0), 0.01);
		Assert.assertEquals(0.6, covMat.getEntry(2,1), 0.01);
		Assert.assertEquals(1, covMat.getEntry(2,2), 0.01);
	}

	
	
	
	
}
