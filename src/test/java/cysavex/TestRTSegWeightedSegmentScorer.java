package cysavex;

import datamodels.segment.Word;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import regression.CostModel;
import regression.GPCostModel;
import regression.GPLinearPrior;
import regression.SquaredExponentialKernel;

import segmentation.DefaultFeatureExtractor;
import segmentation.FeatureExtractionError;
import segmentation.GPTranscriptionSegmentScoreTable;
import segmentation.SegmentScorer;

/** Tests to make sure this class computes expected utility. */
public class TestRTSegWeightedSegmentScorer {

  /** Make sure that, with enough time, this uses the utility directly. */
  @Test
  public void testComputeSegmentUtility_enoughTime_smallVariance() throws FeatureExtractionError {

    // Parent class test cases.

    int numWords = 10;

    // Every test builds ten words with word i starting at time i and lasting 1.0, so word i spans
    // [i, i+1) and sits at score-table position i.
    List<Word> completeWordList = new LinkedList<>();
    List<Word> subWordList = new LinkedList<>();

    for (int i = 0; i < numWords; i++) {
      Word w = new Word(i);
      w.setConfidence(1.0);
      w.setTimeFrom((double) i);
      w.setDuration(1.0);
      w.setScoreTablePosition(i);
      completeWordList.add(w);
      // With i below 10, the i > 18 branch never fires, so subWordList ends up holding words 5 to
      // 9; it is never read afterwards.
      if (i >= 5 && i < 10 || i > 18) {
        subWordList.add(w);
      }
    }

    DefaultFeatureExtractor featureExtractor = new DefaultFeatureExtractor();
    // The extractor is given the full word list so features exist for every table index the scorer
    // may query.
    featureExtractor.setWordList(completeWordList);

    // Use a scoring function that is zero valued for positive segments.
    SegmentScorer skippingCostScorer = new ToyPositionalSegmentScorer();

    GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory factory =
        new GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory();
    // Turning on cost variance means the typing model's variance reaches the segment score, which
    // the variance-sensitive assertions below depend on.
    factory.costVarianceEnabled = true;

    // Set a good prior distribution (mean = utility, variance = 1).
    CostModel typingCostModel = new GPCostModel(new SquaredExponentialKernel(), 0.1);
    // The prior weights only the first feature at 1.0 with zero offset, so the mean typing cost
    // follows that feature while the GPCostModel second argument sets the spread (0.1 here).
    typingCostModel.setPrior(new GPLinearPrior(new double[] {1.0, 0, 0}, 0.0));

    // The table size must equal the word count, or computeSegmentUtility(0, 2, ...) could index
    // past the table.
    GPTranscriptionSegmentScoreTable segmentScoreTable = factory.createTypeSkipCostTable(
        skippingCostScorer, typingCostModel, featureExtractor, completeWordList.size());

    RTSegWeightingSegmentScorer tester = new RTSegWeightingSegmentScorer(segmentScoreTable);

    // RTData test cases.

    List<Double> wordTimeLimits = Arrays.asList(10.0, 11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0,
        18.0, 19.0);
    // Observable times of 0.0 against limits of 10.0 and up mean every word is already observable
    // and well inside its limit, so full utility counts.
    List<Double> wordTimeObservable = Arrays.asList(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
        0.0);
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0);

    // With curTime 0.0 no deadline has passed, so no utility is cut off by time.
    double curTime = 0.0;

    // First test case: use the first 3 words (pay 2 for positive segments).

