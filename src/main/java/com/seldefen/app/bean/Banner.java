package com.seldefen.app.bean;

import com.seldefen.app.enums.BannerType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A scroll image of the home page: what it shows (cover, title) and what a tap opens (type, id,
 * linkUrl).
 */
public class Banner extends Entity {
    private String cover;
    private String title;
    private String linkUrl;
    private BannerType type;

    public String getCover() {
        return cover;
    }

    public String getTitle() {
        return title;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public BannerType getType() {
        return type;
    }

    /** A banner with an unknown type is left out. */
    public static List<Banner> parseList(JSONArray array) {
        List<Banner> list = new ArrayList<Banner>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                Banner b = new Banner();
                b.id = obj.optLong("id");
                b.cover = obj.optString("cover", null);
                b.title = obj.optString("title", "");
                b.linkUrl = obj.optString("linkUrl", null);
                b.type = BannerType.valueOf(obj.getString("type"));
                list.add(b);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
