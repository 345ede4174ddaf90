/*
 * Holds one segment of a project: a time span kept in whole milliseconds, a token range,
 * numbering, a free-text hint, a dash-separated tag of flags and two timestamps, plus at most one
 * annotation per supervision mode, one of which is marked active. A segment is built either from
 * arguments or from a parsed YAML map, and pack writes back every key that the map constructor
 * reads. Content lookups go through the active annotation, except that an untouched typing
 * annotation yields to a hypothesis or unsegmented annotation. Flags in the tag are read with
 * whole-string regular expressions. updateDateTimeLastEdited needs setSegmentsResource to have
 * been called first.
 */
package datamodels.segment;

import datamodels.InputMethod;
import datamodels.MetaProject;
import datamodels.Project;
import datamodels.SegmentsResource;

import io.yaml.DataPacker;
import io.yaml.YamlFormatException;
import io.yaml.YamlUtils;

import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldato.StringParser;

import org.json.simple.JSONObject;

import view.models.InputConstraint;

public class Segment implements Comparable<Segment>, DataPacker {

	/**
	 * Owning resource; stays null until setSegmentsResource is called, and
	 * updateDateTimeLastEdited dereferences it.
	 */
	private SegmentsResource segmentsResource;
	/**
	 * Keyed by mode and iterated in enum declaration order, which fixes the order of
	 * getAvailableSupervisionModes, the fallback chosen by removeAnnotationIfExists and the order
	 * of annotations in pack.
	 */
	private final EnumMap<SupervisionMode, SegmentAnnotation> annotationModesMap = new EnumMap<>(
			SupervisionMode.class);

	/**
	 * Null or negative means unset, and both getters then return null; the map constructor stores
	 * -1 for a missing offset.
	 */
	private Integer timeFromMs = null;
	private Integer timeToMs = null;
	/**
	 * Token range with the start inclusive and the stop exclusive; -1 means unset.
	 */
	private int startTokenIncl = -1;
	private int stopTokenExcl = -1;
	/**
	 * Drives compareTo and toString; displayNumber is kept separately and changes only through its
	 * setter.
	 */
	private int segmentNumber;
	private int displayNumber;
	/**
	 * The two argument constructors store their tag parameter here, not in the tag field.
	 */
	private String userHint;
	/**
	 * Dash-separated flags such as segmentReviewOff or rtWait=250, read by the tagSpecifies
	 * methods.
	 */
	private String tag;

	private String dateTimeCreated;
	private String dateTimeLastEdited;

	/**
	 * Null until an annotation is added or read; getActiveAnnotation then returns null.
	 */
	private SupervisionMode activeSupervisionMode = null;

	private boolean editable = true;
	private boolean visible = true;

	/**
	 * Times arrive in seconds and are truncated to milliseconds; the tag argument becomes the user
	 * hint, so the tag field stays null and every tag check reports no flag.
	 */
	public Segment(Double timeFrom, Double timeTo, int segmentNumber, String tag) {
		setTimeFrom(timeFrom);
		setTimeTo(timeTo);
		this.segmentNumber = segmentNumber;
		this.userHint = tag;
	}

	public Segment(int segmentNumber, String tag) {
		this.segmentNumber = segmentNumber;
		this.userHint = tag;
	}

