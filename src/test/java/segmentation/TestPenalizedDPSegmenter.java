/*
 * Tests PenalizedDPSegmenter's cost-limited search and its trade-off curve on small tables built
 * from ToyLinearSegmentScorer, reading (a, b) as a times length plus b, a reading the other tests'
 * numbers fit. In the two single-mode tests every segment is worth 1 in both utility and cost, so
 * profit counts segments and the strict cost bound caps that count. The second of these also asks
 * for a split at word 5. The curve test runs computeParetoCurve on a two-mode table where only
 * TYPING earns or costs anything.
 */
package segmentation;

import static datamodels.segment.SupervisionMode.HYPOTHESIS;
import static datamodels.segment.SupervisionMode.REFERENCE;
import static datamodels.segment.SupervisionMode.TYPING;

import datamodels.segment.SupervisionMode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import segmentation.SegmentScoreTable.Criterion;

public class TestPenalizedDPSegmenter {

    
    private static List<SupervisionMode> ONE_MODE;

    private static List<SupervisionMode> TWO_MODES;

    private static List<SupervisionMode> THREE_MODES;

    /**
     * Profit scorers for HYPOTHESIS, TYPING and REFERENCE, keyed in THREE_MODES order and rebuilt
     * before each test.
     */
    private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS;

    /**
     * Weight scorers for the same three modes, also rebuilt before each test.
     */
    private static Map<SupervisionMode, SegmentScorer> WEIGHT_SCORERS;

    @Before
    public void setUp() throws Exception {
        ONE_MODE = new LinkedList<SupervisionMode>();
        TWO_MODES = new LinkedList<SupervisionMode>();
        THREE_MODES = new LinkedList<SupervisionMode>();
        ONE_MODE.add(HYPOTHESIS);
        TWO_MODES.add(HYPOTHESIS);
        THREE_MODES.add(HYPOTHESIS);
        TWO_MODES.add(TYPING);
        THREE_MODES.add(TYPING);
        THREE_MODES.add(REFERENCE);

        PROFIT_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
        PROFIT_SCORERS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(2, 0));
        PROFIT_SCORERS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(2, 1));
        PROFIT_SCORERS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(1, 0));

        WEIGHT_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
        WEIGHT_SCORERS.put(THREE_MODES.get(0), new ToyLinearSegmentScorer(1, 0));
        WEIGHT_SCORERS.put(THREE_MODES.get(1), new ToyLinearSegmentScorer(1, 1));
        WEIGHT_SCORERS.put(THREE_MODES.get(2), new ToyLinearSegmentScorer(2, 0));
    }

    @Test
    public void test_unimodal_nontrivialConstraint() {
        int numWords = 7;
        double maxCost = numWords - 1; // any greater than: no limit; any less than: can't finish
        int maxSegLen = 20;
        PenalizedDPSegmenter tester = new PenalizedDPSegmenter(numWords, maxCost, maxSegLen, 1);
        
        Map<SupervisionMode, SegmentScorer> profitScorers = new HashMap<SupervisionMode, SegmentScorer>();
        // Utility and cost are both 1 for any segment length, so profit and cost each equal the
        // number of segments.
        profitScorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1));
        Map<SupervisionMode, SegmentScorer> weightScorers = new HashMap<SupervisionMode, SegmentScorer>();
        weightScorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1));
        DefaultSegmentScoreTable segmentScoreTable =
                new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(Criterion.UTILITY,
                        Criterion.COST, ONE_MODE, profitScorers, weightScorers, numWords);
        SegmentationResult seg = tester.estimateBestSegmentation(ONE_MODE, segmentScoreTable, true);
        Assert.assertTrue(seg.cost < maxCost); // Enforced by hard limits of method
        // Cost must stay below 6, so at most five segments fit, and five segments give a profit of
        // 5.
        Assert.assertEquals(5, seg.profit, 0.001);
    }

    @Test
    public void test_unimodal_nontrivialConstraint_individualParts() {
        int numWords = 20;
        double maxCost = numWords - 1; // any greater than: no limit; any less than: can't finish
        int maxSegLen = 20;
        PenalizedDPSegmenter tester = new PenalizedDPSegmenter(numWords, maxCost, maxSegLen, 1);
        // The split at word 5 is requested before the search runs; the loop below checks that the
        // result has a segment at position 5.
        tester.segmentIndividuallyAtBounds(new Integer[]{0, 5});

        Map<SupervisionMode, SegmentScorer> profitScorers = new HashMap<SupervisionMode, SegmentScorer>();
        profitScorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1));
        Map<SupervisionMode, SegmentScorer> weightScorers = new HashMap<SupervisionMode, SegmentScorer>();
        weightScorers.put(ONE_MODE.get(0), new ToyLinearSegmentScorer(0, 1));
        DefaultSegmentScoreTable segmentScoreTable =
                new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(Criterion.UTILITY,
                        Criterion.COST, ONE_MODE, profitScorers, weightScorers, numWords);
        SegmentationResult seg = tester.estimateBestSegmentation(ONE_MODE, segmentScoreTable, true);
        Assert.assertTrue(seg.cost < maxCost); // Enforced by hard limits of method
        boolean hasBoundAt5 = false;
        // Looks through the result for any segment whose position is 5.
        for (PositionAndMode pos : seg.segments) {
            if (pos.position == 5) {
                hasBoundAt5 = true;
            }
        }
        Assert.assertTrue(hasBoundAt5);
        // Cost must stay below 19, so at most eighteen segments fit, each worth 1: profit 18.
        Assert.assertEquals(18, seg.profit, 0.001);
    }

    /** The trade-off curve of a few words keeps more than its zero point (budget prompt, G12). */
    @Test
    public void test_paretoCurve_smallTable() {
        int numWords = 5;
        Map<SupervisionMode, SegmentScorer> profitScorers = new HashMap<SupervisionMode, SegmentScorer>();
        // HYPOTHESIS neither earns nor costs anything; TYPING earns its length and costs twice its
        // length plus 1.
        profitScorers.put(HYPOTHESIS, new ToyLinearSegmentScorer(0, 0));
        profitScorers.put(TYPING, new ToyLinearSegmentScorer(1, 0));
        Map<SupervisionMode, SegmentScorer> weightScorers = new HashMap<SupervisionMode, SegmentScorer>();
        weightScorers.put(HYPOTHESIS, new ToyLinearSegmentScorer(0, 0));
        weightScorers.put(TYPING, new ToyLinearSegmentScorer(2, 1));
        DefaultSegmentScoreTable segmentScoreTable =
                new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(Criterion.UTILITY,
                        Criterion.COST, TWO_MODES, profitScorers, weightScorers, numWords);
        // A budget of 100 is well above any all-typed cost here (11 for one segment, 15 for five),
        // so the curve can reach the all-typed end.
        List<PenalizedDPSegmenter.IterationStatistic> curve = new PenalizedDPSegmenter(numWords, 100, 20, 1)
                .computeParetoCurve(null, TWO_MODES, segmentScoreTable, false);
        // More than one point shows the curve holds points beyond the zero-profit one.
        Assert.assertTrue(curve.size() > 1);
        // Any all-TYPING split earns the sum of its lengths, 5, so the last point's profit should
        // equal numWords.
        Assert.assertEquals(numWords, curve.get(curve.size() - 1).profit, 0.01);
    }

}
