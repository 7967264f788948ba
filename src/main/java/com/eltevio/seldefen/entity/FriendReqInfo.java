/*
 * Mutable record of one friend request, with plain getters and setters that store values
 * unchecked.
 */
package com.eltevio.seldefen.entity;

/**
 * A friend request (get_mkf_reqs).
 */
public class FriendReqInfo {
    private String mf_id;
    private String uid;
    private String user_name;
    private String tx_id;
    /**
     * An int that defaults to 0; this class gives it no meaning, so code that compares it must
     * agree with whatever fills it.
     */
    private int flag;
    /**
     * Multiply by 1000 for java.util.Date; for example, 90 becomes 90000 ms.
     */
    private long time; // seconds

    public String getMf_id() {
        return mf_id;
    }

    public void setMf_id(String mf_id) {
        this.mf_id = mf_id;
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

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
