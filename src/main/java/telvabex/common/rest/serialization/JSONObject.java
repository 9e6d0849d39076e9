/*
 * Represents a parsed JSON object as a map that also remembers the order in which members were
 * first added. members holds the values and memberNames the order; put, remove and clear keep both
 * in step, while getMemberNames, getMemberNameIterator and toString follow that order and keySet,
 * values and entrySet follow HashMap order. Typed getters convert stored values by type check or
 * by parsing their toString form, and getTimecode builds a Timecode from a nested object holding
 * "secs", "frm" or "txt".
 */
package telvabex.common.rest.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.restapi.dto.assets.Timecode;

public class JSONObject implements Map<String, Object> {
    private Map<String, Object> members;
    /**
     * Insertion order of member names; each name appears once because put adds it only when absent
     * from members.
     */
    private List<String> memberNames;

    public JSONObject() {
        members = new HashMap<>();
        memberNames = new ArrayList<>();
    }

    @Override
    public Object put(String name, Object value) {
        // Overwriting an existing member keeps its original position in the order.
        if (!members.containsKey(name)) {
            memberNames.add(name);
        }

        return members.put(name, value);
    }

    @Override
    public Object get(Object key) {
        return members.get(key);
    }

    public String[] getMemberNames() {
        // Returns a new array, so changing it does not affect the object.
        return memberNames.toArray(new String[memberNames.size()]);
    }

    public Iterator<String> getMemberNameIterator() {
        return memberNames.iterator();
    }

    public String getString(String memberName) {
        return getString(memberName, null);
    }

    public String getString(String memberName, String defaultValue) {
        if (members.containsKey(memberName)) {
            Object value = members.get(memberName);
            // A member present with a null value yields null, not defaultValue; the default
            // applies only when the name is absent.
            return value != null ? value.toString() : null;
        } else
            return defaultValue;
    }

    public String getMandatoryString(String memberName) throws Exception {
        String s = getString(memberName, null);
        // An absent member and one stored as null both raise this exception.
        if (s == null)
            throw new Exception("Property '" + memberName + "' - not found");
        else
            return s;
    }

    public Integer getInteger(String memberName) {
        if (members.containsKey(memberName)) {
            Object value = members.get(memberName);
            // Non-Integer values are parsed from their string form: a Long 42 gives 42, while a
            // Double 3.0 gives "3.0" and a NumberFormatException.
            if (value != null)
                return value instanceof Integer ? (Integer) value : Integer.parseInt(value.toString());
            else
                return null;
        } else
            return null;
    }

    public Integer getInteger(String memberName, Integer defaultValue) {
        if (members.containsKey(memberName)) {
            Object value = members.get(memberName);
            // As with getString, a present member with a null value returns null rather than
            // defaultValue.
            return value != null ? (value instanceof Integer ? (Integer) value : Integer.parseInt(value.toString())) : null;
        } else
            return defaultValue;
    }

    public int getInt(String memberName, int defaultValue) {
        if (members.containsKey(memberName)) {
            Object value = members.get(memberName);
            // Null and empty-string values fall back to the default, so "" gives defaultValue
            // while "7" gives 7.
            return value != null && value.toString().length() > 0 ? (value instanceof Integer ? (Integer) value : Integer.parseInt(value.toString())) : defaultValue;
        } else
            return defaultValue;
    }

    public int getMandatoryInteger(String memberName) throws Exception {
        Integer i = getInteger(memberName);
        // Reports a missing or null member as IllegalArgumentException, unlike getMandatoryString.
        if (i == null)
            throw new IllegalArgumentException("Property '" + memberName + "' - not found");
        else
            return i;
    }

    public Long getLong(String memberName) {
        // No containsKey check here: absent members and null values both give null.
        Object value = members.get(memberName);
        return value != null ? (value instanceof Long ? (Long) value : Long.parseLong(value.toString())) : null;
    }

    public long getLong(String memberName, long defaultValue) {
        // Absent and null both yield defaultValue; strings such as "12" are parsed.
        Object value = members.get(memberName);
        return value != null ? (value instanceof Long ? (Long) value : Long.parseLong(value.toString())) : defaultValue;
    }

    public Long getLong(String memberName, Long defaultValue) {
        Object value = members.get(memberName);
        return value != null ? (value instanceof Long ? (Long) value : Long.valueOf(Long.parseLong(value.toString()))) : defaultValue;
    }

    public Double getDouble(String memberName) {
        Object value = members.get(memberName);
        return value != null ? (value instanceof Double ? (Double) value : Double.parseDouble(value.toString())) : null;
    }

    public double getDouble(String memberName, double defaultValue) {
        Object value = members.get(memberName);
        return value != null ? (value instanceof Double ? (Double) value : Double.parseDouble(value.toString())) : defaultValue;
    }

