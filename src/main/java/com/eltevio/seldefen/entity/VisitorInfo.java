/*
 * Mutable record of one visitor or member, with unchecked getters and setters; distance and
 * save_time are kept as text.
 */
package com.eltevio.seldefen.entity;

/**
 * A visitor or member of a channel, post or user page.
 */
public class VisitorInfo {
    private String uid;
    private String name;
    private String tx_id;
    /**
     * A String, unlike the int distance in NearUser, so sorting needs parsing first: compared as
     * text, "90" sorts after "1000".
     */
    private String distance;
    /**
     * Long.parseLong on this throws NumberFormatException when the text is empty.
     */
    private String save_time; // seconds

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTx_id() {
        return tx_id;
    }

    public void setTx_id(String tx_id) {
        this.tx_id = tx_id;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getSave_time() {
        return save_time;
    }

    public void setSave_time(String save_time) {
        this.save_time = save_time;
    }
}
