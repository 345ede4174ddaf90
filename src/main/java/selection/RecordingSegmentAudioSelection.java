package selection;

import datamodels.SpeechAudio;
import datamodels.segment.Recording;

/**
 * Internal use.
 *
 * When the user performs a recording, we want to replace the
 * standard audio with the recording. For that we create an 
 * {@link Selection} subclass, that acts exactly like 
 * {@link SegmentAudioSelection} but changes the audio it plays.
 *
 */
public class RecordingSegmentAudioSelection extends SegmentAudioSelection {

	protected final Recording recording;
	
	/**
	 * The segment times passed to the superclass are replaced by the overrides below.
	 */
	public RecordingSegmentAudioSelection(Recording recording) {
		super(recording.getSegment());
		this.recording = recording;
	}
	
	public Recording getRecording() {
		return this.recording;
	}
	
	@Override
	public String toString() {
		return this.recording.toString();
	}
		
	@Override
	public SpeechAudio getSpeechAudio() {
		// A new SpeechAudio is built on every call, so callers get a fresh object each time.
		return new SpeechAudio(this.recording.getFile());
	}

	@Override
	public Double getTimeFrom() {
		return 0d;
	}

	@Override
	public Double getTimeTo() {
		// The negative end time is a sentinel from 0 to -1; it is not a real position, and
		// consumers must treat it specially.
		return -1d;
	}
	
}
