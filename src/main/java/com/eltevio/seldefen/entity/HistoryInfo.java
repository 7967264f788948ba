/*
 * Row type for a HistoryInfo table. The annotations map each field to a column of the same name,
 * with comm_id as the id column, and every field has a getter and setter.
 */
package com.eltevio.seldefen.entity;

import com.ixmerel.tools.db.annotation.Column;
import com.ixmerel.tools.db.annotation.Id;
import com.ixmerel.tools.db.annotation.Table;

/**
 * A post the user read, kept per user in the database (HistoryActivity).
 */
@Table(name = "HistoryInfo")
public class HistoryInfo {
    /**
     * comm_id is the only column marked as id; the other three fields are plain columns.
     */
    @Id(column = "comm_id")
    private String comm_id; // post id
    @Column(column = "flag")
    private int flag;
    @Column(column = "subject")
    private String subject;
    /**
     * Compare this with System.currentTimeMillis() / 1000, not with raw milliseconds; for example,
     * 120 is two minutes.
     */
    @Column(column = "save_time")
    private long save_time; // seconds

    public String getComm_id() {
        return comm_id;
    }

    public void setComm_id(String comm_id) {
        this.comm_id = comm_id;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public long getSave_time() {
        return save_time;
    }

    public void setSave_time(long save_time) {
        this.save_time = save_time;
    }
}
