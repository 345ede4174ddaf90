/*
 * Selects the audio of the segment that contains a word, with the same 0.01-second lower start
 * bound, and keeps the word itself.
 */
package selection;

import datamodels.segment.Word;

/**
 * An {@link WordSegmentSelection} for audio instead of annotation.
 *
 */
public class WordSegmentAudioSelection extends SegmentAudioSelection {

	protected final Word word;
	
	public WordSegmentAudioSelection(Word word) {
		super(word.getSegmentAnnotation().getSegment());
		this.word = word;
	}
	
	public Word getWord() {
		return this.word;
	}
	
	@Override
	public String toString() {
		// Prints the word, not the segment number.
		return this.word.toString();
	}
	
}
