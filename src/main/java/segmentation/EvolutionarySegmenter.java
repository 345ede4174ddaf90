package segmentation;

import datamodels.segment.SupervisionMode;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.management.RuntimeErrorException;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.mahout.math.random.Multinomial;

/**
 * Optimizes a segmentation of a sequence, with unique mode assignments for each
 * segment. Uses a modified simulated annealing process.
 * 
 * Note, we assume that we already have individual segment scores, i.e. not
 * pairwise scores. This means that a segment's score does not depend on its
 * neighboring segments.
 */
public class EvolutionarySegmenter {

	public enum FeatureMutationType {
		INSERT, REMOVE, SHIFT, UPDATE, SAMPLE_SUB_SEGMENTATION, SAMPLE_SUB_SEGMENTATION_LOW_TEMP;

		public double mutationProbability(EvolutionarySegmenterConfiguration config) {
			if (config.mutationTypeProbs.containsKey(this))
				return config.mutationTypeProbs.get(this);
			else
				return 0.0;
		}

	}

	public enum MutationType {
		FEATURE_SUBSPACE, LAGRANGIAN_MULTIPLIER_SUBSPACE
	}

	protected static Random random = new Random();

	protected static List<EvolutionarySegmenter.FeatureMutationType> featureMutationTypesList = Arrays
			.asList(EvolutionarySegmenter.FeatureMutationType.values());

	private double lagrangianNeighborhoodSize;

	private int numWords;
	private double maxCost;
	private int maxSegmentLen;

	protected int dpMaxLen;

	private SegmentationScorer segmentationScorer;

	private double feasabilityRateExpAvg = 0.0;

	private EvolutionarySegmenterConfiguration config;

	/**
	 * Class constructor, with the required inputs that need to remain constant
	 * through learning processes.
	 * 
	 * @param numWords
	 *            number of words in the sequence
	 * @param maxCost
	 *            maximum total cost of a segmentation
	 * @param maxSegmentLen
	 *            maximum length of a single segment
	 */
	public EvolutionarySegmenter(int numWords, double maxCost, int maxSegmentLen) {
		this.numWords = numWords;
		this.maxCost = maxCost;
		this.maxSegmentLen = maxSegmentLen;

		// sub-segmentation mutations resample spans of up to two maximal segments
		dpMaxLen = 2 * maxSegmentLen;
		config = new EvolutionarySegmenterConfiguration.EvolutionarySegmenterConfigurationFactory().create();
		lagrangianNeighborhoodSize = config.initialLagrangianNeighborhoodSize;
	}

	public void setConfiguration(EvolutionarySegmenterConfiguration config) {
		this.config = config;
	}

	public EvolutionarySegmenterConfiguration getConfig() {
		return config;
	}

	protected Multinomial<FeatureMutationType> featureMutationMultinomial = null;

	private Integer numIterationsPerTemperature;

