package view.models;

import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import java.util.List;

import properties.FeatureProperties;

import selection.SegmentAudioContextSelection;
import selection.SegmentSelection;
import selection.Selection;

/**
 * Chooses how much audio around a segment to play back; the context values are absolute times in
 * seconds, and they depend on whether the segment and its predecessor are editable.
 */
public class FancySegmentContextSelectionModel extends
		DefaultSegmentSelectionModel {

	@Override
	public Selection selectionForSegment(SegmentListModel segmentListModel,
			int index) {
		Segment mainSegment = segmentListModel.getElementAt(index);

		// When playback is off, a plain selection is returned and no context is computed.
		if ((Boolean) curProject().getProperty(
				FeatureProperties.AUDIO_PLAYBACK_ENABLED, false)) {
			Double contextBefore, contextAfter;
			if (!mainSegment.isEditable()) {
				contextBefore = getContextBeforeInactive(mainSegment,
						segmentListModel, index);
				contextAfter = getContextAfterInactive(mainSegment,
						segmentListModel, index);
			} else {
				// The activated segment directly follows either nothing or a
				// (long) break
				// --> Normal context before.
				//
				if (nothingOrLongBreakBeforeSegment(mainSegment,
						segmentListModel, index)) {
					// A break counts as long when the previous segment ends more than 5 seconds
					// before this one starts. For example, a previous end of 10.0 and a start of
					// 15.5 counts as long.
					contextBefore = getContextBeforeActiveAfterBreak(
							mainSegment, segmentListModel, index);
				}

				// The activated segment follows an inactive segment
				else if (inactiveSegmentBeforeCurrent(mainSegment,
						segmentListModel, index)) {
					// This check reads index - 1, so it must stay after the index == 0 test above.
					contextBefore = getContextBeforeActiveAfterInactive(
							mainSegment, segmentListModel, index);
				}
				// The activated segment follows an active segment
				else {
					contextBefore = getContextBeforeActiveAfterActive(
							mainSegment, segmentListModel, index);
				}

				contextAfter = getContextAfterActive(mainSegment,
						segmentListModel, index);
			}
			return new SegmentAudioContextSelection(mainSegment, contextBefore,
					contextAfter);

		} else {
			return new SegmentSelection(mainSegment);
		}
	}

	private boolean nothingOrLongBreakBeforeSegment(Segment mainSegment,
			SegmentListModel segmentListModel, int index) {
		// The index == 0 short-circuit keeps getElementAt(-1) from ever being reached.
		if (index == 0
				|| (segmentListModel.getElementAt(index - 1).getTimeTo() < mainSegment
						.getTimeFrom() - 5))
			return true;

		return false;
	}

	private boolean inactiveSegmentBeforeCurrent(Segment mainSegment,
			SegmentListModel segmentListModel, int index) {

		if (!segmentListModel.getElementAt(index - 1).isEditable()) {
			return true;
		}

		return false;
	}

	/**
	 * The main segment is inactive. 0.5 secs before
	 */
	private Double getContextBeforeInactive(Segment mainSegment,
			SegmentListModel segmentListModel, int index) {
		// Clamping to 0.01 keeps the start above zero. For example, a segment starting at 0.3
		// gives 0.01 and not -0.2.
		return Math.max(0.01, mainSegment.getTimeFrom() - 0.5);
	}

	/**
	 * The main segment is inactive. 0.5 secs after
	 */
	private Double getContextAfterInactive(Segment mainSegment,
			SegmentListModel segmentListModel, int index) {
		return mainSegment.getTimeTo() + 0.5;
	}

	/**
	 * The main segment is active and the last segment was followed by at least
	 * 5 seconds of break. 1 second before
	 */
	private Double getContextBeforeActiveAfterBreak(Segment mainSegment,
			SegmentListModel segmentListModel, int index) {
		return Math.max(0.01, mainSegment.getTimeFrom() - 1.0);
	}

	/**
	 * The main segment is active and the previous segment is inactive.
	 */
	private Double getContextBeforeActiveAfterInactive(Segment mainSegment,
			SegmentListModel segmentListModel, int index) {

		Segment prevSegment = segmentListModel.getElementAt(index - 1);
		// If the previous segment started 1 to 2 seconds earlier, playback begins at its start.
		if (mainSegment.getTimeFrom() - prevSegment.getTimeFrom() >= 1
				&& mainSegment.getTimeFrom() - prevSegment.getTimeFrom() <= 2) {

			return prevSegment.getTimeFrom();

		}

		// Otherwise walk back word by word to 2 seconds before the segment
		// start, but take at most 2.5 seconds before
		else {
			AdjacentWordsIterator sucIterator = new AdjacentWordsIterator(
					segmentListModel, index);
			Double curContextBefore = mainSegment.getTimeFrom();
			try {
				// Stops at the first word starting more than 2 seconds before the segment. That
				// word can lie further back, so the result is capped at 2.5 seconds below.
				do {
					Word word = sucIterator.prevWord();
					curContextBefore = word.getTimeFrom();
				} while (curContextBefore >= (mainSegment.getTimeFrom() - 2));
			} catch (Exception e) {
				// Any exception means that we went beyond the beginning of the
				// recording.
				return curContextBefore;
			}
			// For example, a start of 20.0 with the last word read at 17.2 gives max(17.5, 17.2) =
			// 17.5.
			return Math.max(mainSegment.getTimeFrom() - 2.5, curContextBefore);
		}
	}

	/**
	 * The main segment is active and the previous segment is active.
	 */
	private Double getContextBeforeActiveAfterActive(Segment mainSegment,
			SegmentListModel segmentListModel, int index) {
		// Any failure here, such as a missing annotation or the cast, falls through to the word
		// walk below.
		try {
			// Look at the words of the previous segment within 1.5 seconds
			// before the main segment
			//
			List<Word> prevWordList = ((WordListAnnotation) segmentListModel
					.getElementAt(index - 1).getAnnotation(
							SupervisionMode.HYPOTHESIS)).getWordsList();
			// Starts three words from the end and stops before index 0, so get(i - 1) stays in
			// range. Lists with three or fewer words skip the loop.
			for (int i = prevWordList.size() - 3; i > 0; i--) {

				if (prevWordList.get(i).getTimeFrom() < (mainSegment
						.getTimeFrom() - 1.5)) {
					break;
				}

				// If the preceding word ends more than 0.05 secs after this
				// word starts
				// --> take this word's start
				if (prevWordList.get(i - 1).getTimeTo()
						- prevWordList.get(i).getTimeFrom() > 0.05) {
					return prevWordList.get(i).getTimeFrom();
				}

			}
		} catch (Exception e) {
		}

		// Otherwise walk back word by word to 1 second before the segment
		// start, but take at most 1.5 seconds before
		{
			AdjacentWordsIterator sucIterator = new AdjacentWordsIterator(
					segmentListModel, index);
			Double curContextBefore = mainSegment.getTimeFrom();
			try {
				do {
					Word word = sucIterator.prevWord();
					curContextBefore = word.getTimeFrom();
				} while (curContextBefore >= (mainSegment.getTimeFrom() - 1.0));
			} catch (Exception e) {
				// Any exception means that we went beyond the beginning of the
				// recording.
				return curContextBefore;
			}
			// Same walk as for an inactive predecessor, but it aims at 1 second and caps at 1.5
			// seconds.
			return Math.max(mainSegment.getTimeFrom() - 1.5, curContextBefore);
		}
	}

	private Double getContextAfterActive(Segment mainSegment,
			SegmentListModel segmentListModel, int index) {
		AdjacentWordsIterator sucIterator = new AdjacentWordsIterator(
				segmentListModel, index);
		// Starts from the segment end, so with no next word the after-context equals timeTo.
		Double curContextAfter = mainSegment.getTimeTo();
		int numWords = 0;
		try {
			// Reads at most three following words. The -1.5 test compares word starts against the
			// segment start, which following words normally pass, so the count usually ends the
			// loop.
			do {
				Word word = sucIterator.nextWord();
				numWords += 1;
				curContextAfter = word.getTimeFrom();
			} while (numWords < 3
					&& curContextAfter >= (mainSegment.getTimeFrom() - 1.5));
		} catch (Exception e) {
			// Any exception means that we went beyond the end of the
			// recording.
			return curContextAfter;
		}
		// The result is capped at 1.5 seconds after the segment end.
		return Math.min(mainSegment.getTimeTo() + 1.5, curContextAfter);
	}

	/**
	 * Walks HYPOTHESIS word lists across neighbouring segments. Running off either end of the list
	 * model shows up as an exception, which callers catch to mean the edge of the recording.
	 */
	private static class AdjacentWordsIterator {

		private SegmentListModel segmentListModel;
		private int iteratingSegmentIndex; // Index of segment of current word
		private List<Word> iteratingSegmentWordList = null;
		private int iteratingWordIndex;

		private AdjacentWordsIterator(SegmentListModel segmentListModel,
				int curSegmentIndex) {
			this.segmentListModel = segmentListModel;
			this.iteratingSegmentIndex = curSegmentIndex;
			// A null list makes the first prevWord or nextWord call leave the starting segment, so
			// the segment's own words are never returned.
			this.iteratingSegmentWordList = null;
			this.iteratingWordIndex = 0;
		}

		private void jumpBackOneSegment() {
			iteratingSegmentIndex--;
			iteratingSegmentWordList = ((WordListAnnotation) segmentListModel
					.getElementAt(iteratingSegmentIndex).getAnnotation(
							SupervisionMode.HYPOTHESIS)).getWordsList();
			iteratingWordIndex = iteratingSegmentWordList.size(); // don't
																	// subtract
																	// one here,
																	// it is
																	// done in
																	// prevWord()
		}

		private void jumpForwardOneSegment() {
			iteratingSegmentIndex++;
			iteratingSegmentWordList = ((WordListAnnotation) segmentListModel
					.getElementAt(iteratingSegmentIndex).getAnnotation(
							SupervisionMode.HYPOTHESIS)).getWordsList();
			// -1 lets nextWord's increment land on index 0.
			iteratingWordIndex = -1;
		}

		public Word prevWord() throws Exception {
			// An empty word list leaves the index at 0 after the jump, so get(-1) throws. Callers
			// treat that the same as the start of the recording.
			if (iteratingSegmentWordList == null || iteratingWordIndex == 0) {
				jumpBackOneSegment();
			}
			iteratingWordIndex--;

			return iteratingSegmentWordList.get(iteratingWordIndex);
		}

		public Word nextWord() throws Exception {
			if (iteratingSegmentWordList == null
					|| iteratingWordIndex >= iteratingSegmentWordList.size() - 1) {
				jumpForwardOneSegment();
			}
			iteratingWordIndex++;

			return iteratingSegmentWordList.get(iteratingWordIndex);
		}

	}
}
