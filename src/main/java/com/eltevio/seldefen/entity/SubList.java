/*
 * Data holder for one nested reply, the element type of ReplyList's sub_list, with a getter and
 * setter per field and a toString that prints every field.
 */
package com.eltevio.seldefen.entity;

public class SubList {
    /**
     * A String here, while ReplyList keeps reply_id as an int.
     */
    private String sub_id;
    private String content;
    private String uid;
    private String user_name;
    private String tx_id;
    private long reply_time;

    public String getSub_id() {
        return sub_id;
    }

    public void setSub_id(String sub_id) {
        this.sub_id = sub_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public String getTx_id() {
        return tx_id;
    }

    public void setTx_id(String tx_id) {
        this.tx_id = tx_id;
    }

    public long getReply_time() {
        return reply_time;
    }

    public void setReply_time(long reply_time) {
        this.reply_time = reply_time;
    }

    /**
     * Prints all six fields in declaration order, quoting the five strings and leaving reply_time
     * bare; a null string shows as null inside the quotes, e.g. content='null'.
     */
    @Override
    public String toString() {
        return "SubList{" +
                "sub_id='" + sub_id + '\'' +
                ", content='" + content + '\'' +
                ", uid='" + uid + '\'' +
                ", user_name='" + user_name + '\'' +
                ", tx_id='" + tx_id + '\'' +
                ", reply_time=" + reply_time +
                '}';
    }
}
