/*
 * Collects statistics for a temperature-stepped mutation search. For each proposal the caller
 * calls either updateAfterAcceptedMutation or updateAfterRejectedMutation, calls
 * updateTemperatureChange at each temperature step, and calls finish once at the end. Both update
 * paths go through updateMutation, which keeps a running mean of acceptance probabilities and
 * counts iterations. Only accepted proposals move the current state, and only those that pass the
 * scorer's cost constraint can become the best score. In verbose mode, progress is printed every
 * 500 iterations and at every temperature change.
 */
package segmentation;

import java.util.LinkedList;
import java.util.List;

/**
 * Collects and logs statistics of an evolutionary segmentation run.
 *
 */
public class EvolutionarySegmentationResults {

	/**
	 * Holds one snapshot of the cumulative mean acceptance probability per temperature step, taken
	 * in updateTemperatureChange.
	 */
	List<Double> acceptenceRates = new LinkedList<>();
	List<Double> bestScores = new LinkedList<>();
	/**
	 * Holds the current and best scores at each temperature step; bestScores gets null until a
	 * feasible proposal has been accepted.
	 */
	List<Double> curScores = new LinkedList<>();
	Double curBestScore = null;
	Double curBestProfit = null;
	Double curBestCost = null;
	int numSamplesDrawn = 0;
	int numNewBestFeasible = 0;
	int numNewBestInfeasible = 0;

	Long startTimeMs = null;
	double avgAcceptanceRate = 0;

	private SegmentationScorer segmentationScorer;
	private boolean verbose;
	/**
	 * Counts proposals since the last temperature change; updateTemperatureChange copies it into
	 * numIterationsPerTemperature and resets it.
	 */
	int iterationInCurrentTemperature = 0;
	int temperatureIteration = 0;
	int globalNumAccepted = 0;
	private double currentScore;
	private Double maxCost = null;
	private MutatingSegmentation currentSegmentation;
	private int numIterationsPerTemperature;
	public int numFeasible;
	public double sumFeasibleScores;
	public double maxFeasibleScore;
	private int globalIteration = 0;
	private MutatingSegmentation bestResultingSegmentation;
	
	public EvolutionarySegmentationResults(boolean verbose, SegmentationScorer segmentationScorer, double maxCost) {
		this.verbose = verbose;
		this.segmentationScorer = segmentationScorer;	
		this.maxCost = maxCost;
	}
	
	public EvolutionarySegmentationResults(boolean verbose, SegmentationScorer segmentationScorer) {
		this.verbose = verbose;
		this.segmentationScorer = segmentationScorer;
		this.maxCost = null;
	}
	
	public double getFeasibleRatio() {
		// Gives the share of accepted proposals that were feasible; with no accepted proposals
		// this is 0.0/0.0, which is NaN.
		return (double) numFeasible / (double) globalNumAccepted;
	}

	public Double getMeanFeasibleScore() {
		if (numFeasible == 0) {
			return null;
		}
		return sumFeasibleScores / numFeasible;
	}

	public Double getBestFeasibleScore() {
		return this.curBestScore;
	}

	public Double getBestFeasibleCost() {
		return this.curBestCost;
	}

	public void updateAfterAcceptedMutation(MutatingSegmentation segmentation, double proposalScore, EvolutionarySegmenter.MutationType mutationType, double acceptanceProb) {
		// The shared statistics are updated first, so globalIteration counts this proposal
		// whatever the outcome below.
		updateMutation(segmentation, proposalScore, mutationType, acceptanceProb);
		this.globalNumAccepted++;

		// Track currently best result:
		if (this.segmentationScorer.costConstraintSatisfied(segmentation)) {
			numFeasible++;
			sumFeasibleScores += proposalScore;
			segmentationScorer.evaluateLagrangianFunction(segmentation);
		}
		// A new best needs a strictly higher score and a satisfied constraint, so ties keep the
		// earlier best. Its cost is taken over every token, from 0 to getNumTokens.
		if ((curBestScore == null || proposalScore > curBestScore) && this.segmentationScorer.costConstraintSatisfied(segmentation)) {
			curBestScore = proposalScore;
			this.curBestCost = this.segmentationScorer.evaluateCost(segmentation, 0, segmentation.getNumTokens());
			this.curBestProfit = this.segmentationScorer.evaluateProfit(segmentation);
			if (mutationType == EvolutionarySegmenter.MutationType.FEATURE_SUBSPACE) {
				numNewBestFeasible++;
			}
		} else if ((curBestScore == null || proposalScore > curBestScore) && mutationType == EvolutionarySegmenter.MutationType.FEATURE_SUBSPACE) {
			// new best but violates constraint
			numNewBestInfeasible++;
		}
		// Only accepted proposals become the current state; a rejection leaves the previous score
		// and segmentation in place.
		currentScore = proposalScore;
		currentSegmentation = segmentation;
	}

