package segmentation;

import datamodels.segment.SupervisionMode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.mahout.math.random.Multinomial;

/**
 * Generate samples of segmentation paths from a segmentation problem with
 * Lagrangian segmentation.
 *
 */
public class DynamicProgrammingSegmentationSampler {
    /** The maximum segment length. */
    private int maxSegLen;

    /** Whether or not to re-adjust weights */
    private boolean doReadjustWeightsDuringBackwardSampling = false;

    /** Allocated space for the forwardFilter result */
    private Double[] forwardLogProbsAlloc;

    /**
     * Instantiate a new sampler.
     *
     * @param maxSegLen The maximum allowed width of a segment.
     *
     * @param maxNumWords The maximum number of words that the allocated space
     * must contain.
     */
    public DynamicProgrammingSegmentationSampler(int maxSegLen,
                                                 int maxNumWords) {
        this.maxSegLen = maxSegLen;
        // The buffer is reused across calls, so numWords must never exceed maxNumWords, and
        // forwardFilter must finish before the next call overwrites its result.
        forwardLogProbsAlloc = new Double[maxNumWords + 1];
    }

    /**
     * Get a set of boundaries sampled from the posterior defined by the segment
     * scoring table.
     *
     * @param fromIndex The start index (inclusive).
     *
     * @param numWords The number of words to segment, starting at fromIndex.
     *
     * @param temperature The "temperature". When temperature == 1.0, this is 
     *   the normal posterior. As temperature goes to 0. the distribution
     *   concentrates on the MAP, and when temperature > 1 it diffuses more.
     *
     * @return The sampled segments, in order, each given by its start
     *   position and its {@link SupervisionMode}.
     */
    public List<PositionAndMode> sampleSegmentation(int fromIndex, int numWords, 
            List<SupervisionMode> orderedSupervisionModes,
            LagrangianSegmentScorer lagrangianSegmentScoreTable, 
            double temperature) {
        
        // Set up the range of indices for local max cost
        lagrangianSegmentScoreTable.setRangeForLocalCostDistribution(fromIndex, fromIndex + numWords);
        // Compute the forward filter log probabilities from the score table
        Double[] forwardLogProbs = forwardFilter(fromIndex, maxSegLen, numWords,
                orderedSupervisionModes, lagrangianSegmentScoreTable, temperature);
        // Sample from the distribution and return the result
        return backwardSample(fromIndex, numWords, forwardLogProbs, orderedSupervisionModes, lagrangianSegmentScoreTable, temperature);
    }

    /**
     * Whether to re-adjust weights during backward sampling.
     */
    public boolean isReAdjustingWeightsDuringBackwardSampling() {
        return this.doReadjustWeightsDuringBackwardSampling;
    }

    /**
     * Set whether to re-adjust weights during backward sampling.
     */
    public void setReadjustWeightsDuringBackwardSampling(boolean doReadjustWeightsDuringBackwardSampling) {
        this.doReadjustWeightsDuringBackwardSampling = doReadjustWeightsDuringBackwardSampling;
    }
    
    // ************************************************************

    /**
     * Sample a list of segments.
     *
     * @param fromIndex The start index (inclusive).
     *
     * @param forwardLogProbs The log forward filter probabilities, kept in
     * log space to avoid numerical instability.
     *
     * @return The sampled segments, in order, each given by its start
     * position and its {@link SupervisionMode}.
     *
     */
    protected List<PositionAndMode> backwardSample(
            int fromIndex,
            int numWords,
            Double[] forwardLogProbs, 
            List<SupervisionMode> orderedSupervisionModes,
            LagrangianSegmentScorer lagrangianSegmentScorer, 
            double temperature) {

        List<PositionAndMode> segments = new LinkedList<>();
        
        // Positions here are relative to fromIndex; sampling walks back from the last word to 0.
        int lastPos = numWords;
        while (lastPos > 0) {
            
            // sample the start position j and supervision mode m of the
            // segment ending at lastPos, with
            // Pr(j, m) \propto exp(alpha_j + score(j, lastPos, m) / temperature)
        
            Multinomial<PositionAndMode> multinomial 
                    = new Multinomial<PositionAndMode>();
        
            // Subtracting the largest exponent keeps the largest weight at exp(0) = 1, so the
            // weights do not all underflow to 0.
            double maxExponent = computeMaxExponent(fromIndex, forwardLogProbs, orderedSupervisionModes, 
                    lagrangianSegmentScorer, temperature, lastPos);
           
            // Only starts within maxSegLen of lastPos are candidates, matching the window used in
            // forwardFilter.
            for (int j = Math.max(0, lastPos - maxSegLen); j < lastPos; j++) {
                for (SupervisionMode mode : orderedSupervisionModes) {
                    double curProb = Math.exp(forwardLogProbs[j] + lagrangianSegmentScorer.getLagrangianSegmentScore(j + fromIndex, 
                                    lastPos + fromIndex, mode)/temperature-maxExponent);
                    multinomial.add(new PositionAndMode(j, mode), curProb);
                }
            }
            
            PositionAndMode posAndMode = multinomial.sample();
            
            // When enabled, the sampled segment's cost is taken off the remaining budget, and the
            // range is narrowed to the words not yet sampled, before the earlier segments are
            // drawn.
            if (doReadjustWeightsDuringBackwardSampling) {
                //overall cost - current segment cost
                lagrangianSegmentScorer.setLocalMaxCost(lagrangianSegmentScorer.getLocalMaxCost() 
                        - lagrangianSegmentScorer.getSegmentCost(posAndMode.position + fromIndex, lastPos + fromIndex, posAndMode.mode));
                lagrangianSegmentScorer.setRangeForLocalCostDistribution(fromIndex, fromIndex + posAndMode.position);
            }
            
            // Add the segment. But note that the segment position within lagrangianSegmentScorer and
            // the segment position in the segmentation path differ by "fromIndex".
            lastPos = posAndMode.position;
            // The position is shifted to absolute indexing only after lastPos has taken the
            // relative value.
            posAndMode.position += fromIndex;
            // Add at the front, so the segments list is ordered.
            segments.add(0, posAndMode);
        }
        
        return segments;
    }

