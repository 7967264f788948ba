/*
 * Records, for one post id, whether the user has praised, collected or reported it. All three
 * flags start false and change only through their setters, and the class can be written with Java
 * serialization.
 */
package com.eltevio.seldefen.entity;

import java.io.Serializable;

/**
 * app 各项状态记录
 */

public class ActFlag implements Serializable {

    /**
     * Stays null until setPost_id is called.
     */
    private String post_id;
    private boolean isPraise = false;//是否点赞过
    private boolean isCollect = false;//是否收藏过
    private boolean isReport = false;//是否举报过

    public String getPost_id() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

    public boolean isPraise() {
        return isPraise;
    }

    public void setPraise(boolean praise) {
        isPraise = praise;
    }

    public boolean isCollect() {
        return isCollect;
    }

    public void setCollect(boolean collect) {
        isCollect = collect;
    }

    public boolean isReport() {
        return isReport;
    }

    public void setReport(boolean report) {
        isReport = report;
    }
}
