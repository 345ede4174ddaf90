package segmentation;

import datamodels.segment.Word;

import java.util.List;

/**
 * Wrapper for a segment scorer that returns negated scores (i.e. costs)
 *
 */
public class NegatedSegmentScorer implements SegmentScorer {
	private SegmentScorer baseScorer;
	
	/**
	 * All calls are forwarded to the wrapped scorer; only the sign of the score is changed.
	 */
	public NegatedSegmentScorer(SegmentScorer baseScorer) {
		this.baseScorer = baseScorer;
	}
	
	@Override
	public void setWordList(List<Word> wordList) {
		baseScorer.setWordList(wordList);
	}

	@Override
	public double computeScore(int startIndex, int endIndex) {
		// Flipping the sign turns a maximised score into a cost to minimise, over the same start
		// and end indices.
		return -baseScorer.computeScore(startIndex, endIndex);
	}
	
}
