/*
 * Gives every segment a score of zero, whatever its bounds, and ignores the word list.
 */
package segmentation;

import datamodels.segment.Word;

import java.util.List;

public class ZeroSegmentScorer implements SegmentScorer {

	@Override
	public void setWordList(List<Word> wordList) {
	}

	@Override
	public double computeScore(int startIndex, int endIndex) {
		return 0;
	}

}
