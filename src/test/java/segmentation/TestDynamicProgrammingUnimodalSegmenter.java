/*
 * Unit tests run DynamicProgrammingUnimodalSegmenter on inputs of three or four words and check
 * the arrays it fills. forwardScores holds the best total score for each prefix end position from
 * 0 to numWords. backPointers holds the start of the last segment in that best prefix, and
 * bestModes holds that segment's mode. Each test builds per-mode scorers, wraps them in a
 * two-criterion DefaultSegmentScoreTable and then a LagrangianSegmentScorer, and calls
 * computeForwardScoresAndBackPointers before reading the public arrays. The asserted numbers fit a
 * maximized sum over segments of the scorer's first coefficient times the segment's word count
 * plus its second coefficient.
 */
package segmentation;

import datamodels.segment.SupervisionMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestDynamicProgrammingUnimodalSegmenter {

    /**
     * Rebuilt and reseeded before each test; the tests below create their own
     * DynamicProgrammingUnimodalSegmenter rather than using this one.
     */
    public EvolutionarySegmenter tester;
    /**
     * The three mode lists are prefixes of one order (HYPOTHESIS, TYPING, REFERENCE), so get(0) is
     * HYPOTHESIS in each list and the tests can use ONE_MODE.get(0) and THREE_MODES.get(0)
     * interchangeably.
     */
    private static List<SupervisionMode> ONE_MODE;
    private static List<SupervisionMode> TWO_MODES;
    private static List<SupervisionMode> THREE_MODES;
    /**
     * Per-mode scorer maps, keyed by all three modes and filled in setUp; the tests build their
     * own local maps.
     */
    private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS_WORDS;
    private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS_SEGMENTS;
    private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS_SEGMENTS_VARIOUS;

    /**
     * Runs before every test and reassigns every static field, so nothing carries over between
     * tests even though the fields are static.
     */
    @Before
    public void setUp() throws Exception {

        tester = new EvolutionarySegmenter(10,10,10);
        // Fixes the seed of the random source shared through the EvolutionarySegmenter class, so
        // anything drawing from it repeats the same sequence in every run.
        EvolutionarySegmenter.random.setSeed(197);

        ONE_MODE = new LinkedList<>();
        TWO_MODES = new LinkedList<>();
        THREE_MODES = new LinkedList<>();
        ONE_MODE.add(SupervisionMode.HYPOTHESIS);
        TWO_MODES.add(SupervisionMode.HYPOTHESIS);
        THREE_MODES.add(SupervisionMode.HYPOTHESIS);
        TWO_MODES.add(SupervisionMode.TYPING);
        THREE_MODES.add(SupervisionMode.TYPING);
        THREE_MODES.add(SupervisionMode.REFERENCE);

        // Words map: every mode gets (1.0, 0.0). Segments map: every mode gets (0.0, 1.0). The
        // various map gives each mode a different mix.
        PROFIT_SCORERS_WORDS = new HashMap<>();
        PROFIT_SCORERS_WORDS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(1.0, 0.0));
        PROFIT_SCORERS_WORDS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(1.0, 0.0));
        PROFIT_SCORERS_WORDS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(1.0, 0.0));

        PROFIT_SCORERS_SEGMENTS = new HashMap<>();
        PROFIT_SCORERS_SEGMENTS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(0.0, 1.0));
        PROFIT_SCORERS_SEGMENTS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(0.0, 1.0));
        PROFIT_SCORERS_SEGMENTS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(0.0, 1.0));

        PROFIT_SCORERS_SEGMENTS_VARIOUS = new HashMap<>();
        PROFIT_SCORERS_SEGMENTS_VARIOUS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(0.0, 2.0));
        PROFIT_SCORERS_SEGMENTS_VARIOUS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(1.0, 1.0));
        PROFIT_SCORERS_SEGMENTS_VARIOUS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(2.0, 0.0));
    }

    @Test
    public void testTrivial() {

        int numWords = 3; // Indices: [0,1,2]
        int maxSegLen = 3; // Indices: [2,1,0]

        // The segmenter is sized by maxSegLen and numWords here, and the same values are passed
        // again to the compute call, so the two must agree.
        DynamicProgrammingUnimodalSegmenter dp = new DynamicProgrammingUnimodalSegmenter(maxSegLen, numWords, ONE_MODE);

        // Define segment score and constraints
        Map<SupervisionMode, SegmentScorer> scorers = new HashMap<>();
        // With (1.0, 0.0) a segment's score depends only on its word count, so every split of the
        // three words totals 3 and the prefix scores are 1, 2, 3. Back pointers are not asserted
        // because ties leave them open.
        scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1.0, 0.0));
        Map<SupervisionMode, SegmentScorer> weights = new HashMap<>();
        weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, 0.0)); // Don't care about overhead
        // Merges the scorers and the all-zero weights into one table over numWords words; with
        // zero weights the asserted scores come from the scorers alone.
        DefaultSegmentScoreTable segmentScoreTable =
                new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
                        SegmentScoreTable.Criterion.UTILITY,
                        SegmentScoreTable.Criterion.COST,
                        ONE_MODE,
                        scorers, weights, numWords
                );
        // Every test passes the same constant arguments here, so the tests differ only in scorer
        // maps, modes, forced bounds and length limits.
        LagrangianSegmentScorer lagrangianSegmentScoreTable = new LagrangianSegmentScorer(
                segmentScoreTable,
                0,
                10000,
                0,
                numWords
        );

        // Arguments are start position 0, the length limit, the word count, the modes, the scorer,
        // the forced bounds (empty here) and the minimum segment length of 1.
        dp.computeForwardScoresAndBackPointers(0, maxSegLen, numWords, ONE_MODE,
                lagrangianSegmentScoreTable, Collections.emptyList(), 1);

        Double[] scores = dp.forwardScores;
        SupervisionMode[] modes = dp.bestModes;

        // Index 0 is the empty prefix: its score is 0, and its mode and back pointer stay null
        // because no segment ends there.
        Assert.assertEquals(0, scores[0], 0.001);
        Assert.assertEquals(1, scores[1], 0.001);
        Assert.assertEquals(2, scores[2], 0.001);
        Assert.assertEquals(3, scores[3], 0.001);

        Assert.assertNull(modes[0]);
        // THREE_MODES.get(0) is the same HYPOTHESIS mode as ONE_MODE.get(0).
        Assert.assertEquals(THREE_MODES.get(0), modes[1]);
        Assert.assertEquals(THREE_MODES.get(0), modes[2]);
        Assert.assertEquals(THREE_MODES.get(0), modes[3]);
    }

    @Test
    public void testTrivialWithOverhead() {

        int numWords = 3; // Indices: [0,1,2]
        int maxSegLen = 3; // Indices: [2,1,0]

        DynamicProgrammingUnimodalSegmenter dp = new DynamicProgrammingUnimodalSegmenter(maxSegLen, numWords, ONE_MODE);

        // Define segment score and constraints
        Map<SupervisionMode, SegmentScorer> scorers = new HashMap<>();
        // (0.0, 1.0) earns 1 per segment, so one-word segments win: prefix scores are 1, 2, 3 and
        // back pointers are 0, 1, 2.
        scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, 1.0));
        Map<SupervisionMode, SegmentScorer> weights = new HashMap<>();
        weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, 0.0)); // Don't care about overhead
        DefaultSegmentScoreTable segmentScoreTable =
                new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
                        SegmentScoreTable.Criterion.UTILITY,
                        SegmentScoreTable.Criterion.COST,
                        ONE_MODE,
                        scorers, weights, numWords
                );
        LagrangianSegmentScorer lagrangianSegmentScoreTable = new LagrangianSegmentScorer(
                segmentScoreTable,
                0,
                10000,
                0,
                numWords
        );

        dp.computeForwardScoresAndBackPointers(0, maxSegLen, numWords, ONE_MODE,
                lagrangianSegmentScoreTable, Collections.emptyList(), 1);

        Double[] scores = dp.forwardScores;
        Integer[] backPointers = dp.backPointers;
        SupervisionMode[] modes = dp.bestModes;

        Assert.assertEquals(0, scores[0], 0.001);
        Assert.assertEquals(1, scores[1], 0.001);
        Assert.assertEquals(2, scores[2], 0.001);
        Assert.assertEquals(3, scores[3], 0.001);

        Assert.assertNull(modes[0]);
        Assert.assertEquals(ONE_MODE.get(0), modes[1]);
        Assert.assertEquals(ONE_MODE.get(0), modes[2]);
        Assert.assertEquals(ONE_MODE.get(0), modes[3]);

        Assert.assertNull(backPointers[0]);
        Assert.assertEquals((Integer) 0, backPointers[1]);
        Assert.assertEquals((Integer) 1, backPointers[2]);
        Assert.assertEquals((Integer) 2, backPointers[3]);
    }

    @Test
    public void testTrivialWithOverhead_forcedSegmentBounds() {

        int numWords = 3; // Indices: [0,1,2]
        int maxSegLen = 3; // Indices: [2,1,0]

        DynamicProgrammingUnimodalSegmenter dp = new DynamicProgrammingUnimodalSegmenter(maxSegLen, numWords, ONE_MODE, null, 1);

        // Define segment score and constraints
        Map<SupervisionMode, SegmentScorer> scorers = new HashMap<>();
        // (1.0, -1.0) scores a segment as its word count minus one, so one long segment beats
        // several short ones unless a forced bound cuts it.
        scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(1.0, -1.0));
        Map<SupervisionMode, SegmentScorer> weights = new HashMap<>();
        weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, 0.0)); // Don't care about overhead

        // Define forced segment bounds
        List<Integer> forcedSegmentBounds = Arrays.asList(new Integer[]{1});

        DefaultSegmentScoreTable segmentScoreTable =
                new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
                        SegmentScoreTable.Criterion.UTILITY,
                        SegmentScoreTable.Criterion.COST,
                        ONE_MODE,
                        scorers, weights, numWords
                );
        LagrangianSegmentScorer lagrangianSegmentScoreTable = new LagrangianSegmentScorer(
                segmentScoreTable,
                0,
                10000,
                0,
                numWords
        );

        dp.computeForwardScoresAndBackPointers(0, maxSegLen, numWords, ONE_MODE,
                lagrangianSegmentScoreTable, forcedSegmentBounds, 1);

        Double[] scores = dp.forwardScores;
        Integer[] backPointers = dp.backPointers;
        SupervisionMode[] modes = dp.bestModes;

        Assert.assertEquals(0, scores[0], 0.001);
        Assert.assertEquals(0, scores[1], 0.001);
        Assert.assertEquals(0, scores[2], 0.001);
        Assert.assertEquals(1, scores[3], 0.001);

        Assert.assertNull(modes[0]);
        Assert.assertEquals(ONE_MODE.get(0), modes[1]);
        Assert.assertEquals(ONE_MODE.get(0), modes[2]);
        Assert.assertEquals(ONE_MODE.get(0), modes[3]);

        Assert.assertNull(backPointers[0]);
        Assert.assertEquals((Integer) 0, backPointers[1]);
        Assert.assertEquals((Integer) 1, backPointers[2]);
        Assert.assertEquals((Integer) 1, backPointers[3]);
    }

    @Test
    public void testBimodal() {

        int numWords = 3; // Indices: [0,1,2]
        int maxSegLen = 3; // Indices: [2,1,0]

        DynamicProgrammingUnimodalSegmenter dp = new DynamicProgrammingUnimodalSegmenter(maxSegLen, numWords, TWO_MODES);

        // Define segment scorers and constraints
        Map<SupervisionMode, SegmentScorer> scorers = new HashMap<>();
        // HYPOTHESIS earns 1 per segment and TYPING earns 1 per word plus 1 per segment, so
        // one-word TYPING segments win at 2 each, giving 2, 4, 6 with back pointers 0, 1, 2.
        scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0.0, 1.0));
        scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(1.0, 1.0));
        Map<SupervisionMode, SegmentScorer> weights = new HashMap<>();
        weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0.0, 0.0)); // Don't care about overhead
        weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0.0, 0.0)); // Don't care about overhead
        DefaultSegmentScoreTable segmentScoreTable =
                new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
                        SegmentScoreTable.Criterion.UTILITY,
                        SegmentScoreTable.Criterion.COST,
                        TWO_MODES,
                        scorers, weights, numWords
                );
        LagrangianSegmentScorer lagrangianSegmentScoreTable = new LagrangianSegmentScorer(
                segmentScoreTable,
                0,
                10000,
                0,
                numWords
        );

        dp.computeForwardScoresAndBackPointers(0, maxSegLen, numWords, TWO_MODES,
                lagrangianSegmentScoreTable, Collections.emptyList(), 1);

        Double[] scores = dp.forwardScores;
        Integer[] backPointers = dp.backPointers;
        SupervisionMode[] modes = dp.bestModes;

        Assert.assertEquals(0, scores[0], 0.001);
        Assert.assertEquals(2, scores[1], 0.001);
        Assert.assertEquals(4, scores[2], 0.001);
        Assert.assertEquals(6, scores[3], 0.001);

        Assert.assertNull(modes[0]);
        Assert.assertEquals(TWO_MODES.get(1), modes[1]);
        Assert.assertEquals(TWO_MODES.get(1), modes[2]);
        Assert.assertEquals(TWO_MODES.get(1), modes[3]);

        Assert.assertNull(backPointers[0]);
        Assert.assertEquals((Integer) 0, backPointers[1]);
        Assert.assertEquals((Integer) 1, backPointers[2]);
        Assert.assertEquals((Integer) 2, backPointers[3]);
    }

    @Test
    public void testNegative() {

        int numWords = 3; // Indices: [0,1,2]
        int maxSegLen = 3; // Indices: [2,1,0]

        DynamicProgrammingUnimodalSegmenter dp = new DynamicProgrammingUnimodalSegmenter(maxSegLen, numWords, ONE_MODE);

        // Define segment score and constraints
        Map<SupervisionMode, SegmentScorer> scorers = new HashMap<>();
        // A score of -1 per segment makes a single segment over the whole prefix best, so every
        // score is -1 and every back pointer is 0.
        scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, -1.0));
        Map<SupervisionMode, SegmentScorer> weights = new HashMap<>();
        weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, 0.0)); // Don't care about overhead

        DefaultSegmentScoreTable segmentScoreTable =
                new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
                        SegmentScoreTable.Criterion.UTILITY,
                        SegmentScoreTable.Criterion.COST,
                        ONE_MODE,
                        scorers, weights, numWords
                );
        LagrangianSegmentScorer lagrangianSegmentScoreTable = new LagrangianSegmentScorer(
                segmentScoreTable,
                0,
                10000,
                0,
                numWords
        );

        dp.computeForwardScoresAndBackPointers(0, maxSegLen, numWords, ONE_MODE,
                lagrangianSegmentScoreTable, Collections.emptyList(), 1);

        Double[] scores = dp.forwardScores;
        Integer[] backPointers = dp.backPointers;
        SupervisionMode[] modes = dp.bestModes;

        Assert.assertEquals(0, scores[0], 0.001);
        Assert.assertEquals(-1, scores[1], 0.001);
        Assert.assertEquals(-1, scores[2], 0.001);
        Assert.assertEquals(-1, scores[3], 0.001);

        Assert.assertNull(modes[0]);
        Assert.assertEquals(ONE_MODE.get(0), modes[1]);
        Assert.assertEquals(ONE_MODE.get(0), modes[2]);
        Assert.assertEquals(ONE_MODE.get(0), modes[3]);

        Assert.assertNull(backPointers[0]);
        Assert.assertEquals((Integer) 0, backPointers[1]);
        Assert.assertEquals((Integer) 0, backPointers[2]);
        Assert.assertEquals((Integer) 0, backPointers[3]);
    }

    @Test
    public void testMaxSegLen() {

        int numWords = 3; // Indices: [0,1,2]
        int maxSegLen = 2; // Indices: [2,1]

        DynamicProgrammingUnimodalSegmenter dp = new DynamicProgrammingUnimodalSegmenter(maxSegLen, numWords, ONE_MODE);

        // Define segment score and constraints
        Map<SupervisionMode, SegmentScorer> scorers = new HashMap<>();
        // Same scoring as testNegative, but a segment spans at most two words, so position 3 needs
        // two segments and scores -2.
        scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, -1.0));
        Map<SupervisionMode, SegmentScorer> weights = new HashMap<>();
        weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, 0.0)); // Don't care about overhead

        DefaultSegmentScoreTable segmentScoreTable =
                new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
                        SegmentScoreTable.Criterion.UTILITY,
                        SegmentScoreTable.Criterion.COST,
                        ONE_MODE,
                        scorers, weights, numWords
                );
        LagrangianSegmentScorer lagrangianSegmentScoreTable = new LagrangianSegmentScorer(
                segmentScoreTable,
                0,
                10000,
                0,
                numWords
        );

        dp.computeForwardScoresAndBackPointers(0, maxSegLen, numWords, ONE_MODE,
                lagrangianSegmentScoreTable, Collections.emptyList(), 1);

        Double[] scores = dp.forwardScores;
        Integer[] backPointers = dp.backPointers;
        SupervisionMode[] modes = dp.bestModes;

        Assert.assertEquals(0, scores[0], 0.001);
        Assert.assertEquals(-1, scores[1], 0.001);
        Assert.assertEquals(-1, scores[2], 0.001);
        Assert.assertEquals(-2, scores[3], 0.001);

        Assert.assertNull(modes[0]);
        Assert.assertEquals(ONE_MODE.get(0), modes[1]);
        Assert.assertEquals(ONE_MODE.get(0), modes[2]);
        Assert.assertEquals(ONE_MODE.get(0), modes[3]);

        Assert.assertNull(backPointers[0]);
        Assert.assertEquals((Integer) 0, backPointers[1]);
        Assert.assertEquals((Integer) 0, backPointers[2]);
        // Position 3 has two equal best splits, [0,1)+[1,3) and [0,2)+[2,3), so the test only
        // rules out a start of 0.
        Assert.assertFalse(((Integer) 0).equals(backPointers[3]));
    }

    @Test
    public void testMinSegLen() {

        int numWords = 4; // Indices: [0,1,2,3]
        int maxSegLen = numWords; // Indices: [3,2,1,0]
        // Segments shorter than two words are not allowed, so position 1 cannot be reached and is
        // not asserted.
        int minSegLen = 2;

        DynamicProgrammingUnimodalSegmenter dp = new DynamicProgrammingUnimodalSegmenter(maxSegLen, numWords, ONE_MODE);

        // Define segment score and constraints
        Map<SupervisionMode, SegmentScorer> scorers = new HashMap<>();
        // At 1 per segment, positions 2 and 3 are each best as one segment (score 1). Position 4
        // is best as two two-word segments (score 2, back pointer 2).
        scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, 1.0));
        Map<SupervisionMode, SegmentScorer> weights = new HashMap<>();
        weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, 0.0)); // Don't care about overhead

        DefaultSegmentScoreTable segmentScoreTable =
                new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
                        SegmentScoreTable.Criterion.UTILITY,
                        SegmentScoreTable.Criterion.COST,
                        ONE_MODE,
                        scorers, weights, numWords
                );
        LagrangianSegmentScorer lagrangianSegmentScoreTable = new LagrangianSegmentScorer(
                segmentScoreTable,
                0,
                10000,
                0,
                numWords
        );

        dp.computeForwardScoresAndBackPointers(0, maxSegLen, numWords, ONE_MODE,
                lagrangianSegmentScoreTable, Collections.emptyList(), minSegLen);

        Double[] scores = dp.forwardScores;
        Integer[] backPointers = dp.backPointers;
        SupervisionMode[] modes = dp.bestModes;

        Assert.assertEquals(0, scores[0], 0.001);
        Assert.assertEquals(1, scores[2], 0.001);
        Assert.assertEquals(1, scores[3], 0.001);
        Assert.assertEquals(2, scores[4], 0.001);

        Assert.assertNull(modes[0]);
        Assert.assertEquals(ONE_MODE.get(0), modes[2]);
        Assert.assertEquals(ONE_MODE.get(0), modes[3]);

        Assert.assertNull(backPointers[0]);
        Assert.assertEquals((Integer) 0, backPointers[2]);
        Assert.assertEquals((Integer) 2, backPointers[4]);
    }

    @Test
    public void testSegments() {

        int numWords = 3; // Indices: [0,1,2]
        int maxSegLen = 2; // Indices: [2,1]

        DynamicProgrammingUnimodalSegmenter dp = new DynamicProgrammingUnimodalSegmenter(maxSegLen, numWords, ONE_MODE);

        // Define segment score and constraints
        Map<SupervisionMode, SegmentScorer> scorers = new HashMap<>();
        scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, -1.0));
        Map<SupervisionMode, SegmentScorer> weights = new HashMap<>();
        weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0.0, 0.0)); // Don't care about overhead

        DefaultSegmentScoreTable segmentScoreTable =
                new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
                        SegmentScoreTable.Criterion.UTILITY,
                        SegmentScoreTable.Criterion.COST,
                        ONE_MODE,
                        scorers, weights, numWords
                );
        LagrangianSegmentScorer lagrangianSegmentScoreTable = new LagrangianSegmentScorer(
                segmentScoreTable,
                0,
                10000,
                0,
                numWords
        );

        // Returns each segment's start position and mode in order. No length limit is passed here,
        // yet three words at -1 per segment are expected to give two segments, which holds only
        // with the two-word limit given to the constructor.
        List<PositionAndMode> segs = dp.computeSegmentation(0, numWords, ONE_MODE, lagrangianSegmentScoreTable);

        Assert.assertEquals(2, segs.size());
        Assert.assertEquals(ONE_MODE.get(0), segs.get(0).mode);
        Assert.assertEquals(ONE_MODE.get(0), segs.get(1).mode);
        Assert.assertEquals(0, segs.get(0).position);
        // [0,1)+[1,3) and [0,2)+[2,3) both score -2, so either second start is accepted.
        Assert.assertTrue(segs.get(1).position == 1 || segs.get(1).position == 2);
    }
}
