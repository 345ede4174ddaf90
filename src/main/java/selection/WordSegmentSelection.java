/*
 * Selects the segment that holds a word's annotation and keeps the word; toString prints the word.
 */
package selection;

import datamodels.segment.Word;

public class WordSegmentSelection extends SegmentSelection {

	protected final Word word;
	
	public WordSegmentSelection(Word word) {
		super(word.getSegmentAnnotation().getSegment());
		this.word = word;
	}
	
	public Word getWord() {
		return this.word;
	}
	
	@Override
	public String toString() {
		return this.word.toString();
	}
	
}
