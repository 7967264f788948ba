/*
 * Seven priority levels, ordered from UI_TOP down through DEFAULT to BG_LOW.
 */
package com.ixmerel.tools.core.task;

/**
 * 线程优先级
 */
public enum Priority {
    UI_TOP,
    UI_NORMAL,
    UI_LOW,
    DEFAULT,
    BG_TOP,
    BG_NORMAL,
    BG_LOW;
    private Priority() {}
}