	/**
	 * Class public entry-point. Anneals over segmentations and the Lagrangian
	 * multiplier and returns the results for the best feasible segmentation
	 * found.
	 * 
	 * @param orderedSupervisionModes
	 *            supervision modes available for the segments
	 * @param segmentScoreTable
	 *            segment scores; must have exactly two criteria
	 * @param verbose
	 *            whether the results should report verbosely
	 * @return the results of the optimization
	 */
	public EvolutionarySegmentationResults maximizeSimulatedAnnealing(
			List<SupervisionMode> orderedSupervisionModes, SegmentScoreTable segmentScoreTable, boolean verbose) {
		this.checkSegmentScoreTable(segmentScoreTable);

		LagrangianSegmentScorer lagrangianSegmentScorer = this.initLagrangianSegmentScorer(segmentScoreTable, maxCost,
				numWords, config);

		this.initFeatureMutationMultinomial();

		MutatingSegmentation segmentation = this.initializeSegmentation(numWords, orderedSupervisionModes, maxSegmentLen, config);
		this.segmentationScorer = new SegmentationScorer(segmentScoreTable, maxCost);

		double temperature = this.initTemperature(config, numWords, orderedSupervisionModes, segmentScoreTable, maxCost);

		this.initNumIterationsPerTemperature(config, numWords);

		EvolutionarySegmentationResults results = new EvolutionarySegmentationResults(verbose, segmentationScorer,
				maxCost);

		int lastChangeAtIteration = 0;
		double currentScore = 0.0;

		Double curBestScore = null;
		int numUpdatesSinceCurrentBest = 0;

		boolean stoppingCriterion = false;
		int iteration;
		for (iteration = 0; !stoppingCriterion
				&& iteration < config.maxTemperatureChanges; stoppingCriterion = evaluateStoppingCriterion(iteration,
				lastChangeAtIteration, temperature), iteration++) {
			// The inner loop runs a fixed number of proposals per temperature; the outer loop
			// header re-evaluates the stopping criterion after every temperature step, so it sees
			// the already cooled temperature.
			for (int j = 0; j < numIterationsPerTemperature; j++) { // trials /
																	// temp

				currentScore = segmentationScorer.evaluateLagrangianFunction(segmentation);
				boolean constraintCurrentlySatisfied = segmentationScorer.costConstraintSatisfied(segmentation);

				MutationType mutationType = sampleMutationType();
				lagrangianSegmentScorer.setLagrangianMultiplier(segmentation.getLagrangianMultiplier());
				try {
					generateTemporaryMutation(temperature, segmentation, mutationType, segmentScoreTable,
							lagrangianSegmentScorer);
				} catch (MutationImpossibleException e) {
					e.printStackTrace();
					throw new RuntimeErrorException(null,
							"Ran into a situation where (with high probability) no more mutations are possible that obey the given hard constraints.");
				}
				// The mutation is still temporary here, so this scores the proposal without
				// committing it; it must be applied or reverted before the next iteration.
				double proposalScore = segmentationScorer.evaluateLagrangianFunction(segmentation); // temp

				double acceptanceProb = this.computeAcceptanceProb(currentScore, proposalScore, mutationType,
						temperature, constraintCurrentlySatisfied);

				if (acceptanceProb > random.nextDouble()) {
					// update results
					segmentation.applyTemporaryProposal();
					results.updateAfterAcceptedMutation(segmentation, proposalScore, mutationType, acceptanceProb);
				} else {
					// update results
					segmentation.revertTemporaryProposal();
					results.updateAfterRejectedMutation(segmentation, proposalScore, mutationType, acceptanceProb);
				}

				// The feasibility average is only updated after feature space proposals, weighting
				// the old value by mutateInFeatureSpaceProb. For example, with weight 0.8 and an
				// average of 0.5, a feasible step gives 0.8 * 0.5 + 0.2 = 0.6.
				if (mutationType == MutationType.FEATURE_SUBSPACE) {
					if (segmentationScorer.costConstraintSatisfied(segmentation))
						feasabilityRateExpAvg = config.mutateInFeatureSpaceProb * feasabilityRateExpAvg
								+ (1 - config.mutateInFeatureSpaceProb) * 1.0;
					else
						feasabilityRateExpAvg = config.mutateInFeatureSpaceProb * feasabilityRateExpAvg
								+ (1 - config.mutateInFeatureSpaceProb) * 0.0;
				}

				// Only a segmentation that satisfies the cost constraint can become the best
				// solution, so the returned result is feasible whenever any feasible state was
				// visited.
				double stateScore = segmentationScorer.evaluateLagrangianFunction(segmentation);
				if ((curBestScore == null || stateScore > curBestScore)
						&& segmentationScorer.costConstraintSatisfied(segmentation)) {
					segmentation.rememberCurrentSegmentationAsBestSolution();
					curBestScore = stateScore; // new best feasible solution
					lastChangeAtIteration = iteration;
					numUpdatesSinceCurrentBest = 0;
				} else {
					numUpdatesSinceCurrentBest++;
					// When configured, the search jumps back to the best feasible solution after
					// this many proposals without improvement; a null setting disables this.
					if (config.revertToOptimalAfterNumUpdates != null
							&& numUpdatesSinceCurrentBest >= config.revertToOptimalAfterNumUpdates)
						segmentation.revertToBestSolution();
				}
			}

			double prevTemp = temperature;
			temperature = reduceTemperature(temperature, config.defaultCoolingFactor); // decrease
																					// global
																					// temp
			results.updateTemperatureChange(prevTemp, temperature);
		}
		// The final state of the walk may be worse or infeasible, so the best remembered solution
		// is restored before reporting.
		segmentation.revertToBestSolution();
		results.finish(segmentation);
		return results;
	}

