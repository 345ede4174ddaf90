/*
 * Holds a project's free-form supplementary text and converts it to and from the project
 * descriptor. pack stores the whole text as the REFERENCE annotation of one segment starting at 0
 * and tags the map with resourceType "supplementary". loadFromYaml rebuilds the text by joining
 * the first annotation's readableString of each listed segment, so a packed resource reads back as
 * its original text.
 */
package datamodels;

import datamodels.segment.Segment;
import datamodels.segment.SegmentAnnotation;
import datamodels.segment.SimpleTextAnnotation;
import datamodels.segment.SupervisionMode;

import io.yaml.YamlFormatException;
import io.yaml.YamlUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SupplementaryTextResource extends AbstractResource{
	private static final long serialVersionUID = 1L;
	private String text = null;
	private final Project project;

	/*CONSTRUCTORS*/
	public SupplementaryTextResource(Project project) {
		this.project = project;
	}

	/*GETTER & SETTERS*/
	public String getText() { return text; }
	public boolean hasText() {
		// A null text and an empty text both count as having no text.
		if(text == null || text.equals("")) return false;
		return true;
	}
	public void setText(String text) {
		this.text = text;
	}
	public Project getProject() { return project; }
	
	
	/*PACKING & LOADING for the project descriptor*/
	@SuppressWarnings("unchecked")
	@Override
	public Object pack() {
		Map<String,Object> map = (Map<String, Object>) super.pack();
		List<Segment> segments = new LinkedList<Segment>();
		// The full text goes into a single segment, so the loader below has exactly one annotation
		// to read back.
		Segment segment = new Segment(0, "");
		SegmentAnnotation annotation = new SimpleTextAnnotation(text, segment, SupervisionMode.REFERENCE);
		segment.putAnnotationForMode(annotation);
		segments.add(segment);
		map.put("segments", YamlUtils.serializeList(segments));
		map.put("resourceType", "supplementary");
		return map;
	}
	
	public void loadFromYaml(Map<String,Object> map) {
		try{
			@SuppressWarnings("unchecked")
			List<Object> yamlSegments = (List<Object>)map.get("segments");
			StringBuilder sb = new StringBuilder();
			// Readable strings are appended with no separator. For example, segments reading "ab"
			// and "cd" give "abcd".
			for(Object yamlSegment : yamlSegments){
				try{
					// Any failure for one segment, such as a missing annotations list or
					// readableString, is swallowed, so that segment adds nothing.
					List<Map<String,?>> annotations = (List<Map<String,?>>)((Map<String, ?>)yamlSegment).get("annotations");
					String text = annotations.get(0).get("readableString").toString();
					sb.append(text);
				}catch(Exception e){
					// segments without a readable annotation are skipped
				}
			}
			this.text = sb.toString();
		}catch(ClassCastException e){
			// A "segments" value that is not a list ends up here, and the format error goes to the
			// caller.
			throw new YamlFormatException();
		}
	}
}