	/**
	 * Missing keys get defaults; numbers go through toString and Integer.valueOf, so Integer and
	 * numeric-string values both parse.
	 */
	public Segment(Map<String, Object> yamlSegment) {
		setEditable((Boolean) YamlUtils.getMapValueOrDefault(yamlSegment,
				"editable", true));

		tag = YamlUtils.getMapValueOrDefault(yamlSegment, "tag", "").toString();
		this.timeFromMs = Integer.valueOf(YamlUtils.getMapValueOrDefault(
				yamlSegment, "startOffsetMs", -1).toString());
		this.timeToMs = Integer.valueOf(YamlUtils.getMapValueOrDefault(
				yamlSegment, "stopOffsetMs", -1).toString());
		this.startTokenIncl = Integer.valueOf(YamlUtils.getMapValueOrDefault(
				yamlSegment, "startTokenIncl", -1).toString());
		this.stopTokenExcl = Integer.valueOf(YamlUtils.getMapValueOrDefault(
				yamlSegment, "stopTokenExcl", -1).toString());
		this.segmentNumber = Integer.valueOf(YamlUtils.getMapValueOrDefault(
				yamlSegment, "segmentNumber", 0).toString());
		setVisible((Boolean) YamlUtils.getMapValueOrDefault(yamlSegment,
				"visible", true));
		this.userHint = YamlUtils
				.getMapValueOrDefault(yamlSegment, "userHint", "").toString();
		this.dateTimeCreated = YamlUtils
				.getMapValueOrDefault(yamlSegment, "dateTimeCreated", "")
				.toString();
		this.dateTimeLastEdited = YamlUtils
				.getMapValueOrDefault(yamlSegment, "dateTimeLastEdited", "")
				.toString();

		// A ClassCastException from a non-list annotations value or a non-map entry becomes a
		// YamlFormatException; casts of editable and visible above happen outside this block.
		try {
			for (Object annotationYaml : (List<Object>) YamlUtils
					.getMapValueOrDefault(yamlSegment, "annotations",
							Collections.EMPTY_LIST)) {

				SupervisionMode supervisionMode = SupervisionMode
						.getModeForIdentifier(((Map<String, Object>) annotationYaml)
								.get("mode").toString());
				boolean active = Boolean.valueOf(YamlUtils
						.getMapValueOrDefault(
								(Map<String, Object>) annotationYaml, "active",
								false).toString());

				// The first annotation becomes active provisionally and any entry flagged active
				// replaces it, so for entries A inactive, B active, C inactive the active mode
				// ends as B.
				if (active || activeSupervisionMode == null)
					activeSupervisionMode = supervisionMode;

				// The mode parses its own annotation and gets this segment as owner; a repeated
				// mode replaces the earlier entry in the map.
				SegmentAnnotation annotation = supervisionMode
						.readAnnotationFromYaml(
								(Map<String, Object>) annotationYaml, this);
				annotationModesMap.put(supervisionMode, annotation);
			}
		} catch (ClassCastException e) {
			throw new YamlFormatException();
		}
	}

	public int getSegmentNumber() {
		return this.segmentNumber;
	}

	public void setSegmentNumber(int segmentNumber) {
		this.segmentNumber = segmentNumber;
	}

	public void setDisplayNumber(int displayNumber) {
		this.displayNumber = displayNumber;
	}

	public int getDisplayNumber() {
		return displayNumber;
	}

	/**
	 * <b>Please note </b> that not every annotation mode is available for every
	 * segment. A corresponding check if such an annotation is available is
	 * always necessary
	 *
	 * @param mode
	 *            The supervision mode of the desired annotation
	 * @return SegmentAnnotation for the given mode if there is one, else
	 *         <tt>null</tt>
	 */
	public SegmentAnnotation getAnnotation(SupervisionMode mode) {
		// EnumMap returns false for a null key here, so a null mode yields null rather than an
		// exception.
		if (annotationModesMap.containsKey(mode))
			return annotationModesMap.get(mode);

		return null;
	}

	public SegmentAnnotation getActiveAnnotation() {
		return this.getAnnotation(getActiveSupervisionMode());
	}

	/**
	 * Indicates whether the segment has been created from scratch. If so and
	 * there is an unsegmented/hypothesis annotation associated to the segment,
	 * its content string should be used.
	 */
	public boolean isUneditedFromScratchSegment() {
		// Expects an active annotation; with none it throws NullPointerException, which is why
		// getContentStringOrNull checks for one first.
		return (getActiveAnnotation().getMode() == SupervisionMode.TYPING
				&& getActiveAnnotation().getReadableStringRepresentation()
				.length() == 0 && getActiveAnnotation().getConfidence() == DiscreteConfidenceLevel.UNKNOWN);
	}

	public String getContentStringOrNull() {
		if (this.getActiveAnnotation() != null) {
			// For an unedited typing annotation the hypothesis text wins over the unsegmented
			// text; otherwise the active annotation's own string is returned.
			if (isUneditedFromScratchSegment()
					&& annotationModesMap
							.containsKey(SupervisionMode.HYPOTHESIS))
				return this.getAnnotation(SupervisionMode.HYPOTHESIS)
						.getReadableStringRepresentation();
			else if (isUneditedFromScratchSegment()
					&& annotationModesMap
							.containsKey(SupervisionMode.UNSEGMENTED))
				return this.getAnnotation(SupervisionMode.UNSEGMENTED)
						.getReadableStringRepresentation();
			else
				return this.getActiveAnnotation()
						.getReadableStringRepresentation();
		} else
			return null;
	}

	/**
	 * Seconds to milliseconds by truncating cast, so 1.2345 becomes 1234.
	 */
	public void setTimeTo(Double t) {
		if (t == null)
			timeToMs = null;
		else
			timeToMs = (int) (t * 1000);
	}

	public SegmentsResource getSegmentsResource() {
		return this.segmentsResource;
	}

