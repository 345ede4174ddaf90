/*
 * Checks AStarRTSegmenter on five words of utility 1 each, with a single TYPING mode and a cost
 * table built from a toy linear scorer wrapped in RTSegCutoffSegmentScorer. Each test builds its
 * own scorer map and table, runs findSegmentation once from a given current time, and asserts the
 * first segment's start index, the path's end index and the path utility. The cases vary the word
 * time limits and the current time to show when the first word is kept or dropped.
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

public class TestAStarRTSegmenter {
	
	
	private static List<SupervisionMode> ONE_MODE;
	
	private static Map<SupervisionMode, SegmentScorer> COST_SCORERS;

	@Before
	public void setUp() throws Exception {
		
		// Rebuilt before every test, so each test reads the same lone TYPING mode at index 0.
		ONE_MODE = new LinkedList<>();
		ONE_MODE.add(SupervisionMode.TYPING);
		
	}

	@Test
	public void test_lotsOfTime() {
		int numWords = 5;
		
		// The static map is replaced in each test, so no scorer carries over from an earlier test.
		COST_SCORERS = new HashMap<>();
		COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1.));
		DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory().createSingleCriterion(SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
		
		// Limits of 100 to 104 lie far past every observable time of 0 to 4, so time should not
		// restrict the path here.
		List<Double> wordTimeLimits = Arrays.asList(100., 101., 102., 103., 104.);
		List<Double> wordTimeObservable = Arrays.asList(0., 1., 2., 3., 4.);
		
		AStarRTSegmenter segmenter = new AStarRTSegmenter(new RTSegCutoffSegmentScorer(segmentScoreTable));
		
		List<Double> wordUtilities = Arrays.asList(1., 1., 1., 1., 1.);
		double curTime = 0;
		SegmentPath segmentation = segmenter.findSegmentation(
				new RTData(wordUtilities, wordTimeLimits, wordTimeObservable),
				curTime);
		
		Assert.assertEquals(0, segmentation.getSegment(0).startIndex);
		Assert.assertEquals(numWords, segmentation.endIndex());
		// All five words of utility 1 are covered, giving 5 × 1 = 5.0.
		Assert.assertEquals(5.0, segmentation.getUtility(), 0.00001);
		
		
	}
	
	
	@Test
	public void test_barelyEnoughTime() {
		int numWords = 5;
		
		COST_SCORERS = new HashMap<>();
		COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1., 0));
		DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory().createSingleCriterion(SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
		
		// Word i becomes observable at time i and expires at i + 1, leaving exactly one time unit
		// per word.
		List<Double> wordTimeLimits = Arrays.asList(1., 2., 3., 4., 5.);
		List<Double> wordTimeObservable = Arrays.asList(0., 1., 2., 3., 4.);
		
		AStarRTSegmenter segmenter = new AStarRTSegmenter(new RTSegCutoffSegmentScorer(segmentScoreTable));
		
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
		
		AStarRTSegmenter segmenter = new AStarRTSegmenter(new RTSegCutoffSegmentScorer(segmentScoreTable));
		
		List<Double> wordUtilities = Arrays.asList(1., 1., 1., 1., 1.);
		// The only change from test_barelyEnoughTime is starting at time 1 instead of 0.
		double curTime = 1;
		SegmentPath segmentation = segmenter.findSegmentation(
				new RTData(wordUtilities, wordTimeLimits, wordTimeObservable),
				curTime);
		
		// With the clock at 1, word 0 (limit 1) is expected to be skipped, so the path starts at
		// word 1.
		Assert.assertEquals(1, segmentation.getSegment(0).startIndex);
		Assert.assertEquals(numWords, segmentation.endIndex());
		// Words 1 to 4 remain, so 4 × 1 = 4.0.
		Assert.assertEquals(4.0, segmentation.getUtility(), 0.00001);
		
	}

}
