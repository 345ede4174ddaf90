/*
 * Checks how a quantized dynamic-programming segmenter chooses which words to keep and how long to
 * wait under per-word time limits. Each test builds a single-criterion COST score table from a
 * ToyLinearSegmentScorer for the one TYPING mode and wraps it in an RTSegCutoffSegmentScorer. The
 * segmenter is given RTData made of per-word utilities, time limits and observable times, and
 * asked for a segmentation at a current time. Assertions check the word range the returned
 * SegmentPath covers, its total utility, and in one case its waiting time. setUp refills ONE_MODE
 * and each test rebuilds COST_SCORERS, so no test relies on another's leftovers.
 */
package cysavex;

import datamodels.segment.SupervisionMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import segmentation.DefaultSegmentScoreTable;
import segmentation.SegmentScoreTable;
import segmentation.SegmentScorer;
import segmentation.ToyLinearSegmentScorer;

/**
 * JUnit test class.
 */
public class TestQuantizedDynamicProgrammingRTSegmenter {
    
    /**
     * Holds exactly one mode after setUp; tests read element 0 as the key for the scorer map and
     * pass the whole list to the table factory.
     */
    private static List<SupervisionMode> ONE_MODE;
    /**
     * Static but reassigned at the top of every test, so its single entry always comes from the
     * running test.
     */
    private static Map<SupervisionMode, SegmentScorer> COST_SCORERS;
    
    /**
     * Set ups testing.
     * 
     * @throws Exception
     */
    @Before
    public void setUp() throws Exception {
        // A fresh list is built rather than appending, so the list has one element however many
        // tests ran before.
        ONE_MODE = new LinkedList<>();
        ONE_MODE.add(SupervisionMode.TYPING);
    }

