package io.yaml;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;

/**
 * Static helpers for reading the YAML maps and for packing objects into them.
 *
 */
public class YamlUtils {

	/**
	 * A missing key, or a key mapped to null (as packed for unset values), yields the default.
	 */
	public static Object getMapValueOrDefault(Map<String, Object> map, String key, Object defaultValue) {
		// Unlike Map.getOrDefault, a present key mapped to null also yields the default.
		if (map.get(key) != null) {
			return map.get(key);
		}
		return defaultValue;
	}

	public static Object getMapValueOrException(Map<String, Object> map, String key) {
		// containsKey rather than a null check: a key mapped to null is returned as null, not
		// reported missing.
		if (!map.containsKey(key)) {
			throw new YamlFormatException("missing key: " + key);
		}
		return map.get(key);
	}

	public static String stringOrEmpty(Object o) {
		if (o == null) {
			return "";
		}
		return o.toString();
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Packs each item in iteration order into a new, mutable list.
	 */
	@SuppressWarnings("unchecked")
	public static List<Object> serializeList(Collection<? extends DataPacker> items) {
		// JSONArray is an ArrayList, so it serves as the returned List; its raw type causes the
		// suppressed warning.
		JSONArray list = new JSONArray();
		for (DataPacker item : items) {
			list.add(item.pack());
		}
		return list;
	}
}
