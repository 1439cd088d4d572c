// Stand-in for the Droi cloud SDK's DroiObject (the SDK is not served): a named bag of values,
// whose subclasses carry @DroiExpose fields and are registered before a cloud call decodes them.
package com.droi.sdk.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DroiObject {
    private static final Set<Class<?>> sCustomClasses = new CopyOnWriteArraySet<>();

    private final String mClassName;
    private final Map<String, Object> mValues = new HashMap<>();

    protected DroiObject() {
        mClassName = getClass().getSimpleName();
    }

    private DroiObject(String className) {
        mClassName = className;
    }

    public static DroiObject create(String className) {
        return new DroiObject(className);
    }

    public static void registerCustomClass(Class<? extends DroiObject> customClass) {
        sCustomClasses.add(customClass);
    }

    static boolean isRegistered(Class<?> customClass) {
        return sCustomClasses.contains(customClass);
    }

    public void put(String key, Object value) {
        mValues.put(key, value);
    }

    public Object get(String key) {
        return mValues.get(key);
    }

    JSONObject toJson() throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        for (Field field : exposedFields(getClass())) {
            json.put(field.getName(), field.get(this));
        }
        return json;
    }

    void fromJson(JSONObject json) throws JSONException, IllegalAccessException {
        for (Field field : exposedFields(getClass())) {
            if (json.isNull(field.getName())) {
                continue;
            }
            Object value = json.get(field.getName());
            if (DroiObject.class.isAssignableFrom(field.getType())) {
                DroiObject object = create(field.getName());
                Map<?, ?> map = (Map<?, ?>) toValue(value);
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    object.put((String) entry.getKey(), entry.getValue());
                }
                value = object;
            }
            field.set(this, value);
        }
    }

    /** Objects become Maps and arrays ArrayLists; numbers stay as org.json read them. */
    private static Object toValue(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static ArrayList<Field> exposedFields(Class<?> type) {
        ArrayList<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != DroiObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(DroiExpose.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    @Override
    public String toString() {
        return mClassName + mValues;
    }
}
