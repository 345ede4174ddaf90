/*
 * Splits the observed words into those missed and those still correctable using
 * RTSubmissionManager. It scores candidate segments of the correctable words only and asks a
 * real-time segmenter for a path. When nothing can be corrected yet, it returns a wait segment
 * instead. Word utility is one minus confidence, and the same start-time, duration and utility
 * lists feed both the score-table features and the RTData given to the segmenter. The returned
 * indices are shifted by the number of missed words.
 */
package selrovel;

import datamodels.segment.Word;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import regression.CostModel;

import cysavex.OpenEndRTSegmenter;
import cysavex.QuantizedDynamicProgrammingRTSegmenter;
import cysavex.RTData;
import cysavex.RTSegCutoffSegmentScorer;
import cysavex.RTSegmentScorer;
import cysavex.RTSegmenter;
import cysavex.RTSubSegSegmentScorer;
import cysavex.SegmentPath;
import cysavex.SegmentPath.PathSegment;

import segmentation.FeatureExtractionError;
import segmentation.GPTranscriptionSegmentScoreTable;
import segmentation.GPTranscriptionSegmentScoreTable.SegmentFeatureExtractor;
import segmentation.ZeroSegmentScorer;

/**
 * Rather than providing simple segmentation, this controller may take in some extra information such as
 * Confidence predictors and timing measurements so that it can optimally select what words should be submitted
 * to the correction workforce, and how/when.
 *
 */
public class ProposedRTSegController extends CysaVexController {

	private int maxSegLen;
	private CostModel costModel;
	private int binsPerSecond=3;
	private RTSubmissionManager rtSubmissionManager;
	private boolean correctSubSegments;
	private boolean openEnd;
	private boolean useOpenEndSegmenter;

	/**
	 * Models predicting upcoming word confidences from previous ones.
	 */
	private CostModel[] confPredictionModels;


	public ProposedRTSegController(int maxSegLen, CostModel costModel, RTSubmissionManager rtSubmissionManager, boolean correctSubSegments, boolean openEnd, boolean useOpenEndSegmenter, CostModel[] confPredictionModels) {
		this.maxSegLen = maxSegLen;
		this.costModel = costModel;
		this.rtSubmissionManager = rtSubmissionManager;
		this.correctSubSegments = correctSubSegments;
		// Choosing the open-end segmenter also turns on open-end handling, which the final loop
		// uses to stretch the last segment.
		this.openEnd = openEnd || useOpenEndSegmenter;
		this.useOpenEndSegmenter = useOpenEndSegmenter;
		this.confPredictionModels = confPredictionModels;
	}


