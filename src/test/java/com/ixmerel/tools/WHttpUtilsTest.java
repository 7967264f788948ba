/*
 * Drives the HTTP client with real requests to a local stub server and records each callback in a
 * Recorder. The tests cover POST and GET bodies stored by the server, the session check, failures
 * from an error status or a refused connection, cancelling from onStart so that nothing is sent,
 * and a multipart upload followed by a download of the reply to a file.
 */
package com.ixmerel.tools;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.HttpHandler;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import selnotia.seldefen.R;
import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** The HTTP client against the stand-in server, through the app's OCHttpUtils. */
@RunWith(RobolectricTestRunner.class)
public class WHttpUtilsTest {

    /**
     * Started fresh before each test.
     */
    private StubServer server;

    /** Collects what the callback is told. */
    static class Recorder<T> extends RequestCallBack<T> {
        /**
         * Each field holds the last value its callback received; done() reads them to end the
         * waits.
         */
        ResponseInfo<T> success;
        WHttpException error;
        String errorMsg;
        boolean started, cancelled;
        /**
         * -1 means no progress has been reported yet.
         */
        long lastTotal = -1, lastCurrent = -1;
        boolean sawUpload;

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            lastTotal = total;
            lastCurrent = current;
            // Stays true once any progress report was for an upload.
            sawUpload |= isUploading;
        }

        @Override
        public void onCancelled() {
            cancelled = true;
        }

        @Override
        public void onSuccess(ResponseInfo<T> responseInfo) {
            // Fails the test if a success is delivered off the main thread.
            assertTrue("callbacks come on the main thread", Looper.myLooper() == Looper.getMainLooper());
            success = responseInfo;
        }

        @Override
        public void onFailure(WHttpException e, String msg) {
            error = e;
            errorMsg = msg;
        }

