/*
 * Scores a segment as a linear function of its length in words, factor times (end minus start)
 * plus a fixed overhead, and ignores any word list it is given.
 */
package segmentation;

import datamodels.segment.Word;

import java.util.List;

public class ToyLinearSegmentScorer implements SegmentScorer {

	private double overhead;
	private double factor;

	public ToyLinearSegmentScorer() {
		this.overhead = 1;
		this.factor = 1;
	}
	
	public ToyLinearSegmentScorer(double factor, double overhead) {
		this.factor = factor;
		this.overhead = overhead;
	}
	
	@Override
	public void setWordList(List<Word> wordList) {
	}

	@Override
	public double computeScore(int startIndex, int endIndex) {
		// With factor 1 and overhead 2, indices 1 to 9 give 1 * 8 + 2 = 10.
		return factor * (double) (endIndex - startIndex) + overhead;
	}

}
