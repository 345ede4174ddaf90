/*
 * Checks that NormalizedSegmentScoreTable computes a mean and a population standard deviation for
 * each criterion over every segment and mode of a three-word, two-mode table, and that a segment's
 * utility comes back as its z-score. The expected figures fit reading ToyLinearSegmentScorer(a, b)
 * as a times segment length plus b.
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

public class TestNormalizedSegmentScoreTable {

    private static List<SupervisionMode> ONE_MODE;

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
    public void testMeanAndStdDev() {

        // The expected means fit twelve scores per criterion: six segments per mode, with lengths
        // 1, 2, 3, 1, 2 and 1.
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

        // Utility: six HYPOTHESIS scores of 1 plus TYPING scores 2, 3, 4, 2, 3 and 2 sum to 22, so
        // the mean is 22 / 12 = 11/6.
        NormalizedSegmentScoreTable normalizedSegmentScoreTable =
                new NormalizedSegmentScoreTable(baseSegmentScoreTable);

        // Mean over all segment scores of each criterion
        Assert.assertEquals(11 / 6.0, normalizedSegmentScoreTable.getMean(Criterion.UTILITY), 0.0001);
        // Cost: HYPOTHESIS scores sum to 10 and TYPING scores to 20, so the mean is 30 / 12 = 2.5.
        Assert.assertEquals(2.5, normalizedSegmentScoreTable.getMean(Criterion.COST), 0.0001);

        // Std. Dev. is computed using definition of "data set" mean
        Assert.assertEquals(Math.sqrt(35 / 36.0), normalizedSegmentScoreTable.getStdDev(Criterion.UTILITY), 0.0001);
        // The variance divides by 12, not 11: the squared costs sum to 100, and 100/12 − 2.5² =
        // 25/12.
        Assert.assertEquals(Math.sqrt(25 / 12.0), normalizedSegmentScoreTable.getStdDev(Criterion.COST), 0.0001);
        
        // The raw HYPOTHESIS utility of segment 0..2 is 1, and the table returns it as (1 − mean)
        // / std dev.
        Assert.assertEquals((1 - 11 / 6.0) / Math.sqrt(35/36.0), normalizedSegmentScoreTable.getSegmentScore(0, 2, TWO_MODES.get(0),
                Criterion.UTILITY), 0.00001);

    }

}
