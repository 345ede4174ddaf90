/*
 * Builds a segmentation greedily, one segment at a time. At each step every segment starting at or
 * after the current offset is scored, adding the scorer's utility to the heuristic's estimate for
 * the words after it, and the best one is appended. The clock and offset then advance by that
 * segment's cost and end, until the path satisfies reachesTarget. NextSegment carries the chosen
 * segment's numbers from the search back to the loop.
 */
package cysavex;

public class GreedyRTSegmenter implements RTSegmenter {

    /**
     * Default heuristic, kept when the single-argument constructor is used.
     */
    private FutureUtilityHeuristic futureUtilityHeuristic = new MaxPossibleFutureUtilityHeuristic();
    private RTSegmentScorer rtSegmentScorer;

    /**
     * @param futureUtilityHeuristic     determines which value for h is expected from the
     *                                   expanding node. That is, how much utility can the remaining words still contribute at most
     * @param rtSegmentScorer            determines the segment utilities and costs.
     */
    public GreedyRTSegmenter(FutureUtilityHeuristic futureUtilityHeuristic,
                             RTSegmentScorer rtSegmentScorer) {
        this.futureUtilityHeuristic = futureUtilityHeuristic;
        this.rtSegmentScorer = rtSegmentScorer;
    }

    /**
     * Will use MaxPossibleFutureUtilityHeuristic and given rtSegmentScorer.
     *
     * @param rtSegmentScorer
     */
    public GreedyRTSegmenter(RTSegmentScorer rtSegmentScorer) {
        this.rtSegmentScorer = rtSegmentScorer;
    }

    @Override
    public SegmentPath findSegmentation(RTData data, double startTime) {
        // curOffset, curTime and retPath advance together; each pass starts its search where the
        // previous segment ended and at the time it finished.
        int curOffset = 0;
        SegmentPath retPath = SegmentPath.EMPTY_PATH;
        int numWords = data.getWordUtilities().size();
        double curTime = startTime;

        while (!retPath.reachesTarget(data.getWordUtilities(), this.rtSegmentScorer, data.getWordTimeLimits(), curTime, numWords)) {
            // Later segments can only start at or after curOffset, so segments never overlap or go
            // backwards.
            NextSegment nextSegment = findNextSegmentGreedy(data, curTime, curOffset);
            SegmentPath extendedPath = retPath.extendBySegment(nextSegment.segmentStart, nextSegment.segmentEnd);
            // Cost and utility are running totals over the whole path, not per segment.
            extendedPath.setCost(retPath.getCost() + nextSegment.segmentCost);
            extendedPath.setUtility(retPath.getUtility() + nextSegment.segmentUtility);
            retPath = extendedPath;
            curTime += nextSegment.segmentCost;
            curOffset = nextSegment.segmentEnd;
        }

        return retPath;
    }

    /**
     * Searches from word 0, i.e. over every possible segment.
     */
    public NextSegment findNextSegmentGreedy(RTData data, double curTime) {
        return findNextSegmentGreedy(data, curTime, 0);
    }

    /**
     * Exhaustive over all O(n^2) segments [segmentStart, segmentEnd) with segmentStart >= offset;
     * returns null when offset >= numWords leaves no candidate.
     */
    public NextSegment findNextSegmentGreedy(RTData data, double curTime, int offset) {
        int numWords = data.getWordUtilities().size();
        // Double.MIN_VALUE is the smallest positive double, so a first candidate with total 0
        // fails the strict test; it is still taken by the tie rule, because 0 exceeds the start
        // value minus 0.0001 and curBestSegmentEnd 0 is below any segmentEnd.
        double curBestTotalUtility = Double.MIN_VALUE;
        double curBestSegmentUtility = 0;
        double curBestFutureUtility = 0;
        double curBestSegmentCost = 0;
        int curBestSegmentStart = 0;
        int curBestSegmentEnd = 0;
        boolean nonEmptyResult = false;
        for (int segmentStart = offset; segmentStart < numWords; segmentStart++) {
            for (int segmentEnd = segmentStart + 1; segmentEnd < numWords + 1; segmentEnd++) {
                double curSegUtility = this.rtSegmentScorer.computeSegmentUtility(segmentStart, segmentEnd, data, curTime);
                double curSegCost = this.rtSegmentScorer.computeSegmentCost(segmentStart, segmentEnd, data, curTime);
                double futureUtility = this.futureUtilityHeuristic.compute(curTime + curSegCost, segmentEnd, data.getWordUtilities(),
                        data.getWordTimeLimits(), data.getWordTimeObservable());
                // && binds tighter than ||: a candidate wins if it is strictly better, or if it is
                // within 0.0001 below the best and ends later; for example, best 2.0 ending at 3
                // is replaced by 1.99995 ending at 5.
                if (curSegUtility + futureUtility > curBestTotalUtility ||
                        curSegUtility + futureUtility > curBestTotalUtility - 0.0001 && curBestSegmentEnd < segmentEnd) {
                    // equal utility breaks in favor of larger segments
                    nonEmptyResult = true;
                    curBestTotalUtility = curSegUtility + futureUtility;
                    curBestSegmentUtility = curSegUtility;
                    curBestFutureUtility = futureUtility;
                    curBestSegmentCost = curSegCost;
                    curBestSegmentStart = segmentStart;
                    curBestSegmentEnd = segmentEnd;
                }
            }
        }

        if (nonEmptyResult) {
            return new NextSegment(curBestSegmentUtility, curBestFutureUtility, curBestSegmentCost, curBestSegmentStart, curBestSegmentEnd);
        } else {
            return null;
        }
    }

    /**
     * Immutable record of the chosen segment; futureUtility is the heuristic part of the total and
     * is not read by findSegmentation.
     */
    public static class NextSegment {
        public final double segmentUtility;
        public final double futureUtility;
        public final double segmentCost;
        public final int segmentStart;
        public final int segmentEnd;

        public NextSegment(double segmentUtility,
                           double futureUtility,
                           double segmentCost,
                           int segmentStart,
                           int segmentEnd) {
            this.segmentUtility = segmentUtility;
            this.futureUtility = futureUtility;
            this.segmentCost = segmentCost;
            this.segmentStart = segmentStart;
            this.segmentEnd = segmentEnd;
        }
    }
}
