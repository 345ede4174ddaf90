/*
 * Runs a grid search over Gaussian-process cost-model settings and measures how prediction error
 * changes as more training data is used. For each of 36 settings, runTestForRegressionConfig reads
 * the labelled rows, drops the highest-label rows, splits the rest into ten seeded
 * cross-validation folds, and within each fold trains on growing prefixes of the training part.
 * testModelPerformance trains and scores one model per prefix. The per-prefix scores are averaged
 * across folds and printed as two tab-separated rows. Each data row is a Double[] whose element 0
 * is the label and whose other elements are features, and every list built from it shares those
 * arrays by reference.
 */
package regression;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

public class TestConvergence {

	/**
	 * Used by the printed tables and by RegressionConfig.toString; the pattern "#.00" prints no
	 * leading zero, so 0.5 appears as ".50".
	 */
	private static DecimalFormat df = new DecimalFormat("#.00");

	public static void main(String[] args) throws IOException {
		// The data path comes from the first argument if one is given, otherwise from a fixed
		// default file.
		File dataFile = new File(args.length > 0 ? args[0] :
				"/Users/someuser/data/user models/SLT/CONTEXT_BLIND_REAL_SAMPLE.um_examples.txt");

		int numFolds = 10;
		// This is also the number of columns in each printed table, one per training-set prefix.
		int numProgressDivisions = 10;

		runTests(dataFile, numFolds, numProgressDivisions);

	}

	private static void runTests(File dataFile, int numFolds, int numProgressDivisions) throws IOException {
		// Pairing every sigmaSq with every lengthScale gives 6 × 6 = 36 runs; outputVariance stays
		// 1 and predictLog is always true, so the non-log branch in testModelPerformance is never
		// reached from here.
		double[] variances = { 0.1, 0.5, 1, 5, 10, 50 };
		double[] lengthScales = { 0.1, 0.5, 1, 5, 10, 50 };

		for (double varianceValue : variances) {
			for (double lengthScaleValue : lengthScales) {
				double outputVariance = 1;
				double lengthScale = lengthScaleValue;
				double sigmaSq = varianceValue;
				boolean predictLog = true;
				RegressionConfig regressionConfig = new RegressionConfig(outputVariance, lengthScale, sigmaSq,
						predictLog);
				System.out.println("===============");
				System.out.println("config:" + regressionConfig);
				runTestForRegressionConfig(dataFile, numFolds, numProgressDivisions, regressionConfig);

			}
		}

	}

	private static void runTestForRegressionConfig(File dataFile, int numFolds, int numProgressDivisions,
			RegressionConfig regressionConfig) throws IOException {

		// The file is re-read and re-split for every configuration; because the shuffle seed is
		// fixed, every configuration sees identical folds, which keeps the printed rows
		// comparable.
		List<Double[]> allData = readDataFromFile(dataFile);
		double outlierProportion = 0.05;
		allData = removeOutliersFromData(allData, outlierProportion);

		// Each fold pairs about one tenth of the rows as test data with all remaining rows as
		// training data.
		List<Fold> foldData = generateFolds(allData, numFolds);

		List<List<ModelPerformance>> resListList = new LinkedList<List<ModelPerformance>>();

		for (int foldI = 0; foldI < numFolds; foldI++) {
			List<ModelPerformance> resultList = runTestForFold(foldData.get(foldI), numProgressDivisions,
					regressionConfig);
			resListList.add(resultList);
		}

		// Element i of the result is the fold average for the i-th training prefix, so the columns
		// below run from the smallest prefix to the full training set.
		List<ModelPerformance> averagedResults = averageResults(resListList);

		for (ModelPerformance res : averagedResults) {
			String number = df.format(res.meanAbsoluteError);
			// Left-pads to six characters so the columns line up; a longer number such as
			// "1234.50" is printed unpadded.
			while (number.length() < 6) {
				number = " " + number;
			}
			System.out.print(number + "\t");
		}
		System.out.println("");
		for (ModelPerformance res : averagedResults) {
			String number = df.format(res.meanAbsDifferenceToPrior);
			while (number.length() < 6) {
				number = " " + number;
			}
			System.out.print(number + "\t");
		}
		System.out.println("");
		System.out.println("(mean absolute error & mean abs difference to prior)");

	}

