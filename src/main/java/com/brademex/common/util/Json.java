package com.brademex.common.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Json {

    /**
     * A JSON object string to a map of its values as strings. Null or empty gives an empty map;
     * anything that is not a JSON object throws JSONException.
     */
    public static Map<String, String> jsonStringToMap(String jsonString) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        if (jsonString == null || jsonString.isEmpty()) {
            return map;
        }
        JSONObject jsonObject = new JSONObject(jsonString);
        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, jsonObject.getString(key));
        }
        return map;
    }
}
