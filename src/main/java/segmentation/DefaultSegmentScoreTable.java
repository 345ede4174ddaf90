package segmentation;

import datamodels.segment.SupervisionMode;

import io.MsgPackSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * A table of segment scores for resolving segmentation queries.
 *
 * The table maps a start word index i, an end word index j and a supervision
 * mode to one score per criterion (for example utility and cost).
 */
public class DefaultSegmentScoreTable extends SegmentScoreTable {

    /**
       table.get(i).get(j)[p][w] stores the score of the p-th criterion
       for the segment [i,j) and the w-th supervision mode, which is
       modes[w] in the enclosing class.

          i is in {0, ..., {@link #numWords} - 1}
          j is in {i, ..., numWords} and j - i <= maxLen
          p is the criterion index
          w is the supervision mode index
     */
    private List<Map<Integer, double[][]>> table;

    /**
     * default values in case startIndex and endIndex index to a segment not
     * in the table (ie, too long)
     *
     * invalidScores[p] is the default value of the p-th criterion
     */
    private Double[] invalidScores;

    /** The maximum possible segment length. */
    private Integer maxSegmentLen;

    /** The number of words */
    private int numWords;

    /** 
         Do not use. Instantiate using the SegmentScoreTableFactory instead.
     */
    private DefaultSegmentScoreTable(Criterion[] criteria, SupervisionMode[] modes) {
        super(criteria, modes);
    }
    
    // *************************************************************************
    
    @Override
    public double getSegmentScore(int segmentStart, int segmentEnd, SupervisionMode supervisionMode, Criterion criterion) {
        return getScore(segmentStart, segmentEnd, this.criteriaMap.get(criterion), this.modeMap.get(supervisionMode));
    }

    @Override
    public int getNumWords() {
        return this.numWords;
    }

    @Override
    public Integer getMaxSegmentLenOrNull() {
        return this.maxSegmentLen;
    }

    /**
     * Get the score for the given segment in the given mode.
     */
    private double getScore(int segmentStart, int segmentEnd, int criterionIndex, int supervisionModeIndex) {
        // Segments left out of the table at build time, for example when they are longer than the
        // maximum length, fall back to the per-criterion default.
        if (this.table.get(segmentStart).containsKey(segmentEnd)) {
            return this.table.get(segmentStart).get(segmentEnd)[criterionIndex][supervisionModeIndex];
        } else if (invalidScores[criterionIndex] != null) {
            return invalidScores[criterionIndex];
        } else {
            // There is no default for this criterion, so an absent segment cannot be scored.
            throw new IllegalArgumentException();
        }
    }
    
    // *************************************************************************
    
    /**
     * Write the score table to a YAML file.
     */
    public void writeToYaml(File outFile) throws FileNotFoundException {
        Yaml yaml = new Yaml();
        String output = yaml.dump(table);
        PrintWriter out = new PrintWriter(outFile);
        out.println(output);
        out.close();
    }
    
    // *************************************************************************

    /***
    * Factory for DefaultSegmentScoreTables.
    */
    public static class SegmentScoreTableFactory {
        /**
         * The maximum segment length used here. Set to null if no maximum
         * should be used. Defaults to null.
         */
        public Integer maxLen = null;

        /**
         * The default profit to use for invalid segments.  Set to null if no
         * default should be used. Defaults to null.
         */
        public Double invalidProfit = null;

        /**
         * The default cost to use for invalid segments.  Set to null if no
         * default should be used. Defaults to null.
         */
        public Double invalidCost = null;

        /**
         * Create a table with a single criterion.
         *
         * @param orderedSupervisionModes The supported supervision modes.
         * 
         * @param profitScorers For each supervision mode, the scorer for the
         * criterion.
         *
         */
        public DefaultSegmentScoreTable createSingleCriterion(Criterion criterion,
                List<SupervisionMode> orderedSupervisionModes,
                Map<SupervisionMode, SegmentScorer> profitScorers,
                int numWords) {

            // The scorers and the mode list must cover exactly the same modes; duplicates in the
            // list collapse in the set, so they are not caught here.
            if (!new HashSet<>(orderedSupervisionModes).equals(profitScorers.keySet())) {
                throw new IllegalArgumentException("profit/weight scorer modes inconsistent with modes!");
            }
            
            SupervisionMode[] modes = new SupervisionMode[orderedSupervisionModes.size()];
            for (int i = 0; i < modes.length; i++)  modes[i] = orderedSupervisionModes.get(i);
            DefaultSegmentScoreTable table = new DefaultSegmentScoreTable(new Criterion[]{criterion}, modes);
            table.numWords = numWords;
            table.maxSegmentLen = maxLen;
            // Only the first criterion slot is used, so only invalidProfit is applied as the
            // default and invalidCost is ignored.
            table.invalidScores = new Double[1];
            table.invalidScores[0] = invalidProfit;
            // One map per start index i in 0..numWords-1, keyed by end index j.
            table.table = new ArrayList<>(numWords);
            for (int i = 0; i < numWords; i++) {
                table.table.add(new HashMap<>());
                // Here j starts at i, so empty segments [i, i) are stored as well, unlike in
                // createDuoCriterion.
                for (int j = i; j < numWords + 1; j++) {
                    if (validSegment(i, j, maxLen)) {
                        double[][] scoresArray
                        = new double[2][orderedSupervisionModes.size()];
                        for (int k = 0; k < orderedSupervisionModes.size(); k++) {
                            SupervisionMode mode = orderedSupervisionModes.get(k);
                            scoresArray[0][k] = profitScorers.get(mode).computeScore(i, j);
                        }
                        table.table.get(i).put(j, scoresArray);
                    }
                }
            }
            return table;
        }

