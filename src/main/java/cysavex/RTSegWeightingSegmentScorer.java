/*
 * Scores a typed segment by summing each word's utility times the probability that typing the
 * segment finishes within that word's time limit. The probability comes from the cost CDF of the
 * GP score table. Typing is assumed to begin only once every word of the segment is observable, so
 * the CDF is read at the time left after that point.
 */
package cysavex;

import datamodels.segment.SupervisionMode;

import java.util.List;
import java.util.ListIterator;

import segmentation.GPTranscriptionSegmentScoreTable;
import segmentation.SegmentScoreTable;

/**
 * Class for deciding whether response time CAT is caught up with the audio when processing this segment
 *
 */
public final class RTSegWeightingSegmentScorer extends RTSegmentScorer {
	
	/**
	 * The same object as the inherited segmentScoreTable, kept with its narrower type so that
	 * segmentCostCdf can be called on it.
	 */
	private GPTranscriptionSegmentScoreTable gpSegmentScoreTable;
	
	public RTSegWeightingSegmentScorer(GPTranscriptionSegmentScoreTable segmentScoreTable) {
		super(segmentScoreTable);
		this.gpSegmentScoreTable = segmentScoreTable;
	}
	
	public RTSegWeightingSegmentScorer(GPTranscriptionSegmentScoreTable segmentScoreTable,
			boolean allowAnnotationWhenOnlySegmentStartObserved) {
		super(segmentScoreTable,
				allowAnnotationWhenOnlySegmentStartObserved);
		this.gpSegmentScoreTable = segmentScoreTable;
	}

	@Override
	public final double computeSegmentUtility(int segmentStart, int segmentEnd,
			RTData data, double curTime) {
		double utility = 0;
		ListIterator<Double> iterator = data.getWordUtilities().listIterator(segmentStart);
		int numWordsSoFar = 0;
		while (iterator.hasNext()) {
			Double curUtility = iterator.next();
			// Word i's time limit is read at index i, in step with the utility list that the
			// iterator walks from segmentStart.
			utility += curUtility * this.probabilityOfFinishingInTime(
					data.getWordTimeLimits().get(segmentStart+numWordsSoFar),
					segmentStart, segmentEnd,
					data.getWordTimeObservable(), curTime);
			numWordsSoFar++;
			// Stops after segmentEnd - segmentStart words, so the end index is exclusive.
			if(numWordsSoFar >= segmentEnd-segmentStart) break;
		}
		return utility;
	}
	
	private Double probabilityOfFinishingInTime(Double timeLimit,
			int segmentStart, int segmentEnd, List<Double> wordTimeObservable,
			double curTime) {
		// The largest positive gap between a word's observable time and curTime gives the latest
		// observation in the segment; with curTime 5 and observable times 3, 7 and 6, the wait is
		// 2 and typing starts at 7.
		double waitingTime = 0;
		for(int i =segmentStart; i < segmentEnd; i++) {
			double curWordWaiting = wordTimeObservable.get(i) - curTime;
			if(curWordWaiting > 0) waitingTime = Math.max(waitingTime, curWordWaiting);
		}
		double startTime = curTime+waitingTime;
		// A time limit at or before the start gives a non-positive argument to the CDF.
		return this.gpSegmentScoreTable.segmentCostCdf(segmentStart, segmentEnd, SupervisionMode.TYPING, timeLimit-startTime);
	}

	@Override
	public double computeSegmentNonRTCost(int segmentStart, int segmentEnd) {
		return gpSegmentScoreTable.getSegmentScore(segmentStart, segmentEnd, SupervisionMode.TYPING, SegmentScoreTable.Criterion.COST);
	}
}
