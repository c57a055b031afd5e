/*
 * Flattens a JSON object's top-level members into a map of strings for callers that want plain
 * text values.
 */
package com.ralnenor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class JsonUtils {

    /**
     * Each top-level key, with its value as a string.
     */
    public static HashMap<String, String> toStringMap(JSONObject json) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A getString failure throws JSONException out of the method, so no partial map is
            // returned.
            map.put(key, json.getString(key));
        }
        return map;
    }
}
