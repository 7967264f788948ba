/*
 * Holds the data for one channel (频道) page: a ret flag, descriptive text fields, counts kept as
 * strings, audio and creator fields, and lists of channels, fans, hot posts, latest posts and
 * visitors. Each field has a plain getter and setter that only read or assign it, with no checks
 * or conversion. Each list setter stores the reference it is given, so later changes to that list
 * show through the getter.
 */
package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.HotPosts;
import com.eltevio.seldefen.entity.LastPosts;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.entity.VisitorInfo;

import java.util.List;

/**
 * 频道信息
 *
 */
public class SectionMainApi {

    /**
     * Result flag of the response; it has no default beyond Java's false.
     */
    private boolean ret;
    private String kind;
    private String desc;
    private String img_id;
    private String lable;
    /**
     * Counts such as this one are kept as strings, so callers must parse them before doing
     * arithmetic.
     */
    private String net_pd_num;
    private String reply_num;//频道下帖子回复总数
    private String post_num;//频道下帖子总数
    private String user_num;
    private String today_num;//今日频道帖子数
    /**
     * Channel list shown with this channel.
     */
    private List<PindaoInfo> pdlist;
    /**
     * Backing field for getFanList and setFanList, whose names differ from this field's.
     */
    private List<VisitorInfo> fansList;
    /**
     * Hot posts of the channel.
     */
    private List<HotPosts> plist;
    /**
     * Latest posts of the channel.
     */
    private List<LastPosts> flist;
    /**
     * Recent visitors, sharing the VisitorInfo type with fansList.
     */
    private List<VisitorInfo> visitorlist;
    private String audio_id;
    private String audio_len;
    private String creator;
    private String create_uid;
    private String k_status;

    public boolean isRet() {
        return ret;
    }

    public void setRet(boolean ret) {
        this.ret = ret;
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

    public String getUser_num() {
        return user_num;
    }

    public void setUser_num(String user_num) {
        this.user_num = user_num;
    }

    public String getPost_num() {
        return post_num;
    }

    public void setPost_num(String post_num) {
        this.post_num = post_num;
    }

    public String getNet_pd_num() {
        return net_pd_num;
    }

    public void setNet_pd_num(String net_pd_num) {
        this.net_pd_num = net_pd_num;
    }

    public String getReply_num() {
        return reply_num;
    }

    public void setReply_num(String reply_num) {
        this.reply_num = reply_num;
    }

    public String getCreate_uid() {
        return create_uid;
    }

    public void setCreate_uid(String create_uid) {
        this.create_uid = create_uid;
    }

    public String getLable() {
        return lable;
    }

    public void setLable(String lable) {
        this.lable = lable;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getToday_num() {
        return today_num;
    }

    public String getK_status() {
        return k_status;
    }

    public void setK_status(String k_status) {
        this.k_status = k_status;
    }

    public void setToday_num(String today_num) {
        this.today_num = today_num;
    }

    public List<HotPosts> getPlist() {
        return plist;
    }

    public void setPlist(List<HotPosts> plist) {
        this.plist = plist;
    }

    public List<LastPosts> getFlist() {
        return flist;
    }

    public void setFlist(List<LastPosts> flist) {
        this.flist = flist;
    }

    public List<PindaoInfo> getPdlist() {
        return pdlist;
    }

    public void setPdlist(List<PindaoInfo> pdlist) {
        this.pdlist = pdlist;
    }

    public List<VisitorInfo> getVisitorlist() {
        return visitorlist;
    }

    public void setVisitorlist(List<VisitorInfo> visitorlist) {
        this.visitorlist = visitorlist;
    }

    /**
     * Returns the list stored in fansList.
     */
    public List<VisitorInfo> getFanList() {
        return fansList;
    }

    /**
     * Stores into fansList.
     */
    public void setFanList(List<VisitorInfo> fanList) {
        this.fansList = fanList;
    }
}
