/*
 * Runs PenalizedDPSegmenter over words loaded from CTM files, using a two-criterion score table
 * built from per-mode scorers. setUp loads the words and fills the static mode list and scorer
 * maps before each test. A test builds a DefaultSegmentScoreTable with utility taken from the
 * profit scorers and cost from the weight scorers, then calls estimateBestSegmentation. No result
 * is asserted, so a test fails only if loading, table building or segmenting throws.
 */
package segmentation;

import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import io.CtmImporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class TestPenalizedDPSegmenterRealistic {

    /**
     * The scorer maps are keyed by the entries of this list: index 0 is HYPOTHESIS and index 1 is
     * TYPING.
     */
    private static List<SupervisionMode> TWO_MODES;
    /**
     * Built on the words of the 100-word file, while PROFIT_SCORERS is built on the words of the
     * full file.
     */
    private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS100;
    private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS;
    private static Map<SupervisionMode, SegmentScorer> WEIGHT_SCORERS;
    private static String ctmFileName100 = "test/segmentation/testFiles/1284.100.ctm";
    private static String yamlOutFileName100 = "test/segmentation/testFiles/1284.100.realistic100.yaml";
    private static String ctmFileNameFull =  "test/segmentation/testFiles/1284.ctm";
    
    
    @Before
    public void setUp() throws Exception {
    	// Words are gathered in segment order from each segment's active annotation, so the word
    	// list follows the file's order; the cast requires every active annotation to be a
    	// WordListAnnotation.
    	List<Segment> segments100 = new CtmImporter(null).loadSegmentsFromFile(new File(ctmFileName100), SupervisionMode.HYPOTHESIS);
    	List<Word> wordList100 = new LinkedList<>();
    	for (Segment segment : segments100) {
    		wordList100.addAll(((WordListAnnotation) segment.getActiveAnnotation()).getWordsList());
    	}
    	List<Segment> segments = new CtmImporter(null).loadSegmentsFromFile(new File(ctmFileNameFull), SupervisionMode.HYPOTHESIS);
    	List<Word> wordList = new LinkedList<>();
    	for (Segment segment : segments) {
    		wordList.addAll(((WordListAnnotation) segment.getActiveAnnotation()).getWordsList());
    	}
    	
    	
    	TWO_MODES = new LinkedList<>();
		TWO_MODES.add(SupervisionMode.HYPOTHESIS);
		TWO_MODES.add(SupervisionMode.TYPING);
		
		PROFIT_SCORERS100 = new HashMap<>();
		// HYPOTHESIS segments earn nothing (factor and overhead are both 0), so any profit comes
		// from TYPING segments scored by confidence over the same words.
		PROFIT_SCORERS100.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0.0, 0.0));
		PROFIT_SCORERS100.put(TWO_MODES.get(1), new ConfidenceSegmentScorer(wordList100, 1.0, 1.0));
		
		PROFIT_SCORERS = new HashMap<>();
		PROFIT_SCORERS.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0.0, 0.0));
		PROFIT_SCORERS.put(TWO_MODES.get(1), new ConfidenceSegmentScorer(wordList, 1.0, 1.0));
		
		WEIGHT_SCORERS = new HashMap<>();
		WEIGHT_SCORERS.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0, 0));
		// TYPING cost for a segment from s to e is (e - s) + 2, so a 5-word segment costs 7, while
		// HYPOTHESIS segments cost nothing.
		WEIGHT_SCORERS.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(1, 2));
		
		TWO_MODES = new LinkedList<>();
		TWO_MODES.add(SupervisionMode.HYPOTHESIS);
		TWO_MODES.add(SupervisionMode.TYPING);
    }

    public void test100Words() throws FileNotFoundException {
    	int numWords = 100;
    	double maxCost = 50;
        int maxSegLen = 20;
        // The cost budget of 50 and the maximum segment length of 20 words go to the segmenter,
        // not to the table.
        PenalizedDPSegmenter tester = new PenalizedDPSegmenter(numWords, maxCost, maxSegLen, 1);
        
        // create score table
    	DefaultSegmentScoreTable segmentScoreTable = 
			new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
					SegmentScoreTable.Criterion.UTILITY,
					SegmentScoreTable.Criterion.COST, 
					TWO_MODES,
					PROFIT_SCORERS100, 
					WEIGHT_SCORERS, 
					numWords);
    	
    	// write out score table
		segmentScoreTable.writeToYaml(new File(yamlOutFileName100));
    	
        // segment
        tester.estimateBestSegmentation(TWO_MODES, segmentScoreTable, true);
    }

    @Test
    public void testAllWords() throws FileNotFoundException {
    	// The same word count sizes both the segmenter and the score table.
    	int numWords = 1487;
    	double maxCost = 500;
        int maxSegLen = 20;
        PenalizedDPSegmenter tester = new PenalizedDPSegmenter(numWords, maxCost, maxSegLen, 1);
        
        // create score table
        System.out.println("creating score table..");
    	DefaultSegmentScoreTable segmentScoreTable = 
			new DefaultSegmentScoreTable.SegmentScoreTableFactory().createDuoCriterion(
					SegmentScoreTable.Criterion.UTILITY,
					SegmentScoreTable.Criterion.COST, 
					TWO_MODES,
					PROFIT_SCORERS, 
					WEIGHT_SCORERS,
					numWords);
    	
        System.out.println("writing score table..");
    	
        // segment
        System.out.println("segmenting..");
        // Passes the same mode list that was used to build the table, so the modes match the
        // scorer maps' keys.
        tester.estimateBestSegmentation(TWO_MODES, segmentScoreTable, true);
    }
}
