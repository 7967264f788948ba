/*
 * Builds Category beans from server JSON. Name, introduction and cover come from the top level,
 * while the short code and numeric id come from a nested "extra" object.
 */
package com.seldefen.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends Entity {
    public String categoryShort;
    public long categoryId;
    public String description;
    public String thumbUrl;
    public String name;

    public static Category parse(JSONObject jsonObj) {
        Category c = new Category();
        // Fields are read in order, so a missing key stops parsing at that point. The partly
        // filled object is still returned, never null.
        try {
            c.name = jsonObj.getString("name");
            JSONObject extraObj = jsonObj.getJSONObject("extra");
            c.categoryShort = extraObj.getString("categoryShort");
            c.categoryId = extraObj.getLong("categoryId");
            c.description = jsonObj.getString("introduction");
            c.thumbUrl = jsonObj.getString("cover");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return c;
    }

    public static List<Category> parseList(JSONArray jsonArray) {
        List<Category> categories = new ArrayList<Category>();
        try {
            // An element that is not an object ends the loop, and the categories parsed so far are
            // returned.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                categories.add(Category.parse(obj));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return categories;
    }
}
