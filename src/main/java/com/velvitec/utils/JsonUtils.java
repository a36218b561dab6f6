/*
 * Null-tolerant wrappers over org.json that build an object from text and read one string field.
 */
package com.velvitec.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /** Null when the text is null or not a JSON object. */
    public static JSONObject createJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Null when the key is absent or JSON null. */
    public static String getString(JSONObject json, String key) {
        // optString turns non-string values into text, so a number 5 comes back as "5"; a null
        // json argument throws NullPointerException.
        return json.isNull(key) ? null : json.optString(key);
    }
}
