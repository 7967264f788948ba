/*
 * Turns JSON objects into Comment beans, with defaults for missing fields. The list parser skips
 * any entry that is not a JSON object.
 */
package com.seldefen.app.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A comment on a post (a goods item), as the comments and add_comment replies give it.
 */
public class Comment extends Entity {
    private String userName;
    private String content;
    private long layer;
    private Date createTime;

    public String getUserName() {
        return userName;
    }

    public String getContent() {
        return content;
    }

    public long getLayer() {
        return layer;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public static Comment parseComment(JSONObject obj) {
        Comment c = new Comment();
        if (obj == null) {
            // A null object gives a comment with id 0, layer 0 and null fields.
            return c;
        }
        c.id = obj.optLong("id");
        c.userName = obj.optString("userName", "");
        c.content = obj.optString("content", "");
        c.layer = obj.optLong("layer");
        // A missing createTime becomes the time of parsing.
        c.createTime = new Date(obj.optLong("createTime", System.currentTimeMillis()));
        return c;
    }

    public static List<Comment> parseCommentList(JSONArray array) {
        List<Comment> list = new ArrayList<Comment>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                // getJSONObject throws for an entry that is not an object; that entry is skipped
                // and the rest are still parsed.
                list.add(parseComment(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
