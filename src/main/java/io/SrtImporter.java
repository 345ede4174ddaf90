package io;

import datamodels.UserProfile;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import properties.Defaults;
import properties.IOProperties;

public class SrtImporter extends TranscriptImporter {

	public SrtImporter(UserProfile userProfile) {
		super(userProfile);
	}

	/**
     * Read in and parse the text file
     * 
     */
    @Override
    protected List<Segment> loadSegmentsFromFile(final File transcriptFile, SupervisionMode hypoMode) throws FileNotFoundException {
    	String nl = "\\\n"; //line separator (escaped newline)
        String sp = "[ \\t]*"; //optional space: normally 0 or 1 space or tab; nothing else is allowed
        
        Map<String, Segment> segmentsMap = new LinkedHashMap<>(); //segments accessed by id string

    	String lineP = "(?s)"; // flag for dot matches all (including newlines)
        // the caption index is a number that goes up one by one
        String captionIndexP = "(\\d+)";
        // The start hour allows one or two digits, but the end hour needs exactly two, so
        // "1:00:00,000 --> 1:00:01,000" does not match.
        String startTimeP = "(\\d{1,2}):(\\d\\d):(\\d\\d),(\\d\\d\\d)";
        String endTimeP = "(\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d)";
        // Reluctant optional group for a speaker tag after the end time; it is group 10, and the
        // caption text is group 11.
        String speakerTagP = "(X1:\\d.*?)??";
        String lineTextP = "(.*?)";
        // The DOTALL flag lets caption text span several lines. It ends at the first blank line
        // (one is added after the file's end below).
        Pattern pattern = Pattern.compile(
                lineP+captionIndexP+sp+nl +
                startTimeP+sp+"-->"+sp+endTimeP+sp+speakerTagP+nl+
                lineTextP+nl+nl);

        Scanner scanner = new Scanner(new FileInputStream(transcriptFile), "UTF-8");
        StringBuilder sb = new StringBuilder();
        try {
        	// get the text into a string variable
        	while (scanner.hasNextLine()) {
        		// Lines are joined with "\n" whatever the file used, so the pattern's newline
        		// matches on every platform.
        		sb.append(scanner.nextLine()+"\n");
        	}
        	// one more newline, so that a last cue without its closing blank line still matches
        	String contents = sb.toString() + "\n";

        	// search for the regex in the file text
        	Matcher matcher = pattern.matcher(contents);
        	// Segments are numbered by match order, not by the file's caption index, so gaps or
        	// repeats in the index are ignored.
        	int segNumber = 0;
        	while (matcher.find()) {
        		double startH = Double.valueOf(matcher.group(2));
        		double startMin = Double.valueOf(matcher.group(3));
        		double startSec = Double.valueOf(matcher.group(4));
        		double startMilli = Double.valueOf(matcher.group(5));
        		
        		double endH = Double.valueOf(matcher.group(6));
        		double endMin = Double.valueOf(matcher.group(7));
        		double endSec = Double.valueOf(matcher.group(8));
        		double endMilli = Double.valueOf(matcher.group(9));
        		
        		String text = matcher.group(11);
        		
        		// make a segment for each...
        		Segment curSegment = new Segment(Double.valueOf(startH*3600 + startMin*60 + startSec + startMilli*0.001), 
        										  Double.valueOf(endH*3600 + endMin*60 + endSec + endMilli*0.001), 
        										  segNumber, null);
        		segmentsMap.put(String.valueOf(segNumber), curSegment);
        		int wordPos = 0;
        		// Splitting on single whitespace chars keeps empty strings between double spaces;
        		// they still become words.
        		for (String wStr: text.split("\\s")) {
        			// then a word for each word in that segment
        			Word word = new Word(wordPos++);
        			word.setText(wStr);
        			word.setImportedWord(true);
        			if (word.getText().startsWith("$") || word.getText().startsWith("<")) {
        				// starts with $ or <, so set to wordclass FP
        				word.setWordClass(Word.WordClassEnum.FP);
        			} else {
        				// otherwise just default to lexical
        				word.setWordClass(Word.WordClassEnum.LEX);
        			}

        			// Filler words starting with "$" or "<" are dropped only when the import
        			// property says to ignore them. Word positions still count them, so gaps can
        			// appear.
        			if(word.getWordClass() != Word.WordClassEnum.FP || !(Boolean) Defaults.instance.getProperty(IOProperties.IGNORE_JANUS_FILLERS_DURING_IMPORT)) {
        				curSegment.addWordToWLAnnotation(hypoMode, word);
        			}
        		}
        		segNumber++;
        	}
        } finally {
        	scanner.close();
        }
        // Make a list of segments
        List<Segment> retList = new LinkedList<>();
        // The LinkedHashMap keeps insertion order, so the list follows file order.
        for(Segment segment : segmentsMap.values()) {
        	retList.add(segment);
        }
        return retList;
    }
}
