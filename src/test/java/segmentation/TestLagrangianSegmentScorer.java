/*
 * Tests LagrangianSegmentScorer on a two-mode DefaultSegmentScoreTable whose utility and cost come
 * from ToyLinearSegmentScorer. Each test builds the same scorer maps and wraps the table, then
 * checks raw segment cost and the Lagrangian score. The unnormalized test uses a local max cost of
 * 100 and then 0, and also checks how a local max cost is spread over a sampling range. The
 * normalized test repeats the check on scaled values, and the last test uses the constructor that
 * takes only a table and a multiplier. The asserted numbers fit reading ToyLinearSegmentScorer(a,
 * b) as a times segment length plus b.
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

public class TestLagrangianSegmentScorer {

    private static List<SupervisionMode> ONE_MODE;

    /**
     * Static, but setUp rebuilds it before each test; it holds HYPOTHESIS and then TYPING, so
     * get(0) and get(1) below name those modes.
     */
    private static List<SupervisionMode> TWO_MODES;

    private static List<SupervisionMode> THREE_MODES;

    @Before
    public void setUp() throws Exception {
        // Seeding the shared generator makes any random draws repeat from one run to the next.
        EvolutionarySegmenter.random.setSeed(197);
        
        ONE_MODE = new LinkedList<SupervisionMode>();
        TWO_MODES = new LinkedList<SupervisionMode>();
        THREE_MODES = new LinkedList<SupervisionMode>();
        ONE_MODE.add(HYPOTHESIS);
        TWO_MODES.add(HYPOTHESIS);
        THREE_MODES.add(HYPOTHESIS);
        TWO_MODES.add(TYPING);
        THREE_MODES.add(TYPING);
        THREE_MODES.add(REFERENCE);
    }

    @Test
    public void testUnnormalized() {
        double lagrangianMultiplier = -0.5;
        double constraint = 10;
        int samplingStart = 0;
        int samplingEnd = 10;
        int numWords = 10;

        Map<SupervisionMode, SegmentScorer> profitScorers;
        Map<SupervisionMode, SegmentScorer> costScorers;

        profitScorers = new HashMap<SupervisionMode, SegmentScorer>();
        // Under the length reading, HYPOTHESIS utility is 1 for every segment and TYPING utility
        // is length + 1; cost is the length for HYPOTHESIS and twice the length for TYPING.
        profitScorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
        profitScorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(1, 1));
        costScorers = new HashMap<SupervisionMode, SegmentScorer>();
        costScorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(1, 0));
        costScorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(2, 0));

        SegmentScoreTable baseSegmentScoreTable =
                new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(Criterion.UTILITY,
                        Criterion.COST, TWO_MODES, profitScorers, costScorers, numWords);

        LagrangianSegmentScorer tester =
                new LagrangianSegmentScorer(baseSegmentScoreTable, lagrangianMultiplier, constraint, samplingStart,
                        samplingEnd);
        // Raw cost is returned unchanged: HYPOTHESIS segment 0..4 costs its length, 4.
        Assert.assertEquals(4, tester.getSegmentCost(0, 4, HYPOTHESIS), 0.0001);
        
        // The expected scores below are the bare utilities, 1 and 6 + 1 = 7, and each cost (10 and
        // 12) lies below its proportional share of 100 over the 10-word range (100 and 60).
        tester.setLocalMaxCost(100);
        // But negated by Lagrange multipliers
        Assert.assertEquals(1, tester.getLagrangianSegmentScore(0, 10, HYPOTHESIS), 0.0001);
        // Profit - lambda * cost
        Assert.assertEquals(7, tester.getLagrangianSegmentScore(1, 7, TYPING), 0.0001);
        
        // With no local budget, the expected scores are utility plus λ times cost: 1 + (−0.5)(10)
        // = −4 and 7 + (−0.5)(12) = 1.
        tester.setLocalMaxCost(0);
        Assert.assertEquals(-4, tester.getLagrangianSegmentScore(0, 10, HYPOTHESIS), 0.0001);
        Assert.assertEquals(1, tester.getLagrangianSegmentScore(1, 7, TYPING), 0.0001);
        
        tester.setLocalMaxCost(10);
        // A 2-word segment's share of a budget of 10 over the 10-word sampling range is 10 × 2 /
        // 10 = 2.
        Assert.assertEquals(2, tester.localProportionalMaxCost(0, 2), 0.0001);
        tester.setRangeForLocalCostDistribution(0, 5);
        // Narrowing the range to 0..5 doubles that share: 10 × 2 / 5 = 4.
        Assert.assertEquals(4, tester.localProportionalMaxCost(0, 2), 0.0001);
    }

    @Test
    public void testNormalized() {
        double lagrangianMultiplier = -0.5;
        double constraint = 3;
        int samplingStart = 0;
        int samplingEnd = 3;
        int numWords = 3;

        Map<SupervisionMode, SegmentScorer> profitScorers;
        Map<SupervisionMode, SegmentScorer> costScorers;

        profitScorers = new HashMap<SupervisionMode, SegmentScorer>();
        profitScorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
        profitScorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(1, 1));
        costScorers = new HashMap<SupervisionMode, SegmentScorer>();
        costScorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(1, 0));
        costScorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(2, 0));

        SegmentScoreTable baseSegmentScoreTable =
                new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(Criterion.UTILITY,
                        Criterion.COST, TWO_MODES, profitScorers, costScorers, numWords);

        // The trailing true switches normalization on; the constraint and sampling range cover the
        // whole three-word table.
        LagrangianSegmentScorer tester =
                new LagrangianSegmentScorer(baseSegmentScoreTable, lagrangianMultiplier, constraint, samplingStart,
                        samplingEnd, true);
        // Cost stays the raw length 3 even with normalization on.
        Assert.assertEquals(3, tester.getSegmentCost(0, 3, HYPOTHESIS), 0.0001);
        
        tester.setLocalMaxCost(100);
        // −0.845154 is this segment's z-scored utility, (1 − 11/6) / √(35/36), using the table's
        // mean and population standard deviation.
        Assert.assertEquals(-0.845154, tester.getLagrangianSegmentScore(0, 3, HYPOTHESIS), 0.0001);
        
        tester.setLocalMaxCost(0);
        // Adding −0.5 times the cost divided by its standard deviation, 3 / √(25/12) ≈ 2.0785,
        // gives −1.884385; the cost is scaled but not shifted by its mean.
        Assert.assertEquals(-1.884385, tester.getLagrangianSegmentScore(0, 3, HYPOTHESIS), 0.0001);
    }

    @Test
    public void testNoMaxCost() {
        double lagrangianMultiplier = -0.5;
        int numWords = 10;

        Map<SupervisionMode, SegmentScorer> profitScorers;
        Map<SupervisionMode, SegmentScorer> costScorers;

        profitScorers = new HashMap<SupervisionMode, SegmentScorer>();
        profitScorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 1));
        profitScorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(1, 1));
        costScorers = new HashMap<SupervisionMode, SegmentScorer>();
        costScorers.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(1, 0));
        costScorers.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(2, 0));

        SegmentScoreTable baseSegmentScoreTable =
                new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(Criterion.UTILITY,
                        Criterion.COST, TWO_MODES, profitScorers, costScorers, numWords);

        // Built from only the table and the multiplier; the expected values below equal the
        // zero-budget results of testUnnormalized.
        LagrangianSegmentScorer tester = new LagrangianSegmentScorer(baseSegmentScoreTable, lagrangianMultiplier);
        
        Assert.assertEquals(4, tester.getSegmentCost(0, 4, HYPOTHESIS), 0.0001);
        Assert.assertEquals(-4, tester.getLagrangianSegmentScore(0, 10, HYPOTHESIS), 0.0001); // And no negation by Lagrange multipliers
        // Same as with a zero local budget: 7 + (−0.5)(12) = 1.
        Assert.assertEquals(1, tester.getLagrangianSegmentScore(1, 7, TYPING), 0.0001);
    }

}