	/**
	 * Transposes the fold-by-prefix results: for each prefix index i it collects element i from
	 * every fold and averages them. Every inner list must be at least as long as the first one,
	 * and an empty outer list makes get(0) throw.
	 */
	private static List<ModelPerformance> averageResults(List<List<ModelPerformance>> resListList) {
		List<ModelPerformance> results = new LinkedList<ModelPerformance>();

		for (int i = 0; i < resListList.get(0).size(); i++) {
			List<ModelPerformance> performanceStatsToAverage = new LinkedList<ModelPerformance>();
			for (int j = 0; j < resListList.size(); j++) {
				performanceStatsToAverage.add(resListList.get(j).get(i));
			}
			ModelPerformance averaged = ModelPerformance.average(performanceStatsToAverage);
			results.add(averaged);
		}

		return results;
	}

	private static List<ModelPerformance> runTestForFold(Fold fold, int numProgressDivisions,
			RegressionConfig regressionConfig) {
		List<ModelPerformance> resultList = new LinkedList<ModelPerformance>();

		// Prefix i holds floor((i+1)·n/d) training rows; with n = 855 and d = 10 that is 85, 171,
		// … 855, so the last prefix is the whole training set. The prefixes follow file order,
		// because generateFolds keeps it, and subList returns views of the fold's list.
		for (int i = 0; i < numProgressDivisions; i++) {
			List<Double[]> currentProgressTrainingData = fold.trainingData.subList(0,
					((i + 1) * (fold.trainingData.size())) / numProgressDivisions);
			ModelPerformance result = testModelPerformance(currentProgressTrainingData, fold.testData, regressionConfig);
			resultList.add(result);
		}

		return resultList;
	}

	// train GP model and test it on the test data
	private static ModelPerformance testModelPerformance(List<Double[]> trainingData, List<Double[]> testData,
			RegressionConfig regressionConfig) {
		double outputVariance = regressionConfig.outputVariance;
		double lengthScale = regressionConfig.lengthScale;
		double sigmaSq = regressionConfig.sigmaSq;
		// The prior is the line bias + perToken × first feature, with weight 0 for the other two
		// features; the same two numbers are reused below to measure how far predictions move from
		// that line.
		double priorBias = 2, priorPerToken = 1;
		
		CostModel costModel;
		// Both branches give the prior weights {1,0,0} and bias 2; the log branch hands the prior
		// to the LogGPCostModel wrapper, while the other branch sets it on the plain GP model.
		if (regressionConfig.predictLog) {
			costModel = new LogGPCostModel(new GPCostModel(new SquaredExponentialKernel(outputVariance, lengthScale),
					sigmaSq), new GPLinearPrior(new double[] { priorPerToken, 0, 0 }, priorBias));
		} else {
			costModel = new GPCostModel(new SquaredExponentialKernel(outputVariance, lengthScale), sigmaSq);
			costModel.setPrior(new GPLinearPrior(new double[] { 1, 0, 0 }, 2));
		}

		// The helpers split off the label column and convert the lists into the 2-D arrays that
		// train and predictFeatures take.
		List<Double> labels = labelsFromData(trainingData);
		List<double[]> features = featuresFromData(trainingData);
		double[][] labels2DArr = GPCostModel.listToArrayTranspose(labels);
		double[][] features2DArr = GPCostModel.arrListToArrayTranspose(features);

		costModel.train(features2DArr, labels2DArr);

		// test the model
		// predict on test data and measure the errors
		List<Double> testLabels = labelsFromData(testData);
		List<double[]> testFeatures = featuresFromData(testData);
		double[][] testFeatures2DArr = GPCostModel.arrListToArrayTranspose(testFeatures);
		double[] predictions = costModel.predictFeatures(testFeatures2DArr);

		double meanAbsError = 0, rootMeanSquaredError = 0, meanDifferenceToPrior = 0;

		// Predictions are matched to test rows by index, so the model must return one prediction
		// per test row, in order. For a row with first feature 3 and prediction 4.5, the prior
		// term adds |2 + 1·3 − 4.5| = 0.5.
		for (int i = 0; i < predictions.length; i++) {
			meanAbsError += Math.abs(predictions[i] - testLabels.get(i));
			rootMeanSquaredError += Math.pow(predictions[i] - testLabels.get(i), 2);
			meanDifferenceToPrior += Math.abs(priorBias + priorPerToken * testFeatures.get(i)[0] - predictions[i]);
		}
		meanAbsError /= predictions.length;
		// Empty test data divides by zero here and yields NaN rather than an exception.
		rootMeanSquaredError = Math.sqrt(rootMeanSquaredError / predictions.length);
		meanDifferenceToPrior /= predictions.length;

		// The second value is the root of the mean squared error, and it is stored in
		// ModelPerformance.meanSquaredError.
		return new ModelPerformance(meanAbsError, rootMeanSquaredError, meanDifferenceToPrior);
	}

