/*
 * Holds a project's segments in two lists that share the same Segment objects: the complete list,
 * which pack writes out, and a displayed subset. Every load, whether from a YAML segment list or
 * an embedded JSON array, ends in readAndConfigureSegmentList, which rebuilds and renumbers both
 * lists. Edits are stamped on this resource and on the owning project together.
 */
package datamodels;

import datamodels.segment.Segment;

import io.yaml.YamlFormatException;
import io.yaml.YamlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import beldato.StringParser;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A resource that manages segments of content, stored as YAML format
 *
 */
public class SegmentsResource extends AbstractResource{
    
    /**
     * Segments numbered 1..n in center-time order, saved in full, including hidden or overlapping
     * ones.
     */
    private List<Segment> completeSegmentList;
    /**
     * Visible segments minus overlaps, numbered 1..m by display number.
     */
    private List<Segment> displayedSegmentsList;
    
    private Project project;
    
    private static final JSONParser parser = new JSONParser();

	/**
	 * Generated
	 */
	private static final long serialVersionUID = 1L;
    
	public SegmentsResource(Project project) {
		//Resources are initially empty
		readAndConfigureSegmentList(new ArrayList<Segment>());
		this.project = project;
	}
    
    /**
     * The caller's list is kept as is only when no segment in it has both times (or it is empty);
     * otherwise untimed segments are dropped into a new list. If sorting meets a segment without
     * times, the exception is swallowed and numbering proceeds on the list as it stands.
     */
    public void readAndConfigureSegmentList(List<Segment> segmentsList){
        completeSegmentList = segmentsList;
        List<Segment> cleanedCompleteSegmentList = dropSegmentsWithoutTimestamp(completeSegmentList);
        if (cleanedCompleteSegmentList.size() > 0) completeSegmentList = cleanedCompleteSegmentList;
        
        try {
            sortSegmentsByCenterTime(completeSegmentList);
        } catch (FieldsNotAvailableException e) {
            // have not been sorted
        }
        
        displayedSegmentsList = new ArrayList<Segment>();
        for (int i = 0; i < completeSegmentList.size(); i++){
            completeSegmentList.get(i).setSegmentNumber(i+1);
            if (completeSegmentList.get(i).isVisible()){
                displayedSegmentsList.add(completeSegmentList.get(i));
            }
        }
        
        removeOverlappingOrderedSegments(displayedSegmentsList);
        
        setDisplayNumbers(displayedSegmentsList);
    }
    
    public List<Segment> getDisplayedSegmentsList(){
        return displayedSegmentsList;
    }

    public List<Segment> getCompleteSegmentsList(){
        return completeSegmentList;
    }
    
    public Project getProject() {
        return project;
    }
    
    /**
     * Orders by midpoint, e.g. a segment from 2 to 6 has center 4; the sort is stable, so equal
     * centers keep their input order. Any compared segment missing a time makes the comparator
     * throw.
     */
    private static void sortSegmentsByCenterTime(List<Segment> segmentsList){
        Comparator<Segment> comparator = new Comparator<Segment>() {
            
            @Override
            public int compare(Segment o1, Segment o2) {
                if (o1.getTimeFrom() != null && o1.getTimeTo() != null 
                        && o2.getTimeFrom() != null && o2.getTimeTo() != null){
                    double o1center = o1.getTimeFrom() + (o1.getTimeTo()-o1.getTimeFrom())/2;
                    double o2center = o2.getTimeFrom() + (o2.getTimeTo()-o2.getTimeFrom())/2;
                    if (o1center == o2center) return 0;
                    else if(o1center < o2center) return -1;
                    else return 1;
                } else {
                    throw new FieldsNotAvailableException("time information");
                }
            }
        };
        
        Collections.sort(segmentsList, comparator);
    }
    
