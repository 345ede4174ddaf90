/*
 * Ties an audio time range to a segment, which getAssociatedSegmentOrNull then returns;
 * constructors differ in whether the audio and range come from the segment or from arguments.
 */
package selection;

import datamodels.SpeechAudio;
import datamodels.segment.Segment;

/**
 * The {@link SegmentSelection}'s equivalent for audio.
 *
 *
 */
public class SegmentAudioSelection extends AudioSelection {

	protected final Segment segment;

	public SegmentAudioSelection(Segment segment) {
		// Audio comes from the segment's project, and the start is raised to at least 0.01
		// seconds, so a segment starting at 0 begins at 0.01.
		super(segment.getSegmentsResource().getProject().getAudioResource().getSpeechAudio(), Math.max(0.01, segment.getTimeFrom()), segment.getTimeTo());
		this.segment = segment;
	}

	/**
	 * The range is taken as given, without that lower bound.
	 */
	protected SegmentAudioSelection(Segment segment, Double timeFrom, Double timeTo) {
		super(segment.getSegmentsResource().getProject().getAudioResource().getSpeechAudio(), timeFrom, timeTo);
		this.segment = segment;
	}

	protected SegmentAudioSelection(SpeechAudio speechAudio, Segment segment, Double timeFrom, Double timeTo) {
		super(speechAudio, timeFrom, timeTo);
		this.segment = segment;
	}

	public Segment getSegment() {
		return this.segment;
	}

	@Override
	public String toString() {
		// Prints like SegmentSelection, so the two look the same in toString.
		return new StringBuilder("SegmentSelection(").append(this.segment.getSegmentNumber()).append(")").toString();
	}

	@Override
	public Segment getAssociatedSegmentOrNull() {
		return segment;
	}


}
