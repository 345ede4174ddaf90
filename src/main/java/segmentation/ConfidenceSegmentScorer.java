/*
 * Scores the word span [startIndex, endIndex) as overhead plus factor times each word's (1 -
 * confidence), using a word list that must be set first; an empty span scores just the overhead.
 */
package segmentation;

import datamodels.segment.Word;

import java.util.List;

public class ConfidenceSegmentScorer implements SegmentScorer {
    /** Base score added once per segment */
    private double overhead = 1.0;
    private double factor = 1.0;
    private List<Word> wordList;

    public ConfidenceSegmentScorer() {

    }

    public ConfidenceSegmentScorer(List<Word> wordList, double factor, double overhead) {
        this.factor = factor;
        this.overhead = overhead;
        this.wordList = wordList;
    }

    @Override
    public void setWordList(List<Word> wordList) {
        this.wordList = wordList;
    }

    @Override
    public double computeScore(int startIndex, int endIndex) {
        double score = overhead;
        for (int i = startIndex; i < endIndex; i++) {
            // Example: overhead 1, factor 2 and confidences 0.9 and 0.5 give 1 + 0.2 + 1.0 = 2.2.
            score += factor * (1.0 - wordList.get(i).getConfidence());
        }
        return score;
    }
}
