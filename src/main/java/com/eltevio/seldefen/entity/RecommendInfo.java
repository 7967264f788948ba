/*
 * Serializable, mutable record of one channel with its counts, distance and labels, plus an info
 * field of the same type that can hold a second RecommendInfo. Serializing the outer object also
 * serializes any nested one. The setters store values unchecked, and info stays null until setInfo
 * is called.
 */
package com.eltevio.seldefen.entity;

/**
 * A recommended or nearby channel.
 */
public class RecommendInfo implements java.io.Serializable {
    private String id;
    private String uid;
    private String kind;
    private String desc;
    private String img_id;
    private String label;
    private String address;
    private String sort_id;
    /**
     * An int whose unit is not given here; it defaults to 0 when unset.
     */
    private int distance;
    /**
     * user_num and recom_num are plain int counts that default to 0; nothing here stops a negative
     * value.
     */
    private int user_num;
    private int recom_num;
    private long create_time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImg_id() {
        return img_id;
    }

    public void setImg_id(String img_id) {
        this.img_id = img_id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSort_id() {
        return sort_id;
    }

    public void setSort_id(String sort_id) {
        this.sort_id = sort_id;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getUser_num() {
        return user_num;
    }

    public void setUser_num(int user_num) {
        this.user_num = user_num;
    }

    public int getRecom_num() {
        return recom_num;
    }

    public void setRecom_num(int recom_num) {
        this.recom_num = recom_num;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    /** The channel's own details, fetched apart (ChannelActivity.getGz). */
    private RecommendInfo info;

    /**
     * Returns null until setInfo has run, so a call such as getInfo().getDesc() must check for
     * null first.
     */
    public RecommendInfo getInfo() {
        return info;
    }

    /**
     * Stores the reference as given, with no copy, so later changes to the passed object show
     * through getInfo.
     */
    public void setInfo(RecommendInfo info) {
        this.info = info;
    }
}
