/*
 * Contract for scoring the segment between two word positions of a supplied word list.
 */
package segmentation;

import datamodels.segment.Word;

import java.util.List;

public interface SegmentScorer {

    public void setWordList(List<Word> wordList);

    public double computeScore(int segmentStart, int segmentEnd);

}
