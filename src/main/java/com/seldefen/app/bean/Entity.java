package com.seldefen.app.bean;

/**
 * A bean with a numeric id (also its key when kept in the local database).
 */
public class Entity extends Base {
    public long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
