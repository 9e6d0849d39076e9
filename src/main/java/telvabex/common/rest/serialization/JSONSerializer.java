package telvabex.common.rest.serialization;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes strict JSON. A JSONSerializable writes its serializeToJSON value and a JSONLiteral its
 * text as is. Maps become objects (a JSONObject in member order), collections and arrays
 * (primitive ones too) become arrays, a Date its epoch milliseconds, NaN and infinite numbers
 * null, and other objects their public instance fields under the JSONObjectSerializer rules.
 */
public class JSONSerializer {
    private final StringBuilder out;
    private final boolean prettyPrint;

    private JSONSerializer(StringBuilder out, boolean prettyPrint) {
        this.out = out;
        this.prettyPrint = prettyPrint;
    }

    public static String serialise(Object value) {
        return serialise(value, false);
    }

    /**
     * With prettyPrint each member and element goes on its own line, indented by one tab per
     * level, for text that people read (audit log details, settings written into a page).
     */
    public static String serialise(Object value, boolean prettyPrint) {
        StringBuilder sb = new StringBuilder();
        new JSONSerializer(sb, prettyPrint).write(value, 0);
        return sb.toString();
    }

    private void write(Object value, int depth) {
        if (value instanceof JSONSerializable)
            value = ((JSONSerializable) value).serializeToJSON();

        if (value == null)
            out.append("null");
        else if (value instanceof JSONLiteral) {
            String json = ((JSONLiteral) value).jsonString;
            out.append(json != null ? json : "null");
        } else if (value instanceof CharSequence || value instanceof Character)
            writeString(value.toString());
        else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
        } else if (value instanceof Number || value instanceof Boolean)
            out.append(value.toString());
        else if (value instanceof Date)
            out.append(((Date) value).getTime());
        else if (value instanceof Map)
            writeMap((Map<?, ?>) value, depth);
        else if (value instanceof Collection)
            writeArray(((Collection<?>) value).toArray(), depth);
        else if (value.getClass().isArray())
            writeArray(value, depth);
        else
            writeObject(value, depth);
    }

    private void writeMap(Map<?, ?> map, int depth) {
        Iterator<?> names = map instanceof JSONObject ? ((JSONObject) map).getMemberNameIterator() : map.keySet().iterator();
        out.append('{');
        boolean first = true;
        while (names.hasNext()) {
            Object name = names.next();
            Object value = map.get(name);
            if (NotSet.isTrue(value))
                continue;
            first = writeMember(first, String.valueOf(name), value, depth);
        }
        close('}', first, depth);
    }

    private void writeObject(Object object, int depth) {
        out.append('{');
        boolean first = true;
        for (Field field : object.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            try {
                Object value = field.get(object);
                if (field.getAnnotation(DoNotSerialize.class) != null
                        || (value == null && field.getAnnotation(DoNotSerializeIfNull.class) != null) || NotSet.isTrue(value))
                    continue;
                first = writeMember(first, field.getName(), value, depth);
            } catch (IllegalAccessException e) {
                // As in JSONObjectSerializer, a field that cannot be read is printed and left out.
                e.printStackTrace();
            }
        }
        close('}', first, depth);
    }

    private void writeArray(Object array, int depth) {
        out.append('[');
        int len = Array.getLength(array);
        for (int i = 0; i < len; i++) {
            if (i > 0)
                out.append(',');
            newLine(depth + 1);
            write(Array.get(array, i), depth + 1);
        }
        close(']', len == 0, depth);
    }

    private boolean writeMember(boolean first, String name, Object value, int depth) {
        if (!first)
            out.append(',');
        newLine(depth + 1);
        writeString(name);
        out.append(prettyPrint ? ": " : ":");
        write(value, depth + 1);
        return false;
    }

    private void close(char bracket, boolean empty, int depth) {
        if (!empty)
            newLine(depth);
        out.append(bracket);
    }

    private void newLine(int depth) {
        if (prettyPrint) {
            out.append('\n');
            for (int i = 0; i < depth; i++)
                out.append('\t');
        }
    }

    private void writeString(String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
                out.append("\\\"");
                break;
            case '\\':
                out.append("\\\\");
                break;
            case '\n':
                out.append("\\n");
                break;
            case '\r':
                out.append("\\r");
                break;
            case '\t':
                out.append("\\t");
                break;
            default:
                // Other control characters, and the line separators that end a script line,
                // are written as unicode escapes.
                if (c < 0x20 || c == '\u2028' || c == '\u2029')
                    out.append(String.format("\\u%04x", (int) c));
                else
                    out.append(c);
            }
        }
        out.append('"');
    }
}
