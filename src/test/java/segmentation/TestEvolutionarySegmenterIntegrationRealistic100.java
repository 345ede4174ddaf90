/*
 * Loads words from a CTM file and builds a two-mode score table in which TYPING profit comes from
 * a ConfidenceSegmentScorer over those words. It writes that table to a YAML file and runs
 * simulated annealing on it once. setUp must run first because it fills the static scorer maps
 * that computeStatistics reads. The single test makes no assertions and fails only if loading,
 * writing or annealing throws.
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

import segmentation.DefaultSegmentScoreTable.SegmentScoreTableFactory;
import segmentation.EvolutionarySegmenterConfiguration.EvolutionarySegmenterConfigurationFactory;
import segmentation.SegmentScoreTable.Criterion;

public class TestEvolutionarySegmenterIntegrationRealistic100 {

	
	private static List<SupervisionMode> TWO_MODES;
	
		
	private static Map<SupervisionMode, SegmentScorer> PROFIT_SCORERS;
	
	private static Map<SupervisionMode, SegmentScorer> WEIGHT_SCORERS;
	
	/**
	 * Both paths are relative, so they resolve against the directory the tests run from.
	 */
	private static String ctmFileName = "test/segmentation/testFiles/1284.100.ctm";
	private static String yamlOutFileName = "test/segmentation/testFiles/1284.100.realistic100.yaml";
	
	public TestEvolutionarySegmenterIntegrationRealistic100() {
		
	}
	
	@Before
	public void setUp() throws Exception {
		
		List<Segment> segments = new CtmImporter(null).loadSegmentsFromFile(new File(ctmFileName), SupervisionMode.HYPOTHESIS);
		List<Word> wordList = new LinkedList<Word>();
		for (Segment segment : segments){
			// The cast expects each segment's active annotation to be a WordListAnnotation; any
			// other type throws ClassCastException and aborts setUp.
			wordList.addAll(((WordListAnnotation) segment.getActiveAnnotation()).getWordsList());
		}
		
		//init modes		
		TWO_MODES = new LinkedList<SupervisionMode>();
		
		TWO_MODES.add(SupervisionMode.HYPOTHESIS);
		TWO_MODES.add(SupervisionMode.TYPING);
		
		//init scorers
		PROFIT_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
		PROFIT_SCORERS.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0d, 0d));
		// Only TYPING profit depends on the loaded words; HYPOTHESIS gets a toy scorer with both
		// arguments zero.
		PROFIT_SCORERS.put(TWO_MODES.get(1), new ConfidenceSegmentScorer(wordList, 1d, 1d));
		
		WEIGHT_SCORERS = new HashMap<SupervisionMode, SegmentScorer>();
		WEIGHT_SCORERS.put(TWO_MODES.get(0), new ToyLinearSegmentScorer(0d, 0d));
		WEIGHT_SCORERS.put(TWO_MODES.get(1), new ToyLinearSegmentScorer(1d, 2d));
		
		EvolutionarySegmenter.random.setSeed(197); //stable test results
		
		
		//init modes
		TWO_MODES = new LinkedList<SupervisionMode>();
		
		TWO_MODES.add(SupervisionMode.HYPOTHESIS);	
		TWO_MODES.add(SupervisionMode.TYPING);
		
	}
	
	private EvolutionarySegmentationResults computeStatistics() throws FileNotFoundException{
		
		int numWords = 100;
		
		// 5 * numWords is the integer 500, and dividing by 10d gives 50.0.
		double maxWeight = 5 * numWords / 10d;
		
		int maxSegmentLen =  20;
		
		EvolutionarySegmenter tester = new EvolutionarySegmenter(numWords, maxWeight, maxSegmentLen);
		
		EvolutionarySegmenterConfigurationFactory configFactory = new EvolutionarySegmenterConfiguration.EvolutionarySegmenterConfigurationFactory();
		configFactory.numIterationsPerTemperature = 10000;
		configFactory.defaultCoolingFactor = 0.1d;
		tester.setConfiguration(configFactory.create());
		
		
		
		DefaultSegmentScoreTable segmentScoreTable = 
				new SegmentScoreTableFactory().createDuoCriterion(Criterion.UTILITY, Criterion.COST, 
				TWO_MODES, PROFIT_SCORERS, WEIGHT_SCORERS, numWords);
		
		// The table is written before annealing, so the YAML exists even if the run fails
		// afterwards.
		segmentScoreTable.writeToYaml(new File(yamlOutFileName));
		
		EvolutionarySegmentationResults results = tester.maximizeSimulatedAnnealing(TWO_MODES, segmentScoreTable, true);
		
		return results;
		
	}
	
	
	@Test
	public void test_mediumTightBudget_competingModes_uniformTokens0() throws FileNotFoundException {
		computeStatistics();		
		
	}

}
