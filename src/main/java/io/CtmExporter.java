/*
 * Serializes segments into CTM-style text, throwing IllegalArgumentException as soon as a
 * segment's active annotation is not a word list, so no partial text is returned. Each segment
 * yields a "#" header line with a 1-based number, start time, duration and optional segconf, mode
 * and method fields, followed by one tab-separated line per word. CtmImporter reads these same
 * fields back.
 */
package io;

import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SegmentAnnotation;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import java.text.DecimalFormat;
import java.util.List;

public class CtmExporter {
	
	/**
	 * Prints at most two decimals and drops trailing zeros, so 2.0 prints as "2", 1.50 as "1.5"
	 * and 3.14159 as "3.14".
	 */
	private static DecimalFormat twoDForm = new DecimalFormat("#.##");	

	public static String segmentsToCtm(
			String talkIdentifier,
			List<Segment> segments,
			boolean deactivateNonTypingSegments) {
		StringBuilder sb = new StringBuilder();
		int segNo = 1;
		for(Segment segment : segments){
			SegmentAnnotation annotation = segment.getActiveAnnotation();
			
			if(!(annotation instanceof WordListAnnotation)){
				throw new IllegalArgumentException(".ctm export only supported if all segments have word list annotations activated");
			}
			
			WordListAnnotation wlAnnotation = (WordListAnnotation) annotation;
			
			// By default the header carries the mode identifier. With deactivation on, typing
			// segments carry no mode and all others carry the __INACTIVE_SEGMENT__ marker, which
			// CtmImporter turns into a non-editable segment.
			String modeString = annotation.getMode().getIdentifier() + " ";
			if(deactivateNonTypingSegments){
				modeString = "";
				if(annotation.getMode() != SupervisionMode.TYPING){
					modeString = "__INACTIVE_SEGMENT__ ";
				}
			}
			
			String tagString = "";
			if((segment.getTag() != null) && (segment.getTag().length()>0)){
				tagString = "method=" + segment.getTag() + " ";
			}
			
			double segmentTimeFrom;
			double segmentDuration;
			// Without stored bounds, the span runs from the first word's start to the last word's
			// end, so words from 1.2 to 3.7 give start 1.2 and duration 2.5. This path needs at
			// least one word, because get(0) fails on an empty list.
			if((segment.getTimeFrom() == null) || (segment.getTimeTo() == null)){
				segmentTimeFrom = wlAnnotation.getWordsList().get(0).getTimeFrom();
				segmentDuration = wlAnnotation.getWordsList().get(wlAnnotation.getWordsList().size()-1).getTimeTo() - segmentTimeFrom;
			}else{
				segmentTimeFrom = segment.getTimeFrom();
				segmentDuration = segment.getTimeTo() - segment.getTimeFrom();
			}
			
			String segConfString = "";
			// An unknown confidence is omitted rather than written, so on import such a segment
			// has no segconf value and may get a computed mean instead.
			if(annotation.getConfidence() != DiscreteConfidenceLevel.UNKNOWN){
				segConfString = "segconf=" + annotation.getConfidence().getReadibleStringRepresentation() + " ";
				
			}
			
			sb.append("# segmented-" + segNo + " " 
						+ twoDForm.format(segmentTimeFrom) + " " 
						+ twoDForm.format(segmentDuration) + " " 
						+ segConfString 
						+ modeString 
						+ tagString
						+ annotation.getReadableStringRepresentation() + "\n");
			
					
			for(Word word : wlAnnotation.getWordsList()) {
				// The first two columns are fixed. The importer reads columns three to six as word
				// start, duration, text and confidence.
				sb.append("segmented\t1\t");
				sb.append(twoDForm.format(word.getTimeFrom()));
				sb.append("\t");
				sb.append(twoDForm.format(word.getDuration()));
				sb.append("\t");
				sb.append(word.getText());
				sb.append("\t");
				sb.append(twoDForm.format(word.getConfidence()));
				sb.append("\n");
			}
			segNo++;
		}
		return sb.toString();
	}

}
