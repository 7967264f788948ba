package com.seldefen.app.enums;

/**
 * What a banner tap does; LINKIN and LINKOUT differ only in the browser used.
 */
public enum BannerType {
    GOODS,  // 跳转商品详情页
    LIST,      // 跳转到某一品牌, 品类等
    LINKIN,     // 跳转到某网页, 使用内置浏览器
    LINKOUT // 跳转到某网页, 使用外部浏览器
}
