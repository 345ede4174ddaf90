/*
 * Parses a CTM transcript into segments whose word-list annotations, for the given hypothesis
 * mode, hold one Word per data line. A single pass shares the current segment, its header
 * confidence and the previous line's leading token: a "#" line, or a change of leading token after
 * word lines, opens a new segment, and later word lines attach to it. After the pass, segments
 * without modes are dropped, missing segment confidences become a mean of word confidences,
 * missing bounds come from the first and last word, and the list is sorted by centre time.
 */
package io;

import datamodels.UserProfile;
import datamodels.segment.ConfidenceLevel;
import datamodels.segment.DiscreteConfidenceLevel;
import datamodels.segment.ProbabilisticConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import properties.Defaults;
import properties.IOProperties;

public class CtmImporter extends TranscriptImporter {
	public CtmImporter(UserProfile userProfile) {
		super(userProfile);
	}

	@Override
	public List<Segment> loadSegmentsFromFile(File ctmFile, SupervisionMode hypoMode) throws FileNotFoundException {

		Set<String> segmentIdsHash = new HashSet<String>();
		// Insertion order keeps segments in file order until the final sort. Keys join the second
		// column with the running segment number, so repeated channel names still get distinct
		// keys.
		Map<String, Segment> segmentsMap = new LinkedHashMap<String, Segment>();
		
		// Only digits and dots are accepted, so a negative or exponent-form segconf leaves the
		// segment confidence unset.
		Pattern segConfPattern = Pattern.compile("segconf=([0-9\\.]+)");
		Pattern methodTagPattern = Pattern.compile("method=([^\\s]*)");
		Scanner scanner = new Scanner(new FileInputStream(ctmFile), "UTF-8");
		int segmNumber = 0;
		int wordPos = 0; // position of the next word within the current segment
		// Turns false for the rest of the file once any word confidence falls outside [-0.5, 2];
		// the sixth column is then no longer read as a confidence.
		boolean hasWordConfidences = true;
		String prevLeadingSegId = null;
		// Set when a segment has just been opened, so a header followed by a word line with a new
		// leading token does not open a second, empty segment.
		boolean startedNewSegment = false;
		try {
			Segment curSegment = null;
			ConfidenceLevel segmentConfidence = null;

			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				
				String[] split = line.split("\\s+");
				if(split.length == 0 || line.matches("\\s*"))
					continue;

				// The first nonblank line always opens a segment, because prevLeadingSegId starts
				// null.
				if("#".equals(split[0]) || (!split[0].equals(prevLeadingSegId) && ! startedNewSegment)){
					startedNewSegment = true;
					// Reset so a header without segconf does not inherit the previous segment's
					// value.
					segmentConfidence = null; //default confidence value is UNKNOWN
					Matcher matcher = segConfPattern.matcher(line);
					if(matcher.find()){
						segmentConfidence = new ProbabilisticConfidenceLevel(Float.valueOf(matcher.group(1)));
					}
					
					matcher = methodTagPattern.matcher(line);
					String methodTag = null; //default method tag is null;
					if(matcher.find()){
						methodTag = matcher.group(1);
					}
					
					segmentIdsHash.add(split[1]); // this would be the array of segment channels or filenames
					segmNumber++;
					// Word positions restart at 0 in each segment.
					wordPos = 0;
					try{
						if(split.length > 3){
							//can be import step ellipsis segment, or full segment
							try{
								// The third and fourth columns go to the Segment constructor. If
								// the fourth is not numeric, the retry keeps only the third; if
								// the third is not numeric either, the outer handler below builds
								// a segment with no bounds.
								curSegment = new Segment(Double.valueOf(split[2]), Double.valueOf(split[3]), segmNumber, methodTag);
							} catch (NumberFormatException e) {
								//is import step ellipsis
								curSegment = new Segment(Double.valueOf(split[2]), null, segmNumber, methodTag);
							}
						}else{
							curSegment = new Segment(Double.valueOf(split[2]), null, segmNumber, methodTag);
						}
					}catch(ArrayIndexOutOfBoundsException e){
						//current line only contains the ctm comment, real content starts in a later line
						curSegment = new Segment(null, null, segmNumber, methodTag);
					}catch(NullPointerException e){
						curSegment = new Segment(null, null, segmNumber, methodTag);
					}
					catch(NumberFormatException e){
						// Reached when the third column is not numeric, including a failed retry
						// from the inner handler.
						curSegment = new Segment(null, null, segmNumber, methodTag);
					}
					
					// This marker is written by CtmExporter for non-typing segments when
					// deactivation is requested.
					if(line.matches(".*__INACTIVE_SEGMENT__.*")){
						curSegment.setEditable(false);
					}
					segmentsMap.put(split[1] + segmNumber, curSegment);
				}
					
				// Header lines carry no word, so processing stops here once the segment is opened.
				if(curSegment == null || "#".equals(split[0]))
					continue;

				
				
				// Remembering the leading token lets the next line with a different token start a
				// segment; clearing the flag re-enables that check.
				prevLeadingSegId = split[0];
				startedNewSegment = false;
				
				// Two-column scored-deletion lines carry no word.
				if(split.length == 2 && split[1].equals("__SCORED:DELETION"))
					continue;
				
				// Lines with fewer than five columns have no text column and are skipped without
				// consuming a word position.
				if(split.length < 5) 
					continue;

				Word word = new Word(wordPos++);
				String text;
				if((Boolean) Defaults.instance.getProperty(IOProperties.HIDE_JANUS_PRONUNCIATION_VARIANTS)){
					// Strips a trailing parenthesized variant, so "hello(2)" becomes "hello"; the
					// filler check below still uses the raw column.
					text = split[4].replaceAll("\\(.+\\)$", "");
				}else{
					text = split[4];
				}
				word.setText(text);
				if(hasWordConfidences && split.length >= 6) {
					Double conf = Double.valueOf(split[5]);
					// A value such as 0.87 is kept, while 5.3 marks the column as something other
					// than a confidence. In that case confidences already stored on earlier words
					// are cleared, and the current word gets none.
					if(conf > 2 || conf < -0.5) {
						hasWordConfidences = false;
						for(Segment s :	segmentsMap.values()) {
							if(s.getAnnotation(hypoMode) instanceof WordListAnnotation) {
								for(Word w :	((WordListAnnotation)s.getAnnotation(hypoMode)).getWordsList()) {
									w.setConfidence(null);
								}
							}
						}
					}
					if (hasWordConfidences) word.setConfidence(conf);
				}

				word.setTimeFrom(Double.valueOf(split[2]));
				word.setDuration(Double.valueOf(split[3]));				
				// Each word pushes the segment end to that word's end, so after the last word it
				// equals that word's end; start 3.2 and duration 0.4 give 3.6.
				curSegment.setTimeTo(Double.valueOf(split[2]) + Double.valueOf(split[3]));
				
				word.setImportedWord(true);
				
				// Tokens starting with "$" or "<" count as fillers; all other tokens are lexical
				// words.
				if(split[4].startsWith("$") || split[4].startsWith("<")) {
					word.setWordClass(Word.WordClassEnum.FP);
				} else {
					word.setWordClass(Word.WordClassEnum.LEX);
				}
				
				if(word.getWordClass() == Word.WordClassEnum.FP && (Boolean) Defaults.instance.getProperty(IOProperties.IGNORE_JANUS_FILLERS_DURING_IMPORT)){
					// The filler keeps its timing and position; only its text is blanked.
					word.setText("");
				}
				
				curSegment.addWordToWLAnnotation(hypoMode, word);
				
				//the word has to have a reference to the annotation it belongs to
				word.setSegmentAnnotation(curSegment.getAnnotation(hypoMode));
				
				// Header confidence is applied on every word line, so segments with no word lines
				// never receive it.
				if(segmentConfidence != null){
					curSegment.getAnnotation(hypoMode).setConfidence(segmentConfidence);
				}
				
				
			}
			
			// removing segments that have no recognition
			Set<String> keys = segmentsMap.keySet();
			// Keys are collected first and removed afterwards, because removing from the map while
			// iterating its key set would throw ConcurrentModificationException.
			List<String> keysToRemove = new LinkedList<String>();
			for (String key : keys) {
				if(segmentsMap.get(key).getAvailableSupervisionModes().isEmpty()) {
					keysToRemove.add(key);
				}
			}
			
			for (String key : keysToRemove) {
				segmentsMap.remove(key);
			}

			// compute segment confidenes here... (only if not set yet)
			if(hasWordConfidences) {
			
				for (Segment s : segmentsMap.values()) {
					// Only segments without a header segconf get a computed value.
					if(s.getAvailableSupervisionModes().contains(hypoMode) && s.getAnnotation(hypoMode).getConfidence() == DiscreteConfidenceLevel.UNKNOWN && s.getAnnotation(hypoMode) instanceof WordListAnnotation) {
						List<Word> wordList = ((WordListAnnotation)s.getAnnotation(hypoMode)).getWordsList();
						
						
						if(Defaults.instance.getProperty(IOProperties.SEGMENT_MEAN) == IOProperties.SegmentMeanEnum.GEOMETRIC_MEAN){
							double sConf = 1;
							int counter = 0;
							for (Word w: wordList) {
								if(w.getConfidence() != null) {
									sConf *= w.getConfidence();
									counter++;
								}
							}
							if(counter > 0) {
								// The root uses the size of the whole word list, counting words
								// without confidence. For 0.9 and 0.4 the product is 0.36 and the
								// root is 0.6; the counter only guards against lists with no
								// confidences at all.
								sConf = Math.pow(sConf, 1.0/wordList.size());
								s.getAnnotation(hypoMode).setConfidence(new ProbabilisticConfidenceLevel((float) sConf));
							}
						}else if(Defaults.instance.getProperty(IOProperties.SEGMENT_MEAN) == IOProperties.SegmentMeanEnum.ARITHMETIC_MEAN){
							double sConf = 0;
							int counter = 0;
							for (Word w: wordList) {
								if(w.getConfidence() != null) {
									sConf += w.getConfidence();
									counter++;
								}
							}
							if(counter > 0) {
								// The divisor also counts words without confidence, so 0.9 and 0.4
								// give 1.3 / 2 = 0.65.
								sConf = sConf / wordList.size();
								try{
									s.getAnnotation(hypoMode).setConfidence(new ProbabilisticConfidenceLevel((float) sConf));
								}catch(IllegalArgumentException e){
									//thrown if the mean confidence is out of the allowed range
								}
							}
						}else{
							// Any other setting of the mean property aborts the import.
							throw new UnsupportedOperationException();
						}
					}
				}
			}
			
			//if segments don't have a time interval imported from the transcription file,
			//then set it based on the first word and last word in the segment
			for (Segment s : segmentsMap.values()) {
				// Bounds left null by the header are filled from the first word's start and the
				// last word's end.
				if(s.getAnnotation(hypoMode) instanceof WordListAnnotation) {
					if(s.getTimeFrom() == null){
						try{
							s.setTimeFrom(((WordListAnnotation)s.getAnnotation(hypoMode)).getWordsList().get(0).getTimeFrom());
						}catch(NullPointerException e){
						}
					}
					if(s.getTimeTo() == null){
						try{
							s.setTimeTo(((WordListAnnotation)s.getAnnotation(hypoMode)).getWordsList().get(((WordListAnnotation)s.getAnnotation(hypoMode)).getWordsList().size()-1).getTimeTo());
						}catch(NullPointerException e){
						}											
					}
				}
			}
			
		} finally {
			// Closed in finally so the file is released even when parsing throws.
			scanner.close();
		}
		
		List<Segment> retList = new LinkedList<Segment>();
		
		for(Segment segment : segmentsMap.values()) {
			retList.add(segment);
		}
		
		// Segments are ordered by the midpoint of their bounds, so [2,4] with centre 3 comes
		// before [1,6] with centre 3.5. A segment with a missing bound compares equal to any
		// other. The sort is stable, so equal segments keep file order.
		Collections.sort(retList, new Comparator<Segment>(){

			@Override
			public int compare(Segment seg1, Segment seg2) {
				try{
					Double seg1Center = (seg1.getTimeFrom() + seg1.getTimeTo()) /2;
					Double seg2Center = (seg2.getTimeFrom() + seg2.getTimeTo()) /2;				
					return seg1Center.compareTo(seg2Center);
				}catch(NullPointerException e){
					return 0;
				}
			}		
			
		});
		return retList;
	}

}