	/**
	 * Creates a WordListAnnotation for the mode when none exists or the entry is null, making it
	 * active if no mode is active yet. An existing annotation of another type throws
	 * UnsupportedOperationException, and a null word only ensures the annotation exists.
	 */
	public void addWordToWLAnnotation(SupervisionMode mode, Word w) {
		if (!this.annotationModesMap.containsKey(mode)
				|| annotationModesMap.get(mode) == null) {
			this.annotationModesMap.put(mode, new WordListAnnotation(this, mode));
			if (this.activeSupervisionMode == null)
				this.activeSupervisionMode = mode;
		}
		if (!(annotationModesMap.get(mode) instanceof WordListAnnotation))
			throw new UnsupportedOperationException();
		if (w != null)
			((WordListAnnotation) this.annotationModesMap.get(mode)).addWord(w);
	}

	public Double getTimeFrom() {
		if (timeFromMs == null || timeFromMs < 0)
			return null;

		// Converts back to seconds, so 1234 ms gives 1.234.
		return (double) timeFromMs / 1000.0;
	}

	public void setTimeFrom(Double val) {
		if (val == null)
			timeFromMs = null;
		else
			timeFromMs = (int) (val * 1000);
	}

	public int getStartTokenIncl() {
		return startTokenIncl;
	}

	public void setStartTokenIncl(int startTokenIncl) {
		this.startTokenIncl = startTokenIncl;
	}

	public int getStopTokenExcl() {
		return stopTokenExcl;
	}

	public void setStopTokenExcl(int stopTokenExcl) {
		this.stopTokenExcl = stopTokenExcl;
	}

	public Double getTimeTo() {
		if (timeToMs == null || timeToMs < 0)
			return null;

		return (double) timeToMs / 1000.0;
	}

	public String getUserHint() {
		return userHint;
	}

	public void setUserHint(String userHint) {
		this.userHint = userHint;
	}

	public String getTag() {
		return tag;
	}

	public boolean tagSpecifiesNoSegmentContext() {
		// The flag must be a whole dash-delimited element: a-segmentContextOff-b matches,
		// segmentContextOffX and xsegmentContextOff do not.
		if (this.tag != null && tag.matches("(^|.*-)segmentContextOff($|-.*)"))
			return true;
		else
			return false;
	}

	public boolean tagSpecifiesNoSegmentReview() {
		if (this.tag != null && tag.matches("(^|.*-)segmentReviewOff($|-.*)"))
			return true;
		else
			return false;
	}

	/**
	 * Group 2 holds the value up to the next dash; the greedy prefix makes the last occurrence
	 * win, so inputMethod=A-inputMethod=B yields B.
	 */
	private static final Pattern inputMethodPattern = Pattern
			.compile("(^|.*-)inputMethod=([^-]+)($|-.*)");

	public String tagSpecifiedInputMethodOrNull() {
		String taskInternalDescription = this.tag;
		if (taskInternalDescription == null)
			return null;

		Matcher inputMethodMatcher = inputMethodPattern.matcher(this.tag
				.toString());
		if (inputMethodMatcher.matches())
			return inputMethodMatcher.group(2);
		else
			return null;
	}

