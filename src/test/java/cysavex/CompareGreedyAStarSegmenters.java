/*
 * Prints runtime, utility, cost and the segmentation found by the greedy, A*, quantized dynamic
 * programming and simulated annealing segmenters on the same CTM hypothesis words. The words are
 * given per-word time limits derived from a maximum latency. Only testMoreRealistic does anything:
 * it runs three latencies on each of two files, with A* run only on the first file. Every run uses
 * the weighting scorer, the max-possible heuristic and the non-integer prior.
 */
package cysavex;

import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import io.CtmImporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

import regression.GPCostModel;
import regression.GPLinearPrior;
import regression.LogGPCostModel;
import regression.SquaredExponentialKernel;

import segmentation.DefaultFeatureExtractor;
import segmentation.FeatureExtractionError;
import segmentation.GPTranscriptionSegmentScoreTable;
import segmentation.SegmentScorer;
import segmentation.ZeroSegmentScorer;

public class CompareGreedyAStarSegmenters {

    @Test
    public void testCutoff() throws FeatureExtractionError, FileNotFoundException {
    }

    @Test
    public void testWeighting() throws FeatureExtractionError, FileNotFoundException {
    }

    @Test
    public void testPDPHeuristic() throws FeatureExtractionError, FileNotFoundException {
    }

    @Test
    public void testMoreRealistic() throws FeatureExtractionError, FileNotFoundException {
        printResults(new File("test/segmentation/testFiles/1284.20.ctm"), 2.0, true, true, false, true);
        System.out.println("------------------");
        printResults(new File("test/segmentation/testFiles/1284.20.ctm"), 4.0, true, true, false, true);
        System.out.println("------------------");
        printResults(new File("test/segmentation/testFiles/1284.20.ctm"), 8.0, true, true, false, true);
        System.out.println("------------------");
        printResults(new File("test/segmentation/testFiles/1284.50.ctm"), 2.0, false, true, false, true);
        System.out.println("------------------");
        printResults(new File("test/segmentation/testFiles/1284.50.ctm"), 4.0, false, true, false, true);
        System.out.println("------------------");
        printResults(new File("test/segmentation/testFiles/1284.50.ctm"), 8.0, false, true, false, true);
        System.out.println("------------------");
    }

