package cysavex;

import datamodels.segment.SupervisionMode;

import java.util.ListIterator;

import segmentation.SegmentScoreTable;

/**
 * this segment scorer works with cutoff-structured RT tests
 * 
 * utility is achieved only for words whose time limit is not exceeded when
 * the segment is finished.
 */
public final class RTSegCutoffSegmentScorer extends RTSegmentScorer {

	public RTSegCutoffSegmentScorer(SegmentScoreTable segmentScoreTable) {
		super(segmentScoreTable);
	}

	public RTSegCutoffSegmentScorer(SegmentScoreTable segmentScoreTable,
			boolean allowAnnotationWhenOnlySegmentStartObserved) {
		super(segmentScoreTable, allowAnnotationWhenOnlySegmentStartObserved);
	}

	@Override
	public final double computeSegmentUtility(int segmentStart, int segmentEnd, RTData data,
			double curTime) {
		// compute first when the segment finishes
		// therefore get utility for certain given time
		
		double segmentFinishTime = curTime +
			computeSegmentCost(segmentStart, segmentEnd, data, curTime);
		
		double utility = 0;
		
		// Iteration starts at segmentStart and stops after segmentEnd minus segmentStart words; an
		// empty range still reads one word before stopping.
		ListIterator<Double> iterator = data.getWordUtilities().listIterator(segmentStart);
		int numWordsSoFar = 0;
		
		while (iterator.hasNext()) {
			Double curUtility = iterator.next();
			
			// A word counts only if the segment finishes at or before its own time limit.
			if (segmentFinishTime <= data.getWordTimeLimits().get(segmentStart + numWordsSoFar)) {
				utility += curUtility;
			}
			
			numWordsSoFar++;
			if (numWordsSoFar >= segmentEnd - segmentStart) {
				break;
			}
		}
		
		return utility;
	}

	@Override
	public double computeSegmentNonRTCost(int segmentStart, int segmentEnd) {
		// cost of segment is only determined by supervision cost
		return segmentScoreTable.getSegmentScore(segmentStart, segmentEnd,
				SupervisionMode.TYPING, SegmentScoreTable.Criterion.COST);
	}

}
