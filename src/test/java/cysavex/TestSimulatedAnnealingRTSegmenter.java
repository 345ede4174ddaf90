/*
 * Tests SimulatedAnnealingRTSegmenter with a single-mode cost table wrapped in
 * RTSegCutoffSegmentScorer. Each test checks where the found path starts, that it ends at
 * numWords, and its total utility, for five words of utility 1 under different time limits and
 * start times. Each test builds its own cost scorer and table, and setUp rebuilds the one-mode
 * list before every test.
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

public class TestSimulatedAnnealingRTSegmenter {
    /**
     * List of transcription modes to be used
     */
    private static List<SupervisionMode> ONE_MODE;
    /** Map from modes to the corresponding cost scorer **/
    private static Map<SupervisionMode, SegmentScorer> COST_SCORERS;

    /**
     * Refills the static mode list before each test so every test sees exactly one mode, TYPING.
     */
    @Before
    public void setUp() throws Exception {
        ONE_MODE = new LinkedList<>();
        ONE_MODE.add(SupervisionMode.TYPING);
    }

    @Test
    public void test_lotsOfTime() {
        int numWords = 5;
        int maxSegmentLen = 20;
        boolean verbose = false;

        // COST_SCORERS is static but reassigned in each test, so a test only sees its own scorer.
        // Its key set must equal the modes in ONE_MODE, or createSingleCriterion throws.
        COST_SCORERS = new HashMap<>();
        COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1));
        // Because the factory's maxLen is left null, the table holds every segment [i, j) with i
        // <= j <= numWords, and COST is its only criterion.
        DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
                .createSingleCriterion(SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
        // The limits lie far above the observable times 0 to 4.
        List<Double> wordTimeLimits = Arrays.asList(100D, 101D, 102D, 103D, 104D);
        List<Double> wordTimeObservable = Arrays.asList(0D, 1D, 2D, 3D, 4D);
        SimulatedAnnealingRTSegmenter segmenter = new SimulatedAnnealingRTSegmenter(
                numWords, new RTSegCutoffSegmentScorer(segmentScoreTable), maxSegmentLen, verbose);
        List<Double> wordUtilities = Arrays.asList(1D, 1D, 1D, 1D, 1D);
        double curTime = 0.;
        SegmentPath segmentation1 = segmenter
                .findSegmentation(new RTData(wordUtilities, wordTimeLimits, wordTimeObservable), curTime);
        // The expected path runs from word 0 to numWords, so all five utilities of 1 add up to 5.
        Assert.assertEquals(0, segmentation1.getSegment(0).startIndex);
        Assert.assertEquals(numWords, segmentation1.endIndex());
        Assert.assertEquals(5, segmentation1.getUtility(), 1e-5);
    }

    @Test
    public void test_barelyEnoughTime() {
        int numWords = 5;
        int maxSegmentLen = 20;
        boolean verbose = false;

        COST_SCORERS = new HashMap<>();
        COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1, 0));
        DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
                .createSingleCriterion(SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
        // Each limit is exactly one above its observable time, and the test still expects all five
        // words, with utility 5.
        List<Double> wordTimeLimits = Arrays.asList(1., 2., 3., 4., 5.);
        List<Double> wordTimeObservable = Arrays.asList(0., 1., 2., 3., 4.);
        SimulatedAnnealingRTSegmenter segmenter = new SimulatedAnnealingRTSegmenter(
                numWords, new RTSegCutoffSegmentScorer(segmentScoreTable), maxSegmentLen, verbose);
        List<Double> wordUtilities = Arrays.asList(1D, 1D, 1D, 1D, 1D);
        double curTime = 0.;
        SegmentPath segmentation1 = segmenter
                .findSegmentation(new RTData(wordUtilities, wordTimeLimits, wordTimeObservable), curTime);
        Assert.assertEquals(0, segmentation1.getSegment(0).startIndex);
        Assert.assertEquals(numWords, segmentation1.endIndex());
        Assert.assertEquals(5, segmentation1.getUtility(), 1e-5);
    }

    @Test
    public void test_skipFirstWord() {
        int numWords = 5;
        int maxSegmentLen = 20;
        boolean verbose = true;

        COST_SCORERS = new HashMap<>();
        COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1, 0));
        DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
                .createSingleCriterion(SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
        List<Double> wordTimeLimits = Arrays.asList(1., 2., 3., 4., 5.);
        List<Double> wordTimeObservable = Arrays.asList(0D, 1D, 2D, 3D, 4D);
        SimulatedAnnealingRTSegmenter segmenter = new SimulatedAnnealingRTSegmenter(
                numWords, new RTSegCutoffSegmentScorer(segmentScoreTable), maxSegmentLen, verbose);
        List<Double> wordUtilities = Arrays.asList(1D, 1D, 1D, 1D, 1D);
        // Starting at time 1 instead of 0 with the same limits, the test expects word 0 to be
        // dropped. The path should then start at index 1, and the utility should fall to 4 = 5 -
        // 1.
        double curTime = 1.;
        SegmentPath segmentation1 = segmenter
                .findSegmentation(new RTData(wordUtilities, wordTimeLimits, wordTimeObservable), curTime);
        Assert.assertEquals(1, segmentation1.getSegment(0).startIndex);
        Assert.assertEquals(numWords, segmentation1.endIndex());
        Assert.assertEquals(4, segmentation1.getUtility(), 1e-5);
    }
}
