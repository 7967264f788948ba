/*
 * Serializable data holder for an audio post: ids, title, audio length, timestamps and counters.
 * Each is exposed through a plain getter and setter with no checks or conversion, so the object
 * carries exactly what was set.
 */
package com.eltevio.seldefen.entity;

import java.io.Serializable;

/**
 * 语音帖子
 */
public class AudioInfo implements Serializable {

    private String post_id;// 	String 	帖子id
    private String subject;//	String 	帖子标题
    private String audio_id;//	String 	语音id
    /**
     * Length and both times are longs and read 0 when never set; the string fields stay null until
     * set.
     */
    private long audio_len;//	int 	语音长度(秒)
    private long create_time;//	int 	发帖时间
    private long edit_time;//	int 	响应时间
    /**
     * Reply and praise counts are held as strings, so any arithmetic on them needs parsing first,
     * and that parsing fails on null or non-numeric text.
     */
    private String reply_num;//	int 	回复数目
    private String praise_num;//	int 	顶帖数目
    private String kind_id;//	String 	轻应用id
    private String bbs_kind;//	String 	频道id
    private String uid;// 用户id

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

    public String getAudio_id() {
        return audio_id;
    }

    public void setAudio_id(String audio_id) {
        this.audio_id = audio_id;
    }

    /**
     * Returns the stored value unchanged; no unit conversion happens here.
     */
    public long getAudio_len() {
        return audio_len;
    }

    public void setAudio_len(long audio_len) {
        this.audio_len = audio_len;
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

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
