/*
 * Runs the same three scenarios as the A* segmenter tests against GreedyRTSegmenter, using one
 * TYPING mode, five words of utility 1 and a cost table from a toy linear scorer behind
 * RTSegCutoffSegmentScorer. Each test builds a fresh scorer map and score table, calls
 * findSegmentation once and checks where the path starts, that it ends at word 5, and its utility.
 * Only the time limits, the scorer arguments and the current time differ between cases.
 */
package cysavex;

import datamodels.segment.SupervisionMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import segmentation.DefaultSegmentScoreTable;
import segmentation.SegmentScoreTable;
import segmentation.SegmentScorer;
import segmentation.ToyLinearSegmentScorer;

public class TestGreedyRTSegmenter {
	
	
	private static List<SupervisionMode> ONE_MODE;
	
	private static Map<SupervisionMode, SegmentScorer> COST_SCORERS;

	@Before
	public void setUp() throws Exception {
		
		// Recreated before every test so the lone mode at index 0 is always TYPING.
		ONE_MODE = new LinkedList<>();
		ONE_MODE.add(SupervisionMode.TYPING);
		
	}

	@Test
	public void test_lotsOfTime() {
		int numWords = 5;
		
		COST_SCORERS = new HashMap<>();
		// The scorer arguments here differ from the other two tests, which both use (1., 0).
		COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1.));
		DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory().createSingleCriterion(SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
		
		// Every limit is far beyond the last observable time of 4, so the deadline should not cut
		// any word.
		List<Double> wordTimeLimits = Arrays.asList(100., 101., 102., 103., 104.);
		List<Double> wordTimeObservable = Arrays.asList(0., 1., 2., 3., 4.);
		
		GreedyRTSegmenter segmenter = new GreedyRTSegmenter(new RTSegCutoffSegmentScorer(segmentScoreTable));
		
		List<Double> wordUtilities = Arrays.asList(1., 1., 1., 1., 1.);
		double curTime = 0;
		SegmentPath segmentation = segmenter.findSegmentation(
				new RTData(wordUtilities, wordTimeLimits, wordTimeObservable),
				curTime);
		
		Assert.assertEquals(0, segmentation.getSegment(0).startIndex);
		Assert.assertEquals(numWords, segmentation.endIndex());
		// Full coverage of five words worth 1 each yields 5.0.
		Assert.assertEquals(5.0, segmentation.getUtility(), 0.00001);
		
		
	}
	
	
	@Test
	public void test_barelyEnoughTime() {
		int numWords = 5;
		
		COST_SCORERS = new HashMap<>();
		COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1., 0));
		DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory().createSingleCriterion(SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
		
		// Each limit sits one unit after the word's observable time (observable 0..4, limits
		// 1..5), the tightest case that still keeps every word.
		List<Double> wordTimeLimits = Arrays.asList(1., 2., 3., 4., 5.);
		List<Double> wordTimeObservable = Arrays.asList(0., 1., 2., 3., 4.);
		
		GreedyRTSegmenter segmenter = new GreedyRTSegmenter(new RTSegCutoffSegmentScorer(segmentScoreTable));
		
		List<Double> wordUtilities = Arrays.asList(1., 1., 1., 1., 1.);
		double curTime = 0;
		SegmentPath segmentation = segmenter.findSegmentation(
				new RTData(wordUtilities, wordTimeLimits, wordTimeObservable),
				curTime);
		
		Assert.assertEquals(0, segmentation.getSegment(0).startIndex);
		Assert.assertEquals(numWords, segmentation.endIndex());
		Assert.assertEquals(5.0, segmentation.getUtility(), 0.00001);
		
	}
	
	
	
	@Test
	public void test_skipFirstWord() {
		int numWords = 5;
		
		COST_SCORERS = new HashMap<>();
		COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1., 0));
		DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory().createSingleCriterion(SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
		
		List<Double> wordTimeLimits = Arrays.asList(1., 2., 3., 4., 5.);
		List<Double> wordTimeObservable = Arrays.asList(0., 1., 2., 3., 4.);
		
		GreedyRTSegmenter segmenter = new GreedyRTSegmenter(new RTSegCutoffSegmentScorer(segmentScoreTable));
		
		List<Double> wordUtilities = Arrays.asList(1., 1., 1., 1., 1.);
		// Same data as test_barelyEnoughTime, but the clock starts at 1.
		double curTime = 1;
		SegmentPath segmentation = segmenter.findSegmentation(
				new RTData(wordUtilities, wordTimeLimits, wordTimeObservable),
				curTime);
		
		// At time 1, word 0's limit of 1 is reached, so the expected path begins at word 1.
		Assert.assertEquals(1, segmentation.getSegment(0).startIndex);
		Assert.assertEquals(numWords, segmentation.endIndex());
		// Four remaining words of utility 1 give 4.0.
		Assert.assertEquals(4.0, segmentation.getUtility(), 0.00001);
		
	}

}
