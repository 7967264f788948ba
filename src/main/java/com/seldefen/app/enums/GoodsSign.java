package com.seldefen.app.enums;

/**
 * Badge for a goods item; with NONE, the discount is shown instead.
 */
public enum GoodsSign {
    NONE, // 无标示，显示折扣
    TOP,  // 销量高, 排行榜
    ACTIVE, // 限时热销
    RECOMMEND //店长推荐
}
