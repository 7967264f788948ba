/*
 * Sends a bbs_preview request through HttpAsyn to the Store that StubServer starts, after
 * arranging the device's session keys, and checks the JSON the callback receives. setUp runs first
 * and seeds one board with one post. The session is written either through SharedPrefUtils or
 * straight into SelnotiaDb; the tests check that both stores agree, that an unknown session yields
 * a failed reply plus a fresh saved session, and that a request brings up the notify center.
 */
package selnotia.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.HuashuoConfigure;
import selnotia.seldefen.HuashuoNotifyCenter;
import selnotia.seldefen.R;
import selnotia.stub.Store;
import selnotia.stub.StubServer;

/**
 * HttpAsyn reaches the stand-in with the session the com.eltevio screens keep in
 * SharedPrefUtils (read through SelnotiaDb), and a session the server no longer knows is
 * refreshed and reported as session_failed.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpAsynSessionTest {
    Store store;
    Context context;
    String board;

    @Before
    public void setUp() throws Exception {
        // Each test starts the server and keeps its store, where every row below is inserted.
        store = StubServer.start().store;
        context = RuntimeEnvironment.getApplication();
        SharedPrefUtils.init(context);
        // The board key comes from newId; the post row points at it through kind_id, which is why
        // post_num later reads 1.
        board = store.newId();
        store.insert("pindaos", Store.row("id", board, "name", "街坊" + board, "desc", "说说身边事", "img_id", "0", "user_num", 3));
        store.insert("posts", Store.row("post_id", store.newId(), "kind_id", board, "subject", "第一帖"));
    }

    /**
     * Turns the asynchronous callback into a return value. The one-element array carries the JSON
     * out of the anonymous class, and the latch holds the test thread until dealWithData runs,
     * failing after 10 seconds. kv holds the request's parameters as key, value pairs.
     */
    JSONObject post(Object... kv) throws InterruptedException {
        final JSONObject[] got = new JSONObject[1];
        final CountDownLatch done = new CountDownLatch(1);
        new HttpAsyn(new SelnotiaDb(context)).getJsonByPostFunc(R.string.bbs_preview, new HttpAsynCallback() {
            public void dealWithData(JSONObject json) {
                got[0] = json;
                done.countDown();
            }
        }, kv);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got[0];
    }

    @Test
    public void sessionWrittenByElteviosLoginIsSentAndRead() throws Exception {
        String udid = store.newId();
        store.insert("sessions", Store.row("s_id", "sid" + udid, "udid", udid, "uid", udid));
        // The three puts write the session the way the login screens keep it; SelnotiaDb is then
        // expected to answer them under ibg_udid, session_id and login_phone.
        SharedPrefUtils.getInstance().putSUDID(udid);
        SharedPrefUtils.getInstance().putSId("sid" + udid);
        SharedPrefUtils.getInstance().putPhoneNum("13900001111");

        SelnotiaDb db = new SelnotiaDb(context);
        assertEquals(udid, db.queryOnlyValue("ibg_udid"));
        assertEquals("sid" + udid, db.queryOnlyValue("session_id"));
        assertEquals(udid, db.queryOnlyValue("login_phone"));

        JSONObject json = post("id", board);
        assertNotNull(json);
        assertTrue(json.toString(), json.getBoolean("ret"));
        assertEquals("街坊" + board, json.getString("kind"));
        assertEquals(1, json.getInt("post_num"));
    }

    @Test
    public void unknownSessionIsRefreshedAndReportedAsFailed() throws Exception {
        String udid = store.newId();
        // A known device, with its udid and safe_md5 saved locally, but a session id, gone, that
        // no sessions row has. The reply must be ret false with session_failed, while a new s_id
        // is saved to SharedPrefUtils and exists on the server.
        store.insert("devices", Store.row("udid", udid, "safe_md5", "md5" + udid));
        SelnotiaDb db = new SelnotiaDb(context);
        db.forceSaveKeyValue("ibg_udid", udid, "");
        db.forceSaveKeyValue("safe_md5", "md5" + udid, "");
        db.forceSaveKeyValue("session_id", "gone", "");

        JSONObject json = post("id", board);
        assertFalse(json.getBoolean("ret"));
        assertTrue(json.getBoolean("session_failed"));
        assertEquals(context.getString(R.string.session_refresh), json.getString("msg"));
        String fresh = SharedPrefUtils.getInstance().getsId();
        assertFalse("gone".equals(fresh));
        assertNotNull(store.first("sessions", r -> fresh.equals(r.get("s_id"))));

        // The second request goes out with the refreshed session and succeeds, so the failure is
        // reported once and not repeated.
        assertTrue(post("id", board).getBoolean("ret"));
    }

    /** A request starts the notify center: it polls the user's counts, caches them and tells of news. */
    @Test
    public void requestStartsNotifyCenterWhichCachesTheUsersNews() throws Exception {
        String udid = store.newId();
        store.insert("sessions", Store.row("s_id", "sid" + udid, "udid", udid, "uid", udid));
        store.insert("messages", Store.row("msg_id", store.newId(), "uid", "1", "to_uid", udid, "msg", "在吗"));
        SharedPrefUtils.getInstance().putSUDID(udid);
        SharedPrefUtils.getInstance().putSId("sid" + udid);
        // Cleared so the assert below can only pass if this request created the center.
        HuashuoConfigure.notifyCenter = null;

        post("id", board);
        HuashuoNotifyCenter center = HuashuoConfigure.notifyCenter;
        assertNotNull(center);
        // Polls for up to 200 rounds of 50 ms, about 10 seconds, idling the main looper each time
        // so that work the center posts to it runs.
        for (int i = 0; i < 200 && !center.haveNews(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Stopped before the asserts so its polling does not run on into later tests. The single
        // message to this udid must read 1 both in the center and in the status JSON it caches.
        center.stopQuery();
        assertEquals(1, center.getNewsCnt(HuashuoNotifyCenter.umsg_new));
        assertEquals(1, HuashuoNotifyCenter.getStatusJson(context).getInt("umsg_new"));
    }
}
