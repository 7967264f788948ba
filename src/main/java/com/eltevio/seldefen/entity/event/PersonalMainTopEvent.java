/*
 * Event that carries one isTop flag, set at construction.
 */
package com.eltevio.seldefen.entity.event;

/**
 * 顶部
 */

public class PersonalMainTopEvent {
    public boolean isTop;

    public PersonalMainTopEvent(boolean isTop){
        this.isTop = isTop;
    }
}