	@Override
	public SegmentPath segments(List<Word> words, double curTimeSec, List<Word> historyForPrediction) {
		List<Word> missedWords = new Vector<Word>();
		List<Word> correctableWords = new Vector<Word>();
		List<Word> unobservedWords = getWordsStartingAfter(words, curTimeSec);
		List<Word> observedWords = getWordsStartingBefore(words, curTimeSec);

		for(Word w : observedWords) {
			// A word that is not submitted in time counts as missed and is left out of everything
			// the segmenter sees.
			if(rtSubmissionManager.submittedInTime(w, curTimeSec))
				correctableWords.add(w);
			else
				missedWords.add(w);
		}

		if(correctableWords.size() == 0) {
			if(unobservedWords.size() == 0)
				return SegmentPath.EMPTY_PATH;

			//Nothing correctable yet; wait until the next word starts
			List<PathSegment> segments = new LinkedList<SegmentPath.PathSegment>();
			// The wait segment has the empty index range 0..0 and starts now. Its waiting and
			// total times both equal the gap until the next word starts; for example, 1.4 s when
			// that word starts at 11.4 and curTimeSec is 10.0.
			Double waitSec = unobservedWords.get(0).getTimeFrom() - curTimeSec;
			PathSegment waitSeg = new SegmentPath.PathSegment(0, 0, curTimeSec, waitSec, waitSec);
			segments.add(waitSeg);
			return new SegmentPath(segments);
		}

		if(confPredictionModels != null && confPredictionModels.length > 0 && historyForPrediction.size() >= 10 && unobservedWords.size() > 0) {
			List<Double> confidenceList = new ArrayList<Double>(correctableWords.size() + historyForPrediction.size());
			for(Word w : historyForPrediction) {
				confidenceList.add(w.getConfidence());
			}

			for(Word w : missedWords) {
				confidenceList.add(w.getConfidence());
			}

			for(Word w : correctableWords) {
				confidenceList.add(w.getConfidence());
			}

			double[][] features = new double[5][1];

			double[] avgConfidences = new double[5];
			for(int i=0; i<5; i++) {

				double avgConf = 0;
				for(int j=i; j<5; j++) {
					avgConf += confidenceList.get(confidenceList.size()+j-5);

				}

				avgConf /= 5-i;
				features[i][0] = avgConf;
				avgConfidences[i] = avgConf;
			}
		}


		List<Double> wordStartTimes = new ArrayList<Double>(correctableWords.size());
		List<Double> wordEndTimes = new ArrayList<Double>(correctableWords.size());
		List<Double> wordDurations = new ArrayList<Double>(correctableWords.size());
		List<Double> wordUtilities = new ArrayList<Double>(correctableWords.size());
		List<Double> wordTimeLimits = new ArrayList<Double>(correctableWords.size());
		List<Double> wordTimeObservable = new ArrayList<Double>(correctableWords.size());

		for(Word w : correctableWords) {
			wordStartTimes.add(w.getTimeFrom());
			wordEndTimes.add(w.getTimeTo());
			wordDurations.add(w.getDuration());
			// Confidence 0.8 gives utility 0.2; the feature extractor below turns utility back
			// into confidence.
			wordUtilities.add(1-w.getConfidence());
			wordTimeLimits.add(rtSubmissionManager.getTimeLimit(w));
			wordTimeObservable.add(rtSubmissionManager.getTimeObserved(w));
		}

		GPTranscriptionSegmentScoreTable segmentScoreTable;
		try {
			// A feature-extraction failure prints the stack trace and returns an empty path
			// instead of propagating.
			segmentScoreTable = scoreTableFromData(maxSegLen, this.costModel, wordStartTimes, wordDurations, wordUtilities, correctableWords.size());
		} catch (FeatureExtractionError e) {
			e.printStackTrace();
			return SegmentPath.EMPTY_PATH;
		}

		// This flag is passed unchanged to every scorer built below.
		final boolean allowAnnotationWhenOnlySegmentStartObserved = false;

		RTSegmentScorer rtSegmentScorer;
		if(correctSubSegments)
			rtSegmentScorer = new RTSubSegSegmentScorer(segmentScoreTable, allowAnnotationWhenOnlySegmentStartObserved);
		else
			rtSegmentScorer = new RTSegCutoffSegmentScorer(segmentScoreTable, allowAnnotationWhenOnlySegmentStartObserved);

		RTSegmenter segmenter;
		if(this.useOpenEndSegmenter) {
			double probabilityMassToCover = 0.95;
			int maxScoringSegLen = maxSegLen;
			Double expectGammaNoise = null;

			// The open-end segmenter always gets a sub-segment scorer as its second scorer,
			// whatever correctSubSegments is, together with the scorer chosen above.
			RTSubSegSegmentScorer rtSubSegSegmentScorer = new RTSubSegSegmentScorer(segmentScoreTable, allowAnnotationWhenOnlySegmentStartObserved);

			segmenter = new OpenEndRTSegmenter(rtSegmentScorer, rtSubSegSegmentScorer, probabilityMassToCover, maxScoringSegLen, expectGammaNoise);
		} else {
			// Time is quantized into binsPerSecond bins, 3 per second by default, and segments are
			// capped at maxSegLen words.
			QuantizedDynamicProgrammingRTSegmenter qsegmenter = new QuantizedDynamicProgrammingRTSegmenter(rtSegmentScorer);
			qsegmenter.setMaxSegLen(maxSegLen);
			qsegmenter.setBinsPerSecond(binsPerSecond);
			segmenter = qsegmenter;
		}

		SegmentPath initialSegmentation = segmenter.findSegmentation(
				new RTData(wordUtilities, wordTimeLimits, wordTimeObservable, wordStartTimes, wordEndTimes), curTimeSec);

		// If no segments are returned but words lie ahead, a wait segment is used that lasts until
		// the first unobserved word ends, rather than until it starts as in the earlier wait.
		if(initialSegmentation.getSize() == 0 && unobservedWords.size() > 0) {
			PathSegment seg = new SegmentPath.PathSegment(0, 0, curTimeSec, unobservedWords.get(0).getTimeTo()-curTimeSec, unobservedWords.get(0).getTimeTo()-curTimeSec);
			List<PathSegment> segs = new LinkedList<>();
			segs.add(seg);
			initialSegmentation = new SegmentPath(segs);
		}




		List<PathSegment> retSegments = new ArrayList<PathSegment>();
		for(int i=0; i<initialSegmentation.getSize(); i++) {
			PathSegment seg = initialSegmentation.getSegment(i);
			PathSegment newSegment;
			//Ensure segment goes to end of stream
			if(correctSubSegments && i==initialSegmentation.getSize()-1 && seg.endIndex < words.size()-missedWords.size() && openEnd) {
				newSegment = new PathSegment(seg.startIndex+missedWords.size(), words.size(), seg.startTime, seg.waitingTime, seg.correctionTimeIncludingWaiting);
			} else {
				// Adding the missed count maps indices in the correctable list back into words, so
				// correctable index 0 becomes index missedWords.size().
				newSegment = new PathSegment(seg.startIndex+missedWords.size(), seg.endIndex+missedWords.size(), seg.startTime, seg.waitingTime, seg.correctionTimeIncludingWaiting);
			}
			retSegments.add(newSegment);
		}

		return new SegmentPath(retSegments);
	}


