/*
 * Finds a segmentation of a word sequence by a best-first search over partial SegmentPaths kept in
 * a priority queue. Each path taken from the queue is extended by every segment that starts at or
 * after its end. The extensions accumulate utility and cost from the RTSegmentScorer and are
 * ranked by a priority score of accumulated utility plus the heuristic's estimate for the
 * remaining words. The search returns the first queue head for which reachesTarget holds, or null
 * if the queue runs empty.
 */
package cysavex;

import java.util.PriorityQueue;

public class AStarRTSegmenter implements RTSegmenter {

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
    public AStarRTSegmenter(FutureUtilityHeuristic futureUtilityHeuristic,
                            RTSegmentScorer rtSegmentScorer) {
        this.futureUtilityHeuristic = futureUtilityHeuristic;
        this.rtSegmentScorer = rtSegmentScorer;
    }

    /**
     * Will use MaxPossibleFutureUtilityHeuristic and given rtSegmentScorer.
     *
     * @param rtSegmentScorer
     */
    public AStarRTSegmenter(RTSegmentScorer rtSegmentScorer) {
        this.rtSegmentScorer = rtSegmentScorer;
    }

    @Override
    public SegmentPath findSegmentation(RTData data, double curTime) {
        int numWords = data.getWordUtilities().size();
        PriorityQueue<SegmentPath> openQueue = new PriorityQueue<>();
        openQueue.add(SegmentPath.EMPTY_PATH);
        while (!openQueue.isEmpty()) {
            // The head is tested before it is expanded, so a finished path is returned only once
            // it ranks first in the queue.
            if (openQueue.peek().reachesTarget(data.getWordUtilities(), this.rtSegmentScorer, data.getWordTimeLimits(), curTime, numWords)) {
                return openQueue.poll();
            }
            SegmentPath current = openQueue.poll();
            // generate neighbors
            for (int segmentStart = current.endIndex(); segmentStart < numWords; segmentStart++) {
                // segmentEnd is exclusive and may equal numWords; with 3 words and a current end
                // of 1, the neighbours are [1,2), [1,3) and [2,3).
                for (int segmentEnd = segmentStart + 1; segmentEnd < numWords + 1; segmentEnd++) {
                    SegmentPath neighborPath = current.extendBySegment(segmentStart, segmentEnd);
                    // Both scorer calls are evaluated at curTime plus the cost so far, which is
                    // the moment the new segment would begin.
                    neighborPath.setUtility(current.getUtility() +
                            this.rtSegmentScorer.computeSegmentUtility(segmentStart, segmentEnd, data, curTime + current.getCost()));
                    neighborPath.setCost(current.getCost() +
                            this.rtSegmentScorer.computeSegmentCost(segmentStart, segmentEnd, data, curTime + current.getCost()));
                    // The heuristic starts from the same time as the scorer, before the new
                    // segment's cost is added, and from the new path's end index.
                    neighborPath.setPriorityScore(neighborPath.getUtility() +
                            this.futureUtilityHeuristic.compute(curTime + current.getCost(),
                                    neighborPath.endIndex(),
                                    data.getWordUtilities(),
                                    data.getWordTimeLimits(),
                                    data.getWordTimeObservable()));
                    openQueue.add(neighborPath);
                }
            }
        }

        // Reached only when no queued path satisfies reachesTarget.
        return null;
    }
}
