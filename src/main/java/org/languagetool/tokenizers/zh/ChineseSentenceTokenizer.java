/*
 * Splits text into sentences with the ictclas4j segmenter, then removes the start and end marker
 * strings from each sentence's content and returns the sentences in segmenter order. A sentence
 * without markers is returned unchanged.
 */
package org.languagetool.tokenizers.zh;

import java.util.ArrayList;
import java.util.List;

import org.ictclas4j.bean.Sentence;
import org.ictclas4j.segment.SentenceSeg;
import org.languagetool.tokenizers.SentenceTokenizer;

public class ChineseSentenceTokenizer extends SentenceTokenizer {

	@Override
	public List<String> tokenize(String text) {
		SentenceSeg ss = new SentenceSeg(text);
		ArrayList<Sentence> sens = ss.getSens();
		ArrayList<String> list = new ArrayList<String>();
		for(Sentence sen: sens) {
			String str = sen.getContent();
			// strip the sentence start and end markers added by the segmenter
			if(str.contains("\u59cb##\u59cb")) {
				str = str.substring("\u59cb##\u59cb".length());
			}
			if(str.contains("\u672b##\u672b")) {
				// Both marker strings are the same length, so the start marker's length also cuts
				// exactly one end marker off the tail.
				str = str.substring(0, str.length()-"\u59cb##\u59cb".length());
			}
			list.add(str);
		}
		return list;
	}

}
