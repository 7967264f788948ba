/*
 * Response object for the app-start check described in the class comment: a ret flag plus a set of
 * counts and markers, with accessors and no logic. Every field but ret is a String, even the
 * counts, so each needs parsing before numeric comparison and a null check when it was never set.
 * It implements Serializable, and as all its fields are Strings or a boolean the default
 * serialization covers them.
 */
package com.eltevio.seldefen.entity.api;

import java.io.Serializable;

/**
 * comment: 检查一些信息 app启动的时候 红点提示的实体类
 */
public class AppNotficationApi implements Serializable {
    /**
     * False by default, so an instance whose ret was never set reads as false from isRet.
     */
    private boolean ret;
    /**
     * As a String count, "3" parses to 3 with Integer.parseInt, while null makes that call throw
     * NumberFormatException.
     */
    private String nf_cnt; //服务器上的未读通知总数
    private String gf_cnt; //服务器上介绍栏目有更新的订阅列表总数
    private String uf_cnt; //服务器上未浏览过的好友数
    private String umsg_cnt; //未处理的聊天信息数
    private String nf_new; //服务器上近时间内（近3天）是否有未读通知数
    private String gf_new; //大于1：有新的订阅列表；等于0：没有
    private String umsg_new; // 大于1：有新的聊天信息内容；等于0：没有
    /**
     * These remaining counts up to circle_cnt carry no notes; like the ones above they are plain
     * strings with no parsing here.
     */
    private String freq_cnt;
    private String creq_cnt;
    private String cmsg_cnt;
    private String cnfy_cnt;
    private String c_cnt;
    private String circle_cnt;
    /**
     * app_ver is a String as well; comparing it with a local version depends on parsing its
     * format, which this class does not do.
     */
    private String app_ver;
    private String feed_cnt;
    private String pd_new;

    public boolean isRet() {
        return ret;
    }

    public void setRet(boolean ret) {
        this.ret = ret;
    }

    public String getNf_cnt() {
        return nf_cnt;
    }

    public void setNf_cnt(String nf_cnt) {
        this.nf_cnt = nf_cnt;
    }

    public String getGf_cnt() {
        return gf_cnt;
    }

    public void setGf_cnt(String gf_cnt) {
        this.gf_cnt = gf_cnt;
    }

    public String getUf_cnt() {
        return uf_cnt;
    }

    public void setUf_cnt(String uf_cnt) {
        this.uf_cnt = uf_cnt;
    }

    public String getUmsg_cnt() {
        return umsg_cnt;
    }

    public void setUmsg_cnt(String umsg_cnt) {
        this.umsg_cnt = umsg_cnt;
    }

    public String getNf_new() {
        return nf_new;
    }

    public void setNf_new(String nf_new) {
        this.nf_new = nf_new;
    }

    public String getGf_new() {
        return gf_new;
    }

    public void setGf_new(String gf_new) {
        this.gf_new = gf_new;
    }

    public String getUmsg_new() {
        return umsg_new;
    }

    public void setUmsg_new(String umsg_new) {
        this.umsg_new = umsg_new;
    }

    public String getFreq_cnt() {
        return freq_cnt;
    }

    public void setFreq_cnt(String freq_cnt) {
        this.freq_cnt = freq_cnt;
    }

    public String getCreq_cnt() {
        return creq_cnt;
    }

    public void setCreq_cnt(String creq_cnt) {
        this.creq_cnt = creq_cnt;
    }

    public String getCmsg_cnt() {
        return cmsg_cnt;
    }

    public void setCmsg_cnt(String cmsg_cnt) {
        this.cmsg_cnt = cmsg_cnt;
    }

    public String getCnfy_cnt() {
        return cnfy_cnt;
    }

    public void setCnfy_cnt(String cnfy_cnt) {
        this.cnfy_cnt = cnfy_cnt;
    }

    public String getC_cnt() {
        return c_cnt;
    }

    public void setC_cnt(String c_cnt) {
        this.c_cnt = c_cnt;
    }

    public String getCircle_cnt() {
        return circle_cnt;
    }

    public void setCircle_cnt(String circle_cnt) {
        this.circle_cnt = circle_cnt;
    }

    public String getApp_ver() {
        return app_ver;
    }

    public void setApp_ver(String app_ver) {
        this.app_ver = app_ver;
    }

    public String getFeed_cnt() {
        return feed_cnt;
    }

    public void setFeed_cnt(String feed_cnt) {
        this.feed_cnt = feed_cnt;
    }

    public String getPd_new() {
        return pd_new;
    }

    public void setPd_new(String pd_new) {
        this.pd_new = pd_new;
    }
}
