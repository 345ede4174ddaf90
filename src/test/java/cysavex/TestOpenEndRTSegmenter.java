/*
 * Unit tests for OpenEndRTSegmenter. They pin down the values of its two static streak
 * probabilities over five-word utility lists, and the out-of-range indices at which those
 * functions must throw. For five-word recordings, they also fix the expected utility of starting a
 * segment at each word and the segmentation the segmenter picks. Each segmentation test builds a
 * single-criterion cost table for the one TYPING mode and wraps it in a cutoff scorer and a
 * sub-segment scorer, which it hands to a segmenter. It then queries utilityForSegStart for starts
 * 4 down to 0 and calls findSegmentation on the same data. setUp refills the shared mode list
 * before every test, and each segmentation test puts its own scorer into the shared static map
 * before building its table.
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

/**
 * Both static fields are shared across test instances, so each is rebuilt before use rather than
 * left to carry state between tests.
 */
public class TestOpenEndRTSegmenter {

  /**
   * Single-entry mode list. setUp replaces it with a new list before each test, so nothing added
   * in one test carries over to the next.
   */
  private static List<SupervisionMode> ONE_MODE;

  /**
   * Maps the one mode to its scorer. It is assigned afresh inside each segmentation test, never in
   * setUp, so the streak-probability tests leave it untouched.
   */
  private static Map<SupervisionMode, SegmentScorer> COST_SCORERS;

  /**
   * Runs before every test method. ONE_MODE is later read through get(0) as the map key and also
   * handed to the table factory, so the key and the mode list agree.
   */
  @Before
  public void setUp() throws Exception {

    // ========================================================================
    // SETUP FOR BELOW TESTS

    ONE_MODE = new LinkedList<SupervisionMode>();
    // TYPING is the only mode used. Both the scorer map and the table factory receive it.
    ONE_MODE.add(SupervisionMode.TYPING);

  }

