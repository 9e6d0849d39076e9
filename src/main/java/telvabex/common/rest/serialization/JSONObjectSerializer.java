/*
 * Turns Java values into the JSON model: maps become JSONObjects, collections and arrays become
 * Object[], Dates and java.lang values pass through, and other objects become JSONObjects built
 * from their public instance fields. serialiseValue is the recursive entry point that
 * serialiseMap, serialiseObject and serialiseArray call again for each nested value. Values for
 * which NotSet.isTrue returns true are dropped from maps and objects.
 */
package telvabex.common.rest.serialization;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class JSONObjectSerializer {
    public static Object serialise(Object obj) {
        return serialiseValue(obj);
    }

    public static Object serialiseValue(Object value) {
        if (value == null)
            return null;

        Class<? extends Object> valueType = value.getClass();

        // Order matters: Map is tested before Collection and arrays, so a JSONObject is copied as
        // a map; the "java.lang." test keeps String, Integer, Boolean and similar as they are.
        if (value instanceof Map)
            return serialiseMap((Map<?, ?>) value);
        else if (value instanceof Collection<?>)
            return serialiseArray(((Collection<?>) value).toArray());
        else if (valueType.isArray())
            return serialiseArray(value);
        else if (value instanceof Date)
            return value;
        else if (valueType.getName().startsWith("java.lang."))
            return value;
        else
            return serialiseObject(value);
    }

    private static JSONObject serialiseMap(Map<?, ?> map) {
        JSONObject jsonObject = new JSONObject();

        Iterator<?> memberIterator;
        // For a JSONObject its recorded member order is kept; other maps follow their own key
        // order.
        if (map instanceof JSONObject)
            memberIterator = ((JSONObject) map).getMemberNameIterator();
        else
            memberIterator = map.keySet().iterator();

        while (memberIterator.hasNext()) {
            String memberName = memberIterator.next().toString();
            // The value is looked up with the key's string form.
            Object value = map.get(memberName);
            if (NotSet.isTrue(value))
                continue;
            jsonObject.put(memberName, serialiseValue(value));
        }

        return jsonObject;
    }

    public static JSONObject serialiseObject(Object object) {
        JSONObject jsonObject = new JSONObject();

        Class<? extends Object> objectClass = object.getClass();

        Field[] fields = objectClass.getFields();
        for (Field field : fields) {
            // Static fields are skipped; DoNotSerialize always drops a field and
            // DoNotSerializeIfNull drops it only when null, otherwise a null field is written as
            // null.
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    String fieldName = field.getName();
                    Object value = field.get(object);

                    DoNotSerializeIfNull ignoreIfNull = field.getAnnotation(DoNotSerializeIfNull.class);
                    DoNotSerialize ignoreAlways = field.getAnnotation(DoNotSerialize.class);

                    if (ignoreAlways != null || (ignoreIfNull != null && value == null) || NotSet.isTrue(value))
                        continue;
                    else
                        jsonObject.put(fieldName, serialiseValue(value));

                } catch (IllegalArgumentException e) {
                    // A field that cannot be read is reported and left out, and serialisation
                    // continues with the next field.
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonObject;
    }

    /*
     * Serialize an array. - use serialise value on all array elements
     */
    private static Object[] serialiseArray(Object array) {
        Object[] jsonArray = new Object[Array.getLength(array)];
        int len = jsonArray.length;
        for (int i = 0; i < len; i++) {
            // Array.get boxes primitive elements, so an int[] becomes an Object[] of Integers.
            Object value = Array.get(array, i);
            jsonArray[i] = serialiseValue(value);
        }
        return jsonArray;
    }
}
