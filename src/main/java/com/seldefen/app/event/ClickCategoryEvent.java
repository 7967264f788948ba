/*
 * Carries a tapped category's name; HotPage switches to the matching tab.
 */
package com.seldefen.app.event;

public class ClickCategoryEvent {
    public String cateName;
    public ClickCategoryEvent(String cateName) {
        this.cateName = cateName;
    }
}
