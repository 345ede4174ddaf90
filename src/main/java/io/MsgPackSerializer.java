/*
 * Converts Java maps and lists to MessagePack bytes and back to plain Java objects. The serialize
 * methods pack a map or list into an in-memory stream that the caller reads with toByteArray. The
 * deserialize methods read one value and walk it recursively through deserializeValue, which maps
 * each MessagePack type to a Java type. A flag carried into every nested array and map decides
 * whether map keys become strings. main runs a round trip of a mixed map and prints the key and
 * value classes of each entry.
 */
package io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;

public class MsgPackSerializer {

	public static void main(String[] argv) throws IOException 
	{
		testHeterogenousMap();
	}
	
	private static void testHeterogenousMap() throws IOException 
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("someString", "hello");
		map.put("someBoolean", Boolean.TRUE);
		LinkedList<Object> list = new LinkedList<Object>();
		list.add("hello again");
		map.put("someList", list);
		
		ByteArrayOutputStream serialized = serializeMap(map);
		Map<String, Object> deserialized = (Map<String, Object>) deserializeBytesWithMapKeysAsString(serialized.toByteArray());
		
		for (Map.Entry<String, Object> entry : deserialized.entrySet()) 
		{
			System.out.println("key class:" + entry.getKey().getClass());
			System.out.println("val class:" + entry.getValue().getClass());
		}
		System.out.println(deserialized);
	}
	
	public static ByteArrayOutputStream serializeMap(Map<String, Object> map) throws IOException
	{
		MessagePack msgpack = new MessagePack();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
        Packer packer = msgpack.createPacker(out);
        // The packer writes straight into out, so the returned stream already holds the encoded
        // map.
        packer.write(map);
        return out;
	}
	
	public static ByteArrayOutputStream serializeList(List<?> list) throws IOException
	{
		MessagePack msgpack = new MessagePack();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
        Packer packer = msgpack.createPacker(out);
        packer.write(list);
        return out;
	}
	
	
	public static Object deserializeBytesWithMapKeysAsString(byte[] bytes) throws IOException
	{
		MessagePack messagePack = new MessagePack();
		
		Value unpacked = messagePack.read(bytes);
		
		return deserializeValue(unpacked, true);
	}
	
	public static Object deserializeBytes(byte[] bytes) throws IOException
	{
		MessagePack messagePack = new MessagePack();
		
		Value unpacked = messagePack.read(bytes);
		
		return deserializeValue(unpacked, false);
	}
	
	/**
	 * The type checks run in a fixed order and the first match wins; a value of none of these
	 * kinds raises IllegalArgumentException.
	 */
	private static Object deserializeValue(Value value, boolean mapKeysAsString)
	{
		if (value.isMapValue())
		{
			if (mapKeysAsString)
			{
				return deserializeMapValueKeysAsString(value.asMapValue());
			}
			else
			{
				return deserializeMapValue(value.asMapValue());
			}
		}
		if (value.isArrayValue())
		{
			return deserializeArrayValue(value.asArrayValue(), mapKeysAsString);
		}
		if (value.isBooleanValue())
		{
			return value.asBooleanValue().getBoolean();
		}
		// Floating values, doubles included, come back as a Java Float.
		if (value.isFloatValue())
		{
			// TODO: check rounding errors
			return value.asFloatValue().getFloat();
		}
		// Integers that fit come back as Integer. getInt throws for larger ones, which then come
		// back as Long, so 3000000000 yields a Long.
		if (value.isIntegerValue())
		{
			// TODO: check for data-loss because of requested type int when
			// the type was long
			try
			{
				return value.asIntegerValue().getInt();
			}
			catch (Exception e)
			{
				// values too large for an int are returned as long
				return value.asIntegerValue().bigIntegerValue().longValue();
			}
		}
		if (value.isNilValue())
		{
			return null;
		}
		if (value.isRawValue())
		{
			// messagepack stores UTF8 as non-Ascii
			// raw values are thus for arbitrary types
			// convert to string if need be
			return value.asRawValue().getString();
		}
		
		throw new IllegalArgumentException();
	}
	
	private static List<Object> deserializeArrayValue(ArrayValue arrayValue, boolean mapKeysAsString)
	{
		List<Object> retList = new LinkedList<Object>();
		
		for (Value val : arrayValue)
		{
			retList.add(deserializeValue(val, mapKeysAsString));
		}
		
		return retList;
	}
	
	private static Map<String, Object> deserializeMapValueKeysAsString(MapValue value)
	{
		Map<String, Object> retMap = new HashMap<String, Object>();
		
		MapValue root = value.asMapValue();
		for (Map.Entry<Value, Value> keyValueEntry : root.entrySet())
		{
			// Each key is decoded and then turned into its string form, so an integer key 5
			// becomes "5". When two keys share a string form, only the entry the iteration reaches
			// later is kept.
			String key = deserializeValue(keyValueEntry.getKey(), true).toString();
			retMap.put(key, deserializeValue(keyValueEntry.getValue(), true));
		}
		
		return retMap;
	}
	

	private static Map<Object, Object> deserializeMapValue(MapValue value)
	{
		Map<Object, Object> retMap = new HashMap<Object, Object>();
		
		MapValue root = value.asMapValue();
		for (Map.Entry<Value, Value> keyValueEntry : root.entrySet())
		{
			// Keys keep their decoded Java type here, so nested maps built along this path are
			// also keyed by Object.
			Object key = deserializeValue(keyValueEntry.getKey(), false);
			retMap.put(key, deserializeValue(keyValueEntry.getValue(), false));
		}
		
		return retMap;
	}
}
