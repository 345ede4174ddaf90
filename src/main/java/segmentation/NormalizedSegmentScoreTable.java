/*
 * Wraps another score table and turns each valid segment's score into a z-score per criterion. The
 * constructor first computes, for each criterion, a mean and a population standard deviation over
 * all valid segments and all modes. It then fills a per-start map from segment end to a
 * [criterion][mode] array of normalized scores. Lookups come from this precomputed table, while
 * the word count and maximum segment length are passed through to the base table.
 */
package segmentation;

import datamodels.segment.SupervisionMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NormalizedSegmentScoreTable extends SegmentScoreTable {

    // segment start -> segment end -> [criterion][mode] score
    private List<Map<Integer, double[][]>> table;

    private SegmentScoreTable baseSegmentScoreTable;

    /**
     * Per-criterion statistics are pooled over every valid segment and every supervision mode, not
     * kept separately for each mode.
     */
    private final Map<Criterion, Double> meanMap = new HashMap<>();
    private final Map<Criterion, Double> stdDevMap = new HashMap<>();

    public NormalizedSegmentScoreTable(SegmentScoreTable base) {
        super(base.criteria, base.modes);
        this.baseSegmentScoreTable = base;

        this.table = new ArrayList<>(base.getNumWords());

        // 1. Compute mean and std.dev.
        for (Criterion c : getCriteria()) {
            // The mean must be stored before the standard deviation is computed, because the
            // deviation measures spread around it.
            double mean = computeMeanScore(base, c);
            meanMap.put(c, mean);
            stdDevMap.put(c, computeStandardDeviation(base, c, mean));
        }

        // 2. Compute normalized score table
        for (int i = 0; i < base.getNumWords(); i++) {
            table.add(new HashMap<Integer,double[][]>());
            for (int j = i + 1; j < base.getNumWords() + 1; j++) {

                // Only segments that pass the factory's validity test for the base's maximum
                // length are stored, so getSegmentScore throws for any other pair.
                if (!DefaultSegmentScoreTable.SegmentScoreTableFactory.validSegment(i, j, base.getMaxSegmentLenOrNull()))
                    continue;

                double[][] scoresArray = new double[getCriteria().length][getSupervisionModes().length];

                // The super call gives this table the base's own criteria and modes arrays, so
                // index c and index m refer to the same entries in both tables.
                for (int c = 0; c < base.getCriteria().length; c++) {
                    Criterion criterion = getCriteria()[c];
                    for (int m = 0; m < base.getSupervisionModes().length; m++) {
                        SupervisionMode mode = getSupervisionModes()[m];

                        // For example, a score of 7 with mean 5 and standard deviation 2 becomes
                        // 1.0. If every score is equal, the deviation is zero and the result is
                        // NaN or infinite.
                        scoresArray[c][m] = (base.getSegmentScore(i, j, mode, criterion) - meanMap.get(criterion)) / stdDevMap.get(criterion).doubleValue();
                    }
                }

                table.get(i).put(j, scoresArray);
            }
        }

    }

    @Override
    public double getSegmentScore(int segmentStart, int segmentEnd,
            SupervisionMode supervisionMode, Criterion criterion) {
        // segmentStart must be below getNumWords(), or table.get throws; an end with no stored
        // segment gives IllegalArgumentException.
        if (table.get(segmentStart).containsKey(segmentEnd)) {
            return table.get(segmentStart).get(segmentEnd)[criteriaMap.get(criterion)][modeMap.get(supervisionMode)];
        }
        throw new IllegalArgumentException();
    }

    public double getMean(Criterion c) {
        return meanMap.get(c).doubleValue();
    }

    public double getStdDev(Criterion c) {
        return stdDevMap.get(c).doubleValue();
    }

    /**
     * Averages the criterion's score over every valid (start, end) pair and every mode of this
     * table. With no valid segment, count stays 0 and the result is NaN.
     */
    private double computeMeanScore(SegmentScoreTable segmentScoreTable, Criterion criterion) {
        double sum = 0;
        int count = 0;
        for (int i = 0; i < segmentScoreTable.getNumWords(); i++) {
            for (int j = i + 1; j < segmentScoreTable.getNumWords() + 1; j++) {

                if (!DefaultSegmentScoreTable.SegmentScoreTableFactory.validSegment(i, j, segmentScoreTable.getMaxSegmentLenOrNull()))
                    continue;

                for (SupervisionMode mode : getSupervisionModes()) {
                    sum += segmentScoreTable.getSegmentScore(i, j, mode, criterion);
                    count++;
                }
            }
        }
        return sum / count;
    }

    /**
     * Divides by count rather than count - 1. For example, scores 3 and 7 with mean 5 give sqrt((4
     * + 4) / 2) = 2.
     */
    private double computeStandardDeviation(SegmentScoreTable segmentScoreTable, Criterion criterion, double mean) {
        double sumOfSquaredDiffs = 0;
        int count = 0;
        for (int i = 0; i < segmentScoreTable.getNumWords(); i++) {
            for (int j = i + 1; j < segmentScoreTable.getNumWords() + 1; j++) {

                if (!DefaultSegmentScoreTable.SegmentScoreTableFactory.validSegment(i, j, segmentScoreTable.getMaxSegmentLenOrNull()))
                    continue;

                for (SupervisionMode mode : getSupervisionModes()) {
                    double score = segmentScoreTable.getSegmentScore(i, j, mode, criterion);
                    sumOfSquaredDiffs += Math.pow(score - mean, 2);
                    count++;
                }
            }
        }
        return Math.sqrt(sumOfSquaredDiffs / count);
    }

    @Override
    public int getNumWords() {
        return baseSegmentScoreTable.getNumWords();
    }

    @Override
    public Integer getMaxSegmentLenOrNull() {
        return baseSegmentScoreTable.getMaxSegmentLenOrNull();
    }

}
