package segmentation;

import datamodels.segment.SupervisionMode;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * This algorithm employs dynamic programming to compute the optimal segmentation of the given input sequence and the maximum segment length.
 */
public class DynamicProgrammingUnimodalSegmenter {

	private int maxSegLen, minSegLen;
	Double[] forwardScores;
	Integer[] backPointers;
	SupervisionMode[] bestModes;
	
	private Double perturbanceVariance;
	
	public DynamicProgrammingUnimodalSegmenter(int maxSegLen, int maxNumWords, List<SupervisionMode> modes) {
		// The defaults add Gaussian noise scaled by 0.00001 to every segment score and allow
		// segments of length 1.
		this(maxSegLen, maxNumWords, modes, 0.00001, 1);
	}
	
	
	public DynamicProgrammingUnimodalSegmenter(int maxSegLen, int maxNumWords, List<SupervisionMode> modes, Double perturbanceVariance, int minSegLen) {
		this.maxSegLen = maxSegLen;
		this.minSegLen = minSegLen;
		this.forwardScores = new Double[maxNumWords + 1];
		this.backPointers = new Integer[maxNumWords + 1];
		this.bestModes = new SupervisionMode[maxNumWords + 1];
		this.perturbanceVariance = perturbanceVariance;
	}
	
	
	public List<PositionAndMode> computeSegmentation(int fromIndex, int numWords, List<SupervisionMode> supervisionModes, UniCriterionScorer segmentScorer) {
		return computeSegmentation(fromIndex, numWords, supervisionModes, segmentScorer, Collections.emptyList());
	}
	
	/**
	 * Assumes that all supervision modes are valid in the entire segment
	 * @param fromIndex included
	 * @param numWords number of words to segment, starting at fromIndex
	 * @return the resulting segmentation
	 */
	public List<PositionAndMode> computeSegmentation(int fromIndex, int numWords, List<SupervisionMode> supervisionModes, UniCriterionScorer segmentScorer, List<Integer> forcedSegmentBounds) {
		computeForwardScoresAndBackPointers(fromIndex, maxSegLen, numWords, supervisionModes, segmentScorer, forcedSegmentBounds, minSegLen);
		return backtrace(fromIndex, numWords, backPointers, bestModes);
	}
	
	
	/**
	 * Walks from the end position numWords back to 0 through backPointers. Each entry records the
	 * start of the segment ending there and is shifted by fromIndex into absolute word indices.
	 * With no reachable segment the pointer is -1, and the next array access fails.
	 */
	protected List<PositionAndMode> backtrace(int fromIndex, int numWords, Integer[] backPointers, SupervisionMode[] bestModes) {
		// determine the segmentation by backtracing the backpointers
		List<PositionAndMode> segments = new LinkedList<PositionAndMode>();
		// Positions are relative to fromIndex until they are added to the result.
		int lastPos = numWords;
		while (lastPos > 0) {
			PositionAndMode posAndMode = new PositionAndMode(backPointers[lastPos], bestModes[lastPos]);
			lastPos = posAndMode.position;
			posAndMode.position += fromIndex;
			segments.add(0, posAndMode);
		}
		return segments;
	}


	protected void computeForwardScoresAndBackPointers(int fromIndex, int maxSegLen, int numWords,
			List<SupervisionMode> supervisionModes, UniCriterionScorer segmentScorer, List<Integer> forcedSegmentBounds, int minSegLen) {
		if (forcedSegmentBounds == null) {
			System.out.println("breakpoint");
		}
		// A minimum length below 1 would allow empty segments, where j equals i.
		if (minSegLen < 1) {
			minSegLen = 1;
		}
		// reset arrays
		for (int i = 0; i < this.forwardScores.length; i++) {
			this.forwardScores[i] = null;
			this.backPointers[i] = null;
			this.bestModes[i] = null;
		}
		// Position 0 is the empty prefix with score 0, which every backtrace must end at.
		this.forwardScores[0] = 0.0;
		for (int i = 1; i < numWords + 1; i++) {
			int maxJ = -1;
			SupervisionMode bestMode = null;
			Double maxScore = Double.NEGATIVE_INFINITY;
			// Only starts j that give a length between minSegLen and maxSegLen are tried. For
			// example, with i = 7, maxSegLen = 5 and minSegLen = 2, j runs from 2 to 5.
			for (int j = Math.max(0, i - maxSegLen); j <= i - minSegLen; j++) {
				for (SupervisionMode mode : supervisionModes) {
					boolean violatesBound = false;
					for (Integer bound : forcedSegmentBounds) {
						// A bound equal to i or j lies on the segment edge and is allowed. Only a
						// bound strictly inside the segment rejects it.
						if (i > bound && j < bound) violatesBound = true;
					}
					if (violatesBound) {
						break; // a segment crossing a forced segment bound is invalid for every mode
					}
					try {						
						double score = segmentScorer.getSegmentScore(j + fromIndex, i + fromIndex, mode);
						if (this.perturbanceVariance != null) {
							score += new Random().nextGaussian() * this.perturbanceVariance;
						}
						// A prefix that no segment could reach keeps NEGATIVE_INFINITY, so any
						// candidate built on it can never become the best.
						double cumScore = forwardScores[j] + score;
						if (cumScore > maxScore) {
							maxScore = cumScore;
							maxJ = j;
							bestMode = mode;
						}
					} catch (IllegalArgumentException e) {
						// segments rejected by the scorer are skipped
					}
				}
			}
			// If every candidate was rejected, this position stores NEGATIVE_INFINITY with
			// backpointer -1.
			forwardScores[i] = maxScore;
			backPointers[i] = maxJ;
			bestModes[i] = bestMode;
		}
	}
	
	
}
// EOF
