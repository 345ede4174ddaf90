/*
 * Trains a new GaussianProcessRegressor on each of 38 balanced training sets read from files and
 * prints its mean absolute error on one fixed test set. Feature files hold one sample per line and
 * are transposed so that samples become columns, the layout the regressor takes. The only
 * assertion is that one mean comes back per test column; the error values are printed for
 * inspection and not checked.
 */
package regression;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.junit.Assert;
import org.junit.Test;

public class TestGaussianProcessRegressionConvergence {
	
	@Test
	public void testBalancedSEModelConvergence() throws IOException {
		RealMatrix testFeatures = loadMatrixFromFile("test/regression/data/convergence test data/featsMat.1k.txt").transpose();
		RealMatrix testLabels = loadMatrixFromFile("test/regression/data/convergence test data/labelsMat.1k.txt");
		
		// Runs for i = 1 to 38, matching the file names balanced.1 to balanced.38.
		for (Integer i = 1; i < 39; i++) {
			RealMatrix trainFeatures = loadMatrixFromFile("test/regression/data/convergence training data/balanced."+i+".features.txt").transpose();
			RealMatrix trainLabels = loadMatrixFromFile("test/regression/data/convergence training data/balanced."+i+".labels.txt");
			GaussianProcessRegressor gpr = new GaussianProcessRegressor(
					new SquaredExponentialKernel(), 0.1);
			gpr.setTrainingSamples(trainFeatures, trainLabels);
			Prediction pred = gpr.predict(testFeatures);
			Assert.assertTrue(pred.mean.getDimension() == testFeatures.getColumnDimension());
			double meanAbsError = 0;
			for (int j = 0; j < testLabels.getRowDimension(); j++) {
				double predictedVal = pred.mean.getEntry(j);
				double actualVal = testLabels.getEntry(j, 0);
				meanAbsError += Math.abs(predictedVal-actualVal);
			}
			meanAbsError /= testLabels.getRowDimension();
			System.out.println("MAE: " + meanAbsError);
		}

	}

	/**
	 * Reads whitespace-separated numbers, from a path resolved against the working directory, into
	 * a fixed three-column array. Short lines leave zeros, and a line with more than three tokens
	 * throws. A one-value label file therefore gives an n × 3 matrix whose column 0 holds the
	 * labels.
	 */
	private RealMatrix loadMatrixFromFile(String fileName) throws IOException {
		List<String> lines = Files.readAllLines(
				FileSystems.getDefault().getPath(fileName),
				Charset.forName("utf-8"));
		double[][] testFeatsArray = new double[lines.size()][3];
		for (int i = 0; i < lines.size(); i++) {
			String[] spl = lines.get(i).split("\\s");
			for (int j = 0; j < spl.length; j++) {
				testFeatsArray[i][j] = Double.valueOf(spl[j]);
			}
		}
		RealMatrix testFeatures = MatrixUtils.createRealMatrix(testFeatsArray);
		return testFeatures;
	}

}
