package datamodels;

import algorithms.LevenshteinDistance;

import datamodels.MetaProject.ProjectAttributes;
import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import properties.Defaults;
import properties.StringProperties;

import view.analysis.StatisticsDialog;

/**
 * This class is a helper for determining & retrieving the status of the transcription process for a given project.
 */
public class TranscriptionProgressModel {
	
	
	//DUMMY CONSTRUCTOR
	private TranscriptionProgressModel() {
	}

	
	
	/**
	 * @param prj
	 * @return The current progress string in brief form of this project, e.g. "<edited segments label>: 3 / 45" or "23%".
	 */
	public static String getShortStatusString(Project prj) {
		if (hasTimeLimit(prj)) {
			// The percentage is truncated, not rounded, so 99.9 shows as 99%.
			return ((int) getPercentFinished(prj)) + "%";
		} else {		
			return Defaults.instance.getProperty(StringProperties.EDITED_SEGS).toString() + ": " + prj.getAttribute(ProjectAttributes.NUM_SEGMENTS_TRANSCRIBED, 0).toString() + " / " + prj.getAttribute(ProjectAttributes.NUM_SEGMENTS_ENABLED, 0).toString();
		}
	}
	
	/**
	 * @param prj
	 * @return The current progress string with a given project with (percent) or without (units) a time limit.
	 */
	public static String getLongStatusString(Project prj) {
		if (hasTimeLimit(prj)) {
			return "Used up time budget: " + getShortStatusString(prj);
		} else {		
			return prj.getAttribute(ProjectAttributes.NUM_SEGMENTS_TRANSCRIBED, 0).toString() + " / " + prj.getAttribute(ProjectAttributes.NUM_SEGMENTS_ENABLED, 0).toString() + " " + Defaults.instance.getProperty(StringProperties.EDITED_SEGS).toString() + " (" +((int) getPercentFinished(prj)) + "%)";
		}
	}
	
	
	private static boolean hasTimeLimit(Project prj) {
		if (prj.taskInternalDescSpecifiesMaxTimeChoose() || prj.taskInternalDescSpecifiesMaxTimeSec() != null || prj.taskInternalDescSpecifiesMaxTimeSecNoUM() != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Does the transcription of this project satisfy its completion criteria?
	 * @param prj
	 * @return true if the criteria are met, e.g. all segments have been edited, or if there is a time limit, if the time budget is used up.
	 */
	public static boolean transcriptionFinished(Project prj) {
		// Threshold just below 100 so the time-based percentage, a floating-point result, still
		// counts as finished.
		if (getPercentFinished(prj) > 99.999) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Compute a value that reflects the progress of the transcription of this project.
	 * @param prj
	 * @return A double value between 0.000 and 100.000, where 100% means the completion criteria are met.
	 */
	public static double getPercentFinished(Project prj) {
		if (hasTimeLimit(prj)) {
			String remainingTime = prj.getAttribute(ProjectAttributes.REMAINING_ANNOTATION_TIME_SEC, "").toString();
			String initialBudget =  prj.getAttribute(ProjectAttributes.INITIAL_BUDGET_TIME_SEC, "").toString();
			// Without both attributes the progress is 0, so a time-limited project cannot be
			// reported finished.
			if (remainingTime.length() > 0 && initialBudget.length() > 0) {
				Double remainingTimeSec = Double.valueOf(remainingTime);
				Double initialBudgetSec = Double.valueOf(initialBudget);
				// Used time as a percentage, clamped to 0..100. Example: 300 s remaining of a 1200
				// s budget gives 100 - 25 = 75.
				return (100 - Math.min(100, Math.max(0, ((remainingTimeSec / initialBudgetSec) * 100))));
			} else {
				return 0.0;
			}
		}
		// Guards the division below; no enabled segments means 0%, never finished.
		if (Integer.valueOf(prj.getAttribute(ProjectAttributes.NUM_SEGMENTS_ENABLED, 0).toString()) == 0) {
			return 0.0;
		}
		// Example: 3 transcribed of 45 enabled gives 6.67%.
		return (100.0 * (Double.valueOf(prj.getAttribute(ProjectAttributes.NUM_SEGMENTS_TRANSCRIBED, 0).toString()) / Double.valueOf(prj.getAttribute(ProjectAttributes.NUM_SEGMENTS_ENABLED, 0).toString())));
	}


	/**
	 * Compute the average edit rate for a given list of segments (that belong to a single project).
	 * @param segs
	 * @return The average edit rate, expressed in edits per 100 tokens, or null in case the number of tokens is 0.
	 */
	public static Double getEditRateOrNull(List<Segment> segs) {
		int numConfirmedEdits = 0;
		int numConfirmedTokens = 0;

		for (Segment curSeg : segs) {
			
			// Confirmed hypothesis segments add tokens but no edits, lowering the rate.
			if (curSeg.getActiveSupervisionMode() == SupervisionMode.HYPOTHESIS) {
				int numWords = StatisticsDialog.numWordsInString(curSeg.getAnnotation(SupervisionMode.HYPOTHESIS).getReadableStringRepresentation());
				
				if (curSeg.getActiveAnnotation().getConfidence() == DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT) {
					numConfirmedTokens += numWords;
				}
				
			} else if (curSeg.getActiveSupervisionMode() == SupervisionMode.TYPING) {
				
				// Typing segments add edits and tokens only when confirmed, not
				// unedited-from-scratch, and backed by a non-blank hypothesis to compare against.
				if (curSeg.isUneditedFromScratchSegment()) {
					// count neither edits nor tokens, just don't do anything.
				} else if (curSeg.getActiveAnnotation().getConfidence() != DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT) {
					// count neither edits nor tokens, just don't do anything.
				} else if (curSeg.getAnnotation(SupervisionMode.HYPOTHESIS).getReadableStringRepresentation().trim().equals("")) {					
					// count neither edits nor tokens, just don't do anything.
				} else {
					int curNumEdits = LevenshteinDistance.computeLevenshteinDistance(curSeg.getAnnotation(SupervisionMode.HYPOTHESIS).getReadableStringRepresentation(), curSeg.getAnnotation(SupervisionMode.TYPING).getReadableStringRepresentation());
					// Tokens come from the segment content, while edits are character distances
					// between hypothesis and typed text.
					numConfirmedTokens += StatisticsDialog.numWordsInString(curSeg.getContentStringOrNull());
					numConfirmedEdits += curNumEdits;
				}
			} else {
				// count neither edits nor tokens, just don't do anything.
			}
		}

		// Returns null rather than dividing by zero.
		if (numConfirmedTokens == 0) {
			return null;
		}
		// Example: 12 edits over 300 tokens gives 4.0 edits per 100 tokens.
		return (numConfirmedEdits / (double)numConfirmedTokens) * 100.0;
	}


	/**
	 * Count the total number of tokens that are in segments marked as edited and confirmed, for a given segment list (that belongs to a single project).
	 * Should count only those segment that are edited and confirmed.   
	 * @param segs
	 * @return The number of tokens, or 0 of there are no relevant segments (which marked as edited and confirmed).
	 */
	public static int getNumConfirmedTokens(List<Segment> segs) {
		int numConfirmedTokens = 0;

		for (Segment curSeg : segs) {
			if (curSeg.getActiveSupervisionMode() == SupervisionMode.HYPOTHESIS) {
				int numWords = StatisticsDialog.numWordsInString(curSeg.getAnnotation(SupervisionMode.HYPOTHESIS).getReadableStringRepresentation());
				
				if (curSeg.getActiveAnnotation().getConfidence() == DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT) {
					numConfirmedTokens += numWords;
				}
				
			} else if (curSeg.getActiveSupervisionMode() == SupervisionMode.TYPING) {
				
				if (curSeg.isUneditedFromScratchSegment()) {
					// count neither edits nor tokens, just don't do anything.
				} else if (curSeg.getActiveAnnotation().getConfidence() != DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT) {
					// count neither edits nor tokens, just don't do anything.
				} else if (curSeg.getAnnotation(SupervisionMode.HYPOTHESIS).getReadableStringRepresentation().trim().equals("")) {					
					// count neither edits nor tokens, just don't do anything.
				} else {
					// Uses the same filters as getEditRateOrNull so that counts from both methods
					// match.
					numConfirmedTokens += StatisticsDialog.numWordsInString(curSeg.getContentStringOrNull());
				}
			} else {
				// count neither edits nor tokens, just don't do anything.
			}
		}

		return numConfirmedTokens;
	}
	

	/**
	 * Count the significant edits in the segments of a given list (that belongs to a single project)
	 * @param segs
	 * @return the number of significant edits accross all segments, or 0 if there are no relevant segments
	 */
	public static int getNumSignificantEdits(List<Segment> segs) {
		int numConfirmedEdits = 0;

		for (Segment curSeg : segs) {
			
			//hypothesis segments are not counted
			if (curSeg.getActiveSupervisionMode() == SupervisionMode.HYPOTHESIS) {
				// count neither edits nor tokens, just don't do anything.
			} else if (curSeg.getActiveSupervisionMode() == SupervisionMode.TYPING) {
				
				if (curSeg.isUneditedFromScratchSegment()) {
					// count neither edits nor tokens, just don't do anything.
				} else if (curSeg.getActiveAnnotation().getConfidence() != DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT) {
					// count neither edits nor tokens, just don't do anything.
				} else if (curSeg.getAnnotation(SupervisionMode.HYPOTHESIS).getReadableStringRepresentation().trim().equals("")) {					
					// count neither edits nor tokens, just don't do anything.
				} else {
					//normalize strings before performing edit distance computation:
					String normalizedHypo = curSeg.getAnnotation(SupervisionMode.HYPOTHESIS).getReadableStringRepresentation().toLowerCase(); 
					String normalizedCorrection = curSeg.getAnnotation(SupervisionMode.TYPING).getReadableStringRepresentation().toLowerCase();

					//replace punctuation marks with spaces
					normalizedHypo = normalizedHypo.replaceAll("[\\]\\[!\"#$%&'()*+,./:;<=>?@\\^_`{|}~-]", " ");
					normalizedCorrection = normalizedCorrection.replaceAll("[\\]\\[!\"#$%&'()*+,./:;<=>?@\\^_`{|}~-]", " ");

					int curNumEdits = LevenshteinDistance.computeLevenshteinDistance(normalizedHypo, normalizedCorrection);
					numConfirmedEdits += curNumEdits;
				}
			} else {
				// count neither edits nor tokens, just don't do anything.
			}
		}

		return numConfirmedEdits;
	}
	
	
	/**
	 * Shared unseeded generator, so intervals differ slightly between calls.
	 */
	private static Random rand = new Random();
	
	/**
	 * Compute a bootstrapped 90% confidence interval (5th to 95th percentile) for the true WER of a given project.
	 * @param segs
	 * @return a double array representing the interval, e.g. [0.10, 0.28], or null, if there is not enough data (less than 6 finalized segments)
	 */
	public static double[] getEditRateConfIntervalOrNull(List<Segment> segs) {
		List<Integer> segmentNumEdits = new ArrayList<Integer>();
		List<Integer> segmentNumWords= new ArrayList<Integer>();

		for (Segment curSeg : segs) {

			// Unlike the other counters, hypothesis segments here contribute zero edits and their
			// hypothesis word count, and no blank-hypothesis filter applies.
			if (curSeg.getActiveAnnotation().getConfidence() != DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT) {
				continue;
			} else {
				String asrHypo = curSeg.getAnnotation(SupervisionMode.HYPOTHESIS).getReadableStringRepresentation();
				String corrected;
				if (curSeg.getActiveSupervisionMode() == SupervisionMode.TYPING) {
					corrected = curSeg.getAnnotation(SupervisionMode.TYPING).getReadableStringRepresentation();
				} else {
					corrected = asrHypo;
				}

				int curNumEdits = LevenshteinDistance.computeLevenshteinDistance(asrHypo, corrected);
				segmentNumEdits.add(curNumEdits);

				int numWords = StatisticsDialog.numWordsInString(curSeg.getAnnotation(SupervisionMode.HYPOTHESIS).getReadableStringRepresentation());
				segmentNumWords.add(numWords);
			}
		}
		
		// At least 6 confirmed segments are needed for resampling.
		if (segmentNumEdits.size() <= 5) {
			return null;
		}
		
		int numSamplings = 5000;
		List<Double> sampleWERs = new ArrayList<Double>(numSamplings);
		
		for (int iteration = 0; iteration < numSamplings; iteration++) {
		
			int sampledNumErrors = 0;
			int sampledNumWords = 0;
			
			// Each iteration draws as many segments as there are, with replacement, and pools
			// their edits and words before dividing.
			for (int sample = 0; sample < segmentNumEdits.size(); sample++) {
				int curSampleIndex = rand.nextInt(segmentNumEdits.size());
				
				int curNumEdits = segmentNumEdits.get(curSampleIndex);
				sampledNumErrors += curNumEdits;
				
				int numWords = segmentNumWords.get(curSampleIndex);
				sampledNumWords += numWords;
			}
			
			// A sample with zero words yields NaN or Infinity, which sorts last.
			double totalWER = sampledNumErrors / (double) sampledNumWords;
			
			sampleWERs.add(totalWER);
		}
		
		Collections.sort(sampleWERs);
		
		// With 5000 samples the bounds are the sorted values at indices 250 and 4750.
		double intervalBottom = sampleWERs.get((int) Math.floor(sampleWERs.size() * 0.05));
		double intervalTop = sampleWERs.get((int) Math.ceil(sampleWERs.size() * 0.95));
		
		return new double[] {intervalBottom, intervalTop};
	}
}
