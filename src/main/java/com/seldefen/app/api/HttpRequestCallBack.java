/*
 * Wraps the library's request callback with two levels of response caching. setCacheParam must be
 * called before the request starts. Unless refresh was requested, onStart checks the shared
 * in-memory cache and then the database. On a hit it cancels the stored handler and calls
 * onSuccess with a result marked as cached. onSuccess stores each fresh result in memory for 20
 * seconds and in the database for 5 minutes, so subclasses overriding it must call super for
 * results to be stored.
 */
package com.seldefen.app.api;

import android.content.Context;

import com.seldefen.app.common.LocalDbUtils;
import com.ixmerel.tools.exception.DbException;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.HttpCache;
import com.ixmerel.tools.http.HttpHandler;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.utils.LogUtils;

import java.util.Calendar;

/**
 * 封装WHttpUtil的RequestCallBack
 * @param <T> 必须为String类型来接收请求范围，才可以进行缓存
 */
public class HttpRequestCallBack<T> extends RequestCallBack<T> {
    private HttpHandler httpHandler;
    private String cacheKey;
    private LocalDbUtils localDB;
    private boolean isRefresh;
    private Context mContext;
    private String url;
    /**
     * Static, so all callbacks share one in-memory cache keyed by cache key.
     */
    private static final HttpCache httpCache = new HttpCache();

    public void setCacheParam(Context context, String cacheKey, String url, boolean isRefresh) {
        this.mContext = context;
        this.localDB = LocalDbUtils.getInstance();
        this.cacheKey = cacheKey;
        this.isRefresh = isRefresh;
        this.url = url;
    }

    @Override
    public void onStart() {
        if (!isRefresh && cacheKey != null && localDB != null) {
            String resultMem = httpCache.get(cacheKey);
            if (resultMem != null) {
                if (httpHandler != null) {
                    httpHandler.cancel();
                }
                // This unchecked cast works only when T is String, because cached values are
                // stored as strings.
                onSuccess(new ResponseInfo<T>(null, (T)resultMem, true));
            } else {
                try {
                    HttpCacheEntity entity = localDB.dbUtils.findById(HttpCacheEntity.class, cacheKey);
                    if (entity != null && !entity.isExpire()) {
                        if (httpHandler != null) {
                            httpHandler.cancel();
                        }
                        T result = (T) entity.getResult();
                        ResponseInfo<T> responseInfo = new ResponseInfo<>(null, result, true);
                        onSuccess(responseInfo);
                        // A database hit is also copied into memory for 20 seconds, so the next
                        // lookup does not reach the database.
                        httpCache.put(cacheKey, (String) responseInfo.result, 20000L);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSuccess(ResponseInfo<T> responseInfo) {
        LogUtils.d("url: " + url + " resultFromCache " + responseInfo.resultFormCache);
        // Results marked as cached are not written back, so a cache hit does not extend its own
        // expiry.
        if (!responseInfo.resultFormCache) {
            if (cacheKey != null) {
                // 设置HTTP缓存，缓存时间20s
                httpCache.put(cacheKey, (String) responseInfo.result, 20000L);
            }
            if (cacheKey != null && localDB != null) {
                HttpCacheEntity entity = new HttpCacheEntity();
                entity.setCacheKey(cacheKey);
                entity.setResult((String) responseInfo.result);
                // 5 minutes
                Calendar calendar = Calendar.getInstance();
                // The database entry expires 300 seconds from now, while the memory entry lasts 20
                // seconds.
                calendar.add(Calendar.SECOND, 300);
                entity.setExpireAt(calendar.getTime());
                localDB.addObject(entity, HttpCacheEntity.class);
            }
        }
    }

    @Override
    public void onFailure(WHttpException error, String msg) {
    }

    public void setHttpHandler(HttpHandler handler) {
        this.httpHandler = handler;
    }
}
