/*
 * Annotation whose content is one plain string, returned unchanged as both the readable and the
 * persistent form. It is built from text directly or from a YAML map, and since tokensRedundant
 * returns true the inherited pack never writes tokens.
 */
package datamodels.segment;

import io.yaml.YamlUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;

public class SimpleTextAnnotation extends SerializingSegmentAnnotation {
	/**
	 * setConfidence maps null to UNKNOWN, so the map constructor and the setters keep this field
	 * non-null.
	 */
	private ConfidenceLevel confidence = DiscreteConfidenceLevel.UNKNOWN;

	String text = null;

	public SimpleTextAnnotation(Segment segment, SupervisionMode supervisionMode) {
		this("", segment, supervisionMode);
	}

	public SimpleTextAnnotation(Segment segment,
			Map<String, Object> yamlObject) {
		this.readYamlMetainfo(segment, yamlObject);
		// Text comes from readableString only when the tokens list is absent or empty; otherwise
		// text stays null. Output of this class's own pack never contains tokens, so reading it
		// back takes this path.
		if (((List<Object>) YamlUtils.getMapValueOrDefault(yamlObject, "tokens",
				Collections.EMPTY_LIST)).size() == 0) {
			String readable = (String) yamlObject.get("readableString");
			text = readable;
		}

	}

	public SimpleTextAnnotation(String text, Segment segment,
			SupervisionMode supervisionMode) {
		this.text = text;
		this.mode = supervisionMode;
		this.segment = segment;
	}

	public SimpleTextAnnotation(String text, Segment segment,
			SupervisionMode supervisionMode, ConfidenceLevel confidence) {
		this.text = text;
		this.mode = supervisionMode;
		this.segment = segment;
		this.confidence = confidence;
	}

	@Override
	public boolean isActiveAnnotation() {
		// Active exactly when the owning segment's active mode is this annotation's mode.
		if (segment.getActiveSupervisionMode() == this.mode)
			return true;
		else
			return false;
	}

	@Override
	public SupervisionMode getMode() {
		return mode;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getReadableStringRepresentation() {
		return text;
	}

	@Override
	public String getPersistentStringRepresentation() {
		return text;
	}

	@Override
	public ConfidenceLevel getConfidence() {
		return confidence;
	}

	@Override
	public void setConfidence(ConfidenceLevel confidence) {

		if (confidence == null) {
			this.confidence = DiscreteConfidenceLevel.UNKNOWN;
		} else {
			this.confidence = confidence;
		}
	}

	@Override
	public Segment getSegment() {
		return this.segment;
	}

	@Override
	public int getNumPotentialEdits() {
		// Splits on single whitespace characters: "a b  c" gives four pieces including an empty
		// one, and an empty text gives 1.
		return text.split("\\s").length;
	}

	@Override
	protected JSONArray tokensToYaml() {
		JSONArray list = new JSONArray();
		list.add(this.text);
		return list;
	}

	@Override
	protected boolean tokensRedundant() {
		return true;
	}

}
