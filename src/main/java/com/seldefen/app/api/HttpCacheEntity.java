/*
 * Database row for one cached HTTP response, keyed by the hash from ApiClient, holding the body
 * text and the moment it expires.
 */
package com.seldefen.app.api;

import com.ixmerel.tools.db.annotation.Column;
import com.ixmerel.tools.db.annotation.Id;
import com.ixmerel.tools.db.annotation.Table;

import java.util.Date;

@Table(name = "cache_table")
public class HttpCacheEntity {
    @Id(column = "id")
    private String cacheKey;    // HTTP缓存的key
    @Column(column = "result")
    private String result;      // HTTP响应结果
    @Column(column = "expire_at")
    private Date expireAt;      // 过期时间，用Date保存具体的时间

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setExpireAt(Date expireAt) {
        this.expireAt = expireAt;
    }

    /**
     * Returns true once the current time reaches expireAt, and false only while now is strictly
     * before it.
     */
    public boolean isExpire() {
        Date now = new Date();
        return !now.before(expireAt);
    }
}
