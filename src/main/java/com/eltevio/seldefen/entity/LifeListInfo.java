/*
 * Read-only category holding a title, a keyword and a picture id; it offers getters only.
 */
package com.eltevio.seldefen.entity;

/**
 * A local life category (shop_pindaos_url).
 */
public class LifeListInfo {
    private String title;
    private String keyword;
    private String img_id;

    public String getTitle() {
        return title;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getImg_id() {
        return img_id;
    }
}