    // ******************************************************************************************************
    
    /**
     * Derive the forward filter log probabilities. Entry i is the log of the
     * summed exponentiated scores of all segmentations of the first i words.
     *
     * @param fromIndex The start index (inclusive).
     *
     * @param maxSegLen The maximum allowed width of a segment.
     *
     * @param numWords The number of words to segment.
     *
     * @param supervisionModes The supervision modes to use.
     */
    protected Double[] forwardFilter(int fromIndex, int maxSegLen, int numWords,
            List<SupervisionMode> supervisionModes,
            LagrangianSegmentScorer lagrangianSegmentScoreTable,
            double temperature) {
        
        // All entries are cleared, because a shorter run must not reuse values left over from an
        // earlier one.
        for (int i = 0; i < forwardLogProbsAlloc.length; i++) {
            forwardLogProbsAlloc[i] = null;
        }
        forwardLogProbsAlloc[0] = 0.; // set initial prob to 1 (log prob 0)
        ArrayList<Double> exponents = new ArrayList<>();
        for (int i = 1; i < numWords + 1; i++) {
            exponents.clear();
            // Each end index i sums over every start within maxSegLen and every mode; for example,
            // with maxSegLen 2 and i = 5, the starts are 3 and 4.
            for (int j = Math.max(0, i - maxSegLen); j < i; j++) {
                for (SupervisionMode mode : supervisionModes) {
                    double score = lagrangianSegmentScoreTable.
                            getLagrangianSegmentScore(j + fromIndex, i + fromIndex, mode);
                    exponents.add(forwardLogProbsAlloc[j] + score/temperature); 
                }                
            } 
            // If there are no modes, exponents is empty and logScaleSumExp fails with
            // IndexOutOfBoundsException.
            forwardLogProbsAlloc[i] = logScaleSumExp(1.0, exponents);
        }
        return forwardLogProbsAlloc;
    }

    /**
     * Compute log(scale * sum(exp(exponents))) in a numerically stable way.
     *
     * @param exponents The values in log space to be summed.
     */
    protected static double logScaleSumExp(double scale, List<Double> exponents) {
        // The list must not be empty, since the running maximum starts from element 0.
        double maxExponent = exponents.get(0);
        for (int i = 1; i < exponents.size(); i++) {
            maxExponent = Math.max(maxExponent, exponents.get(i));
        }
        double expSum = 0.0;
        for (double exp : exponents) {
            expSum += Math.exp(exp - maxExponent);
        }
        // Shifting by the maximum gives the same result as the direct sum, without overflow; for
        // example, exponents {1000, 1000} give 1000 + log 2.
        return maxExponent + Math.log(scale * expSum);
    }
    
    /** 
     * Compute the largest exponent forwardLogProbs[j] + score(j, toIndex, mode) / temperature
     * over all candidate segments ending at toIndex, which is used to avoid an underflow
     * during multinomial sampling.
     */
    private double computeMaxExponent(int fromIndex, Double[] forwardLogProbs,
            List<SupervisionMode> orderedSupervisionModes,
            LagrangianSegmentScorer lagrangianSegmentScorer,
            double temperature,
            int toIndex) {
        
            // The starting value is the most negative finite double rather than negative infinity.
            double maxExponent = -Double.MAX_VALUE;
            for (int j = Math.max(0, toIndex - maxSegLen); j < toIndex; j++) {
                for (SupervisionMode mode : orderedSupervisionModes) {
                        maxExponent = Math.max(maxExponent, forwardLogProbs[j] 
                              + lagrangianSegmentScorer.getLagrangianSegmentScore(j + fromIndex, 
                                toIndex + fromIndex, mode)/temperature);
                }
            }
            return maxExponent;
    }
}
