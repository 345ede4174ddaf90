/*
 * Reads a YAML configuration with per-word utilities, time limits, observation times, start times
 * and durations. From it, main builds a segment score table, either loaded from a YAML file or
 * computed by training a Gaussian-process cost model. It then picks a segment scorer and a
 * real-time segmenter, runs the segmentation once and writes profit, cost, timing and the segment
 * list as YAML. The steps run strictly in that order inside main. scoreTableFromData supplies a
 * feature extractor that reads the same word lists main parsed, and segmentAsList formats every
 * row of the output, including the unsegmented gaps.
 */
import datamodels.segment.Word;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.yaml.snakeyaml.Yaml;

import properties.Defaults;
import properties.IOProperties;
import properties.PropertiesCollection;

import regression.CostModel;
import regression.GPCostModel;
import regression.GPLinearPrior;
import regression.GPNonparametricPrior;
import regression.Kernel;
import regression.LogGPCostModel;
import regression.SquaredExponentialKernel;

import cysavex.OpenEndRTSegmenter;
import cysavex.QuantizedDynamicProgrammingRTSegmenter;
import cysavex.RTData;
import cysavex.RTSegCutoffSegmentScorer;
import cysavex.RTSegWeightingSegmentScorer;
import cysavex.RTSegmentScorer;
import cysavex.RTSegmenter;
import cysavex.RTSubSegSegmentScorer;
import cysavex.SegmentPath;

import segmentation.FeatureExtractionError;
import segmentation.GPTranscriptionSegmentScoreTable;
import segmentation.GPTranscriptionSegmentScoreTable.SegmentFeatureExtractor;
import segmentation.GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory;
import segmentation.ZeroSegmentScorer;

/**
 * Real-time segmentation tool. Takes as input the utilities for individual
 * words, and the times at which they are revealed.
 */
public class CysaVexTool {

	// options for segmentation tool program
	private static class SegmentationOptions {
		/**
		 * main opens this path with no fallback, so in practice the option must be given.
		 */
		@Option(name = "-yamlConfig", usage = "Parameter configuration as .yaml")
		private String yamlConfig = null;

		/**
		 * When left null, the YAML result is printed to standard output instead of a file.
		 */
		@Option(name = "-yamlResultOutput", usage = "Output resulting segmentation as .yaml")
		private String yamlResultOutput = null;

		/**
		 * Positional arguments are collected only so main can warn about them; their values are
		 * never read.
		 */
		@Argument
		public List<String> arguments = new ArrayList<String>();
	}

