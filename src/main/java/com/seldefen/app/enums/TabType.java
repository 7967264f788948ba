package com.seldefen.app.enums;

/**
 * HotPage builds no fragment for PROMOTION tabs, so those tabs get no page.
 */
public enum TabType {
    RECOMMEND, // 推荐
    GOODS_CATEGORY,    // 分类商品
    PROMOTION // 最新活动
}
