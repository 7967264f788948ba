/*
 * Serializable data holder for one post in a channel's latest list, bundling post text, author,
 * audio, image, location and counter fields. Each field has a plain getter and setter. Nothing is
 * validated, converted or copied, so the object simply carries whatever values were set.
 */
package com.eltevio.seldefen.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * 频道帖子result---> 最新发布
 */
public class ChannelPosted implements Serializable {

    /**
     * post_flag is a string here, while HotInfo keeps its post flag as an int, so moving a value
     * between the two needs conversion.
     */
    private String post_flag;//帖子标记
    private String post_id;//帖子id
    private String subject;//帖子标题
    private String simple;//帖子简述
    private String uid;//用户id
    private String tx_id;//用户头像
    private String user_name;//用户名
    /**
     * Times and audio length are longs and distance is an int, all reading 0 when never set; the
     * other fields stay null until set.
     */
    private long create_time;//创建时间
    private long edit_time;//更新时间
    private String audio_id;//语音id
    private long audio_len;//语音长度
    private String img_id;//图片id
    private String loc_addr;//地址
    private int distance;//距离
    /**
     * All three counts are strings and need parsing before any arithmetic.
     */
    private String reply_num;//评论数目
    private String subr_num;//收藏数目
    private String praise_num;//点赞数目
    private String praise_users;//点赞人
    private String flag;//标识
    /**
     * Java serialization of this object succeeds only if the list and map assigned here are
     * themselves serializable, as HashMap is.
     */
    private List<String> img_list;//图片列表
    /**
     * Both keys and values are strings, so ratio codes such as 1 to 5 arrive as text like "1" and
     * must be compared as strings or parsed.
     */
    private HashMap<String, String> img_wh;//首页默认图片的长宽比1/2/3/4/5 1为正常,2为加长,3为加宽,4为加长比例大,5为加宽,比例大

    public String getPost_flag() {
        return post_flag;
    }

    public void setPost_flag(String post_flag) {
        this.post_flag = post_flag;
    }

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

    public String getSimple() {
        return simple;
    }

    public void setSimple(String simple) {
        this.simple = simple;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTx_id() {
        return tx_id;
    }

    public void setTx_id(String tx_id) {
        this.tx_id = tx_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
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

    public String getAudio_id() {
        return audio_id;
    }

    public void setAudio_id(String audio_id) {
        this.audio_id = audio_id;
    }

    public long getAudio_len() {
        return audio_len;
    }

    public void setAudio_len(long audio_len) {
        this.audio_len = audio_len;
    }

    public String getImg_id() {
        return img_id;
    }

    public void setImg_id(String img_id) {
        this.img_id = img_id;
    }

    public String getLoc_addr() {
        return loc_addr;
    }

    public void setLoc_addr(String loc_addr) {
        this.loc_addr = loc_addr;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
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

    public String getPraise_users() {
        return praise_users;
    }

    public void setPraise_users(String praise_users) {
        this.praise_users = praise_users;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    /**
     * Returns the stored list itself, so any change a caller makes to it shows up in this object.
     */
    public List<String> getImg_list() {
        return img_list;
    }

    public void setImg_list(List<String> img_list) {
        this.img_list = img_list;
    }

    /**
     * Likewise returns the stored map instance, not a copy.
     */
    public HashMap<String, String> getImg_wh() {
        return img_wh;
    }

    public void setImg_wh(HashMap<String, String> img_wh) {
        this.img_wh = img_wh;
    }
}
