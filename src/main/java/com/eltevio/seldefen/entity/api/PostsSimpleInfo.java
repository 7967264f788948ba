/*
 * Summary of one post, holding ids, text, counts, media references and author fields, with
 * accessors and no logic. Unlike PostsDetailsApi it keeps flag as a String and has no ret flag or
 * reply lists. It implements Serializable; the img_list and img_wh fields serialize only when the
 * List and HashMap put in them do, as ArrayList and HashMap are.
 */
package com.eltevio.seldefen.entity.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class PostsSimpleInfo implements Serializable {

    /**
     * post_flag is an int while flag further down is a String, so the two are compared in
     * different ways.
     */
    private int post_flag; //贴子类型 0-普通生活交流；1-贴子公告
    /**
     * A String here but an int in PostsDetailsApi; Integer.parseInt converts "42" to 42 and throws
     * NumberFormatException for null or non-digit text.
     */
    private String post_id; //贴子ID
    private String kind; //频道名称
    private String kind_id;//频道创建者的ID
    private String subject;//帖子主题/帖子概要
    private long create_time;
    private long edit_time;
    /**
     * reply_num and subr_num are ints, but praise_num below is a String.
     */
    private int reply_num;
    private int subr_num;
    private String loc_addr;
    /**
     * A String here, whereas PindaoInfo keeps distance as an int.
     */
    private String distance; //位置信息文本
    private String audio_id; //音频文件ID
    /**
     * Held as a String; numeric use of the length needs parsing, and Long.parseLong throws
     * NumberFormatException on null.
     */
    private String audio_len; //音频文件长度
    private String img;
    private String img_id; //BY ID模块下载的JPG格式图片ID
    private String flag;
    private List<String> img_list; // GET 时对应的应用模块名称为":download",传递唯一的IMG ID ,如果应用到贴子多媒体集，则读取贴子的IMG LIST字段
    private HashMap<String, String> img_wh; //图片宽高HASH MAP,如果不存在则读取 商户/提问答复 对应的WH字段
    /**
     * A String like audio_len, needing the same parsing before numeric use.
     */
    private String praise_num;
    private String uid;
    private String tx_id;
    private String user_name;
    /**
     * Declared last, though its getter and setter sit right after subject's.
     */
    private String simple;

    public int getPost_flag() {
        return post_flag;
    }

    public void setPost_flag(int post_flag) {
        this.post_flag = post_flag;
    }

    public String getPost_id() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getKind_id() {
        return kind_id;
    }

    public void setKind_id(String kind_id) {
        this.kind_id = kind_id;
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

    public String getAudio_len() {
        return audio_len;
    }

    public void setAudio_len(String audio_len) {
        this.audio_len = audio_len;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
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

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public int getReply_num() {
        return reply_num;
    }

    public void setReply_num(int reply_num) {
        this.reply_num = reply_num;
    }

    public int getSubr_num() {
        return subr_num;
    }

    public void setSubr_num(int subr_num) {
        this.subr_num = subr_num;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    /**
     * Returns the stored list itself, so changes through the result show in this object; it is
     * null until setImg_list is called.
     */
    public List<String> getImg_list() {
        return img_list;
    }

    public void setImg_list(List<String> img_list) {
        this.img_list = img_list;
    }

    /**
     * Likewise returns the stored map itself, null until set.
     */
    public HashMap<String, String> getImg_wh() {
        return img_wh;
    }

    public void setImg_wh(HashMap<String, String> img_wh) {
        this.img_wh = img_wh;
    }

    public String getPraise_num() {
        return praise_num;
    }

    public void setPraise_num(String praise_num) {
        this.praise_num = praise_num;
    }
}
