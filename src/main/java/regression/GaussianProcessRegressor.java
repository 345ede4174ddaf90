/*
 * Gaussian process regression on samples stored one per column. setTrainingSamples computes the
 * kernel of the training points with each other, adds the noise variance on the diagonal, and
 * inverts the result once. Every later prediction reuses that inverse together with the stored
 * points and labels, so training must come first. The inverse can be written to a file and read
 * back, which replaces only the matrix.
 */
package regression;

import io.MsgPackSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.DiagonalMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.NonPositiveDefiniteMatrixException;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class GaussianProcessRegressor implements Regressor {

	RealMatrix trainingPoints = null;
	RealMatrix trainingLabels = null;

	private Kernel kernel;
	private double sigmaN2;

	/**
	 * Holds (K + sigmaN2·I)⁻¹, an n×n matrix for n training samples.
	 */
	RealMatrix invCovMat = null;

	public GaussianProcessRegressor(Kernel kernel, double sigmaN2) {
		this.kernel = kernel;
		this.sigmaN2 = sigmaN2;
	}

	@Override
	public void setTrainingSamples(RealMatrix trainingPoints, RealMatrix trainingLabels) {
		this.trainingPoints = trainingPoints;
		this.trainingLabels = trainingLabels;

		DiagonalMatrix diagonalSigma = new DiagonalMatrix(trainingPoints.getColumnDimension());
		for(int i = 0; i < trainingPoints.getColumnDimension(); ++i) {
			diagonalSigma.setEntry(i, i, sigmaN2);
		}

		invCovMat = getInverse(kernel.computeCovarianceMatrix(trainingPoints, trainingPoints).add(diagonalSigma));
	}

	@Override
	public Prediction predict(RealMatrix testPoints) {
		return predict(testPoints, false);
	}

	public Prediction predictWithVariances(RealMatrix testPoints) {
		return predict(testPoints, true);
	}

	public Prediction predict(RealMatrix testPoints, boolean computePredVariances) {
		RealMatrix predVariance = null;
		// Covariances between m test samples and n training samples (m×n). alpha then holds the
		// weight each training label gets in each prediction.
		RealMatrix kTestTraining = kernel.computeCovarianceMatrix(testPoints, trainingPoints);
		RealMatrix alpha = kTestTraining.multiply(invCovMat);
		RealMatrix predMeanMat = alpha.multiply(trainingLabels);
		RealVector predMean = predMeanMat.getColumnVector(0);
		// with negligible weights on the training data, NaN means are replaced by zero
		if(alpha.getFrobeniusNorm()<1e-2) {
			for(int i=0;i<predMean.getDimension();i++) {
				if(Double.isNaN(predMean.getEntry(i))) {
					predMean.setEntry(i, 0);
				}
			}
		}
		if(computePredVariances) {
			// The posterior covariance K** − alpha·K*ᵀ, an m×m matrix, with no noise variance
			// added.
			predVariance = (kernel.computeCovarianceMatrix(testPoints, testPoints)).subtract(alpha.multiply(kTestTraining.transpose()));
		}

		return new Prediction(predMean, predVariance);
	}

	private RealMatrix getInverse(RealMatrix mat) {
		if(mat.getColumnDimension() == 1 && mat.getRowDimension() == 1) {
			return MatrixUtils.createRealMatrix(new double[][]{{1d/mat.getEntry(0, 0)}});
		} else {
			// When the matrix is not positive definite, Cholesky is retried with a growing
			// diagonal jitter. The first retry adds 1e-6 times the mean diagonal magnitude, and
			// each later retry adds ten times more. For example, a trace of 20 on a 4×4 matrix
			// gives 5e-6, then 5e-5, and so on up to 5e2 on the ninth retry.
			Double jitter = null;
			for(int i = 0; i < 10; ++i) {
				try {
					if (jitter == null) {
						return new CholeskyDecomposition(mat).getSolver().getInverse();
					} else {
						return new CholeskyDecomposition(mat.add(MatrixUtils.createRealIdentityMatrix(mat.getRowDimension()).scalarMultiply(jitter))).getSolver().getInverse();
					}
				} catch(NonPositiveDefiniteMatrixException e){
					if(jitter == null) {
						jitter = Math.abs(mat.getTrace())/mat.getRowDimension() * 1e-6;
					} else {
						jitter *= 10d;
					}
				}
			}
			System.out.println("cholesky failed, using LU instead");
			// After ten failed attempts, LU inverts the original matrix without jitter.
			return new LUDecomposition(mat).getSolver().getInverse();
		}
	}

	public void saveInvCovMatToFile(File file) {

		List<List<Double>> list = new LinkedList<List<Double>>();
		// Each row becomes a list of boxed doubles, giving the serializer a row-major nested list.
		double[][] data = invCovMat.getData();
		for(int i = 0; i < data.length; ++i) {
			list.add(Arrays.asList(ArrayUtils.toObject(data[i])));
		}
		try {
			ByteArrayOutputStream byteArrayOutputStream = MsgPackSerializer.serializeList(list);
			try (OutputStream outputStream = new FileOutputStream(file)) {
				byteArrayOutputStream.writeTo(outputStream);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void loadInvCovMatFromFile(File file) throws FileNotFoundException, IOException {

		List<List<Float>> list;
		try (FileInputStream inputStream = new FileInputStream(file)) {
			// Rows are read as lists of Float and widened into a double array, one row per inner
			// list.
			list = (List<List<Float>>)MsgPackSerializer.deserializeBytes(IOUtils.toByteArray(inputStream));
		}
		double[][] arr = new double[list.size()][];
		int i = 0;
		for(List<Float> subList:list) {
			int j = 0;
			arr[i] = new double[subList.size()];
			for(Float d:subList) {
				arr[i][j] = d;
				j++;
			}
			i++;
		}

		invCovMat = MatrixUtils.createRealMatrix(arr);
	}

	/**
	 * True once setTrainingSamples has stored labels; loading a matrix from a file does not set
	 * it.
	 */
	public boolean hasBeenTrained() {
		if(this.trainingLabels!=null)
			return true;
		else
			return false;
	}

	public double getSigmaN2() {
		return this.sigmaN2;
	}

}
