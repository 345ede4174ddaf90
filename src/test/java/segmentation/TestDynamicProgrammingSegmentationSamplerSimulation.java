/*
 * Checks by simulation that DynamicProgrammingSegmentationSampler draws segmentations with the
 * profits or frequencies that its scores imply. Each trial builds per-mode utility and cost
 * scorers and folds them into a two-criterion score table. It wraps that table in a
 * LagrangianSegmentScorer with a multiplier and a weight budget, samples a list of PositionAndMode
 * and applies it to a fresh MutatingSegmentation. The tests then either average
 * SegmentationScorer.evaluateProfit over trials or count how often each outcome appears, adding
 * 1/numTrials per hit so the maps hold frequencies. setUp must run first: it fills the static mode
 * lists, whose order fixes which mode has index 0, and it reseeds the static generator on
 * EvolutionarySegmenter.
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

/**
 * Tests the dynamic programming segmentation sampler by drawing many segmentations
 * and checking the resulting statistics via simulation.
 */
public class TestDynamicProgrammingSegmentationSamplerSimulation {
    public EvolutionarySegmenter tester;
    /**
     * The mode lists are static but refilled by setUp before each test. The tests treat a mode's
     * position in the list passed in, not its enum value, as its mode index.
     */
    private static List<SupervisionMode> ONE_MODE;
    private static List<SupervisionMode> TWO_MODES;
    private static List<SupervisionMode> THREE_MODES;

    /**
     * Stores scorers that return NumWords for all segments as the profits
     */
    private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS_WORDS;
    /**
     * Stores scorers that return 1 for all segments as the profits
     */
    private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS_SEGMENTS;
    /**
     * Stores scorers that return # of segments different from 1 depending on the supervision mode
     */
    private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS_SEGMENTS_VARIOUS;