  /**
   * With every utility 1.0, the expected value is 1.0 only when both indices are equal, as in
   * (0,0) and (4,4). It is 0.0 once the second index runs past the first, as in (0,1) through
   * (0,4).
   */
  @Test
  public void test_probOfStreakStart() {
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0);
    // (0,0) and (4,4) cover a one-word span at each end of the list.
    Assert.assertEquals(1.0, OpenEndRTSegmenter.probOfStreakStart(0, 0, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakStart(0, 1, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakStart(0, 2, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakStart(0, 3, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakStart(0, 4, wordUtilities), 1e-3);
    Assert.assertEquals(1.0, OpenEndRTSegmenter.probOfStreakStart(4, 4, wordUtilities), 1e-3);
  }

  /**
   * With uniform 0.5 utilities, each expected value is 0.5 raised to (second index − first index +
   * 1). For (0,4) that is 0.5^5 = 0.03125, while (4,4) at the last word gives 0.5^1 = 0.5.
   */
  @Test
  public void test_probOfStreakStart2() {
    List<Double> wordUtilities = Arrays.asList(0.5, 0.5, 0.5, 0.5, 0.5);
    Assert.assertEquals(0.5, OpenEndRTSegmenter.probOfStreakStart(0, 0, wordUtilities), 1e-3);
    Assert.assertEquals(0.25, OpenEndRTSegmenter.probOfStreakStart(0, 1, wordUtilities), 1e-3);
    Assert.assertEquals(0.125, OpenEndRTSegmenter.probOfStreakStart(0, 2, wordUtilities), 1e-3);
    Assert.assertEquals(0.0625, OpenEndRTSegmenter.probOfStreakStart(0, 3, wordUtilities), 1e-3);
    Assert.assertEquals(0.03125, OpenEndRTSegmenter.probOfStreakStart(0, 4, wordUtilities), 1e-3);
    Assert.assertEquals(0.5, OpenEndRTSegmenter.probOfStreakStart(4, 4, wordUtilities), 1e-3);
  }

  /**
   * All-zero utilities make every expected value 0.0, including the single-word spans (0,0) and
   * (4,4).
   */
  @Test
  public void test_probOfStreakStart3() {
    List<Double> wordUtilities = Arrays.asList(0.0, 0.0, 0.0, 0.0, 0.0);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakStart(0, 0, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakStart(0, 1, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakStart(0, 2, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakStart(0, 3, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakStart(0, 4, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakStart(4, 4, wordUtilities), 1e-3);
  }

  /**
   * Index 5 is one past the last of the five words. The test passes only if the call throws
   * ArrayIndexOutOfBoundsException, so the expected value in the assertion is never compared.
   */
  @Test(expected = ArrayIndexOutOfBoundsException.class)
  public void test_probOfStreakStart_fail1() {
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakStart(0, 5, wordUtilities), 1e-3);
  }

  /**
   * A valid first index does not rescue the call: a second index of 5 is still expected to throw.
   */
  @Test(expected = ArrayIndexOutOfBoundsException.class)
  public void test_probOfStreakStart_fail2() {
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakStart(4, 5, wordUtilities), 1e-3);
  }

  /**
   * Both indices at 5, past the end of the list, are expected to throw as well.
   */
  @Test(expected = ArrayIndexOutOfBoundsException.class)
  public void test_probOfStreakStart_fail3() {
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakStart(5, 5, wordUtilities), 1e-3);
  }

  /**
   * A first index (3) greater than the second (1) is also expected to throw
   * ArrayIndexOutOfBoundsException rather than return 0.0.
   */
  @Test(expected = ArrayIndexOutOfBoundsException.class)
  public void test_probOfStreakStart_fail4() {
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakStart(3, 1, wordUtilities), 1e-3);
  }

  @Test
  public void test_probOfStreakEnd() {
    // If everything is good, that doesn't say anything about the likelihood
    // that we'll stop recording.
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0);
    // With all utilities 1.0, every pair whose second index lies within the list (0 to 4) expects
    // 0.0, whether the indices are equal or not.
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 0, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 1, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(1, 1, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 2, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(1, 2, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(2, 2, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 3, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(1, 3, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(2, 3, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(3, 3, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 4, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(1, 4, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(2, 4, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(3, 4, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(4, 4, wordUtilities), 1e-3);
    // A second index equal to the list size, 5, expects 1.0 here and in both tests below, whatever
    // the utilities are.
    Assert.assertEquals(1.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(4, 5, wordUtilities), 1e-3);
  }

  /**
   * (5,5) puts the first index past the last word and must throw, unlike (4,5), whose first index
   * is still valid.
   */
  @Test(expected = ArrayIndexOutOfBoundsException.class)
  public void test_probOfStreakEnd_fail1() {
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0);
    Assert.assertEquals(1.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(5, 5, wordUtilities), 1e-3);
  }

  /**
   * With all utilities 0.0, the expected value is 1.0 exactly when the second index is one more
   * than the first, e.g. (0,1), (1,2), (3,4). It is 0.0 for equal indices or longer gaps such as
   * (0,2).
   */
  @Test
  public void test_probOfStreakEnd2() {
    List<Double> wordUtilities = Arrays.asList(0.0, 0.0, 0.0, 0.0, 0.0);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 0, wordUtilities), 1e-3);
    Assert.assertEquals(1.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 1, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(1, 1, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 2, wordUtilities), 1e-3);
    Assert.assertEquals(1.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(1, 2, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(2, 2, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 3, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(1, 3, wordUtilities), 1e-3);
    Assert.assertEquals(1.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(2, 3, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(3, 3, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 4, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(1, 4, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(2, 4, wordUtilities), 1e-3);
    Assert.assertEquals(1.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(3, 4, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(4, 4, wordUtilities), 1e-3);
    Assert.assertEquals(1.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(4, 5, wordUtilities), 1e-3);
  }

  /**
   * With uniform 0.4 utilities, a pair with equal indices expects 0.0. Otherwise, for a second
   * index below 5, it expects 0.4 raised to (second − first − 1) times 0.6: gap 1 gives 0.6, gap 2
   * gives 0.4·0.6 = 0.24, gap 3 gives 0.096 and gap 4 gives 0.0384.
   */
  @Test
  public void test_probOfStreakEnd3() {
    List<Double> wordUtilities = Arrays.asList(0.4, 0.4, 0.4, 0.4, 0.4);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 0, wordUtilities), 1e-3);
    Assert.assertEquals(0.6, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 1, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(1, 1, wordUtilities), 1e-3);
    Assert.assertEquals(0.24, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 2, wordUtilities), 1e-3);
    Assert.assertEquals(0.60, OpenEndRTSegmenter.probOfStreakEndGivenStart(1, 2, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(2, 2, wordUtilities), 1e-3);
    Assert.assertEquals(0.096, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 3, wordUtilities), 1e-3);
    // The values depend only on the gap, so (1,3) here and (2,4) below both expect 0.24.
    Assert.assertEquals(0.24, OpenEndRTSegmenter.probOfStreakEndGivenStart(1, 3, wordUtilities), 1e-3);
    Assert.assertEquals(0.60, OpenEndRTSegmenter.probOfStreakEndGivenStart(2, 3, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(3, 3, wordUtilities), 1e-3);
    Assert.assertEquals(0.0384, OpenEndRTSegmenter.probOfStreakEndGivenStart(0, 4, wordUtilities), 1e-3);
    Assert.assertEquals(0.096, OpenEndRTSegmenter.probOfStreakEndGivenStart(1, 4, wordUtilities), 1e-3);
    Assert.assertEquals(0.24, OpenEndRTSegmenter.probOfStreakEndGivenStart(2, 4, wordUtilities), 1e-3);
    Assert.assertEquals(0.6, OpenEndRTSegmenter.probOfStreakEndGivenStart(3, 4, wordUtilities), 1e-3);
    Assert.assertEquals(0.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(4, 4, wordUtilities), 1e-3);
    // (4,5) expects 1.0 even though the gap-1 pattern above would give 0.6, so an end index equal
    // to the list size is a distinct case.
    Assert.assertEquals(1.0, OpenEndRTSegmenter.probOfStreakEndGivenStart(4, 5, wordUtilities), 1e-3);
  }

  /**
   * Deadlines of 100 to 104 sit far after every observable time (1 to 5) and after curTime 0.
   * maxScoringSegLen 10 is larger than the five words.
   */
  @Test
  public void test_lotsOfTime() {
    // Test with lots of time, in which case we want to do a great job.
    int numWords = 5;
    // Use a SegmentScorer that is the number of words, since that's what we'll
    // eventually care about maximizing.
    COST_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
    // A fresh map per test, keyed by the mode from ONE_MODE. The scorer's arguments here are (0,
    // 1.0), unlike the (1.0, 0) of the tight-deadline tests.
    COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1.0));
    // The factory builds a cost-only table for the single mode, sized by numWords. Both RT scorers
    // below share it.
    DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory().createSingleCriterion(
            SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
    // Make deadline arbitrary.
    List<Double> wordTimeLimits = Arrays.asList(100.0, 101.0, 102.0, 103.0, 104.0);
    // Word i's audio runs from i to i+1, and its observable time equals that audio end time.
    List<Double> wordTimeObservable = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0);
    List<Double> wordAudioStartTimes = Arrays.asList(0.0, 1.0, 2.0, 3.0, 4.0);
    List<Double> wordAudioEndTimes = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0);
    double probabilityMassToCover = 1.0;
    // Maximum scoring segment length, in words.
    int maxScoringSegLen = 10;
    // Here the cutoff scorer uses its one-argument constructor. The tight-deadline tests pass an
    // extra flag set to true.
    RTSegCutoffSegmentScorer rtSegScorer = new RTSegCutoffSegmentScorer(segmentScoreTable);
    RTSubSegSegmentScorer rtSubSegScorer = new RTSubSegSegmentScorer(segmentScoreTable);
    // probabilityMassToCover 1.0 goes to the constructor and is passed again to each
    // utilityForSegStart call. The last constructor argument is null in every test.
    OpenEndRTSegmenter segmenter = new OpenEndRTSegmenter(rtSegScorer, rtSubSegScorer,
            probabilityMassToCover, maxScoringSegLen, null);
    // No priors.
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0);

    // At timestep 0, we expect to record a particular thing.
    double curTime = 0.0;
    // Starts are queried from the last word back to the first. With all utilities 1.0, the
    // expected values 1 to 5 equal the number of words from the start to the end; for example,
    // start 2 covers words 2, 3 and 4 for 3.0.
    double utility = segmenter.utilityForSegStart(4, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(1.0, utility, 1e-5);
    utility = segmenter.utilityForSegStart(3, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(2.0, utility, 1e-5);
    utility = segmenter.utilityForSegStart(2, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(3.0, utility, 1e-5);
    utility = segmenter.utilityForSegStart(1, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(4.0, utility, 1e-5);
    utility = segmenter.utilityForSegStart(0, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(5.0, utility, 1e-5);
    // findSegmentation gets a new RTData built from the same lists and the same curTime. The
    // asserted result matches the best per-start value above: start 0, with utility 5.0.
    SegmentPath segmentation = segmenter.findSegmentation(new RTData(wordUtilities,
            wordTimeLimits, wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime);
    // One segment is expected, running from word 0 to endIndex 5 (the list size), rather than
    // several shorter ones.
    Assert.assertEquals(1, segmentation.getSize());
    // Should get everything right.
    Assert.assertEquals(0, segmentation.getSegment(0).startIndex);
    Assert.assertEquals(numWords, segmentation.endIndex());
    Assert.assertEquals(5.0, segmentation.getUtility(), 1e-5);
  }

  /**
   * Same setup as test_lotsOfTime, but word 3 has utility 0.0. Each expected per-start value
   * equals the sum of utilities from the start to the end: start 3 gives 0 + 1 = 1.0 and start 0
   * gives 1 + 1 + 1 + 0 + 1 = 4.0.
   */
  @Test
  public void test_lotsOfTime_interruptedStreak() {
    // Test with lots of time, in which case we want to do a great job.
    int numWords = 5;
    // Use a SegmentScorer that is the number of words, since that's what we'll
    // eventually care about maximizing.
    COST_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
    COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1.0));
    DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory().createSingleCriterion(
            SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
    // Make deadline arbitrary.
    List<Double> wordTimeLimits = Arrays.asList(100.0, 101.0, 102.0, 103.0, 104.0);
    List<Double> wordTimeObservable = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0);
    List<Double> wordAudioStartTimes = Arrays.asList(0.0, 1.0, 2.0, 3.0, 4.0);
    List<Double> wordAudioEndTimes = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0);
    double probabilityMassToCover = 1.0;
    // Maximum scoring segment length, in words.
    int maxScoringSegLen = 10;
    RTSegCutoffSegmentScorer rtSegScorer = new RTSegCutoffSegmentScorer(segmentScoreTable);
    RTSubSegSegmentScorer rtSubSegScorer = new RTSubSegSegmentScorer(segmentScoreTable);
    OpenEndRTSegmenter segmenter = new OpenEndRTSegmenter(rtSegScorer, rtSubSegScorer,
            probabilityMassToCover, maxScoringSegLen, null);
    // Only word 3 differs from the all-ones case.
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 0.0, 1.0);

    // At timestep 0, we expect to record a particular thing.
    double curTime = 0.0;
    double utility = segmenter.utilityForSegStart(4, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(1.0, utility, 1e-5);
    // Start 3 begins on the zero-utility word, yet still expects 1.0, the same as start 4 alone.
    utility = segmenter.utilityForSegStart(3, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(1.0, utility, 1e-5);
    utility = segmenter.utilityForSegStart(2, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(2.0, utility, 1e-5);
    utility = segmenter.utilityForSegStart(1, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(3.0, utility, 1e-5);
    utility = segmenter.utilityForSegStart(0, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(4.0, utility, 1e-5);
    // The zero-utility word does not split the result: a single segment from 0 to 5 is still
    // expected, with utility 4.0, the largest per-start value.
    SegmentPath segmentation = segmenter.findSegmentation(new RTData(wordUtilities,
            wordTimeLimits, wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime);
    Assert.assertEquals(1, segmentation.getSize());
    Assert.assertEquals(0, segmentation.getSegment(0).startIndex);
    Assert.assertEquals(numWords, segmentation.endIndex());
    Assert.assertEquals(4.0, segmentation.getUtility(), 1e-5);
  }

  /**
   * Word 3 now has utility 0.5, and every per-start expectation is again the sum of utilities from
   * the start onward: start 3 gives 0.5 + 1 = 1.5, and start 0 gives 4.5.
   */
  @Test
  public void test_lotsOfTime_maybeInterruptedStreak() {
    // Test with lots of time, in which case we want to do a great job.
    int numWords = 5;
    // Use a SegmentScorer that is the number of words, since that's what we'll
    // eventually care about maximizing.
    COST_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
    COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1.0));
    DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory().createSingleCriterion(
            SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
    // Make deadline arbitrary.
    List<Double> wordTimeLimits = Arrays.asList(100.0, 101.0, 102.0, 103.0, 104.0);
    List<Double> wordTimeObservable = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0);
    List<Double> wordAudioStartTimes = Arrays.asList(0.0, 1.0, 2.0, 3.0, 4.0);
    List<Double> wordAudioEndTimes = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0);
    double probabilityMassToCover = 1.0;
    // Maximum scoring segment length, in words.
    int maxScoringSegLen = 10;
    RTSegCutoffSegmentScorer rtSegScorer = new RTSegCutoffSegmentScorer(segmentScoreTable);
    RTSubSegSegmentScorer rtSubSegScorer = new RTSubSegSegmentScorer(segmentScoreTable);
    OpenEndRTSegmenter segmenter = new OpenEndRTSegmenter(rtSegScorer, rtSubSegScorer,
            probabilityMassToCover, maxScoringSegLen, null);
    // Only word 3 changes, sitting between the 1.0 of test_lotsOfTime and the 0.0 of the
    // interrupted-streak test.
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 0.5, 1.0);

    // At timestep 0, we expect to record a particular thing.
    double curTime = 0.0;
    double utility = segmenter.utilityForSegStart(4, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(1.0, utility, 1e-5);
    utility = segmenter.utilityForSegStart(3, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(1.5, utility, 1e-5);
    utility = segmenter.utilityForSegStart(2, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(2.5, utility, 1e-5);
    utility = segmenter.utilityForSegStart(1, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(3.5, utility, 1e-5);
    utility = segmenter.utilityForSegStart(0, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(4.5, utility, 1e-5);
    // The single full segment is expected again, now worth 4.5, halfway between the all-ones 5.0
    // and the zero-utility 4.0.
    SegmentPath segmentation = segmenter.findSegmentation(new RTData(wordUtilities,
            wordTimeLimits, wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime);
    Assert.assertEquals(1, segmentation.getSize());
    Assert.assertEquals(0, segmentation.getSegment(0).startIndex);
    Assert.assertEquals(numWords, segmentation.endIndex());
    Assert.assertEquals(4.5, segmentation.getUtility(), 1e-5);
  }

  /**
   * Word deadlines (2, 3, 4, 8, 9) lie close to the observable times (1 to 5), and queries are
   * made at curTime 1.0. The expected utility rises from 1.0 at start 4 to 2.0 at start 3, then
   * falls to 1.0 at start 2 and 0.0 at starts 1 and 0, so starting earlier is not always expected
   * to be better here.
   */
  @Test
  public void test_barelyEnoughTime() {
    // Test with tight word deadlines.
    int numWords = 5;
    COST_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
    // The scorer arguments are swapped relative to the lots-of-time tests: (1.0, 0) instead of (0,
    // 1.0).
    COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1.0, 0));
    DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory().createSingleCriterion(
            SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
    // Words 0 to 2 have deadlines one time unit after their observable times, while words 3 and 4
    // have four units.
    List<Double> wordTimeLimits = Arrays.asList(2.0, 3.0, 4.0, 8.0, 9.0);
    List<Double> wordTimeObservable = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0);
    List<Double> wordAudioStartTimes = Arrays.asList(0.0, 1.0, 2.0, 3.0, 4.0);
    List<Double> wordAudioEndTimes = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0);
    double probabilityMassToCover = 1.0;
    // Passed to the cutoff scorer's two-argument constructor; the lots-of-time tests use its
    // one-argument form instead.
    boolean allowAnnotationWhenOnlySegmentStartObserved = true;
    // Maximum scoring segment length, in words.
    int maxScoringSegLen = 10;
    RTSegCutoffSegmentScorer rtSegScorer = new RTSegCutoffSegmentScorer(segmentScoreTable, allowAnnotationWhenOnlySegmentStartObserved);
    RTSubSegSegmentScorer rtSubSegScorer = new RTSubSegSegmentScorer(segmentScoreTable);
    OpenEndRTSegmenter segmenter = new OpenEndRTSegmenter(rtSegScorer, rtSubSegScorer,
            probabilityMassToCover, maxScoringSegLen, null);
    // No priors.
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0);

    // At timestep 1, we expect to record a particular thing.
    double curTime = 1.0;
    double utility = segmenter.utilityForSegStart(4, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(1.0, utility, 1e-5);
    utility = segmenter.utilityForSegStart(3, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(2.0, utility, 1e-5);
    utility = segmenter.utilityForSegStart(2, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    // Start 2 is expected to score 1.0, less than start 3's 2.0, even though it spans one more
    // word.
    Assert.assertEquals(1.0, utility, 1e-5);
    utility = segmenter.utilityForSegStart(1, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    // Starts 1 and 0 are expected to be worth nothing at curTime 1.0.
    Assert.assertEquals(0.0, utility, 1e-5);
    utility = segmenter.utilityForSegStart(0, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(0.0, utility, 1e-5);
    // The segmentation is expected to begin at word 3, the start with the highest single-start
    // utility, and run to endIndex 5. Unlike the lots-of-time tests, its segment count is not
    // asserted.
    SegmentPath segmentation = segmenter.findSegmentation(new RTData(wordUtilities,
            wordTimeLimits, wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime);
    Assert.assertEquals(3, segmentation.getSegment(0).startIndex);
    Assert.assertEquals(numWords, segmentation.endIndex());
    Assert.assertEquals(2.0, segmentation.getUtility(), 1e-5);
  }

  /**
   * Same tight-deadline setup as test_barelyEnoughTime except that word 2's utility is 0.5.
   * Compared with that test, starts 2 and 1 each rise by 0.5, to 1.5 and 0.5, while starts 4, 3
   * and 0 keep 1.0, 2.0 and 0.0.
   */
  @Test
  public void test_barelyEnoughTime_maybeInterruptedStreak() {
    // Test with tight word deadlines.
    int numWords = 5;
    COST_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
    COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1.0, 0));
    DefaultSegmentScoreTable segmentScoreTable = new DefaultSegmentScoreTable.SegmentScoreTableFactory().createSingleCriterion(
            SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);
    List<Double> wordTimeLimits = Arrays.asList(2.0, 3.0, 4.0, 8.0, 9.0);
    List<Double> wordTimeObservable = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0);
    List<Double> wordAudioStartTimes = Arrays.asList(0.0, 1.0, 2.0, 3.0, 4.0);
    List<Double> wordAudioEndTimes = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0);
    double probabilityMassToCover = 1.0;
    boolean allowAnnotationWhenOnlySegmentStartObserved = true;
    // Maximum scoring segment length, in words.
    int maxScoringSegLen = 10;
    RTSegCutoffSegmentScorer rtSegScorer = new RTSegCutoffSegmentScorer(segmentScoreTable, allowAnnotationWhenOnlySegmentStartObserved);
    RTSubSegSegmentScorer rtSubSegScorer = new RTSubSegSegmentScorer(segmentScoreTable);
    OpenEndRTSegmenter segmenter = new OpenEndRTSegmenter(rtSegScorer, rtSubSegScorer,
            probabilityMassToCover, maxScoringSegLen, null);
    // Only word 2 is lowered. It lies inside the span of starts 0, 1 and 2 but outside that of
    // start 3.
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 0.5, 1.0, 1.0);

    // At timestep 1, we expect to record a particular thing.
    double curTime = 1.0;
    double utility = segmenter.utilityForSegStart(4, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(1.0, utility, 1e-5);
    utility = segmenter.utilityForSegStart(3, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(2.0, utility, 1e-5);
    // Start 2 begins on the lowered word and expects 1.5, against 1.0 in test_barelyEnoughTime
    // where that word's utility is 1.0.
    utility = segmenter.utilityForSegStart(2, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(1.5, utility, 1e-5);
    utility = segmenter.utilityForSegStart(1, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    // Start 1 is expected to gain 0.5 over the 0.0 it had with all-ones utilities.
    Assert.assertEquals(0.5, utility, 1e-5);
    utility = segmenter.utilityForSegStart(0, new RTData(wordUtilities, wordTimeLimits,
            wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime, probabilityMassToCover, null);
    Assert.assertEquals(0.0, utility, 1e-5);
    // Start 3 still has the highest per-start value, 2.0, so the expected segmentation start, end
    // and utility match test_barelyEnoughTime exactly.
    SegmentPath segmentation = segmenter.findSegmentation(new RTData(wordUtilities,
            wordTimeLimits, wordTimeObservable, wordAudioStartTimes, wordAudioEndTimes), curTime);
    Assert.assertEquals(3, segmentation.getSegment(0).startIndex);
    Assert.assertEquals(numWords, segmentation.endIndex());
    Assert.assertEquals(2.0, segmentation.getUtility(), 1e-5);
  }

}
