/*
 * Base class for covariance functions. Subclasses define the covariance of two points, and
 * computeCovarianceMatrix applies it to every pair of sample columns.
 */
package regression;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public abstract class Kernel {

	public abstract double computeCovariance(RealVector point1, RealVector point2);

	public RealMatrix computeCovarianceMatrix(RealMatrix points1, RealMatrix points2) {
		// columns are samples:
		RealMatrix covMat = MatrixUtils.createRealMatrix(points1.getColumnDimension(), points2.getColumnDimension());
		// Rows follow points1's columns and columns follow points2's, so 3 test samples and 5
		// training samples give a 3×5 matrix.
		for(int i = 0; i < points1.getColumnDimension(); ++i) {
			for(int j = 0; j < points2.getColumnDimension(); ++j) {
				covMat.setEntry(i, j, computeCovariance(points1.getColumnVector(i), points2.getColumnVector(j)));
			}
		}
		return covMat;
	}
}
