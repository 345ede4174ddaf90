package cysavex;

import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.management.RuntimeErrorException;

import regression.CostModel;

import segmentation.DefaultFeatureExtractor;
import segmentation.FeatureExtractionError;
import segmentation.GPTranscriptionSegmentScoreTable;
import segmentation.PenalizedDPSegmenter;
import segmentation.SegmentScorer;
import segmentation.SegmentationResult;
import segmentation.ZeroSegmentScorer;

/**
 * Estimates the future utility by finding the best typing segmentation of the remaining words.
 * 
 * It tries to maximize the summed word utilities typed, subject to the remaining time budget and
 * a maximal number of words per segment.
 */
public class PDPFutureUtilityHeuristic implements FutureUtilityHeuristic {
	/**
	 * maximal length of segments.
	 */
	private static final int maxSegLen = 20;
	/**
	 * used in typing profit evaluation. same for all words.
	 */
	private CostModel typingCostModel;
	/**
	 * Its utilities are replaced on every fresh computation, so it always scores against the
	 * remaining words of the list passed to the latest compute call.
	 */
	private WordSumUtilityScorer typingUtilityModel;
	private List<Word> wordList;
	/**
	 * Compared by reference only: a cache hit needs the very same list object, not equal contents.
	 */
	private List<Double> prevUtilities = null;
	private Double prevTimeLimit;
	
	private boolean caching;
	/**
	 * Keyed by start word index; holds results for one utilities list and one final time limit
	 * only.
	 */
	private Map<Integer, Double> precomputedCache = new HashMap<Integer, Double>();
	
	private static List<SupervisionMode> TWO_MODES = new LinkedList<SupervisionMode>();
	static {
		TWO_MODES.add(SupervisionMode.HYPOTHESIS);
		TWO_MODES.add(SupervisionMode.TYPING);
	}
	
	public PDPFutureUtilityHeuristic(CostModel costModel, 
			List<Word> wordList, boolean caching) {
		typingCostModel = costModel;
		typingUtilityModel = new WordSumUtilityScorer();
		this.wordList = wordList;
		this.caching = caching;
	}
	
	@Override
	public double compute(double startTime,
			int startWordIndex, List<Double> wordUtilities,
			List<Double> wordTimeLimits, List<Double> wordTimeObservable) {			
		// A cache hit returns without touching the segmenter, so a stored value is reused even if
		// startTime or observability times differ between calls.
		if (canUsePrecomputedValues(wordUtilities, wordTimeLimits)) {
			Double utility = precomputedValueOrNull(startWordIndex);
			
			if (utility != null) {
				return utility;
			}
		}
		
		double utility = computeFresh(startTime, startWordIndex, wordUtilities,
				wordTimeLimits, wordTimeObservable);
		
		if (caching) {
			registerPrecomputedValue(startWordIndex, utility, wordUtilities, wordTimeLimits);
		}
		return utility;
	}

	private double computeFresh(double startTime,
			int startWordIndex, List<Double> wordUtilities,
			List<Double> wordTimeLimits, List<Double> wordTimeObservable) {		
		// Segments cover only the words from startWordIndex onwards; e.g. 12 utilities and start
		// index 4 give 8 words.
		int numWords = wordUtilities.size() - startWordIndex;
		double maxCost = estimateTimeBudget(startTime, startWordIndex,
				wordTimeLimits, wordTimeObservable);
		// The final argument 1 and the fixed maximum of 20 words per segment bound the search;
		// maxCost is the time budget, which may be negative.
		PenalizedDPSegmenter tester = new PenalizedDPSegmenter(numWords, maxCost, maxSegLen, 1);
		typingUtilityModel.setUtilities(wordUtilities.subList(startWordIndex, wordUtilities.size()));
		DefaultFeatureExtractor featureExtractor = new DefaultFeatureExtractor();
		featureExtractor.setWordList(wordList.subList(startWordIndex, wordList.size()));						
		GPTranscriptionSegmentScoreTable segmentScoreTable = null;
		
		try {
			segmentScoreTable =
					new GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory()
			            .createTypeSkipCostUtilityTable(
			            		typingUtilityModel,
			            		new ZeroSegmentScorer(),
			            		new ZeroSegmentScorer(),
			            		typingCostModel,
			            		featureExtractor, numWords);
		} catch (FeatureExtractionError e) {
			e.printStackTrace();
			// Checked feature errors are rethrown unchecked so compute keeps the interface
			// signature.
			throw new RuntimeErrorException(null, "feature extraction error");
		}
		SegmentationResult seg = tester.estimateBestSegmentation(TWO_MODES,
				segmentScoreTable, false);
		if (seg == null) {
			// No segmentation found counts as zero future utility.
			return 0;
		}
		return seg.profit;
	}
	
	// time between the later of start time and first observable word, and the final time limit
	private double estimateTimeBudget(double startTime,
			int startWordIndex, List<Double> wordTimeLimits,
			List<Double> wordTimeObservable) {
		// The observable index is clamped to the last entry, so a start index at or past the end
		// still reads a valid time. Example: final limit 30, start 12, observable 14 gives a
		// budget of 16.
		double timeBudget = wordTimeLimits.get(wordTimeLimits.size() - 1)
				- Math.max(
					startTime,
					wordTimeObservable.get(Math.min(startWordIndex, wordTimeObservable.size() - 1)));
		
		return timeBudget;
	}
	
	private void registerPrecomputedValue(int startWordIndex, double utility,
			List<Double> wordUtilities, List<Double> wordTimeLimits) {
		// cached values only belong to the inputs they were computed for
		if (!canUsePrecomputedValues(wordUtilities, wordTimeLimits)) {
			precomputedCache.clear();
		}
		prevUtilities = wordUtilities;
		prevTimeLimit = wordTimeLimits.get(wordTimeLimits.size() - 1);
		precomputedCache.put(startWordIndex, utility);
	}
	
	private Double precomputedValueOrNull(int startWordIndex) {
		return precomputedCache.get(startWordIndex);
	}
	
	private boolean canUsePrecomputedValues(List<Double> wordUtilities,
			List<Double> wordTimeLimits) {
		if (!caching) {
			return false;
		}
		
		// Time limits match within 0.01; prevTimeLimit is null until the first registration, but
		// the reference check fails first then.
		if (prevUtilities == wordUtilities
				&& Math.abs(prevTimeLimit -
						wordTimeLimits.get(wordTimeLimits.size() - 1))
						< 0.01) {
			return true;
		}
		return false;
	}

	private class WordSumUtilityScorer implements SegmentScorer {
		/**
		 * wrapper class to compute the utility of a segment as the sum of the word utilities.
		 * this class is only used as helper for the internal DPSegmenter
		 */
		
		private List<Double> wordUtilities;

		@Override
		public void setWordList(List<Word> wordList) {
			//we do not need any word information here
		}
		
		public void setUtilities(List<Double> wordUtilities) {
			this.wordUtilities = wordUtilities;
		}
		
		@Override
		public double computeScore(int startIndex, int endIndex) {
			// endIndex is exclusive as usual. be sure to revise this if u change this.
			double utility = 0;
			// Sums words from startIndex up to endIndex, exclusive; e.g. (2, 5) adds words 2, 3
			// and 4.
			for (int i = startIndex; i < endIndex; i++) {
				utility += wordUtilities.get(i);
			}
			return utility;
		}
	}
}
