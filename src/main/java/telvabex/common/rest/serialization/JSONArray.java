package telvabex.common.rest.serialization;

import java.util.ArrayList;

/**
 * A JSON array, as JSONDeserializer yields it: a list of JSONObject, JSONArray, Long, Double,
 * Boolean, String or null.
 */
public class JSONArray extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    /**
     * Returns null when the element is not a JSONObject.
     */
    public JSONObject getJsonObject(int index) {
        Object value = get(index);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * Elements are read as numbers or parsed from their text, so a non-numeric element throws
     * NumberFormatException.
     */
    public int[] toIntArray() {
        int[] intArray = new int[size()];
        for (int i = 0; i < intArray.length; i++) {
            Object value = get(i);
            intArray[i] = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
        }
        return intArray;
    }
}
