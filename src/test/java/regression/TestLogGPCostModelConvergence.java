/*
 * For each of 38 balanced training sets, trains a fresh log model and prints its mean absolute
 * error on one shared test set. The test only asserts that one prediction comes back per test
 * point, so the printed errors are for manual inspection. All data paths are relative to the
 * working directory.
 */
package regression;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestLogGPCostModelConvergence {

	@Test
	public void testBalancedSEModelConvergence() throws IOException {
		// Feature files store one point per row, and the transpose turns them into one point per
		// column as the model expects.
		double[][] testFeatures=transposeArray(loadArrayFromFile("test/regression/data/convergence test data/featsMat.1k.txt"));
		double[][] testLabels = loadArrayFromFile("test/regression/data/convergence test data/labelsMat.1k.txt");
		
		// Runs i from 1 to 38, matching the numbered file names.
		for (Integer i = 1; i < 39; i++) {
			
			double[][] trainFeatures = transposeArray(loadArrayFromFile("test/regression/data/convergence training data/balanced." + i.toString () + ".features.txt"));
			double[][] trainLabels = loadArrayFromFile("test/regression/data/convergence training data/balanced." + i.toString() + ".labels.txt");
			
			GPCostModel baseModel = new GPCostModel();
			LogGPCostModel logModel = new LogGPCostModel(baseModel,	new GPLinearPrior(new double[]{1, 0, 0}, 2.0));
			logModel.train(trainFeatures, trainLabels);

			double[] pred = logModel.predictFeatures(testFeatures);
			// After the transpose, the column count is the number of test points.
			Assert.assertTrue(pred.length == testFeatures[0].length);
			double meanAbsError = 0;
			// Labels hold one point per row, and only the first column is compared.
			for (int j = 0; j < testLabels.length; j++) {
				double predictedVal = pred[j];
				double actualVal = testLabels[j][0];

				meanAbsError += Math.abs(predictedVal - actualVal);
			}
			
			meanAbsError /= (double)testLabels.length;
			
			System.out.println("MAE: " + meanAbsError);
		}
	
	}

	
	/**
	 * Parses each line into a row of doubles split on single whitespace characters. Rows may
	 * differ in length, and an empty token, for example from a doubled space, makes Double.valueOf
	 * throw.
	 */
	private double[][] loadArrayFromFile(String fileName) throws IOException
	{
			List<String> lines = Files.readAllLines(FileSystems.getDefault().getPath(fileName), Charset.forName("utf-8"));
			double[][] testFeatsArray = new double[lines.size()][];
			
			for (int i =  0; i < lines.size(); ++i)
			{	
				String[] spl = lines.get(i).split("\\s");
				testFeatsArray[i] = new double[spl.length];
				
				for (int j = 0; j < spl.length; ++j)
				{
					testFeatsArray[i][j] = Double.valueOf(spl[j]);
				}
			}
			
			return testFeatsArray;
	}
	
	/**
	 * Sizes the result from the first row, so it needs at least one row and rectangular input; a
	 * 2×3 array becomes 3×2.
	 */
	private double[][] transposeArray(double[][] arr) {
		double[][] ret = new double[arr[0].length][arr.length];
		
		for (int i = 0; i < arr.length; ++i) {
			for (int j = 0; j < arr[i].length; ++j) {
				ret[j][i] = arr[i][j];
			}
		}
		
		return ret;
	}

	
	
}
