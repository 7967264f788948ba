/*
 * Kinds of content that can be posted; goods is the single kind.
 */
package com.seldefen.app.enums;

public enum PostType {
    GOODS   // 发布商品
}
