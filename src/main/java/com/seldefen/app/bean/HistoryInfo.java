/*
 * Keeps a snapshot of a goods item's id, title, cover, price and view time as a database row
 * through its annotated fields, built from a Goods when that item's details have loaded.
 */
package com.seldefen.app.bean;

import com.ixmerel.tools.db.annotation.Column;
import com.ixmerel.tools.db.annotation.Id;
import com.ixmerel.tools.db.annotation.Table;

import java.util.Date;

/**
 * A goods item the user has viewed, kept on this device only (newest view_time first).
 */
@Table
public class HistoryInfo {
    /**
     * The goods id is the row key, so there is one row per goods item.
     */
    @Id(column = "goods_id")
    private long goodsId;
    @Column
    private String title;
    @Column
    private String cover;
    @Column
    private String price;
    @Column(column = "view_time")
    private Date viewTime;

    public HistoryInfo() {
    }

    public HistoryInfo(Goods goods) {
        goodsId = goods.getId();
        title = goods.getTitle();
        cover = goods.getCoverImage();
        price = goods.getPrice();
        // The view time is the moment of construction, so a snapshot built on a later view carries
        // that later time.
        viewTime = new Date();
    }

    public long getGoodsId() {
        return goodsId;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public String getPrice() {
        return price;
    }

    public Date getViewTime() {
        return viewTime;
    }
}
