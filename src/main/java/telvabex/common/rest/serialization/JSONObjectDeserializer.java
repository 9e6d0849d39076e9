/*
 * Copies members of a JSONObject into the public fields of an existing object by reflection,
 * matching each field name to a member name and converting the value to the field's type. Fields
 * without a matching member keep their current values, while a member stored as null sets its
 * field to null. The same target is returned.
 */
package telvabex.common.rest.serialization;

import java.lang.reflect.Field;
import java.util.Date;

import telvabex.catdv.server.restapi.dto.assets.Timecode;

public class JSONObjectDeserializer {
    public static <T> T deserialize(JSONObject jsonObject, T target) throws Exception {
        Field[] targetFields = target.getClass().getFields();
        for (int i = 0; i < targetFields.length; i++) {
            Field field = targetFields[i];
            String fieldName = field.getName();
            if (jsonObject.containsKey(fieldName)) {
                Object value = jsonObject.get(fieldName);
                if (value != null) {
                    Class<?> fieldType = field.getType();
                    // A value already of the field's type is stored directly; the branches below
                    // convert otherwise, and unlisted types get the raw value.
                    if (fieldType.isAssignableFrom(value.getClass()))
                        field.set(target, value);
                    else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                        // A Long is narrowed with a cast, keeping its low 32 bits; other values
                        // are parsed from their string form, e.g. "12" gives 12.
                        if (value instanceof Long)
                            field.set(target, (int) ((Long) value).longValue());
                        else
                            field.set(target, Integer.parseInt(value.toString()));
                    } else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
                        field.set(target, Long.parseLong(value.toString()));
                    } else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                        field.set(target, Double.parseDouble(value.toString()));
                    } else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
                        field.set(target, Float.parseFloat(value.toString()));
                    } else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
                        field.set(target, Boolean.parseBoolean(value.toString()));
                    } else if (fieldType.equals(Date.class)) {
                        // Dates are read as milliseconds since the epoch, e.g. 0 gives the epoch
                        // itself.
                        field.set(target, new Date(Long.parseLong(value.toString())));
                    } else if (fieldType.equals(Timecode.class)) {
                        JSONObject jsonTimecode = (JSONObject) value;
                        Integer fmt = jsonTimecode.getInteger("fmt");
                        Integer frm = jsonTimecode.getInteger("frm");
                        Double secs = jsonTimecode.getDouble("secs");

                        // Seconds take precedence over a frame count; when neither is present the
                        // field is left unchanged.
                        if (secs != null)
                            field.set(target, Timecode.fromRemote(secs.doubleValue(), fmt.shortValue()));
                        else if (frm != null)
                            field.set(target, Timecode.fromRemote(frm.intValue(), fmt.shortValue()));
                    } else
                        field.set(target, value);
                } else
                    field.set(target, null);
            }
        }
        return target;
    }

}
