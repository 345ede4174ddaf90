/*
 * Selects a segment's audio, but the given context bounds, not the segment's own times, become the
 * selected range.
 */
package selection;

import datamodels.SpeechAudio;
import datamodels.segment.Segment;

public class SegmentAudioContextSelection extends SegmentAudioSelection {

	public SegmentAudioContextSelection(Segment mainSegment, Double contextFromSec,
			Double contextToSec) {
		super(mainSegment, contextFromSec, contextToSec);
	}

	/**
	 * Uses the supplied audio instead of the project's speech audio.
	 */
	public SegmentAudioContextSelection(SpeechAudio speechAudio, Segment mainSegment, Double contextFromSec,
			Double contextToSec) {
		super(speechAudio, mainSegment, contextFromSec, contextToSec);
	}

}
