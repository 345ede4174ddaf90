package datamodels.segment;

import io.yaml.YamlUtils;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Base for annotations that persist their mode, creator, type, readable string, confidence and
 * active flag, plus tokens when they add information.
 */
public abstract class SerializingSegmentAnnotation implements SegmentAnnotation {

	protected Segment segment;
	protected SupervisionMode mode;

	@Override
	public Object pack() {
		JSONObject map = new JSONObject();
		map.put("mode", getMode().getIdentifier());
		map.put("creator", getMode().getDefaultCreator());
		map.put("type", getMode().getDefaultContentType().idString);
		map.put("readableString", getReadableStringRepresentation());
		map.put("confidence", getConfidence().getPersistenceString());
		map.put("active", isActiveAnnotation());

		if (!tokensRedundant())
			map.put("tokens", tokensToYaml());

		return map;
	}

	/**
	 * Subclasses call this first when reading from persisted data. Confidence defaults to unknown
	 * when absent. A missing "mode" entry throws NullPointerException.
	 */
	protected void readYamlMetainfo(Segment segment,
			Map<String, Object> yamlObject) {
		this.segment = segment;
		this.mode = SupervisionMode.getModeForIdentifier(yamlObject.get("mode")
				.toString());
		this.setConfidence(ConfidenceFactory
				.getConfidenceFromPersistenceRepresentation(YamlUtils
						.getMapValueOrDefault(yamlObject, "confidence",
								DiscreteConfidenceLevel.UNKNOWN).toString()));
	}

	/**
	 * Serializes the list of tokens. It is only saved if tokensRedundant is
	 * false.
	 */
	protected abstract JSONArray tokensToYaml();

	/**
	 * An annotation must decide whether the list of tokens (by default single
	 * characters or whitespace separated words) is just a redundant derivative
	 * of the readable string representation or provide essential additional
	 * information. If tokensRedundant is true, the token list won't be saved.
	 */
	protected abstract boolean tokensRedundant();

}
