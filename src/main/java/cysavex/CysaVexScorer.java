/*
 * Sums expected utility over the typing segments of a segmentation, moving a running clock forward
 * by each typed segment's cost so that later segments are scored at the time they would actually
 * begin.
 */
package cysavex;

import datamodels.segment.SupervisionMode;

import segmentation.ModalSegment;
import segmentation.MutatingSegmentation;

public class CysaVexScorer {
	
	private RTSegmentScorer segmentScorer;
	private RTData data;
	
	public CysaVexScorer(RTSegmentScorer segmentScorer, RTData data) {
		this.segmentScorer = segmentScorer;
		this.data = data;
	}

	public double evaluateUtility(MutatingSegmentation segmentation, double startTime) {
		double score = 0;
		double curTime = startTime;
		// Segments in any other supervision mode add neither utility nor time; cost is taken at
		// the same curTime as utility, before the clock moves.
		for(ModalSegment seg : segmentation.generateSegmentList()) {
			if(seg.getSupervisionMode()==SupervisionMode.TYPING) {
				score += segmentScorer.computeSegmentUtility(seg.getStartIndex(), seg.getEndIndex(), data, curTime);
				curTime += segmentScorer.computeSegmentCost(seg.getStartIndex(), seg.getEndIndex(), data, curTime);
			}
		}
		return score;
	}
}
