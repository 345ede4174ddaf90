package segmentation;

/**
 * Scores a MutatingSegmentation against a SegmentScoreTable, using the UTILITY criterion for
 * profit and the COST criterion for the budget maxCost.
 */
public class SegmentationScorer {

    /**
     * A score table containing segment-level information.
     */
    private final SegmentScoreTable segmentScoreTable;

    /**
     * The maximum amount of cost allowed for this instance.
     */
    private final double maxCost;

    /**
     * Initialize the Scorer.
     *
     * @param segmentScoreTable The map containing segment-level information
     *                          about a ChainMdp.
     * @param maxWeight         The maximum amount of cost to allow.
     */
    public SegmentationScorer(SegmentScoreTable segmentScoreTable, double maxWeight) {
        this.segmentScoreTable = segmentScoreTable;
        this.maxCost = maxWeight;
    }

    /**
     * Compute the lagrangian cost function from the current segmentation using the
     * current lagrangian multiplier:
     * <p>
     * L(a, \lambda) = g(a) + \lambda * max(c(a) - maxCost, 0),
     *
     * @param segmentation A segmentation from the Optimizer.
     * @return The lagrangian cost function for the current segmentation.
     */
    public double evaluateLagrangianFunction(MutatingSegmentation segmentation) {
        double score = 0;

		/*
         * Calculate profit
		 */
        for (ModalSegment seg : segmentation.generateSegmentList()) {
            score += segmentScoreTable.getSegmentScore(seg.getStartIndex(), seg.getEndIndex(), seg.getSupervisionMode(), SegmentScoreTable.Criterion.UTILITY);
        }

		/*
         * Add in constraint.
		 */
        double constraintScore = -maxCost;
        for (ModalSegment seg : segmentation.generateSegmentList()) {
            constraintScore += segmentScoreTable.getSegmentScore(seg.getStartIndex(), seg.getEndIndex(),
                    seg.getSupervisionMode(), SegmentScoreTable.Criterion.COST);
        }
        // The penalty applies only when the budget is exceeded. With cost 12, maxCost 10 and
        // lambda 3, the term adds 6. At or under budget it adds nothing, whatever lambda is.
        if (constraintScore > 0) {
            constraintScore *= segmentation.getLagrangianMultiplier();
            score += constraintScore;
        }

        return score;
    }

    public double evaluateProfit(MutatingSegmentation segmentation) {
        double score = 0;
        for (ModalSegment seg : segmentation.generateSegmentList()) {
            score += segmentScoreTable.getSegmentScore(seg.getStartIndex(), seg.getEndIndex(), seg.getSupervisionMode(), SegmentScoreTable.Criterion.UTILITY);
        }
        return score;
    }

    /**
     * Compute the cost penalty giving rise to the lagrangian cost function:
     * max(total cost - maxCost, 0).
     *
     * @param segmentation A segmentation from the Optimizer.
     * @return The amount by which the total cost exceeds maxCost, or 0.
     */
    public double evaluateCostPenalty(MutatingSegmentation segmentation) {
        double costPenalty = -maxCost;
        for (ModalSegment seg : segmentation.generateSegmentList()) {
            costPenalty += segmentScoreTable.getSegmentScore(seg.getStartIndex(), seg.getEndIndex(), seg.getSupervisionMode(), SegmentScoreTable.Criterion.COST);
        }
        // A segmentation under budget yields 0, never a negative penalty.
        return Math.max(0d, costPenalty);
    }

    /**
     * Compute the cost of this segmentation over a particular range of the
     * instructional session, counting only segments lying fully inside it.
     *
     * @param segmentation A segmentation from the Optimizer.
     * @param fromIndex    The start of the sub-range under consideration.
     * @param toIndex      The end of the sub-range under consideration.
     * @return The cost of the segments within the range.
     */
    public double evaluateCost(MutatingSegmentation segmentation, int fromIndex, int toIndex) {
        double cost = 0d;
        for (ModalSegment seg : segmentation.generateSegmentList()) {
            // A segment crossing either bound is left out entirely, not counted in part.
            if (seg.getStartIndex() >= fromIndex && seg.getEndIndex() <= toIndex) {
                cost += segmentScoreTable.getSegmentScore(seg.getStartIndex(), seg.getEndIndex(), seg.getSupervisionMode(), SegmentScoreTable.Criterion.COST);
            }
        }
        return cost;
    }

    /**
     * Return true if the segmentation satisfies the constraint, i.e., its cost
     * does not exceed maxCost.
     *
     * @param segmentation A segmentation from the Optimizer.
     * @return Whether the cost penalty is negligible.
     */
    public boolean costConstraintSatisfied(MutatingSegmentation segmentation) {
        // The tolerance absorbs floating-point rounding in the summed costs, so an overshoot below
        // 1e-06 still counts as satisfied.
        if (evaluateCostPenalty(segmentation) < 1e-06) {
            return true;
        }
        return false;
    }

}
