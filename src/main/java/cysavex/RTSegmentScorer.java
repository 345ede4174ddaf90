package cysavex;

import datamodels.segment.SupervisionMode;

import java.util.List;

import segmentation.SegmentScoreTable;

/**
 * Class for evaluating cost of segment 
 *
 */
public abstract class RTSegmentScorer {
	
	protected SegmentScoreTable segmentScoreTable;
	private boolean allowAnnotationWhenOnlySegmentStartObserved = false;

	public RTSegmentScorer(SegmentScoreTable segmentScoreTable) {
		this(segmentScoreTable, false);
	}
	public RTSegmentScorer(SegmentScoreTable segmentScoreTable, boolean allowAnnotationWhenOnlySegmentStartObserved) {
		this.segmentScoreTable = segmentScoreTable;
		this.allowAnnotationWhenOnlySegmentStartObserved = allowAnnotationWhenOnlySegmentStartObserved;
	}
	
	/**
	 * Computes amount of time system must wait at curTime for the observed
	 * assumption that system can't annotate a word until it has been observed
	 * @param curTime Time at which annotation of segment begins (may be after
	 * segment starts being observed)
	 */
	public double computeWaitingTime(int segmentStart, int segmentEnd,
			List<Double> wordTimeLimits, List<Double> wordTimeObservable,
			double curTime) {
		double waitingTime = 0;
		if(segmentEnd - segmentStart >= 1) {
			// TODO by default we don't allow annotation of individual words ahead of time...
			if(this.allowAnnotationWhenOnlySegmentStartObserved) {
				waitingTime = Math.max(waitingTime, wordTimeObservable.get(segmentStart) - curTime);
			} else {
				waitingTime = Math.max(waitingTime, wordTimeObservable.get(segmentEnd - 1) - curTime);
			}
		}
		return waitingTime;
	}
	
	/**
	 * Finish duration from curTime: waiting plus the table's typing cost for the whole segment.
	 */
	public double computeSegmentCost(int segmentStart, int segmentEnd,
			RTData data, double curTime) {
		double waitingTime = this.computeWaitingTime(segmentStart, segmentEnd, data.getWordTimeLimits(), data.getWordTimeObservable(), curTime);
		return waitingTime + segmentScoreTable.getSegmentScore(segmentStart, segmentEnd, SupervisionMode.TYPING, SegmentScoreTable.Criterion.COST);
	}
	
	public abstract double computeSegmentUtility(int segmentStart, int segmentEnd,
			RTData data, double curTime);

	/**
	 * Typing cost from the table alone, with no waiting.
	 */
	public abstract double computeSegmentNonRTCost(int segmentStart, int segmentEnd);
}