        /**
         * True once any final callback has come: success, failure or cancel.
         */
        boolean done() {
            return success != null || error != null || cancelled;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    /** As UrlApi builds it: the server host of res/values/urls.xml and the endpoint's path. */
    private String url(int resId) {
        // The URL is put together from the host and endpoint strings directly rather than through
        // UrlApi.
        android.content.Context c = RuntimeEnvironment.getApplication();
        return "http://" + c.getString(R.string.shop_service_host) + c.getString(resId);
    }

    @Test
    public void postsThenSendsTheStoredValuesBackAsGetBody() throws Exception {
        Recorder<String> reg = new Recorder<>();
        WRequestParams p = new WRequestParams();
        // addBodyParameter takes alternating keys and values; the int 35 is stored by the server
        // as "35".
        p.addBodyParameter("imei", "86000", "sdk_ver", 35, "m", "模拟机");
        new OCHttpUtils().send(WHttpRequest.WHttpMethod.POST, url(R.string.phone_user_udid_url), p, reg);
        waitFor(reg::done);
        assertTrue(reg.started);
        // Shows the failure message if the request failed instead.
        assertNotNull(reg.errorMsg, reg.success);
        assertFalse(reg.success.resultFormCache);
        JSONObject device = new JSONObject(reg.success.result);
        String udid = device.getString("udid");
        // The stored udid is compared through String.valueOf, whatever type the store keeps it as.
        Map<String, Object> row = server.store.first("devices", r -> udid.equals(String.valueOf(r.get("udid"))));
        assertEquals("86000", row.get("imei"));
        assertEquals("35", row.get("sdk_ver"));
        assertEquals("模拟机", row.get("m"));

        // parameters go in the body for GET as well (the shopping app's ApiClient relies on it)
        Recorder<String> session = new Recorder<>();
        // The udid and safe_md5 come from the registration reply above.
        WRequestParams q = new WRequestParams();
        q.addBodyParameter("udid", udid);
        q.addBodyParameter("safe_md5", device.getString("safe_md5"));
        new OCHttpUtils().send(WHttpRequest.WHttpMethod.GET, url(R.string.get_sessionid_url), q, session);
        waitFor(session::done);
        JSONObject s = new JSONObject(session.success.result);
        assertTrue(s.getBoolean("ret"));
        assertNotNull(server.store.first("sessions", r -> s.optString("session_id").equals(r.get("s_id"))));

        // A wrong safe_md5 is still an HTTP success; the refusal is only in "ret": false.
        Recorder<String> wrong = new Recorder<>();
        WRequestParams w = new WRequestParams();
        w.addBodyParameter("udid", udid, "safe_md5", "not-it");
        new OCHttpUtils().send(WHttpRequest.WHttpMethod.POST, url(R.string.get_sessionid_url), w, wrong);
        waitFor(wrong::done);
        assertFalse(new JSONObject(wrong.success.result).getBoolean("ret"));
    }

    /**
     * A 404 reaches onFailure with code 404; a connection that cannot be made reaches it with code
     * 0.
     */
    @Test
    public void errorStatusAndUnreachableHostGoToOnFailure() throws Exception {
        Recorder<String> missing = new Recorder<>();
        new WHttpUtils().send(WHttpRequest.WHttpMethod.POST, "http://localhost:" + StubServer.PORT + "/no_such_url", missing);
        waitFor(missing::done);
        assertNull(missing.success);
        assertEquals(404, missing.error.getExceptionCode());

        Recorder<String> refused = new Recorder<>();
        // Port 1 on the loopback address is expected to refuse the connection.
        new WHttpUtils(2000).send(WHttpRequest.WHttpMethod.GET, "http://127.0.0.1:1/x", refused);
        waitFor(refused::done);
        assertNull(refused.success);
        assertNotNull(refused.error);
        assertEquals(0, refused.error.getExceptionCode());
    }

    /** The caches of OCRequestCallBack and HttpRequestCallBack cancel the request from onStart. */
    @Test
    public void cancelFromOnStartSkipsTheRequest() throws Exception {
        // An array slot lets the callback reach the handler that send returns; onStart relies on
        // send having returned by then.
        final HttpHandler<?>[] handler = new HttpHandler<?>[1];
        // The row count before the request; an unchanged count afterwards shows the request never
        // reached the server.
        int before = server.store.table("devices").size();
        Recorder<String> rec = new Recorder<String>() {
            @Override
            public void onStart() {
                super.onStart();
                handler[0].cancel();
            }
        };
        handler[0] = new OCHttpUtils().send(WHttpRequest.WHttpMethod.POST, url(R.string.phone_user_udid_url), new WRequestParams(), rec);
        waitFor(rec::done);
        // Waits, then runs the looper, so a success arriving after the cancel would still be
        // recorded before the checks.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rec.cancelled);
        assertNull(rec.success);
        assertEquals(before, server.store.table("devices").size());
    }

    @Test
    public void uploadsFilesAsMultipartAndDownloadsToAFile() throws Exception {
        // The probe route echoes the text field and the uploaded file's bytes as a UTF-8 string.
        server.route("/ixmerel_multipart_probe", req -> Store.row("ret", true, "name", req.get("name"),
                "file", new String(req.files.get("file"), StandardCharsets.UTF_8)));
        // A temporary file whose Chinese text checks that the bytes arrive unchanged.
        File up = File.createTempFile("upload", ".txt");
        try (FileOutputStream out = new FileOutputStream(up)) {
            out.write("图片内容 bytes".getBytes(StandardCharsets.UTF_8));
        }
        String probe = "http://localhost:" + StubServer.PORT + "/ixmerel_multipart_probe";
        Recorder<String> rec = new Recorder<>();
        WRequestParams p = new WRequestParams();
        p.addBodyParameter("name", "头像");
        // Adding a File parameter makes the body multipart, which onLoading reports as an upload.
        p.addBodyParameter("file", up);
        new OCHttpUtils().send(WHttpRequest.WHttpMethod.POST, probe, p, rec);
        waitFor(rec::done);
        JSONObject r = new JSONObject(rec.success.result);
        assertEquals("头像", r.getString("name"));
        assertEquals("图片内容 bytes", r.getString("file"));
        assertTrue(rec.sawUpload);

        // The download goes to a file under a dl subfolder of the cache directory.
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl/reply.json");
        Recorder<File> dl = new Recorder<>();
        // The same probe and parameters, now written to the target file instead of returned as a
        // string.
        new OCHttpUtils().download(WHttpRequest.WHttpMethod.POST, probe, target.getPath(), p, dl);
        waitFor(dl::done);
        assertEquals(target, dl.success.result);
        String saved = new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);
        assertEquals("头像", new JSONObject(saved).getString("name"));
        // The last progress report equals the saved file's length, so the whole body was counted.
        assertEquals(target.length(), dl.lastCurrent);
    }
}
