/*
 * Plain holder of a navigation kind and its kind_id, both strings that stay null until set.
 */
package com.eltevio.seldefen.entity;

public class NaviEntity {
    private String kind;
    private String kind_id;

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
}
