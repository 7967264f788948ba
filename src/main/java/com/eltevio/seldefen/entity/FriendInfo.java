/*
 * Mutable record of one friend's contact details plus the group number it is listed under. Each
 * field has a plain getter and setter with no checks, so null strings and any int group are stored
 * exactly as given. Unlike ActsInfo, it does not implement Serializable.
 */
package com.eltevio.seldefen.entity;

/**
 * A friend of the friends hub (sns_good_friends, sns_net_friends, sns_unkown_friends) and the group it is shown in.
 */
public class FriendInfo {
    private String uid;
    private String name;
    private String nick;
    private String phone;
    private String email;
    private String qq;
    private String short_num;
    private String home_addr;
    private String desc;
    private String tx_id;
    /**
     * A long with no unit given here; a friend built without setTime reports 0.
     */
    private long time;
    /**
     * Defaults to 0 if setGroup is never called, so code that sorts friends by this value puts
     * such a friend in group 0.
     */
    private int group;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getShort_num() {
        return short_num;
    }

    public void setShort_num(String short_num) {
        this.short_num = short_num;
    }

    public String getHome_addr() {
        return home_addr;
    }

    public void setHome_addr(String home_addr) {
        this.home_addr = home_addr;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTx_id() {
        return tx_id;
    }

    public void setTx_id(String tx_id) {
        this.tx_id = tx_id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getGroup() {
        return group;
    }

    /**
     * Accepts any int, including negative values; no range is checked.
     */
    public void setGroup(int group) {
        this.group = group;
    }
}
