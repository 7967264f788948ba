/*
 * Turns the JSON array of the user's praised posts into PraiseItem objects, reading postId, title,
 * coverUrl and createTime from each element and filling defaults for missing keys.
 */
package com.seldefen.app.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A praised post of the user's my_praises list; id is the praised post's (goods) id.
 */
public class PraiseItem extends Entity {
    private String title;
    private String coverUrl;
    private Date createTime;

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public static List<PraiseItem> parseList(JSONArray array) {
        List<PraiseItem> list = new ArrayList<PraiseItem>();
        // A null array gives an empty list rather than null, so callers can always iterate.
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                PraiseItem p = new PraiseItem();
                // A missing postId gives id 0.
                p.id = obj.optLong("postId");
                p.title = obj.optString("title", "");
                p.coverUrl = obj.optString("coverUrl", null);
                // A missing createTime falls back to the current time, so every item has a date.
                p.createTime = new Date(obj.optLong("createTime", System.currentTimeMillis()));
                list.add(p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
