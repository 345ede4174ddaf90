/*
 * Chooses where a single open-ended correction segment should start, reaching to the last word.
 * Word utilities are treated as per-word error probabilities. For each candidate start,
 * utilityForSegStart enumerates error streaks: where the first error falls and where the run of
 * errors ends, weighted by probOfStreakStart and probOfStreakEndGivenStart. It scores each streak
 * by how many of its words can be submitted before their time limits, then recurses past the
 * streak. The best start is kept only if its expected utility exceeds 0.01. The path's cost comes
 * from the sub-segment scorer over at most maxScoringSegLen words.
 */
package cysavex;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.math3.distribution.GammaDistribution;

public class OpenEndRTSegmenter implements RTSegmenter {

    private RTSegmentScorer rtSegmentScorer;
    /**
     * Probability mass that the streak enumeration must cover before stopping; it is squared at
     * each recursion level.
     */
    private double startingProbabilityMassToCover;
    private int maxScoringSegLen;
    private RTSegmentScorer rtSubSegSegmentScorer;
    /**
     * When null, a word counts fully or not at all by its deadline; otherwise it is the variance
     * of a mean-1 gamma noise factor on the time to submit.
     */
    private Double expectGammaNoise = null;

    public OpenEndRTSegmenter(RTSegmentScorer rtSegmentScorer, RTSegmentScorer rtSubSegSegmentScorer, double probabilityMassToCover,
                              int maxScoringSegLen, Double expectGammaNoise) {
        this.rtSegmentScorer = rtSegmentScorer;
        this.startingProbabilityMassToCover = probabilityMassToCover;
        this.maxScoringSegLen = maxScoringSegLen;
        this.rtSubSegSegmentScorer = rtSubSegSegmentScorer;
        this.expectGammaNoise = expectGammaNoise;
    }

    @Override
    public SegmentPath findSegmentation(RTData data, double startTime) {
        int numWords = data.getWordUtilities().size();
        Integer maxStartWord = null;
        Double maxUtility = null;
        for (int startWord = 0; startWord < numWords; startWord++) {
            // Each start word gets its own 500 ms wall-clock budget, so the result can depend on
            // machine speed.
            long computationTimeLimit = System.currentTimeMillis() + 500;
            double utility = utilityForSegStart(startWord, data, startTime, this.startingProbabilityMassToCover, computationTimeLimit);
            if (maxUtility == null || utility > maxUtility) {
                maxStartWord = startWord;
                maxUtility = utility;
            }
        }
        List<SegmentPath.PathSegment> segments = new LinkedList<>();
        if (maxUtility > 0.01) { // maxStartWord is a possible decision
            // Scoring covers at most maxScoringSegLen words; for example, start 10 with a length
            // of 5 and 30 words scores [10, 15).
            int segLenAdjustedEndPos = Math.min(numWords, maxStartWord + this.maxScoringSegLen);
            double waitingTime = rtSubSegSegmentScorer.computeWaitingTime(maxStartWord, segLenAdjustedEndPos,
                    data.getWordTimeLimits(), data.getWordTimeObservable(), startTime);
            double editingTime = rtSubSegSegmentScorer.computeSegmentCost(maxStartWord, segLenAdjustedEndPos, data, startTime);
            // Listening spans from the chosen start word's audio start to the last word's audio
            // end, and is added to the editing time; waiting time is passed to the segment
            // separately.
            double listeningTime = data.getWordAudioEndTimes().get(numWords - 1) - data.getWordAudioStartTimes().get(maxStartWord);
            double correctionTimeIncludingWaiting = editingTime + listeningTime;
            SegmentPath.PathSegment segment = new SegmentPath.PathSegment(maxStartWord, numWords, startTime, waitingTime, correctionTimeIncludingWaiting);
            segments.add(segment);
        }
        SegmentPath path = new SegmentPath(segments);
        path.setUtility(maxUtility);
        double totalCost = 0;
        // totalCost is fed back as the time offset, so each segment is costed at the moment the
        // previous ones finish.
        for(SegmentPath.PathSegment segment: segments) {
            int segLenAdjustedEndPos = Math.min(segment.endIndex, segment.startIndex + this.maxScoringSegLen);
            totalCost += rtSubSegSegmentScorer.computeSegmentCost(segment.startIndex, segLenAdjustedEndPos, data, totalCost + startTime);
        }
        path.setCost(totalCost);
        return path;
    }

