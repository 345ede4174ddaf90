package io;

import datamodels.UserProfile;
import datamodels.segment.ProbabilisticConfidenceLevel;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class MlfImporter extends TranscriptImporter {

	public MlfImporter(UserProfile userProfile) {
		super(userProfile);
	}
	
	@Override
	protected List<Segment> loadSegmentsFromFile(final File ctmFile, 
			SupervisionMode hypoMode) throws IOException {
		Scanner scanner = new Scanner(new FileInputStream(ctmFile), "UTF-8");
		
		List<Segment> segments = new ArrayList<Segment>();
		
		Segment curSegment = null;
		int wordPos = 0;
		
		List<Double> curSegConfidences = new LinkedList<Double>();
		
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			String[] split = line.split("\\s+");
			// Lines with fewer than three columns, or with non-numeric times, are skipped
			// silently.
			if (split.length<3)
			{
				continue;
			}
			
			// 3 columns: timefrom, timeto, text
			double fromSec;
			double toSec;
			try
			{	// times are in htk, i.e. 100ns format -> 1e7 for seconds
				fromSec = Double.valueOf(split[0])/1e7;
				toSec = Double.valueOf(split[1])/1e7;
			}
			catch (NumberFormatException e)
			{
				continue;
			}
			String text = split[2];
			Double confidence = null;
			
			// start a new segment if there is none yet, otherwise add to the current one by default
			boolean newSegment = curSegment == null;
			if (split.length > 3)
			{
				try
				{
					// 4th column if not first is for confidence
					confidence = Double.valueOf(split[3]);
					newSegment = newSegment || split.length > 4;
				}
				catch (NumberFormatException e)
				{
					// in case there are more columns with integers (sot format)
					newSegment = true;
				}
			}
				
				// begin new segment
				if (newSegment)
				{
					curSegment = new Segment(fromSec, toSec, 
							segments.size()+1 /*1-based ID instead of 0-based*/,
							null);
					curSegment.setEditable(!line.contains("__INACTIVE_SEGMENT__"));
					segments.add(curSegment);
					wordPos = 0;
					curSegConfidences = new LinkedList<Double>();
				}
				
				Word word = new Word(wordPos);
				word.setTimeFrom(fromSec);
				word.setDuration(toSec-fromSec);
				word.setConfidence(confidence);
				curSegConfidences.add(confidence);
				word.setText(text);
				
				// Segment confidence is the mean of its word confidences; if any word has none,
				// the segment confidence is left as it is. For example, 0.8 and 0.6 give 0.7.
				Double avgConf = 0.;
				for (Double wConf : curSegConfidences)
				{
					if (wConf == null)
					{
						avgConf = null;
						break;
					}
					avgConf += wConf;
				}
				
				curSegment.setTimeTo(toSec);
				curSegment.addWordToWLAnnotation(hypoMode, word);
				if (avgConf != null)
				{
					avgConf = avgConf/curSegConfidences.size();
					curSegment.getAnnotation(hypoMode).setConfidence(new ProbabilisticConfidenceLevel(avgConf.floatValue()));
				}
				wordPos++;
		}
		scanner.close();
		return segments;
	}
}