    @Before
    public void setUp() throws Exception {
        tester = new EvolutionarySegmenter(10, 10, 10);
        // Fixed seed on the static generator held by EvolutionarySegmenter, reset on every setUp,
        // so any draws taken from it repeat from run to run.
        EvolutionarySegmenter.random.setSeed(197);
        // New lists are created here rather than cleared, so the static fields never collect the
        // entries of an earlier test's setUp twice.
        ONE_MODE = new LinkedList<SupervisionMode>();
        TWO_MODES = new LinkedList<SupervisionMode>();
        THREE_MODES = new LinkedList<SupervisionMode>();
        // Insertion order sets the indices: HYPOTHESIS is index 0 in all three lists, TYPING is
        // index 1 in TWO_MODES and THREE_MODES, and REFERENCE is index 2 in THREE_MODES.
        ONE_MODE.add(SupervisionMode.HYPOTHESIS);

        TWO_MODES.add(SupervisionMode.HYPOTHESIS);
        THREE_MODES.add(SupervisionMode.HYPOTHESIS);

        TWO_MODES.add(SupervisionMode.TYPING);
        THREE_MODES.add(SupervisionMode.TYPING);

        THREE_MODES.add(SupervisionMode.REFERENCE);

        // Keyed through THREE_MODES, so each of the three modes gets its own scorer instance
        // rather than a shared one.
        PROFIT_SCORERS_WORDS = new HashMap<SupervisionMode, SegmentScorer>();
        PROFIT_SCORERS_WORDS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(1, 0));
        PROFIT_SCORERS_WORDS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(1, 0));
        PROFIT_SCORERS_WORDS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(1, 0));

        PROFIT_SCORERS_SEGMENTS = new HashMap<SupervisionMode, SegmentScorer>();
        PROFIT_SCORERS_SEGMENTS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
        PROFIT_SCORERS_SEGMENTS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(0, 1));
        PROFIT_SCORERS_SEGMENTS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(0, 1));

        // Unlike the two maps above, the two constructor arguments differ by mode, shifting from
        // the second argument (HYPOTHESIS) to the first (REFERENCE).
        PROFIT_SCORERS_SEGMENTS_VARIOUS = new HashMap<SupervisionMode, SegmentScorer>();
        PROFIT_SCORERS_SEGMENTS_VARIOUS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(0, 2));
        PROFIT_SCORERS_SEGMENTS_VARIOUS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(1, 1));
        PROFIT_SCORERS_SEGMENTS_VARIOUS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(2, 0));
    }

    /**
     * At near-zero temperature the sampler should land close to the best-scoring segmentation.
     * TYPING (index 1) has utility scorer (0, 10), HYPOTHESIS has nothing and both costs are zero,
     * so the 10000 budget never binds.
     */
    @Test
    public void testConstUtilNoCostLowTemp() {
        // Sum of per-trial profits; dividing it by numTrials after the loop gives the mean.
        double statCount = 0;
        // Kept as double so statCount / numTrials is floating-point division; the loop compares
        // the int counter against it.
        double numTrials = 100;
        // Negative multiplier handed to LagrangianSegmentScorer together with maxWeight as the
        // budget.
        double lagrangian = -1.0;
        double maxWeight = 10000;
        int numWords = 20;
        int maxSegLen = 20;
        int offset = 0;
        // A tiny temperature concentrates draws on the highest-scoring segmentations; the
        // temperature-10000 test below shows the other extreme.
        double temperature = 0.00001;
        // Each iteration rebuilds the sampler, scorers and table, so only statCount carries over
        // between trials.
        for (int i = 0; i < numTrials; i++) {
            // maxSegLen equals numWords here, so one segment may span the whole sentence.
            DynamicProgrammingSegmentationSampler dp =
                    new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);

            // Utility scorers are keyed by the same TWO_MODES entries later passed to the sampler
            // and the segmentation, so the keys and mode indices line up.
            Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>();
            scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
            scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 10));
            // Cost scorers are all (0, 0) here, so total cost stays zero and the budget cannot be
            // exceeded.
            Map<SupervisionMode, SegmentScorer> weights = new HashMap<SupervisionMode, SegmentScorer>();
            weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
            weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));

            // UTILITY and COST are given in the same order as the scorers and weights maps, and
            // the table is sized by numWords.
            DefaultSegmentScoreTable segmentScoreTable =
                    new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(SegmentScoreTable.Criterion.UTILITY,
                            SegmentScoreTable.Criterion.COST, TWO_MODES, scorers, weights, numWords);
            // Covers the span from offset to numWords - offset, which is the whole sentence
            // because offset is 0. It combines the table's criteria with multiplier -1.0 and
            // budget maxWeight.
            LagrangianSegmentScorer lagrangianSegmentScorer = new LagrangianSegmentScorer(segmentScoreTable, lagrangian, maxWeight, offset, numWords-offset);

            // Samples boundaries and modes for the same span, using the same mode list the table
            // was built from.
            List<PositionAndMode> res = dp.sampleSegmentation(offset, numWords - offset, TWO_MODES,
                    lagrangianSegmentScorer, temperature);
            // Profit is evaluated against the same table and budget the sampler scored with, so
            // the average reflects the scores the sampler drew from.
            SegmentationScorer segmentationScorer = new SegmentationScorer(segmentScoreTable, maxWeight);
            // A fresh segmentation each trial; changeMultipleBetweenBoundsTemporarily then writes
            // the sampled PositionAndMode list into it over the same span.
            MutatingSegmentation segmentation = new MutatingSegmentation(numWords, TWO_MODES);
            segmentation.changeMultipleBetweenBoundsTemporarily(offset, numWords - offset, res);
            statCount += segmentationScorer.evaluateProfit(segmentation);
        }

        // Threshold 0.9 * 10 * 20 = 180. If (0, 10) pays 10 per segment, the best result is twenty
        // one-word TYPING segments worth 200.
        Assert.assertTrue(statCount / numTrials > 0.9* 10.0*numWords);
    }

    /**
     * Checks a full distribution rather than a mean. HYPOTHESIS has utility (0, 1), TYPING
     * nothing, and there is no cost; at temperature 1 the test tallies how many of the segments
     * over 4 words are HYPOTHESIS segments.
     */
    @Test
    public void testConstUtilNoCostBimodal_tiny() {
        // With 10000 draws the standard error of any share is at most sqrt(0.25 / 10000) = 0.005,
        // so the 0.02 tolerance below is four of them.
        double numTrials = 10000;
        double lagrangian = -1.0;
        double maxWeight = 10000;
        int numWords = 4;
        int maxSegLen = 20;
        int offset = 0;
        // At temperature 1 the expected shares below equal weights of exp(utility), with no
        // rescaling.
        double temperature = 1;

        // Maps a count of mode-0 segments to its observed share of trials.
        Map<Integer, Double> segmentationNumSegments = new HashMap<>();

        for (int i = 0; i < numTrials; i++) {
            DynamicProgrammingSegmentationSampler dp =
                    new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);

            Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>();
            scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
            scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));
            Map<SupervisionMode, SegmentScorer> weights = new HashMap<SupervisionMode, SegmentScorer>();
            weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
            weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));

            DefaultSegmentScoreTable segmentScoreTable =
                    new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(SegmentScoreTable.Criterion.UTILITY,
                            SegmentScoreTable.Criterion.COST, TWO_MODES, scorers, weights, numWords);
            LagrangianSegmentScorer lagrangianSegmentScorer = new LagrangianSegmentScorer(segmentScoreTable, lagrangian, maxWeight, offset, numWords-offset);

            List<PositionAndMode> res = dp.sampleSegmentation(offset, numWords - offset, TWO_MODES,
                    lagrangianSegmentScorer, temperature);
            MutatingSegmentation segmentation = new MutatingSegmentation(numWords, TWO_MODES);
            segmentation.changeMultipleBetweenBoundsTemporarily(offset, numWords - offset, res);
            // Boxed Integer so the same object serves directly as the map key below.
            Integer numSegments0 = 0;
            // Walks the segments by their start word: getRthSegmentBoundWordIndex(r) gives the
            // r-th start, and the mode read at that word is the segment's mode.
            for (int r = 0; r < segmentation.getNumSegments(); r++) {
                // Index 0 is HYPOTHESIS, the first entry of TWO_MODES.
                if (segmentation.getModeIndexOfSegmentAtWordIndex(
                        segmentation.getRthSegmentBoundWordIndex(r)) == 0) {
                    numSegments0++;
                }
            }
            // The first occurrence of a count creates its entry at 0, so the get on the next
            // statement never returns null.
            if (!segmentationNumSegments.containsKey(numSegments0)) {
                segmentationNumSegments.put(numSegments0, new Double(0));
            }
            // Adding 1/numTrials per hit makes the map hold relative frequencies directly; with
            // 10000 trials each hit adds 0.0001.
            segmentationNumSegments.put(
                    numSegments0, segmentationNumSegments.get(numSegments0) + 1.0/numTrials);
        }

        // Weights are exp(number of HYPOTHESIS segments). The 3 optional boundaries give 8
        // patterns, and the mode choices of k segments sum to (1 + e)^k, so Z = (1 + e)(2 + e)^3 ≈
        // 390.6. The share for 0 is 8 / Z ≈ 0.0205.
        Assert.assertEquals(0.020483117112482907, getMapValueOrDefault(segmentationNumSegments, 0, 0.0), 0.02);
        Assert.assertEquals(0.13919721259265197, getMapValueOrDefault(segmentationNumSegments, 1, 0.0), 0.02);
        Assert.assertEquals(0.34053952820648087, getMapValueOrDefault(segmentationNumSegments, 2, 0.0), 0.02);
        Assert.assertEquals(0.3599876044316585, getMapValueOrDefault(segmentationNumSegments, 3, 0.0), 0.02);
        // Four HYPOTHESIS segments need all boundaries present and every segment in mode 0, weight
        // e^4 ≈ 54.6, and 54.6 / 390.6 ≈ 0.1398.
        Assert.assertEquals(0.13979253765672575, getMapValueOrDefault(segmentationNumSegments, 4, 0.0), 0.02);
    }

    /**
     * Same setup as the 4-word test scaled to 20 words, so the HYPOTHESIS segment count ranges
     * from 0 to 20.
     */
    @Test
    public void testConstUtilNoCostBimodal() {
        // 100000 trials, ten times as many as the 4-word test, because the distribution is spread
        // over 21 counts.
        double numTrials = 100000;
        double lagrangian = -1.0;
        double maxWeight = 10000;
        int numWords = 20;
        int maxSegLen = 20;
        int offset = 0;
        double temperature = 1;

        Map<Integer, Double> segmentationNumSegments = new HashMap<>();

        for (int i = 0; i < numTrials; i++) {
            DynamicProgrammingSegmentationSampler dp =
                    new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);

            Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>();
            scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
            scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));
            Map<SupervisionMode, SegmentScorer> weights = new HashMap<SupervisionMode, SegmentScorer>();
            weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
            weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));

            DefaultSegmentScoreTable segmentScoreTable =
                    new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(SegmentScoreTable.Criterion.UTILITY,
                            SegmentScoreTable.Criterion.COST, TWO_MODES, scorers, weights, numWords);
            LagrangianSegmentScorer lagrangianSegmentScorer = new LagrangianSegmentScorer(segmentScoreTable, lagrangian, maxWeight, offset, numWords-offset);

            List<PositionAndMode> res = dp.sampleSegmentation(offset, numWords - offset, TWO_MODES,
                    lagrangianSegmentScorer, temperature);
            MutatingSegmentation segmentation = new MutatingSegmentation(numWords, TWO_MODES);
            segmentation.changeMultipleBetweenBoundsTemporarily(offset, numWords - offset, res);
            Integer numSegments0 = 0;
            // Same start-word walk as in the 4-word test; a segment counts only when its first
            // word carries mode index 0.
            for (int r = 0; r < segmentation.getNumSegments(); r ++) {
                if (segmentation.getModeIndexOfSegmentAtWordIndex(
                        segmentation.getRthSegmentBoundWordIndex(r)) == 0) {
                    numSegments0 ++;
                }
            }
            if (!segmentationNumSegments.containsKey(numSegments0)) {
                segmentationNumSegments.put(numSegments0, new Double(0));
            }
            segmentationNumSegments.put(
                numSegments0, segmentationNumSegments.get(numSegments0) + 1.0/numTrials);
        }

        // Same formula with 19 optional boundaries: Z = (1 + e)(2 + e)^19, and the share for 0 is
        // 2^19 / Z ≈ 2.2e-8. Keys whose expected share is under the 0.04 tolerance also pass when
        // absent, since getMapValueOrDefault then yields 0.0.
        Assert.assertEquals(2.225020040099941e-08, getMapValueOrDefault(segmentationNumSegments, 0, 0.0), 0.04);
        Assert.assertEquals(6.35064312010893e-07, getMapValueOrDefault(segmentationNumSegments, 1, 0.0), 0.04);
        Assert.assertEquals(8.59031690146642e-6, getMapValueOrDefault(segmentationNumSegments, 2, 0.0), 0.04);
        Assert.assertEquals(7.323692095651336e-5, getMapValueOrDefault(segmentationNumSegments, 3, 0.0), 0.04);
        Assert.assertEquals(.0004414351374707594, getMapValueOrDefault(segmentationNumSegments, 4, 0.0), 0.04);
        Assert.assertEquals(0.0019999085210501435, getMapValueOrDefault(segmentationNumSegments, 5, 0.0), 0.04);
        Assert.assertEquals(0.007067209488756311, getMapValueOrDefault(segmentationNumSegments, 6, 0.0), 0.04);
        Assert.assertEquals(0.019949538943938066, getMapValueOrDefault(segmentationNumSegments, 7, 0.0), 0.04);
        Assert.assertEquals(0.045692506453400956, getMapValueOrDefault(segmentationNumSegments, 8, 0.0), 0.04);
        Assert.assertEquals(0.08576067118289994, getMapValueOrDefault(segmentationNumSegments, 9, 0.0), 0.04);
        Assert.assertEquals(0.13263819386907982, getMapValueOrDefault(segmentationNumSegments, 10, 0.0), 0.04);
        Assert.assertEquals(0.169348299345036, getMapValueOrDefault(segmentationNumSegments, 11, 0.0), 0.04);
        // Each boundary is present with probability (1 + e)/(2 + e) ≈ 0.788 and each segment is
        // HYPOTHESIS with probability e/(1 + e) ≈ 0.731. The mean count is therefore (1 + 19 *
        // 0.788) * 0.731 ≈ 11.7, near this peak at 12.
        Assert.assertEquals(0.1781947373380855, getMapValueOrDefault(segmentationNumSegments, 12, 0.0), 0.04);
        Assert.assertEquals(0.1536986157912881, getMapValueOrDefault(segmentationNumSegments, 13, 0.0), 0.04);
        Assert.assertEquals(0.10761416097274298, getMapValueOrDefault(segmentationNumSegments, 14, 0.0), 0.04);
        Assert.assertEquals(0.060225862582338724, getMapValueOrDefault(segmentationNumSegments, 15, 0.0), 0.04);
        Assert.assertEquals(0.026310675191921182, getMapValueOrDefault(segmentationNumSegments, 16, 0.0), 0.04);
        Assert.assertEquals(0.00864782261418771, getMapValueOrDefault(segmentationNumSegments, 17, 0.0), 0.04);
        Assert.assertEquals(0.0020118791094134655, getMapValueOrDefault(segmentationNumSegments, 18, 0.0), 0.04);
        Assert.assertEquals(0.0002954090339928319, getMapValueOrDefault(segmentationNumSegments, 19, 0.0), 0.04);
        Assert.assertEquals(2.0589872027316803e-05, getMapValueOrDefault(segmentationNumSegments, 20, 0.0), 0.04);
    }

    /**
     * HYPOTHESIS has utility (10, 0), TYPING nothing, and there is no cost. At temperature 10000
     * the draws are close to uniform, so about half the words should fall in HYPOTHESIS segments.
     */
    @Test
    public void testProportionalUtilNoCostHighTemp() {
        double statCount = 0;
        double numTrials = 100;
        double lagrangian = -1.0;
        double maxWeight = 10000;
        int numWords = 20;
        int maxSegLen = 20;
        int offset = 0;
        // Large enough that utility differences of a few hundred barely change the sampling
        // weights.
        double temperature = 10000;
        for (int i = 0; i < numTrials; i++) {
            DynamicProgrammingSegmentationSampler dp =
                    new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);

            Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>();
            // Unlike the constant-utility tests, the first argument is set here, so the profit
            // scales with the words a HYPOTHESIS segment covers rather than with the number of
            // segments.
            scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(10, 0));
            scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));
            Map<SupervisionMode, SegmentScorer> weights = new HashMap<SupervisionMode, SegmentScorer>();
            weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
            weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));

            DefaultSegmentScoreTable segmentScoreTable =
                    new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(SegmentScoreTable.Criterion.UTILITY,
                            SegmentScoreTable.Criterion.COST, TWO_MODES, scorers, weights, numWords);
            LagrangianSegmentScorer lagrangianSegmentScorer = new LagrangianSegmentScorer(segmentScoreTable, lagrangian, maxWeight, offset, numWords-offset);

            List<PositionAndMode> res = dp.sampleSegmentation(offset, numWords - offset, TWO_MODES,
                    lagrangianSegmentScorer, temperature);
            SegmentationScorer segmentationScorer = new SegmentationScorer(segmentScoreTable, maxWeight);
            MutatingSegmentation segmentation = new MutatingSegmentation(numWords, TWO_MODES);
            segmentation.changeMultipleBetweenBoundsTemporarily(offset, numWords - offset, res);
            statCount += segmentationScorer.evaluateProfit(segmentation);
        }

        // The bounds 0.4 * 200 = 80 and 0.6 * 200 = 120 bracket the mean of 100 expected if (10,
        // 0) pays 10 per word and each word lands in HYPOTHESIS half the time.
        Assert.assertTrue(statCount / numTrials > 0.4* 10.0*numWords);
        Assert.assertTrue(statCount / numTrials < 0.6* 10.0*numWords);
    }

    /**
     * Mirrors the first test with the constant utility moved to HYPOTHESIS (index 0). Costs stay
     * zero, so the large budget never binds.
     */
    @Test
    public void testConstUtilWithCostLargeBudgetLowTemp() {
        double statCount = 0;
        double numTrials = 100;
        double lagrangian = -1.0;
        double maxWeight = 10000;
        int numWords = 20;
        int maxSegLen = 20;
        int offset = 0;
        double temperature = 0.00001;
        for (int i = 0; i < numTrials; i++) {
            DynamicProgrammingSegmentationSampler dp =
                    new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);

            Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>();
            // (0, 10) is now on HYPOTHESIS, so the ideal result is twenty one-word HYPOTHESIS
            // segments.
            scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 10));
            scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));
            Map<SupervisionMode, SegmentScorer> weights = new HashMap<SupervisionMode, SegmentScorer>();
            weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
            weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));

            DefaultSegmentScoreTable segmentScoreTable =
                    new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(SegmentScoreTable.Criterion.UTILITY,
                            SegmentScoreTable.Criterion.COST, TWO_MODES, scorers, weights, numWords);
            LagrangianSegmentScorer lagrangianSegmentScorer = new LagrangianSegmentScorer(segmentScoreTable, lagrangian, maxWeight, offset, numWords-offset);

            List<PositionAndMode> res = dp.sampleSegmentation(offset, numWords - offset, TWO_MODES,
                    lagrangianSegmentScorer, temperature);
            SegmentationScorer segmentationScorer = new SegmentationScorer(segmentScoreTable, maxWeight);
            MutatingSegmentation segmentation = new MutatingSegmentation(numWords, TWO_MODES);
            segmentation.changeMultipleBetweenBoundsTemporarily(offset, numWords - offset, res);
            statCount += segmentationScorer.evaluateProfit(segmentation);
        }

        // Same 180 threshold as the first test, showing that which mode index carries the utility
        // does not matter.
        Assert.assertTrue(statCount / numTrials > 0.9* 10.0*numWords);
    }

    /**
     * Adds a cost to HYPOTHESIS and cuts the budget to the point where the ideal segmentation just
     * fits.
     */
    @Test
    public void testConstUtilWithCostJustLargeEnoughBudgetLowTemp() {
        double statCount = 0;
        double numTrials = 100;
        double lagrangian = -1.0;
        // 200 equals 10 * 20, the cost of putting all 20 words in HYPOTHESIS if (10, 0) charges 10
        // per word, so the best segmentation meets the budget exactly.
        double maxWeight = 200;
        int numWords = 20;
        int maxSegLen = 20;
        int offset = 0;
        double temperature = 0.00001;
        for (int i = 0; i < numTrials; i++) {
            DynamicProgrammingSegmentationSampler dp =
                    new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);

            Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>();
            scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 10));
            scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));
            Map<SupervisionMode, SegmentScorer> weights = new HashMap<SupervisionMode, SegmentScorer>();
            // The cost per word on HYPOTHESIS; TYPING stays free.
            weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(10, 0));
            weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));

            DefaultSegmentScoreTable segmentScoreTable =
                    new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(SegmentScoreTable.Criterion.UTILITY,
                            SegmentScoreTable.Criterion.COST, TWO_MODES, scorers, weights, numWords);
            LagrangianSegmentScorer lagrangianSegmentScorer = new LagrangianSegmentScorer(segmentScoreTable, lagrangian, maxWeight, offset, numWords-offset);

            List<PositionAndMode> res = dp.sampleSegmentation(offset, numWords - offset, TWO_MODES,
                    lagrangianSegmentScorer, temperature);
            SegmentationScorer segmentationScorer = new SegmentationScorer(segmentScoreTable, maxWeight);
            MutatingSegmentation segmentation = new MutatingSegmentation(numWords, TWO_MODES);
            segmentation.changeMultipleBetweenBoundsTemporarily(offset, numWords - offset, res);
            statCount += segmentationScorer.evaluateProfit(segmentation);
        }

        // The same 180 threshold as without cost: a budget met exactly must not pull the sampler
        // away from twenty HYPOTHESIS segments.
        Assert.assertTrue(statCount / numTrials > 0.9* 10.0*numWords);
    }

    /**
     * Exact distribution over every labelling of 3 words. HYPOTHESIS has both utility and cost (0,
     * 1) with budget 2, so three HYPOTHESIS segments would overrun the budget if (0, 1) counts 1
     * per segment.
     */
    @Test
    public void testConstUtilWithCostSlightlySmallBudget_testSamplingDist() {
        // Keyed by MutatingSegmentation.toString(). The assertions read it as one entry per word:
        // the mode index where a segment starts, and '-' where the word continues the previous
        // segment.
        Map<String, Double> segmentationCounts = new HashMap<>();
        // 10000 draws give a standard error of at most sqrt(0.25 / 10000) = 0.005 per share, so
        // the 0.01 tolerance below is two of them.
        double numTrials = 10000;
        double lagrangian = -1.0;
        double maxWeight = 2;
        int numWords = 3;
        // maxSegLen 5 exceeds numWords 3, so no segmentation is excluded by length.
        int maxSegLen = 5;
        int offset = 0;
        double temperature = 1.0;
        for (int i = 0; i < numTrials; i++) {
            DynamicProgrammingSegmentationSampler dp =
                    new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);

            Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>();
            scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
            scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));
            Map<SupervisionMode, SegmentScorer> weights = new HashMap<SupervisionMode, SegmentScorer>();
            // The cost scorer matches the utility scorer, so each HYPOTHESIS segment adds equally
            // to utility and cost.
            weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
            weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));

            DefaultSegmentScoreTable segmentScoreTable =
                    new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(SegmentScoreTable.Criterion.UTILITY,
                            SegmentScoreTable.Criterion.COST, TWO_MODES, scorers, weights, numWords);
            LagrangianSegmentScorer lagrangianSegmentScorer = new LagrangianSegmentScorer(segmentScoreTable, lagrangian, maxWeight, offset, numWords-offset);

            List<PositionAndMode> res = dp.sampleSegmentation(offset, numWords - offset, TWO_MODES,
                    lagrangianSegmentScorer, temperature);
            MutatingSegmentation segmentation = new MutatingSegmentation(numWords, TWO_MODES);
            segmentation.changeMultipleBetweenBoundsTemporarily(offset, numWords - offset, res);

            // Creates the entry at 0 on first sight, so the get inside the following put does not
            // return null.
            if (!segmentationCounts.containsKey(segmentation.toString())) {
                segmentationCounts.put(segmentation.toString(), new Double(0));
            }
            segmentationCounts.put(
                    segmentation.toString(), segmentationCounts.get(segmentation.toString()) + 1.0/numTrials);
        }
        // The 18 keys are all the patterns for 3 words (2 choices for the first word, 3 for each
        // of the other two), and the expected shares sum to 1.000. A pattern never drawn makes get
        // return null, and unboxing that null for assertEquals throws NullPointerException.
        Assert.assertEquals(0.053, segmentationCounts.get("[0,-,-]"), 0.01);
        Assert.assertEquals(0.104, segmentationCounts.get("[0,-,0]"), 0.01);
        Assert.assertEquals(0.053, segmentationCounts.get("[0,-,1]"), 0.01);
        Assert.assertEquals(0.104, segmentationCounts.get("[0,0,-]"), 0.01);
        // [0,0,0] stays the most likely pattern at 0.145, but it is only 1.39 times [0,-,0], below
        // the factor e ≈ 2.72 that one extra utility point gives at temperature 1 in the no-cost
        // tests.
        Assert.assertEquals(0.145, segmentationCounts.get("[0,0,0]"), 0.01);
        Assert.assertEquals(0.074, segmentationCounts.get("[0,0,1]"), 0.01);
        Assert.assertEquals(0.038, segmentationCounts.get("[0,1,-]"), 0.01);
        Assert.assertEquals(0.074, segmentationCounts.get("[0,1,0]"), 0.01);
        Assert.assertEquals(0.038, segmentationCounts.get("[0,1,1]"), 0.01);
        // 0.019 is about 0.053 / e, one utility point less than [0,-,-], since a TYPING-only
        // sentence earns nothing.
        Assert.assertEquals(0.019, segmentationCounts.get("[1,-,-]"), 0.01);
        Assert.assertEquals(0.038, segmentationCounts.get("[1,-,0]"), 0.01);
        Assert.assertEquals(0.019, segmentationCounts.get("[1,-,1]"), 0.01);
        Assert.assertEquals(0.053, segmentationCounts.get("[1,0,-]"), 0.01);
        Assert.assertEquals(0.074, segmentationCounts.get("[1,0,0]"), 0.01);
        Assert.assertEquals(0.038, segmentationCounts.get("[1,0,1]"), 0.01);
        Assert.assertEquals(0.019, segmentationCounts.get("[1,1,-]"), 0.01);
        Assert.assertEquals(0.038, segmentationCounts.get("[1,1,0]"), 0.01);
        Assert.assertEquals(0.019, segmentationCounts.get("[1,1,1]"), 0.01);
    }

    /**
     * Same as the previous test with the multiplier doubled to -2.0, which shows how the
     * multiplier shapes the distribution.
     */
    @Test
    public void testConstUtilWithCostSlightlySmallBudget_lambda2_testSamplingDist() {
        Map<String, Double> segmentationCounts = new HashMap<>();
        double numTrials = 10000;
        double lagrangian = -2.0;
        double maxWeight = 2;
        int numWords = 3;
        int maxSegLen = 5;
        int offset = 0;
        double temperature = 1.0;
        for (int i = 0; i < numTrials; i++) {
            DynamicProgrammingSegmentationSampler dp =
                    new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);

            Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>();
            scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
            scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));
            Map<SupervisionMode, SegmentScorer> weights = new HashMap<SupervisionMode, SegmentScorer>();
            weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
            weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));

            DefaultSegmentScoreTable segmentScoreTable =
                    new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(SegmentScoreTable.Criterion.UTILITY,
                            SegmentScoreTable.Criterion.COST, TWO_MODES, scorers, weights, numWords);
            LagrangianSegmentScorer lagrangianSegmentScorer = new LagrangianSegmentScorer(segmentScoreTable, lagrangian, maxWeight, offset, numWords-offset);

            List<PositionAndMode> res = dp.sampleSegmentation(offset, numWords - offset, TWO_MODES,
                    lagrangianSegmentScorer, temperature);
            MutatingSegmentation segmentation = new MutatingSegmentation(numWords, TWO_MODES);
            segmentation.changeMultipleBetweenBoundsTemporarily(offset, numWords - offset, res);

            if (!segmentationCounts.containsKey(segmentation.toString())) {
                segmentationCounts.put(segmentation.toString(), new Double(0));
            }
            segmentationCounts.put(
                    segmentation.toString(), segmentationCounts.get(segmentation.toString()) + 1.0/numTrials);
        }
        Assert.assertEquals(0.077, segmentationCounts.get("[0,-,-]"), 0.01);
        Assert.assertEquals(0.108, segmentationCounts.get("[0,-,0]"), 0.01);
        Assert.assertEquals(0.077, segmentationCounts.get("[0,-,1]"), 0.01);
        Assert.assertEquals(0.108, segmentationCounts.get("[0,0,-]"), 0.01);
        // [0,0,0], the only pattern with three HYPOTHESIS segments, drops from 0.145 to 0.077 when
        // the multiplier goes from -1 to -2. [0,-,0] and [0,0,-] stay near 0.104 to 0.108.
        Assert.assertEquals(0.077, segmentationCounts.get("[0,0,0]"), 0.01);
        Assert.assertEquals(0.054, segmentationCounts.get("[0,0,1]"), 0.01);
        Assert.assertEquals(0.039, segmentationCounts.get("[0,1,-]"), 0.01);
        Assert.assertEquals(0.054, segmentationCounts.get("[0,1,0]"), 0.01);
        Assert.assertEquals(0.039, segmentationCounts.get("[0,1,1]"), 0.01);
        // [0,-,-] over [1,-,-] is 0.077 / 0.028 ≈ 2.75, still close to e, so the multiplier change
        // leaves the one-segment ratio unchanged.
        Assert.assertEquals(0.028, segmentationCounts.get("[1,-,-]"), 0.01);
        Assert.assertEquals(0.039, segmentationCounts.get("[1,-,0]"), 0.01);
        Assert.assertEquals(0.028, segmentationCounts.get("[1,-,1]"), 0.01);
        Assert.assertEquals(0.077, segmentationCounts.get("[1,0,-]"), 0.01);
        Assert.assertEquals(0.054, segmentationCounts.get("[1,0,0]"), 0.01);
        Assert.assertEquals(0.039, segmentationCounts.get("[1,0,1]"), 0.01);
        Assert.assertEquals(0.028, segmentationCounts.get("[1,1,-]"), 0.01);
        Assert.assertEquals(0.039, segmentationCounts.get("[1,1,0]"), 0.01);
        Assert.assertEquals(0.028, segmentationCounts.get("[1,1,1]"), 0.01);
    }

    /**
     * Multiplier back at -1.0 with temperature 2.0. Compared with the first of these three tests,
     * the shares move toward the uniform 1/18 ≈ 0.056, ranging only from 0.034 to 0.093.
     */
    @Test
    public void testConstUtilWithCostSlightlySmallBudget_lambda1_temp2_testSamplingDist() {
        Map<String, Double> segmentationCounts = new HashMap<>();
        double numTrials = 10000;
        double lagrangian = -1.0;
        double maxWeight = 2;
        int numWords = 3;
        int maxSegLen = 5;
        int offset = 0;
        double temperature = 2.0;
        for (int i = 0; i < numTrials; i++) {
            DynamicProgrammingSegmentationSampler dp =
                    new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);

            Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>();
            scorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
            scorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));
            Map<SupervisionMode, SegmentScorer> weights = new HashMap<SupervisionMode, SegmentScorer>();
            weights.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
            weights.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(0, 0));

            DefaultSegmentScoreTable segmentScoreTable =
                    new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(SegmentScoreTable.Criterion.UTILITY,
                            SegmentScoreTable.Criterion.COST, TWO_MODES, scorers, weights, numWords);
            LagrangianSegmentScorer lagrangianSegmentScorer = new LagrangianSegmentScorer(segmentScoreTable, lagrangian, maxWeight, offset, numWords-offset);

            List<PositionAndMode> res = dp.sampleSegmentation(offset, numWords - offset, TWO_MODES,
                    lagrangianSegmentScorer, temperature);
            MutatingSegmentation segmentation = new MutatingSegmentation(numWords, TWO_MODES);
            segmentation.changeMultipleBetweenBoundsTemporarily(offset, numWords - offset, res);

            if (!segmentationCounts.containsKey(segmentation.toString())) {
                segmentationCounts.put(segmentation.toString(), new Double(0));
            }
            segmentationCounts.put(
                    segmentation.toString(), segmentationCounts.get(segmentation.toString()) + 1.0/numTrials);
        }
        Assert.assertEquals(0.057, segmentationCounts.get("[0,-,-]"), 0.01);
        Assert.assertEquals(0.079, segmentationCounts.get("[0,-,0]"), 0.01);
        Assert.assertEquals(0.057, segmentationCounts.get("[0,-,1]"), 0.01);
        Assert.assertEquals(0.079, segmentationCounts.get("[0,0,-]"), 0.01);
        Assert.assertEquals(0.093, segmentationCounts.get("[0,0,0]"), 0.01);
        Assert.assertEquals(0.067, segmentationCounts.get("[0,0,1]"), 0.01);
        Assert.assertEquals(0.048, segmentationCounts.get("[0,1,-]"), 0.01);
        Assert.assertEquals(0.067, segmentationCounts.get("[0,1,0]"), 0.01);
        Assert.assertEquals(0.048, segmentationCounts.get("[0,1,1]"), 0.01);
        // [0,-,-] over [1,-,-] is 0.057 / 0.034 ≈ 1.68, close to e^(1/2) ≈ 1.65: one utility point
        // divided by temperature 2.
        Assert.assertEquals(0.034, segmentationCounts.get("[1,-,-]"), 0.01);
        Assert.assertEquals(0.048, segmentationCounts.get("[1,-,0]"), 0.01);
        Assert.assertEquals(0.034, segmentationCounts.get("[1,-,1]"), 0.01);
        Assert.assertEquals(0.057, segmentationCounts.get("[1,0,-]"), 0.01);
        Assert.assertEquals(0.067, segmentationCounts.get("[1,0,0]"), 0.01);
        Assert.assertEquals(0.048, segmentationCounts.get("[1,0,1]"), 0.01);
        Assert.assertEquals(0.034, segmentationCounts.get("[1,1,-]"), 0.01);
        Assert.assertEquals(0.048, segmentationCounts.get("[1,1,0]"), 0.01);
        Assert.assertEquals(0.034, segmentationCounts.get("[1,1,1]"), 0.01);
    }

    /**
     * With one mode and every score zero, all segmentations of 5 words carry equal weight.
     */
    @Test
    public void test_zeroCostZeroUtil_tiny_testSamplingDist() {
        Map<String, Double> segmentationCounts = new HashMap<>();
        double numTrials = 10000;
        double lagrangian = -1.0;
        double maxWeight = 2;
        int numWords = 5;
        int maxSegLen = 5;
        int offset = 0;
        double temperature = 1;
        for (int i = 0; i < numTrials; i++) {
            DynamicProgrammingSegmentationSampler dp =
                    new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);

            Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>();
            // ONE_MODE has only HYPOTHESIS, so the patterns below contain only '0' and '-'.
            scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 0));
            Map<SupervisionMode, SegmentScorer> weights = new HashMap<SupervisionMode, SegmentScorer>();
            weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 0));

            DefaultSegmentScoreTable segmentScoreTable =
                    new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(SegmentScoreTable.Criterion.UTILITY,
                            SegmentScoreTable.Criterion.COST, ONE_MODE, scorers, weights, numWords);
            LagrangianSegmentScorer lagrangianSegmentScorer = new LagrangianSegmentScorer(segmentScoreTable, lagrangian, maxWeight, offset, numWords-offset);

            List<PositionAndMode> res = dp.sampleSegmentation(offset, numWords - offset, ONE_MODE,
                    lagrangianSegmentScorer, temperature);
            MutatingSegmentation segmentation = new MutatingSegmentation(numWords, ONE_MODE);
            segmentation.changeMultipleBetweenBoundsTemporarily(offset, numWords - offset, res);

            if (!segmentationCounts.containsKey(segmentation.toString())) {
                segmentationCounts.put(segmentation.toString(), new Double(0));
            }
            segmentationCounts.put(
                    segmentation.toString(), segmentationCounts.get(segmentation.toString()) + 1.0/numTrials);
        }
        // Word 0 always starts a segment, and each of the other 4 words either continues it ('-')
        // or starts a new one ('0'). That gives 2^4 = 16 patterns at 1/16 = 0.0625 each.
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,-,-,-,-]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,-,-,-,0]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,-,-,0,-]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,-,-,0,0]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,-,0,-,-]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,-,0,-,0]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,-,0,0,-]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,-,0,0,0]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,0,-,-,-]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,0,-,-,0]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,0,-,0,-]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,0,-,0,0]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,0,0,-,-]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,0,0,-,0]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,0,0,0,-]"), 0.01);
        Assert.assertEquals(0.0625, segmentationCounts.get("[0,0,0,0,0]"), 0.01);
    }

    /**
     * One mode with utility (0, 1) and no cost; tallies the total number of segments over 20
     * words.
     */
    @Test
    public void test_zeroCostConstUtil_larger_testSamplingDist() {
        Map<Integer, Double> segmentationNumSegments = new HashMap<>();
        double numTrials = 10000;
        double lagrangian = -1.0;
        double maxWeight = 2;
        int numWords = 20;
        // maxSegLen = numWords, so the single-segment outcome is reachable.
        int maxSegLen = numWords;
        int offset = 0;
        double temperature = 1;

        for (int i = 0; i < numTrials; i++) {
            DynamicProgrammingSegmentationSampler dp =
                    new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);

            Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>();
            scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1));
            Map<SupervisionMode, SegmentScorer> weights = new HashMap<SupervisionMode, SegmentScorer>();
            weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 0));

            DefaultSegmentScoreTable segmentScoreTable =
                    new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(SegmentScoreTable.Criterion.UTILITY,
                            SegmentScoreTable.Criterion.COST, ONE_MODE, scorers, weights, numWords);
            LagrangianSegmentScorer lagrangianSegmentScorer = new LagrangianSegmentScorer(segmentScoreTable, lagrangian, maxWeight, offset, numWords-offset);

            List<PositionAndMode> res = dp.sampleSegmentation(offset, numWords - offset, ONE_MODE,
                    lagrangianSegmentScorer, temperature);
            MutatingSegmentation segmentation = new MutatingSegmentation(numWords, ONE_MODE);
            segmentation.changeMultipleBetweenBoundsTemporarily(offset, numWords - offset, res);

            // The histogram key is the total segment count, since with one mode every segment is
            // HYPOTHESIS.
            if (!segmentationNumSegments.containsKey(segmentation.getNumSegments())) {
                segmentationNumSegments.put(segmentation.getNumSegments(), new Double(0));
            }
            segmentationNumSegments.put(
                    segmentation.getNumSegments(), segmentationNumSegments.get(segmentation.getNumSegments()) + 1.0/numTrials);
        }
        // Zero segments cannot occur because the first word always begins one, hence the tight
        // 1e-6 tolerance.
        Assert.assertEquals(0.0, getMapValueOrDefault(segmentationNumSegments, 0, 0.0), 0.000001);
        // Weights are C(19, k - 1) * e^k, normalized by e(1 + e)^19, so one segment has share (1 +
        // e)^-19 ≈ 1.46e-11.
        Assert.assertEquals(1.4571230238927246e-11, getMapValueOrDefault(segmentationNumSegments, 1, 0.0), 0.02);
        Assert.assertEquals(7.525654971586088e-10, getMapValueOrDefault(segmentationNumSegments, 2, 0.0), 0.02);
        Assert.assertEquals(1.8411166040863442e-08, getMapValueOrDefault(segmentationNumSegments, 3, 0.0), 0.02);
        Assert.assertEquals(2.835981825078544e-07, getMapValueOrDefault(segmentationNumSegments, 4, 0.0), 0.02);
        Assert.assertEquals(3.0835991443804494e-06, getMapValueOrDefault(segmentationNumSegments, 5, 0.0), 0.02);
        Assert.assertEquals(2.5146274561263705e-05, getMapValueOrDefault(segmentationNumSegments, 6, 0.0), 0.02);
        Assert.assertEquals(1.5949420945109187e-04, getMapValueOrDefault(segmentationNumSegments, 7, 0.0), 0.02);
        Assert.assertEquals(8.051646781199246e-4, getMapValueOrDefault(segmentationNumSegments, 8, 0.0), 0.02);
        Assert.assertEquals(0.0032829967701757004, getMapValueOrDefault(segmentationNumSegments, 9, 0.0), 0.02);
        Assert.assertEquals(0.010907246121760198, getMapValueOrDefault(segmentationNumSegments, 10, 0.0), 0.02);
        Assert.assertEquals(0.029648968931311137, getMapValueOrDefault(segmentationNumSegments, 11, 0.0), 0.02);
        Assert.assertEquals(0.06594075284606989, getMapValueOrDefault(segmentationNumSegments, 12, 0.0), 0.02);
        Assert.assertEquals(0.11949703347758724, getMapValueOrDefault(segmentationNumSegments, 13, 0.0), 0.02);
        Assert.assertEquals(0.174906638661401, getMapValueOrDefault(segmentationNumSegments, 14, 0.0), 0.02);
        // The peak at 15 matches the mean 1 + 19 * e/(1 + e) ≈ 14.9.
        Assert.assertEquals(0.2037623732357737, getMapValueOrDefault(segmentationNumSegments, 15, 0.0), 0.02);
        Assert.assertEquals(0.18462785216349775, getMapValueOrDefault(segmentationNumSegments, 16, 0.0), 0.02);
        Assert.assertEquals(0.12546763389086477, getMapValueOrDefault(segmentationNumSegments, 17, 0.0), 0.02);
        Assert.assertEquals(0.06018642163505116, getMapValueOrDefault(segmentationNumSegments, 18, 0.0), 0.02);
        Assert.assertEquals(0.0181781840278371, getMapValueOrDefault(segmentationNumSegments, 19, 0.0), 0.02);
        Assert.assertEquals(0.002600706700908108, getMapValueOrDefault(segmentationNumSegments, 20, 0.0), 0.02);
    }

    /**
     * Same as the previous test at temperature 100, where a segment's utility of 1 barely matters,
     * so each of the 19 optional boundaries appears with probability close to 1/2.
     */
    @Test
    public void test_zeroCostConstUtil_highTemp_larger_testSamplingDist() {
        Map<Integer, Double> segmentationNumSegments = new HashMap<>();
        double numTrials = 10000;
        double lagrangian = -1.0;
        double maxWeight = 2;
        int numWords = 20;
        int maxSegLen = numWords;
        int offset = 0;
        double temperature = 100.0;
        // Accumulates the mean number of segments alongside the histogram.
        double avgNumSegments = 0.0;
        for (int i = 0; i < numTrials; i++) {
            DynamicProgrammingSegmentationSampler dp =
                    new DynamicProgrammingSegmentationSampler(maxSegLen, numWords);

            Map<SupervisionMode, SegmentScorer> scorers = new HashMap<SupervisionMode, SegmentScorer>();
            scorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1));
            Map<SupervisionMode, SegmentScorer> weights = new HashMap<SupervisionMode, SegmentScorer>();
            weights.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 0));

            DefaultSegmentScoreTable segmentScoreTable =
                    new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(SegmentScoreTable.Criterion.UTILITY,
                            SegmentScoreTable.Criterion.COST, ONE_MODE, scorers, weights, numWords);
            LagrangianSegmentScorer lagrangianSegmentScorer = new LagrangianSegmentScorer(segmentScoreTable, lagrangian, maxWeight, offset, numWords-offset);

            List<PositionAndMode> res = dp.sampleSegmentation(offset, numWords - offset, ONE_MODE,
                    lagrangianSegmentScorer, temperature);
            MutatingSegmentation segmentation = new MutatingSegmentation(numWords, ONE_MODE);
            segmentation.changeMultipleBetweenBoundsTemporarily(offset, numWords - offset, res);

            if (!segmentationNumSegments.containsKey(segmentation.getNumSegments())) {
                segmentationNumSegments.put(segmentation.getNumSegments(), new Double(0));
            }
            segmentationNumSegments.put(
                    segmentation.getNumSegments(), segmentationNumSegments.get(segmentation.getNumSegments())
                            + 1.0/numTrials);
            // Weighting each count by 1/numTrials builds the mean in the same pass as the
            // histogram.
            avgNumSegments += 1.0/numTrials * segmentation.getNumSegments();
        }
        // 10.5 = 1 + 19 / 2: the first word's segment plus half of the 19 optional boundaries. The
        // standard error is about sqrt(19 / 4) / 100 ≈ 0.022, so 0.1 is roughly four and a half of
        // them.
        Assert.assertEquals(10.5, avgNumSegments, 0.1);
        Assert.assertEquals(0.0, getMapValueOrDefault(segmentationNumSegments, 0, 0.0), 0.000001);
        // One segment needs all 19 boundaries absent, about (1/2)^19 ≈ 1.9e-6, the tail of a
        // near-symmetric binomial.
        Assert.assertEquals(1.8893101308850456e-06, getMapValueOrDefault(segmentationNumSegments, 1, 0.0), 0.02);
        Assert.assertEquals(3.593280733373323e-05, getMapValueOrDefault(segmentationNumSegments, 2, 0.0), 0.02);
        Assert.assertEquals(0.00032371882302114843, getMapValueOrDefault(segmentationNumSegments, 3, 0.0), 0.02);
        Assert.assertEquals(0.0018362419879594369, getMapValueOrDefault(segmentationNumSegments, 4, 0.0), 0.02);
        Assert.assertEquals(0.007352316593498028, getMapValueOrDefault(segmentationNumSegments, 5, 0.0), 0.02);
        Assert.assertEquals(0.02207901776242655, getMapValueOrDefault(segmentationNumSegments, 6, 0.0), 0.02);
        Assert.assertEquals(0.051569251587883426, getMapValueOrDefault(segmentationNumSegments, 7, 0.0), 0.02);
        Assert.assertEquals(0.09586728660357483, getMapValueOrDefault(segmentationNumSegments, 8, 0.0), 0.02);
        Assert.assertEquals(0.14394480275970536, getMapValueOrDefault(segmentationNumSegments, 9, 0.0), 0.02);
        Assert.assertEquals(0.1761085572386106, getMapValueOrDefault(segmentationNumSegments, 10, 0.0), 0.02);
        Assert.assertEquals(0.1762847538794866, getMapValueOrDefault(segmentationNumSegments, 11, 0.0), 0.02);
        Assert.assertEquals(0.1443772855678346, getMapValueOrDefault(segmentationNumSegments, 12, 0.0), 0.02);
        Assert.assertEquals(0.09634782337740941, getMapValueOrDefault(segmentationNumSegments, 13, 0.0), 0.02);
        Assert.assertEquals(0.05193150274887103, getMapValueOrDefault(segmentationNumSegments, 14, 0.0), 0.02);
        Assert.assertEquals(0.022278625811155157, getMapValueOrDefault(segmentationNumSegments, 15, 0.0), 0.02);
        Assert.assertEquals(0.007433638526664417, getMapValueOrDefault(segmentationNumSegments, 16, 0.0), 0.02);
        Assert.assertEquals(0.0018602689708123981, getMapValueOrDefault(segmentationNumSegments, 17, 0.0), 0.02);
        Assert.assertEquals(0.00032861120651079146, getMapValueOrDefault(segmentationNumSegments, 18, 0.0), 0.02);
        Assert.assertEquals(3.654888689752087e-05, getMapValueOrDefault(segmentationNumSegments, 19, 0.0), 0.02);
        Assert.assertEquals(1.9255502139449914e-06, getMapValueOrDefault(segmentationNumSegments, 20, 0.0), 0.02);
    }

    /**
     * Serves the Integer-keyed histograms, so a count never drawn compares as defaultVal instead
     * of null; the String-keyed tests call get directly.
     */
    private Double getMapValueOrDefault(Map<Integer, Double> map, int key, double defaultVal) {
        if (map.containsKey(key)) {
            return map.get(key);
        }
        return defaultVal;
    }
}
