/*
 * JUnit tests for the helper methods of EvolutionarySegmenter: the stopping rule, temperature
 * reduction, acceptance probability, lagrangian perturbation width, the mutation samplers and
 * generators, the trials heuristic and the initial temperature. Before each test, setUp builds a
 * fresh segmenter, reseeds its shared static random, and rebuilds the mode lists and the two
 * per-mode scorer maps. Most mutation tests build two identical MutatingSegmentation objects by
 * inserting a bound and applying it, one bound at a time. They then mutate one copy, check that
 * the copies differ, and where the mutation is meant to stay pending, revert it and check that
 * they match again. Random outcomes are checked inside loops of up to 100 runs, so each assertion
 * must hold on every draw from the seeded generator.
 */
package segmentation;

import datamodels.segment.SupervisionMode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mahout.math.random.Multinomial;
import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import segmentation.EvolutionarySegmenter.FeatureMutationType;
import segmentation.EvolutionarySegmenter.MutationType;
import segmentation.EvolutionarySegmenterConfiguration.EvolutionarySegmenterConfigurationFactory;
import segmentation.SegmentScoreTable.Criterion;

/**
 * Tests the helper methods of the EvolutionarySegmenter class.
 */
public class TestEvolutionarySegmenterModules {
	/**
	 * The segmenter under test. It is recreated before each test, so dpMaxLen,
	 * featureMutationMultinomial or a configuration set by one test never leaks into another.
	 */
	public EvolutionarySegmenter tester;
	/**
	 * Mode lists are addressed by index throughout: index 0 is HYPOTHESIS, 1 is TYPING, 2 is
	 * REFERENCE. A bound inserted with mode 1 or 2 therefore needs TWO_MODES or THREE_MODES.
	 * Although static, the lists are rebuilt in every setUp.
	 */
	private static List<SupervisionMode> ONE_MODE;
	private static List<SupervisionMode> TWO_MODES;
	private static List<SupervisionMode> THREE_MODES;
	/**
	 * Utility scorers, one per mode of THREE_MODES, passed as the UTILITY criterion when score
	 * tables are built. Each mode gets a different argument pair.
	 */
	private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS;
	/**
	 * Cost scorers, one per mode of THREE_MODES, passed as the COST criterion alongside
	 * PROFIT_SCORERS. Again each mode gets its own argument pair.
	 */
	private static Map<SupervisionMode, SegmentScorer> WEIGHT_SCORERS;

	/**
	 * Used both as the segmenter's third constructor argument and as the length limit for the
	 * remove and shift generators. It equals the ten-word sentences used there, so that limit
	 * never blocks a move in those tests.
	 */
	private static int maxSegLen = 10;

