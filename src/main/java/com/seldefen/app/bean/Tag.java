package com.seldefen.app.bean;

/**
 * A word of a tag cloud (hot or recent searches) at its position.
 */
public class Tag extends Entity {
    private String text;

    public Tag(long id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
