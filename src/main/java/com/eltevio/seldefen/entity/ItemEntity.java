package com.eltevio.seldefen.entity;

/**
 * A row of the web page's menu.
 */
public class ItemEntity {
    private String itemName;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
}
