/*
 * Serializable, mutable record of one feed entry. It holds the acting user (uid, user_name,
 * tx_id), kind and kind_id, the text fields (title, content, msg, tips), a place and a read mark.
 * Every field has an unchecked getter and setter, and all fields are Strings or primitives, so the
 * object can be serialized as is.
 */
package com.eltevio.seldefen.entity;

/**
 * A feed item (@me, friends, all): who did what on which post.
 */
public class TrendsInfo implements java.io.Serializable {
    private String feed_id;
    private String uid;
    private String user_name;
    private String tx_id;
    private String kind;
    private String kind_id;
    private String title;
    private String content;
    private String msg;
    private String cs; // post link
    private String tips;
    private String loc_addr;
    /**
     * Defaults to false, so an entry built without setReaded counts as unread.
     */
    private boolean readed;
    /**
     * Multiply by 1000 for java.util.Date; for example, 45 becomes 45000.
     */
    private long save_time; // seconds

    public String getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getTx_id() {
        return tx_id;
    }

    public void setTx_id(String tx_id) {
        this.tx_id = tx_id;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getKind_id() {
        return kind_id;
    }

    public void setKind_id(String kind_id) {
        this.kind_id = kind_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getCs() {
        return cs;
    }

    public void setCs(String cs) {
        this.cs = cs;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getLoc_addr() {
        return loc_addr;
    }

    public void setLoc_addr(String loc_addr) {
        this.loc_addr = loc_addr;
    }

    /**
     * Named isReaded to match the boolean field, following the JavaBeans is-prefix for boolean
     * getters.
     */
    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public long getSave_time() {
        return save_time;
    }

    public void setSave_time(long save_time) {
        this.save_time = save_time;
    }
}