    /**
     * Expects time-ordered input and only removes the earlier segment of a pair, without
     * advancing, so the following segment is then compared with its new neighbour. Example: 0–4
     * then 2–6 gives (4-2)/4 = 0.5 and the first is removed; 0–4 then 3–8 gives 0.25 and both
     * stay.
     */
    private static void removeOverlappingOrderedSegments(List<Segment> segmentsList){
        int i = 0;
        while (i < segmentsList.size() - 1){
            Segment curSegment = segmentsList.get(i);
            if (curSegment.getTimeTo() == null || curSegment.getTimeFrom() == null){
                i++; // untimed segments (kept only when no segment has times) cannot overlap
                continue;
            }
            Segment nextSegment = segmentsList.get(i+1);
            if (nextSegment.getTimeTo() == null || nextSegment.getTimeFrom() == null){
                i++;
                continue;
            }
            // For a zero-length current segment this divides by zero: a next segment starting
            // earlier gives infinity and removal, one starting at or after it gives NaN or
            // negative infinity and keeps it.
            double overlap = (curSegment.getTimeTo() - nextSegment.getTimeFrom()) / (curSegment.getTimeTo() - curSegment.getTimeFrom());
            if (overlap >= 0.5){
                segmentsList.remove(i);
            } else {
                i++;
            }
        }
    }
    
    private static List<Segment> dropSegmentsWithoutTimestamp(List<Segment> segmentsList){
        List<Segment> newSegmentsList = new ArrayList<Segment>();
        for (Segment segment : segmentsList){
            if (segment.getTimeFrom() != null && segment.getTimeTo() != null) {
                newSegmentsList.add(segment);
            }
        }
        return newSegmentsList;
    }
    
    private static void setDisplayNumbers(List<Segment> segmentsList){
        for (int i = 0; i < segmentsList.size(); i++){
            segmentsList.get(i).setDisplayNumber(i+1);
        }
    }
    
    /**
     * Saves the complete list, not the displayed one, and tags the map as annotation, the type the
     * project loader hands to this resource.
     */
    @Override
    public Object pack(){
    	Map<String, Object> map = (Map<String, Object>) super.pack();
    	
    	map.put("segments", YamlUtils.serializeList(completeSegmentList));
    	map.put("resourceType", "annotation");

    	return map;
    }
    
    /**
     * Load segments from YAML
     * @param map
     */
    public void loadSegmentsFromYaml(Map<String, Object> map){
    	// A non-empty segmentDataJson string wins over the segments list. A JSON value that is not
    	// an array, an entry that is not a map, or a JSON syntax error ends as
    	// YamlFormatException; if neither key is present the loop meets null and a
    	// NullPointerException escapes.
    	try{
    		List<Segment> segments = new LinkedList<Segment>();
    		List<Object> yamlSegments;
    		
    		// check if we have segment data internally stored in json
    		if (map.containsKey("segmentDataJson") && map.get("segmentDataJson") != null && !map.get("segmentDataJson").equals("")){
    		    JSONArray jObj= (JSONArray) parser.parse(map.get("segmentDataJson").toString());
    		    yamlSegments = jObj;
    		} else{
    		    yamlSegments = (List<Object>) map.get("segments");
    		}
    		
	    	for (Object yamlSegment : yamlSegments){
	    		Segment segment = new Segment((Map<String,Object>) yamlSegment);
	    		segments.add(segment);
	    	}
    	readAndConfigureSegmentList(segments);
    	} catch (ClassCastException e){
    		throw new YamlFormatException();
    	} catch (ParseException e) {
    	    throw new YamlFormatException();
        }
    }
    
    /**
     * Updates the datetime when this resource was last edited to *now*.
     */
    public void updateDateTimeLastEdited(){
    	// The project's last-edited stamp is set too, so the project-level time moves with this
    	// resource.
    	this.setDateTimeLastEdited(StringParser.getDateStringOrEmptyString(new Date()));
    	project.setCurrentTimestampAsLastEdited();
    }
    
}
