package telvabex.common.rest.serialization;

/**
 * Writes a value as XML. The value is reduced exactly as for JSON (it goes through
 * JSONSerializer and back); the root element is named after the value's class in lower case,
 * object members become child elements, array elements "item" elements and nulls empty elements.
 */
public class XMLSerializer {

    public static String serialise(Object value) throws Exception {
        Object tree = new JSONDeserializer(JSONSerializer.serialise(value)).deserialise();
        XMLWriter xml = new XMLWriter();
        xml.writeStartDocument();
        write(xml, elementName(value != null ? value.getClass().getSimpleName().toLowerCase() : "value"), tree);
        return xml.getXMLString();
    }

    private static void write(XMLWriter xml, String name, Object value) {
        xml.writeStartTag(name);
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (String memberName : object.getMemberNames())
                write(xml, elementName(memberName), object.get(memberName));
        } else if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value)
                write(xml, "item", item);
        } else if (value != null) {
            xml.write(value.toString());
        }
        xml.writeEndTag();
    }

    /**
     * Characters that an element name cannot hold become '_'.
     */
    private static String elementName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isLetter(c) || c == '_' || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.')) ? c : '_');
        }
        return sb.length() > 0 ? sb.toString() : "_";
    }
}
