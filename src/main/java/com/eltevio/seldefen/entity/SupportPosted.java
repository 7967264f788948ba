/*
 * Mutable record of one user who liked a post, with unchecked getters and setters for each field.
 */
package com.eltevio.seldefen.entity;

/**
 * A user who liked a post (bbs_praise_topn_url).
 */
public class SupportPosted {
    private String uid;
    private String name;
    private String phone;
    private String addr;
    private String img_id;
    /**
     * The seconds are stored as text: Long.parseLong("60") gives 60 (one minute), while an empty
     * value throws NumberFormatException and a null value throws too.
     */
    private String praise_time; // seconds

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getImg_id() {
        return img_id;
    }

    public void setImg_id(String img_id) {
        this.img_id = img_id;
    }

    public String getPraise_time() {
        return praise_time;
    }

    /**
     * Takes the time as a String, so nothing checks that it holds digits.
     */
    public void setPraise_time(String praise_time) {
        this.praise_time = praise_time;
    }
}
