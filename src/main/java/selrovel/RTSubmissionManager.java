/*
 * Decides whether a word's correction was submitted in time: a word counts as observed when it
 * ends, and a submission counts as in time up to maxDelaySec after that, inclusive.
 */
package selrovel;

import datamodels.segment.Word;

public class RTSubmissionManager {
    private double maxDelaySec;


    public RTSubmissionManager(double maxDelaySec) {
        this.maxDelaySec = maxDelaySec;
    }

    public double getTimeObserved(Word word) {
        return word.getTimeTo();
    }

    public double getTimeLimit(Word word) {
        return word.getTimeTo() + maxDelaySec;
    }

    public boolean submittedInTime(Word word, double timeSubmittedSec) {
        // For a word ending at 4.0 with maxDelaySec 2.0, submitting at 6.0 is in time and 6.1 is
        // not.
        if (timeSubmittedSec <= getTimeLimit(word)) {
            return true;
        }
        return false;
    }
}
