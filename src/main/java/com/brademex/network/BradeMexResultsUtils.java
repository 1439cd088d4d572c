package com.brademex.network;

import com.brademex.common.logging.BradeMexLog;
import com.droi.sdk.core.DroiObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads typed values out of the results of an ad server reply. Each gives null for a missing key.
 */
public class BradeMexResultsUtils {

    public static Object extractObjectBrademexResult(DroiObject results, String key) {
        return results.get(key);
    }

    public static String extractStringBrademexResult(DroiObject results, String key) {
        Object value = results.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * A number, or its decimal text as the server may send it.
     */
    public static Integer extractIntBrademexResult(DroiObject results, String key) {
        Object value = results.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? null : Integer.valueOf(value.toString().trim());
    }

    public static Boolean extractBoolBrademexResult(DroiObject results, String key) {
        Object value = results.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value == null ? null : Boolean.valueOf(value.toString());
    }

    /**
     * An object, or its JSON text; anything else throws JSONException.
     */
    public static JSONObject extractJSONObjectBrademexResult(DroiObject results, String key) throws JSONException {
        Object value = results.get(key);
        if (value instanceof Map) {
            return new JSONObject((Map) value);
        }
        return value == null ? null : new JSONObject(value.toString());
    }

    /**
     * An array, or its JSON text; anything else throws JSONException.
     */
    public static JSONArray extractJSONArrayBrademexResult(DroiObject results, String key) throws JSONException {
        Object value = results.get(key);
        if (value instanceof List) {
            return new JSONArray((List) value);
        }
        return value == null ? null : new JSONArray(value.toString());
    }

    public static ArrayList extractArrayListBradeMexResult(DroiObject results, String key) {
        Object value = results.get(key);
        return value instanceof ArrayList ? (ArrayList) value : null;
    }

    public static void printDroiObject(DroiObject results, String title) {
        BradeMexLog.d(title + ": " + results);
    }
}
