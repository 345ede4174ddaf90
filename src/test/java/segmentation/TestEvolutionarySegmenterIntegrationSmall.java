/*
 * Checks, on four six-word problems, that the best segmentation found by simulated annealing stays
 * within the weight budget and reaches an expected profit. The problems cover one or two modes
 * with a loose or tight budget. setUp reseeds the segmenter's static random generator before each
 * test so the search is repeatable. Each test builds its own scorers, score table and segmenter,
 * and runs with the segmenter's default configuration. The same table and budget are then handed
 * to SegmentationScorer to judge the result.
 */
package segmentation;

import datamodels.segment.SupervisionMode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import segmentation.DefaultSegmentScoreTable.SegmentScoreTableFactory;
import segmentation.SegmentScoreTable.Criterion;

public class TestEvolutionarySegmenterIntegrationSmall {
	
	private static List<SupervisionMode> ONE_MODE;
	
	private static List<SupervisionMode> TWO_MODES;
	
	private static List<SupervisionMode> THREE_MODES;
	
	private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS;
	
	private static Map<SupervisionMode, SegmentScorer> WEIGHT_SCORERS;
	
	public TestEvolutionarySegmenterIntegrationSmall() {
		
	}
	
	@Before
	public void setUp() throws Exception {
		
		// Seeding before every test makes each test's outcome independent of test order; the
		// expected profits are checked only under this seed.
		EvolutionarySegmenter.random.setSeed(197); //stable test results
		
		//init modes
		ONE_MODE = new LinkedList<SupervisionMode>();
		TWO_MODES = new LinkedList<SupervisionMode>();
		THREE_MODES = new LinkedList<SupervisionMode>();
		
		ONE_MODE.add(SupervisionMode.HYPOTHESIS);
		
		TWO_MODES.add(SupervisionMode.HYPOTHESIS);
		THREE_MODES.add(SupervisionMode.HYPOTHESIS);
		
		TWO_MODES.add(SupervisionMode.TYPING);
		THREE_MODES.add(SupervisionMode.TYPING);
		
		THREE_MODES.add(SupervisionMode.REFERENCE);
		
		//init scorers
		PROFIT_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
		// The shared maps are filled from THREE_MODES, but every test below builds and uses its
		// own local maps.
		PROFIT_SCORERS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(2, 0));
		PROFIT_SCORERS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(2, 1));
		PROFIT_SCORERS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(1, 0));
		
		WEIGHT_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
		WEIGHT_SCORERS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(1, 0));
		WEIGHT_SCORERS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(1, 1));
		WEIGHT_SCORERS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(2, 0));
		
	}
	
	@Test
	public void test_unimodal_trivialConstraint() {
		
		// A budget of 10000, against 5 in the next test, marks the loose case; feasibility is
		// still asserted explicitly.
		double maxWeight = 10000d;
		
		// The arguments are six words, the budget and 6; the last equals the word count.
		EvolutionarySegmenter tester = new EvolutionarySegmenter(6, maxWeight, 6);
		
		//init scorers
		Map<SupervisionMode, SegmentScorer> profitScorers = new HashMap<SupervisionMode, SegmentScorer>();
		profitScorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1, -1));
		
		Map<SupervisionMode, SegmentScorer> weightScorers = new HashMap<SupervisionMode, SegmentScorer>();
		weightScorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1, 1));
		
		DefaultSegmentScoreTable segmentScoreTable = 
				new SegmentScoreTableFactory().createDuoCriterion(Criterion.UTILITY, Criterion.COST, 
				ONE_MODE, profitScorers, weightScorers, 6);
		
		// No setConfiguration call is made, so the search runs with the segmenter's default
		// configuration; only the best segmentation is kept from the results.
		MutatingSegmentation seg = tester.maximizeSimulatedAnnealing(ONE_MODE, segmentScoreTable, false).getBestResultingSegmentation();
		
		// The checker receives the same table and budget that the search used, so feasibility is
		// judged against the same limit.
		SegmentationScorer scorer = new SegmentationScorer(segmentScoreTable, maxWeight);
		
		Assert.assertTrue(scorer.costConstraintSatisfied(seg));
		// Profit must equal 5 within 0.001; the tolerance absorbs rounding in floating-point sums.
		Assert.assertEquals(5d, scorer.evaluateProfit(seg), 0.001);
		
	}

	@Test
	public void test_unimodal_nontrivialConstraint() {
		
		// The tight single-mode case uses profit and weight scorers built from identical
		// arguments, and the expected profit equals the budget of 5.
		double maxWeight = 5;
		
		EvolutionarySegmenter tester = new EvolutionarySegmenter(6, maxWeight, 6);
		
		//init scorers
		Map<SupervisionMode, SegmentScorer> profitScorers = new HashMap<SupervisionMode, SegmentScorer>();
		profitScorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1));
		
		Map<SupervisionMode, SegmentScorer> weightScorers = new HashMap<SupervisionMode, SegmentScorer>();
		weightScorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1));
		
		DefaultSegmentScoreTable segmentScoreTable = 
				new SegmentScoreTableFactory().createDuoCriterion(Criterion.UTILITY, Criterion.COST, 
				ONE_MODE, profitScorers, weightScorers, 6);
		
		MutatingSegmentation seg = tester.maximizeSimulatedAnnealing(ONE_MODE, segmentScoreTable, false).getBestResultingSegmentation();
		
		SegmentationScorer scorer = new SegmentationScorer(segmentScoreTable, maxWeight);
		
		Assert.assertTrue(scorer.costConstraintSatisfied(seg));
		Assert.assertEquals(5d, scorer.evaluateProfit(seg), 0.001);
		
	}
	
	@Test
	public void test_multimodal_trivialConstraint() {
		
		double maxWeight = 1000;
		
		EvolutionarySegmenter tester = new EvolutionarySegmenter(6, maxWeight, 6);
		
		//init scorers
		Map<SupervisionMode, SegmentScorer> profitScorers = new HashMap<SupervisionMode, SegmentScorer>();
		profitScorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
		profitScorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(1, 1));
		
		Map<SupervisionMode, SegmentScorer> weightScorers = new HashMap<SupervisionMode, SegmentScorer>();
		weightScorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
		// Both weight scorers have 0 as the first argument and differ in the second, 1 for
		// HYPOTHESIS against 2.5 for TYPING.
		weightScorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 2.5));
		
		DefaultSegmentScoreTable segmentScoreTable = 
				new SegmentScoreTableFactory().createDuoCriterion(Criterion.UTILITY, Criterion.COST, 
				TWO_MODES, profitScorers, weightScorers, 6);
		
		MutatingSegmentation seg = tester.maximizeSimulatedAnnealing(TWO_MODES, segmentScoreTable, false).getBestResultingSegmentation();
		
		SegmentationScorer scorer = new SegmentationScorer(segmentScoreTable, maxWeight);
		
		Assert.assertTrue(scorer.costConstraintSatisfied(seg));
		Assert.assertEquals(12, scorer.evaluateProfit(seg), 0.001);
		
	}
	
	@Test
	public void test_multimodal_nontrivialConstraint() {
		
		// Budget 10 is the tight two-mode case. HYPOTHESIS weight arguments are both zero, while
		// TYPING profit and weight both rest on the second argument.
		double maxWeight = 10;
		
		EvolutionarySegmenter tester = new EvolutionarySegmenter(6, maxWeight, 6);
		
		//init scorers
		Map<SupervisionMode, SegmentScorer> profitScorers = new HashMap<SupervisionMode, SegmentScorer>();
		profitScorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(1, 0));
		profitScorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 3));
		
		Map<SupervisionMode, SegmentScorer> weightScorers = new HashMap<SupervisionMode, SegmentScorer>();
		weightScorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
		weightScorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 2.5));
		
		DefaultSegmentScoreTable segmentScoreTable = 
				new SegmentScoreTableFactory().createDuoCriterion(Criterion.UTILITY, Criterion.COST, 
				TWO_MODES, profitScorers, weightScorers, 6);
		
		MutatingSegmentation seg = tester.maximizeSimulatedAnnealing(TWO_MODES, segmentScoreTable, false).getBestResultingSegmentation();
		
		SegmentationScorer scorer = new SegmentationScorer(segmentScoreTable, maxWeight);
		
		Assert.assertTrue(scorer.costConstraintSatisfied(seg));
		// Feasibility is asserted before profit, so a result over budget fails on that check
		// before the expected profit of 14 is compared.
		Assert.assertEquals(14, scorer.evaluateProfit(seg), 0.001);
		
	}
}
