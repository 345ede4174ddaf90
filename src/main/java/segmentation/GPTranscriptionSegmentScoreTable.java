package segmentation;

import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

import regression.CostModel;
import regression.GPCostModel;
import regression.LogGPCostModel;
import regression.MuSigma2CostModel;
import regression.MuSigma2Prediction;

/**
 * Segment score table for TIS.
 * 
 * NOTE that if a word list is assigned for scoring, the score table is indexed on the basis
 * of the current word list offsets. 
 * 
 *
 */
public class GPTranscriptionSegmentScoreTable extends SegmentScoreTable {
	/**
	 * Annotation indices for ordering. Word list indices here start with 0 and are the score table indices.
	 */
	private List<Map<Integer, double[][]>> scoreTable;
	
	/**
	 * True variance for segment typing.
	 */
	private List<Map<Integer, Double>> scoreVarianceTable;
	private Double[] invalidScores;
	private Integer maxSegmentLen;
	private int numWords;	// not constant for the full corpus when using chunks, @see setCurrentSubWordListForScoring
	private List<Word> currentSubWordListForScoring;
	private Set<Integer> segmentBounds = null;
	private boolean costVarianceEnabled = false; 
	private MuSigma2CostModel varianceCostModel = null;
	
	
	private GPTranscriptionSegmentScoreTable(Criterion[] criteria, SupervisionMode[] modes) {
		super(criteria, modes);
	}
	
	
	@Override
	public double getSegmentScore(int segmentStart, int segmentEnd, SupervisionMode mode, Criterion criterion) {
		return getScore(segmentStart, segmentEnd, criteriaMap.get(criterion), modeMap.get(mode), segmentBounds);
	}
	
	
	public Double segmentCostCdf(int segmentStart, int segmentEnd, SupervisionMode supervisionMode, double x) {
		if(!costVarianceEnabled)
			throw new UnsupportedOperationException("transcription table must be created with variances enabled to use this method");
		// HYPOTHESIS cost has no variance, so its CDF is a step at the cost: 0 below it, 1 from it
		// upward.
		if(supervisionMode == SupervisionMode.HYPOTHESIS) {			
			if(x < getSegmentScore(segmentStart, segmentEnd, supervisionMode, Criterion.COST))
				return 0.;
			else
				return 1.;
		} else if(supervisionMode == SupervisionMode.TYPING) {
			// The TYPING CDF uses the raw stored mu and the variance at the mapped indices,
			// like getSegmentScore.
			int mappedStart = mapSegmentStartIndex(segmentStart);
			int mappedEnd = mapSegmentEndIndex(segmentEnd, segmentBounds);
			return varianceCostModel.cdf(x,
					scoreTable.get(mappedStart).get(mappedEnd)[criteriaMap.get(Criterion.COST)][modeMap.get(supervisionMode)],
					scoreVarianceTable.get(mappedStart).get(mappedEnd));
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public int getNumWords() {
		return numWords;
	}


	@Override
	public Integer getMaxSegmentLenOrNull() {
		return maxSegmentLen;
	}


	private double getScore(int segmentStart, int segmentEnd, int criterionIndex, int supervisionModeIndex, Set<Integer> segmentBounds) {
		segmentStart = mapSegmentStartIndex(segmentStart);
		segmentEnd = mapSegmentEndIndex(segmentEnd, segmentBounds);
		if(scoreTable.get(segmentStart).containsKey(segmentEnd)) {
			if(costVarianceEnabled && criterionIndex == criteriaMap.get(Criterion.COST)
					&& supervisionModeIndex == modeMap.get(SupervisionMode.TYPING)) {
				// With variances enabled the table stores mu for the typing cost, which is
				// converted to a mean on every read.
				return varianceCostModel.meanFromMu(scoreTable.get(segmentStart).get(segmentEnd)[criterionIndex][supervisionModeIndex]);
			}
			return scoreTable.get(segmentStart).get(segmentEnd)[criterionIndex][supervisionModeIndex];
		} else if(invalidScores[criterionIndex] != null) {
			return invalidScores[criterionIndex];
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	
	
	/**
	 * Factory class for table creation. 
	 * The inner interface {@link SegmentFeatureExtractor} is used to calculate features for segments and can
	 * be anything depending on the used regression model (e.g. vector of acoustic features).
	 * 
	 *
	 */
	public static class SegmentScoreTableFactory {

		public boolean costVarianceEnabled = false;
		public Integer maxLen = null;
		public Double invalidUtility = null;
		public Double invalidCost = null;
		
		
		/** 
		 * Compute full score table from a regression model.
		 * 
		 * If invalidUtility value is not set, an exception will be raised by the scorer because only valid segments
		 * will be evaluated. However, the table can be reused with new invalid values later.
		 * 
		 * Only segments of maximum length maxLen are evaluated if maxLen is set.
		 * 
		 * @param featureExtractor extraxts features for target score criterion
		 * @throws FeatureExtractionError 
		 */
		public GPTranscriptionSegmentScoreTable createTypeSkipCostTable(SegmentScorer skippingCostScorer, 
				CostModel typingCostModel, SegmentFeatureExtractor featureExtractor, int numWords)
						throws FeatureExtractionError {
			return createTypeSkipCostUtilityTable(null, null, skippingCostScorer, typingCostModel, featureExtractor, numWords);
		}
		
		/** 
		 * Compute full score table from a regression model.
		 * 
		 * If invalidUtility value is not set, an exception will be raised by the scorer because only valid segments
		 * will be evaluated. However, the table can be reused with new invalid values later.
		 * 
		 * Only segments of maximum length maxLen are evaluated if maxLen is set.
		 * 
		 * @param featureExtractor extrects features for target score criterion
		 * @throws FeatureExtractionError 
		 */
		public GPTranscriptionSegmentScoreTable createTypeSkipCostUtilityTable(
				SegmentScorer typingUtilityScorer, SegmentScorer skippingUtilityScorer, SegmentScorer skippingCostScorer, 
				CostModel typingCostModel, SegmentFeatureExtractor featureExtractor, int numWords) throws FeatureExtractionError {
			GPTranscriptionSegmentScoreTable table;
			if(typingUtilityScorer == null) {
				table = new GPTranscriptionSegmentScoreTable(new Criterion[]{Criterion.COST}, new SupervisionMode[]{SupervisionMode.HYPOTHESIS, SupervisionMode.TYPING});
			} else {
				table = new GPTranscriptionSegmentScoreTable(new Criterion[]{Criterion.UTILITY, Criterion.COST}, new SupervisionMode[]{SupervisionMode.HYPOTHESIS, SupervisionMode.TYPING});
			}
			table.numWords = numWords;
			table.maxSegmentLen = maxLen;
			
			// set default score to try to detect errors
			if((typingUtilityScorer == null && skippingUtilityScorer != null) || (typingUtilityScorer != null && skippingUtilityScorer == null) || skippingCostScorer == null || featureExtractor == null)
				throw new NullPointerException();
			// Slots in invalidScores follow criterion order: cost alone, or utility then cost. A
			// null slot makes getScore throw for segments without an entry.
			if(typingUtilityScorer == null) {
				table.invalidScores = new Double[1];
				table.invalidScores[0] = invalidCost;
			} else {
				table.invalidScores = new Double[2];
				table.invalidScores[0] = invalidUtility;
				table.invalidScores[1] = invalidCost;
			}
			
			table.costVarianceEnabled = costVarianceEnabled;
			if(costVarianceEnabled) {
				table.scoreVarianceTable = new ArrayList<Map<Integer, Double>>();
				// Variance output depends on predictMuSigma2, so only a MuSigma2CostModel is
				// accepted.
				if(typingCostModel instanceof MuSigma2CostModel)
					table.varianceCostModel = (MuSigma2CostModel) typingCostModel;
				else
					throw new IllegalArgumentException("costVarianceEnabled=true requires to pass a VarianceCostModel");
			}
			
			
			table.scoreTable = new ArrayList<Map<Integer, double[][]>>(numWords);
			// get all features for all pairs and store in hash map. If the predict method on scoringModel gets values for 
			// multiple segments at once, it uses a vectorized implementation which should be faster.
			Map<Object, double[]> featuresForHashBins = new HashMap<Object, double[]>();
			for (int i = 0; i < numWords; i++) {
				// j runs up to numWords inclusive because segment ends are exclusive. j == i is
				// the empty segment.
				for (int j = i; j < (numWords + 1); j++) {
					if(validSegment(i, j, maxLen)) {
						double[] feats = featureExtractor.extractFeatures(i, j);
						// Features for a fixed start i are taken to grow with j, so the first
						// over-long segment ends the inner loop for this i.
						if(maxLen != null && feats[0] > maxLen)	// assumes that amount of frames is first feature
							break;
						Object hashBin = getHashBinForFeatures(feats);
						featuresForHashBins.put(hashBin, feats);
					}
				}
			}
			
			Map<Object, Double> scoresForHashBins = new HashMap<Object, Double>();
			Map<Object, Double> scoreVariancesForHashBins = new HashMap<Object, Double>();
			// Each distinct bin is predicted once, as a one-column feature matrix of shape
			// [numFeatures][1].
			for(Map.Entry<Object, double[]> entry : featuresForHashBins.entrySet()) {
				double[][] collectedFeatures = new double[featureExtractor.getNumFeatures()][1];
				for(int k = 0; k < featureExtractor.getNumFeatures(); k++)
					collectedFeatures[k][0] = entry.getValue()[k];
				if(costVarianceEnabled) {
					MuSigma2Prediction meanVarPred = table.varianceCostModel.predictMuSigma2(collectedFeatures);
					scoresForHashBins.put(entry.getKey(), meanVarPred.mu[0]);
					scoreVariancesForHashBins.put(entry.getKey(), meanVarPred.sigma2[0][0]);
				} else {
					scoresForHashBins.put(entry.getKey(), typingCostModel.predictFeatures(collectedFeatures)[0]);
				}
			}
			

			for (int i = 0; i < numWords; i++) {
				table.scoreTable.add(new HashMap<Integer, double[][]>());
				if(costVarianceEnabled) {
					table.scoreVarianceTable.add(new HashMap<Integer, Double>());
				}
				for (int j = i; j < (numWords + 1); j++) {
					if(validSegment(i, j, maxLen)) {
						double[] feats = featureExtractor.extractFeatures(i, j);
						Object hashBin = getHashBinForFeatures(feats);
						
						// Score arrays are laid out [criterion][mode], with mode 0 as HYPOTHESIS
						// and mode 1 as TYPING, in the same order as the arrays passed to the
						// constructor.
						if(skippingUtilityScorer == null) { // presumes {@link Criterion.COST} first
							double[][] scoresArray = new double[1][2];	// first index: criteria, second index: mode
							scoresArray[0][0] = skippingCostScorer.computeScore(i, j);
							scoresArray[0][1] = scoresForHashBins.get(hashBin);
							table.scoreTable.get(i).put(j, scoresArray);
							if(costVarianceEnabled) {
								table.scoreVarianceTable.get(i).put(j, scoreVariancesForHashBins.get(hashBin));
							}
						} else { // presumes {@link Criterion.UTILITY} first
							double[][] scoresArray = new double[2][2];	// first index: criteria, second index: mode
							scoresArray[0][0] = skippingUtilityScorer.computeScore(i, j);
							scoresArray[0][1] = typingUtilityScorer.computeScore(i, j);
							scoresArray[1][0] = skippingCostScorer.computeScore(i, j);
							scoresArray[1][1] = scoresForHashBins.get(hashBin);
							table.scoreTable.get(i).put(j, scoresArray);
							if(costVarianceEnabled) {
								table.scoreVarianceTable.get(i).put(j, scoreVariancesForHashBins.get(hashBin));
							}
						}
					}
				}
			}
			return table;
		}
		
		public GPTranscriptionSegmentScoreTable loadTypeSkipCostTableFromYaml(String yamlScoringTableFileName, int numWords) throws FileNotFoundException {
			// load costs from yaml
			@SuppressWarnings("unchecked")
			List<Object> yamlObj = (List<Object>) new Yaml().load(new FileInputStream(new File(yamlScoringTableFileName)));
			
			GPTranscriptionSegmentScoreTable table = new GPTranscriptionSegmentScoreTable(new Criterion[]{Criterion.COST}, new SupervisionMode[]{SupervisionMode.HYPOTHESIS, SupervisionMode.TYPING});
			table.numWords = numWords;
			table.maxSegmentLen = maxLen;
			// set default score to try to detect errors
			table.invalidScores = new Double[1];
			table.invalidScores[0] = invalidCost;
			
			table.costVarianceEnabled = costVarianceEnabled;
			if(costVarianceEnabled) {
				table.scoreVarianceTable = new ArrayList<Map<Integer, Double>>();
				table.varianceCostModel = new LogGPCostModel(new GPCostModel(), null);
			}
			
			
			table.scoreTable = new ArrayList<Map<Integer, double[][]>>(numWords);
			for (int i = 0; i < numWords; i++) {
				table.scoreTable.add(new HashMap<Integer, double[][]>());
				if(costVarianceEnabled) {
					table.scoreVarianceTable.add(new HashMap<Integer, Double>());
				}
				for (int j = i; j < (numWords + 1); j++) {
					if(validSegment(i, j, maxLen)) {
						double[][] scoresArray = new double[1][2];	// first index: criteria, second index: modes
						// Segments absent from the YAML get no table entry, so getScore falls back
						// to invalidScores for them.
						if(((Map<?, ?>)yamlObj.get(i)).containsKey(j)) {
							for(int k = 0; k < table.modes.length; k++) {
								// YAML rows are indexed by start word i, then keyed by end j. The
								// value's entry index 1 holds one cost per mode, in the order of
								// table.modes.
								Object val = ((List<?>)((List<?>)((Map<?, ?>)yamlObj.get(i)).get(j)).get(1)).get(k);
								// The YAML loader may return Float. It is widened here because the
								// cast to Double on the next line would fail on a Float.
								if(val instanceof Float)
									val = ((Float) val).doubleValue();
								scoresArray[0][k] = (Double)val;
							}
							table.scoreTable.get(i).put(j, scoresArray);
							if(costVarianceEnabled) {
								// Variances are read from entry index 2 of the same per-segment
								// list, and the text form of its first element is parsed as a
								// double.
								table.scoreVarianceTable.get(i).put(j, 
										Double.valueOf(((List<?>)((List<?>)((Map<?, ?>)yamlObj.get(i)).get(j)).get(2)).get(0).toString()));
							}
						}
					}
				}
			}
			return table;
		}


		/**
		 * Trivial hash function. Calculates a bin index for feature tuples so that arrays with the same hash index can be
		 * computed at once (e.g. in a vectorized fashion). However, the hashCode() method for {@link FeatureHash} is not
		 * optimal. Extend this if necessary. 
		 */
		private Object getHashBinForFeatures(double[] feats) {
			return new FeatureHash(feats);
		}


		/**
		 * Ends are exclusive, so the length is end - start. With maxLen 3, (2,5) is valid and
		 * (2,6) is not. A null maxLen allows any length.
		 */
		public static boolean validSegment(int start, int end, Integer maxLen) {
			if(end < start) {	// invalid input
				return false;
			}
			if(maxLen == null) {
				return true;
			}
			if(end - start <= maxLen) {
				return true;
			}
			return false;
		}
	}
	
	// hash function for data arrays of type double[]
	public static class FeatureHash {
		private int[] discFeats;
		int hashCode = 0;
		
		public FeatureHash(double[] feats) {
			discFeats = new int[feats.length];
			// Vectors without exactly 3 features are binned at 0.1 resolution: {0.37, 1.92}
			// becomes {3, 19}. Vectors that land in the same bin share one model prediction.
			if(feats.length != 3) {	// default quantization with 10 centiseconds
				for(int i = 0; i < feats.length; i++) {
					discFeats[i] = (int) (feats[i]*10);
				}
			} else {	// amount of frames, amount + voicedness, amount + duration
				discFeats[0] = (int) feats[0];
				discFeats[1] = ((int) feats[1]) * 10;
				discFeats[2] = ((int) feats[2]) * 25;
			}
		}
		
		@Override
		public boolean equals(Object object) {
			if(object instanceof FeatureHash) {
				FeatureHash fObj = (FeatureHash) object;
				// Vectors of different lengths never compare equal.
				if(fObj.discFeats.length == discFeats.length) {
					for(int i = 0; i < discFeats.length; i++) {
						if(fObj.discFeats[i] != discFeats[i])
							return false;
					}
					return true;
				}
				return false;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// A cached 0 is read as "not computed", so a vector whose hash really is 0 is
			// recomputed on every call.
			int h = hashCode;
			if(h == 0) {
				for(int i = 0; i < discFeats.length; i++) {
					h = 31 * h + discFeats[i];
				}
				hashCode = h;
			}
			return hashCode;
		}
	}
	


	public static interface SegmentFeatureExtractor {
		
		void setWordList(List<Word> wordList);
		
		int getNumFeatures();
	    
	    /**
	     * @throws FeatureExtractionError if a non-fatal error in feature extraction occurs. The
	     * 	parameter of the exception carries the feature vector with partially set feature values.
	     */
	    double[] extractFeatures(int segmentStart, int segmentEnd) throws FeatureExtractionError;
	}



	/**
	 * A non-ArrayList is copied so that the index-based lookups by mapSegmentStartIndex stay
	 * constant-time. The bounds are kept as a set for end mapping.
	 */
	public void setCurrentSubWordListForScoring(List<Word> wordList, Integer[] segmentBounds) {
		if(wordList instanceof ArrayList<?>) {
			currentSubWordListForScoring = wordList;
		} else {
			currentSubWordListForScoring = new ArrayList<Word>(wordList);
		}
		this.segmentBounds = new HashSet<Integer>(Arrays.asList(segmentBounds));
	}
	
	/**
	 * This maps an index into the current sub word list to a score table index. An index equal to
	 * the list size is the end past the last word: with positions 5, 6, 7, index 3 maps to 8.
	 */
	private int mapSegmentStartIndex(int index) {
		if(currentSubWordListForScoring == null) {
			return index;
		}
		if(currentSubWordListForScoring.size() == index) {
			return currentSubWordListForScoring.get(index - 1).getScoreTablePosition() + 1;
		} else {
			return currentSubWordListForScoring.get(index).getScoreTablePosition();
		}
	}

	/**
	 * An exclusive end maps through the last word inside the segment: with positions 5, 6, 7, end
	 * 2 becomes position(1) + 1 = 7.
	 */
	private int mapSegmentEndIndex(int index, Set<Integer> segmentBounds) {
		if(currentSubWordListForScoring == null) {
			return index;
		}
		return mapSegmentStartIndex(index - 1) + 1;
	}
}
