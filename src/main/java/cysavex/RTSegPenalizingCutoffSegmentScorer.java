/*
 * Scores a typed segment by the expected utility of the words finished before their time limits,
 * treating the real finish time as the planned one multiplied by a random gamma noise factor whose
 * mean is one. The planned finish time is the base class's computeSegmentCost (waiting plus typing
 * cost) added to curTime. Each word's utility is then weighted by one minus the gamma CDF at the
 * ratio of finish time to that word's limit.
 */
package cysavex;

import datamodels.segment.SupervisionMode;

import java.util.ListIterator;

import org.apache.commons.math3.distribution.GammaDistribution;

import segmentation.SegmentScoreTable;

/**
 * Class for deciding whether response time CAT is caught up with the audio when processing this segment
 *
 */
public final class RTSegPenalizingCutoffSegmentScorer extends RTSegmentScorer {
	
	private GammaDistribution noiseDistr;
	
	public RTSegPenalizingCutoffSegmentScorer(SegmentScoreTable segmentScoreTable, double noiseVariance) {
		super(segmentScoreTable);
		this.initGammaDistr(noiseVariance);
	}
	
	public RTSegPenalizingCutoffSegmentScorer(SegmentScoreTable segmentScoreTable,
			boolean allowAnnotationWhenOnlySegmentStartObserved, double noiseVariance) {
		super(segmentScoreTable, allowAnnotationWhenOnlySegmentStartObserved);
		this.initGammaDistr(noiseVariance);
	}
	
	private void initGammaDistr(double variance) {
		// Shape 1/variance and scale variance give mean shape*scale = 1 and variance shape*scale^2
		// = variance; for example, variance 0.25 gives shape 4 and scale 0.25.
		double shape = 1/variance;
		// make sure mean of 1
		double scale = 1/shape;
		this.noiseDistr = new GammaDistribution(shape, scale);
	}

	@Override
	public final double computeSegmentUtility(int segmentStart, int segmentEnd,
			RTData data, double curTime) {
		// TODO Assumes reference time for word i at index i...
		double segmentFinishTime = curTime + computeSegmentCost(segmentStart, segmentEnd, data, curTime);
		double utility = 0;
		ListIterator<Double> iterator = data.getWordUtilities().listIterator(segmentStart);
		int numWordsSoFar = 0;
		while (iterator.hasNext()) {
			Double curUtility = iterator.next();
			// A word whose limit falls before the planned finish adds nothing, so the CDF below is
			// only read at ratios of one or less.
			if(segmentFinishTime <= data.getWordTimeLimits().get(segmentStart+numWordsSoFar)) {
				// For example, a finish at 8 and a limit of 10 give a ratio of 0.8, so the word
				// adds its utility times (1 - CDF(0.8)).
				double minAllowableNoiseFactor = segmentFinishTime/data.getWordTimeLimits().get(segmentStart+numWordsSoFar);
				double probOfNoiseFactorBeingTooSmall = this.noiseDistr.cumulativeProbability(minAllowableNoiseFactor);
				utility += (1-probOfNoiseFactorBeingTooSmall)*curUtility;
			}
			numWordsSoFar++;
			// Stops after segmentEnd - segmentStart words, so the end index is exclusive.
			if(numWordsSoFar >= segmentEnd-segmentStart) break;
		}
		return utility;
	}

	@Override
	public double computeSegmentNonRTCost(int segmentStart, int segmentEnd) {
		return segmentScoreTable.getSegmentScore(segmentStart, segmentEnd, SupervisionMode.TYPING, SegmentScoreTable.Criterion.COST);
	}
}
