/*
 * Event that carries one isShow flag for the title layout.
 */
package com.eltevio.seldefen.entity.event;

/**
 * 顶部标题
 */

public class ShowTitleLayoutEvent {
    public boolean isShow;

    public ShowTitleLayoutEvent(boolean isShow) {
        this.isShow = isShow;
    }
}
