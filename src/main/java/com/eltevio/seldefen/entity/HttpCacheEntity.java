/*
 * Database-mapped cache row stored in cache_table, pairing a request URL in the id column with its
 * result text. The static setHttpKey builds a key string from a URL and name/value pairs.
 */
package com.eltevio.seldefen.entity;

import com.ixmerel.tools.db.annotation.Column;
import com.ixmerel.tools.db.annotation.Id;
import com.ixmerel.tools.db.annotation.Table;
import com.ixmerel.tools.utils.LogUtils;

/**
 * http请求缓存,从网络获取到json后，最大限度的以json格式保存、返回 本地缓存解析json，刷新界面
 */
@Table(name = "cache_table")
public class HttpCacheEntity {

    @Id(column = "id")
    private String url;
    @Column(column = "result")
    private String result;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    // mykey=value
    public static String setHttpKey(String url, Object... nameValuePairs) {
        // Appends each pair as name=value with no separator: url "u" with ("a", 1, "b", 2) gives
        // "ua=1b=2". Arguments are read two at a time, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        String key = url;
        int length = nameValuePairs.length;
        for (int i = 0; i < length; i += 2) {
            key += nameValuePairs[i] + "=" + nameValuePairs[i + 1];
        }
        LogUtils.e("http key:" + key);
        LogUtils.e("md5 key:" + key);
        return key;
    }

}