        /**
         * Create a table with two criteria.
         *
         * @param orderedSupervisionModes The supported supervision modes.
         * 
         * @param profitScorers For each supervision mode, the scorer for the
         * first criterion.
         *
         * @param costScorers For each supervision mode, the scorer for the
         * second criterion.
         *
         */
        public DefaultSegmentScoreTable createDuoCriterion(Criterion criterion1, Criterion criterion2,
                List<SupervisionMode> orderedSupervisionModes,
                Map<SupervisionMode, SegmentScorer> profitScorers,
                Map<SupervisionMode, SegmentScorer> costScorers,
                int numWords) {


            // Both scorer maps must share the same modes, and that mode set must equal the ordered
            // mode list.
            if (!profitScorers.keySet().equals(costScorers.keySet())) {
                throw new IllegalArgumentException(
                        "profit and weight scorers must be defined over the same supervision modes!");
            }
            
            if (!new HashSet<>(orderedSupervisionModes).equals(costScorers.keySet())) {
                throw new IllegalArgumentException("profit/weight scorer modes inconsistent with modes!");
            }
            
            SupervisionMode[] modes = new SupervisionMode[orderedSupervisionModes.size()];
            for (int i = 0; i < modes.length; i++)  modes[i] = orderedSupervisionModes.get(i);
            DefaultSegmentScoreTable table = new DefaultSegmentScoreTable(new Criterion[]{criterion1, criterion2}, modes);
            table.numWords = numWords;
            table.maxSegmentLen = maxLen;
            table.invalidScores = new Double[2];
            table.invalidScores[0] = invalidProfit;
            table.invalidScores[1] = invalidCost;
            table.table = new ArrayList<>(numWords);
            for (int i = 0; i < numWords; i++) {
                table.table.add(new HashMap<>());
                // Here j starts at i+1, so empty segments are absent and fall back to the invalid
                // defaults.
                for (int j = i+1; j < numWords + 1; j++) {
                    if (validSegment(i, j, maxLen)) {
                        double[][] scoresArray
                        = new double[2][orderedSupervisionModes.size()];
                        for (int k = 0; k < orderedSupervisionModes.size(); k++) {
                            SupervisionMode mode = orderedSupervisionModes.get(k);
                            scoresArray[0][k] = profitScorers.get(mode).computeScore(i, j);
                        }
                        for (int k = 0; k < orderedSupervisionModes.size(); k++) {
                            SupervisionMode mode = orderedSupervisionModes.get(k);
                            scoresArray[1][k]
                            = costScorers.get(mode).computeScore(i, j);
                        }
                        table.table.get(i).put(j, scoresArray);
                    }
                }
            }
            
            return table;
        }

        /**
         * Check whether the given segment should be included in the constructed
         * table.
         *
         * @param start the start index of the segment.
         *
         * @param end the end index of the segment.
         *
         * @param maxLen the maximum length of segments under consideration.
         */
        public static boolean validSegment(int start, int end, Integer maxLen) {
            // An end before the start is rejected. A null maxLen accepts every length, and a
            // length equal to maxLen is accepted; with maxLen 3, [2, 5) is valid and [2, 6) is
            // not.
            if (end < start) {
                return false;
            }
            if (maxLen == null) {
                return true;
            }
            if (end - start <= maxLen) {
                return true;
            }
            return false;
        }

        /**
         * Instantiate from a YAML file.
         *
         * The YAML file holds a list of length `num_words`. The i-th element
         * is a map from end index j to `[x, y]`, where x is a list of
         * utilities and y is a list of corresponding costs, with one entry per
         * supervision mode (1 or 2 modes are supported).
         *
         * @param yamlScoringTableFileName The YAML file to load the table from.
         *
         * @param maxSegmentLen The maximum allowed length of a segment.
         *
         * @return A DefaultSegmentScoreTable representing the input.
         */
        public static DefaultSegmentScoreTable loadFromYaml(
                String yamlScoringTableFileName, int maxSegmentLen)
                throws FileNotFoundException {
            // The top-level YAML element must be a list; any other shape fails the cast.
            List<Object> yamlObj = (List<Object>) new Yaml().load(
                    new FileInputStream(new File(yamlScoringTableFileName)));
            return createTableFromGenericList(maxSegmentLen, yamlObj);
        }


