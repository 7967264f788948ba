/*
 * Holds the logged-in user and moves it between JSON forms: parse reads a server reply object,
 * toJsonString writes the same six keys, and fromJsonString reads that text back through parse, so
 * the two formats stay paired. Keys missing from the object become null, and a missing id becomes
 * 0.
 */
package com.seldefen.app.bean;

import com.seldefen.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user as the server's login/register/profile replies give it.
 */
public class User extends Entity {
    private String name;
    private String phone;
    private String email;
    private String cookie;
    private String avatarUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCookie() {
        return cookie;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public static User parse(JSONObject obj) throws AppException {
        if (obj == null) {
            // A null object is reported as an AppException wrapping a JSONException, so callers
            // handle a single error type.
            throw AppException.json(new JSONException("no user"));
        }
        User u = new User();
        u.id = obj.optLong("id");
        u.name = obj.optString("name", null);
        u.phone = obj.optString("phone", null);
        u.email = obj.optString("email", null);
        // The cookie is stored as given, and toJsonString writes it too, so the saved text
        // includes the cookie.
        u.cookie = obj.optString("cookie", null);
        u.avatarUrl = obj.optString("avatarUrl", null);
        return u;
    }

    public String toJsonString() {
        try {
            // org.json's put with a null value leaves the key out, so null fields are absent from
            // the text and parse reads them back as null.
            return new JSONObject().put("id", id).put("name", name).put("phone", phone).put("email", email)
                    .put("cookie", cookie).put("avatarUrl", avatarUrl).toString();
        } catch (JSONException e) {
            // Null here also makes fromJsonString return null if it is handed this result.
            return null;
        }
    }

    /** The user kept by toJsonString, or null for null or bad text. */
    public static User fromJsonString(String s) {
        if (s == null) {
            return null;
        }
        try {
            return parse(new JSONObject(s));
        } catch (JSONException | AppException e) {
            return null;
        }
    }
}