	/**
	 * Any failure in parsing, configuration or segmentation propagates out of main as an
	 * exception; only the property setup below is caught.
	 */
	public static void main(String args[]) throws Exception {
		try {
			// These defaults are set before anything is imported; if modification is refused, the
			// stack trace is printed and the run continues with the existing values.
			Defaults.instance.setProperty(
					IOProperties.IGNORE_JANUS_FILLERS_DURING_IMPORT, false);
			Defaults.instance.setProperty(
					IOProperties.HIDE_JANUS_PRONUNCIATION_VARIANTS, false);
		} catch (PropertiesCollection.IllegalModificationException e1) {
			e1.printStackTrace();
		}

		SegmentationOptions segmentationOptions = new SegmentationOptions();
		CmdLineParser parser = new CmdLineParser(segmentationOptions);
		parser.setUsageWidth(80); // for formatting the usage information
		// Unknown options make args4j throw a CmdLineException, which leaves main uncaught.
		parser.parseArgument(args);

		if (segmentationOptions.arguments.size() > 0) {
			System.out
					.println("WARNING: unexpected non-optional command line arguments found, will be ignored");
		}

		// read YAML config file
		@SuppressWarnings("unchecked")
		Map<String, Object> yamlConfigMap = null;
		// On a load failure the raw file is echoed to standard output and the original exception
		// is rethrown, so the user sees the text that failed to parse.
		try {
			yamlConfigMap = (Map<String, Object>) (new Yaml()).load(new FileInputStream(
					new File(segmentationOptions.yamlConfig)));
		} catch (Exception ex) {
			System.out.println("exception while loading yaml file:");
			// print yaml config to stdout so user can see what's wrong
			InputStream input = new BufferedInputStream(new FileInputStream(
					new File(segmentationOptions.yamlConfig)));
			// Copies the file in 8192-byte chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[8192];
			try {
				for (int length = 0; (length = input.read(buffer)) != -1;) {
					System.out.write(buffer, 0, length);
				}
			} finally {
				input.close();
			}

			throw ex;
		}

		// parse YAML data
		List<Double> wordUtilities = (List<Double>) yamlConfigMap
				.get("wordUtilities");
		List<Double> wordTimeLimits = (List<Double>) yamlConfigMap
				.get("wordTimeLimits");
		List<Double> wordTimeObservable = (List<Double>) yamlConfigMap
				.get("wordTimeObservable");
		List<Double> wordStartTimes = (List<Double>) yamlConfigMap
				.get("wordStartTimes");
		List<Double> wordDurations = (List<Double>) yamlConfigMap
				.get("wordDurations");
		// The casts are unchecked; SnakeYAML loads a plain "0" as an Integer, so startTime must be
		// written with a decimal point (e.g. 0.0) or this cast throws ClassCastException.
		Double startTime = (Double) yamlConfigMap.get("startTime");
		// maxSegLen caps segment length for both the score table factory and the segmenter.
		Integer maxSegLen = (Integer) yamlConfigMap.get("maxSegLen");

		int numWords = wordUtilities.size();
		// Only the time-limit and observable-time lists are compared with the utilities list here.
		if (wordTimeLimits.size() != numWords
				|| wordTimeObservable.size() != numWords) {
			throw new IllegalArgumentException(
					"lengths of wordUtilities, wordTimeLimits, and wordTimeLimits lists don't match");
		}

		GPTranscriptionSegmentScoreTable segmentScoreTable;

		// either load score table from yaml file, or compute cost model
		if (yamlConfigMap.containsKey("scoreTableYamlFile")
				&& yamlConfigMap.get("scoreTableYamlFile") != null
				&& !yamlConfigMap.get("scoreTableYamlFile").equals("")) {
			// create factory
			SegmentScoreTableFactory factory = new SegmentScoreTableFactory();
			// A loaded table has cost variance disabled, while the table computed from data
			// enables it.
			factory.costVarianceEnabled = false;
			factory.maxLen = maxSegLen;

			// get segment score table
			segmentScoreTable = factory.loadTypeSkipCostTableFromYaml(
					yamlConfigMap.get("scoreTableYamlFile").toString(),
					numWords);

		} else {
			// Each row is expected as [y, x1, x2, x3]; scoreTableFromData reads four entries per
			// row.
			List<List<Double>> costModelData = (List<List<Double>>) yamlConfigMap
					.get("costModelData");
			String costModelKernel = yamlConfigMap.get("costModelKernel")
					.toString();
			List<Double> costModelPriorParams = null;
			List<Double> costModelPriorVals = null;
			// The presence of costModelPriorParams selects the linear prior; otherwise
			// costModelPriorVals feeds the non-parametric prior.
			if (yamlConfigMap.containsKey("costModelPriorParams")) {
				costModelPriorParams = (List<Double>) yamlConfigMap
						.get("costModelPriorParams");
			} else {
				costModelPriorVals = (List<Double>) yamlConfigMap
						.get("costModelPriorVals");
			}
			Double costModelNoiseVarianceSecs = (Double) yamlConfigMap
					.get("costModelNoiseVarianceSecs");
			Double costModelKernelVarianceSecs = (Double) yamlConfigMap
					.get("costModelKernelVarianceSecs");
			
			// Only a warning: a null kernel variance is replaced by 0.0 in scoreTableFromData,
			// while the noise variance is passed on as is.
			if(costModelKernelVarianceSecs == null  || costModelNoiseVarianceSecs == null)System.err.println("WARNING: costModelKernelVarianceSecs==null || costModelNoiseVarianceSecs==null");
			
			segmentScoreTable = scoreTableFromData(maxSegLen, costModelData,
					wordStartTimes, costModelKernel, costModelPriorParams,
					costModelPriorVals, costModelNoiseVarianceSecs,
					costModelKernelVarianceSecs, wordDurations, wordUtilities,
					numWords);
		}

		// run segmenter
		long cpuStartTime = System.currentTimeMillis();

		// These flags turn on only when the value's string form is exactly "1"; a YAML true
		// becomes "true" and leaves the flag off, and a present but null value makes toString
		// throw.
		boolean allowAnnotationWhenOnlySegmentStartObserved = false;
		if (yamlConfigMap
				.containsKey("allowAnnotationWhenOnlySegmentStartObserved")
				&& "1".equals(yamlConfigMap.get(
						"allowAnnotationWhenOnlySegmentStartObserved")
						.toString())) {
			allowAnnotationWhenOnlySegmentStartObserved = true;
		}

		// open end segmenter?
		boolean openEndSegmenter = false;
		if (yamlConfigMap.containsKey("openEndSegmenter")
				&& "1".equals(yamlConfigMap.get("openEndSegmenter").toString())) {
			openEndSegmenter = true;
		}

		boolean rtSubSegMode = false;
		// String.valueOf turns a null value into "null", so unlike the two flags above, this check
		// cannot throw.
		if (yamlConfigMap.containsKey("rtSubSegMode")
				&& "1".equals(String.valueOf(yamlConfigMap.get("rtSubSegMode")))) {
			rtSubSegMode = true;
		}

		// An unparsable value is silently ignored and leaves null, which is passed to the open-end
		// segmenter.
		Double expectGammaNoise = null;
		if (yamlConfigMap.containsKey("oeExpectGammaNoise")
				&& yamlConfigMap.get("oeExpectGammaNoise") != null) {
			try {
				expectGammaNoise = Double.valueOf(yamlConfigMap.get(
						"oeExpectGammaNoise").toString());
			} catch (NumberFormatException e) {
				// ignore, use default value
			}
		}

		RTSegmentScorer rtSegmentScorer;
		// The sub-segment scorer is chosen only in rtSubSegMode without the open-end segmenter;
		// otherwise scoringStrategy decides, and a missing key means cutoff.
		if (rtSubSegMode && !openEndSegmenter) {
			rtSegmentScorer = new RTSubSegSegmentScorer(segmentScoreTable,
					allowAnnotationWhenOnlySegmentStartObserved);
		} else {

			// default is cutoff
			if (!yamlConfigMap.containsKey("scoringStrategy")
					|| "cutoff".equals(yamlConfigMap.get("scoringStrategy"))) {
				rtSegmentScorer = new RTSegCutoffSegmentScorer(
						segmentScoreTable,
						allowAnnotationWhenOnlySegmentStartObserved);
			} else if ("weighting"
					.equals(yamlConfigMap.get("scoringStrategy"))) {
				rtSegmentScorer = new RTSegWeightingSegmentScorer(
						segmentScoreTable,
						allowAnnotationWhenOnlySegmentStartObserved);
			} else {
				// Reached for any scoringStrategy other than "cutoff" or "weighting".
				throw new IllegalArgumentException("scoring strategy"
						+ yamlConfigMap.get("scoringStrategy").toString()
						+ " not supported!");
			}
		}

		// create segmenter
		RTSegmenter segmenter;
		// The open-end segmenter receives both the scorer chosen above and its own sub-segment
		// scorer, with a fixed 0.95 probability mass to cover.
		if (openEndSegmenter) {
			double probabilityMassToCover = 0.95;
			// just always use rtSubSegSegmentScorer
			RTSubSegSegmentScorer rtSubSegSegmentScorer = new RTSubSegSegmentScorer(
					segmentScoreTable,
					allowAnnotationWhenOnlySegmentStartObserved);
			segmenter = new OpenEndRTSegmenter(rtSegmentScorer,
					rtSubSegSegmentScorer, probabilityMassToCover, maxSegLen,
					expectGammaNoise);
		} else {
			// default: quantized dynamic programming segmenter
			QuantizedDynamicProgrammingRTSegmenter qSegmenter = 
				new QuantizedDynamicProgrammingRTSegmenter(rtSegmentScorer);
			qSegmenter.setMaxSegLen(maxSegLen);
			// The bin count is parsed from the value's string form; without the key, the segmenter
			// keeps its own setting.
			if (yamlConfigMap.containsKey("dpBinsPerSecond")) {
				qSegmenter.setBinsPerSecond(Integer.valueOf(yamlConfigMap.get(
						"dpBinsPerSecond").toString()));
			}
			segmenter = qSegmenter;
		}

		// End time is start plus duration, e.g. start 1.5 and duration 0.4 give 1.9; wordDurations
		// needs at least as many entries as wordStartTimes.
		List<Double> wordEndTimes = new ArrayList<Double>(wordStartTimes.size());
		for (int i = 0; i < wordStartTimes.size(); i++) {
			wordEndTimes
					.add(wordStartTimes.get(i) + wordDurations.get(i));
		}

		SegmentPath segmentation = segmenter
				.findSegmentation(
						new RTData(wordUtilities, wordTimeLimits, wordTimeObservable,
								wordStartTimes, wordEndTimes),
						startTime);

		// Timing uses wall-clock milliseconds and is reported as seconds in cpuTime.
		long cpuEndTime = System.currentTimeMillis();

		// construct result as map
		Map<String, Object> retMap = new HashMap<String, Object>();
		retMap.put("profit", segmentation.getUtility());
		retMap.put("cost", segmentation.getCost());
		// finishTime is the start time plus the path cost, e.g. 10.0 + 3.5 = 13.5.
		retMap.put("finishTime", startTime + segmentation.getCost());
		retMap.put("cpuTime", (cpuEndTime - cpuStartTime) / 1000.0);

		// record segments
		List<List<Number>> segments = new LinkedList<List<Number>>();

		// special case: no segments at all
		if (segmentation.getSize() == 0) {
			// With no segments, all words form one mode-0 row with null times.
			segments.add(segmentAsList(0, numWords, 0, null, null, null));
		} else {
			// fill in the gaps between segments manually

			int prevEndIndex = 0;
			// Words not covered by a segment are emitted as mode-0 rows, which relies on segments
			// being ordered by start index. For example, with 10 words and segments [2,5) and
			// [7,9), the rows are [0,2],[2,5],[5,7],[7,9],[9,10] with modes 0,1,0,1,0.
			for (int i = 0; i < segmentation.getSize(); i++) {
				SegmentPath.PathSegment curSeg = segmentation.getSegment(i);

				// need to fill in segment before curSeg?
				if (curSeg.startIndex > prevEndIndex) {
					segments.add(segmentAsList(prevEndIndex, curSeg.startIndex,
							0, null, null, null));
				}

				// fill in segment curSeg itself
				segments.add(segmentAsList(curSeg.startIndex, curSeg.endIndex,
						1, curSeg.startTime, curSeg.waitingTime,
						curSeg.correctionTimeIncludingWaiting));

				// update counter
				prevEndIndex = curSeg.endIndex;
			}

			// need to add pseudo segment at end?
			if (prevEndIndex < numWords) {
				segments.add(segmentAsList(prevEndIndex, numWords, 0, null,
						null, null));
			}
		}

		// record segments in result map
		retMap.put("segments", segments);

		// transform back to yaml
		String yamlOut = (new Yaml()).dump(retMap);

		// PrintWriter creates or truncates the file; the YAML text is written with a trailing line
		// break.
		if (segmentationOptions.yamlResultOutput != null) {
			// write to file
			PrintWriter out = new PrintWriter(
					segmentationOptions.yamlResultOutput);
			out.println(yamlOut);
			out.close();
		} else {
			// write to stdout
			System.out.println(yamlOut);
		}
	}

