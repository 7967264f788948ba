package com.eltevio.seldefen.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.eltevio.seldefen.StartTestBase;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.SplashActivity;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import selnotia.seldefen.R;
import selnotia.util.SharedSaveUtil;

/** The app's server access: URLs from the host strings, and a new session on "session_error". */
@RunWith(RobolectricTestRunner.class)
public class OCRequestCallBackTest extends StartTestBase {

    /** A reply the callers hand to super.onSuccess; true once it has come back. */
    private final boolean[] replied = {false};

    private void sendStale(String udid) {
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("phone_uid", udid, "s_id", "stale", "s_udid", udid, "name", "x");
        new OCHttpUtils().send(WHttpRequest.WHttpMethod.POST, UrlApi.getUrl(app, R.string.mod_user_info_url), params,
                new OCRequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        super.onSuccess(responseInfo);
                        replied[0] = true;
                    }
                });
    }

    @Test
    public void sessionErrorFetchesANewSessionIntoThePrefs() throws Exception {
        String udid = device();
        prefs().putSId("stale");
        sendStale(udid);
        waitFor(() -> !"stale".equals(prefs().getsId()));
        assertTrue(replied[0]);
        String sid = prefs().getsId();
        assertNotEquals("stale", sid);
        Map<String, Object> session = store.first("sessions", r -> sid.equals(r.get("s_id")));
        assertEquals(udid, session.get("udid"));
    }

    @Test
    public void aDeviceTheServerDoesNotKnowGoesBackToTheSplash() throws Exception {
        prefs().putSUDID("nobody");
        prefs().putSafeMd5("bad");
        prefs().putSId("stale");
        sendStale("nobody");
        Intent[] started = {null};
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(SplashActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("stale", prefs().getsId());
    }

    @Test
    public void aSavedServerPathOverridesTheHostString() {
        String host = app.getString(R.string.shop_service_host);
        assertEquals("http://" + host + "/get_hots_url", UrlApi.getUrl(app, R.string.get_hots_url));
        assertEquals("http://" + host + "/comm_cut_img_url?id=7&w=500&h=300",
                UrlApi.getImgUrl(app, R.string.comm_cut_img_url, "7", 500, 300));
        SharedSaveUtil saved = new SharedSaveUtil(app, app.getString(R.string.remote_host_server_path_sec));
        saved.setSaveVal(app.getString(R.string.remote_service_path), "10.0.0.2:8080");
        assertEquals("http://10.0.0.2:8080/get_hots_url", UrlApi.getUrl(app, R.string.get_hots_url));
    }
}
