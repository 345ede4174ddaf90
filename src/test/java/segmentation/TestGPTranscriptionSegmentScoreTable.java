/*
 * Checks that GPTranscriptionSegmentScoreTable hands the right segment indices to its scorers and
 * cost models. The first test builds twenty one-second words with confidence 1 and makes a
 * type/skip cost/utility table from three positional scorers and a GP cost model. It then narrows
 * the table to a sub-list of those words and checks that sub-list indices are turned back into
 * full-table positions before scoring. The second test wraps a GP model in a log model, switches
 * cost variance on, and checks that typing cost and its CDF both come from that wrapper.
 */
package segmentation;

import static datamodels.segment.SupervisionMode.HYPOTHESIS;
import static datamodels.segment.SupervisionMode.TYPING;
import static segmentation.SegmentScoreTable.Criterion.COST;

import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;

import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import regression.CostModel;
import regression.GPCostModel;
import regression.GPLinearPrior;
import regression.LogGPCostModel;
import regression.MuSigma2Prediction;

public class TestGPTranscriptionSegmentScoreTable {

    /**
     * Static, but setUp rebuilds it before each test, so no test sees a list that another test
     * changed.
     */
    private static List<SupervisionMode> TWO_MODES;

    /**
     * A fresh GPCostModel is made for each test; only testEvaluateUtility passes this one to the
     * factory.
     */
    private static CostModel typingCostModel;

    @Before
    public void setUp() throws Exception {
        TWO_MODES = new LinkedList<SupervisionMode>();
        TWO_MODES.add(HYPOTHESIS);
        TWO_MODES.add(TYPING);
        typingCostModel = new GPCostModel();
    }

    @Test
    public void testEvaluateUtility() throws FeatureExtractionError {
        List<Word> completeWordList = new LinkedList<Word>();
        List<Word> subWordList = new LinkedList<Word>();
        // Numbers will be scores
        for (int i = 0; i < 20; i++) {
            // Word i gets start time i, duration 1 and score-table position i, so its full-table
            // position equals its index in completeWordList; the sub-list keeps these positions
            // while its own indices restart at 0.
            Word w = new Word(i);
            w.setConfidence(1d);
            w.setTimeFrom((double) i);
            w.setDuration(1d);
            w.setScoreTablePosition(i);
            completeWordList.add(w);
            if (i >= 5 && i < 10 || i > 18) { // Already-examined region (5-9) plus newly-rendered word (19)
                subWordList.add(w);
            }
        }
        // Bounds given with the sub-list: 5 and 10 frame words 5–9, and 19 is the position of the
        // sub-list's last word.
        Integer[] segmentBounds = {5, 10, 19};

        DefaultFeatureExtractor featureExtractor = new DefaultFeatureExtractor();
        featureExtractor.setWordList(completeWordList);

        // All three scorers compute start + end, so whichever one the table uses for HYPOTHESIS
        // cost, the expected value is the same.
        SegmentScorer skippingUtilityScorer = new ToyPositionalSegmentScorer();
        SegmentScorer typingUtilityScorer = new ToyPositionalSegmentScorer();
        SegmentScorer skippingCostScorer = new ToyPositionalSegmentScorer();

        GPTranscriptionSegmentScoreTable segmentScoreTable =
                new GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory().createTypeSkipCostUtilityTable(
                        typingUtilityScorer, skippingUtilityScorer, skippingCostScorer, typingCostModel, featureExtractor,
                        completeWordList.size());

        // No sub-list has been set yet, so indices are full-table positions: 0 + 1 = 1.
        Assert.assertEquals(1, segmentScoreTable.getSegmentScore(0, 1, HYPOTHESIS, COST), 0.00001);


        // From here on, indices refer to the six-word sub-list, which holds words 5–9 and then
        // word 19.
        segmentScoreTable.setCurrentSubWordListForScoring(subWordList, segmentBounds);

        // Sub-list indices 0 and 1 stand for positions 5 and 6, so the toy scorer returns 5 + 6 =
        // 11.
        Assert.assertEquals(11, segmentScoreTable.getSegmentScore(0, 1, HYPOTHESIS, COST), 0.00001);
        // Sub-list index 5 is word 19, and the end index just past it maps to 20, so this checks
        // the end index that falls past the last word: 19 + 20 = 39.
        Assert.assertEquals(39, segmentScoreTable.getSegmentScore(5, 6, HYPOTHESIS, COST), 0.00001);
        
    }
    

