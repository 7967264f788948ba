/*
 * Replaces each [f001] tag in a string with an img element whose src is f001.
 */
package com.ixmerel.tools.utils;

/**
 * 表情工具
 */
public class EmojiUtils {
    public static String convertTag(String str) {
        // 替换表情标签[]为<>
        str = str.replaceAll("\\[f001\\]",
                "<img src=\"f001\"/>");
        return str;
    }
}
