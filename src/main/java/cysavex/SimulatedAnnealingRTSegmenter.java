package cysavex;

import datamodels.segment.SupervisionMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Random;

import javax.management.RuntimeErrorException;

import org.apache.mahout.math.random.Multinomial;

import segmentation.EvolutionarySegmenter;
import segmentation.EvolutionarySegmenter.FeatureMutationType;
import segmentation.EvolutionarySegmenterConfiguration;
import segmentation.EvolutionarySegmenterConfiguration.EvolutionarySegmenterConfigurationFactory;
import segmentation.ModalSegment;
import segmentation.MutatingSegmentation;
import segmentation.MutationImpossibleException;

/**
 * Simulated-annealing search over a mutating segmentation; only TYPING segments of the best
 * solution found are returned, as a SegmentPath whose utility is the best profit seen.
 */
public class SimulatedAnnealingRTSegmenter implements RTSegmenter {

	/**
	 * This constructor sets no field, so numWords and maxSegmentLen stay 0, config and
	 * rtSegmentScorer stay null and no supervision modes are added; findSegmentation then fails on
	 * the null config.
	 */
	public SimulatedAnnealingRTSegmenter(RTSegmenter initialSegmenter) {
	}

	protected static Random random = new Random();

	private int numWords;

	// The maximal length a segment can have in words
	private int maxSegmentLen;

	// The maximal length a segment can have for DP in words (differs from
	// maxSegmentLen so
	// that moves involving moving segments can be considered)
	protected int dpMaxLen;

	private CysaVexScorer segmentationScorer;

	/**
	 * Evolutionary segmenter configuration.
	 */
	private EvolutionarySegmenterConfiguration config;

	private RTSegmentScorer rtSegmentScorer;

	// Determines whether intermediate results should be printed out.
	private boolean verbose;

	/**
	 * Fixed enum order used to cycle through mutation types; a sampled type is tried first, then
	 * the others in this order.
	 */
	protected static List<FeatureMutationType> featureMutationTypesList = Arrays
			.asList(EvolutionarySegmenter.FeatureMutationType.values());

	private List<SupervisionMode> orderedSupervisionModes = new ArrayList<SupervisionMode>();

	private RTSegmenter initialSegmenter = null;

	public SimulatedAnnealingRTSegmenter(int numWords, RTSegmentScorer rtSegmentScorer, int maxSegmentLen,
			boolean verbose) {
		this(numWords, rtSegmentScorer, maxSegmentLen, verbose, null);
	}

	public SimulatedAnnealingRTSegmenter(int numWords, RTSegmentScorer rtSegmentScorer, int maxSegmentLen,
			boolean verbose, RTSegmenter initialSegmenter) {
		this.numWords = numWords;
		this.maxSegmentLen = maxSegmentLen;
		// dpMaxLen is twice maxSegmentLen, e.g. 10 words gives 20, so that moves which shift a
		// segment can still be considered.
		this.dpMaxLen = 2 * maxSegmentLen;
		this.rtSegmentScorer = rtSegmentScorer;
		this.verbose = verbose;
		orderedSupervisionModes.add(SupervisionMode.HYPOTHESIS);
		orderedSupervisionModes.add(SupervisionMode.TYPING);

		EvolutionarySegmenterConfigurationFactory configFact = new EvolutionarySegmenterConfigurationFactory();
		configFact.stopAfterNTemperaturesWithoutChange = 5;
		configFact.revertToOptimalAfterNumUpdates = 100;
		// All four mutation types get equal weight 0.25; the multinomial is built from these via
		// mutationProbability, so the weights need not sum to one.
		configFact.mutateInFeatureSpaceProb = 1.0;
		configFact.mutationTypeProbs = new EnumMap<FeatureMutationType, Double>(FeatureMutationType.class);
		configFact.mutationTypeProbs.put(FeatureMutationType.INSERT, 0.25);
		configFact.mutationTypeProbs.put(FeatureMutationType.REMOVE, 0.25);
		configFact.mutationTypeProbs.put(FeatureMutationType.SHIFT, 0.25);
		configFact.mutationTypeProbs.put(FeatureMutationType.UPDATE, 0.25);
		config = configFact.create();

		this.initialSegmenter = initialSegmenter;
	}

