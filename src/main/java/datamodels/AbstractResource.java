/*
 * Keeps resource metadata as a map from ResourceAttributes keys to arbitrary values, with string
 * accessors for the common keys. pack turns every entry into a JSONObject keyed by the attribute's
 * id string, with values passed through YamlUtils.stringOrEmpty. loadMetadataFromYaml goes the
 * other way, mapping id strings back to attributes. Subclasses extend pack to add their own
 * fields.
 */
package datamodels;

import io.yaml.DataPacker;
import io.yaml.YamlUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Generic resource holding metadata attributes, specialized by subclasses for different types of resources.
 *
 */
public abstract class AbstractResource extends HashMap<ResourceAttributes, Object> implements DataPacker {
	private static final long serialVersionUID = 1L;

	public void setFingerprint(String fingerprint) {
		put(ResourceAttributes.FINGERPRINT, fingerprint);
	}

	public String getFingerprint() {
		// Each getter calls toString on the stored value, so reading a key that was never set
		// throws NullPointerException.
		return get(ResourceAttributes.FINGERPRINT).toString();
	}
	
	public void setStream(String stream) {
		put(ResourceAttributes.STREAM, stream);
	}

	public String getStream() {
		return get(ResourceAttributes.STREAM).toString();
	}
	
	public void setResourceType(String resourceType) {
		put(ResourceAttributes.RESOURCE_TYPE, resourceType);
	}

	public String getResourceType() {
		return get(ResourceAttributes.RESOURCE_TYPE).toString();
	}

	public void setDateTimeCreated(String dateTimeCreated) {
		put(ResourceAttributes.DATE_TIME_CREATED, dateTimeCreated);
	}

	public String getDateTimeCreated() {
		return get(ResourceAttributes.DATE_TIME_CREATED).toString();
	}
	
	public void setDateTimeLastEdited(String dateTimeLastEdited) {
		put(ResourceAttributes.DATE_TIME_LAST_EDITED, dateTimeLastEdited);
	}

	public String getDateTimeLastEdited() {
		return get(ResourceAttributes.DATE_TIME_LAST_EDITED).toString();
	}

	@Override
	public Object pack() {
		JSONObject map = new JSONObject();
		
		// Only attributes currently in the map are written, so unset ones are absent from the
		// packed object rather than empty.
		for (ResourceAttributes key : keySet()) {
			Object obj = get(key);
			map.put(key.getIdString(), YamlUtils.stringOrEmpty(obj));
		}
		
		return map;
	}

	public void loadMetadataFromYaml(Map<String, Object> yamlObj) {
		for (Map.Entry<String, Object> entry : yamlObj.entrySet()) {
			// Entries whose key maps to SEGMENTS or SEGMENT_DATA_JSON are left out of the map.
			// Every other entry is stored with its raw YAML value under the attribute found from
			// its id string, replacing any value already there.
			if ((ResourceAttributes.getAttributeByIdString(entry.getKey()) != ResourceAttributes.SEGMENTS) &&
					ResourceAttributes.getAttributeByIdString(entry.getKey()) != ResourceAttributes.SEGMENT_DATA_JSON) {
				put(ResourceAttributes.getAttributeByIdString(entry.getKey()), entry.getValue());
			}
		}
	}
}
