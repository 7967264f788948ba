/*
 * Serializable home-page item that is also mapped to the main_imgs_info table. uid is the id
 * column, and user_name, subject, img_id and post_id carry column annotations; the remaining
 * fields have none. Every value, including audio length and creation time, is held as a string.
 */
package com.eltevio.seldefen.entity;

import com.ixmerel.tools.db.annotation.Column;
import com.ixmerel.tools.db.annotation.Id;
import com.ixmerel.tools.db.annotation.Table;

import java.io.Serializable;

/**
 * 首页信息
 */
@Table(name = "main_imgs_info")
public class MainImgsInfo implements Serializable {

    private String simple;

    /**
     * Rows are keyed by uid, so two items with the same uid share one id value.
     */
    @Id(column = "id")
    private String uid;

    @Column(column = "user_name")
    private String user_name;
    @Column(column = "subject")
    private String subject;
    @Column(column = "img_id")
    private String img_id;

    @Column(column = "post_id")
    private String post_id;

    private String audio_id;
    /**
     * audio_len and create_time are strings here, while AudioInfo and ChannelPosted keep them as
     * longs, so copying between these classes needs conversion.
     */
    private String audio_len;
    /**
     * 头像id
     */
    private String tx_id;

    private String create_time;

    private String reply_num;

    private String subr_num;

    public String getImg_id() {
        return img_id;
    }

    public void setImg_id(String img_id) {
        this.img_id = img_id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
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

    public String getTx_id() {
        return tx_id;
    }

    public void setTx_id(String tx_id) {
        this.tx_id = tx_id;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getSimple() {
        return simple;
    }

    public void setSimple(String simple) {
        this.simple = simple;
    }

    public String getPost_id() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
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
}
