/*
 * Builds a placeholder segmentation for audio that has no transcript, cutting the clip into equal
 * slices of about four seconds, each with an empty word-list annotation for the requested mode.
 * loadSegmentsFromFile opens the audio only to read its length, closes the player, and hands that
 * length to initializeSegments. An unsupported audio format is reported by printing the stack
 * trace and yields null; other I/O errors propagate to the caller.
 */
package io;

import audio.AudioPlayer;

import datamodels.UserProfile;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.WordListAnnotation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioWithoutTranscriptImporter extends TranscriptImporter {
	
	public AudioWithoutTranscriptImporter(UserProfile userProfile) {
		super(userProfile);
	}

	public List<Segment> initializeSegments(double audioLengthSeconds, SupervisionMode hypoMode) throws FileNotFoundException {

		// The slice count is truncated, so slices come out slightly longer than this goal; for 10
		// seconds, numSegments is 2 and each slice lasts 5 seconds, covering [0,5] and [5,10].
		double goalSegmentDuration = 4;
		int numSegments = (int) (audioLengthSeconds / goalSegmentDuration);
		List<Segment> segments = new ArrayList<Segment>(numSegments);
		double actualSegmentDuration = audioLengthSeconds / numSegments;
		// Audio shorter than the goal gives numSegments 0, so the loop never runs and an empty
		// list is returned.
		for (int i=0; i<numSegments; i++){
			Segment segment = new Segment(i*actualSegmentDuration, (i+1)*actualSegmentDuration, i, "");
			// Each segment starts with empty text under hypoMode, giving later editing a word-list
			// annotation to fill.
			segment.putAnnotationForMode(new WordListAnnotation("",segment, hypoMode));
			segments.add(segment);
		}
		return segments;

	}
	
	@Override
	protected List<Segment> loadSegmentsFromFile(File wavFile, SupervisionMode hypoMode) throws IOException {
		// The replacement is anchored to the end of the path, so only the trailing extension
		// changes, for example a.ogg becomes a.wav.
		if(wavFile.getName().endsWith(".ogg")){
			//try to open the matching wav instead
			wavFile = new File(wavFile.getPath().replaceAll("\\.ogg$", ".wav"));
		}
		AudioPlayer player = new AudioPlayer();
		try{		
			player.open(wavFile);
			double duration = player.getDurationSeconds();
			player.close();
			
			return initializeSegments(duration, hypoMode);
		}catch(UnsupportedAudioFileException e){
			e.printStackTrace();
		}
		// Reached only when the format is unsupported; callers must handle a null result.
		return null;
	}
}
