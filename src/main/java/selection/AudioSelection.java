/*
 * Holds one selected stretch of speech audio as the audio plus a start and an end time, fixed once
 * constructed and read through getters that subclasses may override.
 */
package selection;

import datamodels.SpeechAudio;

/**
 * Similar to {@link SegmentSelection}, but for a selected section of an audio file.
 *
 *
 */
public class AudioSelection extends Selection {

	protected final SpeechAudio speechAudio;
	protected final Double timeTo;
	protected final Double timeFrom;

	/**
	 * Arguments come as from, then to.
	 */
	public AudioSelection(SpeechAudio lectureAudio, Double timeFrom, Double timeTo) {
		this.speechAudio = lectureAudio;
		this.timeTo = timeTo;
		this.timeFrom = timeFrom;
	}

	public SpeechAudio getSpeechAudio() {
		return this.speechAudio;
	}

	public Double getTimeTo() {
		return this.timeTo;
	}

	public Double getTimeFrom() {
		return this.timeFrom;
	}

	@Override
	public String toString() {
		// Only the audio file is printed, so two ranges of the same file print alike.
		return new StringBuilder("AudioSelection(").append(this.speechAudio.getAudioFile().toString()).append(")").toString();
	}

}