	/**
	 * Immutable bundle of one grid point: the kernel's output variance and length scale, the
	 * sigmaSq value passed to GPCostModel, and the log-target flag; toString leaves out
	 * predictLog.
	 */
	private static class RegressionConfig {
		final double outputVariance, lengthScale, sigmaSq;
		final boolean predictLog;

		public RegressionConfig(double outputVariance, double lengthScale, double sigmaSq, boolean predictLog) {
			this.outputVariance = outputVariance;
			this.lengthScale = lengthScale;
			this.sigmaSq = sigmaSq;
			this.predictLog = predictLog;
		}

		@Override
		public String toString() {
			return "[outputVariance=" + df.format(outputVariance) + ",lengthScale=" + df.format(lengthScale)
					+ ",sigmaSq=" + df.format(sigmaSq) + "]";
		}
	}

	/**
	 * Element 0 of each row is the label.
	 */
	private static List<Double> labelsFromData(List<Double[]> data) {
		List<Double> ret = new ArrayList<Double>();
		for (Double[] datum : data) {
			ret.add(datum[0]);
		}
		return ret;
	}

	/**
	 * Copies elements 1 to the end into a primitive array, so a row of length 4 gives three
	 * features.
	 */
	private static List<double[]> featuresFromData(List<Double[]> data) {
		List<double[]> ret = new ArrayList<double[]>();
		for (Double[] datum : data) {
			double[] features = new double[datum.length - 1];
			for (int i = 0; i < datum.length - 1; i++) {
				features[i] = datum[i + 1];
			}
			ret.add(features);
		}
		return ret;
	}

	/**
	 * Per-prefix error summary; the same type holds both the scores of a single run and their fold
	 * averages.
	 */
	private static class ModelPerformance {
		double meanAbsoluteError;
		double meanSquaredError;
		double meanAbsDifferenceToPrior;

		public ModelPerformance(double meanAbsoluteError, double meanSquaredError, double meanAbsDifferenceToPrior) {
			this.meanAbsoluteError = meanAbsoluteError;
			this.meanSquaredError = meanSquaredError;
			this.meanAbsDifferenceToPrior = meanAbsDifferenceToPrior;
		}

		/**
		 * Plain arithmetic mean of each field; an empty list divides by zero and gives NaN in all
		 * three fields.
		 */
		public static ModelPerformance average(List<ModelPerformance> performanceStatsToAverage) {
			double meanAbsoluteError = 0, meanSquaredError = 0, meanDifferenceToPrior = 0;
			for (ModelPerformance perf : performanceStatsToAverage) {
				meanAbsoluteError += perf.meanAbsoluteError;
				meanSquaredError += perf.meanSquaredError;
				meanDifferenceToPrior += perf.meanAbsDifferenceToPrior;
			}
			meanAbsoluteError /= performanceStatsToAverage.size();
			meanSquaredError /= performanceStatsToAverage.size();
			meanDifferenceToPrior /= performanceStatsToAverage.size();
			return new ModelPerformance(meanAbsoluteError, meanSquaredError, meanDifferenceToPrior);
		}
		
		
		@Override
		public String toString() {
			return "<" + meanAbsoluteError + "/" + meanSquaredError + ">";
		}
	}

