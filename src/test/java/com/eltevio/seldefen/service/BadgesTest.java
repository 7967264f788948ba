/*
 * Checks the badge counts polled for a signed-in user and the broadcasts that carry them. The
 * first test seeds the stub store with one unread message, two friend requests, a newer app
 * version, one followed-channel post and two circle items, then starts the main screen. It waits
 * for the "com.msg" broadcast and then checks the kept prefs counts, the new-version dot and the
 * "com.dgc.notifi.broad" extras. The second test starts the friend list screen, picks up the
 * FriendService intent it started, runs that service and waits for its "com.mkf.reqs" broadcast.
 */
package com.eltevio.seldefen.service;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.eltevio.seldefen.MainActivity;
import com.eltevio.seldefen.StartTestBase;
import com.eltevio.seldefen.activity.FriendListActivity;
import com.eltevio.seldefen.entity.api.AppNotficationApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

import selnotia.seldefen.R;
import selnotia.stub.Store;

/** Badge counts polled by AppNotficationBindService, FriendService's "com.mkf.reqs". */
@RunWith(RobolectricTestRunner.class)
public class BadgesTest extends StartTestBase {

    /**
     * Scans every broadcast the application has sent so far and returns the first one with this
     * action, or null if none has been sent yet; action must not be null.
     */
    private Intent broadcast(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    /**
     * Each seeded row yields one expected count: one message gives "1", two friend requests give
     * "2", one post gives "1", and a circle message plus a notice give "2".
     */
    @Test
    public void polledCountsAreKeptAndBroadcastToTheMePage() throws Exception {
        Map<String, Object> u = user("小明");
        Object uid = u.get("uid");
        store.insert("messages", Store.row("uid", "5", "to_uid", uid, "msg", "在吗"));
        store.insert("friend_reqs", Store.row("uid", "6", "to_uid", uid));
        store.insert("friend_reqs", Store.row("uid", "7", "to_uid", uid));
        // The stored version 2001 is above the "2000" put in the prefs next, which is the case in
        // which the new-version dot must become visible.
        store.insert("app_versions", Store.row("versionCode", 2001, "ibg_kind", "huashuo"));
        prefs().putAppVer("2000");
        // a new post in a channel he follows; a message and a notice of others in his circle
        long now = System.currentTimeMillis() / 1000;
        String kind = store.newId(), cid = store.newId();
        store.insert("pindao_users", Store.row("kind_id", kind, "uid", uid, "time", now));
        store.insert("posts", Store.row("post_id", store.newId(), "kind_id", kind, "uid", "5", "subject", "新话题", "time", now));
        store.insert("circle_users", Store.row("cid", cid, "uid", uid, "flag", 2));
        store.insert("circle_msgs", Store.row("cid", cid, "uid", "5", "msg", "大家好", "send_time", now));
        store.insert("circle_notices", Store.row("cid", cid, "uid", "6", "notice", "周六聚会", "create_time", now));
        // Every row is inserted before the main screen starts, so the first poll already sees all
        // of them.
        MainActivity main = startMain();
        View newVersionDot = main.findViewById(R.id.new_app_img);
        // MainActivity's bound poller asks at once
        waitFor(() -> broadcast("com.msg") != null && newVersionDot.getVisibility() == View.VISIBLE);
        // The counts are kept as strings in the prefs, hence "1" and not 1.
        assertEquals("1", prefs().getUmsgNew());
        assertEquals("2", prefs().getFreqCnt());
        assertEquals("1", prefs().getPdNew());
        assertEquals("2", prefs().getCircleCnt());
        assertEquals(View.VISIBLE, newVersionDot.getVisibility());

        // AppNotificationBroad hands the kept counts on
        waitFor(() -> broadcast("com.dgc.notifi.broad") != null);
        AppNotficationApi counts = (AppNotficationApi) broadcast("com.dgc.notifi.broad").getSerializableExtra("app_notifi");
        assertEquals("2", counts.getFreq_cnt());
        // The broadcast carries the server's version, 2001, not the "2000" kept in the prefs.
        assertEquals("2001", counts.getApp_ver());
    }

    /**
     * Opening the friend list must start FriendService, and that service in turn must announce the
     * friend requests.
     */
    @Test
    public void theFriendsHubRunsFriendServiceWhichAnnouncesRequests() throws Exception {
        user("小明");
        // Sets the application state before the screen starts; the screen then starts the service
        // that is checked below.
        com.eltevio.seldefen.MainApplication.setAppState(0);
        track(Robolectric.buildActivity(FriendListActivity.class)).setup();
        // getNextStartedService consumes the intent, so it is read only once and then reused to
        // build the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(FriendService.class.getName(), started.getComponent().getClassName());

        // Only create() is called, which is enough for the service to broadcast "com.mkf.reqs".
        ServiceController<FriendService> service = Robolectric.buildService(FriendService.class, started).create();
        waitFor(() -> broadcast("com.mkf.reqs") != null);
        assertNotNull(broadcast("com.mkf.reqs"));
        // Destroys the service so it stops before the next test.
        service.destroy();
    }

}