	private void initFeatureMutationMultinomial() {
		featureMutationMultinomial = new Multinomial<FeatureMutationType>();
		for (FeatureMutationType t : FeatureMutationType.values()) {
			featureMutationMultinomial.add(t, t.mutationProbability(config));
		}
	}

	private void initNumIterationsPerTemperature(EvolutionarySegmenterConfiguration config, int numWords) {
		// The heuristic count is divided by numWords to give iterations per temperature. For
		// example, 10 words give 110 * 201 = 22110 trials, or 2211 per temperature. Zero words
		// would divide by zero.
		if (config.numIterationsPerTemperature == null)
			numIterationsPerTemperature = (determineTrialsPerTemperatureWahsHeuristic(numWords) / numWords);
		else
			numIterationsPerTemperature = config.numIterationsPerTemperature;
	}

	private double initTemperature(EvolutionarySegmenterConfiguration config, int numWords,
			List<SupervisionMode> orderedSupervisionModes, SegmentScoreTable segmentScoreTable, double maxCost) {
		double temperature;
		if (config.initalTemperature == null)
			temperature = computeInitialTemperature(numWords, orderedSupervisionModes, segmentScoreTable, maxCost);
		else
			temperature = config.initalTemperature;
		return temperature;
	}

	private LagrangianSegmentScorer initLagrangianSegmentScorer(SegmentScoreTable segmentScoreTable, double maxCost,
			int numWords, EvolutionarySegmenterConfiguration config) {
		LagrangianSegmentScorer lagrangianSegmentScorer = new LagrangianSegmentScorer(segmentScoreTable,
				config.initialLagrangianMultiplier, maxCost, 0, numWords);
		lagrangianSegmentScorer.setUseSoftmax(config.useSoftmax);
		return lagrangianSegmentScorer;
	}

	private void checkSegmentScoreTable(SegmentScoreTable segmentScoreTable) {
		// segmentation requires exactly two scoring criteria
		if (segmentScoreTable.getCriteria().length != 2)
			throw new IllegalArgumentException();
	}

	/**
	 * Using the given configuration, initialize the MutatingSegmentation.
	 * 
	 * @return Initialized segmentation.
	 */
	private MutatingSegmentation initializeSegmentation(int numWords, List<SupervisionMode> orderedSupervisionModes,
			int maxSegmentLen, EvolutionarySegmenterConfiguration config) {
		MutatingSegmentation segmentation = new MutatingSegmentation(numWords, orderedSupervisionModes, maxSegmentLen);
		segmentation.setTemporaryLagrangian(config.initialLagrangianMultiplier);
		return segmentation;
	}

	protected boolean evaluateStoppingCriterion(int currentIteration, int lastAcceptAtIteration, double temperature) {
		boolean stop;
		// Stops once stopAfterNTemperaturesWithoutChange temperature steps have passed without a
		// new best feasible solution, or once the temperature has fallen below
		// stoppingTemperature.
		if (currentIteration - lastAcceptAtIteration < config.stopAfterNTemperaturesWithoutChange
				&& !(temperature < config.stoppingTemperature))
			stop = false;
		else
			stop = true;
		return stop;
	}

	/**
	 * Geometric cooling: multiplies the temperature by the cooling factor.
	 * 
	 * @param temperature
	 *            current temperature
	 * @param coolingFactor
	 *            factor to multiply the temperature with
	 * @return the reduced temperature
	 */
	public static double reduceTemperature(double temperature, double coolingFactor) {
		return temperature * coolingFactor;
	}

