package io;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class MsgPackSerializerTest {

	/** Job S4: a mixed map survives the MessagePack round trip as plain Java values. */
	@Test
	public void testMixedMapRoundTrip() throws Exception {
		// A HashMap, so only key sets are compared and order does not matter.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("someString", "hello");
		map.put("someBoolean", Boolean.TRUE);
		List<Object> list = new LinkedList<Object>();
		list.add("hello again");
		// List equality needs the small int to come back as Integer 7, not Long.
		list.add(7);
		map.put("someList", list);
		map.put("someLong", 1L << 40);
		map.put("someDouble", 0.25);
		Map<String, Object> inner = new HashMap<String, Object>();
		// A negative int inside a nested map must also come back as Integer for the maps to be
		// equal.
		inner.put("x", -3);
		map.put("someMap", inner);

		byte[] bytes = MsgPackSerializer.serializeMap(map).toByteArray();
		@SuppressWarnings("unchecked")
		Map<String, Object> back = (Map<String, Object>) MsgPackSerializer.deserializeBytesWithMapKeysAsString(bytes);
		Assert.assertEquals(map.keySet(), back.keySet());
		Assert.assertEquals("hello", back.get("someString"));
		Assert.assertEquals(Boolean.TRUE, back.get("someBoolean"));
		Assert.assertEquals(Arrays.asList("hello again", 7), back.get("someList"));
		// too large for an int: comes back as a long
		Assert.assertEquals(1L << 40, back.get("someLong"));
		// Compared through Number with a tolerance, so a float or a double result both pass.
		Assert.assertEquals(0.25, ((Number) back.get("someDouble")).doubleValue(), 1e-6);
		Assert.assertEquals(inner, back.get("someMap"));

		// a list holding a map with int keys: deserializeBytes keeps the keys as numbers
		Map<Integer, Object> intKeys = new HashMap<Integer, Object>();
		intKeys.put(1, "one");
		List<?> backList = (List<?>) MsgPackSerializer.deserializeBytes(
				MsgPackSerializer.serializeList(Arrays.asList(intKeys, "tail")).toByteArray());
		// Equality needs the key to come back as Integer 1, not the string "1".
		Assert.assertEquals(Arrays.asList(intKeys, "tail"), backList);
	}
}
