/*
 * Read-only holder of one favourite: it has getters and no setters, so callers cannot change a
 * value once the object exists. It implements Serializable, and every field is a String or a long,
 * so the whole object can be serialized without extra work.
 */
package com.eltevio.seldefen.entity;

/**
 * A favourite (bbs_acts_url): the post and its owner.
 */
public class ActsInfo implements java.io.Serializable {
    private String post_id;
    private String kind_id;
    private String uid;
    private String owner_uid;
    private String owner_name;
    private String img_id;
    private String subject;
    /**
     * Multiply by 1000 before handing this to java.util.Date; for example, 90 becomes 90000 ms.
     */
    private long create_time; // seconds

    public String getPost_id() {
        return post_id;
    }

    public String getKind_id() {
        return kind_id;
    }

    public String getUid() {
        return uid;
    }

    public String getOwner_uid() {
        return owner_uid;
    }

    public String getOwner_name() {
        return owner_name;
    }

    public String getImg_id() {
        return img_id;
    }

    public String getSubject() {
        return subject;
    }

    public long getCreate_time() {
        return create_time;
    }
}
