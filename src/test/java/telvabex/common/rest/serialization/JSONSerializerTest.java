/*
 * Round-trips a JSONObject that holds a string, integer, decimal, boolean, null, int array and
 * nested object through JSONSerializer and JSONDeserializer. It checks each member's value and the
 * type it reads back as, and that the pretty-printed form parses to the same compact text.
 */
package telvabex.common.rest.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class JSONSerializerTest {

	@Test
	public void objectIsWrittenAndReadBack() throws Exception {
		JSONObject inner = new JSONObject();
		inner.put("x", "y");
		JSONObject json = new JSONObject();
		// Quotes, a backslash, a newline and a non-ASCII character all need escaping to survive
		// the round trip.
		json.put("name", "a \"quoted\"\\ line\n\u00e9");
		json.put("count", 3);
		json.put("ratio", 0.5);
		json.put("ok", true);
		json.put("none", null);
		json.put("ids", new int[] { 1, 2 });
		json.put("inner", inner);

		String text = JSONSerializer.serialise(json);
		JSONObject read = (JSONObject) new JSONDeserializer(text).deserialise();
		// The member names come back in the same order.
		assertArrayEquals(json.getMemberNames(), read.getMemberNames());
		assertEquals(json.get("name"), read.get("name"));
		// Whole numbers read back as Long and decimals as Double, whatever type was put in.
		assertEquals(Long.valueOf(3), read.get("count"));
		assertEquals(Double.valueOf(0.5), read.get("ratio"));
		assertEquals(Boolean.TRUE, read.get("ok"));
		assertNull(read.get("none"));
		assertArrayEquals(new int[] { 1, 2 }, read.getJSONArray("ids").toIntArray());
		assertEquals("y", read.getJSONObject("inner").getString("x"));
		// the pretty-printed form reads back the same
		assertEquals(text, JSONSerializer.serialise(new JSONDeserializer(JSONSerializer.serialise(json, true)).deserialise()));
	}

}
