/*
 * Read-only view of one latest post: it has getters and no setters.
 */
package com.eltevio.seldefen.entity;

/**
 * A channel's latest post (flist of new_channel_home_url).
 */
public class LastPosts {
    private String uid;
    private String user_name;
    private String tx_id;
    private String kind_id;
    private String title;
    private String content;
    private String cs; // post link
    /**
     * The seconds are held as text, so callers must parse them, e.g. "3600" gives 3600 (one hour).
     * Long.parseLong throws NumberFormatException on an empty or non-numeric string.
     */
    private String save_time; // seconds

    public String getUid() {
        return uid;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getTx_id() {
        return tx_id;
    }

    public String getKind_id() {
        return kind_id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCs() {
        return cs;
    }

    public String getSave_time() {
        return save_time;
    }
}
