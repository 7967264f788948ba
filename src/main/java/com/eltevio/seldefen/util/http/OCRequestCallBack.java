/*
 * Extends a request callback with a two-level response cache and recovery from an expired session.
 * The first level is an in-memory HttpCache shared by every instance; the second is a database
 * table of HttpCacheEntity rows keyed by the url string. Callers call setCacheOnOff before the
 * request starts. When onStart runs with isFirstRun set, it delivers a cached result, and
 * onSuccess stores fresh successful results when isRefresh is set. Each result that reaches
 * onSuccess is parsed as JSON; a "session_error" reply triggers a request for a new session id,
 * which is either stored or leads to relaunching SplashActivity.
 */
package com.eltevio.seldefen.util.http;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.SplashActivity;
import com.eltevio.seldefen.entity.HttpCacheEntity;
import com.eltevio.seldefen.entity.api.SessionIdApi;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.exception.DbException;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.HttpCache;
import com.ixmerel.tools.http.HttpHandler;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OCRequestCallBack<T> extends RequestCallBack<T> {

    /**
     * Static, so results cached by one request are visible to every later instance in the process.
     */
    private static final HttpCache httpCache = new HttpCache();
    /**
     * When true, onStart tries the memory cache and then the database before the network result
     * arrives.
     */
    private boolean isFirstRun = false;// 是否首次执行
    /**
     * When true, fresh successful responses that did not come from a cache are written to both
     * cache levels.
     */
    private boolean isRefresh = false;// 是否刷新
    private DbUtils dbUtils;
    /**
     * Used only as the cache key. It is whatever api_name the caller passes, not necessarily the
     * request URL.
     */
    private String url;
    private Context mContext;
    /**
     * Cancelled on a memory-cache hit so the network reply is not delivered as well; it stays null
     * unless setHttpHandler is called.
     */
    private HttpHandler httpHandler;


    /**
     * Must run before onStart. Without it, url and dbUtils stay null, both caching steps are
     * skipped, and only the session check in onSuccess remains.
     */
    public void setCacheOnOff(Context context, String api_name, boolean isFirstRun, boolean isRefresh) {
        mContext = context;
        dbUtils = DbUtils.create(mContext);
        url = api_name;
        this.isFirstRun = isFirstRun;
        this.isRefresh = isRefresh;
    }

    @Override
    public void onStart() {
        if (isFirstRun && (url != null) && (dbUtils != null)) {
            String resultMem = httpCache.get(url);
            if (resultMem != null) {
                // Only a memory hit cancels the request. A database hit delivers the cached result
                // but lets the request continue, so onSuccess can run twice: first with cached
                // data, then with fresh data.
                if (httpHandler != null) {
                    httpHandler.cancel();
                }
                LogUtils.e("get memory cache ---");
                // resultFormCache is true, so onSuccess delivers this result without saving it
                // again.
                onSuccess(new ResponseInfo(null, resultMem, true));
            } else {
                try {
                    HttpCacheEntity httpCacheEntity = dbUtils.findById(HttpCacheEntity.class, url);
                    if (httpCacheEntity != null) {
                        String result = httpCacheEntity.getResult();
                        // The cast is unchecked; onSuccess later casts the result to String, so T
                        // is expected to be String.
                        ResponseInfo<T> resultInfo = new ResponseInfo<T>(null, (T) result, true);
                        LogUtils.e("get cache ---+ |");
                        onSuccess(resultInfo);
                        // Promotes the database row into memory, so the next onStart for the same
                        // url hits the memory cache.
                        httpCache.put(url, (String) resultInfo.result, 15);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSuccess(ResponseInfo<T> responseInfo) {
        JSONObject jsonObject = null;
        try {
            // If the result is not a JSON object string, the JSONException is logged and
            // jsonObject stays null; isSessionSafe then returns true and no session refresh
            // happens.
            jsonObject = new JSONObject((String) responseInfo.result);
            if (isRefresh && !responseInfo.resultFormCache) {
                // Only replies with "ret" true are cached. A reply without "ret" throws here, so
                // nothing is cached.
                if ((url != null) && jsonObject.getBoolean("ret") && (dbUtils != null)) {
                    httpCache.put(url, (String) responseInfo.result, 20 * 1000);
                    HttpCacheEntity httpCacheEntity = new HttpCacheEntity();
                    httpCacheEntity.setUrl(url);
                    httpCacheEntity.setResult((String) responseInfo.result);
                    dbUtils.saveOrUpdate(httpCacheEntity);
                    LogUtils.e("|+-  save cache ---+ |");
                }
            }
        } catch (JSONException e) {
            LogUtils.e("" + e);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Runs for cached and fresh results alike.
        if (!isSessionSafe(jsonObject)) {
            // session expired, fetch a new one
            getSessionId();
        }
    }


    @Override
    public void onFailure(WHttpException e, String s) {
    }

    /**
     * Returns false only when "ret" is false and "msg" equals "session_error". If a key is
     * missing, the exception is caught and the result stays true; for example,
     * {"ret":false,"msg":"x"} gives true.
     */
    private boolean isSessionSafe(JSONObject jsonObject) {
        boolean isSessionSafe = true;
        try {
            if (jsonObject != null && !jsonObject.getBoolean("ret") && jsonObject.getString("msg").equals("session_error")) {
                isSessionSafe = false;
            }
        } catch (Exception e) {
            LogUtils.e("" + e);
        }
        return isSessionSafe;
    }

    /**
     * Reads the stored udid and safe_md5 and posts them to the session-id URL. On "ret" true it
     * stores the new id under the udid-scoped key and asks the user to retry; otherwise it
     * restarts from SplashActivity.
     */
    private void getSessionId() {
        String ibg_udid = SharedPrefUtils.getInstance().getsUdid();
        String safe_md5 = SharedPrefUtils.getInstance().getSafeMd5();
        OCHttpUtils ochttpUtils = new OCHttpUtils();
        String url = UrlApi.getUrl(MainApplication.getContext(), R.string.get_sessionid_url);
        WRequestParams requestParams = new WRequestParams();
        requestParams.addBodyParameter("udid", ibg_udid, "safe_md5", safe_md5);

        ochttpUtils.send(WHttpRequest.WHttpMethod.POST, url, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson = new Gson();
                SessionIdApi sessionIdApi = gson.fromJson(responseInfo.result, SessionIdApi.class);
                LogUtils.e(responseInfo.result);
                if (sessionIdApi.isRet()) {
                    SharedPrefUtils.getInstance().putSId(sessionIdApi.getSession_id());
                    Toast.makeText(MainApplication.getContext(), "会话超时，请刷新重试", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainApplication.getContext(), "会话超时，正在重新登录", Toast.LENGTH_SHORT).show();
                    Intent reLaunchIntent = new Intent();
                    reLaunchIntent.setClass(MainApplication.getContext(), SplashActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context, not from an activity.
                    reLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainApplication.getContext().startActivity(reLaunchIntent);
                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                // The failure is only logged; the request that hit the session error is not
                // retried.
                LogUtils.e("无法获取session" + s);
            }
        });
    }


    public void setHttpHandler(HttpHandler httpHandler) {
        this.httpHandler = httpHandler;
    }
}
