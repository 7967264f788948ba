/*
 * Serializable data holder for one row of a chat user list: the other user, the latest message
 * with its kind and length, and an unread count. All fields are set and read through plain
 * accessors with no checks.
 */
package com.eltevio.seldefen.entity;

import java.io.Serializable;

/**
 * 聊天用户列表
 */
public class ChartUser implements Serializable {

    private String uid;// 	String 	用户id
    private String tx_id;// 用户头像
    private String name;//名字
    private String xkind;//	聊天内容种类(text -- 文字,audio -- 语音,video -- 视频)
    /**
     * Time and length are longs and read 0 when never set.
     */
    private long xlen;// 内容长度
    private long time;// 	创建时间
    private String from_uid;//发送用户id
    private int xid;// 机构id
    /**
     * msg_id is an int here but a string in FriendMsgInfo, so passing it between the two needs
     * conversion.
     */
    private int msg_id;// 最新聊天id,点进聊天需要传入该值,再次联网获取
    /**
     * Defaults to 0 when never set, which reads as no unread messages.
     */
    private int msg_new;// 未读聊天消息数目
    private String msg;//最新消息

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getXkind() {
        return xkind;
    }

    public void setXkind(String xkind) {
        this.xkind = xkind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getXlen() {
        return xlen;
    }

    public void setXlen(long xlen) {
        this.xlen = xlen;
    }

    public String getFrom_uid() {
        return from_uid;
    }

    public void setFrom_uid(String from_uid) {
        this.from_uid = from_uid;
    }

    public String getTx_id() {
        return tx_id;
    }

    public void setTx_id(String tx_id) {
        this.tx_id = tx_id;
    }

    public int getXid() {
        return xid;
    }

    public void setXid(int xid) {
        this.xid = xid;
    }

    public int getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(int msg_id) {
        this.msg_id = msg_id;
    }

    public int getMsg_new() {
        return msg_new;
    }

    public void setMsg_new(int msg_new) {
        this.msg_new = msg_new;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
