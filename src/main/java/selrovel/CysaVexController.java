/*
 * Defines the base for strategies that turn recognized words, the current playback second and a
 * context list into a SegmentPath. It also gives subclasses helpers that split a word list at a
 * time point, and both helpers drop words whose normalized text is empty.
 */
package selrovel;

import datamodels.segment.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cysavex.SegmentPath;

public abstract class CysaVexController {
    public static final int historyLenForPrediction = 10;
    public abstract SegmentPath segments(List<Word> words, double curSec, List<Word> context);

    //helper methods for subclasses
    protected List<Word> getWordsStartingBefore(List<Word> words, double time) {
        List<Word> pastWords = new ArrayList<>();
        for (Word word : words) {
            if (word.getNormalizedText(true).length() > 0 &&
                    word.getTimeFrom() < time) {
                pastWords.add(word);
            }
        }
        // The past words come back read-only, while getWordsStartingAfter returns its list as a
        // plain mutable ArrayList.
        return Collections.unmodifiableList(pastWords);
    }

    protected List<Word> getWordsStartingAfter(List<Word> words, double time) {
        List<Word> futureWords = new ArrayList<>();
        for (Word word : words) {
            // A word starting exactly at time lands here and not in getWordsStartingBefore, so the
            // two helpers split the non-empty words without overlap.
            if (word.getNormalizedText(true).length() > 0 &&
                    word.getTimeFrom() >= time) {
                futureWords.add(word);
            }
        }
        return futureWords;
    }
}
