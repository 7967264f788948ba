/*
 * Serializable data holder for one chat message: sender id, text, message id, time, length, kind
 * and avatar id, each with a plain getter and setter.
 */
package com.eltevio.seldefen.entity;

import java.io.Serializable;

/**
 * 聊天信息
 */
public class FriendMsgInfo implements Serializable {
    private String uid;// 	    String 	用户id
    private String msg;// 	    String 	聊天内容
    /**
     * msg_id is a string here, while ChartUser holds it as an int.
     */
    private String msg_id;// 	String 	新聊天id
    private long time;//	    int 	创建时间
    private String xId;// 	String 	词典
    /**
     * time and xlen are longs and default to 0; the string fields stay null until set.
     */
    private long xlen;// 	    int 	聊天长度,可根据该值设置聊天气泡的大小
    private String xking;// 	String 	字典类型(text -- 文字,audio -- 语音,video -- 视频)
    private String tx_id;//用户头像id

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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Accessor names follow the field names as they stand, getxId and getXking, so any name-based
     * mapping must use these exact spellings.
     */
    public String getxId() {
        return xId;
    }

    public void setxId(String xId) {
        this.xId = xId;
    }

    public long getXlen() {
        return xlen;
    }

    public void setXlen(long xlen) {
        this.xlen = xlen;
    }

    public String getXking() {
        return xking;
    }

    public void setXking(String xking) {
        this.xking = xking;
    }

    public String getTx_id() {
        return tx_id;
    }

    public void setTx_id(String tx_id) {
        this.tx_id = tx_id;
    }
}
