/*
 * Unit tests pinning down how SegmentPath behaves: its constructor and extendBySegment reject a
 * segment that starts inside an earlier one, endIndex reports the last segment's end, and
 * reachesTarget decides whether a path already collects all the word utility still worth
 * collecting. The reachesTarget cases build a cost-only DefaultSegmentScoreTable for the single
 * TYPING mode, wrap it in an RTSegCutoffSegmentScorer, and change one input at a time: word count,
 * word utilities, or the current time.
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

public class TestSegmentPath {

  /**
   * Static fields are rebuilt by setUp before every test, so no test sees another test's scorer
   * maps.
   */
  private static List<SupervisionMode> ONE_MODE;
  private static Map<SupervisionMode, SegmentScorer> UTILITY_SCORERS;
  private static Map<SupervisionMode, SegmentScorer> COST_SCORERS;

  /**
   * Maps the single TYPING mode to its own ToyLinearSegmentScorer, keyed through ONE_MODE.get(0)
   * so the map keys and the mode list always match.
   */
  @Before
  public void setUp() throws Exception {
    ONE_MODE = new LinkedList<>();
    ONE_MODE.add(SupervisionMode.TYPING);

    UTILITY_SCORERS = new HashMap<>();
    UTILITY_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, 1.0));

    COST_SCORERS = new HashMap<>();
    COST_SCORERS.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, 2.0));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testIllegalSegments() {
    // Segment (1,5) starts at 1, inside (0,2), and the constructor is expected to reject that
    // overlap.
    List<SegmentPath.PathSegment> segments = Arrays.asList(new SegmentPath.PathSegment(0, 2),
        new SegmentPath.PathSegment(1, 5));
    new SegmentPath(segments);
  }

  @Test
  public void testEndIndex() {
    List<SegmentPath.PathSegment> segments = Arrays.asList(new SegmentPath.PathSegment(0, 2),
        new SegmentPath.PathSegment(4, 5), new SegmentPath.PathSegment(10, 12));
    SegmentPath path = new SegmentPath(segments);
    // The segments (0,2), (4,5) and (10,12) leave gaps, and endIndex still reports the end of the
    // last segment, 12.
    Assert.assertEquals(12, path.endIndex());
  }

  @Test
  public void testExtension_legal() {
    List<SegmentPath.PathSegment> segments = Arrays.asList(new SegmentPath.PathSegment(0, 2),
        new SegmentPath.PathSegment(4, 5), new SegmentPath.PathSegment(10, 12));
    SegmentPath path = new SegmentPath(segments);
    // extendBySegment returns a path rather than changing this one, so the result must be
    // reassigned; 13 starts after the old end 12.
    path = path.extendBySegment(13, 15);

    Assert.assertEquals(15, path.endIndex());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testExtension_illegal() {
    List<SegmentPath.PathSegment> segments = Arrays.asList(new SegmentPath.PathSegment(0, 2),
        new SegmentPath.PathSegment(4, 5), new SegmentPath.PathSegment(10, 12));
    SegmentPath path = new SegmentPath(segments);
    // The new segment starts at 11, which falls inside the last segment (10,12), so an
    // IllegalArgumentException is expected.
    path.extendBySegment(11, 15);
  }

  @Test
  public void testReachesTarget_trivialTrue() {
    List<SegmentPath.PathSegment> segments = Arrays.asList(new SegmentPath.PathSegment(0, 2),
        new SegmentPath.PathSegment(4, 5), new SegmentPath.PathSegment(10, 12));
    SegmentPath path = new SegmentPath(segments);

    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0,
        1.0);

    // Twelve words, matching the twelve utilities and time limits, and the path already ends at
    // 12.
    int numWords = 12;

    DefaultSegmentScoreTable segmentScoreTable =
        new DefaultSegmentScoreTable.SegmentScoreTableFactory().createSingleCriterion(
            SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);

    List<Double> wordTimeLimits = Arrays.asList(10.0, 11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0,
        18.0, 19.0, 20.0, 21.0);

    double curTime = 0.0;

    // No word lies beyond the path's end of 12, so the path is expected to reach the target.
    Assert.assertTrue(path.reachesTarget(wordUtilities, new RTSegCutoffSegmentScorer(segmentScoreTable),
        wordTimeLimits, curTime, numWords));
  }

  @Test
  public void testReachesTarget_false() {
    List<SegmentPath.PathSegment> segments = Arrays.asList(new SegmentPath.PathSegment(0, 2),
        new SegmentPath.PathSegment(4, 5), new SegmentPath.PathSegment(10, 12));
    SegmentPath path = new SegmentPath(segments);

    // Fifteen words, so words 12 to 14 lie beyond the path, each with utility 1.0.
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0,
        1.0, 1.0, 1.0, 1.0);

    int numWords = 15;

    DefaultSegmentScoreTable segmentScoreTable =
        new DefaultSegmentScoreTable.SegmentScoreTableFactory().createSingleCriterion(
            SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);

    List<Double> wordTimeLimits = Arrays.asList(10.0, 11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0,
        18.0, 19.0, 20.0, 21.0, 22.0, 23.0, 24.0);

    double curTime = 0.0;

    // At time 0 the words past the path still carry utility and have limits of 22 to 24, so the
    // path is expected to fall short.
    Assert.assertFalse(path.reachesTarget(wordUtilities, new RTSegCutoffSegmentScorer(segmentScoreTable),
        wordTimeLimits, curTime, numWords));
  }

  @Test
  public void testReachesTarget_true_noUtility() {
    List<SegmentPath.PathSegment> segments = Arrays.asList(new SegmentPath.PathSegment(0, 2),
        new SegmentPath.PathSegment(4, 5), new SegmentPath.PathSegment(10, 12));
    SegmentPath path = new SegmentPath(segments);

    // Same setup as the false case, except words 12 to 14 have utility 0.0; the expected true
    // shows that words with no utility do not hold the path back.
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0,
        1.0, 0.0, 0.0, 0.0);

    int numWords = 15;

    DefaultSegmentScoreTable segmentScoreTable =
        new DefaultSegmentScoreTable.SegmentScoreTableFactory().createSingleCriterion(
            SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);

    List<Double> wordTimeLimits = Arrays.asList(10.0, 11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0,
        18.0, 19.0, 20.0, 21.0, 22.0, 23.0, 24.0);

    double curTime = 0.0;

    Assert.assertTrue(path.reachesTarget(wordUtilities, new RTSegCutoffSegmentScorer(segmentScoreTable),
        wordTimeLimits, curTime, numWords));
  }

  @Test
  public void testReachesTarget_true_noTime() {
    List<SegmentPath.PathSegment> segments = Arrays.asList(new SegmentPath.PathSegment(0, 2),
        new SegmentPath.PathSegment(4, 5), new SegmentPath.PathSegment(10, 12));
    SegmentPath path = new SegmentPath(segments);

    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0,
        1.0, 1.0, 1.0, 1.0);

    int numWords = 15;

    DefaultSegmentScoreTable segmentScoreTable =
        new DefaultSegmentScoreTable.SegmentScoreTableFactory().createSingleCriterion(
            SegmentScoreTable.Criterion.COST, ONE_MODE, COST_SCORERS, numWords);

    List<Double> wordTimeLimits = Arrays.asList(10.0, 11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0,
        18.0, 19.0, 20.0, 21.0, 22.0, 23.0, 24.0);

    // Same utilities as the false case, but at time 23.0 the limits 22 to 24 are at or near their
    // end, and the path is expected to count as reaching the target.
    double curTime = 23.0;

    Assert.assertTrue(path.reachesTarget(wordUtilities, new RTSegCutoffSegmentScorer(segmentScoreTable),
        wordTimeLimits, curTime, numWords));
  }

}
