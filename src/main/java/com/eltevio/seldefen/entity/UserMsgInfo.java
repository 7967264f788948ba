/*
 * Holds one entry of a user's message list: string fields, two longs, an int msg_new and two
 * android Drawable fields that keep image objects rather than ids. There is no logic beyond
 * getters and setters, except that bIsOwner is a public field read and written directly.
 */
package com.eltevio.seldefen.entity;

import android.graphics.drawable.Drawable;

public class UserMsgInfo {

    private String uid; //列表返回结构
    private String msg;
    private String msg_id;
    /**
     * xid is a String here, while ReplyList and PostsDetailsApi keep xid as an int, so moving
     * values across needs conversion.
     */
    private String xid;
    private String xkind;
    private String tx_id;
    private String name;
    private String from_uid;

    /**
     * tx and nmBmp hold Drawable references, so an instance keeps those drawables reachable for as
     * long as it is itself held.
     */
    private Drawable tx;
    private Drawable nmBmp;

    private long time;
    private long xlen;
    /**
     * Set to 0 explicitly, which matches the int default.
     */
    private int msg_new = 0;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getXkind() {
        return xkind;
    }

    public void setXkind(String xkind) {
        this.xkind = xkind;
    }

    public String getTx_id() {
        return tx_id;
    }

    public void setTx_id(String tx_id) {
        this.tx_id = tx_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFrom_uid() {
        return from_uid;
    }

    public void setFrom_uid(String from_uid) {
        this.from_uid = from_uid;
    }

    public Drawable getTx() {
        return tx;
    }

    public void setTx(Drawable tx) {
        this.tx = tx;
    }

    public Drawable getNmBmp() {
        return nmBmp;
    }

    public void setNmBmp(Drawable nmBmp) {
        this.nmBmp = nmBmp;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getXlen() {
        return xlen;
    }

    public void setXlen(long xlen) {
        this.xlen = xlen;
    }

    public int getMsg_new() {
        return msg_new;
    }

    public void setMsg_new(int msg_new) {
        this.msg_new = msg_new;
    }

    /**
     * Public with no accessors and true by default, unlike every other field here.
     */
    public boolean bIsOwner = true;
}
