/*
 * Shared constants: debug flags, string keys and fixed Chinese text values that any comparison
 * must match exactly.
 */
package com.eltevio.seldefen.entity;

/**
 * 常量类
 */
public class Constants {

    /**
     * DEBUG is not final, so it can change at run time. GLOBAL_DEBUG is a compile-time constant
     * that is copied into callers, which must be recompiled if it changes.
     */
    public static boolean DEBUG = true;

    public static final String APP_NOTIFI_BROAD = "com.dgc.notifi.broad";
    public static final String RESTART_APP="RESTART_APP";

    public final static String TAB_NAME = "tab_name";
    public final static String KIND_ID = "kind_id";
    public static final boolean GLOBAL_DEBUG = true;// 全局调试模式

    public static final String FROM = "from";
    public static final String FROM_SECTION_FRAGMENT = "from_section_fragment";

    public static final String NEWS = "最新回复";
    public static final String HOT = "热点";
    public static final String PICTURE = "图片";
    public static final String AUDIO = "语音";
    public static final String ACTIVITY = "活动";
    public static final String DISCOUNT="打折信息";
}