    /**
     * Test method for plentiful time.
     */
    @Test
    public void test_lotsOfTime() {
        // Must equal the length of the five-element lists below; it sizes the score table and is
        // the expected end index of the path.
        int numWords = 5;
        COST_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
        // Built with 0.0 then 1.0, the reverse of the 1.0 then 0.0 used by the other
        // single-segment tests.
        COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, 1.0));
        DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
                .createSingleCriterion(SegmentScoreTable.Criterion.COST, 
                        ONE_MODE, COST_SCORERS, numWords);

        // Every limit is at least 100 while observable times run only from 0 to 4, so time should
        // not force any word out.
        List<Double> wordTimeLimits = 
                Arrays.asList(new Double[] {100.0, 101.0, 102.0, 103.0, 104.0});
        List<Double> wordTimeObservable = 
                Arrays.asList(new Double[] {0.0, 1.0, 2.0, 3.0, 4.0});
        
        QuantizedDynamicProgrammingRTSegmenter segmenter = 
                new QuantizedDynamicProgrammingRTSegmenter(new RTSegCutoffSegmentScorer(segmentScoreTable));
        
        // All utilities are 1.0, so a path over all five words is worth 5.0.
        List<Double> wordUtilities = Arrays.asList(
                new Double[] {1.0, 1.0, 1.0, 1.0, 1.0});
        double curTime = 0.0;
        
        // curTime 0.0 equals the first word's observable time, so no word is already past before
        // planning starts.
        SegmentPath segmentation1 = segmenter.findSegmentation(new RTData(wordUtilities,
                wordTimeLimits, wordTimeObservable), curTime);
        // End indices are exclusive (later loops use j < endIndex), so start 0 and end 5 with
        // utility 5.0 means every word is kept.
        assertEquals(0, segmentation1.getSegment(0).startIndex);
        assertEquals(numWords, segmentation1.endIndex());
        assertEquals(5.0, segmentation1.getUtility(), 0.00001);
    }
    
    /**
     * Tests barely enough time for inclusion.
     */
    @Test
    public void test_barelyEnoughTime_lowRes() {
        int numWords = 5;
        COST_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
        COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1.0, 0.0));
        DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
                .createSingleCriterion(SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
        
        // Each limit is exactly one second after the word's observable time, which leaves the
        // least slack.
        List<Double> wordTimeLimits = 
                Arrays.asList(new Double[] {1.0, 2.0, 3.0, 4.0, 5.0});
        List<Double> wordTimeObservable = 
                Arrays.asList(new Double[] {0.0, 1.0, 2.0, 3.0, 4.0});
        
        QuantizedDynamicProgrammingRTSegmenter segmenter = 
                new QuantizedDynamicProgrammingRTSegmenter(new RTSegCutoffSegmentScorer(segmentScoreTable));
        
        // One bin per second is the coarsest grid here; the high-resolution test repeats this data
        // with 20.
        segmenter.setBinsPerSecond(1);
        
        List<Double> wordUtilities = Arrays.asList(
                new Double[] {1.0, 1.0, 1.0, 1.0, 1.0});
        double curTime = 0.0;
        SegmentPath segmentation1 = segmenter.findSegmentation(new RTData(wordUtilities,
                wordTimeLimits, wordTimeObservable), curTime);
        
        // Sums utilities over each segment's half-open range [startIndex, endIndex) to check that
        // getUtility matches the words actually covered.
        double gainedUtility = 0.0;
        for (int i = 0; i < segmentation1.getSize(); i++) {
            SegmentPath.PathSegment segment = segmentation1.getSegment(i);
            for (int j = segment.startIndex; j < segment.endIndex; j++) {
                gainedUtility += wordUtilities.get(j);
            }
        }
        // Holds even if segments leave gaps, because gap words are never added to gainedUtility.
        assertEquals(gainedUtility, segmentation1.getUtility(), 0.001);
        assertEquals(0, segmentation1.getSegment(0).startIndex);
        assertEquals(numWords, segmentation1.endIndex());
        assertEquals(5.0, segmentation1.getUtility(), 0.00001);
    }
    
    @Test
    public void test_barelyEnoughTime_highRes() {
        int numWords = 5;
        COST_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
        COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1.0, 0.0));
        DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
                .createSingleCriterion(SegmentScoreTable.Criterion.COST, 
                        ONE_MODE, COST_SCORERS, numWords);
        
        List<Double> wordTimeLimits = 
                Arrays.asList(new Double[] {1.0, 2.0, 3.0, 4.0, 5.0});
        List<Double> wordTimeObservable = 
                Arrays.asList(new Double[] {0.0, 1.0, 2.0, 3.0, 4.0});
        
        QuantizedDynamicProgrammingRTSegmenter segmenter = 
                new QuantizedDynamicProgrammingRTSegmenter(new RTSegCutoffSegmentScorer(segmentScoreTable));
        
        // Twenty bins per second give a 0.05-second grid; the assertions match the one-bin test,
        // so the result must not depend on resolution for this data.
        segmenter.setBinsPerSecond(20);
        
        List<Double> wordUtilities = Arrays.asList(
                new Double[] {1.0, 1.0, 1.0, 1.0, 1.0});
        double curTime = 0.0;
        SegmentPath segmentation1 = segmenter.findSegmentation(new RTData(wordUtilities,
                wordTimeLimits, wordTimeObservable), curTime);
        
        // Same recount as the low-resolution test: e.g. one segment [0,5) adds five utilities of
        // 1.0 to give 5.0.
        double gainedUtility = 0.0;
        for (int i = 0; i < segmentation1.getSize(); i++) {
            SegmentPath.PathSegment segment = segmentation1.getSegment(i);
            for (int j = segment.startIndex; j < segment.endIndex; j++) {
                gainedUtility += wordUtilities.get(j);
            }
        }
        assertEquals(gainedUtility, segmentation1.getUtility(), 0.001);
        assertEquals(0, segmentation1.getSegment(0).startIndex);
        assertEquals(numWords, segmentation1.endIndex());
        assertEquals(5.0, segmentation1.getUtility(), 0.00001);
    }
    
    /**
     * Test method for skipping a word.
     */
    @Test
    public void test_skipFirstWord() {
        int numWords = 5;
        COST_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
        COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1.0, 0.0));
        DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
                .createSingleCriterion(SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
        
        List<Double> wordTimeLimits = 
                Arrays.asList(new Double[] {1.0, 2.0, 3.0, 4.0, 5.0});
        List<Double> wordTimeObservable = 
                Arrays.asList(new Double[] {0.0, 1.0, 2.0, 3.0, 4.0});
        
        QuantizedDynamicProgrammingRTSegmenter segmenter = 
                new QuantizedDynamicProgrammingRTSegmenter(new RTSegCutoffSegmentScorer(segmentScoreTable));

        List<Double> wordUtilities = Arrays.asList(
                new Double[] {1.0, 1.0, 1.0, 1.0, 1.0});
        // curTime 1.0 already equals word 0's limit of 1.0, and the test expects that word to be
        // dropped.
        double curTime = 1.0;
        SegmentPath segmentation1 = segmenter.findSegmentation(new RTData(wordUtilities,
                wordTimeLimits, wordTimeObservable), curTime);
        // Start index 1 with end 5 and utility 4.0 means words 1 to 4 are kept and only word 0 is
        // lost.
        assertEquals(1, segmentation1.getSegment(0).startIndex);
        assertEquals(numWords, segmentation1.endIndex());
        assertEquals(4.0, segmentation1.getUtility(), 0.00001);
    }
    
    /**
     * Tests forcing the system to wait
     */
    @Test
    public void test_waiting() {
        int numWords = 5;
        COST_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
        COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1.0, 0.0));
        DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
                .createSingleCriterion(SegmentScoreTable.Criterion.COST, 
                        ONE_MODE, COST_SCORERS, numWords);
        
        // All limits are 12.0 and the first observable time is 2.0, one second after curTime 1.0,
        // so no word can be observed yet when planning starts.
        List<Double> wordTimeLimits = 
                Arrays.asList(new Double[] {12.0, 12.0, 12.0, 12.0, 12.0});
        List<Double> wordTimeObservable = 
                Arrays.asList(new Double[] {2.0, 3.0, 4.0, 5.0, 6.0});
        
        QuantizedDynamicProgrammingRTSegmenter segmenter = 
                new QuantizedDynamicProgrammingRTSegmenter(new RTSegCutoffSegmentScorer(segmentScoreTable));
        
        // One bin per second, so the expected waits fall on whole seconds.
        segmenter.setBinsPerSecond(1);
        
        List<Double> wordUtilities = Arrays.asList(
                new Double[] {1.0, 1.0, 1.0, 1.0, 1.0});
        double curTime = 1.0;
        SegmentPath segmentation1 = segmenter.findSegmentation(new RTData(wordUtilities,
                wordTimeLimits, wordTimeObservable), curTime);
        // Printing only aids inspection and has no effect on the assertions.
        System.out.println(segmentation1);
        assertEquals(0, segmentation1.getSegment(0).startIndex);
        // The wait must reach the observable time of the segment's last word: for a segment ending
        // at index 5, word 4 is observable at 6.0, so the wait is 6.0 - 1.0 = 5.0.
        assertEquals(wordTimeObservable.get(segmentation1.getSegment(0).endIndex - 1) - curTime, 
                segmentation1.getSegment(0).waitingTime, 0.0001);
        // Together with the previous assertion this forces startTime to equal curTime, here 1.0,
        // since start + (obs - 1.0) = obs.
        assertEquals(wordTimeObservable.get(segmentation1.getSegment(0).endIndex - 1),
                segmentation1.getSegment(0).startTime + segmentation1.getSegment(0).waitingTime, 0.0001);
        assertEquals(numWords, segmentation1.endIndex());
        assertEquals(5.0, segmentation1.getUtility(), 0.00001);
    }
    
    /**
     * Test to ensure the algorithm is still using the proper cost measurements
     */
    @Test
    public void test_skipMostWords() {
        // Twenty words, matched by each of the three twenty-element lists below.
        int numWords = 20;
        COST_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
        // Scorer built with 1.6 and 0.0; the later assertions depend on this value.
        COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1.6, 0.0));
        DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory()
                .createSingleCriterion(SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
        
        // Each word's limit is two seconds after its observable time, e.g. word 3 becomes
        // observable at 3.0 and is limited at 5.0.
        List<Double> wordTimeLimits = 
                Arrays.asList(new Double[] {2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0,
                        11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0, 18.0, 19.0, 20.0, 21.0});
        List<Double> wordTimeObservable = 
                Arrays.asList(new Double[] {0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 
                        10.0, 11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0, 18.0, 19.0});
        // Nonzero utility sits only in the pairs at indices 3-4, 8-9, 13-14 and 18-19; every other
        // word is worth 0.
        List<Double> wordUtilities = Arrays.asList(
                new Double[] {0.0, 0.0, 0.0, 1.0, 1.0, 0.0, 0.0, 0.0, 1.0, 1.0, 0.0, 0.0,
                        0.0, 1.0, 1.0, 0.0, 0.0, 0.0, 1.0, 1.0});
        
        QuantizedDynamicProgrammingRTSegmenter segmenter = 
                new QuantizedDynamicProgrammingRTSegmenter(new RTSegCutoffSegmentScorer(segmentScoreTable));
        // Two bins per second give a 0.5-second grid.
        segmenter.setBinsPerSecond(2);
        double curTime = 1.0;
        SegmentPath segmentation1 = segmenter.findSegmentation(new RTData(wordUtilities,
                wordTimeLimits, wordTimeObservable), curTime);
        // Four segments are expected, each confined within one useful pair by the bounds below, so
        // no zero-utility word is covered.
        assertEquals(4, segmentation1.getSize());
        assertTrue(segmentation1.getSegment(0).startIndex >= 3);
        assertTrue(segmentation1.getSegment(0).endIndex <= 5);
        assertTrue(segmentation1.getSegment(1).startIndex >= 8);
        assertTrue(segmentation1.getSegment(1).endIndex <= 10);
        assertTrue(segmentation1.getSegment(2).startIndex >= 13);
        assertTrue(segmentation1.getSegment(2).endIndex <= 15);
        assertTrue(segmentation1.getSegment(3).startIndex >= 18); 
        assertTrue(segmentation1.getSegment(3).endIndex <= 20);
        // The four pairs hold 8.0 in total, but only 4.0 is expected, so under these costs half
        // the useful words are not kept.
        assertEquals(4.0, segmentation1.getUtility(), 0.00001);
    }

}
