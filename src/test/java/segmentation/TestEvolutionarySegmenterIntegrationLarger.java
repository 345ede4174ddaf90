/*
 * Runs simulated-annealing segmentation on a 50-word, two-mode score table for a grid of starting
 * temperatures and Lagrangian multipliers. For each setting it prints the acceptance rate, the
 * feasible ratio, and the mean and best feasible scores. setUp reseeds the segmenter's shared
 * static random generator and rebuilds the mode lists before every test. Each test then calls
 * computeStatistics once per multiplier value, and each call builds a fresh segmenter,
 * configuration and score table. No test asserts anything, so a test fails only if a call throws.
 */
package segmentation;

import datamodels.segment.SupervisionMode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import segmentation.DefaultSegmentScoreTable.SegmentScoreTableFactory;
import segmentation.EvolutionarySegmenterConfiguration.EvolutionarySegmenterConfigurationFactory;
import segmentation.SegmentScoreTable.Criterion;

public class TestEvolutionarySegmenterIntegrationLarger {
	
	/**
	 * Although the field is static, setUp reassigns it before every test, so no list or map
	 * carries over from one test to the next.
	 */
	private static List<SupervisionMode> ONE_MODE;
	
	private static List<SupervisionMode> TWO_MODES;
	
	private static List<SupervisionMode> THREE_MODES;
	
	/**
	 * Keyed by mode, with one scorer for each of the three modes; computeStatistics builds its own
	 * two-mode maps and does not read this one or WEIGHT_SCORERS.
	 */
	private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS;
	
	private static Map<SupervisionMode, SegmentScorer> WEIGHT_SCORERS;
	
	public TestEvolutionarySegmenterIntegrationLarger() {
		
	}
	