	public void setConfiguration(EvolutionarySegmenterConfiguration config) {
		this.config = config;
	}

	public EvolutionarySegmenterConfiguration getConfig() {
		return config;
	}

	protected Multinomial<FeatureMutationType> featureMutationMultinomial = null;
	private Integer numIterationsPerTemperature;

	@Override
	public SegmentPath findSegmentation(RTData data, double curTime) {
		// Rebuilt on every call so a configuration replaced through setConfiguration takes effect
		// in the next run.
		initFeatureMutationMultinomial();

		SegmentPath initialPath = null;
		if (initialSegmenter != null) {
			initialPath = initialSegmenter.findSegmentation(data, curTime);
		}

		// Initialize the segmentation
		MutatingSegmentation segmentation = initializeSegmentation(numWords, orderedSupervisionModes, maxSegmentLen,
				config, initialPath);
		segmentationScorer = new CysaVexScorer(rtSegmentScorer, data);

		// Set up the temperature parameter:
		double temperature = initTemperature(config, numWords, orderedSupervisionModes, segmentationScorer, curTime);
		initNumIterationsPerTemperature(config, numWords);

		// Set up all the needed objects for the results
		RTEvolutionarySegmentationResults results = new RTEvolutionarySegmentationResults(verbose, segmentationScorer);

		int lastChangeAtIteration = 0;

		// Now iterate until stopping criterion is fulfilled
		double currentScore = 0; // Score of current segmentation
		Double curBestScore = null; // Profit of this. Can be null if no
									// solution has been found yet so far.
		int numUpdatesSinceCurrentBest = 0; // Needed for the update best score
											// criterion

		int iteration = 0;
		boolean stoppingCriterion = false;
		while (!stoppingCriterion && (iteration < config.maxTemperatureChanges)) {
			for (int i = 0; i < numIterationsPerTemperature; i++) {
				// The current score is taken before proposing, because the proposal is applied
				// temporarily to the same segmentation object.
				currentScore = segmentationScorer.evaluateUtility(segmentation, curTime);
				try {
					// Propose a random mutation
					generateRandomFeatureSpaceMutation(segmentation, temperature, segmentationScorer);
				} catch (MutationImpossibleException e) {
					e.printStackTrace();
					throw new RuntimeErrorException(null,
							"Ran into a situation where (with high probability) no more mutations are possible that obey the given hard constraints.");
				}
				double proposalScore = segmentationScorer.evaluateUtility(segmentation, curTime);

				// Compute acceptance probability:
				double acceptanceProb = computeAcceptanceProb(currentScore, proposalScore, temperature);

				// Accept or reject the mutation based on acceptance probability
				if (acceptanceProb > random.nextDouble()) {
					segmentation.applyTemporaryProposal();
					results.updateAfterAcceptedMutation(segmentation, proposalScore, acceptanceProb, curTime);
				} else {
					segmentation.revertTemporaryProposal();
					results.updateAfterRejectedMutation(segmentation, proposalScore, acceptanceProb);
					proposalScore = currentScore;
				}

				// The best is tracked by the score of the segmentation actually kept; after a
				// rejection that is the score of the reverted state.
				if ((curBestScore == null) || (proposalScore > curBestScore)) {
					segmentation.rememberCurrentSegmentationAsBestSolution();
					curBestScore = proposalScore;
					lastChangeAtIteration = iteration;
					numUpdatesSinceCurrentBest = 0;
				} else {
					numUpdatesSinceCurrentBest++;
					// After this many non-improving steps the walk jumps back to the best
					// solution; the counter is not reset here, so it jumps back on every later
					// step until a new best appears.
					if ((config.revertToOptimalAfterNumUpdates != null)
							&& (numUpdatesSinceCurrentBest >= config.revertToOptimalAfterNumUpdates)) {
						segmentation.revertToBestSolution();
					}
				}
			}

			// Update temperature:
			double prevTemp = temperature;
			temperature = EvolutionarySegmenter.reduceTemperature(temperature, config.defaultCoolingFactor);
			results.updateTemperatureChange(prevTemp, temperature);

			// Check whether we fulfill stopping criterion:
			stoppingCriterion = evaluateStoppingCriterion(iteration, lastChangeAtIteration, temperature);

			iteration++;
		}

		// Get best Segmentation found
		segmentation.revertToBestSolution();

		results.finish(segmentation);

		// Produce a SegmentPath
		List<SegmentPath.PathSegment> segments = new ArrayList<>();
		for (ModalSegment mSeg : segmentation.generateSegmentList()) {
			if (mSeg.getSupervisionMode() == SupervisionMode.TYPING) {
				segments.add(new SegmentPath.PathSegment(mSeg.getStartIndex(), mSeg.getEndIndex()));
			}
		}
		SegmentPath path = new SegmentPath(segments);
		path.setUtility(results.curBestProfit);

		return path;
	}

