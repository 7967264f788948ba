/*
 * Mutable record of one suggested friend: identity (uid, name, tx_id), a dynamic text, contact
 * fields and a registration time, each with an unchecked getter and setter. It does not implement
 * Serializable, so unlike NearUser it cannot go through Java serialization as is.
 */
package com.eltevio.seldefen.entity;

/**
 * A recommended friend (recommend_friends_url).
 */
public class RecommendFriends {
    private String uid;
    private String name;
    private String tx_id;
    private String dynamic;
    /**
     * email, qq and phone each stay null until set, so display code should check them before use.
     */
    private String email;
    private String qq;
    private String phone;
    private String company;
    /**
     * A long whose unit is not given here; a suggestion built without setRegist_time reports 0.
     */
    private long regist_time;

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

    public String getTx_id() {
        return tx_id;
    }

    public void setTx_id(String tx_id) {
        this.tx_id = tx_id;
    }

    public String getDynamic() {
        return dynamic;
    }

    public void setDynamic(String dynamic) {
        this.dynamic = dynamic;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public long getRegist_time() {
        return regist_time;
    }

    public void setRegist_time(long regist_time) {
        this.regist_time = regist_time;
    }
}
