/*
 * Plain data holder for one reply, with a getter and setter per field and no logic of its own.
 * Each reply carries a list of SubList entries, which share its uid, user_name, tx_id, content and
 * reply_time fields but have no layer, x-prefixed or img_wh fields.
 */
package com.eltevio.seldefen.entity;

import java.util.HashMap;
import java.util.List;

/**
 * comment: 帖子评论信息和回复信息的list实体类
 */
public class ReplyList {
    /**
     * An int here, while SubList keeps its sub_id as a String.
     */
    private int reply_id;
    private String content;
    private String uid;
    private String user_name;
    private String tx_id;
    /**
     * reply_time and edit_time are plain longs; nothing here keeps edit_time at or after
     * reply_time.
     */
    private long reply_time;
    private long edit_time;
    private int layer;
    private int xid;
    private String xkind;
    private int xlen;
    /**
     * Declared as HashMap rather than Map, so setImg_wh accepts only a HashMap; keys and values
     * are both strings.
     */
    private HashMap<String, String> img_wh;
    /**
     * Null until set; getSub_list hands back the stored list itself, so adding to the result
     * changes this reply.
     */
    private List<SubList> sub_list;

    public int getReply_id() {
        return reply_id;
    }

    public void setReply_id(int reply_id) {
        this.reply_id = reply_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public long getReply_time() {
        return reply_time;
    }

    public void setReply_time(long reply_time) {
        this.reply_time = reply_time;
    }

    public long getEdit_time() {
        return edit_time;
    }

    public void setEdit_time(long edit_time) {
        this.edit_time = edit_time;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getXid() {
        return xid;
    }

    public void setXid(int xid) {
        this.xid = xid;
    }

    public String getXkind() {
        return xkind;
    }

    public void setXkind(String xkind) {
        this.xkind = xkind;
    }

    public int getXlen() {
        return xlen;
    }

    public void setXlen(int xlen) {
        this.xlen = xlen;
    }

    public HashMap<String, String> getImg_wh() {
        return img_wh;
    }

    public void setImg_wh(HashMap<String, String> img_wh) {
        this.img_wh = img_wh;
    }

    public List<SubList> getSub_list() {
        return sub_list;
    }

    public void setSub_list(List<SubList> sub_list) {
        this.sub_list = sub_list;
    }
}
