/*
 * Fits Bayesian linear regression on samples stored one per column and predicts a mean and
 * covariance for test points. setTrainingSamples stores the data and builds the inverse of an
 * identity prior over the weights. predict must come after it, and it rebuilds the posterior from
 * the stored data on every call.
 */
package regression;

import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.DiagonalMatrix;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Bayesian linear regression with an identity prior covariance over the weights.
 * Samples are stored in columns. Predicted values are not guaranteed to be positive.
 */
public class BayesianLinearRegressor implements Regressor {

	RealMatrix trainingPoints = null;
	RealMatrix trainingLabels = null;
	
	/**
	 * Noise variance. The constructor's assert checks that it is positive only when assertions are
	 * enabled.
	 */
	private double sigmaN2;
	
	private RealMatrix priorCovarianceMatInv;
	
	public BayesianLinearRegressor(double sigmaN2) {
		assert(sigmaN2 > 0);
		this.sigmaN2 = sigmaN2;
	}
	
	public void setTrainingSamples(RealMatrix trainingPoints, RealMatrix trainingLabels) {
		this.trainingPoints = trainingPoints;
		this.trainingLabels = trainingLabels;
		
		// There is one prior weight per feature row, so the identity is d×d for d-dimensional
		// samples.
		DiagonalMatrix priorCovarianceMat = new DiagonalMatrix(trainingPoints.getRowDimension());
		for(int i = 0; i < trainingPoints.getRowDimension(); ++i) {
			priorCovarianceMat.setEntry(i, i, 1d);
		}

		priorCovarianceMatInv = getInverse(priorCovarianceMat);
	}
	
	public Prediction predict(RealMatrix testPoints) {
		// This is the posterior precision A = X·Xᵀ/sigmaN2 + I, a d×d matrix.
		RealMatrix A = (trainingPoints.multiply(trainingPoints.transpose())).scalarMultiply(1d/sigmaN2).add(priorCovarianceMatInv);
		RealMatrix AInv = getInverse(A);
		// Computes the mean x*ᵀ·A⁻¹·X·y/sigmaN2. Labels must be an n×1 column so the result is a
		// single column with one entry per test point.
		RealMatrix predMeanMat = testPoints.transpose().multiply(AInv).multiply(trainingPoints).multiply(trainingLabels).scalarMultiply(1d/sigmaN2);
		assert(predMeanMat.getColumnDimension() == 1);
		RealVector predMean = predMeanMat.getColumnVector(0);
		// The m×m covariance of the predicted values is x*ᵀ·A⁻¹·x*, with no noise variance added.
		RealMatrix predVariance = testPoints.transpose().multiply(AInv).multiply(testPoints);
		return new Prediction(predMean, predVariance);
	}

	
	private RealMatrix getInverse(RealMatrix mat) {
		// A 1×1 matrix is inverted by taking the reciprocal of its entry. Larger matrices go
		// through Cholesky, which needs a symmetric positive definite matrix.
		if(mat.getColumnDimension() == 1 && mat.getRowDimension() == 1) {
			return MatrixUtils.createRealMatrix(new double[][]{{1d/mat.getEntry(0, 0)}});
		} else {
			return new CholeskyDecomposition(mat).getSolver().getInverse();
		}
	}
}