	/**
	 * Feature space mutations are accepted with the Metropolis probability of
	 * the score decrease. Lagrangian mutations are accepted with the
	 * probability of the score increase, unless the feasability rate is above
	 * the configured threshold, in which case the score decrease is used.
	 * 
	 * @return the acceptance probability
	 */
	protected double computeAcceptanceProb(double currentScore, double proposalScore, MutationType mutationType,
			double temperature, boolean constrainedWasSatisfied) {
		if (mutationType == MutationType.FEATURE_SUBSPACE) {
			// Metropolis rule for maximization: an improvement gives exp(0) = 1, and a drop of d
			// is accepted with probability exp(-d / T).
			return Math.exp(-Math.max(0, (currentScore - proposalScore)) / temperature);
		} else {
			// The Lagrangian multiplier is normally moved against the score, favoring proposals
			// that lower the Lagrangian function. When the feasibility average is above the
			// threshold, the rule flips to the same direction as feature space proposals.
			if (feasabilityRateExpAvg <= config.flipAcceptanceProbWhenFeasabilityRateAbove) {
				return Math.exp(-Math.max(0, (proposalScore - currentScore)) / temperature); // acceptance
																								// prob
			} else {
				return Math.exp(-Math.max(0, (currentScore - proposalScore)) / temperature);
			}
		}
	}

	/**
	 * Create a temporary mutation of the segmentation, either in the feature
	 * space or of the Lagrangian multiplier.
	 * 
	 * @throws MutationImpossibleException
	 */
	protected void generateTemporaryMutation(double temperature, MutatingSegmentation segmentation,
			MutationType mutationType, SegmentScoreTable segmentScoreTable,
			LagrangianSegmentScorer lagrangianSegmentScorer) throws MutationImpossibleException {

		// When mutateLambdaWhenConstraintSatisfied is set and the constraint holds, a Lagrangian
		// proposal is replaced by a feature space one.
		if (mutationType == MutationType.FEATURE_SUBSPACE
				|| config.mutateLambdaWhenConstraintSatisfied && segmentationScorer.costConstraintSatisfied(segmentation))
			generateRandomFeatureSpaceMutation(segmentation, temperature, segmentScoreTable, lagrangianSegmentScorer);
		else
			generateLagrangianMutation(temperature, segmentation, segmentationScorer);
	}

	/**
	 * Tries the sampled feature mutation type first and falls back to the
	 * following types in order if that mutation is impossible.
	 * 
	 * @throws MutationImpossibleException
	 *             if no mutation type is possible
	 */
	protected void generateRandomFeatureSpaceMutation(MutatingSegmentation segmentation, double temperature,
			SegmentScoreTable segmentScoreTable, LagrangianSegmentScorer lagrangianSegmentScorer)
			throws MutationImpossibleException {
		FeatureMutationType preferredFeatureMutationType = sampleFeatureMutationType();

		// The search starts at the sampled type and wraps around the enum order, so every type is
		// tried once before giving up.
		int startIndex = featureMutationTypesList.indexOf(preferredFeatureMutationType);
		for (int i = 0; i < featureMutationTypesList.size(); i++) {
			try {
				if (featureMutationTypesList.get((i + startIndex) % featureMutationTypesList.size()) == FeatureMutationType.INSERT)
					generateTemporaryInsertionMutation(segmentation);
				else if (featureMutationTypesList.get((i + startIndex) % featureMutationTypesList.size()) == FeatureMutationType.REMOVE)
					generateTemporaryRemoveMutation(segmentation, maxSegmentLen);
				else if (featureMutationTypesList.get((i + startIndex) % featureMutationTypesList.size()) == FeatureMutationType.SHIFT)
					generateTemporaryShiftMutation(segmentation, maxSegmentLen);
				else if (featureMutationTypesList.get((i + startIndex) % featureMutationTypesList.size()) == FeatureMutationType.UPDATE)
					generateTemporaryUpdateMutation(segmentation);
				else if (featureMutationTypesList.get((i + startIndex) % featureMutationTypesList.size()) == FeatureMutationType.SAMPLE_SUB_SEGMENTATION)
					generateTemporarySubSegMutation(segmentation, temperature, lagrangianSegmentScorer, segmentationScorer);
				else if (featureMutationTypesList.get((i + startIndex) % featureMutationTypesList.size()) == FeatureMutationType.SAMPLE_SUB_SEGMENTATION_LOW_TEMP)
					generateTemporarySubSegMutationLowTemp(segmentation, temperature, lagrangianSegmentScorer,
							segmentationScorer);
				else
					continue;
				// Returns after the first mutation that succeeds; a MutationImpossibleException
				// moves on to the next type.
				return;
			} catch (MutationImpossibleException e) {
			}
		}
		throw new MutationImpossibleException();
	}

