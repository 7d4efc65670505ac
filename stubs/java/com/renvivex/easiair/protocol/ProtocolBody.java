// Stand-in part of the native "protocol" library: the JSON body of a frame, called from stubs/native/protocol.c.
package com.renvivex.easiair.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The body is a JSON object of the fields a message class adds to Message (non-static,
 * non-transient, named as in Java); nested beans become objects and arrays become arrays. Null
 * fields are left out.
 */
final class ProtocolBody {

    private ProtocolBody() {
    }

    static byte[] write(Message message) throws Exception {
        return toJson(message).toString().getBytes(StandardCharsets.UTF_8);
    }

    static void read(Message message, byte[] body) throws Exception {
        fill(message, new JSONObject(new String(body, StandardCharsets.UTF_8)));
    }

    private static JSONObject toJson(Object bean) throws IllegalAccessException, JSONException {
        JSONObject json = new JSONObject();
        for (Field field : fields(bean.getClass())) {
            Object value = field.get(bean);
            if (value != null) {
                json.put(field.getName(), toJsonValue(value));
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) throws IllegalAccessException, JSONException {
        if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                Object item = Array.get(value, i);
                array.put(item == null ? JSONObject.NULL : toJsonValue(item));
            }
            return array;
        }
        return toJson(value);
    }

    private static void fill(Object bean, JSONObject json) throws Exception {
        for (Field field : fields(bean.getClass())) {
            if (json.has(field.getName()) && !json.isNull(field.getName())) {
                field.set(bean, fromJson(field.getType(), json.get(field.getName())));
            }
        }
    }

    private static Object fromJson(Class<?> type, Object value) throws Exception {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == byte.class || type == Byte.class) {
            return ((Number) value).byteValue();
        } else if (type == short.class || type == Short.class) {
            return ((Number) value).shortValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        } else if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        } else if (type == boolean.class || type == Boolean.class) {
            return (Boolean) value;
        } else if (type == String.class) {
            return value.toString();
        } else if (type.isArray()) {
            JSONArray json = (JSONArray) value;
            Object array = Array.newInstance(type.getComponentType(), json.length());
            for (int i = 0; i < json.length(); i++) {
                Array.set(array, i, fromJson(type.getComponentType(), json.get(i)));
            }
            return array;
        }
        Object bean = type.getConstructor().newInstance();
        fill(bean, (JSONObject) value);
        return bean;
    }

    /** The fields below Message, from the class itself up its superclasses. */
    private static List<Field> fields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Message.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