	@Before
	public void setUp() throws Exception {
		
		// random is reached through the class name, so it is static and this seed governs every
		// segmenter the test creates. It is reset only here, so each run in a test's loop
		// continues the random stream where the previous run left it, and the printed figures
		// depend on the loop order.
		EvolutionarySegmenter.random.setSeed(197); //stable test results
		
		//init modes
		ONE_MODE = new LinkedList<SupervisionMode>();
		TWO_MODES = new LinkedList<SupervisionMode>();
		THREE_MODES = new LinkedList<SupervisionMode>();
		
		ONE_MODE.add(SupervisionMode.HYPOTHESIS);
		
		// The lists share a prefix: HYPOTHESIS first, then TYPING, with REFERENCE only in
		// THREE_MODES. Index 0 and index 1 therefore name the same mode in TWO_MODES and
		// THREE_MODES.
		TWO_MODES.add(SupervisionMode.HYPOTHESIS);
		THREE_MODES.add(SupervisionMode.HYPOTHESIS);
		
		TWO_MODES.add(SupervisionMode.TYPING);
		THREE_MODES.add(SupervisionMode.TYPING);
		
		THREE_MODES.add(SupervisionMode.REFERENCE);
		
		//init scorers
		PROFIT_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
		// Indices 0, 1 and 2 of THREE_MODES pick HYPOTHESIS, TYPING and REFERENCE, so each mode
		// gets exactly one profit scorer and, below, one weight scorer.
		PROFIT_SCORERS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(2, 0));
		PROFIT_SCORERS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(2, 1));
		PROFIT_SCORERS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(1, 0));
		
		WEIGHT_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
		WEIGHT_SCORERS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(1, 0));
		WEIGHT_SCORERS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(1, 1));
		WEIGHT_SCORERS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(2, 0));
		
	}
	
	/**
	 * Performs one annealing run for the given starting temperature and multiplier and returns its
	 * statistics. Every object is built fresh per call, so consecutive calls are linked only
	 * through the shared static random stream.
	 */
	private EvolutionarySegmentationResults computeStatistics(double temperature, double lambda){
		
		int numWords = 50;
		
		double maxWeight = 50d;
		
		// The cast truncates toward zero: 0.4 * 50 = 20.0 gives 20, whereas a count of 51 would
		// give 20.4 and also 20.
		int maxSegmentLen = (int) (0.4 * numWords);
		
		EvolutionarySegmenter tester = new EvolutionarySegmenter(numWords, maxWeight, maxSegmentLen);
		
		EvolutionarySegmenterConfigurationFactory configFactory = new EvolutionarySegmenterConfiguration.EvolutionarySegmenterConfigurationFactory();
		// create() is called only after all five fields below are set; any factory field not
		// assigned here keeps its default.
		configFactory.maxTemperatureChanges = 1;
		// The integer-loop tests pass values 0 to -29, which are widened to double on the way into
		// computeStatistics.
		configFactory.initialLagrangianMultiplier = lambda;
		configFactory.initalTemperature = temperature;
		configFactory.mutateInFeatureSpaceProb = 1d;
		configFactory.numIterationsPerTemperature = 10000;
		tester.setConfiguration(configFactory.create());
		
		//init scorers
		Map<SupervisionMode, SegmentScorer> profitScorers = new HashMap<SupervisionMode, SegmentScorer>();
		// TWO_MODES.get(0) is HYPOTHESIS and get(1) is TYPING. HYPOTHESIS scorers use only the
		// first constructor argument (3 for profit, 2 for weight), and TYPING scorers use only the
		// second (1 and 2), with the other argument zero.
		profitScorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(3, 0));
		profitScorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 1));
		
		Map<SupervisionMode, SegmentScorer> weightScorers = new HashMap<SupervisionMode, SegmentScorer>();
		weightScorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(2, 0));
		weightScorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 2));
		
		// The table is built from both local scorer maps for both modes over the same 50 words
		// that the segmenter was sized for, under the UTILITY and COST criteria.
		DefaultSegmentScoreTable segmentScoreTable = 
				new SegmentScoreTableFactory().createDuoCriterion(Criterion.UTILITY, Criterion.COST, 
				TWO_MODES, profitScorers, weightScorers, numWords);
		
		// The false flag goes straight to the annealer; the returned results supply the four
		// figures the tests print.
		EvolutionarySegmentationResults results = tester.maximizeSimulatedAnnealing(TWO_MODES, segmentScoreTable, false);
		
		return results;
		
	}
	
	/**
	 * Sweeps the multiplier over the integers 0 down to -29 at temperature 10 and prints one block
	 * per value.
	 */
	@Test
	public void test_mediumTightBudget_competingModes_uniformTokens0() {
		System.out.println("------");
		double temperature = 10d;
		// The loop stops after -29 because of the > -30 test, giving 30 runs of 10000 iterations
		// each.
		for (int lambda = 0; lambda > -30; --lambda){
			
			EvolutionarySegmentationResults results = computeStatistics(temperature, lambda);
			// Here lambda is an int, so it prints without a decimal part even though the run
			// received it as a double.
			System.out.println(new StringBuilder("lambda: ").append(lambda).toString());
			System.out.println(new StringBuilder("acceptance rate: ").append(results.getAcceptanceRate()).toString());
			System.out.println(new StringBuilder("feasible ratio: ").append(results.getFeasibleRatio()).toString());
			System.out.println(new StringBuilder("mean feasible score: ").append(results.getMeanFeasibleScore()).toString());
			System.out.println(new StringBuilder("best feasible score: ").append(results.getBestFeasibleScore()).toString());
			System.out.println("------");
			
		}
		
		
	}
	
	/**
	 * Same integer sweep as the temperature-10 test, at temperature 1.
	 */
	@Test
	public void test_mediumTightBudget_competingModes_uniformTokens1() {
		System.out.println("------");
		double temperature = 1d;
		for (int lambda = 0; lambda > -30; --lambda){
			
			EvolutionarySegmentationResults results = computeStatistics(temperature, lambda);
			System.out.println(new StringBuilder("lambda: ").append(lambda).toString());
			System.out.println(new StringBuilder("acceptance rate: ").append(results.getAcceptanceRate()).toString());
			System.out.println(new StringBuilder("feasible ratio: ").append(results.getFeasibleRatio()).toString());
			System.out.println(new StringBuilder("mean feasible score: ").append(results.getMeanFeasibleScore()).toString());
			System.out.println(new StringBuilder("best feasible score: ").append(results.getBestFeasibleScore()).toString());
			System.out.println("------");
			
		}
		
		
	}
	
	/**
	 * Same integer sweep at temperature 0.1.
	 */
	@Test
	public void test_mediumTightBudget_competingModes_uniformTokens2() {
		System.out.println("------");
		double temperature = 0.1d;
		for (int lambda = 0; lambda > -30; --lambda){
			
			EvolutionarySegmentationResults results = computeStatistics(temperature, lambda);
			System.out.println(new StringBuilder("lambda: ").append(lambda).toString());
			System.out.println(new StringBuilder("acceptance rate: ").append(results.getAcceptanceRate()).toString());
			System.out.println(new StringBuilder("feasible ratio: ").append(results.getFeasibleRatio()).toString());
			System.out.println(new StringBuilder("mean feasible score: ").append(results.getMeanFeasibleScore()).toString());
			System.out.println(new StringBuilder("best feasible score: ").append(results.getBestFeasibleScore()).toString());
			System.out.println("------");
			
		}
		
		
	}
	
	/**
	 * Same integer sweep at temperature 0.01.
	 */
	@Test
	public void test_mediumTightBudget_competingModes_uniformTokens3() {
		System.out.println("------");
		double temperature = 0.01d;
		for (int lambda = 0; lambda > -30; --lambda){
			
			EvolutionarySegmentationResults results = computeStatistics(temperature, lambda);
			System.out.println(new StringBuilder("lambda: ").append(lambda).toString());
			System.out.println(new StringBuilder("acceptance rate: ").append(results.getAcceptanceRate()).toString());
			System.out.println(new StringBuilder("feasible ratio: ").append(results.getFeasibleRatio()).toString());
			System.out.println(new StringBuilder("mean feasible score: ").append(results.getMeanFeasibleScore()).toString());
			System.out.println(new StringBuilder("best feasible score: ").append(results.getBestFeasibleScore()).toString());
			System.out.println("------");
			
		}
		
		
	}
	
	/**
	 * Same integer sweep at temperature 0.001, the lowest in the grid.
	 */
	@Test
	public void test_mediumTightBudget_competingModes_uniformTokens4() {
		System.out.println("------");
		double temperature = 0.001d;
		for (int lambda = 0; lambda > -30; --lambda){
			
			EvolutionarySegmentationResults results = computeStatistics(temperature, lambda);
			System.out.println(new StringBuilder("lambda: ").append(lambda).toString());
			System.out.println(new StringBuilder("acceptance rate: ").append(results.getAcceptanceRate()).toString());
			System.out.println(new StringBuilder("feasible ratio: ").append(results.getFeasibleRatio()).toString());
			System.out.println(new StringBuilder("mean feasible score: ").append(results.getMeanFeasibleScore()).toString());
			System.out.println(new StringBuilder("best feasible score: ").append(results.getBestFeasibleScore()).toString());
			System.out.println("------");
			
		}
		
		
	}
	
	/**
	 * Finer sweep of the multiplier from -2.5 toward -5.5 in steps of 0.1 at temperature 10, about
	 * 30 runs.
	 */
	@Test
	public void test_mediumTightBudget_competingModes_uniformTokens10() {
		System.out.println("------");
		double temperature = 10d;
		// Subtracting 0.1 repeatedly accumulates binary rounding error. Printed values such as
		// -2.6 may therefore show extra digits, and whether a value near -5.5 passes the > -5.5
		// test depends on that error.
		for (double lambda = -2.5d; lambda > -5.5d; lambda -= 0.1d){
			
			EvolutionarySegmentationResults results = computeStatistics(temperature, lambda);
			System.out.println(new StringBuilder("lambda: ").append(lambda).toString());
			System.out.println(new StringBuilder("acceptance rate: ").append(results.getAcceptanceRate()).toString());
			System.out.println(new StringBuilder("feasible ratio: ").append(results.getFeasibleRatio()).toString());
			System.out.println(new StringBuilder("mean feasible score: ").append(results.getMeanFeasibleScore()).toString());
			System.out.println(new StringBuilder("best feasible score: ").append(results.getBestFeasibleScore()).toString());
			System.out.println("------");
			
		}
		
		
	}
	
	/**
	 * Same fine sweep at temperature 1.
	 */
	@Test
	public void test_mediumTightBudget_competingModes_uniformTokens11() {
		System.out.println("------");
		double temperature = 1d;
		for (double lambda = -2.5d; lambda > -5.5d; lambda -= 0.1d){
			
			EvolutionarySegmentationResults results = computeStatistics(temperature, lambda);
			System.out.println(new StringBuilder("lambda: ").append(lambda).toString());
			System.out.println(new StringBuilder("acceptance rate: ").append(results.getAcceptanceRate()).toString());
			System.out.println(new StringBuilder("feasible ratio: ").append(results.getFeasibleRatio()).toString());
			System.out.println(new StringBuilder("mean feasible score: ").append(results.getMeanFeasibleScore()).toString());
			System.out.println(new StringBuilder("best feasible score: ").append(results.getBestFeasibleScore()).toString());
			System.out.println("------");
			
		}
		
		
	}
	
	/**
	 * Same fine sweep at temperature 0.1.
	 */
	@Test
	public void test_mediumTightBudget_competingModes_uniformTokens12() {
		System.out.println("------");
		double temperature = 0.1d;
		for (double lambda = -2.5d; lambda > -5.5d; lambda -= 0.1d){
			
			EvolutionarySegmentationResults results = computeStatistics(temperature, lambda);
			System.out.println(new StringBuilder("lambda: ").append(lambda).toString());
			System.out.println(new StringBuilder("acceptance rate: ").append(results.getAcceptanceRate()).toString());
			System.out.println(new StringBuilder("feasible ratio: ").append(results.getFeasibleRatio()).toString());
			System.out.println(new StringBuilder("mean feasible score: ").append(results.getMeanFeasibleScore()).toString());
			System.out.println(new StringBuilder("best feasible score: ").append(results.getBestFeasibleScore()).toString());
			System.out.println("------");
			
		}
		
		
	}
	
	/**
	 * Same fine sweep at temperature 0.01.
	 */
	@Test
	public void test_mediumTightBudget_competingModes_uniformTokens13() {
		System.out.println("------");
		double temperature = 0.01d;
		for (double lambda = -2.5d; lambda > -5.5d; lambda -= 0.1d){
			
			EvolutionarySegmentationResults results = computeStatistics(temperature, lambda);
			System.out.println(new StringBuilder("lambda: ").append(lambda).toString());
			System.out.println(new StringBuilder("acceptance rate: ").append(results.getAcceptanceRate()).toString());
			System.out.println(new StringBuilder("feasible ratio: ").append(results.getFeasibleRatio()).toString());
			System.out.println(new StringBuilder("mean feasible score: ").append(results.getMeanFeasibleScore()).toString());
			System.out.println(new StringBuilder("best feasible score: ").append(results.getBestFeasibleScore()).toString());
			System.out.println("------");
			
		}
		
		
	}
	
	/**
	 * Same fine sweep at temperature 0.001.
	 */
	@Test
	public void test_mediumTightBudget_competingModes_uniformTokens14() {
		System.out.println("------");
		double temperature = 0.001d;
		for (double lambda = -2.5d; lambda > -5.5d; lambda -= 0.1d){
			
			EvolutionarySegmentationResults results = computeStatistics(temperature, lambda);
			System.out.println(new StringBuilder("lambda: ").append(lambda).toString());
			System.out.println(new StringBuilder("acceptance rate: ").append(results.getAcceptanceRate()).toString());
			System.out.println(new StringBuilder("feasible ratio: ").append(results.getFeasibleRatio()).toString());
			System.out.println(new StringBuilder("mean feasible score: ").append(results.getMeanFeasibleScore()).toString());
			System.out.println(new StringBuilder("best feasible score: ").append(results.getBestFeasibleScore()).toString());
			System.out.println("------");
			
		}
		
		
	}
}
