/*
 * Turns a word span [startIndex, endIndex) into three features: the word count, the time from the
 * first word's start to the last word's end, and the mean confidence. The words are read from a
 * list set beforehand, and an empty span gets duration 0 and confidence 0.5.
 */
package segmentation;

import datamodels.segment.Word;

import java.util.List;

/**
 * Default segment feature extractor.
 *
 * 1. number of words
 * 2. total amount of time
 * 3. mean confidence score (0.5 for empty segments)
 */
public class DefaultFeatureExtractor implements GPTranscriptionSegmentScoreTable.SegmentFeatureExtractor {
    List<Word> wordList;

    @Override
    public double[] extractFeatures(int startIndex, int endIndex) throws FeatureExtractionError {
        double feats[] = {-1, -1, -1};
        feats[0] = endIndex - startIndex;
        try {
            if (startIndex != endIndex) {
                feats[1] = wordList.get(endIndex - 1).getTimeTo() - wordList.get(startIndex).getTimeFrom();
                feats[2] = 0.;
                for (int i = startIndex; i < endIndex; i++) {
                    feats[2] += wordList.get(i).getConfidence();
                }
                feats[2] /= (double) (endIndex - startIndex);
            } else {
                feats[1] = 0.;
                feats[2] = 0.5;
            }
        } catch (NullPointerException e) {
            throw new FeatureExtractionError(feats);
        }
        return feats;
    }

    @Override
    public int getNumFeatures() {
        return 3;
    }

    @Override
    public void setWordList(List<Word> wordList) {
        this.wordList = wordList;
    }
}
