package selection;

import datamodels.SpeechAudio;

/**
 * When the user presses "Play Audio", we show the entire audio.
 *
 * Technically, this could be done by creating an {@link AudioSelection} that starts from zero and goes down to the end.
 * For consistency and type-safety and understandability we have this separate class.
 *
 *
 */
public class SpeechAudioSelection extends AudioSelection {

	protected final SpeechAudio speech;

	public SpeechAudioSelection(SpeechAudio speech) {
		// Covers 0 to the full duration, read once at construction.
		super(speech, 0d, speech.getDuration());
		this.speech = speech;
	}

	public SpeechAudio getSpeech() {
		return this.speech;
	}

	@Override
	public String toString() {
		return new StringBuilder("SpeechAudioSelection(").append(this.speech.toString()).append(")").toString();
	}

}
