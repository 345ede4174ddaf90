package cysavex;

import datamodels.segment.SupervisionMode;

import java.util.ListIterator;

import segmentation.SegmentScoreTable;

/**
 * Class for scoring a segment based on whether system will lag behind until the segment is corrected
 * 
 * Word utilities are used as error probabilities; each possible error span
 * (first error position to first following non-error position) contributes
 * its listening and correction time weighted by its probability.
 *
 */
public final class RTSubSegSegmentScorer extends RTSegmentScorer {
	
	public RTSubSegSegmentScorer(SegmentScoreTable segmentScoreTable) {
		super(segmentScoreTable);
	}
	
	public RTSubSegSegmentScorer(SegmentScoreTable segmentScoreTable,
			boolean allowAnnotationWhenOnlySegmentStartObserved) {
		super(segmentScoreTable, allowAnnotationWhenOnlySegmentStartObserved);
	}

	@Override
	public double computeSegmentCost(int segmentStart, int segmentEnd,
			RTData data, double curTime) {
		// Compute waiting time requirement
		double waitingTime = this.computeWaitingTime(segmentStart, segmentEnd, data.getWordTimeLimits(), data.getWordTimeObservable(), curTime);
		// Probabilistic listening/reading/correction
		double estimatedCost = waitingTime;
		double usedProbMass = 0;
		// Error span [firstErrorPos, firstNonErrorPos): words before it are correct, words inside
		// it are errors, and the word at firstNonErrorPos is correct or is the segment end.
		for(int firstErrorPos = segmentStart; firstErrorPos < segmentEnd; firstErrorPos++) {
			double probOfFirstError = data.getWordUtilities().get(firstErrorPos);
			for(int i = segmentStart; i < firstErrorPos; i++) {
				// Probability that every earlier word in the segment is correct.
				probOfFirstError *= (1-data.getWordUtilities().get(i));
			}
			for(int firstNonErrorPos = firstErrorPos + 1; firstNonErrorPos < segmentEnd + 1; firstNonErrorPos++) {
				// Allow also possibility that segment is all errors (firstErrorPos is last word and firstNonErrorPos == segEnd)
				double probOfFirstNonError;
				if(firstNonErrorPos == segmentEnd) {
					probOfFirstNonError = 1;
				} else {
					probOfFirstNonError = 1-data.getWordUtilities().get(firstNonErrorPos);
				}
				for(int j = firstErrorPos + 1 ; j < firstNonErrorPos; j++) {
					probOfFirstNonError *= data.getWordUtilities().get(j);
				}
				// Get listening time to reach end of error segment
				double listeningTime;
				if(firstNonErrorPos == segmentEnd) {
					// At the segment end there is no following word, so listening stops at the
					// last word's audio end.
					listeningTime = data.getWordAudioEndTimes().get(firstNonErrorPos-1) - data.getWordAudioStartTimes().get(segmentStart);
				} else {
					listeningTime = data.getWordAudioEndTimes().get(firstNonErrorPos) - data.getWordAudioStartTimes().get(segmentStart);
				}
				// Get correction time for error segment being corrected
				double correctionTime = segmentScoreTable.getSegmentScore(firstErrorPos, firstNonErrorPos,
						SupervisionMode.TYPING, SegmentScoreTable.Criterion.COST);
				// Evalutate probabilistic listening and correction time contribution
				estimatedCost += probOfFirstError*probOfFirstNonError*(listeningTime + correctionTime);
				usedProbMass += probOfFirstError*probOfFirstNonError;
			}
		}
		// Deal with case that segment all correct, which occurs if all words all correct, or above fails to deal with
		estimatedCost += (1-usedProbMass)*(data.getWordAudioEndTimes().get(segmentEnd - 1) - data.getWordAudioStartTimes().get(segmentStart) +
				segmentScoreTable.getSegmentScore(segmentStart, segmentStart, SupervisionMode.TYPING, SegmentScoreTable.Criterion.COST));
		return estimatedCost;
	}

	/**
	 * Expected number of erroneous words corrected before their time limits, weighted by each
	 * span's probability; correct words contribute nothing.
	 */
	@Override
	public final double computeSegmentUtility(int segmentStart, int segmentEnd,
			RTData data, double curTime) {
		double segmentUtility = 0;
		// Probabilistic listening/reading/correction
		for(int firstErrorPos = segmentStart; firstErrorPos < segmentEnd; firstErrorPos++) {
			double probOfFirstError = data.getWordUtilities().get(firstErrorPos);
			for(int i = segmentStart; i < firstErrorPos; i++) {
				probOfFirstError *= (1-data.getWordUtilities().get(i));
			}
			for(int firstNonErrorPos = firstErrorPos + 1; firstNonErrorPos < segmentEnd + 1; firstNonErrorPos++) {
				// Allow also possibility that segment is all errors (firstErrorPos is last word and firstNonErrorPos == segEnd)
				double probOfFirstNonError;
				if(firstNonErrorPos == segmentEnd) {
					probOfFirstNonError = 1;
				} else {
					probOfFirstNonError = 1-data.getWordUtilities().get(firstNonErrorPos);
				}
				for(int j = firstErrorPos + 1 ; j < firstNonErrorPos; j++) {
					probOfFirstNonError *= data.getWordUtilities().get(j);
				}
				// Get listening time to reach end of error segment
				double listeningTime;
				if(firstNonErrorPos == segmentEnd) {
					listeningTime = data.getWordAudioEndTimes().get(firstNonErrorPos-1) - data.getWordAudioStartTimes().get(segmentStart);
				} else {
					listeningTime = data.getWordAudioEndTimes().get(firstNonErrorPos) - data.getWordAudioStartTimes().get(segmentStart);
				}
				// Get correction time for error segment being corrected
				double correctionTime = segmentScoreTable.getSegmentScore(firstErrorPos, firstNonErrorPos,
						SupervisionMode.TYPING, SegmentScoreTable.Criterion.COST);
				// Evalutate score if correction completed successfully
				double correctionFinishedTime = curTime + listeningTime + correctionTime;
				double utility = 0;
				ListIterator<Double> iterator = data.getWordUtilities().listIterator(firstErrorPos);
				int numWordsSoFar = 0;
				while (iterator.hasNext()) {
					iterator.next();
					if(correctionFinishedTime <= data.getWordTimeLimits().get(firstErrorPos + numWordsSoFar)) {
						// Each word in the span counts 1 here, not its utility.
						utility += 1;
					}
					numWordsSoFar++;
					// Only the words inside the error span are checked.
					if(numWordsSoFar >= firstNonErrorPos-firstErrorPos) break;
				}
				segmentUtility += probOfFirstError*probOfFirstNonError*utility;
			}
		}
		return segmentUtility;
	}

	@Override
	public double computeSegmentNonRTCost(int segmentStart, int segmentEnd) {
		return segmentScoreTable.getSegmentScore(segmentStart, segmentEnd, SupervisionMode.TYPING, SegmentScoreTable.Criterion.COST);
	}
}
