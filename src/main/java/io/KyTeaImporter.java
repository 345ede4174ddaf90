/*
 * Builds a word-segmentation project from a text file of KyTea-segmented queries, one per numbered
 * line. importProject creates the project, gives it the default file name, turns each query into a
 * segment through loadKyteaFile, and then marks the project as word segmentation with audio
 * properties hidden. loadKyteaFile reads the query strings through loadQueriesFromKyteaFile. It
 * can also read a second file the same way for reference annotations and pairs the two files by
 * position.
 */
package io;

import datamodels.ContentTypes;
import datamodels.MetaProject;
import datamodels.Project;
import datamodels.UserProfile;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.WordSegmentationAnnotation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.json.simple.parser.ParseException;

import properties.IOProperties;
import properties.PropertiesCollection;

public class KyTeaImporter
{
	protected final UserProfile userProfile;
	
	/**
	 * Mode given to each new annotation and set as every segment's active mode. importProject
	 * passes it to loadKyteaFile, so changing it before an import changes both.
	 */
	public SupervisionMode defaultSupervisionMode = 
			SupervisionMode.UNSEGMENTED;
	
	
    public KyTeaImporter(UserProfile userProfile) {
    	this.userProfile = userProfile;
    }
    
    public Project importProject(
    		final File annotFile,
    		final File refFile) 
    				throws IOException, ParserConfigurationException, TransformerException, ParseException 
    {
    	Project project = new Project(userProfile);
    			
    	project.initializeDateAddedIfNecessary();
        
        // A rejected property change is only printed, and the import goes on with whatever file
        // name the project already had.
        try {
			project.setProperty(IOProperties.PROJECT_FILENAME, 
					IOProperties.PROJECT_FILENAME.getDefaultPropertyValue());
		} catch (PropertiesCollection.IllegalModificationException e) {
			e.printStackTrace();
		};
		
		List<Segment> segmentsList = loadKyteaFile(annotFile, defaultSupervisionMode, refFile);
		
		project.getSegmentsResource().readAndConfigureSegmentList(segmentsList);

		project.setAttribute(MetaProject.ProjectAttributes.PROJECT_TYPE, 
				ContentTypes.WORD_SEGMENTATION.idString);
		project.setAudioRelatedPropertiesEnabled(false); // recording time etc. should not be shown
		project.setProjectTypeAndProperties(ContentTypes.WORD_SEGMENTATION);
    	
    	return project;
    }
    
    /**
     * Loads a set of KyTea-segmented queries from a file. To also read annotations from this file, 
     * use {@link #loadKyteaFile(File, SupervisionMode, File)}.
     */
    public static List<String> loadQueriesFromKyteaFile(
    		final File wordSegmentationFile) throws FileNotFoundException, IOException, ParseException
    {
    	List<String> queries = new LinkedList<>();
    	BufferedReader reader = new BufferedReader(
    			new InputStreamReader(new FileInputStream(wordSegmentationFile), "UTF-8"));
    	
    	// Takes the text after the first run of digits that is followed by a colon and optional
    	// whitespace, so for "12:  a b" group 2 is "a b". Lines with no such match are skipped, so
    	// a query is identified by its list index, not by the number written in the line.
    	Pattern pattern = Pattern.compile("([0-9]+):[\\s]*(.*)");
    	
    	String line = reader.readLine();
    	while (line != null)
    	{
    		Matcher m = pattern.matcher(line);
    		if (m.find())
    		{
    			String escapedKyteaQuery = m.group(2);
    			queries.add(escapedKyteaQuery);
    		}
    		line = reader.readLine();
    	}
    	
    	reader.close();
    	return queries;
    }
    
    /**
     * Creates a segment for each query and its annotation. If a reference segmentation is 
     * provided, the reference annotations are added to the segments as well. 
     */
    public static List<Segment> loadKyteaFile(
    		final File wordSegmentationFile,
    		final SupervisionMode defaultSupervisionMode,
    		final File refFile) 
    				throws FileNotFoundException, IOException, ParseException
    {
    	List<Segment> segments = new LinkedList<>();
    	
    	List<String> queries = loadQueriesFromKyteaFile(wordSegmentationFile);
    	List<String> refQueries = null;
    	// The reference file is paired with the annotation file by index, so it needs at least as
    	// many matching lines; refQueries.get(i) below throws otherwise.
    	if (refFile != null)
    	{
    		refQueries = loadQueriesFromKyteaFile(refFile);
    	}
    	
    	// Segment IDs start at 0 and run in file order.
    	int runningId = 0;
    	for (int i = 0; i < queries.size(); i++)
    	{
			String escapedKyteaQuery = queries.get(i);
			
			Segment seg = new Segment(runningId++, null /*no audio*/);
		
			WordSegmentationAnnotation annotation = new WordSegmentationAnnotation(
					escapedKyteaQuery, seg, defaultSupervisionMode);
			
			WordSegmentationAnnotation refAnnotation = null;
			if (refQueries != null)
			{
				refAnnotation = new WordSegmentationAnnotation(
						refQueries.get(i), seg, SupervisionMode.REFERENCE_SEGMENTATION);
			}
			
			// if anything is specified as determiner, the query is treated as supervised
			String mode = "skip";
			// A segment gets the hint "supervise" and is editable when any character has a
			// determiner other than NO_QUERY. Otherwise it keeps the hint "skip" and is read-only.
			for (WordSegmentationAnnotation.WordSegmentationCharacter c : annotation.getSegmentationCharacters())
			{
				if (c.isDeterminer() && 
						c.getDeterminer() != WordSegmentationAnnotation.WordSegmentDeterminer.NO_QUERY)
				{
					mode = "supervise";
					break;
				}
			}
			seg.setUserHint(mode);
			seg.setEditable(mode.equals("supervise"));
			seg.putAnnotationForMode(annotation);
			if (refAnnotation != null)
			{
				seg.putAnnotationForMode(refAnnotation);
			}
			seg.setActiveSupervisionMode(defaultSupervisionMode);
			segments.add(seg);
    	}
    	return segments;
    }
}