	/**
	 * Shuffles the row indices with the fixed seed 27, so the folds are the same on every run.
	 * Fold f takes shuffled positions from floor(f·n/k) up to floor((f+1)·n/k) − 1; with n = 95
	 * and k = 10, fold 0 gets 9 rows and fold 1 gets 10, and the ten ranges together cover each
	 * index exactly once.
	 */
	private static List<Fold> generateFolds(List<Double[]> allData, int numFolds) {
		List<Fold> folds = new LinkedList<Fold>();

		List<Set<Integer>> testDataPartition = new LinkedList<Set<Integer>>();

		// generate random indices
		Vector<Integer> indexList = new Vector<Integer>();
		for (int i = 0; i < allData.size(); i++) {
			indexList.add(i);
		}
		Random rnd = new Random(27);
		Collections.shuffle(indexList, rnd);

		// split randomized indices into independent sets (for test datasets)
		for (int foldI = 0; foldI < numFolds; foldI++) {
			Set<Integer> indexSet = new HashSet<Integer>();
			for (int i = ((foldI) * (allData.size())) / numFolds; i < ((foldI + 1) * (allData.size())) / numFolds; i++) {
				indexSet.add(indexList.get(i));
			}
			testDataPartition.add(indexSet);
		}

		// construct train and test datasets
		for (int foldI = 0; foldI < numFolds; foldI++) {
			List<Double[]> testData = new ArrayList<Double[]>();
			List<Double[]> trainingData = new ArrayList<Double[]>();

			for (int i = 0; i < allData.size(); i++) {
				// Membership in the hash set decides the side, so each row goes to exactly one of
				// the two lists for this fold, and both lists keep the original file order.
				if (testDataPartition.get(foldI).contains(i)) {
					testData.add(allData.get(i));
				} else {
					trainingData.add(allData.get(i));
				}
			}

			folds.add(new Fold(trainingData, testData));
		}

		return folds;
	}

	/**
	 * Holds one fold's split; both lists hold the same Double[] objects as the full data list.
	 */
	private static class Fold {
		public final List<Double[]> trainingData;
		public final List<Double[]> testData;

		public Fold(List<Double[]> trainingData, List<Double[]> testData) {
			this.trainingData = trainingData;
			this.testData = testData;
		}
	}

	// remove a proportion of the data points that have the highest label values
	private static List<Double[]> removeOutliersFromData(List<Double[]> data, double outlierProportion) {
		List<Double> labels = labelsFromData(data);
		Collections.sort(labels);
		// The threshold is the label at sorted index floor(n·(1 − p)); with n = 100 and p = 0.05
		// that is index 95. The strict < below drops it and every larger label, so at least five
		// rows go, and more when labels tie at the threshold. An empty list, or p ≤ 0, puts the
		// index outside the list and get throws.
		Double threshold = labels.get((int) (labels.size() * (1 - outlierProportion)));
		List<Double[]> retList = new ArrayList<Double[]>();
		for (Double[] datum : data) {
			if (datum[0] < threshold) {
				retList.add(datum);
			}
		}

		return retList;
	}

	private static List<Double[]> readDataFromFile(File dataFile) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(dataFile));
		String line;

		List<Double[]> dataList = new ArrayList<Double[]>();
		while ((line = br.readLine()) != null) {
			// Splits on each single whitespace character, so a doubled space yields an empty
			// token; such a line then fails the count check or Double.valueOf and is skipped.
			String[] spl = line.split("\\s");
			Double[] dblVals = new Double[spl.length];
			try {
				// Only lines with exactly four tokens, a label and three features, are kept; a
				// line that fails to parse is dropped whole, because dblVals is added only after
				// all four values parse.
				if (spl.length == 4) {
					for (int i = 0; i < spl.length; i++) {
						dblVals[i] = Double.valueOf(spl[i]);
					}
					dataList.add(dblVals);
				}
			} catch (NumberFormatException e) {
				continue; 
			}
		}
		br.close();
		return dataList;
	}

}
