/*
 * Response for one post's detail view: a ret flag, the post's own fields, a list of ReplyList
 * entries and a list of VisitorInfo entries, with accessors and no logic. Each ReplyList carries
 * its own SubList children, so the whole reply tree arrives in one object. post_id is an int here,
 * while PostsSimpleInfo keeps it as a String, so code passing data between the two needs
 * conversion.
 */
package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.ReplyList;
import com.eltevio.seldefen.entity.VisitorInfo;

import java.util.HashMap;
import java.util.List;

/**
 * 贴子详情的相关参数和 置顶数据实体类
 */
public class PostsDetailsApi {
    private boolean ret;
    /**
     * Any int is kept; no setter limits it to the two values the comment lists.
     */
    private int post_flag; //贴子类型 0-普通生活交流；1-贴子公告
    private int post_id; //贴子ID
    private String kind;
    private String kind_id;
    /**
     * k_imgid is an int, while img_id below is a String.
     */
    private int k_imgid;
    private String k_desc;
    private String subject; //贴子主题
    private String uid;
    private String tx_id;
    private String user_name;
    private String content;
    /**
     * create_time and edit_time are longs with no ordering kept between them.
     */
    private long create_time;
    private int xid;
    private String xkind;
    /**
     * A long here but an int in ReplyList; copying a value above Integer.MAX_VALUE into a reply
     * needs a narrowing cast that changes it.
     */
    private long xlen;
    private long edit_time;
    private String img_id;
    private String addr;
    /**
     * reply_num and subr_num are stored apart from list; nothing here keeps reply_num equal to
     * list.size().
     */
    private int reply_num;
    private int subr_num;
    private int flag;
    private int pm;
    /**
     * Kept apart from visitorlist in the same way, so it can differ from visitorlist.size().
     */
    private int visitor_cnt;
    /**
     * HashMap of string keys to string values, as in ReplyList and PostsSimpleInfo.
     */
    private HashMap<String, String> img_wh;
    /**
     * Both lists are null until set; getList and getVisitorlist hand back the stored lists
     * themselves, so callers iterating them check for null and changes to the result show in this
     * object.
     */
    private List<ReplyList> list;
    private List<VisitorInfo> visitorlist;

    public boolean isRet() {
        return ret;
    }

    public void setRet(boolean ret) {
        this.ret = ret;
    }

    public int getPost_flag() {
        return post_flag;
    }

    public void setPost_flag(int post_flag) {
        this.post_flag = post_flag;
    }

    public int getPost_id() {
        return post_id;
    }

    public void setPost_id(int post_id) {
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

    public int getK_imgid() {
        return k_imgid;
    }

    public void setK_imgid(int k_imgid) {
        this.k_imgid = k_imgid;
    }

    public String getK_desc() {
        return k_desc;
    }

    public void setK_desc(String k_desc) {
        this.k_desc = k_desc;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public int getXid() {
        return xid;
    }

    public void setXid(int xid) {
        this.xid = xid;
    }

    public String getXkind() {
        return xkind;
    }

    public void setXkind(String xkind) {
        this.xkind = xkind;
    }

    public long getXlen() {
        return xlen;
    }

    public void setXlen(long xlen) {
        this.xlen = xlen;
    }

    public long getEdit_time() {
        return edit_time;
    }

    public void setEdit_time(long edit_time) {
        this.edit_time = edit_time;
    }

    public String getImg_id() {
        return img_id;
    }

    public void setImg_id(String img_id) {
        this.img_id = img_id;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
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

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getPm() {
        return pm;
    }

    public void setPm(int pm) {
        this.pm = pm;
    }

    public int getVisitor_cnt() {
        return visitor_cnt;
    }

    public void setVisitor_cnt(int visitor_cnt) {
        this.visitor_cnt = visitor_cnt;
    }

    public HashMap<String, String> getImg_wh() {
        return img_wh;
    }

    public void setImg_wh(HashMap<String, String> img_wh) {
        this.img_wh = img_wh;
    }

    public List<ReplyList> getList() {
        return list;
    }

    public void setList(List<ReplyList> list) {
        this.list = list;
    }

    public List<VisitorInfo> getVisitorlist() {
        return visitorlist;
    }

    public void setVisitorlist(List<VisitorInfo> visitorlist) {
        this.visitorlist = visitorlist;
    }
}