    // All rewards should be the same (i.e., 1).
    // However, each costs 0, 1, and 2 respectively.
    // So, utility should be 2.
    Assert.assertEquals(2.0, tester.computeSegmentUtility(0, 2,
        new RTData(wordUtilities, wordTimeLimits, wordTimeObservable), curTime), 0.0001);
  }

  /** Make sure that, with enough time, this uses the utility directly. */
  @Test
  public void testComputeSegmentUtility_enoughTime_highVariance() throws FeatureExtractionError {

    // Parent class test cases.

    int numWords = 10;

    List<Word> completeWordList = new LinkedList<>();
    List<Word> subWordList = new LinkedList<>();

    // Setup is the same as the small-variance test; only the GPCostModel second argument (10.0
    // instead of 0.1) differs.
    for (int i = 0; i < numWords; i++) {
      Word w = new Word(i);
      w.setConfidence(1.0);
      w.setTimeFrom((double) i);
      w.setDuration(1.0);
      w.setScoreTablePosition(i);
      completeWordList.add(w);
      if (i >= 5 && i < 10 || i > 18) {
        subWordList.add(w);
      }
    }

    DefaultFeatureExtractor featureExtractor = new DefaultFeatureExtractor();
    featureExtractor.setWordList(completeWordList);

    // Use a scoring function that is zero valued for positive segments.
    SegmentScorer skippingCostScorer = new ToyPositionalSegmentScorer();

    GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory factory =
        new GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory();
    // Variance must be enabled here, since the bounds below rely on it pulling the result away
    // from the exact value 2.0.
    factory.costVarianceEnabled = true;

    // Set a good prior distribution (mean = utility, variance = 1).
    CostModel typingCostModel = new GPCostModel(new SquaredExponentialKernel(), 10.0);
    typingCostModel.setPrior(new GPLinearPrior(new double[] {1.0, 0, 0}, 0.0));

    GPTranscriptionSegmentScoreTable segmentScoreTable = factory.createTypeSkipCostTable(
        skippingCostScorer, typingCostModel, featureExtractor, completeWordList.size());

    RTSegWeightingSegmentScorer tester = new RTSegWeightingSegmentScorer(segmentScoreTable);

    // RTData test cases.

    List<Double> wordTimeLimits = Arrays.asList(10.0, 11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0,
        18.0, 19.0);
    List<Double> wordTimeObservable = Arrays.asList(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
        0.0);
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0);

    double curTime = 0.0;

    // First test case: use the first 3 words (pay 2 for positive segments).

    // All rewards should be the same (i.e., 1).
    // However, each costs 0, 1, and 2 respectively.
    // So, utility should be 2.
    // But, some variance passed on will push it up or down.
    // In this case it should all be lower than 2.
    Assert.assertTrue(2.0 > tester.computeSegmentUtility(0, 2,
        new RTData(wordUtilities, wordTimeLimits, wordTimeObservable), curTime));
    // The window (1.9, 2.0) states that the larger spread lowers utility only slightly below the
    // variance-free value 2.0.
    Assert.assertTrue(1.9 < tester.computeSegmentUtility(0, 2,
        new RTData(wordUtilities, wordTimeLimits, wordTimeObservable), curTime));
  }

  /**
   * Make sure this counts utilities of incomplete segments and passes on variance appropriately.
   */
  @Test
  public void testComputeSegmentUtility_partialSegmentCounts() throws FeatureExtractionError {
    // Parent test cases: set up table.

    int numWords = 10;

    List<Word> completeWordList = new LinkedList<>();
    List<Word> subWordList = new LinkedList<>();

    for (int i = 0; i < numWords; i++) {
      Word w = new Word(i);
      w.setConfidence(1.0);
      w.setTimeFrom((double) i);
      w.setDuration(1.0);
      w.setScoreTablePosition(i);
      completeWordList.add(w);
      if (i >= 5 && i < 10 || i > 18) {
        subWordList.add(w);
      }
    }

    DefaultFeatureExtractor featureExtractor = new DefaultFeatureExtractor();
    featureExtractor.setWordList(completeWordList);

    // Use a scoring function that is zero valued for positive segments.
    SegmentScorer skippingCostScorer = new ToyPositionalSegmentScorer();

    GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory factory =
        new GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory();
    // Same table setup as above; the GPCostModel second argument of 0.01 keeps variance small
    // enough that the exact 0.5 assertion holds.
    factory.costVarianceEnabled = true;

    // Should all be return the utility directly.
    CostModel typingCostModel = new GPCostModel(new SquaredExponentialKernel(), 0.01);
    typingCostModel.setPrior(new GPLinearPrior(new double[] {1.0, 0, 0}, 0.0));

    GPTranscriptionSegmentScoreTable segmentScoreTable = factory.createTypeSkipCostTable(
        skippingCostScorer, typingCostModel, featureExtractor, completeWordList.size());

    RTSegWeightingSegmentScorer tester = new RTSegWeightingSegmentScorer(segmentScoreTable);

    // Specific tests.

    List<Double> wordTimeLimits = Arrays.asList(10.0, 11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0,
        18.0, 19.0);
    // Word i becomes observable at time i, so at curTime 9.0 all three words of segment 0..2 are
    // observable yet the segment is treated as not fully observed.
    List<Double> wordTimeObservable = Arrays.asList(0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0,
        9.0);
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0);

    // Note that by this point, this segment has not been fully observed.
    double curTime = 9.0;

    // First test case: use the first 3 words (pay 2 for positive segments) while only having
    // observed up to word 1.

    // All rewards should be halved since they are using half of each word.
    // However, each costs 0, 1, and 2 respectively.
    // So, utility should be 0.5.
    Assert.assertEquals(0.5, tester.computeSegmentUtility(0, 2,
        new RTData(wordUtilities, wordTimeLimits, wordTimeObservable), curTime), 0.0001);

    // Add some variance to the distributions and check the results again.
    typingCostModel = new GPCostModel(new SquaredExponentialKernel(), 0.1);
    // The model and table are rebuilt because the scorer keeps the table it was built with;
    // changing typingCostModel alone would not affect the existing tester.
    typingCostModel.setPrior(new GPLinearPrior(new double[] {1.0, 0, 0}, 0.0));

    segmentScoreTable = factory.createTypeSkipCostTable(skippingCostScorer, typingCostModel,
        featureExtractor, completeWordList.size());

    tester = new RTSegWeightingSegmentScorer(segmentScoreTable);

    // With a larger spread the result must rise above the variance-free 0.5, the opposite
    // direction from the full-observation high-variance test.
    Assert.assertTrue(0.5 < tester.computeSegmentUtility(0, 2,
        new RTData(wordUtilities, wordTimeLimits, wordTimeObservable), curTime));
  }

  /**
   * Make sure a segment that has not been observed yet still gets its utility when there is
   * enough time left.
   */
  @Test
  public void testComputeSegmentUtility_notYetObserved_enoughTime()
      throws FeatureExtractionError {
    // Parent test cases: set up table.

    int numWords = 10;

    List<Word> completeWordList = new LinkedList<>();
    List<Word> subWordList = new LinkedList<>();

    for (int i = 0; i < numWords; i++) {
      Word w = new Word(i);
      w.setConfidence(1.0);
      w.setTimeFrom((double) i);
      w.setDuration(1.0);
      w.setScoreTablePosition(i);
      completeWordList.add(w);
      if (i >= 5 && i < 10 || i > 18) {
        subWordList.add(w);
      }
    }

    DefaultFeatureExtractor featureExtractor = new DefaultFeatureExtractor();
    featureExtractor.setWordList(completeWordList);

    // Use a scoring function that is zero valued for positive segments.
    SegmentScorer skippingCostScorer = new ToyPositionalSegmentScorer();

    GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory factory =
        new GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory();
    // The model uses 0.1 and the same prior as the first test, so any change in outcome comes only
    // from the RTData timings.
    factory.costVarianceEnabled = true;

    CostModel typingCostModel = new GPCostModel(new SquaredExponentialKernel(), 0.1);
    typingCostModel.setPrior(new GPLinearPrior(new double[] {1.0, 0, 0}, 0.0));

    GPTranscriptionSegmentScoreTable segmentScoreTable = factory.createTypeSkipCostTable(
        skippingCostScorer, typingCostModel, featureExtractor, completeWordList.size());

    RTSegWeightingSegmentScorer tester = new RTSegWeightingSegmentScorer(segmentScoreTable);

    // Specific tests.

    List<Double> wordTimeLimits = Arrays.asList(10.0, 11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0,
        18.0, 19.0);
    // Each word becomes observable one unit after it starts (word 0 at 1.0), while every limit is
    // at least 10.0, leaving ample time.
    List<Double> wordTimeObservable = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0,
        10.0);
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0);

    // Note that this segment has not been observed at all.
    double curTime = 0.0;

    // First test case: use the first 3 words (first word needed 1.0 to type).

    // There is enough time left, so utility should be 2.
    Assert.assertEquals(2.0, tester.computeSegmentUtility(0, 2,
        new RTData(wordUtilities, wordTimeLimits, wordTimeObservable), curTime), 0.0001);
  }

  /**
   * Make sure this considers a zero utility word if it has not been observed yet.
   */
  @Test
  public void testComputeSegmentUtility_notYetObserved_noTime()
      throws FeatureExtractionError {
    // Parent test cases: set up table.

    int numWords = 10;

    List<Word> completeWordList = new LinkedList<>();
    List<Word> subWordList = new LinkedList<>();

    for (int i = 0; i < numWords; i++) {
      Word w = new Word(i);
      w.setConfidence(1.0);
      w.setTimeFrom((double) i);
      w.setDuration(1.0);
      w.setScoreTablePosition(i);
      completeWordList.add(w);
      if (i >= 5 && i < 10 || i > 18) {
        subWordList.add(w);
      }
    }

    DefaultFeatureExtractor featureExtractor = new DefaultFeatureExtractor();
    featureExtractor.setWordList(completeWordList);

    // Use a scoring function that is zero valued for positive segments.
    SegmentScorer skippingCostScorer = new ToyPositionalSegmentScorer();

    GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory factory =
        new GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory();
    // The table setup is the same as the enough-time case, so the zero result below comes only
    // from the tighter limits.
    factory.costVarianceEnabled = true;

    CostModel typingCostModel = new GPCostModel(new SquaredExponentialKernel(), 0.1);
    typingCostModel.setPrior(new GPLinearPrior(new double[] {1.0, 0, 0}, 0.0));

    GPTranscriptionSegmentScoreTable segmentScoreTable = factory.createTypeSkipCostTable(
        skippingCostScorer, typingCostModel, featureExtractor, completeWordList.size());

    RTSegWeightingSegmentScorer tester = new RTSegWeightingSegmentScorer(segmentScoreTable);

    // Specific tests.

    List<Double> wordTimeLimits = Arrays.asList(2.0, 2.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0, 18.0,
        19.0);
    List<Double> wordTimeObservable = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0,
        10.0);
    List<Double> wordUtilities = Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0);

    // Note that this segment has not been observed at all.
    double curTime = 0.0;

    // First test case: use the first 3 words (first word needed 1.0 to type).

    // All rewards should be 0 with the first word having not been observed.
    // Each segment costs 0, 1, and 2 respectively.
    // So, utility should be 0.
    Assert.assertEquals(0.0, tester.computeSegmentUtility(0, 2,
        new RTData(wordUtilities, wordTimeLimits, wordTimeObservable), curTime), 0.0001);
  }

  /**
   * The score is the plain sum of the indices, e.g. segment (0, 2) scores 2, which is where the
   * expected utilities of 2.0 come from.
   */
  private static class ToyPositionalSegmentScorer implements SegmentScorer {
    public ToyPositionalSegmentScorer() {
    }

    @Override
    public void setWordList(List<Word> wordList) {
    }

    @Override
    public double computeScore(int startIndex, int endIndex) {
      // Integer addition widened to double; it is exact for the small indices used here.
      return (startIndex + endIndex);
    }
  }
}
