/*
 * Holds one record for the pin_dao_info table named in its @Table annotation, each @Column field
 * naming its column, alongside kind_id and last_post marked @Transient and addr and distance with
 * no annotation at all. Every field is a String, long, int or boolean, so default Java
 * serialization covers the whole object. Equality ignores most fields: equals looks only at the
 * other object's id, matching it first against this kind_id and then against this id.
 */
package com.eltevio.seldefen.entity;

import com.ixmerel.tools.db.annotation.Column;
import com.ixmerel.tools.db.annotation.Id;
import com.ixmerel.tools.db.annotation.Table;
import com.ixmerel.tools.db.annotation.Transient;

import java.io.Serializable;

@Table(name = "pin_dao_info")
public class PindaoInfo implements Serializable {
    /**
     * Not tied to a column; apart from its accessors, equals reads it, so an object whose id
     * equals this kind_id counts as equal.
     */
    @Transient
    private String kind_id;
    @Column(column = "uid")
    private String uid;
    @Id(column = "id")
    private String id;
    @Column(column = "desc")
    private String desc;//简单介绍
    @Column(column = "img_id")
    private String img_id;
    /**
     * Kept as a String like cur_post_num and post_num, so numeric use needs parsing by the caller;
     * Integer.parseInt throws NumberFormatException on null.
     */
    @Column(column = "user_num")
    private String user_num;//用户数量
    @Column(column = "cur_post_num")
    private String cur_post_num; //当前帖子数量
    @Column(column = "post_num")
    private String post_num;//总共帖子的数量

    @Column(column = "create_time")
    private long create_time;
    @Column(column = "label")
    private String label;//标签
    @Column(column = "sort_id")
    private int sort_id;
    @Column(column = "kind")
    private String kind;//频道类别

    /**
     * A freshly constructed instance starts with true here; only setCan_post or whatever fills the
     * field can make it false.
     */
    @Column(column = "can_post")
    private boolean can_post = true;//是否可发贴

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Transient
    private String last_post;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getUser_num() {
        return user_num;
    }

    public void setUser_num(String user_num) {
        this.user_num = user_num;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getSort_id() {
        return sort_id;
    }

    public void setSort_id(int sort_id) {
        this.sort_id = sort_id;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    private String addr;
    private int distance;

    @Column(column = "title")
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getPost_num() {
        return post_num;
    }

    public void setPost_num(String post_num) {
        this.post_num = post_num;
    }

    public String getCur_post_num() {
        return cur_post_num;
    }

    public void setCur_post_num(String cur_post_num) {
        this.cur_post_num = cur_post_num;
    }

    public boolean isCan_post() {
        return can_post;
    }

    public void setCan_post(boolean can_post) {
        this.can_post = can_post;
    }

    public String getKind_id() {
        return kind_id;
    }

    public void setKind_id(String kind_id) {
        this.kind_id = kind_id;
    }

    public String getLast_post() {
        return last_post;
    }

    public void setLast_post(String last_post) {
        this.last_post = last_post;
    }

    /**
     * A null argument gives false; any other argument is cast to PindaoInfo before
     * equalsPindaoInfo compares it.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        return equalsPindaoInfo((PindaoInfo) o);
    }

    /**
     * Only the other object's id decides: a non-null id equal to this kind_id gives true,
     * otherwise a non-null id must equal this id, and a null id gives false. With this id "5" and
     * kind_id "9", objects with id "9" or "5" both match.
     */
    private boolean equalsPindaoInfo(PindaoInfo obj) {
        if (null != obj.getId() && obj.getId().equals(getKind_id())) {
            return true;
        } else if (null != obj.getId()) {
            return obj.getId().equals(getId());
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "PindaoInfo{" +
                "id='" + id + '\'' +
                ", kind_id='" + kind_id + '\'' +
                '}';
    }
}