	protected void generateLagrangianMutation(double temperature, MutatingSegmentation segmentation,
			SegmentationScorer segmentationScorer) throws MutationImpossibleException {
		// If the constraint already holds and multiplier moves are not wanted, nothing changes,
		// and the proposal equals the current state.
		if (!config.mutateLambdaWhenConstraintSatisfied && segmentationScorer.costConstraintSatisfied(segmentation)) {
			return;
		}
		updateLagrangianNeighborhoodIfNecessary(segmentation, temperature, segmentationScorer);
		double rnd;
		// Swapping alpha and beta mirrors the Beta distribution around 0.5. This reverses the bias
		// of the step direction once the segmentation is mostly feasible.
		if (feasabilityRateExpAvg > config.flipLagrangianDistributionWhenFeasabilityRateAbove) {
			rnd = new BetaDistribution(config.lagrangianBetaDistributionBeta, config.lagrangianBetaDistributionAlpha)
					.sample();
		} else {
			rnd = new BetaDistribution(config.lagrangianBetaDistributionAlpha, config.lagrangianBetaDistributionBeta)
					.sample();
		}
		// rnd in [0,1] maps to [-1,1], so the multiplier moves by at most the maximum perturbation
		// in either direction.
		double newLagrangian = segmentation.getLagrangianMultiplier()
				+ (rnd * 2 - 1)
				* this.computeMaxLagrangianPerturbation(segmentation, temperature, segmentationScorer);
		segmentation.setTemporaryLagrangian(newLagrangian);
	}

	protected void updateLagrangianNeighborhoodIfNecessary(MutatingSegmentation segmentation, double temperature,
			SegmentationScorer segmentationScorer) {
		// The neighborhood is scaled by eta0 when the penalty is large relative to tau0 * T *
		// size, and by eta1 when it is small relative to tau1 * T * size.
		if (segmentationScorer.evaluateCostPenalty(segmentation) > config.tau0 * temperature * lagrangianNeighborhoodSize) {
			lagrangianNeighborhoodSize *= config.eta0;
		} else if (segmentationScorer.evaluateCostPenalty(segmentation) < config.tau1 * temperature
				* lagrangianNeighborhoodSize) {
			lagrangianNeighborhoodSize *= config.eta1;
		}
	}

	public double computeMaxLagrangianPerturbation(MutatingSegmentation segmentation, double temperature,
			SegmentationScorer segmentationScorer) {
		// A zero cost penalty gives zero perturbation, which leaves the multiplier unchanged.
		return segmentationScorer.evaluateCostPenalty(segmentation) * lagrangianNeighborhoodSize;
	}

	/**
	 * Samples the feature subspace with the configured probability, the
	 * Lagrangian multiplier subspace otherwise.
	 */
	protected MutationType sampleMutationType() {
		if (random.nextDouble() < config.mutateInFeatureSpaceProb)
			return MutationType.FEATURE_SUBSPACE;
		else
			return MutationType.LAGRANGIAN_MULTIPLIER_SUBSPACE;
	}

	protected FeatureMutationType sampleFeatureMutationType() {
		if (featureMutationMultinomial == null) {
			initFeatureMutationMultinomial();
		}
		return featureMutationMultinomial.sample();
	}