	/**
	 * Score table from data with gaussian processes
	 * 
	 * @param costModelData
	 *            in the format [[y,x1,x2,x3],..]
	 */
	private static GPTranscriptionSegmentScoreTable scoreTableFromData(
			int maxSegLen, List<List<Double>> costModelData,
			final List<Double> wordStartTimes, String costModelKernel,
			List<Double> costModelPriorParams, List<Double> costModelPriorVals,
			Double costModelNoiseVarianceSecs,
			Double costModelKernelVarianceSecs,
			final List<Double> wordDurations,
			final List<Double> wordUtilities, int numWords)
			throws FeatureExtractionError {

		// null value = zero
		if (costModelKernelVarianceSecs == null)
			costModelKernelVarianceSecs = 0.0;

		// Only "squared exponential" builds a table; "linear" throws here, and any other name
		// falls through to the final exception.
		if (costModelKernel.equals("linear")) {
			throw new UnsupportedOperationException(
					"linear kernel currently not supported");
		} else if (costModelKernel.equals("squared exponential")) {
			// Uses the configured kernel variance, which is 0.0 when it was absent.
			Kernel kernel = new SquaredExponentialKernel(
					costModelKernelVarianceSecs, 2.0);

			CostModel costModel;
			// Element 0 of the prior parameters is passed separately and elements 1 to 3 form the
			// coefficient array, so the list needs at least four entries.
			if (costModelPriorParams != null) {
				// linear prior
				costModel = new LogGPCostModel(new GPCostModel(kernel,
						costModelNoiseVarianceSecs),
						new GPLinearPrior(new double[] {
								costModelPriorParams.get(1),
								costModelPriorParams.get(2),
								costModelPriorParams.get(3) },
								costModelPriorParams.get(0)));
			} else {
				// non-parametric prior
				costModel = new LogGPCostModel(new GPCostModel(kernel,
						costModelNoiseVarianceSecs),
						new GPNonparametricPrior(
								new ArrayList<Double>(costModelPriorVals)));
			}

			// now extract data in a format that the costs model understands
			double[][] trainingLabels = new double[costModelData.size()][1];
			// Labels are stored one row per sample, while features are feature-major: three rows,
			// each with one column per sample.
			double[][] trainingFeatures = new double[3][costModelData.size()];
			for (int i = 0; i < costModelData.size(); i++) {

				trainingLabels[i][0] = costModelData.get(i).get(0);

				trainingFeatures[0][i] = costModelData.get(i).get(1);
				trainingFeatures[1][i] = costModelData.get(i).get(2);
				trainingFeatures[2][i] = costModelData.get(i).get(3);
			}

			// train cost model
			costModel.train(trainingFeatures, trainingLabels);

			// create feature extractor
			SegmentFeatureExtractor featureExtractor = 
				new SegmentFeatureExtractor() {
					@Override
					public void setWordList(List<Word> wordList) {
						// nothing to do, we don't really need the word list
					}

					@Override
					public int getNumFeatures() {
						// This must match the three entries that extractFeatures returns.
						return 3;
					}

					@Override
					public double[] extractFeatures(int segStart, int segEnd)
							throws FeatureExtractionError {
						// features are:
						// 1: seg length
						// 2: seg duration
						// 3: average confidence
						double[] feats = new double[] { -1, -1, -1 };
						// Segments are half-open [segStart, segEnd), so the length is the word
						// count.
						feats[0] = segEnd - segStart;

						if (segStart != segEnd) {
							// Duration runs from the start of the first word to the end of the
							// last, clamped at zero, e.g. starts 1.0 and 2.0 with a last duration
							// of 0.5 give 2.5 - 1.0 = 1.5.
							feats[1] = Math
									.max(0.0,
											wordStartTimes.get(segEnd - 1)
													+ wordDurations
															.get(segEnd - 1)
													- wordStartTimes
															.get(segStart));

							// Averages 1 - utility over the words, with each term clamped at zero,
							// e.g. utilities 0.8 and 1.2 give terms 0.2 and 0.0, for an average of
							// 0.1.
							double avgConf = 0;
							for (int i = segStart; i < segEnd; i++) {
								// clamp in case confidence scores exceed 1
								avgConf += Math
										.max(0.0, 1 - wordUtilities.get(i));
							}
							avgConf /= (segEnd - segStart);

							feats[2] = avgConf;
						} else {
							// An empty segment gets zero duration and a neutral 0.5 confidence,
							// which also avoids dividing by zero.
							feats[1] = 0.0;
							feats[2] = 0.5;
						}

						return feats;
					}
				};

			// generate score table
			SegmentScoreTableFactory factory = new SegmentScoreTableFactory();
			factory.costVarianceEnabled = true;
			factory.maxLen = maxSegLen;
			// Scores come from a ZeroSegmentScorer combined with the trained cost model over
			// numWords words.
			GPTranscriptionSegmentScoreTable segmentScoreTable = factory
					.createTypeSkipCostTable(new ZeroSegmentScorer(),
							costModel, featureExtractor, numWords);

			return segmentScoreTable;
		}

		throw new IllegalArgumentException("Unknown kernel type: "
				+ costModelKernel);
	}

	/**
	 * writes out the segment as a list of start index, end index, mode, start
	 * time, waiting time and correction time including waiting
	 */
	private static List<Number> segmentAsList(int segStart, int segEnd,
			int mode, Double startTime, Double waitingTime,
			Double correctionTimeIncludingWaiting) {
		// <startIndex, endIndex>
		List<Number> curSegList = new LinkedList<Number>();
		// Every row has six entries in a fixed order; gap rows keep nulls in the three time slots
		// so positions stay aligned.
		curSegList.add(segStart);
		curSegList.add(segEnd);

		// <...,mode,...>
		curSegList.add(mode);

		// <...,startTime, waitingTime, correctionTimeIncludingWaiting>
		curSegList.add(startTime);
		curSegList.add(waitingTime);
		curSegList.add(correctionTimeIncludingWaiting);
		return curSegList;
	}
}
