/*
 * Mutable, serializable record of one nearby user. Every field is a String or a primitive, so the
 * object serializes as is, and its setters store values unchecked.
 */
package com.eltevio.seldefen.entity;

/**
 * A user near by (nearby_users).
 */
public class NearUser implements java.io.Serializable {
    private String uid;
    private String name;
    private String tx_id;
    private String dynamic;
    /**
     * 1500 means 1.5 km; an object whose distance was never set also reports 0.
     */
    private int distance; // metres
    /**
     * An int, unlike the long save_time, so it holds at most 2147483647.
     */
    private int update_time;
    /**
     * A long with no unit given here; it defaults to 0 when setSave_time is never called.
     */
    private long save_time;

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

    public String getDynamic() {
        return dynamic;
    }

    public void setDynamic(String dynamic) {
        this.dynamic = dynamic;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(int update_time) {
        this.update_time = update_time;
    }

    public long getSave_time() {
        return save_time;
    }

    public void setSave_time(long save_time) {
        this.save_time = save_time;
    }
}