        /**
         * Load a serialized version of the segment score table from a msgpack file.
         *
         * @param msgpackScoringTableFileName  The file in MessagePack format with the scores
         *
         * @param maxSegmentLen The maximum allowed length of a segment.
         *
         * @return A DefaultSegmentScoreTable representing that table.
         *
         * @throws IOException
         */
        public static DefaultSegmentScoreTable loadFromMsgpack(String msgpackScoringTableFileName, int maxSegmentLen) throws IOException {
            byte[] bytes = Files.readAllBytes(Paths.get(msgpackScoringTableFileName));
            List<Object> listObj = (List<Object>) MsgPackSerializer.deserializeBytes(bytes);
            return createTableFromGenericList(maxSegmentLen, listObj);
        }

        /**
         * Build a segment score table from a deserialized MessagePack or YAML
         * list.
         *
         * @param maxSegmentLen The maximum allowed length of a segment.
         *
         * @param yamlObj The deserialized list with the scores.
         *
         * @return A DefaultSegmentScoreTable representing that table.
         */
        @SuppressWarnings("unchecked")
        private static DefaultSegmentScoreTable createTableFromGenericList(
                int maxSegmentLen, List<Object> yamlObj) {
            DefaultSegmentScoreTable table = null;
            // The number of words is the length of the top-level list.
            int numWords = yamlObj.size();
            for (int i = 0; i < numWords; i++) {
                // The first map is added when the table is created, so this step only runs on
                // later rows.
                if (table != null) {
                    table.table.add(new HashMap<>());
                }
                // Here j starts at i+1, so empty segments are never read.
                for (int j = i + 1; j < numWords + 1; j++) {
                    if (validSegment(i, j, maxSegmentLen)) {
                        // The table is set up lazily, because the mode count can only be read from
                        // the first valid entry.
                        if (table == null) {
                            // set up the table on the first valid segment,
                            // reading the number of modes from its entry.
                            int numSupervisionModes = ((List<Object>) ((List<Object>) ((Map<Integer, Object>) yamlObj.get(i))
                                    .get(j)).get(0)).size();
                            if (numSupervisionModes == 1) {
                                table = new DefaultSegmentScoreTable(
                                        new Criterion[]{Criterion.UTILITY, Criterion.COST},
                                        new SupervisionMode[]{SupervisionMode.TYPING});
                            } else if (numSupervisionModes == 2) {
                                table = new DefaultSegmentScoreTable(
                                        new Criterion[]{Criterion.UTILITY, Criterion.COST},
                                        new SupervisionMode[]{
                                                SupervisionMode.HYPOTHESIS,
                                                SupervisionMode.TYPING});
                            } else {
                                throw new IllegalArgumentException(
                                        "only supporting 1 or 2 supervision modes");
                            }
                            // The table list is created empty, and its capacity hint is only a
                            // size hint, so it adds no elements.
                            table.table = new ArrayList<>(table.numWords);
                            table.numWords = yamlObj.size();
                            table.maxSegmentLen = maxSegmentLen;
                            table.invalidScores = new Double[2];
                            // No defaults are set, so asking for any segment missing from the file
                            // throws IllegalArgumentException.
                            table.invalidScores[0] = null;
                            table.invalidScores[1] = null;
                            // This map is for the start index i at which the table was created;
                            // rows after it are added at the top of the loop.
                            table.table.add(new HashMap<>());
                        }

                        // extract scores as a 2 x numSupervisionModes matrix,
                        // with [0] for the utility scores and [1] for the cost
                        // scores, per Criterion
                        double[][] scoresArray = new double[2][table.modes.length];
                        // Valid segments missing from the file are simply left out of the table.
                        if (((Map<Integer, Object>) yamlObj.get(i)).containsKey(j)) {

                            // then, add an entry to this matrix for each
                            // current supervision mode,
                            for (int k = 0; k < table.modes.length; k++) {
                                // unpack the utility/cost score
                                Object val0 = ((List<Object>) ((List<Object>) ((Map<Integer, Object>) yamlObj.get(i))
                                        .get(j)).get(0)).get(k);
                                // Deserializers may produce Float values, so they are widened
                                // before the Double cast; any other number type fails the cast.
                                if (val0 instanceof Float) {
                                    val0 = ((Float) val0).doubleValue();
                                }
                                scoresArray[0][k]
                                        = (Double) val0;
                                Object val1 = ((List<Object>) ((List<Object>) ((Map<Integer, Object>) yamlObj.get(i))
                                        .get(j)).get(1)).get(k);
                                if (val1 instanceof Float) {
                                    val1 = ((Float) val1).doubleValue();
                                }
                                scoresArray[1][k]
                                        = (Double) val1;
                            }
                            table.table.get(i).put(j, scoresArray);
                        }
                    }
                }
            }
            // This stays null if no segment is valid, for example when the list is empty.
            return table;
        }
    }
}