	/**
	 * Initializes the feature mutation multinomial.
	 */
	private void initFeatureMutationMultinomial() {
		featureMutationMultinomial = new Multinomial<EvolutionarySegmenter.FeatureMutationType>();
		for (FeatureMutationType t : FeatureMutationType.values()) {
			featureMutationMultinomial.add(t, t.mutationProbability(config));
		}
	}

	/**
	 * Initializes number of iterations per temperature variable.
	 */
	private void initNumIterationsPerTemperature(EvolutionarySegmenterConfiguration config, int numWords) {
		if (config.numIterationsPerTemperature == null) {
			// Integer division: the heuristic's trial count is spread per word, so e.g. 1000
			// trials over 5 words gives 200 iterations per temperature; numWords of 0 throws
			// ArithmeticException.
			numIterationsPerTemperature = EvolutionarySegmenter.determineTrialsPerTemperatureWahsHeuristic(numWords)
					/ numWords;
		} else {
			numIterationsPerTemperature = config.numIterationsPerTemperature;
		}
	}

	/**
	 * Initializes the temperature parameter. If necessary, issues a sampling
	 * run.
	 */
	private double initTemperature(EvolutionarySegmenterConfiguration config, int numWords,
			List<SupervisionMode> orderedSupervisionModes, CysaVexScorer segmentationScorer, double curTime) {
		double temperature;
		// A null initial temperature in the configuration triggers a sampling run instead.
		if (config.initalTemperature == null) {
			// We first set up a sampling run to determine a reasonable initial
			// temperature
			temperature = this.computeInitialTemperature(numWords, orderedSupervisionModes, segmentationScorer,
					curTime);
		} else {
			temperature = config.initalTemperature;
		}
		return temperature;
	}

	private MutatingSegmentation initializeSegmentation(int numWords, List<SupervisionMode> orderedSupervisionModes,
			int maxSegmentLen, EvolutionarySegmenterConfiguration config, SegmentPath initialPath) {
		MutatingSegmentation segmentation = new MutatingSegmentation(numWords, orderedSupervisionModes, maxSegmentLen,
				initialPath);
		// Lagrangian is fixed at 0, so no extra penalty term is applied during this search.
		segmentation.setTemporaryLagrangian(0.0);
		return segmentation;
	}

	/**
	 * Stops when no improvement was found for too many temperatures or the
	 * temperature fell below the stopping temperature.
	 */
	protected boolean evaluateStoppingCriterion(int currentIteration, int lastAcceptAtIteration, double temperature) {
		// Stops once the number of temperature levels without a new best reaches the limit, or the
		// temperature drops below the stopping temperature.
		if (((currentIteration - lastAcceptAtIteration) >= config.stopAfterNTemperaturesWithoutChange)
				|| (temperature < config.stoppingTemperature)) {
			return true;
		}
		return false;
	}

