/*
 * Holds raw JSON text and parses it on demand into a JSONObject, wrapping any non-object value
 * under the single member "value".
 */
package telvabex.common.rest.serialization;

public class JSONLiteral {
    public String jsonString;

    public JSONLiteral(String jsonString) {
        this.jsonString = jsonString;
    }

    public JSONObject asJSONObject() throws Exception {
        JSONDeserializer jsonDeserializer = new JSONDeserializer(jsonString);

        Object value = jsonDeserializer.deserialise();
        // E.g. "[1,2]" is not an object, so it comes back as {value:[1,2]}; each call parses the
        // text again.
        if (!(value instanceof JSONObject)) {
            JSONObject jsonValueWrapper = new JSONObject();
            jsonValueWrapper.put("value", value);
            return jsonValueWrapper;
        } else
            return (JSONObject) value;
    }
}