    @Test
    public void testEvaluateCDF() throws FeatureExtractionError {
        List<Word> completeWordList = new LinkedList<Word>();
        List<Word> subWordList = new LinkedList<Word>();
        // Numbers will be scores
        for (int i = 0; i < 20; i++) {
            Word w = new Word(i);
            w.setConfidence(1d);
            w.setTimeFrom((double) i);
            w.setDuration(1d);
            w.setScoreTablePosition(i);
            completeWordList.add(w);
            if (i >= 5 && i < 10 || i > 18) { // Already-examined region (5-9) plus newly-rendered word (19)
                subWordList.add(w);
            }
        }

        DefaultFeatureExtractor featureExtractor = new DefaultFeatureExtractor();
        featureExtractor.setWordList(completeWordList);
        
        SegmentScorer skippingCostScorer = new ToyPositionalSegmentScorer();

        // The raw model is kept in its own variable so the second assert can show the table does
        // not score with it directly.
        GPCostModel costModel = new GPCostModel();
        // The table gets this log wrapper, not the raw model, as its typing cost model.
        LogGPCostModel logCostModel = new LogGPCostModel(costModel, new GPLinearPrior(new double[]{1,0,0}, 0));

        GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory factory = new GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory();
        // Cost variance is switched on for this table only; the utility test's factory keeps its
        // default.
        factory.costVarianceEnabled = true;
        GPTranscriptionSegmentScoreTable segmentScoreTable =
                factory.createTypeSkipCostTable(skippingCostScorer, logCostModel, featureExtractor,
                        completeWordList.size());

        // The == comparison is exact, so the table's TYPING cost for segment 0..1 must match the
        // wrapper's prediction bit for bit; the test expects the extractor to give the feature
        // column {1},{1},{1} for this one-word segment.
        Assert.assertTrue(logCostModel.predictFeatures(new double[][]{{1},{1},{1}})[0] == segmentScoreTable.getSegmentScore(0, 1, TYPING, COST));
        // The raw model's prediction for the same features must differ, which shows that typing
        // cost comes from the wrapper and not the inner model.
        Assert.assertTrue(costModel.predictFeatures(new double[][]{{1},{1},{1}})[0] != segmentScoreTable.getSegmentScore(0, 1, TYPING, COST));

        // The expected CDF at 0.5 takes mu[0] and sigma2[0][0], the mean and variance for the
        // single segment.
        MuSigma2Prediction pred = logCostModel.predictMuSigma2(new double[][]{{1},{1},{1}});
        Assert.assertEquals(logCostModel.cdf(0.5, pred.mu[0], pred.sigma2[0][0]),
                segmentScoreTable.segmentCostCdf(0, 1, TYPING, 0.5), 0.001);

    }

    
/**
 *
 * ToyPositionalSegmentScorer is a pretty arbitrary scorer (f[a,b] = a + b)
 * that we might as well keep using to make checking easier.
 */
    private static class ToyPositionalSegmentScorer implements SegmentScorer {

        public ToyPositionalSegmentScorer() {
        }

        /**
         * The word list is ignored, so a score depends only on the two indices.
         */
        @Override
        public void setWordList(List<Word> wordList) {}

        /**
         * For example, segment 5..6 scores 11 and segment 19..20 scores 39.
         */
        @Override
        public double computeScore(int startTableIndex, int endTableIndex) {
            return startTableIndex + endTableIndex;
        }
    }
}