	protected double computeAcceptanceProb(double currentScore, double proposalScore, double temperature) {
		// Compute acceptance probability
		double acceptanceProb = Math.exp(-Math.max(0.0, currentScore - proposalScore) / temperature);

		return acceptanceProb;
	}

	/**
	 * Proposes a new random feature space mutation.
	 * 
	 * @throws MutationImpossibleException
	 */
	protected void generateRandomFeatureSpaceMutation(MutatingSegmentation segmentation, double temperature,
			CysaVexScorer segmentationScorer) throws MutationImpossibleException {
		FeatureMutationType preferredFeatureMutationType = sampleFeatureMutationType();

		// Find index at which we hit our preferred type
		int startIndex = featureMutationTypesList.indexOf(preferredFeatureMutationType);

		// Starting at the sampled type, each type is tried in cyclic order until one mutation
		// succeeds; only if all four fail is MutationImpossibleException thrown.
		for (int i = 0; i < featureMutationTypesList.size(); i++) {
			try {
				// Propose an insert mutation:
				if (featureMutationTypesList.get((i + startIndex) % featureMutationTypesList.size()) == FeatureMutationType.INSERT) {
					EvolutionarySegmenter.generateTemporaryInsertionMutation(segmentation);
					return;
				} else if (featureMutationTypesList.get((i + startIndex) % featureMutationTypesList.size()) == FeatureMutationType.REMOVE) {
					EvolutionarySegmenter.generateTemporaryRemoveMutation(segmentation, maxSegmentLen);
					return;
				} else if (featureMutationTypesList.get((i + startIndex) % featureMutationTypesList.size()) == FeatureMutationType.SHIFT) {
					EvolutionarySegmenter.generateTemporaryShiftMutation(segmentation, maxSegmentLen);
					return;
				} else if (featureMutationTypesList.get((i + startIndex) % featureMutationTypesList.size()) == FeatureMutationType.UPDATE) {
					EvolutionarySegmenter.generateTemporaryUpdateMutation(segmentation);
					return;
				} else {
					throw new UnsupportedOperationException("feature mutation type not supported");
				}
			} catch (MutationImpossibleException e) {
				// Do not throw the exception yet, try to reach all the
				// different FeatureMutationTypes
			}
		}

		// If we haven't returned yet, stop
		throw new MutationImpossibleException();

	}

	/**
	 * Samples a random feature mutation type
	 */
	protected FeatureMutationType sampleFeatureMutationType() {
		if (featureMutationMultinomial == null)
			initFeatureMutationMultinomial();
		return featureMutationMultinomial.sample();
	}

	/**
	 * Samples some random segmentations in order to compute an initial
	 * temperature.
	 */
	protected double computeInitialTemperature(int numWords, List<SupervisionMode> modesList,
			CysaVexScorer segmentationScorer, double curTime) {
		// The initial temperature is the largest score change caused by a
		// single random mutation of a random segmentation
		double maxDiff = 0;
		// Takes the largest absolute score change over 100 random segmentations, each mutated
		// once; if every mutation fails or changes nothing the result is 0, giving a zero starting
		// temperature.
		for (int i = 0; i < 100; i++) {
			MutatingSegmentation segmentation = MutatingSegmentation.createRandomSegmentation(numWords, modesList,
					maxSegmentLen, random);
			double originalScore = segmentationScorer.evaluateUtility(segmentation, curTime);
			try {
				generateRandomFeatureSpaceMutation(segmentation, 1., segmentationScorer);
			} catch (MutationImpossibleException e) {
				// Do nothing (valid segmentation was not created by mutation)
			}
			double neighborScore = segmentationScorer.evaluateUtility(segmentation, curTime);
			maxDiff = Math.max(Math.abs(originalScore - neighborScore), maxDiff);
		}
		return maxDiff;

	}

}