	/**
	 * A tag value must equal an InputMethod constant name exactly or valueOf throws. A null
	 * project or a missing attribute raises NullPointerException, which is caught and turned into
	 * a null result.
	 */
	public InputMethod getSegmentOrProjectInputMethod(Project project) {
		if (tagSpecifiedInputMethodOrNull() != null)
			return InputMethod.valueOf(tagSpecifiedInputMethodOrNull());

		try {
			return InputMethod.valueOf(project
					.getAttribute(MetaProject.ProjectAttributes.INPUT_METHOD, null)
					.toString());
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Cached on first call, so later calls return the same constraint whatever project is passed.
	 */
	private InputConstraint inputConstraint = null;

	public InputConstraint getSegmentOrProjectOrDefaultInputConstraint(
			Project project) {
		if (inputConstraint == null)
			try {
				// Only the project attribute is read, with an empty string as default; a badly
				// formatted value falls back to the default constraint.
				inputConstraint = new InputConstraint(project.getAttribute(
						MetaProject.ProjectAttributes.INPUT_CONSTRAINT, "").toString());
			} catch (InputConstraint.BadInputConstraintFormat e) {
				inputConstraint = InputConstraint.getDefaultConstr();
			}
		return inputConstraint;
	}

	public boolean tagSpecifiesStartWithSegmentReview() {
		if (this.tag != null && tag.matches("(^|.*-)segmentReviewFirst($|-.*)"))
			return true;
		else
			return false;
	}

	public boolean tagSpecifiesRTWaiting() {
		if (this.tag != null && tag.matches("(^|.*-)rtWait=[0-9]+($|-.*)"))
			return true;
		else
			return false;
	}

	/**
	 * Call only after tagSpecifiesRTWaiting returns true: without a match, group throws
	 * IllegalStateException, and a null tag throws NullPointerException. For x-rtWait=250 the
	 * result is 250; digits beyond int range throw NumberFormatException.
	 */
	public int getSpecifiedRTWaiting() {
		Pattern rtWaitPattern = Pattern.compile("(^|.*-)rtWait=([0-9]+)($|-.*)");
		Matcher m = rtWaitPattern.matcher(tag); // to get the pos of rtWait number
		m.matches();
		return Integer.valueOf(m.group(2));
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getDateTimeCreated() {
		return dateTimeCreated;
	}

	public void setDateTimeCreated(String dateTimeCreated) {
		this.dateTimeCreated = dateTimeCreated;
	}

	public String getDateTimeLastEdited() {
		return dateTimeLastEdited;
	}

	public void setDateTimeLastEdited(String dateTimeLastEdited) {
		this.dateTimeLastEdited = dateTimeLastEdited;
	}

	@Override
	public String toString() {
		// Uses the user hint, not the tag, so segment 7 with hint h prints 7&tag=h.
		if (this.userHint != null)
			return this.segmentNumber + "&tag=" + this.userHint;
		else
			return this.segmentNumber + "";
	}

	@Override
	public int compareTo(Segment arg0) {
		// Orders by segment number alone; two segments with the same number compare as equal.
		return Integer.valueOf(this.segmentNumber).compareTo(
				Integer.valueOf(arg0.segmentNumber));
	}

	public void setActiveSupervisionMode(SupervisionMode activeMode) {
		this.activeSupervisionMode = activeMode;
	}

	public SupervisionMode getActiveSupervisionMode() {
		return this.activeSupervisionMode;
	}

	public List<SupervisionMode> getAvailableSupervisionModes() {
		// A new list on each call, in enum order, skipping modes mapped to null.
		List<SupervisionMode> list = new LinkedList<SupervisionMode>();

		for (SupervisionMode curKey : annotationModesMap.keySet()) {
			if (annotationModesMap.get(curKey) != null)
				list.add(curKey);
		}

		return list;
	}

	public void removeAnnotationIfExists(SupervisionMode mode) {
		this.annotationModesMap.remove(mode);

		// Removing the active mode moves the active mode to the first remaining mode in enum
		// order, or to null when none remain.
		if (this.activeSupervisionMode == mode) {
			if (this.getAvailableSupervisionModes().size() > 0)
				this.setActiveSupervisionMode((this
						.getAvailableSupervisionModes().get(0)));
			else
				this.setActiveSupervisionMode(null);
		}
	}

	public void setEditable(boolean b) {
		this.editable = b;
	}

	public boolean isEditable() {
		return this.editable;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setSegmentsResource(SegmentsResource segmentsResource) {
		this.segmentsResource = segmentsResource;
	}

	/**
	 * Replaces any annotation of the same mode; the active mode changes only when none was set.
	 */
	public void putAnnotationForMode(SegmentAnnotation annotation) {
		annotationModesMap.put(annotation.getMode(), annotation);
		if (this.activeSupervisionMode == null)
			this.activeSupervisionMode = annotation.getMode();
	}

	@Override
	public Object pack() {
		JSONObject map = new JSONObject();
		// Offsets may be written as null when set to null through the setters; null strings are
		// written as empty strings.
		map.put("startOffsetMs", timeFromMs);
		map.put("stopOffsetMs", timeToMs);
		map.put("startTokenIncl", startTokenIncl);
		map.put("stopTokenExcl", stopTokenExcl);
		map.put("segmentNumber", segmentNumber);
		map.put("visible", visible);
		map.put("editable", editable);
		map.put("tag", YamlUtils.stringOrEmpty(tag));
		map.put("userHint", YamlUtils.stringOrEmpty(userHint));
		map.put("dateTimeCreated", YamlUtils.stringOrEmpty(dateTimeCreated));
		map.put("dateTimeLastEdited",
				YamlUtils.stringOrEmpty(dateTimeLastEdited));
		map.put("annotations",
				YamlUtils.serializeList(annotationModesMap.values()));

		return map;
	}

	public void updateDateTimeLastEdited() {
		this.setDateTimeLastEdited(StringParser.getDateStringOrEmptyString(new Date()));
		// Propagates the edit time to the owning resource.
		this.segmentsResource.updateDateTimeLastEdited();
	}
}
