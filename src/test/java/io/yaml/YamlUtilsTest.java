/*
 * Checks the YamlUtils map readers and string helpers that Word's map constructor depends on. A
 * missing required key throws YamlFormatException, while an optional key that is absent or mapped
 * to null yields the given default. serializeList turns Words into maps that keep each position in
 * list order.
 */
package io.yaml;

import datamodels.segment.Word;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class YamlUtilsTest {

	@Test
	public void missingKeysThrowOrFallBackToDefaults() {
		Map<String, Object> map = new HashMap<>();
		map.put("value", "w");
		// The key is present but mapped to null, which is the case the default rule must still
		// cover.
		map.put("startOffsetMs", null);
		map.put("isFiller", false);
		try {
			YamlUtils.getMapValueOrException(map, "position");
			Assert.fail("missing key accepted");
		} catch (YamlFormatException expected) {
		}
		// the reader of a packed word relies on both rules
		try {
			// The map has no "position" key, so the Word constructor throws.
			new Word(map);
			Assert.fail("word without position accepted");
		} catch (YamlFormatException expected) {
		}
		Assert.assertEquals("w", YamlUtils.getMapValueOrException(map, "value"));
		// A stored false wins over the default true; only absence or null selects the default.
		Assert.assertEquals(false, YamlUtils.getMapValueOrDefault(map, "isFiller", true));
		Assert.assertEquals(-1, YamlUtils.getMapValueOrDefault(map, "stopOffsetMs", -1));
		// a key packed with a null value reads as its default
		Assert.assertEquals(-1, YamlUtils.getMapValueOrDefault(map, "startOffsetMs", -1));

		Assert.assertEquals("", YamlUtils.stringOrEmpty(null));
		// A single space counts as non-empty, because nothing is trimmed.
		Assert.assertTrue(YamlUtils.isNullOrEmpty("") && YamlUtils.isNullOrEmpty(null) && !YamlUtils.isNullOrEmpty(" "));
		List<Object> packed = YamlUtils.serializeList(Arrays.asList(new Word(2), new Word(1)));
		Assert.assertEquals(2, ((Map<?, ?>) packed.get(0)).get("position"));
		Assert.assertEquals(1, ((Map<?, ?>) packed.get(1)).get("position"));
	}
}
