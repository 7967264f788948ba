/*
 * Drives the app's HTTP layer against the stub server to check session renewal, URL building and
 * the reply cache. The stale-session tests send a praise request with s_id "stale" and wait until
 * OCRequestCallBack has stored a new session id in the prefs. An unknown device instead makes the
 * callback start the splash screen and leave the prefs alone. The cache tests send the settings
 * request with different first-run and refresh flags and record each reply, marked as coming from
 * the cache or from the network.
 */
package com.eltevio.seldefen.util.http;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.eltevio.seldefen.StartTestBase;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.SplashActivity;
import com.eltevio.seldefen.entity.HttpCacheEntity;
import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import selnotia.stub.Store;

import selnotia.seldefen.R;
import selnotia.util.SharedSaveUtil;

/**
 * The app's server access: URLs from the host strings, a new session on "session_error" (a reply
 * of get_sessionid_url parsed into SessionIdApi by OCRequestCallBack), and the reply cache.
 */
@RunWith(RobolectricTestRunner.class)
public class OCRequestCallBackTest extends StartTestBase {

    /** A reply the callers hand to super.onSuccess; true once it has come back. */
    private final boolean[] replied = {false};

    /** A praise of a reply as the post screen's reply list sends it (LbbsReplyAdapter), with a stale s_id. */
    private void sendStale(String udid) {
        // Sends without the reply cache.
        sendStale(udid, false);
    }

