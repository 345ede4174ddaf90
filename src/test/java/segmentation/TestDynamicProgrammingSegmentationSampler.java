/*
 * Tests the dynamic-programming segmentation sampler on tiny word sequences scored by linear toy
 * scorers. Each test builds one scorer map per supervision mode, wraps the maps in a two-criterion
 * score table and a Lagrangian scorer, then calls forwardFilter, backwardSample or
 * sampleSegmentation. The forward expectations encode one recurrence: entry 0 is 0, and entry k is
 * the log of the average, over every allowed last-segment length and mode, of exp(earlier entry +
 * segment score / temperature). The sampling tests repeat 100 trials and check segment counts,
 * start positions or modes against thresholds. setUp rebuilds the shared mode lists and scorer
 * maps before each test and seeds the static random generator.
 */
package segmentation;

import datamodels.segment.SupervisionMode;
import segmentation.SegmentScoreTable.Criterion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TestDynamicProgrammingSegmentationSampler {
	
	/**
	 * Built fresh in setUp before each test; the tests shown here call only the sampler.
	 */
	public EvolutionarySegmenter tester;
	
	@Before
	public void setUp() throws Exception {
		tester = new EvolutionarySegmenter(10, 10, 10); 
		// Fixing the seed of the static generator makes any draws from it repeat from run to run,
		// so threshold assertions on sampled results give the same outcome each time.
		EvolutionarySegmenter.random.setSeed(197);
		
		// The three lists are nested prefixes of one order, HYPOTHESIS, TYPING, REFERENCE, so
		// index i of TWO_MODES and THREE_MODES is the same mode. The tests key their maps with any
		// of the lists because of this.
		ONE_MODE = new LinkedList<SupervisionMode>();
		TWO_MODES = new LinkedList<SupervisionMode>();
		THREE_MODES = new LinkedList<SupervisionMode>();			
		ONE_MODE.add(SupervisionMode.HYPOTHESIS);
		TWO_MODES.add(SupervisionMode.HYPOTHESIS);
		THREE_MODES.add(SupervisionMode.HYPOTHESIS);
		TWO_MODES.add(SupervisionMode.TYPING);
		THREE_MODES.add(SupervisionMode.TYPING);
		THREE_MODES.add(SupervisionMode.REFERENCE);		
		
		// Each of the three modes gets its own scorer with equal coefficients. The expected values
		// in the tests treat (1, 0) as a score of one per word and (0, 1) as a score of one per
		// segment.
		PROFIT_SCORERS_WORDS = new HashMap<SupervisionMode, SegmentScorer>();
		PROFIT_SCORERS_WORDS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(1, 0));
		PROFIT_SCORERS_WORDS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(1, 0));
		PROFIT_SCORERS_WORDS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(1, 0));		
		
		PROFIT_SCORERS_SEGMENTS = new HashMap<SupervisionMode, SegmentScorer>();
		PROFIT_SCORERS_SEGMENTS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
		PROFIT_SCORERS_SEGMENTS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(0, 1));
		PROFIT_SCORERS_SEGMENTS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(0, 1));
		
		// Same three modes, but with a different coefficient pair for each mode.
		PROFIT_SCORERS_SEGMENTS_VARIOUS = new HashMap<SupervisionMode, SegmentScorer>();
		PROFIT_SCORERS_SEGMENTS_VARIOUS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(0, 2));
		PROFIT_SCORERS_SEGMENTS_VARIOUS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(1, 1));
		PROFIT_SCORERS_SEGMENTS_VARIOUS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(2, 0));
	}

	/**
	 * Static, yet reassigned in setUp, so each test starts with new lists and maps.
	 */
	private static List<SupervisionMode> ONE_MODE, TWO_MODES, THREE_MODES;
	
	private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS_WORDS, 
		PROFIT_SCORERS_SEGMENTS, PROFIT_SCORERS_SEGMENTS_VARIOUS;

	@Test
	public void testForwardMatrices_uniformPerWord(){
		int numWords = 3;
		int maxSegLen = 3;
		double temperature = 1.0;
		
		DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
		
		Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>(),
				weights = new HashMap<SupervisionMode, SegmentScorer>();
		scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1, 0));
		// The second map holds only zero-coefficient scorers, so whatever the second criterion
		// adds is zero for every segment.
		weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 0));
		
		DefaultSegmentScoreTable segmentScoreTable = 
				new DefaultSegmentScoreTable.SegmentScoreTableFactory().
				createDuoCriterion(Criterion.UTILITY, Criterion.COST, ONE_MODE, scorers, weights, numWords);
		
		// The same constructor arguments appear in every test, so the cases differ only in their
		// scorers, modes, lengths and temperature.
		LagrangianSegmentScorer lagrangianSegmentScoreTable = 
				new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);
		
		// The returned array has numWords + 1 entries; index k covers the first k words starting
		// at the offset passed first, here 0.
		Double[] mat = dp.forwardFilter(0, maxSegLen, numWords, ONE_MODE, lagrangianSegmentScoreTable, temperature);
		
		// Entry 0 is the empty prefix, so its log value is 0.
		assertEquals(0., mat[0], 0.001);
		assertEquals(1., mat[1], 0.001);
		assertEquals(2., mat[2], 0.001);
		assertEquals(3., mat[3], 0.001);
		
	}
	
	
	
	@Test
	public void testForwardMatrices_uniformPerWord_temp2(){
		int numWords = 3;
		int maxSegLen = 3;
		double temperature = 2.0;
		
		DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
		
		Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>(),
				weights = new HashMap<SupervisionMode, SegmentScorer>();
		scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1, 0));
		weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 0));
		
		DefaultSegmentScoreTable segmentScoreTable = 
				new DefaultSegmentScoreTable.SegmentScoreTableFactory().
				createDuoCriterion(Criterion.UTILITY, Criterion.COST, ONE_MODE, scorers, weights, numWords);
		
		LagrangianSegmentScorer lagrangianSegmentScoreTable = 
				new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);
		
		Double[] mat = dp.forwardFilter(0, maxSegLen, numWords, ONE_MODE, lagrangianSegmentScoreTable, temperature);
		
		assertEquals(0., mat[0], 0.001);
		assertEquals(0.5, mat[1], 0.001);
		assertEquals(1., mat[2], 0.001);
		assertEquals(1.5, mat[3], 0.001);
		
	}
		
	
	@Test
	public void testForwardMatrices_uniformPerWord_threeEqualModes(){
		int numWords = 4;
		int maxSegLen = 4;
		double temperature = 1.0;
		
		DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
		
		DefaultSegmentScoreTable segmentScoreTable = 
				new DefaultSegmentScoreTable.SegmentScoreTableFactory().
				createDuoCriterion(Criterion.UTILITY, Criterion.COST, THREE_MODES, PROFIT_SCORERS_WORDS, 
						PROFIT_SCORERS_WORDS, numWords);
		
		LagrangianSegmentScorer lagrangianSegmentScoreTable = 
				new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);
		
		Double[] mat = dp.forwardFilter(0, maxSegLen, numWords, THREE_MODES, lagrangianSegmentScoreTable, temperature);
		
		assertEquals(1., mat[1], 0.001);
		assertEquals( 2., mat[2], 0.001);
		assertEquals( 3., mat[3], 0.001);
		assertEquals( 4., mat[4], 0.001);
	}
	
	
	@Test
	public void testForwardMatrices_uniformPerSegment(){
		int numWords = 2;
		int maxSegLen = 2;
		double temperature = 1.0;
		
		
		DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
		
		Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>(),
				weights = new HashMap<SupervisionMode, SegmentScorer>();
		scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1));
		weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 0));
		
		DefaultSegmentScoreTable segmentScoreTable = 
				new DefaultSegmentScoreTable.SegmentScoreTableFactory().
				createDuoCriterion(Criterion.UTILITY, Criterion.COST, ONE_MODE, scorers, weights, numWords);
		
		LagrangianSegmentScorer lagrangianSegmentScoreTable = 
				new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);
		
		Double[] mat = dp.forwardFilter(0, maxSegLen, numWords, ONE_MODE, lagrangianSegmentScoreTable, temperature);
		
		assertEquals(1., 	mat[1], 0.001);
		// The 0.5 is the average over two choices of last-segment length, not a sum, so the value
		// is below the log of the plain sum.
		assertEquals(Math.log(0.5 * (Math.E + Math.E * Math.E)), 	mat[2], 0.001);
	}
	
	
	@Test
	public void testForwardMatrices_uniformPerSegment_multipleIdenticalModes(){
		int numWords = 2;
		int maxSegLen = 2;
		double temperature = 1.0;
				
		DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
		
		Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>(),
				weights = new HashMap<SupervisionMode, SegmentScorer>();
		scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
		scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 1));
		weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
		weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));
		
		DefaultSegmentScoreTable segmentScoreTable = 
				new DefaultSegmentScoreTable.SegmentScoreTableFactory().
				createDuoCriterion(Criterion.UTILITY, Criterion.COST, TWO_MODES, scorers, weights, numWords);
		
		LagrangianSegmentScorer lagrangianSegmentScoreTable = 
				new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);
		
		Double[] mat = dp.forwardFilter(0, maxSegLen, numWords, TWO_MODES, lagrangianSegmentScoreTable, temperature);
		
		assertEquals(1., 	mat[1], 0.001);
		assertEquals(Math.log(0.5 * (Math.E + Math.E * Math.E)), 	mat[2], 0.001);
	}
	

	@Test
	public void testForwardMatrices_various(){
		int numWords = 3;
		int maxSegLen = 3;
		double temperature = 1.0;

		DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
		
		Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>(),
				weights = new HashMap<SupervisionMode, SegmentScorer>();
		scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(1, 0));
		scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 2));		
		weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
		weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));
		
		DefaultSegmentScoreTable segmentScoreTable = 
				new DefaultSegmentScoreTable.SegmentScoreTableFactory().
				createDuoCriterion(Criterion.UTILITY, Criterion.COST, TWO_MODES, scorers, weights, numWords);
		
		LagrangianSegmentScorer lagrangianSegmentScoreTable = 
				new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);
		
		Double[] mat = dp.forwardFilter(0, maxSegLen, numWords, TWO_MODES, lagrangianSegmentScoreTable, temperature);
		
		// One word allows one length and two modes, scoring 1 and 2. Averaging those gives u =
		// log(0.5 * (e + e^2)).
		assertEquals(Math.log(0.5 * (Math.E + Math.E * Math.E)), 	mat[1], 0.001);			
		final double u = Math.log(0.5 * (Math.E + Math.E * Math.E));
		// Four options, each weighted 1/4. A two-word segment scores 2 in either mode, giving
		// 2e^2. A one-word segment after entry 1 gives e^(u+1) for HYPOTHESIS and e^(u+2) for
		// TYPING.
		assertEquals(Math.log( 0.25 * (2 * Math.E * Math.E + Math.pow(Math.E, u + 1) + Math.pow(Math.E, u + 2))), mat[2], 0.001);
	}	
	
	
	/** Test with maxSegLen == 1 */
	@Test
	public void testForwardMatrices_uniformPerSegment_maxSegLen1(){
		// With maxSegLen 1 every word is its own segment, so each step has one option. The
		// per-segment score of 1 adds exactly 1 per word.
		int numWords = 4;
		int maxSegLen = 1;
		double temperature = 1.0;
		
		DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
		
		Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>(),
				weights = new HashMap<SupervisionMode, SegmentScorer>();
		scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1));
		// The weight is keyed by THREE_MODES.get(0), which is the same HYPOTHESIS entry as
		// ONE_MODE.get(0).
		weights.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(0, 0)); 
		
		DefaultSegmentScoreTable segmentScoreTable = 
				new DefaultSegmentScoreTable.SegmentScoreTableFactory().
				createDuoCriterion(Criterion.UTILITY, Criterion.COST, ONE_MODE, scorers, weights, numWords);
		
		LagrangianSegmentScorer lagrangianSegmentScoreTable = 
				new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);
		
		Double[] mat = dp.forwardFilter(0, maxSegLen, numWords, ONE_MODE, lagrangianSegmentScoreTable, temperature);
		
		assertEquals( 1., mat[1], 0.001);
		assertEquals( 2., mat[2], 0.001);
		assertEquals( 3., mat[3], 0.001);
		assertEquals( 4., mat[4], 0.001);
		
	}
	
	
	
	
	@Test
	public void testForwardMatrices_various_maxSegLen(){
		int numWords = 3;
		int maxSegLen = 1;
		double temperature = 1.0;
		
		DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
		
		Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>(),
				weights = new HashMap<SupervisionMode, SegmentScorer>();
		scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(1, 0));
		scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 2));		
		weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
		weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));
		
		DefaultSegmentScoreTable segmentScoreTable = 
				new DefaultSegmentScoreTable.SegmentScoreTableFactory().
				createDuoCriterion(Criterion.UTILITY, Criterion.COST, TWO_MODES, scorers, weights, numWords);
		
		
		LagrangianSegmentScorer lagrangianSegmentScoreTable = 
				new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);
		
		Double[] mat = dp.forwardFilter(0, maxSegLen, numWords, ONE_MODE, lagrangianSegmentScoreTable, temperature);
		
		final double u = Math.log(0.5 * (Math.E + Math.E * Math.E));
		assertEquals( 	u, 	mat[1], 0.001);			
		// Same recurrence applied again: u2 is built from u exactly as u is built from entry 0.
		final double u2 = Math.log( 0.5 * (Math.pow(Math.E, 1 + u) + Math.pow(Math.E, 2 + u)));
		assertEquals( 	u2, 	 mat[2], 0.001);
		
		assertEquals(Math.log( 0.5 * (Math.pow(Math.E, 1 + u2) + Math.pow(Math.E, 2 + u2))), mat[3], 0.001);
	}
		
	
	@Test 
	public void testBackwardSample_trivial(){		
		double numTrials = 100;
		double numSegmentSum = 0.0;
		for(int i = 0; i < numTrials; i++){
			int numWords = 4;
			int maxSegLen = 1;
			double temperature = 0.01;
			
			DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
			
			Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>(),
					weights = new HashMap<SupervisionMode, SegmentScorer>();
			scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1));
			weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 0));
			
			DefaultSegmentScoreTable segmentScoreTable = 
					new DefaultSegmentScoreTable.SegmentScoreTableFactory().
					createDuoCriterion(Criterion.UTILITY, Criterion.COST, ONE_MODE, scorers, weights, numWords);
			
			LagrangianSegmentScorer lagrangianSegmentScoreTable = 
					new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);
			
			Double[] forwardMatrix = dp.forwardFilter(0, maxSegLen, numWords, ONE_MODE, lagrangianSegmentScoreTable, temperature);
			// backwardSample consumes the forward table from the same offset, modes, scorer and
			// temperature. It returns one PositionAndMode per sampled segment, so the list size is
			// the segment count.
			List<PositionAndMode> res = dp.backwardSample(0, numWords, forwardMatrix, ONE_MODE, lagrangianSegmentScoreTable, temperature);
			
			numSegmentSum += (double) res.size();
		}
		
		assertEquals(4.0, numSegmentSum / (double)numTrials, 0.001);		
	}
	
	
	@Test 
	public void testBackwardSample_lowTemp(){
		
		double numTrials = 100;
		double numSegmentSum = 0.0;
		for(int i = 0; i < numTrials; i++){
		
			int numWords = 4;
			int maxSegLen = 4;
			double temperature = 0.0001;
			
			DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
			
			Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>(),
					weights = new HashMap<SupervisionMode, SegmentScorer>();
			scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 5));
			weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 0));
			
			DefaultSegmentScoreTable segmentScoreTable = 
					new DefaultSegmentScoreTable.SegmentScoreTableFactory().
					createDuoCriterion(Criterion.UTILITY, Criterion.COST, ONE_MODE, scorers, weights, numWords);
			
			LagrangianSegmentScorer lagrangianSegmentScoreTable = 
					new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);
			
			Double[] forwardMatrix = dp.forwardFilter(0, maxSegLen, numWords, ONE_MODE, lagrangianSegmentScoreTable, temperature);
			List<PositionAndMode> res = dp.backwardSample(0, numWords, forwardMatrix, ONE_MODE, lagrangianSegmentScoreTable, temperature);
			
			numSegmentSum += (double) res.size();
		}
		
		assertTrue((numSegmentSum / (double)numTrials) > 3.5);		
	}
	
	
	@Test 
	public void testBackwardSample_highTemp(){		
		double numTrials = 100;
		double numSegmentSum = 0.0;
		for(int i = 0; i < numTrials; i++){
		
			int numWords = 4;
			int maxSegLen = 4;
			double temperature = 1000;
			
			DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
			
			Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>(),
					weights = new HashMap<SupervisionMode, SegmentScorer>();
			scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1));
			weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 0));
			
			DefaultSegmentScoreTable segmentScoreTable = 
					new DefaultSegmentScoreTable.SegmentScoreTableFactory().
					createDuoCriterion(Criterion.UTILITY, Criterion.COST, ONE_MODE, scorers, weights, numWords);
			
			LagrangianSegmentScorer lagrangianSegmentScoreTable = 
					new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);
			
			Double[] forwardMatrix = dp.forwardFilter(0, maxSegLen, numWords, ONE_MODE, lagrangianSegmentScoreTable, temperature);
			List<PositionAndMode> res = dp.backwardSample(0, numWords, forwardMatrix, ONE_MODE, lagrangianSegmentScoreTable, temperature);
			
			numSegmentSum += (double) res.size();
		}
		
		assertTrue((numSegmentSum / (double)numTrials) < 3.5);		
	}
	
	@Test 
	public void testBackwardSample_maxSegLen2(){	
		
		//10 words with at most 2 words per segment need at least 5 segments
		for(int i = 0; i <100; i++){
		
			int numWords = 10;
			int maxSegLen = 2;
			double temperature = 1.0;
			
			DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
			
			Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>(),
					weights = new HashMap<SupervisionMode, SegmentScorer>();
			scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 2));
			scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(1, 1));		
			weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
			weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0)); 
			
			DefaultSegmentScoreTable segmentScoreTable = 
					new DefaultSegmentScoreTable.SegmentScoreTableFactory().
					createDuoCriterion(Criterion.UTILITY, Criterion.COST, TWO_MODES, scorers, weights, numWords);
			
			LagrangianSegmentScorer lagrangianSegmentScoreTable = 
					new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);
			
			Double[] forwardMatrix = dp.forwardFilter(0, maxSegLen, numWords, TWO_MODES, lagrangianSegmentScoreTable, temperature);
			List<PositionAndMode> res = dp.backwardSample(0, numWords, forwardMatrix, TWO_MODES, lagrangianSegmentScoreTable, temperature);
			
			assertTrue( res.size() >= 5);		
		}
		
	}
	
	
	@Test 
	public void testBackwardSample_segLenProbably2(){
		double len2count = 0.0;
		double numTrials = 100.0;
		
		for(int i = 0; i < numTrials; i++){		
			int numWords = 4;
			int maxSegLen = 2;
			double temperature = 0.0001; 
			
			DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
			
			Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>(),
					weights = new HashMap<SupervisionMode, SegmentScorer>();
			scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(1, -10));
			scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(2, -10));		
			weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
			weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0)); 
			
			DefaultSegmentScoreTable segmentScoreTable = 
					new DefaultSegmentScoreTable.SegmentScoreTableFactory().
					createDuoCriterion(Criterion.UTILITY, Criterion.COST, TWO_MODES, scorers, weights, numWords);
			
			LagrangianSegmentScorer lagrangianSegmentScoreTable = 
					new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);
			
			Double[] forwardMatrix = dp.forwardFilter(0, maxSegLen, numWords, TWO_MODES, lagrangianSegmentScoreTable, temperature);
			List<PositionAndMode> res = dp.backwardSample(0, numWords, forwardMatrix, TWO_MODES, lagrangianSegmentScoreTable, temperature);
			
			// Checking positions 0 then 2 also relies on the list running from the first segment
			// forward, each entry holding its segment's start word.
			if(res.size() == 2 && res.get(0).position == 0 && res.get(1).position == 2){
				len2count ++;
			}
		}
		
		assertTrue( len2count / numTrials > 0.9);
		
	
	}
	

	@Test 
	public void testBackwardSample_modeProbably1(){
		double mode1count = 0.0;
		double numTrials = 100.0;
		
		for(int i = 0; i < numTrials; i++){
		
			int numWords = 4;
			int maxSegLen = 4;
			double temperature = 1.; 
			
			DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
			
			Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>(),
					weights = new HashMap<SupervisionMode, SegmentScorer>();
			scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
			scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 10));		
			weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
			weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));
			
			DefaultSegmentScoreTable segmentScoreTable = 
					new DefaultSegmentScoreTable.SegmentScoreTableFactory().
					createDuoCriterion(Criterion.UTILITY, Criterion.COST, TWO_MODES, scorers, weights, numWords);
			
			// numWords + 1 entries, the same length forwardFilter returns for four words.
			Double[] forwardMatrix = new Double[] {0.,0.,0.,0.,0.};
			
			LagrangianSegmentScorer lagrangianSegmentScoreTable = 
					new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);
			
			List<PositionAndMode> res = dp.backwardSample(0, numWords, forwardMatrix, TWO_MODES, lagrangianSegmentScoreTable, temperature);
			
			// The mode is compared by reference; this works because SupervisionMode values are
			// looked up from the shared list.
			if(res.size() >= 1 && res.get(0).position == 0 && res.get(0).mode == TWO_MODES.get(1)){
				mode1count ++;
			}
		}
		

		assertTrue( mode1count / numTrials > 0.9);
	}
		
	
	@Test
	public void testForwardBackward(){
		double mode1count = 0.0;
		double numTrials = 100.0;
		
		for(int i = 0; i < numTrials; i++){
		
			int numWords = 6;
			int maxSegLen = 4;
			int offset = 2; 
			double temperature = 1; 
			
			DynamicProgrammingSegmentationSampler dp = new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);
			
			Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>(),
					weights = new HashMap<SupervisionMode, SegmentScorer>();
			scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
			// The per-segment bonus of 10 for TYPING favours many short segments, so the cut
			// usually has at least three segments. In most trials the third of them is drawn in
			// TYPING mode.
			scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 10));		
			weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
			weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));
			
			DefaultSegmentScoreTable segmentScoreTable = 
					new DefaultSegmentScoreTable.SegmentScoreTableFactory().
					createDuoCriterion(Criterion.UTILITY, Criterion.COST, TWO_MODES, scorers, weights, numWords);
			
			LagrangianSegmentScorer lagrangianSegmentScoreTable = 
					new LagrangianSegmentScorer(segmentScoreTable, 0.0, 10000, 0, numWords);

			List<PositionAndMode> res = dp.sampleSegmentation(offset, numWords - offset, TWO_MODES, lagrangianSegmentScoreTable, temperature);
			// Java's assert keyword is checked only when the JVM runs with assertions enabled,
			// unlike the JUnit assertions used elsewhere.
			assert (res.get(0).position == 2);
			if (res.size() >= 1 && res.get(0).position == 2 && res.get(2).mode == TWO_MODES.get(1)){
				mode1count ++;
			}
		}
		assertTrue(mode1count / numTrials > 0.9);
	}
	
	
	@Test
	public void logScaleSumExp() {
		List<Double> exponents = new ArrayList<Double>();
		exponents.add(Double.valueOf(4.9));
		exponents.add(Double.valueOf(40.0));
		assertEquals(Math.log((0.3 * (Math.exp(4.9) + Math.exp(40.0)))), DynamicProgrammingSegmentationSampler.logScaleSumExp(0.3, exponents), 0.0001);
	}

	

}