	/**
	 * The position will be chosen randomly among the non-segment boundary
	 * positions, with an equal likelihood for every position. The mode of the
	 * new segment is chosen randomly.
	 * 
	 * @throws MutationImpossibleException
	 */
	public static void generateTemporaryInsertionMutation(MutatingSegmentation segmentation)
			throws MutationImpossibleException {
		// When every token already starts a segment, no position is left for a new bound.
		if (segmentation.getNumSegments() == segmentation.getNumTokens()) {
			throw new MutationImpossibleException();
		}

		int insertPos = sampleNonSegmentBoundPosition(segmentation);

		int insertMode = sampleSegmentMode(segmentation);

		segmentation.insertBoundTemporarily(insertPos, insertMode);
	}

	/**
	 * Removes a randomly chosen segment bound other than the first one.
	 * 
	 * This mutation fails if there is only one segment in the segmentation, or
	 * if no bound is found within a limited number of tries whose removal keeps
	 * the merged segment within maxSegmentLen.
	 * 
	 * @param maxSegmentLen
	 * @throws MutationImpossibleException
	 */
	public static void generateTemporaryRemoveMutation(MutatingSegmentation segmentation, int maxSegmentLen)
			throws MutationImpossibleException {
		if (segmentation.getNumSegments() == 1) {
			throw new MutationImpossibleException();
		}

		int removePos = 0;
		// Sampling is random and may keep hitting bounds whose removal would create a segment that
		// is too long, so it is limited to 4 tries per segment. For example, 5 segments allow 20
		// tries.
		int numTriesLeft = 4 * segmentation.getNumSegments();
		do {
			// Position 0 is the first bound and can never be removed; it also serves as the
			// sentinel for the first pass of the loop.
			if (removePos != 0) {
				if ((segmentation.getLengthOfSegmentAfterRemovingIndex(removePos) <= maxSegmentLen)) {
					break;
				}
			}
			removePos = sampleSegmentBoundPosition(segmentation);
			if (--numTriesLeft <= 0) {
				throw new MutationImpossibleException();
			}
		} while (true);
		segmentation.removeBoundTemporarily(removePos);
	}

	/**
	 * Changes the supervision mode of a randomly chosen segment to a different
	 * mode.
	 * 
	 * @throws MutationImpossibleException
	 */
	public static void generateTemporaryUpdateMutation(MutatingSegmentation segmentation)
			throws MutationImpossibleException {
		// a different mode can only be chosen if there are at least two modes
		if (segmentation.getAvailableSupervisionModes().size() <= 1)
			throw new MutationImpossibleException();

		int updatePos = sampleSegmentBoundPosition(segmentation);

		int updateMode = segmentation.getModeIndexOfSegmentAtWordIndex(updatePos);

		// Resamples until the mode differs. This terminates because at least two modes are
		// available.
		while (updateMode == segmentation.getModeIndexOfSegmentAtWordIndex(updatePos)) { // doesn't choose the same mode
			updateMode = sampleSegmentMode(segmentation);
		}

		segmentation.updateSupervisionModeTemporarily(updatePos, updateMode);
	}