    public Boolean getBoolean(String memberName) {
        Object value = members.get(memberName);
        // Non-Boolean values go through Boolean.parseBoolean, so only "true" in any letter case
        // gives true and every other string gives false.
        return value != null ? (value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString())) : null;
    }

    public boolean getBoolean(String memberName, boolean defaultValue) {
        Object value = members.get(memberName);
        return value != null ? (value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString())) : defaultValue;
    }

    public String[] getStringArray(String memberName) {
        // Only a JSONArray member counts; a missing member or a value of any other type gives
        // null.
        JSONArray jsonArray = getJSONArray(memberName);
        if (jsonArray != null) {
            String[] stringArray = new String[jsonArray.size()];
            for (int i = 0; i < stringArray.length; i++) {
                Object value = jsonArray.get(i);
                // Elements keep their position; null elements stay null instead of becoming
                // "null".
                stringArray[i] = value != null ? value.toString() : null;
            }
            return stringArray;
        } else
            return null;
    }

    public List<String> getStringArrayList(String memberName) {
        JSONArray jsonArrayList = getJSONArray(memberName);
        if (jsonArrayList != null) {
            List<String> stringArray = new ArrayList<>(jsonArrayList.size());
            for (Object value : jsonArrayList) {
                stringArray.add(value != null ? value.toString() : null);
            }
            return stringArray;
        } else
            return null;
    }

    public int[] getIntArray(String memberName) {
        JSONArray jsonArray = getJSONArray(memberName);
        if (jsonArray != null) {
            int[] intArray = new int[jsonArray.size()];
            for (int i = 0; i < jsonArray.size(); i++)
                intArray[i] = Integer.parseInt(jsonArray.get(i).toString());
            return intArray;
        } else
            return null;
    }

    public JSONArray getJSONArray(String memberName) {
        Object value = members.get(memberName);
        // A value of another type yields null, just like a missing member.
        return value != null ? (value instanceof JSONArray ? (JSONArray) value : null) : null;
    }

    public JSONObject getJSONObject(String memberName) {
        Object value = members.get(memberName);
        return value != null ? (value instanceof JSONObject ? (JSONObject) value : null) : null;
    }

    public String getJSONLiteral(String memberName, String existingJsonLiteral) {
        Object value = members.get(memberName);
        if (value != null) {
            try {
                // Converts the member back to JSON text; on a serialization exception the trace is
                // printed and the fallback text is returned.
                return JSONSerializer.serialise(value);
            } catch (Exception e) {
                e.printStackTrace();
                return existingJsonLiteral;
            }
        } else
            return existingJsonLiteral;
    }


    public String getJSONLiteral(String memberName) {
        Object value = members.get(memberName);
        if (value != null) {
            try {
                return JSONSerializer.serialise(value);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else
            return null;
    }

    public Timecode getTimecode(String memberName) {
        if (members.containsKey(memberName)) {
            JSONObject jsonTimecode = (JSONObject) members.get(memberName);
            if (jsonTimecode != null) {
                // The forms are tried in order: "secs" first, then "frm", then "txt", with "fmt"
                // defaulting to 0 in each; a nested object with none of them gives null.
                if (jsonTimecode.containsKey("secs")) {
                    double seconds = jsonTimecode.getDouble("secs", 0);
                    short format = (short) jsonTimecode.getInt("fmt", 0);
                    return new Timecode(telvabex.util.Timecode.newTimecode(seconds, format));
                } else if (jsonTimecode.containsKey("frm"))
                    return Timecode.fromRemote(jsonTimecode.getInt("frm", 0), (short) jsonTimecode.getInt("fmt", 0));
                else if (jsonTimecode.containsKey("txt")) {
                    short format = (short) jsonTimecode.getInt("fmt", 0);
                    return Timecode.fromRemote(jsonTimecode.getString("txt"), format);
                }
            }
        }
        return null;
    }


    @Override
    public int size() {
        return members.size();
    }

    @Override
    public boolean isEmpty() {
        return members.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return members.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return members.containsValue(value);
    }

    @Override
    public Object remove(Object key) {
        // Removes the name from the order list too, so later iteration and toString skip it.
        memberNames.remove(key);
        return members.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> m) {
        // Bulk insertion is refused; members must be added one by one through put so their order
        // is recorded.
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        memberNames.clear();
        members.clear();
    }

    @Override
    public Set<String> keySet() {
        // Backed by the HashMap, so the order here differs from getMemberNames.
        return members.keySet();
    }

    @Override
    public Collection<Object> values() {
        return members.values();
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return members.entrySet();
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Names are written unquoted and string values are quoted without escaping, e.g.
        // {a:"x",n:1,z:null}.
        for (int i = 0; i < memberNames.size(); i++) {
            String memberName = memberNames.get(i);
            if (i > 0)
                sb.append(",");
            sb.append(memberName).append(":");
            Object value = get(memberName);
            if (value == null)
                sb.append("null");
            else if (value instanceof String)
                sb.append("\"").append(value).append("\"");
            else
                sb.append(value.toString());
        }
        sb.append("}");
        return sb.toString();
    }
}
