/*
 * Provides two JSON helpers. stringToJsonObject parses text and reports any failure as an
 * AppException. safeGetJsonValue reads one key without throwing: it first reduces a null object, a
 * missing key or a JSON null to a null value, then picks a conversion based on the requested
 * class.
 */
package com.seldefen.app.common;

import com.seldefen.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON reading that doesn't throw for a missing key.
 */
public class JsonUtils {

    public static JSONObject stringToJsonObject(String s) throws AppException {
        try {
            return new JSONObject(s);
        } catch (JSONException | NullPointerException e) {
            throw AppException.json(e);
        }
    }

    /**
     * The key's value as the type asked; a missing or null value (or one of another type) gives
     * false or 0 for Boolean and numbers, null otherwise.
     */
    @SuppressWarnings("unchecked")
    public static <T> T safeGetJsonValue(Class<T> type, JSONObject obj, String key) {
        Object v = obj == null || obj.isNull(key) ? null : obj.opt(key);
        if (type == Boolean.class) {
            // Only an actual Boolean or text equal to "true" in any case gives true; for example
            // "TRUE" gives true, while the number 1 gives false.
            return (T) Boolean.valueOf(v instanceof Boolean ? (Boolean) v : v != null && "true".equalsIgnoreCase(v.toString()));
        }
        if (type == Integer.class || type == Long.class || type == Double.class) {
            double d = 0;
            if (v instanceof Number) {
                d = ((Number) v).doubleValue();
            } else if (v != null) {
                try {
                    // Numeric text is parsed as a double and then cast, so "3.7" asked for as
                    // Integer gives 3, and unparseable text gives 0.
                    d = Double.parseDouble(v.toString());
                } catch (NumberFormatException e) {
                    d = 0;
                }
            }
            if (type == Integer.class) return (T) Integer.valueOf((int) d);
            if (type == Long.class) return (T) Long.valueOf((long) d);
            return (T) Double.valueOf(d);
        }
        if (type == String.class) {
            // Any value type is turned into text, so the number 5 gives "5".
            return v == null ? null : (T) v.toString();
        }
        if (type == JSONObject.class) {
            return v instanceof JSONObject ? (T) v : null;
        }
        if (type == JSONArray.class) {
            return v instanceof JSONArray ? (T) v : null;
        }
        // Any other class is returned only when the value is already an instance of it.
        return type.isInstance(v) ? (T) v : null;
    }
}