	/**
	 * Candidate Selection Procedure: one segment is picked randomly, and its
	 * contiguous segments are added to it as long as the selection stays
	 * shorter than dpMaxLen.
	 * 
	 * Candidate Segmentation Sampling: The boundary positions within the
	 * selection are then resampled by dynamic programming at the given
	 * temperature.
	 */
	protected void generateTemporarySubSegMutation(MutatingSegmentation segmentation, double temperature,
			LagrangianSegmentScorer lagrangianSegmentScoreTable, SegmentationScorer segmentationScorer)
			throws MutationImpossibleException {
		if (dpMaxLen <= 1)
			throw new MutationImpossibleException();
		// select starting segment
		int fromSeg = random.nextInt(segmentation.getNumSegments());

		// get segment positions
		int fromWord = 0;

		fromWord = segmentation.getRthSegmentBoundWordIndex(fromSeg);
		int toSeg = fromSeg;
		// increment to add segments
		// (the last segment ends at the number of tokens instead of a bound)
		while (toSeg == segmentation.getNumSegments() - 1 && (segmentation.getNumTokens() - fromWord) < dpMaxLen
				|| toSeg < segmentation.getNumSegments() - 1
				&& (segmentation.getRthSegmentBoundWordIndex(toSeg + 1) - fromWord) < dpMaxLen) {
			toSeg++;
		}
		int toWord;
		// toSeg never exceeds the last segment index, so this branch is never taken and toWord is
		// the start of toSeg. The selection therefore excludes segment toSeg.
		if (toSeg == segmentation.getNumSegments()) {
			toWord = segmentation.getNumTokens();
		} else {
			toWord = segmentation.getRthSegmentBoundWordIndex(toSeg);
		}

		// decrement to add segments on the left
		while (fromSeg > 0 && (toWord - segmentation.getRthSegmentBoundWordIndex(fromSeg - 1)) < dpMaxLen) {
			fromSeg--;
		}

		fromWord = segmentation.getRthSegmentBoundWordIndex(fromSeg);

		// A selection of one word or less leaves no bound positions to resample.
		if ((toWord - fromWord) <= 1) {
			throw new MutationImpossibleException();
		}

		// set proposal scorer focused on current selection
		lagrangianSegmentScoreTable.setLocalMaxCost(maxCost - segmentationScorer.evaluateCost(segmentation, 0, fromWord)
				- segmentationScorer.evaluateCost(segmentation, toWord, segmentation.getNumTokens()));

		// DP Sample new segmentation on selection
		DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegmentLen, dpMaxLen);
		dp.setReadjustWeightsDuringBackwardSampling(true);

		List<PositionAndMode> boundaries;
		try {
			boundaries = dp.sampleSegmentation(fromWord, (toWord - fromWord), segmentation.getAvailableSupervisionModes(),
					lagrangianSegmentScoreTable, temperature);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new MutationImpossibleException();
		}

