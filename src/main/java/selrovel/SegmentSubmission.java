/*
 * Builds a gapless list of segments over a fixed word list from correction and no-correction
 * reports for word index ranges. A single cursor, lastCollectedToIndex, marks how many leading
 * words already belong to collected segments. Each report first closes the gap before its index
 * with a hypothesis segment and then, for corrections, adds a typed-correction segment, so
 * collected segments always cover words from 0 up to the cursor in order. getGaplessSegmentList
 * copies them and appends a segment for any remaining words.
 */
package selrovel;

import datamodels.SegmentsResource;
import datamodels.segment.ConfidenceLevel;
import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SimpleTextAnnotation;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class SegmentSubmission
{
	private List<Segment> collectedSegments = new LinkedList<Segment>();
	private List<Word> allWords;
	/**
	 * Exclusive end of the words covered so far; it only grows, and every collected segment starts
	 * where the previous one ended.
	 */
	private int lastCollectedToIndex = 0;

	private SegmentsResource segmentsResource;


	public SegmentSubmission(List<Word> allWords, SegmentsResource segmentsResource) {
		this.allWords = allWords;
		this.segmentsResource = segmentsResource;
	}

	/** method collects words
	 *
	 * submitCorrection and submitUncorrected may be called in ANY order
	 */
    public void submitCorrection(int fromIndex, int toIndex, String correction, double timeSec) { //inclusive fromIndex, exclusive toIndex
		// A start before the cursor means the correction overlaps words that are already
		// collected; it is reported but still processed.
		if (fromIndex < lastCollectedToIndex) {
			System.out.println("WARNING: may be re-submitting a word: fromIndex=" + fromIndex + ", toIndex=" + toIndex + ", correction=" + correction + ", timeSec=" + timeSec);
		}

		// Words between the cursor and fromIndex become a segment marked unsure; for example, with
		// the cursor at 3, a correction for words 5 to 7 first adds a segment for words 3 and 4.
		fillInactiveSegmentIfNecessary(fromIndex, timeSec, DiscreteConfidenceLevel.MARKED_AS_UNSURE);
		// The correction segment starts at the cursor, not at fromIndex, so with the cursor at 7 a
		// correction for 6 to 8 covers only word 7.
		addActiveSegment(fromIndex, toIndex, correction, timeSec);
    }

	/** method collects words
	 *
	 * submitCorrection and submitUncorrected may be called in ANY order
	 */
	public void submitUncorrected(int toIndex, double timeSec, ConfidenceLevel confidence) { //exclusive toIndex
		fillInactiveSegmentIfNecessary(toIndex, timeSec, confidence);
	}

	/**
	 * @return list that fully covers all the words it is given
	 *         if the list is empty, there are no words
	 */
	public List<Segment> getGaplessSegmentList(double timeSec) {
		List<Segment> retList = new ArrayList<Segment>();

		// The copy is retried up to ten times with 50 ms pauses if it throws; if every attempt
		// fails, the result holds only the trailing segment.
		for (int i = 0 ; i < 10; ++i) { //try 10 times
			try {
				if (i > 0) { //sleep only if previous try failed
					Thread.sleep(50); //sleep 50 milliseconds
				}
				retList.addAll(collectedSegments);
				break; // success
			}
			catch (Exception e) {
				System.out.println("getGaplessSegmentList: exception, trying to add to list again in 50msec");
			}
		}

		// The trailing segment is numbered after the collected ones and marked unsure, but it is
		// not stored, so the cursor does not move.
		if (lastCollectedToIndex < allWords.size()) { //words not yet collected form a final segment
			Segment segment = segmentFromWords(lastCollectedToIndex, allWords.size(), collectedSegments.size() + 1, timeSec, DiscreteConfidenceLevel.MARKED_AS_UNSURE);
			retList.add(segment);
		}

		return retList;
	}

	private void fillInactiveSegmentIfNecessary(int toIndex, double timeSec, ConfidenceLevel confidence) {
		// A toIndex at or below the cursor adds nothing, which lets late or repeated reports pass
		// harmlessly.
		if (lastCollectedToIndex < toIndex) {
			Segment segment = segmentFromWords(lastCollectedToIndex, toIndex, collectedSegments.size() + 1, timeSec, confidence);
			collectedSegments.add(segment);
			lastCollectedToIndex = toIndex;
		}
	}

	private void addActiveSegment(int fromIndex, int toIndex, String correction, double timeSec) {
		// When toIndex is at or below the cursor, endIndex equals the cursor and the correction is
		// attached to an empty segment.
		int endIndex = Math.max(lastCollectedToIndex, toIndex);
		// The hypothesis annotation is marked incorrect, while the typed text is stored as
		// confirmed correct and made the active mode.
		Segment segment = segmentFromWords(lastCollectedToIndex, endIndex, collectedSegments.size() + 1, timeSec, DiscreteConfidenceLevel.MARKED_AS_INCORRECT);
		segment.putAnnotationForMode(new SimpleTextAnnotation(correction, segment, SupervisionMode.TYPING, DiscreteConfidenceLevel.CONFIRMED_AS_CORRECT));
		segment.setActiveSupervisionMode(SupervisionMode.TYPING);

		collectedSegments.add(segment);
		lastCollectedToIndex = endIndex;
	}

	private Segment segmentFromWords(int startIndex, int endIndex, int segmentNumber, double timeSec, ConfidenceLevel confidence) {
		Segment segment;

        // A segment with no words spans the silence between the previous word's end and the next
        // word's start, using 0 before the first word and timeFrom after the last.
        if (startIndex == endIndex) {
            double timeFrom = 0.;
            if (startIndex > 0) {
                timeFrom = allWords.get(startIndex-1).getTimeTo();
            }
            double timeTo = timeFrom;
            if (endIndex < allWords.size()) {
                timeTo = allWords.get(endIndex).getTimeFrom();
            }
            segment = new Segment(timeFrom, timeTo, segmentNumber, null);
        } else {
            segment = new Segment(allWords.get(startIndex).getTimeFrom(),
                    allWords.get(endIndex-1).getTimeTo(), segmentNumber, null);
        }

		// The words are copied into a new Vector before being attached.
		WordListAnnotation annotation = new WordListAnnotation(new Vector<Word>(
				allWords.subList(startIndex, endIndex)), segment, SupervisionMode.HYPOTHESIS);
		annotation.setConfidence(confidence);
		segment.putAnnotationForMode(annotation);
		segment.setSegmentsResource(segmentsResource);
		// The submission time is stored as a tag string on every segment built here.
		segment.setTag("submittedTime=" + timeSec);

		return segment;
	}
}
