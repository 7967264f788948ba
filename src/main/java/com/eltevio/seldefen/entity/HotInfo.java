/*
 * Serializable data holder for a hot post. It carries ids, subject, a numeric post flag,
 * timestamps, counters, image data, the author id and the praising users. Every field has a plain
 * getter and setter with no validation or copying.
 */
package com.eltevio.seldefen.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * 热点实体类
 */
public class HotInfo implements Serializable {
    private String post_id;//帖子id
    private String subject;//主题
    /**
     * When never set, post_flag is 0, which the listed codes treat as an ordinary post.
     */
    private int post_flag;//帖子标记(0 -- 普通帖子,1 -- 推荐到频道置顶, 2 -- 推荐到轻应用,3 -- 推荐到左侧导航, 4 -- 推荐到轻应用置顶,5 -- 推荐到左侧导航置顶/管理员置顶,6 -- 系统通知,7-论坛楼主)
    private String flag_info;//车主
    /**
     * Times are longs that default to 0; the counts below are strings and need parsing before any
     * arithmetic.
     */
    private long create_time;//创建时间
    private long edit_time;//响应时间
    private String reply_num;//回复数目
    private String subr_num;//收藏数目
    private String praise_num;//点赞数目
    private String kind_id;//分类id
    /**
     * kind_id and bbs_kind are separate ids, both kept as strings.
     */
    private String bbs_kind;//频道id
    private String img_id;//首图id
    /**
     * Serializing this object succeeds only when the list set here is a serializable
     * implementation.
     */
    private List<String> img_list;//图片列表
    private HashMap<String, String> img_wh;//首页默认图片的长宽比1/2/3/4/5 1为正常,2为加长,3为加宽,4为加长比例大,5为加宽,比例大
    private String uid;//用户id
    /**
     * Holds a single string, not a collection.
     */
    private String praise_users;//点赞人

    public String getPost_id() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getPost_flag() {
        return post_flag;
    }

    public void setPost_flag(int post_flag) {
        this.post_flag = post_flag;
    }

    public String getFlag_info() {
        return flag_info;
    }

    public void setFlag_info(String flag_info) {
        this.flag_info = flag_info;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public long getEdit_time() {
        return edit_time;
    }

    public void setEdit_time(long edit_time) {
        this.edit_time = edit_time;
    }

    public String getReply_num() {
        return reply_num;
    }

    public void setReply_num(String reply_num) {
        this.reply_num = reply_num;
    }

    public String getSubr_num() {
        return subr_num;
    }

    public void setSubr_num(String subr_num) {
        this.subr_num = subr_num;
    }

    public String getPraise_num() {
        return praise_num;
    }

    public void setPraise_num(String praise_num) {
        this.praise_num = praise_num;
    }

    public String getKind_id() {
        return kind_id;
    }

    public void setKind_id(String kind_id) {
        this.kind_id = kind_id;
    }

    public String getBbs_kind() {
        return bbs_kind;
    }

    public void setBbs_kind(String bbs_kind) {
        this.bbs_kind = bbs_kind;
    }

    public String getImg_id() {
        return img_id;
    }

    public void setImg_id(String img_id) {
        this.img_id = img_id;
    }

    /**
     * Returns the stored list, not a copy, so edits a caller makes change this object.
     */
    public List<String> getImg_list() {
        return img_list;
    }

    public void setImg_list(List<String> img_list) {
        this.img_list = img_list;
    }

    /**
     * Also returns the stored map instance itself.
     */
    public HashMap<String, String> getImg_wh() {
        return img_wh;
    }

    public void setImg_wh(HashMap<String, String> img_wh) {
        this.img_wh = img_wh;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPraise_users() {
        return praise_users;
    }

    public void setPraise_users(String praise_users) {
        this.praise_users = praise_users;
    }
}