	@Before
	public void setUp() throws Exception {
		tester = new EvolutionarySegmenter(10, 10.0, maxSegLen);
		// The random generator is static and shared by the sampling methods, so reseeding it here
		// makes each test's draws independent of which tests ran before it.
		EvolutionarySegmenter.random.setSeed(197);
		ONE_MODE = new LinkedList<SupervisionMode>();
		TWO_MODES = new LinkedList<SupervisionMode>();
		THREE_MODES = new LinkedList<SupervisionMode>();
		// The three lists are filled in the same order, so each list is a prefix of THREE_MODES
		// and index i means the same mode in all of them.
		ONE_MODE.add(SupervisionMode.HYPOTHESIS);
		TWO_MODES.add(SupervisionMode.HYPOTHESIS);
		THREE_MODES.add(SupervisionMode.HYPOTHESIS);
		TWO_MODES.add(SupervisionMode.TYPING);
		THREE_MODES.add(SupervisionMode.TYPING);
		THREE_MODES.add(SupervisionMode.REFERENCE);

		PROFIT_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
		// Keys come from THREE_MODES.get(i), so both maps have exactly one entry per mode in index
		// order.
		PROFIT_SCORERS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(
				2.0, 0.0));
		PROFIT_SCORERS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(2.0,
				1.0));
		PROFIT_SCORERS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(1.0,
				0.0));

		WEIGHT_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
		WEIGHT_SCORERS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(1.0,
				0.0));
		WEIGHT_SCORERS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(1.0,
				1.0));
		WEIGHT_SCORERS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(2.0,
				0.0));
	}

	@Test
	public void testEvaluateStoppingCriterion() {
		// With N = 2 and a floor of 1e-6, the asserts below pin the rule. The pair (5, 5) and the
		// pair (6, 5) do not stop, while (7, 5) stops, so a gap of 2 between the first two
		// arguments triggers a stop. A temperature equal to the floor does not stop, while one
		// just below it does.
		EvolutionarySegmenterConfigurationFactory configFactory = new EvolutionarySegmenterConfigurationFactory();
		configFactory.stopAfterNTemperaturesWithoutChange = 2;
		configFactory.stoppingTemperature = 1e-6;
		tester.setConfiguration(configFactory.create());

		// Should not stop if the latest temperature is sufficiently high and
		// it has not been unchanged for N temperatures
		Assert.assertFalse(tester.evaluateStoppingCriterion(5, 5, 0.1));
		Assert.assertFalse(tester.evaluateStoppingCriterion(6, 5, 0.1));

		// Should not stop if the temperature is exactly the minimum
		Assert.assertFalse(tester.evaluateStoppingCriterion(5, 5, 1e-6));

		// Should stop if it HAS been unchanged for N temperatures, even if
		// the temperature is still sufficiently high
		Assert.assertTrue(tester.evaluateStoppingCriterion(7, 5, 0.1));

		// Should stop if the latest temperature is less than the minimum
		Assert.assertTrue(tester.evaluateStoppingCriterion(5, 5, 9.9e-7));
	}

	/**
	 * reduceTemperature is expected to multiply the temperature by the factor: 1.0 × 0.8 = 0.8,
	 * 1.0 × 0.5 = 0.5 and 0.8 × 0.5 = 0.4.
	 */
	@Test
	public void testReduceTemperature() {
		Assert.assertEquals(0.8, EvolutionarySegmenter.reduceTemperature(1.0,
				0.800), .0001);
		Assert.assertEquals(0.5, EvolutionarySegmenter.reduceTemperature(1.0,
				0.500), .0001);
		Assert.assertEquals(0.4, EvolutionarySegmenter.reduceTemperature(0.8,
				0.500), .0001);
	}

	/**
	 * With the last argument true, a larger second score gives 1.0. With it false, a larger first
	 * score gives 1.0. In both worse cases the gap is 2 at temperature 0.5, so exp(-2 / 0.5) =
	 * exp(-4) ≈ 0.018315.
	 */
	@Test
	public void testComputeAcceptanceProb() {
		// The new score is better, so acceptance probability should be 1.0
		Assert.assertEquals(1.0, tester.computeAcceptanceProb(3.0, 5.0,
				MutationType.FEATURE_SUBSPACE, 0.5, true), .0001);
		// The new score is worse, so acceptance probability should be
		// exp(-worseningBy / temperature) = exp(-(5-3)/.5)
		Assert.assertEquals(0.018315, tester.computeAcceptanceProb(
				5.0, 3.0, MutationType.FEATURE_SUBSPACE, 0.5, true), .0001);
		// The new score is better, in lagrangian subspace, so acceptance
		// probability should be 1.0
		Assert.assertEquals(1.0, tester.computeAcceptanceProb(
				6.0, 4.0, MutationType.LAGRANGIAN_MULTIPLIER_SUBSPACE, 0.5, false),
				.0001);
		// The new score is worse, but in lagrangian subspace, so acceptance
		// probability should be 1 / exp(2 / 0.5)
		Assert.assertEquals(0.018315, tester.computeAcceptanceProb(
				4.0, 6.0, MutationType.LAGRANGIAN_MULTIPLIER_SUBSPACE, 0.5, false),
				.0001);
	}

	@Test
	public void testGenerateTemporaryMutation() {
		// Each random-mutation test sets dpMaxLen to 1 before calling the generators.
		tester.dpMaxLen = 1;
		int numWords = 10;
		// Only INSERT, REMOVE, SHIFT and UPDATE get weight, 0.25 each; every other
		// FeatureMutationType gets 0 and so cannot be drawn. These are the four generators tested
		// one by one further down.
		tester.featureMutationMultinomial = new Multinomial<FeatureMutationType>();
		for (FeatureMutationType t : FeatureMutationType.values())
			if (t == FeatureMutationType.INSERT
					|| t == FeatureMutationType.REMOVE
					|| t == FeatureMutationType.SHIFT
					|| t == FeatureMutationType.UPDATE)
				tester.featureMutationMultinomial.add(t, 0.25);
			else tester.featureMutationMultinomial.add(t, 0.00);

		// Run several mutations of feature space, in which case the segmentation
		// should have changed, and we should always get the same segmentation
		// after a revert.
		// (in the lagrangian space, it is not possible for the segmentation
		// to change. and there is no way to ensure that this will always change
		// a segment boundary).
		for (int i = 0; i < 100; i++) {
			// Both copies get bounds before word 3 (mode 1) and word 9 (mode 2) on ten words,
			// giving segments 0–2, 3–8 and 9. Each insertion is applied before the next one is
			// proposed.
			MutatingSegmentation seg1 = new MutatingSegmentation(numWords,
					THREE_MODES);
			seg1.insertBoundTemporarily(3, 1);
			seg1.applyTemporaryProposal();
			seg1.insertBoundTemporarily(9, 2);
			seg1.applyTemporaryProposal();
			MutatingSegmentation seg2 = new MutatingSegmentation(numWords,
					THREE_MODES);
			seg2.insertBoundTemporarily(3, 1);
			seg2.applyTemporaryProposal();
			seg2.insertBoundTemporarily(9, 2);
			seg2.applyTemporaryProposal();
			// Rebuilt in every iteration, so no state from an earlier mutation carries into the
			// next run. The last argument is the ten-word length.
			DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
			.createDuoCriterion(Criterion.UTILITY, Criterion.COST,
					THREE_MODES, PROFIT_SCORERS, WEIGHT_SCORERS, 10);
			LagrangianSegmentScorer weightedSegmentationScorer = new LagrangianSegmentScorer(
					segmentScoreTable, -1.0, 10.0, 0, numWords);
			try {
				// seg2 is the copy that gets mutated, and seg1 stays as the reference.
				tester.generateTemporaryMutation(5.0, seg2,
						MutationType.FEATURE_SUBSPACE, segmentScoreTable,
						weightedSegmentationScorer);
			} catch (MutationImpossibleException e) {
				// Both exceptions fail the test, since this layout always leaves some
				// feature-space move open.
				Assert.fail();
			} catch (IllegalArgumentException e) {
				Assert.fail();
			}
			// The mutation must be visible through equals while still pending. Reverting must then
			// restore the exact earlier state, which shows that generateTemporaryMutation leaves
			// the proposal unapplied.
			Assert.assertFalse(seg1.equals(seg2));
			seg2.revertTemporaryProposal();
			Assert.assertTrue(seg1.equals(seg2));
		}
	}

	@Test
	public void testGenerateRandomFeatureSpaceMutation() {
		// Three words with bounds at 0, 1 and 2 give every word its own segment. The insertion and
		// shift impossible-tests below show that neither can move here, so a successful call has
		// to produce some other kind of change.
		int numWords = 3;
		DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
		.createDuoCriterion(Criterion.UTILITY, Criterion.COST, THREE_MODES,
				PROFIT_SCORERS, WEIGHT_SCORERS, 10);
		tester.dpMaxLen = 1;

		tester.featureMutationMultinomial = new Multinomial<FeatureMutationType>();
		for (FeatureMutationType t : FeatureMutationType.values())
			if (t == FeatureMutationType.INSERT
					|| t == FeatureMutationType.REMOVE
					|| t == FeatureMutationType.SHIFT
					|| t == FeatureMutationType.UPDATE)
				tester.featureMutationMultinomial.add(t, 0.25);
			else tester.featureMutationMultinomial.add(t, 0.00);

		// Run several mutations of feature space, in which case the segmentation
		// should have changed, and we should always get the same segmentation
		// after a revert.
		// (in the lagrangian space, it is not possible for the segmentation
		// to change. and there is no way to ensure that this will always change
		// a segment boundary).
		for (int i = 0; i < 100; i++) {
			MutatingSegmentation seg1 = new MutatingSegmentation(numWords,
					THREE_MODES);
			seg1.insertBoundTemporarily(1, 1);
			seg1.applyTemporaryProposal();
			seg1.insertBoundTemporarily(2, 2);
			seg1.applyTemporaryProposal();
			MutatingSegmentation seg2 = new MutatingSegmentation(numWords,
					THREE_MODES);
			seg2.insertBoundTemporarily(1, 1);
			seg2.applyTemporaryProposal();
			seg2.insertBoundTemporarily(2, 2);
			seg2.applyTemporaryProposal();

			// Built per iteration with the same arguments as in the general mutation test; only
			// the word count differs.
			LagrangianSegmentScorer weightedSegmentationScorer = new LagrangianSegmentScorer(
					segmentScoreTable, -1.0, 10.0, 0, numWords);
			try {
				tester.generateRandomFeatureSpaceMutation(seg2, 1.0, 
						segmentScoreTable, weightedSegmentationScorer);
			} catch (MutationImpossibleException e) {
				Assert.fail();
			}
			// The feature-space mutation must change seg2's bounds or modes but leave its
			// lagrangian multiplier untouched.
			Assert.assertFalse(seg1.equals(seg2));
			Assert.assertEquals(seg1.getLagrangianMultiplier(), seg2
					.getLagrangianMultiplier(), .0001);
			seg2.revertTemporaryProposal();
			Assert.assertTrue(seg1.equals(seg2));
		}
	}

	@Test
	public void testGenerateRandomFeatureSpaceMutation_singular() 
	{
		// Used only for the score table and scorer; both segmentations below have a single word.
		int numWords = 10;
		// One word in the sentence, do we use TWO_MODES/THREE_MODES or
		// ONE_MODE?
		MutatingSegmentation seg1 = new MutatingSegmentation(1, THREE_MODES);
		MutatingSegmentation seg2 = new MutatingSegmentation(1, THREE_MODES);
		DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
		.createDuoCriterion(Criterion.UTILITY, Criterion.COST, THREE_MODES,
				PROFIT_SCORERS, WEIGHT_SCORERS, numWords);

		LagrangianSegmentScorer weightedSegmentationScorer = new LagrangianSegmentScorer(
				segmentScoreTable, -1.0, 10.0, 0, numWords);
		try {
			tester.generateRandomFeatureSpaceMutation(seg2, 1.0, 
					segmentScoreTable, weightedSegmentationScorer);
		} catch (MutationImpossibleException e) {
			Assert.fail();
		}
		// The expectations match the multi-word case: the copies differ, the multiplier is
		// unchanged, and reverting restores equality.
		Assert.assertFalse(seg1.equals(seg2));
		Assert.assertEquals(seg1.getLagrangianMultiplier(), seg2
				.getLagrangianMultiplier(), .0001);
		seg2.revertTemporaryProposal();
		Assert.assertTrue(seg1.equals(seg2));
	}

	@Test(expected = MutationImpossibleException.class)
	public void testGenerateRandomFeatureSpaceMutation_singular_impossible()
	throws MutationImpossibleException 
	{
		int numWords = 10;
		DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
		.createDuoCriterion(Criterion.UTILITY, Criterion.COST, THREE_MODES,
				PROFIT_SCORERS, WEIGHT_SCORERS, numWords);
		// A single word and a single mode leave no move at all, since a mode update also needs a
		// second mode. The call must therefore throw.
		MutatingSegmentation seg1 = new MutatingSegmentation(1, ONE_MODE);
		LagrangianSegmentScorer weightedSegmentationScorer = new LagrangianSegmentScorer(
				segmentScoreTable, -1.0, 10.0, 0, numWords);
		tester.generateRandomFeatureSpaceMutation(seg1, 1.0, segmentScoreTable, 
				weightedSegmentationScorer);
	}

	@Test
	public void testGenerateLagrangianMutation() {
		// Passed to SegmentationScorer as its second argument in every iteration.
		double maxWeight = 1.0;
		for (int i = 0; i < 10; i++) {
			// Same layout as the feature-space test: three words, each starting its own segment,
			// with mode indices 0, 1 and 2.
			MutatingSegmentation seg1 = new MutatingSegmentation(3,
					THREE_MODES);
			seg1.insertBoundTemporarily(1, 1);
			seg1.applyTemporaryProposal();
			seg1.insertBoundTemporarily(2, 2);
			seg1.applyTemporaryProposal();
			MutatingSegmentation seg2 = new MutatingSegmentation(3,
					THREE_MODES);
			seg2.insertBoundTemporarily(1, 1);
			seg2.applyTemporaryProposal();
			seg2.insertBoundTemporarily(2, 2);
			seg2.applyTemporaryProposal();
			DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
			.createDuoCriterion(Criterion.UTILITY, Criterion.COST,
					THREE_MODES, PROFIT_SCORERS, WEIGHT_SCORERS, 3);
			SegmentationScorer segmentationScorer = 
				new SegmentationScorer(segmentScoreTable, maxWeight);
			try {
				tester.generateLagrangianMutation(5.0, seg2,
						segmentationScorer);
			} catch (MutationImpossibleException e) {
				Assert.fail();
			} catch (IllegalArgumentException e) {
				Assert.fail();
			}
			// A lagrangian mutation must change the multiplier. The copies are unequal, so equals
			// compares the multiplier as well as bounds and modes.
			Assert.assertFalse(seg1.equals(seg2));
			Assert.assertThat(seg1.getLagrangianMultiplier(), CoreMatchers
					.not(CoreMatchers.equalTo(seg2.getLagrangianMultiplier())));
			// The Java assert statement is checked only when the JVM runs with assertions enabled,
			// unlike the Assert calls around it. It confirms that seg1 kept a bound before each of
			// its three words.
			assert seg1.hasSegmentBoundBeforeWord(0) 
			&& seg1.hasSegmentBoundBeforeWord(1) 
			&& seg1.hasSegmentBoundBeforeWord(2);
			
			// The initial segment keeps mode index 0, and the inserted bounds carry the mode
			// indices they were given.
			Assert.assertEquals(THREE_MODES.get(0), 
					seg1.getModeOfSegmentAtWordIndex(0));
			Assert.assertEquals(THREE_MODES.get(1), 
					seg1.getModeOfSegmentAtWordIndex(1));
			Assert.assertEquals(THREE_MODES.get(2),
					seg1.getModeOfSegmentAtWordIndex(2));

			// The only difference between the two should be the lagrangian multiplier, but we
			// cannot check exactly, because we are randomizing it.
			seg2.revertTemporaryProposal();
			Assert.assertTrue(seg1.equals(seg2));
		}
	}

	@Test
	public void testGenerateLagrangianMutation_singular() {
		// Here the scorer's second argument is 0.0, yet the multiplier is still expected to
		// change.
		double maxWeight = 0.0;
		// One word in the sentence. We only do lagrangian multiplier mutations
		MutatingSegmentation seg1 = new MutatingSegmentation(1, THREE_MODES);
		MutatingSegmentation seg2 = new MutatingSegmentation(1, THREE_MODES);
		DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
		.createDuoCriterion(Criterion.UTILITY, Criterion.COST, THREE_MODES,
				PROFIT_SCORERS, WEIGHT_SCORERS, 1);
		SegmentationScorer segmentationScorer = 
			new SegmentationScorer(segmentScoreTable, maxWeight);
		try {
			tester.generateLagrangianMutation(5.0, seg2,
					segmentationScorer);
		} catch (MutationImpossibleException e) {
			Assert.fail();
		} catch (IllegalArgumentException e) {
			Assert.fail();
		}
		// Even a one-word segmentation with no possible feature move must accept a lagrangian
		// mutation that changes the multiplier.
		Assert.assertFalse(seg1.equals(seg2));
		Assert.assertThat(seg1.getLagrangianMultiplier(), CoreMatchers
				.not(CoreMatchers.equalTo(seg2.getLagrangianMultiplier())));

		// The only difference between the two should be the lagrangian 
		// multiplier, but we cannot check exactly, because we are 
		// randomizing it. So we must make sure temperature > 0.
		seg2.revertTemporaryProposal();
		Assert.assertTrue(seg1.equals(seg2));
	}

	@Test
	public void testComputeMaxLagrangianPerturbation_constraintSatisfied() {
		// Bounds before words 3 (mode 1) and 9 (mode 2) on ten words, applied so that no proposal
		// is pending.
		MutatingSegmentation seg2 = new MutatingSegmentation(10, THREE_MODES);
		seg2.insertBoundTemporarily(3, 1);
		seg2.applyTemporaryProposal();
		seg2.insertBoundTemporarily(9, 2);
		seg2.applyTemporaryProposal();
		DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
		.createDuoCriterion(Criterion.UTILITY, Criterion.COST, THREE_MODES,
				PROFIT_SCORERS, WEIGHT_SCORERS, 10);	
		// The second argument is 1000.0 here, against 1.0 in the next test, where the constraint
		// is not satisfied.
		SegmentationScorer segmentationScorer = 
			new SegmentationScorer(segmentScoreTable, 1000.0);
		// Temperature of 0 (freezing system) - erm, should never ever go to 0
		// Constraint satisfied, so max lagrangian multiplier is 0
		double temperature = 0;
		try {
			Assert.assertEquals(0.0, tester.computeMaxLagrangianPerturbation(
					seg2, temperature, segmentationScorer), 1e-5);
		} catch (IllegalArgumentException e) {
			Assert.fail();
		}
	}

	@Test
	public void testComputeMaxLagrangianPerturbation_constraintNotSatisfied() {
		// No extra bounds, so this is one ten-word segment in mode 0.
		MutatingSegmentation seg2 = new MutatingSegmentation(10, THREE_MODES);
		DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
		.createDuoCriterion(Criterion.UTILITY, Criterion.COST, THREE_MODES,
				PROFIT_SCORERS, WEIGHT_SCORERS, 10);	
		SegmentationScorer segmentationScorer = 
			new SegmentationScorer(segmentScoreTable, 1.0);
		// Constraint not satisfied, so the step width is scaled from the
		// configured initial neighborhood size
		EvolutionarySegmenterConfigurationFactory configFactory = new EvolutionarySegmenterConfigurationFactory();
		// Because the same temperature appears on both sides, the branches below depend only on
		// tau0 and tau1. If tau0 < 1, w is scaled by eta0. Otherwise, if tau1 > 1, w is scaled by
		// eta1. Otherwise w keeps the initial neighbourhood size.
		double temperature = 10.0;
		double w = configFactory.initialLagrangianNeighborhoodSize;
		if (temperature > configFactory.tau0 * temperature)
			w = configFactory.eta0 * w;
		else if (temperature < configFactory.tau1 * temperature)
			w = configFactory.eta1 * w;

		try {
			// The expected perturbation is nine times the scaled width w computed above.
			Assert.assertEquals(w * 9, tester.computeMaxLagrangianPerturbation(
					seg2, temperature, segmentationScorer), 1e-5);
		} catch (IllegalArgumentException e) {
			Assert.fail();
		}
	}

	@Test
	public void testSampleMutationType() {
		// No configuration is set on this fresh segmenter. With the seeded generator, 100 draws
		// must include every MutationType value at least once.
		Set<MutationType> sampledMutations = new HashSet<MutationType>();
		for (int i = 0; i < 100; i++)
			sampledMutations.add(tester.sampleMutationType());
		Assert.assertEquals(MutationType.values().length, sampledMutations.size());
	}

	@Test
	public void testGenerateTemporarySubSegMutation() {
		// Set once any iteration changes the segment count; it is checked after the loop.
		boolean numSegmentsChanged = false;
		int numWords = 10;
		for (int i = 0; i < 100; i++) {
			DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
			.createDuoCriterion(Criterion.UTILITY, Criterion.COST, THREE_MODES,
					PROFIT_SCORERS, WEIGHT_SCORERS, numWords);
			LagrangianSegmentScorer weightedSegmentationScorer = new LagrangianSegmentScorer(
					segmentScoreTable, -1.0, 10.0, 0, numWords);
			SegmentationScorer segmentationScorer = new SegmentationScorer(segmentScoreTable, 10.0);
			MutatingSegmentation seg1 = new MutatingSegmentation(10,
					THREE_MODES);
			// Bounds are set directly here instead of through insert and apply. Ten words with
			// bounds at 1 and 2 give segments 0, 1 and 2–9.
			seg1
			.setBound(1, 1); seg1.setBound(2, 2);
			MutatingSegmentation seg2 = new MutatingSegmentation(10,
					THREE_MODES);
			seg2
			.setBound(1, 1); seg2.setBound(2, 2);
			Assert.assertTrue(seg1.equals(seg2));
			// should we be using ONE_MODE???
			try {
				// Unlike the other tests, seg1 is the mutated copy here, and it is never reverted.
				tester.generateTemporarySubSegMutation(seg1, 1.0,
						weightedSegmentationScorer, segmentationScorer);
			} catch (MutationImpossibleException e) {
				Assert.fail();
			}
			// We should sometimes split a segment, and sometimes join 2. If we
			// do the same number of random mutations for either action, then over
			// the long term the number of segments in the segmentation should
			// not be the same each time.
			if (seg1.getNumSegments() != seg2.getNumSegments())
				numSegmentsChanged = true;
			// Every run must change seg1, and equals must already see the pending change.
			Assert.assertFalse(seg1.equals(seg2));
		}
		// At least one of the 100 runs must have split or merged a segment.
		Assert.assertTrue(numSegmentsChanged);
	}

	@Test
	public void testGenerateTemporaryInsertionMutation() {
		// Bounds at 0, 1 and 2 on ten words leave positions 3 to 9 free, so an insertion is always
		// possible.
		for (int i = 0; i < 100; i++) {
			MutatingSegmentation seg1 = new MutatingSegmentation(10,
					THREE_MODES);
			seg1.insertBoundTemporarily(1, 1);
			seg1.applyTemporaryProposal();
			seg1.insertBoundTemporarily(2, 2);
			seg1.applyTemporaryProposal();
			MutatingSegmentation seg2 = new MutatingSegmentation(10,
					THREE_MODES);
			seg2.insertBoundTemporarily(1, 1);
			seg2.applyTemporaryProposal();
			seg2.insertBoundTemporarily(2, 2);
			seg2.applyTemporaryProposal();
			Assert.assertTrue(seg1.equals(seg2));
			try {
				// This calls the same static generator that the impossible-case test below calls
				// through the class.
				tester
				.generateTemporaryInsertionMutation(seg1);
			} catch (MutationImpossibleException e) {
				Assert.fail();
			}
			Assert.assertFalse(seg1.equals(seg2));
		}
	}

	@Test(expected = MutationImpossibleException.class)
	public void testGenerateTemporaryInsertionMutation_impossible()
	throws MutationImpossibleException {
		// No possible new bounds to make because already a bound on every
		// position.
		MutatingSegmentation seg1 = new MutatingSegmentation(3, THREE_MODES);
		seg1.insertBoundTemporarily(1, 1);
		seg1.applyTemporaryProposal();
		seg1.insertBoundTemporarily(2, 2);
		seg1.applyTemporaryProposal();
		EvolutionarySegmenter.generateTemporaryInsertionMutation(seg1);
	}

	@Test
	public void testGenerateTemporaryRemoveMutation() {
		// Bounds at 0, 1, 2 and 9. Any merge stays within the ten-word sentence and so within
		// maxSegLen, which means a removal is always possible.
		for (int i = 0; i < 100; i++) {
			MutatingSegmentation seg1 = new MutatingSegmentation(10, THREE_MODES);
			seg1.insertBoundTemporarily(1, 1);
			seg1.applyTemporaryProposal();
			seg1.insertBoundTemporarily(2, 2);
			seg1.applyTemporaryProposal();
			seg1.insertBoundTemporarily(9, 2);
			seg1.applyTemporaryProposal();
			MutatingSegmentation seg2 = new MutatingSegmentation(10, THREE_MODES);
			seg2.insertBoundTemporarily(1, 1);
			seg2.applyTemporaryProposal();
			seg2.insertBoundTemporarily(2, 2);
			seg2.applyTemporaryProposal();
			seg2.insertBoundTemporarily(9, 2);
			seg2.applyTemporaryProposal();
			Assert.assertTrue(seg1.equals(seg2));
			try {
				tester.generateTemporaryRemoveMutation(seg1, maxSegLen);
			} catch (MutationImpossibleException e) {
				Assert.fail();
			}
			Assert.assertFalse(seg1.equals(seg2));
		}
	}

	@Test(expected = MutationImpossibleException.class)
	public void testGenerateTemporaryRemoveMutation_impossible()
	throws MutationImpossibleException {
		// No segment boundaries to remove
		for (int i = 0; i < 10; i++) {
			MutatingSegmentation seg1 = new MutatingSegmentation(10,
					THREE_MODES);
			EvolutionarySegmenter.generateTemporaryRemoveMutation(seg1, maxSegLen);
		}
	}

	@Test
	public void testGenerateTemporaryRemoveMutation_maxSegLen() {
		for (int i = 0; i < 100; i++) {
			MutatingSegmentation seg1 = new MutatingSegmentation(10,
					THREE_MODES);
			// Ten words with bounds at 0, 3, 6 and 7 give segment lengths 3, 3, 1 and 3.
			seg1
			.setBound(3, 1); seg1.setBound(6, 2); seg1.setBound(7, 2);
			MutatingSegmentation seg2 = new MutatingSegmentation(10,
					THREE_MODES);
			seg2
			.setBound(3, 1); seg2.setBound(6, 2); seg2.setBound(7, 2);
			Assert.assertTrue(seg1.equals(seg2));
			// If we're doing removal, then to keep the segments of shorter length
			// we should remove either the boundary at 6, or the boundary at 7.
			int maxSegmentLen = 4;
			try {
				tester.generateTemporaryRemoveMutation(seg1, maxSegmentLen);
			} catch (MutationImpossibleException e) {
				Assert.fail();
			}
			Assert.assertFalse(seg1.equals(seg2));
			Assert.assertTrue(!seg1.hasSegmentBoundBeforeWord(6)
					|| !seg1.hasSegmentBoundBeforeWord(7));
		}
	}

	@Test(expected = MutationImpossibleException.class)
	public void testGenerateTemporaryRemoveMutation_maxSegLen_impossible()
	throws MutationImpossibleException {
		for (int i = 0; i < 100; i++) {
			MutatingSegmentation seg1 = new MutatingSegmentation(9,
					THREE_MODES);
			// Nine words with bounds at 0, 3 and 6 give three segments of length 3.
			seg1
			.setBound(3, 1); seg1.setBound(6, 2);
			MutatingSegmentation seg2 = new MutatingSegmentation(9,
					THREE_MODES);
			seg2
			.setBound(3, 1); seg2.setBound(6, 2);
			Assert.assertTrue(seg1.equals(seg2));
			// no legal removal moves in this scenario.
			int maxSegmentLen = 3;
			EvolutionarySegmenter.generateTemporaryRemoveMutation(seg1, maxSegmentLen);
		}
	}

	@Test
	public void testGenerateTemporaryShiftMutation() {
		// Bounds at 0, 1, 2 and 9 on ten words. Bound 2 can slide within words 3–8, so a shift is
		// always possible under maxSegLen.
		for (int i = 0; i < 100; i++) {
			MutatingSegmentation seg1 = new MutatingSegmentation(10,
					THREE_MODES);
			seg1.insertBoundTemporarily(1, 1);
			seg1.applyTemporaryProposal();
			seg1.insertBoundTemporarily(2, 2);
			seg1.applyTemporaryProposal();
			seg1.insertBoundTemporarily(9, 2);
			seg1.applyTemporaryProposal();
			MutatingSegmentation seg2 = new MutatingSegmentation(10,
					THREE_MODES);
			seg2.insertBoundTemporarily(1, 1);
			seg2.applyTemporaryProposal();
			seg2.insertBoundTemporarily(2, 2);
			seg2.applyTemporaryProposal();
			seg2.insertBoundTemporarily(9, 2);
			seg2.applyTemporaryProposal();
			Assert.assertTrue(seg1.equals(seg2));
			try {
				tester.generateTemporaryShiftMutation(seg1, maxSegLen);
			} catch (MutationImpossibleException e) {
				Assert.fail();
			}
			Assert.assertFalse(seg1.equals(seg2));
		}
	}

	@Test(expected = MutationImpossibleException.class)
	public void testGenerateTemporaryShiftMutation_impossible()
	throws MutationImpossibleException {
		// Already a bound before every word, so no bound can be shifted
		MutatingSegmentation seg1 = new MutatingSegmentation(3, THREE_MODES);
		seg1.insertBoundTemporarily(1, 1);
		seg1.applyTemporaryProposal();
		seg1.insertBoundTemporarily(2, 2);
		seg1.applyTemporaryProposal();
		EvolutionarySegmenter.generateTemporaryShiftMutation(seg1, maxSegLen);
	}

	@Test(expected = MutationImpossibleException.class)
	public void testGenerateTemporaryShiftMutation_impossible2()
	throws MutationImpossibleException {
		// No segment boundaries besides the initial one, so nothing to shift
		MutatingSegmentation seg1 = new MutatingSegmentation(5, THREE_MODES);
		EvolutionarySegmenter.generateTemporaryShiftMutation(seg1, maxSegLen);
	}

	@Test
	public void testGenerateTemporaryShiftMutation_maxSegmentLen() {
		// Eleven words with bounds at 0, 4 and 7 give segments 0–3, 4–6 and 7–10 (lengths 4, 3,
		// 4). Within its neighbours, bound 4 can only move to 3 (giving lengths 3 and 4); moving
		// it to 5 makes words 0–4 five long. Likewise bound 7 can only move to 8, since 6 would
		// make words 6–10 five long.
		int maxSegmentLen = 4;
		for (int i = 0; i < 100; i++) {
			MutatingSegmentation seg1 = new MutatingSegmentation(11,
					THREE_MODES);
			seg1
			.setBound(4, 2); seg1.setBound(7, 2);
			MutatingSegmentation seg2 = new MutatingSegmentation(11,
					THREE_MODES);
			seg2
			.setBound(4, 2); seg2.setBound(7, 2);
			Assert.assertTrue(seg1.equals(seg2));
			try {
				tester.generateTemporaryShiftMutation(seg1, maxSegmentLen);
			} catch (MutationImpossibleException e) {
				Assert.fail();
			}
			Assert.assertFalse(seg1.equals(seg2));
			// These two checks accept exactly the two legal outcomes: bound 4 moved to 3, or bound
			// 7 moved to 8.
			Assert.assertTrue(seg1.hasSegmentBoundBeforeWord(8)
					|| seg1.hasSegmentBoundBeforeWord(3));
			Assert.assertTrue(!seg1.hasSegmentBoundBeforeWord(7)
					|| !seg1.hasSegmentBoundBeforeWord(4));
		}
	}

	@Test
	public void testGenerateTemporaryUpdateMutation() {
		// Segments start at 0 (mode 0), 1 (mode 1), 2 (mode 2) and 9 (mode 2). With three modes,
		// any segment can take a different one.
		for (int i = 0; i < 100; i++) {
			MutatingSegmentation seg1 = new MutatingSegmentation(10, THREE_MODES);
			seg1.insertBoundTemporarily(1, 1);
			seg1.applyTemporaryProposal();
			seg1.insertBoundTemporarily(2, 2);
			seg1.applyTemporaryProposal();
			seg1.insertBoundTemporarily(9, 2);
			seg1.applyTemporaryProposal();
			MutatingSegmentation seg2 = new MutatingSegmentation(10, THREE_MODES);
			seg2.insertBoundTemporarily(1, 1);
			seg2.applyTemporaryProposal();
			seg2.insertBoundTemporarily(2, 2);
			seg2.applyTemporaryProposal();
			seg2.insertBoundTemporarily(9, 2);
			seg2.applyTemporaryProposal();
			// Use equals/hashcode methods - check if properly guarded against temporarily
			// changed segmentations
			Assert.assertTrue(seg2.equals(seg1));
			try {
				tester.generateTemporaryUpdateMutation(seg1);
			} catch (MutationImpossibleException e) {
				Assert.fail();
			}
			// There are several segments with THREE modes - if we iteratively pick a random one
			// and random new mode, the segmentation should change each time
			// as a result of our mutation.
			Assert.assertFalse(seg2.equals(seg1));
		}
	}

	@Test(expected = MutationImpossibleException.class)
	public void testGenerateTemporaryUpdateMutation_impossible()
	throws MutationImpossibleException {
		// only 1 mode, a new one cannot be generated.
		MutatingSegmentation seg1 = new MutatingSegmentation(10, ONE_MODE);
		seg1.insertBoundTemporarily(1, 0);
		seg1.applyTemporaryProposal();
		seg1.insertBoundTemporarily(2, 0);
		seg1.applyTemporaryProposal();
		seg1.insertBoundTemporarily(9, 0);
		seg1.applyTemporaryProposal();
		EvolutionarySegmenter.generateTemporaryUpdateMutation(seg1);
	}

	@Test
	public void testSampleSegmentBoundPosition() {
		// Bounds at 0, 1, 2 and 9. Every sample must be one of these positions.
		MutatingSegmentation seg1 = new MutatingSegmentation(10, ONE_MODE);
		seg1.insertBoundTemporarily(1, 0);
		seg1.applyTemporaryProposal();
		seg1.insertBoundTemporarily(2, 0);
		seg1.applyTemporaryProposal();
		seg1.insertBoundTemporarily(9, 0);
		seg1.applyTemporaryProposal();
		Set<Integer> bounds = new HashSet<Integer>();
		// Should always include the initial boundary
		bounds.add(0);
		bounds.add(1);
		bounds.add(2);
		bounds.add(9);
		for (int i = 0; i < 100; i++) {
			Assert.assertTrue(bounds
					.contains(EvolutionarySegmenter.sampleSegmentBoundPosition(seg1)));
		}
	}

	@Test
	public void testSampleSegmentBoundPosition_singular() {
		// With no inserted bounds, the only position that can be returned is the initial 0.
		MutatingSegmentation seg1 = new MutatingSegmentation(10, ONE_MODE);
		Set<Integer> bounds = new HashSet<Integer>();
		bounds.add(0);
		for (int i = 0; i < 100; i++) {
			Assert.assertTrue(bounds
					.contains(EvolutionarySegmenter.sampleSegmentBoundPosition(seg1)));
		}
	}

	@Test
	public void testSampleNonSegmentBoundPosition() {
		// Bounds at 0, 1, 2 and 9 on ten words leave exactly positions 3 to 8 without a bound.
		MutatingSegmentation seg1 = new MutatingSegmentation(10, ONE_MODE);
		seg1.insertBoundTemporarily(1, 0);
		seg1.applyTemporaryProposal();
		seg1.insertBoundTemporarily(2, 0);
		seg1.applyTemporaryProposal();
		seg1.insertBoundTemporarily(9, 0);
		seg1.applyTemporaryProposal();
		Set<Integer> nonBounds = new HashSet<Integer>();
		nonBounds.add(3);
		nonBounds.add(4);
		nonBounds.add(5);
		nonBounds.add(6);
		nonBounds.add(7);
		nonBounds.add(8);
		for (int i = 0; i < 100; i++) {
			try {
				Assert
						.assertTrue(nonBounds
								.contains(EvolutionarySegmenter.sampleNonSegmentBoundPosition(seg1)));
			} catch (MutationImpossibleException e) {
				Assert.fail();
			}
		}
	}

	@Test(expected = MutationImpossibleException.class)
	public void testSampleNonSegmentBoundPosition_impossible()
	throws MutationImpossibleException {
		// Three words with bounds at 0, 1 and 2 leave no free position, so sampling must throw.
		MutatingSegmentation seg1 = new MutatingSegmentation(3, ONE_MODE);
		seg1.insertBoundTemporarily(1, 0);
		seg1.applyTemporaryProposal();
		seg1.insertBoundTemporarily(2, 0);
		seg1.applyTemporaryProposal();
		EvolutionarySegmenter.sampleNonSegmentBoundPosition(seg1);
	}

	@Test
	public void testSampleSegmentMode() {
		// sampleSegmentMode returns a mode index. With two modes, 100 draws must yield exactly the
		// indices 0 and 1 and nothing else.
		MutatingSegmentation seg1 = new MutatingSegmentation(10, TWO_MODES);
		Set<Integer> sampled = new HashSet<Integer>();
		for (int i = 0; i < 100; i++)
			sampled.add(EvolutionarySegmenter.sampleSegmentMode(seg1));
		Assert.assertEquals(2, sampled.size());
		Assert.assertTrue(sampled.contains(0));
		Assert.assertTrue(sampled.contains(1));
	}

	/**
	 * Pins the exact trial counts for inputs 5 and 1, so any change to the heuristic's formula
	 * shows up here.
	 */
	@Test
	public void testDetermineTrialsPerTemperature() {
		Assert.assertEquals(6060, EvolutionarySegmenter
				.determineTrialsPerTemperatureWahsHeuristic(5));
		Assert.assertEquals(420, EvolutionarySegmenter
				.determineTrialsPerTemperatureWahsHeuristic(1));
	}

	@Test
	public void testComputeInitialTemperature() {
		// Utility is constant (1.0), costs are zero
		Map<SupervisionMode, SegmentScorer> profitScorers = 
			new HashMap<SupervisionMode, SegmentScorer>();
		// The maps only need a key for the single mode, because the table below is built over
		// ONE_MODE.
		profitScorers.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(0.0,
				1.0));
		Map<SupervisionMode, SegmentScorer> weightScorers = 
			new HashMap<SupervisionMode, SegmentScorer>();
		weightScorers.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(0.0,
				0.0));
		DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
		.createDuoCriterion(Criterion.UTILITY, Criterion.COST, ONE_MODE,
				profitScorers, weightScorers, 10);
		tester.dpMaxLen = 1;

		// The same four-type restriction used in the random-mutation tests is applied before
		// computing the initial temperature.
		tester.featureMutationMultinomial = new Multinomial<FeatureMutationType>();
		for (FeatureMutationType t : FeatureMutationType.values())
			if (t == FeatureMutationType.INSERT
					|| t == FeatureMutationType.REMOVE
					|| t == FeatureMutationType.SHIFT
					|| t == FeatureMutationType.UPDATE)
				tester.featureMutationMultinomial.add(t, 0.25);
			else tester.featureMutationMultinomial.add(t, 0.00);

		try {
			// With constant utility and zero cost on ten words and one mode, the initial
			// temperature is expected to be exactly 1.0.
			Assert.assertEquals(1.0, tester.computeInitialTemperature(10,
					ONE_MODE, segmentScoreTable, 0.0), 1e-5);
		} catch (IllegalArgumentException e) {
			Assert.fail();
		}
	}
}
