/*
 * Records the progress of a temperature-based mutation search and optionally prints it. Accepted
 * and rejected proposals both pass through updateMutation, which starts the timer, keeps a running
 * mean of acceptance probability and counts iterations. Accepted ones also update the best score,
 * its profit and the current state. updateTemperatureChange snapshots per-temperature statistics,
 * and finish stores the final segmentation and prints a summary.
 */
package cysavex;

import java.util.LinkedList;
import java.util.List;

import segmentation.MutatingSegmentation;

/**
 * not just for results. also contains all functionality that has to do with
 * "live" data.
 *
 */
public class RTEvolutionarySegmentationResults {
	private boolean verbose;

	private MutatingSegmentation bestResultingSegmentation;
	/**
	 * Gets one entry per temperature change, holding the running average over all proposals so
	 * far, not just that temperature's.
	 */
	List<Double> acceptenceRates = new LinkedList<Double>();
	
	List<Double> bestScores = new LinkedList<Double>();
	List<Double> curScores = new LinkedList<Double>();
	/**
	 * Stays null until the first accepted mutation, so the first acceptance always becomes the
	 * best.
	 */
	Double curBestScore = null;
	Double curBestProfit = null;
	int numSamplesDrawn = 0;
	int numNewBestFeasible = 0;
	int numNewBestInfeasible = 0;
	Long startTimeMs = null;
	double avgAcceptanceRate = 0;
	private CysaVexScorer segmentationScorer;
	int iterationInCurrentTemperature = 0;
	int temperatureIteration = 0;
	int globalNumAccepted = 0;
	private double currentScore;
	private MutatingSegmentation currentSegmentation;
	private int numIterationsPerTemperature;
	private int globalIteration = 0;
	
	public RTEvolutionarySegmentationResults(boolean verbose,
			CysaVexScorer segmentationScorer) {
		this.verbose = verbose;
		this.segmentationScorer = segmentationScorer;
	}
	
	public void updateAfterAcceptedMutation(MutatingSegmentation segmentation,
			double proposalScore, double acceptanceProb, double curTime) {
		updateMutation(segmentation, proposalScore, acceptanceProb);
		
		globalNumAccepted++;
		
		/**
		 * keep track of scores
		 */
		if (curBestScore == null || proposalScore > curBestScore) {
			// first or improved segmentation
			curBestScore = proposalScore;
			// Profit is evaluated only when a new best score appears, so curBestProfit always
			// belongs to the segmentation that produced curBestScore.
			curBestProfit = segmentationScorer.evaluateUtility(
					segmentation, curTime);
			numNewBestFeasible++;
		} else {
			// new segmentation has lower score than the old overall maximum
			if (curBestScore == null || proposalScore > curBestScore) {
				// proposal if feasible was the new best
				numNewBestInfeasible++;
			}
		}
		
		// Only acceptances move the current state; rejected proposals leave currentScore and
		// currentSegmentation unchanged.
		currentScore = proposalScore;
		currentSegmentation = segmentation;
	}
	
	public void updateAfterRejectedMutation(
			MutatingSegmentation segmentation, double proposalScore,
			double acceptanceProb) {
		updateMutation(segmentation, proposalScore, acceptanceProb);
	}

	private void updateMutation(MutatingSegmentation segmentation,
			double proposalScore, double acceptanceProb) {
		// The timer starts at the first recorded proposal, whether accepted or rejected.
		if (startTimeMs == null) {
			startTimeMs = System.currentTimeMillis();
		}
		
		// running average of the acceptance probability over all iterations
		avgAcceptanceRate = (double) avgAcceptanceRate *
				(double) globalIteration / (globalIteration + 1) +
				(double) (acceptanceProb) / (globalIteration + 1);
		
		// The average above uses globalIteration as the count before this proposal, so it must be
		// incremented afterwards; probabilities 1.0, 0.5, 0.0 give averages 1.0, 0.75, 0.5.
		numSamplesDrawn++;
		globalIteration++;
		
        // Prints every 500 proposals; the printed "iteration" is the temperature step count, not
        // globalIteration.
        if (verbose && globalIteration % 500 == 0) {
        	System.out.println("iteration:" + temperatureIteration);
        	System.out.println("score:" + currentScore);
        	System.out.println("best score:" + curBestScore);
        	System.out.println("best profit:" + curBestProfit);
        	System.out.println("current segmentation:" + currentSegmentation);
        	System.out.println("-------------");
        }
        
		iterationInCurrentTemperature++;
	}
	
	public void updateTemperatureChange(double oldTemperature, double newTemperature) {
		// this temp is over
		acceptenceRates.add(avgAcceptanceRate);
		
		// Keeps only the proposal count of the most recently finished temperature, which finish
		// prints.
		numIterationsPerTemperature = this.iterationInCurrentTemperature;
		iterationInCurrentTemperature = 0;
		temperatureIteration++;
		
        // curBestScore is still null here if no mutation has been accepted yet, and then null is
        // added to bestScores.
        curScores.add(currentScore);
        bestScores.add(curBestScore);
        
        if (verbose) {
        	System.out.println("iteration:" + temperatureIteration);
        	System.out.println("score:" + currentScore);
        	System.out.println("best score:" + curBestScore);
        	System.out.println("best profit:" + curBestProfit);
        	System.out.println("temperature:" + oldTemperature);
        	System.out.println("current segmentation:" + currentSegmentation);
        	System.out.println("-------------");
        }
	}

	public void finish(MutatingSegmentation bestSegmentation) {
		bestResultingSegmentation = bestSegmentation;
		
        if (verbose) {
        	System.out.println("intermediate scores: " + curScores);
        	System.out.println("intermediate best scores: " + bestScores);
        	System.out.println("acceptance rates per temperature: " + acceptenceRates);
        	System.out.println("converged after # temperature iterations: " + iterationInCurrentTemperature);
        	// startTimeMs is set only by the update methods, so with verbose on, at least one
        	// proposal must be recorded before finish.
        	System.out.println("time needed [s]: " + (float) (System.currentTimeMillis() - startTimeMs) / 1000.0);
        	System.out.println("# trials per temperature: " + numIterationsPerTemperature);
	    	System.out.println("-----");
        	System.out.println("num samples: " + numSamplesDrawn);
        	System.out.println("num new best, feasible: " + numNewBestFeasible);
        	System.out.println("num new best, infeasible: " + numNewBestInfeasible);
        }
	}

	/**
	 * @return the best segmentation passed to finish
	 */
	public MutatingSegmentation getBestResultingSegmentation() {
		// Null until finish has been called.
		return bestResultingSegmentation;
	}

	/**
	 * @return avg acceptance rate over all iterations
	 */
	public double getAcceptanceRate() {
		// Averaged over every accepted and rejected proposal.
		return avgAcceptanceRate;
	}
}