	public void updateAfterRejectedMutation(MutatingSegmentation segmentation, double proposalScore, EvolutionarySegmenter.MutationType mutationType,
			double acceptanceProb) {
		updateMutation(segmentation, proposalScore, mutationType, acceptanceProb);
	}

	private void updateMutation(MutatingSegmentation segmentation, double proposalScore, EvolutionarySegmenter.MutationType mutationType, double acceptanceProb) {
		// The clock starts lazily at the first proposal; finish uses it to report elapsed time.
		if (this.startTimeMs == null) {
			startTimeMs = System.currentTimeMillis();
		}
		// Running mean over all iterations, not reset per temperature: new = old·n/(n+1) +
		// p/(n+1). Example: old 0.5 after n = 2 and p = 1.0 gives 0.5·2/3 + 1/3 ≈ 0.667.
		this.avgAcceptanceRate = this.avgAcceptanceRate * ((double) this.globalIteration / ((double) this.globalIteration + 1))
				+ (acceptanceProb / ((double) this.globalIteration + 1));
		if (mutationType == EvolutionarySegmenter.MutationType.FEATURE_SUBSPACE) {
			// Counts FEATURE_SUBSPACE proposals whether they are accepted or rejected.
			numSamplesDrawn++;
		}
		this.globalIteration++;

		if (verbose) {
			// The label says iteration, but the value printed is the number of temperature steps,
			// not globalIteration.
			if (this.globalIteration % 500 == 0) {
				// statistics collector:
				System.out.println("iteration:" + this.temperatureIteration);
				System.out.println("score:" + currentScore);
				System.out.println("best score:" + curBestScore);
				System.out.println("best profit:" + this.curBestProfit);
				// maxCost is null only when the two-argument constructor was used.
				if (this.maxCost != null) {
					System.out.println("best cost:" + curBestCost + "/" + this.maxCost);
				} else {
					System.out.println("best cost:" + curBestCost);
				}
				System.out.println("current penalty:" + this.currentSegmentation.getLagrangianMultiplier());
				System.out.println("constraint satisfied: " + this.segmentationScorer.costConstraintSatisfied(this.currentSegmentation));
				System.out.println("current segmentation:" + this.currentSegmentation);
				System.out.println("-------------");
			}
		}
		this.iterationInCurrentTemperature++;
	}

	public void updateTemperatureChange(double oldTemperature, double newTemperature) {
		this.acceptenceRates.add(this.avgAcceptanceRate);
		// Stores the length of the temperature step just ended before the counter is reset for the
		// next one.
		this.numIterationsPerTemperature = this.iterationInCurrentTemperature;
		this.iterationInCurrentTemperature = 0;
		this.temperatureIteration++;
		this.curScores.add(currentScore);
		this.bestScores.add(curBestScore);

		if (verbose) {
			System.out.println("iteration:" + this.temperatureIteration);
			System.out.println("score:" + currentScore);
			System.out.println("best score:" + curBestScore);
			System.out.println("best profit:" + this.curBestProfit);
			// The cost limit is printed only once a feasible best, and so a cost, exists.
			if (this.curBestCost == null) {				
				System.out.println("best cost:" + curBestCost);
			} else {				
				System.out.println("best cost:" + curBestCost + "/" + this.maxCost);
			}
			System.out.println("temperature:" + oldTemperature);
			System.out.println("current penalty:" + this.currentSegmentation.getLagrangianMultiplier());
			System.out.println("constraint satisfied: " + this.segmentationScorer.costConstraintSatisfied(this.currentSegmentation));
			System.out.println("current segmentation:" + this.currentSegmentation);
			System.out.println("-------------");
		}
	}

	public void finish(MutatingSegmentation bestSegmentation) {
		this.bestResultingSegmentation = bestSegmentation;
		
		if (verbose) {
			System.out.println("intermediate scores: " + curScores);
			System.out.println("intermediate best scores: " + bestScores);
			System.out.println("acceptance rates per temperature: " + this.acceptenceRates);
			// This value is the number of proposals since the last temperature change, not a count
			// of temperature steps.
			System.out.println("converged after # temperature iterations: " + this.iterationInCurrentTemperature);
			System.out.println("constraint satisfied: " + this.segmentationScorer.costConstraintSatisfied(bestSegmentation));
			// Elapsed wall-clock seconds since the first proposal was recorded.
			System.out.println("time needed [s]: " + ((float) (System.currentTimeMillis() - this.startTimeMs) / 1000.0));
			System.out.println("# trials per temperature: " + this.numIterationsPerTemperature);
			
			System.out.println("-----");

			System.out.println("num samples: " + this.numSamplesDrawn);
			System.out.println("num new best, feasible: " + this.numNewBestFeasible);
			System.out.println("num new best, infeasible: " + this.numNewBestInfeasible);
		}
	}

	public MutatingSegmentation getBestResultingSegmentation() {
		return this.bestResultingSegmentation;
	}	
	
	public double getAcceptanceRate() {
		return this.avgAcceptanceRate;
	}
}
// EOF
