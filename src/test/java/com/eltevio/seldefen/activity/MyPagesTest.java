/*
 * Robolectric tests for favourites (ActsListActivity), reading history (HistoryActivity) and the
 * about page. Favourites come from the stub store's posts and acts tables. History comes from the
 * per-user database DBManager creates under the id held in preferences. rows counts list items
 * without headers or footers and is reused by other test classes. The tests check the listed
 * subject, deletion and edit mode for favourites, clearing history through its confirmation
 * dialog, and an about page that shows a tip fetched from the tips URL and passed as an extra.
 */
package com.eltevio.seldefen.activity;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.entity.HistoryInfo;
import com.eltevio.seldefen.entity.api.TipsApi;
import com.eltevio.seldefen.util.DBManager;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.ixmerel.tools.db.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import selnotia.seldefen.R;
import selnotia.stub.Store;

/** Favourites, reading history and the about page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MyPagesTest extends AccountTestBase {
    /**
     * Counts data rows only: adapter count minus header and footer views, or 0 before an adapter
     * is set. Example: an adapter count of 3 with one header and one footer gives 1.
     */
    static int rows(ListView l) {
        return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    @Test
    public void aFavouriteIsListedAndItsDeleteRemovesIt() throws Exception {
        Map<String, Object> me = user("13500000031", "hank31", "secret31");
        Map<String, Object> owner = user("13500000032", "ivy32", "secret32");
        signIn(me);
        store.insert("posts", Store.row("post_id", "7031", "uid", owner.get("uid"), "subject", "好店推荐", "kind_id", "3", "time", 1L));
        // The acts row links the signed-in user to the other user's post, and the list must show
        // that post's subject.
        store.insert("acts", Store.row("post_id", "7031", "uid", me.get("uid"), "owner_uid", owner.get("uid"), "action", "0", "act_kind", "1"));
        ActsListActivity a = start(ActsListActivity.class,
                new Intent().putExtra("user_id", String.valueOf(me.get("uid"))));
        ListView list = a.findViewById(R.id.support_list);
        waitFor(() -> rows(list) == 1);
        assertEquals(1, rows(list));
        // Builds the first data row at the header offset to read its subject and press its delete
        // control.
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("好店推荐", String.valueOf(((TextView) row.findViewById(R.id.acts_subject)).getText()));
        row.findViewById(R.id.del_acts).performClick();
        waitFor(() -> store.table("acts").isEmpty());
        assertTrue(store.table("acts").isEmpty());
    }

    @Test
    public void editOnMoreFavouritesThanTheScreenHoldsShowsTheDeleteButtons() throws Exception {
        Map<String, Object> me = user("13500000033", "jill33", "secret33");
        signIn(me);
        // Ten favourites on post ids "7330" to "7339", all owned by the signed-in user.
        for (int i = 0; i < 10; i++) {
            store.insert("posts", Store.row("post_id", "733" + i, "uid", me.get("uid"), "subject", "帖子" + i, "kind_id", "3", "time", 1L));
            store.insert("acts", Store.row("post_id", "733" + i, "uid", me.get("uid"), "owner_uid", me.get("uid"), "action", "0", "act_kind", "1"));
        }
        ActsListActivity a = start(ActsListActivity.class,
                new Intent().putExtra("user_id", String.valueOf(me.get("uid"))));
        ListView list = a.findViewById(R.id.support_list);
        waitFor(() -> rows(list) == 10);
        // Lets pending layout run so list children exist before getChildAt below.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        a.findViewById(R.id.acts_edit_rl).performClick();
        assertEquals("完成", String.valueOf(((TextView) a.findViewById(R.id.acts_edit_text)).getText()));
        // In edit mode the title shows the done label and a laid-out row shows its delete control.
        assertEquals(android.view.View.VISIBLE, list.getChildAt(1).findViewById(R.id.del_acts).getVisibility());
        store.remove("acts", r -> me.get("uid").equals(r.get("uid"))); // the other favourites test expects none left
    }

    @Test
    public void theHistoryListsVisitedPostsAndClearAllEmptiesIt() throws Exception {
        // The activity must open the same per-user database, so the preference and createDb both
        // use "41".
        SharedPrefUtils.getInstance().putSUDID("41");
        DbUtils db = DBManager.createDb(org.robolectric.RuntimeEnvironment.getApplication(), "41");
        HistoryInfo h = new HistoryInfo();
        h.setComm_id("7041");
        h.setFlag(1);
        h.setSubject("看过的帖子");
        // Save time is given in seconds.
        h.setSave_time(System.currentTimeMillis() / 1000);
        db.saveOrUpdate(h);
        HistoryActivity a = start(HistoryActivity.class, new Intent());
        ListView list = a.findViewById(R.id.support_list);
        // Asserted without waiting, so the row must be present as soon as the activity has
        // started.
        assertEquals(1, rows(list));
        a.findViewById(R.id.history_del_btn).performClick();
        // left_btn on the confirmation dialog confirms clearing; afterwards both the list and the
        // table must be empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        assertEquals(0, rows(list));
        java.util.List<HistoryInfo> left = db.findAll(HistoryInfo.class);
        // findAll may give null or an empty list for an empty table, so both are accepted.
        assertTrue(left == null || left.isEmpty());
    }

    @Test
    public void aboutShowsTheVersionAndTipsModeShowsTheServersTip() throws Exception {
        AboutAppActivity about = start(AboutAppActivity.class, new Intent());
        // The about text must begin with the app name followed by " 2000".
        assertTrue(String.valueOf(((TextView) about.findViewById(R.id.about_owen_tv)).getText()).startsWith(about.getString(R.string.app_name) + " 2000"));

        store.insert("tips", Store.row("tip_id", "51", "ver", 3, "title", "维护通知", "content", "今晚十点维护"));
        // Fetches the tips endpoint with ver=0 and parses the JSON reply into TipsApi. Passed as
        // the tips extra, it makes the about page show the tip's title and content in place of the
        // version text.
        URL url = new URL(UrlApi.getUrl(about, R.string.remote_hx_tips__url) + "?ver=0");
        String reply;
        try (InputStream in = url.openStream()) {
            reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        TipsApi tips = new Gson().fromJson(reply, TipsApi.class);
        AboutAppActivity a = start(AboutAppActivity.class, new Intent().putExtra("tips", tips));
        assertEquals("维护通知", String.valueOf(((TextView) a.findViewById(R.id.about_owen_tv)).getText()));
        assertEquals("今晚十点维护", String.valueOf(((TextView) a.findViewById(R.id.tips_content_tv)).getText()));
    }
}
