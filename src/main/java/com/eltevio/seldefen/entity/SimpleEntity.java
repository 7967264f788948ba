/*
 * Public-field holder whose constructor starts imgsList as an empty ArrayList, so callers can add
 * images to it without a null check.
 */
package com.eltevio.seldefen.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * comment: 今日最订阅话题的实体类
 */
public class SimpleEntity {

    public int SIMLPE_TYPE; // 0代表 文字
    public List<String> imgsList;
    public String content;
    public String id;
    public float imgW, imgH;
    public long len;
    public String imgId;

    public SimpleEntity() {
        imgsList = new ArrayList<>();
    }
}
