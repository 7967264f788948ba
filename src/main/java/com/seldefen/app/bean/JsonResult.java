/*
 * Reads a server response envelope: success flag, message, payload and paging numbers. The "type"
 * field decides the payload. LIST reads the "results" array, SINGLE reads the "result" object, and
 * NONE reads neither, so at most one payload getter returns non-null.
 */
package com.seldefen.app.bean;

import com.seldefen.app.AppException;
import com.seldefen.app.common.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonResult {
    private boolean success;
    private String message;
    private JSONObject resultObject;
    private JSONArray resultArray;
    private JsonResultType type;
    private int page;
    private int totalPage;
    private int limit;

    public JsonResult(String jsonString) throws AppException {
        JSONObject obj = JsonUtils.stringToJsonObject(jsonString);
        success = JsonUtils.safeGetJsonValue(Boolean.class, obj, "ret");
        message = JsonUtils.safeGetJsonValue(String.class, obj, "message");
        String typeString = JsonUtils.safeGetJsonValue(String.class, obj, "type");
        // valueOf needs the exact constant name; any other string throws IllegalArgumentException
        // instead of falling back to NONE.
        type = JsonResultType.valueOf(typeString);
        if (type == JsonResultType.LIST) {
            resultArray = JsonUtils.safeGetJsonValue(JSONArray.class, obj, "results");
        } else if (type == JsonResultType.SINGLE) {
            resultObject = JsonUtils.safeGetJsonValue(JSONObject.class, obj, "result");
        }
        // Paging keys are optional, and intOrZero maps a null lookup to 0. For example, a response
        // without "page" gives getPage() == 0.
        page = intOrZero(JsonUtils.safeGetJsonValue(Integer.class, obj, "page"));
        totalPage = intOrZero(JsonUtils.safeGetJsonValue(Integer.class, obj, "totalPage"));
        limit = intOrZero(JsonUtils.safeGetJsonValue(Integer.class, obj, "limit"));
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getResultObject() {
        return resultObject;
    }

    public JSONArray getResultArray() {
        return resultArray;
    }

    public int getPage() {
        return page;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getLimit() {
        return limit;
    }

    private static int intOrZero(Integer value) {
        return value == null ? 0 : value;
    }

    public enum JsonResultType {
        LIST, SINGLE, NONE
    }
}
