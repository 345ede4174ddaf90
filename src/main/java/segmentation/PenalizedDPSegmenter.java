/*
 * Searches for a segmentation whose profit is high while its cost stays below a budget, by running
 * a dynamic-programming segmenter with a Lagrangian scorer weighted by a multiplier lambda.
 * estimateBestSegmentation runs this search separately for each span between the configured
 * bounds. It scales the budget by span length, keeps the best feasible result per span and
 * combines them. computeParetoCurve instead sweeps lambda over the whole text and records
 * profit/cost trade-off points. Both methods insert 0 and numWords into the stored bounds list, so
 * setters are meant to be called before either run.
 */
package segmentation;

import datamodels.segment.SupervisionMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PenalizedDPSegmenter {

    // Input
    private int numWords;
    /**
     * Total cost budget for all numWords words; each span gets a share proportional to its length.
     */
    private double maxCost;

    private int maxSegmentLen;
    private int minSegmentLen;

    /**
     * Holds one lambda iteration; ordering by profit lets the Pareto list stay sorted by profit.
     */
    public static class IterationStatistic implements Comparable<IterationStatistic> {
        public double profit;
        public double cost;
        public double lambda;

        /**
         * Filled only by computeParetoCurve, with the number of words in TYPING mode; null
         * otherwise.
         */
        public Integer numTranscribedWords = null;

        public IterationStatistic(double profit, double cost, double lambda) {
            this.profit = profit;
            this.cost = cost;
            this.lambda = lambda;
        }

        @Override
        public int compareTo(IterationStatistic o) {
            return new Double(this.profit).compareTo(o.profit);
        }
    }

    /**
     * A profit x and cost y reached at one lambda, ordered by lambda so that neighbours in a
     * sorted list are adjacent multipliers.
     */
    private static class LambdaPointPair implements Comparable<LambdaPointPair> {
        private final double lambda;

        private final double x, y;

        public LambdaPointPair(double lambda, double x, double y) {
            this.lambda = lambda;
            this.x = x;
            this.y = y;
        }

        @Override
        public int compareTo(LambdaPointPair o) {
            return new Double(this.lambda).compareTo(o.lambda);
        }

        @Override
        public String toString() {
            return lambda + ": " + x + "/" + y;
        }
    }

    /**
     * computeParetoCurve polls this once per iteration; when it reports an interruption, the flag
     * is reset to false and the points gathered so far are returned.
     */
    public interface ParetoCurveInterruptor {
        public boolean paretoCurveComputationInterrupted();
        public void interruptParetoCurveComputation(boolean val);
    }

    /**
     * Consecutive values delimit spans that are segmented independently. Both run methods add 0
     * and numWords when missing, and the additions stay in the list for later calls.
     */
    private List<Integer> segmentIndividuallyAtBounds =
            new LinkedList<Integer>();
    /**
     * Convergence holds when the best feasible profit reaches at least 1 - bound of the smallest
     * infeasible profit, that is 0.99 with the default.
     */
    private double optimizationBound = 0.01;
    /**
     * When null, initLambda falls back to -0.01.
     */
    private Double initialLambda = null;
    /**
     * Factor by which lambda is multiplied or divided until both a feasible and an infeasible
     * lambda have been seen.
     */
    private double expectedDeviationFromInitialLambda = 10.0;

    private List<Integer> forcedSegmentBounds = Collections.emptyList();

    public PenalizedDPSegmenter(int numWords, double maxCost,
            int maxSegmentLen, int minSegmentLen) {
        this.numWords = numWords;
        this.maxCost = maxCost;
        this.maxSegmentLen = maxSegmentLen;
        this.minSegmentLen = minSegmentLen;
    }

    private void print(String s, boolean isVerbose) {
        if (isVerbose) {
            System.out.println(s);
        }
    }

    /**
     * For each span, iterates lambda until converged and keeps the highest-profit result whose
     * cost is strictly below the span's budget, then appends it to the combined result. Returns
     * null as soon as any span has no feasible result.
     */
    public SegmentationResult estimateBestSegmentation(
            List<SupervisionMode> orderedSupervisionModes,
            SegmentScoreTable segmentScoreTable, boolean verbose) {

        SegmentationResult combinedBestSegmentation = new SegmentationResult();
        long startTime = System.currentTimeMillis();

        // Make sure the bounds start at 0 and end at numWords
        if (segmentIndividuallyAtBounds.size() == 0 ||
                segmentIndividuallyAtBounds.get(0) != 0) {
            segmentIndividuallyAtBounds.add(0, 0);
        }
        if (segmentIndividuallyAtBounds.size() == 1 ||
                segmentIndividuallyAtBounds.get(segmentIndividuallyAtBounds.size() - 1) < numWords) {
            segmentIndividuallyAtBounds.add(numWords);
        }

        for (int segmentI = 0; segmentI < segmentIndividuallyAtBounds.size() - 1; segmentI++) {

            SegmentationResult bestSegmentation = null;

            int segNumWords = segmentIndividuallyAtBounds.get(segmentI + 1) -
                    segmentIndividuallyAtBounds.get(segmentI);
            // For example, maxCost 100 with numWords 20 gives a 5-word span a budget of 25.
            double segMaxCost = maxCost * segNumWords / this.numWords;

            List<IterationStatistic> iterationsList = new LinkedList<IterationStatistic>();

            // A new segmenter is built for each span, since it is sized to that span's word count.
            DynamicProgrammingUnimodalSegmenter segmenter =
                    new DynamicProgrammingUnimodalSegmenter(maxSegmentLen,
                            segNumWords, orderedSupervisionModes, 0.00001, minSegmentLen);
            double lambda = initLambda();

            // The scorer is reused across iterations; only its multiplier changes at the end of
            // each loop.
            LagrangianSegmentScorer lagrangianSegmentScorer =
                    new LagrangianSegmentScorer(segmentScoreTable, lambda);

            while (!converged(iterationsList, segMaxCost)) {
                List<PositionAndMode> segments = segmenter.computeSegmentation(
                        segmentIndividuallyAtBounds.get(segmentI), segNumWords, orderedSupervisionModes,
                        lagrangianSegmentScorer, forcedSegmentBounds);

                float curTimeSec = (System.currentTimeMillis() - startTime) / 1000f;

                SegmentationResult segmentationResult = lagrangianSegmentScorer.evaluateSegmentation(
                        segments, segNumWords, lambda, curTimeSec);

                print("it." + iterationsList.size() + ", lambda:" + lambda +
                        ", segmentation profit: " + segmentationResult.profit +
                        ", cost: " + segmentationResult.cost + ", feasible: " +
                        (segmentationResult.cost < segMaxCost), verbose);

                // Every iteration is recorded, feasible or not, because updateLambda and converged
                // derive their brackets from the full history.
                iterationsList.add(new IterationStatistic(
                        segmentationResult.profit, segmentationResult.cost, lambda
                ));

                // A cost equal to the budget counts as infeasible, the same strict test used by
                // updateLambda and converged.
                if (segmentationResult.cost < segMaxCost) {
                    if (bestSegmentation == null || bestSegmentation.profit < segmentationResult.profit) {
                        bestSegmentation = segmentationResult;
                    }
                }

                lambda = updateLambda(iterationsList, segMaxCost);
                lagrangianSegmentScorer.setLagrangianMultiplier(lambda);
            }

            // A single span without a feasible result discards the whole run, including spans
            // already solved.
            if (bestSegmentation == null) {
                return null;
            } else {
                combinedBestSegmentation.addSubSolution(bestSegmentation);
            }
        }

        return combinedBestSegmentation;
    }

    /**
     * Lambda stays negative: the setter rejects values >= 0, and the fallback is -0.01.
     */
    private double initLambda() {
        if (initialLambda == null) {
            return -0.01;
        } else {
            return initialLambda;
        }
    }

    /**
     * Until both a feasible and an infeasible lambda exist, this multiplies the smallest lambda
     * seen or divides the largest by the deviation factor. After that it bisects between the
     * largest feasible lambda and the smallest infeasible one.
     */
    private double updateLambda(List<IterationStatistic> iterationsList, double maxCost) {
        if (iterationsList.size() == 0) {
            return initLambda();
        }

        Double largestFeasibleLambda = null, smallestInfeasibleLambda = null;
        Double largestLambda = null, smallestLambda = null;
        for (IterationStatistic stat : iterationsList) {
            if (largestLambda == null ||
                    largestLambda < stat.lambda) {
                largestLambda = stat.lambda;
            }
            if (smallestLambda == null ||
                    smallestLambda > stat.lambda) {
                smallestLambda = stat.lambda;
            }

            if (stat.cost < maxCost) {
                if (largestFeasibleLambda == null
                        || largestFeasibleLambda < stat.lambda) {
                    largestFeasibleLambda = stat.lambda;
                }
            } else {
                if (smallestInfeasibleLambda == null
                        || smallestInfeasibleLambda > stat.lambda) {
                    smallestInfeasibleLambda = stat.lambda;
                }
            }
        }

        // With factor 10 and start -0.01: an infeasible first run gives -0.1 next, and a feasible
        // one gives -0.001. Once -0.1 is feasible and -0.01 infeasible, the next lambda is -0.055.
        if (largestFeasibleLambda == null) {
            return (double)smallestLambda * expectedDeviationFromInitialLambda;
        } else if (smallestInfeasibleLambda == null) {
            return (double)largestLambda / expectedDeviationFromInitialLambda;
        } else {
            return (largestFeasibleLambda + smallestInfeasibleLambda) / 2;
        }
    }

    // Stops after 40 iterations without feasible improvement, or once the best feasible
    // and smallest infeasible profit lie within the optimization bound
    private boolean converged(List<IterationStatistic> iterationsList, double segMaxCost) {
        Double largestFeasibleProfit = null, smallestInfeasibleProfit = null;
        Double largestProfit = null, smallestProfit = null;
        int lastImprovementIter = -1;
        for (int i = 0; i < iterationsList.size(); i++) {
            IterationStatistic stat = iterationsList.get(i);
            if (largestProfit == null ||
                    largestProfit < stat.profit) {
                largestProfit = stat.profit;
            }
            if (smallestProfit == null ||
                    smallestProfit > stat.profit) {
                smallestProfit = stat.profit;
            }

            // Compares against the budget of the part being segmented.
            if (stat.cost < segMaxCost) {
                if (largestFeasibleProfit == null
                        || largestFeasibleProfit < stat.profit) {
                    largestFeasibleProfit = stat.profit;
                    lastImprovementIter = i;
                }
            } else {
                if (smallestInfeasibleProfit == null
                        || smallestInfeasibleProfit > stat.profit) {
                    smallestInfeasibleProfit = stat.profit;
                }
            }
        }

        // With no feasible result, lastImprovementIter stays -1, so the first test holds once 40
        // iterations are recorded; after an improvement at index i, it holds at i + 41 entries.
        // Feasible profit 99 against infeasible profit 100 gives 0.99, which meets the default
        // threshold.
        if (lastImprovementIter < iterationsList.size() - 40
                || (
                    largestFeasibleProfit != null
                    && smallestInfeasibleProfit != null
                    && Math.abs(largestFeasibleProfit / smallestInfeasibleProfit) >= 1 - optimizationBound
               )
           ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the bounds with a mutable copy, since the run methods insert into it. Neighbouring
     * values are used as span start and end, so the values need to ascend.
     */
    public void segmentIndividuallyAtBounds(Integer[] segmentIndividuallyAtBounds) {
        this.segmentIndividuallyAtBounds = new LinkedList<Integer>(
                Arrays.asList(segmentIndividuallyAtBounds));
    }

    /**
     * Must lie strictly between 0 and 1, so the threshold 1 - bound stays between 0 and 1.
     */
    public void setOptimizationBound(double optimizationBound) {
        if (optimizationBound <= 0.0 || optimizationBound >= 1.0) {
            throw new IllegalArgumentException();
        }
        this.optimizationBound = optimizationBound;
    }

    public void setInitialLambda(double initialLambda) {
        if (initialLambda >= 0.0) {
            throw new IllegalArgumentException();
        }
        this.initialLambda = initialLambda;
    }

    /**
     * Must exceed 1; a factor of 1 or less would not move lambda outward while the search looks
     * for a bracketing pair.
     */
    public void setExpectedDeviationFromInitialLambda(double value) {
        if (value <= 1) {
            throw new IllegalArgumentException();
        }
        this.expectedDeviationFromInitialLambda = value;
    }

    /**
     * Arrays.asList gives a fixed-size view of the array, which is passed unchanged to every DP
     * call.
     */
    public void forceSegmentBounds(Integer[] forcedSegmentBounds) {
        this.forcedSegmentBounds = Arrays.asList(forcedSegmentBounds);
    }

    /**
     * Sweeps lambda in three phases. First it moves lambda away from zero tenfold until profit or
     * cost falls to near zero, which sets minLambda. Next it moves toward zero from the start
     * value until results stop rising, which sets maxLambda. Last, it repeatedly bisects the
     * adjacent lambda pair whose (profit, cost) points lie farthest apart. Returns every iteration
     * sorted by profit.
     */
    public List<IterationStatistic> computeParetoCurve(ParetoCurveInterruptor interrupter,
            List<SupervisionMode> orderedSupervisionModes,
            SegmentScoreTable scoreTable, boolean verbose) {
        // STATS
        long startTime = System.currentTimeMillis();

        // Make sure the bounds start at 0 and end at numWords
        if (segmentIndividuallyAtBounds.size() == 0 ||
                segmentIndividuallyAtBounds.get(0) != 0) {
            segmentIndividuallyAtBounds.add(0, 0);
        }
        if (segmentIndividuallyAtBounds.size() == 1 ||
                segmentIndividuallyAtBounds.get(segmentIndividuallyAtBounds.size() - 1) < numWords) {
            segmentIndividuallyAtBounds.add(numWords);
        }

        // Only the single span [0, numWords] is supported; any interior bound makes the list
        // longer than two.
        if (segmentIndividuallyAtBounds.size() != 2) {
            throw new IllegalArgumentException("Pareto curve computation is not supported" +
                    " for individual segment bounds");
        }
        int segNumWords = segmentIndividuallyAtBounds.get(1) -
                segmentIndividuallyAtBounds.get(0);

        // Kept sorted by profit
        List<IterationStatistic> iterationsList = new ArrayList<IterationStatistic>() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean add(IterationStatistic mt) {
                int index = Collections.binarySearch(this, mt);
                if (index < 0) index = ~index;
                super.add(index, mt);
                return true;
            }
        };

        DynamicProgrammingUnimodalSegmenter segmenter =
                new DynamicProgrammingUnimodalSegmenter(maxSegmentLen,
                        segNumWords, orderedSupervisionModes, 0.00001, minSegmentLen);

        Double minLambda = null, maxLambda = null;
        double lambda = initLambda();

        LagrangianSegmentScorer lagrangianSegmentScorer =
                new LagrangianSegmentScorer(scoreTable, lambda);

        Double prevProfit = null, prevCost = null;
        // Fixed at 10 here, independent of expectedDeviationFromInitialLambda.
        double lambdaMultiplier = 10.0;
        // Kept sorted by lambda
        List<LambdaPointPair> lambdaNormList = new ArrayList<LambdaPointPair>() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean add(LambdaPointPair mt) {
                int index = Collections.binarySearch(this, mt);
                if (index < 0) index = ~index;
                super.add(index, mt);
                return true;
            }
        };
        // For example, a profit of 99.95 against a maximum of 100 gives 0.9995, above this
        // threshold, so the point counts as near-optimal.
        double optimalityThreshold = 0.999;
        boolean hasBeenTrimmed = false;
        while (true) {
            if (interrupter != null && interrupter.paretoCurveComputationInterrupted()) {
                interrupter.interruptParetoCurveComputation(false);
                return iterationsList;
            }

            List<PositionAndMode> segments = segmenter.computeSegmentation(
                    segmentIndividuallyAtBounds.get(0), segNumWords, orderedSupervisionModes,
                    lagrangianSegmentScorer, forcedSegmentBounds);

            float curTimeSec = (System.currentTimeMillis() - startTime) / 1000f;

            SegmentationResult segmentationResult = lagrangianSegmentScorer.evaluateSegmentation(
                    segments, segNumWords, lambda, curTimeSec);

            IterationStatistic it = new IterationStatistic(
                    segmentationResult.profit, segmentationResult.cost, lambda
            );
            it.numTranscribedWords = segmentationResult.getNumWordsWithSupervisionMode(
                    SupervisionMode.TYPING, numWords);
            iterationsList.add(it);

            lambdaNormList.add(new LambdaPointPair(
                    lambda,
                    segmentationResult.profit,
                    segmentationResult.cost));

            // Profit or cost at or below 0.1 marks the outer limit: lambda returns to the start
            // value, and the previous result is cleared so the next phase cannot compare against
            // this run.
            if (segmentationResult.profit <= 0.1 ||
                    segmentationResult.cost <= 0.1) {
                minLambda = lambda;
                lambda = initLambda();

                prevProfit = prevCost = null;
            } else if (minLambda != null &&
                       maxLambda == null &&
                       !(prevProfit == null) &&
                       ((segmentationResult.profit - prevProfit <= 0.1 &&
                       segmentationResult.cost - prevCost <= 0.1) ||
                       lambdaNormList.size() > 35)) {
                // Phase two ends when profit and cost each rose by at most 0.1 since the last run,
                // or once more than 35 points exist.
                maxLambda = lambda;
            }

            // lambdaNormList is rebuilt from the trimmed iterations, so this count restarts from
            // the points that remain.
            if (maxLambda != null && lambdaNormList.size() > 70) {
                break;
            }

            if (minLambda == null) {
                // Lambda is negative, so multiplying by 10 moves it away from zero and dividing
                // moves it toward zero.
                lambda *= lambdaMultiplier;
            } else if (maxLambda == null) {
                lambda /= lambdaMultiplier;
            } else {
                if (!hasBeenTrimmed) {
                    // Drop the near-optimal tail before refining between points
                    if (iterationsList.size() > 1) {
                        double maxProfit = iterationsList.get(iterationsList.size() - 1).profit;
                        // The list is sorted by profit, so the last element has the largest;
                        // points within 0.1% of it are removed from the end while the one before
                        // is near-optimal too, so that one near-optimal point and at least two
                        // points stay.
                        while (iterationsList.size() > 2 && iterationsList.get(iterationsList.size() - 2).profit / maxProfit > optimalityThreshold) {
                                iterationsList.remove(iterationsList.size() - 1);
                        }
                    }

                    // Rebuilding from the trimmed iterations keeps removed points from being
                    // chosen for bisection.
                    lambdaNormList.clear();
                    for (IterationStatistic it2 : iterationsList) {
                        lambdaNormList.add(new LambdaPointPair(
                                it2.lambda, it2.profit, it2.cost));
                    }
                    hasBeenTrimmed = true;
                }

                lambda = chooseMaxDistanceLambda(lambdaNormList);
            }

            lagrangianSegmentScorer.setLagrangianMultiplier(lambda);

            prevCost = segmentationResult.cost;
            prevProfit = segmentationResult.profit;
        }

        return iterationsList;
    }

    /**
     * Returns the mean lambda of the adjacent pair whose (profit, cost) points are farthest apart.
     * For example, points (10, 5) and (13, 9) at lambdas -0.1 and -0.01 lie 5 apart and give
     * -0.055.
     */
    private double chooseMaxDistanceLambda(
            List<LambdaPointPair> lambdaPointList) {
        if (lambdaPointList.size() < 2) {
            throw new IllegalArgumentException();
        }

        // Double.MIN_VALUE is the smallest positive double, so a pair is chosen only at a positive
        // distance; ties keep the earlier pair.
        double maxDist = Double.MIN_VALUE;
        int maxIndex = -1;
        for (int i = 0; i < lambdaPointList.size() - 1; i++) {
            double dist = l2norm(lambdaPointList.get(i).x - lambdaPointList.get(i + 1).x,
                    lambdaPointList.get(i).y - lambdaPointList.get(i + 1).y);
            if (dist > maxDist) {
                maxDist = dist;
                maxIndex = i;
            }
        }

        return (lambdaPointList.get(maxIndex).lambda +
                lambdaPointList.get(maxIndex + 1).lambda) / 2.0;
    }

    private double l2norm(double v1, double v2) {
        return Math.sqrt(Math.pow(v1, 2) + Math.pow(v2, 2));
    }

}
