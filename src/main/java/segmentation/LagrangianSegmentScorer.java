package segmentation;

import datamodels.segment.SupervisionMode;
import segmentation.SegmentScoreTable.Criterion;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates Lagrangian cuts that allow for a cost in addition to profit
 * constraints. The score table must have exactly two criteria, one of them UTILITY.
 * Optionally, one can apply the softmax function to costs once they exceed a specified maximum
 *
 */
public class LagrangianSegmentScorer implements UniCriterionScorer {
	private SegmentScoreTable baseSegmentScoreTable;
	private NormalizedSegmentScoreTable normalizedSegmentScoreTable;
	private double lagrangianMultiplier;
	private double localMaxCost;
	private int localRangeStart;
	private int localRangeEnd;
	private boolean normalizeScores;
	private boolean useSoftmax = false;
	
	
	private boolean ignoreMaxCost = false; //when set, the full cost is penalized instead of the excess over the maximum
	
	
	public LagrangianSegmentScorer(SegmentScoreTable baseSegmentScoreTable, double lagrangianMultiplier) {
		this(baseSegmentScoreTable, lagrangianMultiplier, 0, 0, 1, false);
		// Set after delegation because the delegated constructor never touches this flag; the zero
		// max cost and unit range are then unused in scoring.
		this.ignoreMaxCost = true;
		
	}
	
	/**
	 * 
	 * @param localRangeStart the start of the range (inclusive) of a subset of contiguous indices for which localMaxCost associated
	 * @param localRangeEnd the end of the range (exclusive) of a subset of contiguous indices for which localMaxCost associated
	 */
	public LagrangianSegmentScorer(SegmentScoreTable baseSegmentScoreTable, double lagrangianMultiplier, 
			double localMaxCost, int localRangeStart, int localRangeEnd) {
		this(baseSegmentScoreTable,lagrangianMultiplier, localMaxCost, localRangeStart, localRangeEnd, false);
	}
	