	/**
	 * Predict upcoming confidences from averages and compare to real confidence
	 */
	public void printPredictedAndTrueConfidence(List<Word> correctableWords, List<Word> unobservedWords, double avgDuration, double avgPause, double[][] features) {
		// Appends one synthetic word per prediction model to the caller's correctableWords. Each
		// word starts avgPause after the previous word ends and lasts avgDuration. Every model
		// predicts from the same features array.
		double prevWordEnd = correctableWords.get(correctableWords.size()-1).getTimeTo();
		for(int i=0; i<confPredictionModels.length; i++) {
			// Positions continue from the last correctable word, so model i gets that word's
			// position plus i+1.
			Word predictedWord = new Word(correctableWords.get(correctableWords.size()-1).getPosition()+i+1);
			predictedWord.setTimeFrom(prevWordEnd+avgPause);
			predictedWord.setDuration(avgDuration);

			double predictedConfidence = confPredictionModels[i].predictFeatures(features)[0];
			if(i==0)
				System.out.println("predicted/true-confidence\t"+predictedConfidence+"\t"+unobservedWords.get(0).getConfidence());
			predictedWord.setConfidence(predictedConfidence);

			correctableWords.add(predictedWord);
			prevWordEnd = predictedWord.getTimeTo();
		}
	}


	/**
	 * Builds a score table over numWords words. Each range [segStart, segEnd) is described by
	 * three features: its word count, the time from the first word's start to the last word's end,
	 * and its mean confidence.
	 */
	private static GPTranscriptionSegmentScoreTable scoreTableFromData(int maxSegLen, CostModel costModel,
			List<Double> wordStartTimes, List<Double> wordDurations, List<Double> wordUtilities, int numWords) throws FeatureExtractionError {
		SegmentFeatureExtractor featureExtractor = new SegmentFeatureExtractor() {

			// Nothing is stored here because the features come from the captured timing and
			// utility lists, not from Word objects.
			@Override
			public void setWordList(List<Word> wordList) {
			}

			@Override
			public int getNumFeatures() {
				return 3;
			}

			@Override
			public double[] extractFeatures(int segStart, int segEnd) throws FeatureExtractionError {
				// For example, words starting at 1.0 and 1.6 with durations 0.4 and 0.5 and
				// utilities 0.3 and 0.1 give 2, 1.1 and 0.8.
				double[] feats = new double[] { -1, -1, -1 };
				feats[0] = segEnd - segStart;
				if (segEnd > segStart) {
					// The span is clamped at zero in case the last word ends before the first one
					// starts.
					feats[1] = Math.max(0,
							wordStartTimes.get(segEnd - 1) + wordDurations.get(segEnd - 1) - wordStartTimes.get(segStart));
					double avgConf = 0;
					for (int i = segStart; i < segEnd; i++) {
						avgConf += Math.max(0, 1 - wordUtilities.get(i)); // avoid negative confidences
					}
					avgConf /= segEnd - segStart;

					feats[2] = avgConf;
				} else {
					// An empty range gets a span of 0 and a neutral confidence of 0.5.
					feats[1] = 0;
					feats[2] = 0.5;
				}

				return feats;
			}
		};
		GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory factory = new GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory();
		// Cost variance is enabled and segment length is capped at maxSegLen before the table is
		// built from costModel and the extractor above.
		factory.costVarianceEnabled = true;
		factory.maxLen = maxSegLen;
		GPTranscriptionSegmentScoreTable segmentScoreTable = factory.createTypeSkipCostTable(
				new ZeroSegmentScorer(), costModel, featureExtractor, numWords);

		return segmentScoreTable;
	}

}