    /**
     * includeAStar toggles the A* run, useWeightingScorer picks weighting over cutoff scoring,
     * usePDPHeuristic picks the PDP heuristic, and nonIntPrior picks which linear prior the log
     * cost model gets.
     */
    private void printResults(File ctmFile, double maxLatency, boolean includeAStar, boolean useWeightingScorer,
                              boolean usePDPHeuristic, boolean nonIntPrior) throws FileNotFoundException, FeatureExtractionError {
        System.out.println("file: " + ctmFile);
        System.out.println("max latency: " + maxLatency);
        if (useWeightingScorer) {
            System.out.println("scorer: expected utility (weighting)");
        } else {
            System.out.println("scorer: cutoff utility");
        }
        if (usePDPHeuristic) {
            System.out.println("heuristic: PDP");
        } else {
            System.out.println("heuristic: max possible utility");
        }
        // Words from all segments are flattened into one list; the three parallel lists below
        // share its indices.
        List<Word> completeWordList = new LinkedList<Word>();
        List<Segment> segments = new CtmImporter(null).loadSegmentsFromFile(ctmFile, SupervisionMode.HYPOTHESIS);
        List<Double> wordTimeLimits = new ArrayList<>();
        List<Double> wordTimeObservable = new ArrayList<>();
        List<Double> wordUtilities = new ArrayList<>();
        double sumUtilities = 0;
        for (Segment segment : segments) {
            // all words in one: add to list and calculate score
            for (Word word : ((WordListAnnotation) segment.getActiveAnnotation()).getWordsList()) {
                completeWordList.add(word);

                // A word must be handled within maxLatency of its end time, and it becomes
                // observable at its end time.
                wordTimeLimits.add(word.getTimeTo() + maxLatency);
                wordTimeObservable.add(word.getTimeTo());

                // Low-confidence words are worth more; a word with confidence 0.3 gets utility
                // 0.7.
                double utility = 1 - word.getConfidence();
                wordUtilities.add(utility);
                sumUtilities += utility;
            }
        }
        System.out.println("max possible total utility: " + sumUtilities);
        // The clock starts maxLatency before the first word begins; this requires at least one
        // word.
        double curTime = completeWordList.get(0).getTimeFrom() - maxLatency;

        // setup instantiation of greedy
        DefaultFeatureExtractor featureExtractor = new DefaultFeatureExtractor();
        featureExtractor.setWordList(completeWordList);
        SegmentScorer skippingCostScorer = new ZeroSegmentScorer();
        GPCostModel costModelTypeSkip = new GPCostModel(
                new SquaredExponentialKernel(1, 2), 1);
        LogGPCostModel logCostModelTypeSkip;
        if (nonIntPrior) {
            logCostModelTypeSkip = new LogGPCostModel(costModelTypeSkip, new GPLinearPrior(new double[]{1.104, 0, 0}, 1.767));
        } else {
            logCostModelTypeSkip = new LogGPCostModel(costModelTypeSkip, new GPLinearPrior(new double[]{1, 0, 0}, 2));
        }
        GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory factory = new GPTranscriptionSegmentScoreTable.SegmentScoreTableFactory();
        factory.costVarianceEnabled = true;
        GPTranscriptionSegmentScoreTable segmentScoreTable = factory.createTypeSkipCostTable(
                skippingCostScorer, logCostModelTypeSkip, featureExtractor, completeWordList.size());

        // The same scorer and heuristic instances are shared by all segmenters, so the runs are
        // compared on equal terms.
        RTSegmentScorer scorer;
        if (useWeightingScorer) {
            scorer = new RTSegWeightingSegmentScorer(segmentScoreTable);
        } else {
            scorer = new RTSegCutoffSegmentScorer(segmentScoreTable);
        }
        FutureUtilityHeuristic futureUtilityHeuristic;
        if (usePDPHeuristic) {
            futureUtilityHeuristic = new PDPFutureUtilityHeuristic(logCostModelTypeSkip, completeWordList, true);
        } else {
            futureUtilityHeuristic = new MaxPossibleFutureUtilityHeuristic();
        }
        GreedyRTSegmenter greedySegmenter = new GreedyRTSegmenter(futureUtilityHeuristic, scorer);
        long greedyStart = System.currentTimeMillis();
        // Each segmenter gets a fresh RTData over the same lists, and is timed with wall-clock
        // milliseconds around its call alone.
        SegmentPath greedySegmentation = greedySegmenter.findSegmentation(
                new RTData(wordUtilities, wordTimeLimits, wordTimeObservable), curTime);
        System.out.println("greedy finished, runtime: " + (System.currentTimeMillis() - greedyStart) + " ms; result: "
                + greedySegmentation.getUtility() + " utility @ " + greedySegmentation.getCost() + " cost; segmentation: "
                + greedySegmentation);

        if (includeAStar) {
            AStarRTSegmenter aStarSegmenter = new AStarRTSegmenter(futureUtilityHeuristic, scorer);
            long aStarStart = System.currentTimeMillis();
            SegmentPath aStarsegmentation = aStarSegmenter.findSegmentation(
                    new RTData(wordUtilities, wordTimeLimits, wordTimeObservable), curTime);
            System.out.println("A* finished, runtime: " + (System.currentTimeMillis() - aStarStart) + " ms; result: "
                    + aStarsegmentation.getUtility() + " utility @ " + aStarsegmentation.getCost() + " cost; segmentation: "
                    + aStarsegmentation);
        }

        // Quantized DP takes only the scorer, not the heuristic.
        QuantizedDynamicProgrammingRTSegmenter qDPSegmenter = new QuantizedDynamicProgrammingRTSegmenter(scorer);
        long qDPStart = System.currentTimeMillis();
        SegmentPath qDPSegmentation = qDPSegmenter.findSegmentation(
                new RTData(wordUtilities, wordTimeLimits, wordTimeObservable), curTime);
        System.out.println("quantized DP finished, runtime: " + (System.currentTimeMillis() - qDPStart) + " ms; result: "
                + qDPSegmentation.getUtility() + " utility @ " + qDPSegmentation.getCost() + " cost; segmentation: "
                + qDPSegmentation);

        int numWords = wordUtilities.size();
        int maxSegmentLen = 15;
        long saStart = System.currentTimeMillis();
        // Simulated annealing is given the word count, the scorer, a maximum segment length of 15,
        // a false flag and the greedy segmenter.
        SimulatedAnnealingRTSegmenter saSegmenter = new SimulatedAnnealingRTSegmenter(numWords, scorer, maxSegmentLen, false, greedySegmenter);
        SegmentPath saSegmentation = saSegmenter.findSegmentation(new RTData(wordUtilities, wordTimeLimits, wordTimeObservable), curTime);
        System.out.println("simulated annealing finished, runtime: " + (System.currentTimeMillis() - saStart) + " ms; result: "
                + saSegmentation.getUtility() + " utility @ " + saSegmentation.getCost() + " cost; segmentation: "
                + saSegmentation);
    }
}
