/*
 * Splits a word list into segments by running DynamicProgrammingUnimodalSegmenter with the single
 * mode TYPING and a private scorer. A segment scores the Poisson probability of its length around
 * goalSegLen, times its length plus 25 times the log of the silent gaps around it. The dynamic
 * program adds these scores and keeps the highest total, so segments near the goal length that end
 * at long pauses are preferred.
 */
package segmentation;

import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math3.distribution.PoissonDistribution;

public class EnergySegmenter {

	public List<PositionAndMode> computeSegmentation(List<Word> words, int minSegLen, int goalSegLen, int maxSegLen) {
		int numWords = words.size();
		
		List<SupervisionMode> modes = new LinkedList<SupervisionMode>();
		modes.add(SupervisionMode.TYPING);
		
		// With a null variance, the dynamic program adds no random noise, so the same input always
		// gives the same segmentation.
		Double perturbanceVariance = null;
		UniCriterionScorer segmentScorer = new EnergyScorer(words, goalSegLen);
		DynamicProgrammingUnimodalSegmenter segmenter = new DynamicProgrammingUnimodalSegmenter(maxSegLen, numWords, 
				modes, perturbanceVariance, minSegLen);
		return segmenter.computeSegmentation(0, numWords, modes, segmentScorer);
	}
	
	private static class EnergyScorer implements UniCriterionScorer {

		private List<Word> wordList;
		private PoissonDistribution pd;
		
		public EnergyScorer(List<Word> wordList, int desiredLength) {
			this.wordList = wordList;
			this.pd = new PoissonDistribution(desiredLength);
		}
		
		@Override
		public double getSegmentScore(int fromIndex, int toIndex, SupervisionMode mode) {
			// Example with goalSegLen 5: a five-word segment with no pauses on either side scores
			// about 0.175 times 5, or 0.88. A gap of one time unit on each side adds 25 times ln
			// 3, giving about 0.175 times 32.5, or 5.7.
			int segLen = Math.max(0, toIndex - fromIndex);
			
			double pauseBeforeAfter = 0;
			if (fromIndex > 0) {
				int lexBeforeIndex = fromIndex - 1;
				while (lexBeforeIndex >= 0 && this.wordList.get(lexBeforeIndex).getWordClass() == Word.WordClassEnum.FP) lexBeforeIndex--;
				if (lexBeforeIndex >= 0) {
					pauseBeforeAfter += Math.max(0, this.wordList.get(fromIndex).getTimeFrom().doubleValue() - this.wordList.get(lexBeforeIndex).getTimeTo().doubleValue());
				}
			}
			// This measures from the last word of the segment, before the exclusive end index toIndex.
			// Segments that reach the end of the list get no pause after them.
			if (toIndex > 0 && toIndex < this.wordList.size()) {
				int lexAfterIndex = toIndex;
				while (lexAfterIndex < wordList.size() && this.wordList.get(lexAfterIndex).getWordClass() == Word.WordClassEnum.FP) lexAfterIndex++;
				if (lexAfterIndex < this.wordList.size()) {
					pauseBeforeAfter += Math.max(0, this.wordList.get(lexAfterIndex).getTimeFrom().doubleValue() - this.wordList.get(toIndex - 1).getTimeTo().doubleValue());
				}
			}
			
			return this.pd.probability(segLen) * (segLen + Math.log(pauseBeforeAfter + 1) * 25);
		}
		
	}
	
}
// EOF