    /** The same; with refresh, its reply cache set on as a pull-to-refresh sets it. */
    private void sendStale(String udid, boolean refresh) {
        // The parameters are key/value pairs; s_id is "stale" on purpose so the server answers
        // with a session error.
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("support_id", "r1", "be_praised_uid", "8", "praise_uid", udid, "s_id", "stale", "s_udid", udid,
                "praise_kind", 2);
        // Calls super first so OCRequestCallBack can handle the session error before the flag
        // records that the reply came back.
        OCRequestCallBack<String> callBack = new OCRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                replied[0] = true;
            }
        };
        // A fresh key per call keeps cached entries from earlier tests from answering this
        // request.
        if (refresh) callBack.setCacheOnOff(app, "praise" + store.newId(), false, true);
        new OCHttpUtils().send(WHttpRequest.WHttpMethod.POST, UrlApi.getUrl(app, R.string.bbs_praise_add), params, callBack);
    }

    /**
     * The new s_id must be a real row in the server's sessions table, and that row must belong to
     * the same device.
     */
    @Test
    public void sessionErrorFetchesANewSessionIntoThePrefs() throws Exception {
        String udid = device();
        // The stale id is put in the prefs as well as in the request, so a changed prefs value
        // proves the renewal.
        prefs().putSId("stale");
        sendStale(udid);
        // The wait ends only once the prefs id differs from "stale", that is, after the new
        // session has been fetched.
        waitFor(() -> !"stale".equals(prefs().getsId()));
        assertTrue(replied[0]);
        String sid = prefs().getsId();
        assertNotEquals("stale", sid);
        Map<String, Object> session = store.first("sessions", r -> sid.equals(r.get("s_id")));
        assertEquals(udid, session.get("udid"));
    }

    /**
     * The same renewal must also happen when the reply cache is switched on through the refresh
     * flag.
     */
    @Test
    public void aRefreshWithASessionErrorFetchesANewSessionToo() throws Exception {
        device();
        prefs().putSId("stale");
        sendStale(prefs().getsUdid(), true);
        waitFor(() -> !"stale".equals(prefs().getsId()));
        assertTrue(replied[0]);
        assertNotEquals("stale", prefs().getsId());
    }

    /**
     * A device id and safe md5 the server cannot match give no session; the callback starts the
     * splash screen instead.
     */
    @Test
    public void aDeviceTheServerDoesNotKnowGoesBackToTheSplash() throws Exception {
        prefs().putSUDID("nobody");
        prefs().putSafeMd5("bad");
        prefs().putSId("stale");
        sendStale("nobody");
        Intent[] started = {null};
        // getNextStartedActivity consumes each intent, so the one found is kept in the array slot
        // for the checks below.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(SplashActivity.class.getName(), started[0].getComponent().getClassName());
        // The prefs keep "stale", so no session is stored when renewal fails.
        assertEquals("stale", prefs().getsId());
    }

    @Test
    public void aSavedServerPathOverridesTheHostString() {
        // The image URL appends id, w and h as query parameters.
        String host = app.getString(R.string.shop_service_host);
        assertEquals("http://" + host + "/get_hots_url", UrlApi.getUrl(app, R.string.get_hots_url));
        assertEquals("http://" + host + "/comm_cut_img_url?id=7&w=500&h=300",
                UrlApi.getImgUrl(app, R.string.comm_cut_img_url, "7", 500, 300));
        // Writing the path under the remote_host_server_path_sec prefs makes later getUrl calls
        // use it instead of shop_service_host.
        SharedSaveUtil saved = new SharedSaveUtil(app, app.getString(R.string.remote_host_server_path_sec));
        saved.setSaveVal(app.getString(R.string.remote_service_path), "10.0.0.2:8080");
        assertEquals("http://10.0.0.2:8080/get_hots_url", UrlApi.getUrl(app, R.string.get_hots_url));
    }

    /** Sends get_app_settings_url with the cache set; returns each reply as it comes, cached ones marked. */
    private List<String> sendCached(String key, boolean isFirstRun, boolean isRefresh) {
        // Replies arrive on callbacks after return, so callers poll the returned list until it
        // fills.
        List<String> got = new ArrayList<>();
        OCRequestCallBack<String> callBack = new OCRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                // resultFormCache tells a cached reply from a network one; the prefix keeps that
                // in each recorded entry.
                got.add((responseInfo.resultFormCache ? "cache:" : "net:") + responseInfo.result);
            }
        };
        // The cache flags are set before send, and the handler is handed back to the callback so
        // that the callback can cancel the request.
        callBack.setCacheOnOff(app, key, isFirstRun, isRefresh);
        callBack.setHttpHandler(new OCHttpUtils().send(WHttpRequest.WHttpMethod.POST,
                UrlApi.getUrl(app, R.string.get_app_settings_url), new WRequestParams(), callBack));
        return got;
    }

    /**
     * Three cases: a refresh stores its reply; a first run with that key in memory shows it and
     * skips the server; a key found only in the database shows the stored reply, then the
     * server's.
     */
    @Test
    public void aRefreshedReplyIsKeptAndShownFirstOnTheNextFirstRun() throws Exception {
        // The returned row is a live map, so changing it below changes what the server answers
        // next.
        Map<String, Object> setting = store.insert("app_settings", Store.row("key", "isOpenLifePindao", "setting", "1"));
        String key = "settings" + store.newId();
        List<String> refreshed = sendCached(key, false, true);
        waitFor(() -> !refreshed.isEmpty());
        String reply = refreshed.get(0).substring("net:".length());
        assertTrue(reply.contains("\"setting\":\"1\""));
        // The refreshed reply is saved in the HttpCacheEntity table under the cache key.
        assertEquals(reply, DbUtils.create(app).findById(HttpCacheEntity.class, key).getResult());

        // kept in memory too: the next first run shows it and does not ask the server
        setting.put("setting", "2");
        // The setting is now "2" on the server, so a network reply here would differ from the
        // cached one.
        List<String> again = sendCached(key, true, false);
        waitFor(() -> !again.isEmpty());
        // Sleeps, then lets the looper run, so a late network reply would be added to the list
        // before the check.
        Thread.sleep(300);
        waitFor(() -> true);
        // Exactly one entry, from the cache, proves that the server was not asked.
        assertEquals(List.of("cache:" + reply), again);

        // only in the database (an earlier run): shown first, then the server's reply
        String oldKey = "settings" + store.newId();
        // Saved straight to the database, so this key is not held in memory and must be read from
        // the table.
        HttpCacheEntity saved = new HttpCacheEntity();
        saved.setUrl(oldKey);
        saved.setResult(reply);
        DbUtils.create(app).saveOrUpdate(saved);
        List<String> firstRun = sendCached(oldKey, true, false);
        // The first entry comes from the table and the second from the server, which now holds
        // "2".
        waitFor(() -> firstRun.size() == 2);
        assertEquals("cache:" + reply, firstRun.get(0));
        assertTrue(firstRun.get(1).contains("\"setting\":\"2\""));
    }
}