    /**
     * Returns the expected utility of starting at startWord, normalised by the probability mass
     * actually enumerated, so a search cut short by the mass or time limit still yields a
     * comparable average.
     */
    public double utilityForSegStart(int startWord, RTData data, double curTime, double probabilityMassToCover, Long computationTimeLimit) {
        int numWords = data.getWordUtilities().size();
        double totalUtility = 0;
        double usedProbabilityMass = 0;
        for (int startOfStreak = startWord; startOfStreak < numWords; startOfStreak++) {
            double probOfStreakStart = probOfStreakStart(startWord, startOfStreak, data.getWordUtilities());
            // Streak starts below 0.0001 probability, and streaks below 0.001, are pruned.
            if (probOfStreakStart > 0.0001) {
                for (int endOfStreak = startOfStreak + 1; endOfStreak <= numWords; endOfStreak++) {
                    double probOfStreakEndGivenStart = probOfStreakEndGivenStart(startOfStreak, endOfStreak, data.getWordUtilities());
                    double probOfStreak = probOfStreakStart * probOfStreakEndGivenStart;
                    if (probOfStreak > 0.001) {
                        double listeningTime;
                        // endOfStreak is the first non-error word, and listening runs through its
                        // audio end; a streak reaching the end listens to the last word.
                        if (endOfStreak >= numWords)
                            listeningTime = data.getWordAudioEndTimes().get(numWords - 1) - data.getWordAudioStartTimes().get(startWord);
                        else
                            listeningTime = data.getWordAudioEndTimes().get(endOfStreak) - data.getWordAudioStartTimes().get(startWord);
                        int segLenAdjustedEndPos = Math.min(endOfStreak, startOfStreak + this.maxScoringSegLen);
                        double editingTime = rtSegmentScorer.computeSegmentNonRTCost(startOfStreak, segLenAdjustedEndPos);
                        // Nothing can be submitted before the start word is observable, so any
                        // remaining gap is waited out.
                        double waitingTime = Math.max(0, data.getWordTimeObservable().get(startWord) - curTime);
                        double timeToSubmit = waitingTime + listeningTime + editingTime;
                        double utility = 0;
                        ListIterator<Double> iterator = data.getWordUtilities().listIterator(startOfStreak);
                        int numWordsSoFar = 0;
                        // Walks only the streak's words; each adds 1 if submission is done by its
                        // own time limit, or in the gamma case the probability of that.
                        while (iterator.hasNext()) {
                            iterator.next(); // the j-th word in the streak
                            if (this.expectGammaNoise == null) {
                                if (curTime + timeToSubmit <= data.getWordTimeLimits().get(startOfStreak + numWordsSoFar))
                                    utility += 1;
                            } else {
                                double permittedTimeToSubmit = data.getWordTimeLimits().get(startOfStreak + numWordsSoFar) - curTime;
                                double maxPermittedNoise = permittedTimeToSubmit / timeToSubmit;
                                double mean = 1, var = this.expectGammaNoise;
                                // With mean 1, alpha is 1/var and theta is var, giving a gamma
                                // with mean 1 and variance var; for example, var 0.25 gives alpha
                                // 4 and theta 0.25.
                                double alpha = Math.pow(mean, mean) / var;
                                double theta = mean / alpha;
                                // Probability that the noise factor on timeToSubmit stays at or
                                // below the ratio of permitted time to planned time.
                                double utilityFactor = new GammaDistribution(alpha, theta).cumulativeProbability(maxPermittedNoise);
                                System.out.println(utilityFactor);
                                utility += utilityFactor;
                            }
                            numWordsSoFar++;
                            if (numWordsSoFar >= endOfStreak - startOfStreak)
                                break;
                        }
                        double futureUtility = 0;
                        // Recursion resumes after the non-error word at endOfStreak, at the time
                        // this streak is submitted, with the mass squared (0.9 becomes 0.81); no
                        // recursion is done when fewer than two words remain.
                        if (endOfStreak < numWords - 1)  // forward search
                            futureUtility = utilityForSegStart(endOfStreak + 1, data, curTime + timeToSubmit,
                                    probabilityMassToCover * probabilityMassToCover, computationTimeLimit);
                        totalUtility += probOfStreak * (utility + futureUtility);
                        usedProbabilityMass += probOfStreak;
                    }
                    // Checked after every end position, so the mass or the deadline stops longer
                    // streaks at once.
                    if (usedProbabilityMass > probabilityMassToCover || (computationTimeLimit != null && computationTimeLimit < System.currentTimeMillis()))
                        break; // don't consider additional longer streaks
                }
            }
            if (usedProbabilityMass > probabilityMassToCover || (computationTimeLimit != null && computationTimeLimit < System.currentTimeMillis()))
                break; // don't consider additional later streak starts
        }
        // Also covers the case where no streak passed the pruning, which would otherwise divide 0
        // by 0.
        if (totalUtility < 0.0001)
            return 0;
        return totalUtility / usedProbabilityMass;
    }

    /**
     * Probability that the first error at or after startWord is at startOfStreak: its own error
     * probability times the no-error probabilities before it; utilities [0.2, 0.5] with startWord
     * 0 and startOfStreak 1 give 0.5 × 0.8 = 0.4.
     */
    public static double probOfStreakStart(int startWord, int startOfStreak, List<Double> utilities) {
        if (startOfStreak < startWord)
            throw new ArrayIndexOutOfBoundsException();
        double probOfFirstError = utilities.get(startOfStreak);
        for (int i = startWord; i < startOfStreak; i++) {
            double probOfError = utilities.get(i);
            probOfFirstError *= (1 - probOfError);
        }
        return probOfFirstError;
    }

    /**
     * Probability that a streak beginning at startOfStreak covers exactly [startOfStreak,
     * endOfStreak): every word after the first up to endOfStreak - 1 is an error and word
     * endOfStreak is not; with utilities [_, 0.6, 0.3], start 0 and end 2, this is 0.6 × 0.7 =
     * 0.42.
     */
    public static double probOfStreakEndGivenStart(int startOfStreak, int endOfStreak, List<Double> utilities) {
        int numWords = utilities.size();
        if ((startOfStreak > endOfStreak || startOfStreak >= numWords))
            throw new ArrayIndexOutOfBoundsException();
        if (startOfStreak == endOfStreak)
            return 0;
        double probOfFirstNonError;
        // A streak running to the end has no terminating correct word, so that factor is 1.
        if (endOfStreak >= numWords)
            probOfFirstNonError = 1;
        else
            probOfFirstNonError = 1 - utilities.get(endOfStreak);
        for (int j = startOfStreak + 1; j < endOfStreak; j++) {
            double probOfError = utilities.get(j);
            probOfFirstNonError *= probOfError;
        }
        return probOfFirstNonError;
    }
}