	/**
	 * 
	 * @param localRangeStart the start of the range (inclusive) of a subset of contiguous indices for which localMaxCost associated
	 * @param localRangeEnd the end of the range (exclusive) of a subset of contiguous indices for which localMaxCost associated
	 * @param normalizeScores parameter controlling whether the scores should be normalized
	 */
	public LagrangianSegmentScorer(SegmentScoreTable baseSegmentScoreTable, double lagrangianMultiplier, 
			double localMaxCost, int localRangeStart, int localRangeEnd, boolean normalizeScores){
		Set<Criterion> criteriaSet = new HashSet<Criterion>();
		for(Criterion c : baseSegmentScoreTable.getCriteria()){
			criteriaSet.add(c);
		}
		// Only the size and the presence of UTILITY are checked; scoring also reads COST, so the
		// second criterion is expected to be COST.
		if(baseSegmentScoreTable.getCriteria().length == 2
				&& criteriaSet.contains(Criterion.UTILITY)){
			this.normalizeScores = normalizeScores;
			if(normalizeScores){
				// The normalized table is built only here, so enabling normalization later is
				// impossible and the normalized methods require normalizeScores to have been true
				// at construction.
				this.normalizedSegmentScoreTable = new NormalizedSegmentScoreTable(baseSegmentScoreTable);
			}
			this.baseSegmentScoreTable = baseSegmentScoreTable;
			this.lagrangianMultiplier = lagrangianMultiplier;
			this.localMaxCost = localMaxCost;
			this.localRangeStart = localRangeStart;
			this.localRangeEnd = localRangeEnd;
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	public double getLagrangianMultiplier() {
		return lagrangianMultiplier;
	}

	public void setLagrangianMultiplier(double lagrangianMultiplier) {
		this.lagrangianMultiplier = lagrangianMultiplier;
	}

	public double getLocalMaxCost() {
		return localMaxCost;
	}

	public void setLocalMaxCost(double maxCost) {
		this.localMaxCost = maxCost;
	}

	public void setRangeForLocalCostDistribution(int start, int end){
		this.localRangeStart = start;
		this.localRangeEnd = end;
	}
	
	/**
	 * Dispatch follows the constructor's normalizeScores choice, which fixes which table supplies
	 * both profit and cost.
	 */
	public double getLagrangianSegmentScore(int segmentStart, int segmentEnd, SupervisionMode supervisionMode){
		if(normalizeScores){
			return getNormalizedLagrangianSegmentScore(segmentStart, segmentEnd, supervisionMode);
		} else {
			return getUnnormalizedLagrangianSegmentScore(segmentStart, segmentEnd, supervisionMode);
		}
	}
	/**
	 * Computes the Lagrangian of a segment using the normalized score table.
	 */
	public double getNormalizedLagrangianSegmentScore(int segmentStart, int segmentEnd, SupervisionMode supervisionMode){
		
		double profit = this.normalizedSegmentScoreTable.getSegmentScore(segmentStart, segmentEnd, supervisionMode, Criterion.UTILITY);
		double cost = this.normalizedSegmentScoreTable.getSegmentScore(segmentStart, segmentEnd, supervisionMode, Criterion.COST);
		double costPenalty;
		if(this.ignoreMaxCost){
			costPenalty = cost;
		} else {
			// The proportional cap is in raw units, so it is standardized with the cost mean and
			// std dev before being compared with the normalized cost. Only cost above the cap is
			// penalized, never below zero.
			costPenalty = Math.max(0, 
					cost-(localProportionalMaxCost(segmentStart, segmentEnd)-this.normalizedSegmentScoreTable.getMean(Criterion.COST))/this.normalizedSegmentScoreTable.getStdDev(Criterion.COST));
		}
		
		return computeLagrangian(profit, this.lagrangianMultiplier, costPenalty);
	}
	
	/**
	 * Returns the Lagrangian of a segment with the assumption of RAW score tables
	 */
	public double getUnnormalizedLagrangianSegmentScore(int segmentStart, int segmentEnd, SupervisionMode supervisionMode){
		
		double profit = this.baseSegmentScoreTable.getSegmentScore(segmentStart, segmentEnd, supervisionMode, Criterion.UTILITY);
		double cost = this.baseSegmentScoreTable.getSegmentScore(segmentStart, segmentEnd, supervisionMode, Criterion.COST);
		double costPenalty;
		if(this.ignoreMaxCost){
			// Full raw cost is penalized, ignoring the local cap.
			costPenalty = cost;
		} else {
			costPenalty = Math.max(0, 
					cost-localProportionalMaxCost(segmentStart, segmentEnd));
		}
		
		return computeLagrangian(profit, this.lagrangianMultiplier, costPenalty);
	}
	
	private double computeLagrangian(double profit, double lagrangianMultiplier, double costPenalty){
		if(this.useSoftmax){
			// Softmax variant scales the penalty by exp(p)/(e+exp(p)), which is exactly 1/2 at p =
			// 1 and tends to 1 as p grows, so small excesses are damped while large ones approach
			// the linear penalty.
			return profit + lagrangianMultiplier *
					(costPenalty*Math.exp(costPenalty)/(Math.E + Math.exp(costPenalty)));
		} else {
			// The penalty is added, so a negative multiplier is needed for cost to lower the
			// score.
			return profit + lagrangianMultiplier * costPenalty;
		}
	}
	
	public double localProportionalMaxCost(int fromIndex, int toIndex){
        // Cost cap is scaled by segment length relative to the local range, e.g. maxCost 10 over
        // range [0,20) gives a segment [4,9) a cap of 10*5/20 = 2.5. An empty range (end == start)
        // divides by zero.
        return this.localMaxCost * (toIndex-fromIndex)/(this.localRangeEnd-this.localRangeStart);   
    }
	
	/**
	 * Gets (non-normalized) cost of a segment
	 */
	public double getSegmentCost(int segmentStart, int segmentEnd, SupervisionMode supervisionMode){
		// Always reads the raw table, even when scores are normalized.
		return this.baseSegmentScoreTable.getSegmentScore(segmentStart, segmentEnd, supervisionMode, Criterion.COST);
	}
	
	public boolean isUsingSoftmax() {
		return useSoftmax;
	}

	public void setUseSoftmax(boolean useSoftmax) {
		this.useSoftmax = useSoftmax;
	}

	public boolean isIgnoringMaxCost() {
		return ignoreMaxCost;
	}

	public void setIgnoreMaxCost(boolean ignoreMaxCost) {
		this.ignoreMaxCost = ignoreMaxCost;
	}

	public SegmentationResult evaluateSegmentation(
			List<PositionAndMode> segments, int numWords,
			double lambda, double cpuTime) {
		double cost = 0;
		double profit = 0;
		for(int i = 0; i < segments.size(); i++){
			int startPos = segments.get(i).position;
			int endPos;
			// the last segment wraps around to the first segment's start
			if(i == segments.size()-1){
				// The last segment ends at numWords plus the first start, so indices past numWords
				// must be accepted by the score table as wrapping positions.
				endPos = numWords+segments.get(0).position;
			} else {
				endPos = segments.get(i+1).position;
			}
			SupervisionMode mode = segments.get(i).mode;
			// Totals use the same table the scorer scores with, so they are normalized values when
			// normalization is on.
			if(this.normalizeScores){
				profit += this.normalizedSegmentScoreTable.getSegmentScore(startPos, endPos, mode, Criterion.UTILITY);;
				cost += this.normalizedSegmentScoreTable.getSegmentScore(startPos, endPos, mode, Criterion.COST);
			} else {
				profit += this.baseSegmentScoreTable.getSegmentScore(startPos, endPos, mode, Criterion.UTILITY);;
				cost += this.baseSegmentScoreTable.getSegmentScore(startPos, endPos, mode, Criterion.COST);
			}
		}
		return new SegmentationResult(cost, profit, lambda, cpuTime, segments);
	}

	@Override
	public double getSegmentScore(int fromIndex, int toIndex, SupervisionMode mode) {
		return getLagrangianSegmentScore(fromIndex, toIndex, mode);
	}
}