		segmentation.changeMultipleBetweenBoundsTemporarily(fromWord, toWord, boundaries);
	}

	/**
	 * Same as generateTemporarySubSegMutation, but sampling at the configured
	 * low temperature instead of the current one.
	 */
	protected void generateTemporarySubSegMutationLowTemp(MutatingSegmentation segmentation, double temperature,
			LagrangianSegmentScorer lagrangianSegmentScoreTable, SegmentationScorer segmentationScorer)
			throws MutationImpossibleException {
		EvolutionarySegmenter.this.generateTemporarySubSegMutation(segmentation, config.lowTempVal, lagrangianSegmentScoreTable,
				segmentationScorer);
	}

	/**
	 * Moves a randomly chosen segment bound (other than the first one) to a new
	 * position between its neighboring bounds.
	 * 
	 * @param maxSegmentLen
	 *            Neither of the two adjacent segments may be longer than this
	 *            after the shift.
	 */
	public static void generateTemporaryShiftMutation(MutatingSegmentation segmentation, int maxSegmentLen)
			throws MutationImpossibleException {
		if (segmentation.getNumSegments() == segmentation.getNumTokens())
			throw new MutationImpossibleException();
		if (segmentation.getNumSegments() <= 1) {
			throw new MutationImpossibleException();
		}

		int numTriesLeft;
		int fromSegment;
		int fromWord;
		int upperBound;
		int lowerBound;
		int toWord;

		numTriesLeft = 4 * segmentation.getNumSegments();
		do {
			// The index is drawn from 1 to numSegments - 1, so the first bound at word 0 stays
			// fixed.
			fromSegment = random.nextInt(segmentation.getNumSegments() - 1) + 1; // the first bound is never shifted
			fromWord = segmentation.getRthSegmentBoundWordIndex(fromSegment);

			if (fromSegment == segmentation.getNumSegments() - 1)
				upperBound = segmentation.getNumTokens();
			else
				upperBound = segmentation.getRthSegmentBoundWordIndex(fromSegment + 1);
			lowerBound = segmentation.getRthSegmentBoundWordIndex(fromSegment - 1) + 1;

			if (--numTriesLeft <= 0) {
				throw new MutationImpossibleException();
			}
			// There is no room to move this bound between its neighbors.
			if ((upperBound - 1) <= lowerBound) {
				continue;
			} // catch error case where the interval between two segment bounds
				// does not allow for a moved bound anywhere else
			if ((upperBound - (lowerBound - 1)) >= (2 * maxSegmentLen)) {
				continue;
			}
			break;
		} while (true);

		// sample a new position that keeps both adjacent segments within maxSegmentLen
		toWord = fromWord;
		// Draws from [lowerBound, upperBound) until the position differs and both neighbors fit.
		// For example, with bounds at 2 and 8 and maxSegmentLen 4, only positions 4 through 6
		// qualify.
		while (toWord == fromWord || upperBound - toWord > maxSegmentLen || toWord - (lowerBound - 1) > maxSegmentLen) {
			toWord = random.nextInt((upperBound - lowerBound)) + lowerBound;
		}

		segmentation.shiftBoundTemporarily(fromWord, toWord);
	}

	/**
	 * Samples the word index of a random segment bound.
	 */
	public static int sampleSegmentBoundPosition(MutatingSegmentation segmentation) {

		// choose a boundary; equivalent to a segment number
		return segmentation.getRthSegmentBoundWordIndex(random.nextInt(segmentation.getNumSegments()));
	}

	/**
	 * Samples a word index that is not a segment bound, each with equal
	 * probability.
	 * 
	 * @throws MutationImpossibleException
	 */
	public static int sampleNonSegmentBoundPosition(MutatingSegmentation segmentation)
			throws MutationImpossibleException {
		// throw exception when it's impossible to sample
		if (segmentation.getNumTokens() - segmentation.getNumSegments() <= 0) {
			throw new MutationImpossibleException();
		}

		// pick among all non-bound positions with equal probability
		return segmentation.getRthNonSegmentBoundWordIndex(
				random.nextInt(segmentation.getNumTokens() - segmentation.getNumSegments()));
	}

	public static int sampleSegmentMode(MutatingSegmentation segmentation) {
		return random.nextInt(segmentation.getAvailableSupervisionModes().size());
	}

	public static int determineTrialsPerTemperatureWahsHeuristic(int numWords) {
		int zeta; // number of accepted transitions per temperature
		// zeta is 10 * (numWords + 1). The total is zeta * (20 * numWords + 1), which is
		// O(numWords^2) and can overflow int when numWords is large.
		zeta = 10 * (numWords + 1);

		return (zeta * ((20 * numWords) + 1));
	}

	/**
	 * Estimates the initial temperature as the largest absolute change of the
	 * Lagrangian function caused by a single random feature space mutation of
	 * 100 random segmentations.
	 * 
	 * @param modesList
	 * @param segmentScoreTable
	 * @return the initial temperature
	 */
	protected double computeInitialTemperature(int numWords, List<SupervisionMode> modesList,
			SegmentScoreTable segmentScoreTable, double maxCost) {
		double origCost = 0;
		double newCost = 0;
		double maxDiff = 0.0;
		// The multiplier -1 is used only for this estimate. The feature space mutation runs at
		// temperature 1.0.
		LagrangianSegmentScorer lagrangianSegmentScorer = new LagrangianSegmentScorer(segmentScoreTable, -1, maxCost,
				0, numWords);

		for (int i = 0; i < 100; i++) {

			MutatingSegmentation segmentation = MutatingSegmentation.createRandomSegmentation(numWords, modesList,
					maxSegmentLen, random);
			SegmentationScorer scorer = new SegmentationScorer(segmentScoreTable, maxCost);
			origCost = scorer.evaluateLagrangianFunction(segmentation);
			try {
				// A failed mutation leaves the segmentation unchanged, giving a difference of 0
				// for that sample.
				generateRandomFeatureSpaceMutation(segmentation, 1.0, segmentScoreTable, lagrangianSegmentScorer);
			} catch (MutationImpossibleException e) {
			}
			newCost = scorer.evaluateLagrangianFunction(segmentation);

			// The value is measured before the temporary proposal is applied. If every sample
			// yields no change, the initial temperature is 0, and acceptance then divides by zero.
			maxDiff = Math.max(Math.abs(origCost - newCost), maxDiff);
		}
		return maxDiff;
	}
}
