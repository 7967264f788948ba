/*
 * Robolectric tests cover the circle screens against the store and helpers of PeopleTestBase:
 * creating a circle and opening it, listing and joining circles, the portal link in text, the
 * creator's refused quit, notices, and the business card. Rows are seeded into the store or made
 * through the screens, and waitFor polls until asynchronous loads reach the views. The lists mix
 * CircleInfo or CircleNoticeInfo items with other rows, so the helpers at the end search adapters
 * by item type rather than by fixed index. A custom TabActivity shadow keeps the tabs built by
 * CircleViewActivity on the TabHost the test reads.
 */
package selnotia.circle;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selnotia.seldefen.BoardsTesting.sandboxCheckOff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import selnotia.basic.PeopleTestBase;
import selnotia.adapter.UserCardInfo;
import selnotia.emoji.CSCircle;
import selnotia.emoji.CSParser;
import selnotia.emoji.GlobalEmojiParser;
import selnotia.seldefen.R;
import selnotia.stub.Store;

/** Circles (address books) created, listed and joined; the business card. */
@RunWith(RobolectricTestRunner.class)
public class CircleJobsTest extends PeopleTestBase {

    /** The test runtime's TabActivity gives a new empty TabHost; a device gives the one its layout holds. */
    @Implements(TabActivity.class)
    public static class ShadowLayoutTabActivity extends ShadowActivityGroup {
        /**
         * Robolectric injects the activity being shadowed here, so the shadow can look up views in
         * that activity's own layout.
         */
        @RealObject
        TabActivity real;

        /**
         * Returning the layout's TabHost by android.R.id.tabhost means the tabs CircleViewActivity
         * adds are on the same host the test reads.
         */
        @Implementation
        protected TabHost getTabHost() {
            return real.findViewById(android.R.id.tabhost);
        }
    }

    @Test
    @Config(shadows = ShadowLayoutTabActivity.class)
    public void createdCircleOpensAndIsListedAsMine() throws Exception {
        String uid = newUser("13900008888", "zhao", "zhaopw12");
        assertTrue(signIn("13900008888", "zhaopw12"));
        CircleCreatorActivity c = Robolectric.buildActivity(CircleCreatorActivity.class).setup().get();
        type(c, R.id.name, "三班同学");
        type(c, R.id.kind, "同学");
        type(c, R.id.desc, "高中三班");
        // The click stores the circle and then starts its view, so a next started activity signals
        // that creation has finished.
        c.findViewById(R.id.new_circle).performClick();
        waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the recorded intent, while the peek in the wait left it
        // in place.
        Intent opened = shadowOf(c).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(CircleViewActivity.class.getName(), opened.getComponent().getClassName());
        Map<String, Object> row = store.first("circles", r -> "三班同学".equals(r.get("name")));
        // The opened view must carry the cid of the stored row, and the creator recorded must be
        // the signed-in uid.
        assertEquals(row.get("cid"), opened.getStringExtra("cid"));
        assertEquals(uid, row.get("create_uid"));

        // the new circle's view: its tabs lead to the screens; its chat, with no message yet, offers the first word
        CircleViewActivity view = Robolectric.buildActivity(CircleViewActivity.class, opened).setup().get();
        // The 成员 tab is expected to be the one shown first.
        TabHost tabs = view.getTabHost();
        assertEquals("成员", tabs.getCurrentTabTag());
        ShadowTabHost h = Shadow.extract(tabs);
        // The 群聊 tab's content intent is read from its spec shadow, so the chat can be started by
        // hand with the same cid.
        Intent chat = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(h.getSpecByTag("群聊"))).getContentAsIntent();
        assertEquals(row.get("cid"), chat.getStringExtra("cid"));
        // sandboxCheckOff returns the earlier FeatureFlags. The finally writes them back into
        // Flags.FEATURE_FLAGS, so the swap lasts only for the embedded start, even when the wait
        // fails.
        FeatureFlags flags = sandboxCheckOff();
        try {
            // The chat runs as a child activity of the circle view under the id 群聊, as the tab
            // would start it.
            view.getLocalActivityManager().startActivity("群聊", chat);
            Activity msgs = view.getLocalActivityManager().getActivity("群聊");
            // With no messages yet, the chat shows its result panel, and ret_info carries the 沙发
            // prompt.
            waitFor(() -> msgs.findViewById(R.id.load_result).getVisibility() == View.VISIBLE);
            assertContains("沙发", text(msgs, R.id.ret_info));
        } finally {
            ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        }

        // A fresh MyCirclesActivity loads the list again, which should now hold the new circle.
        MyCirclesActivity m = Robolectric.buildActivity(MyCirclesActivity.class).setup().get();
        ListView list = m.findViewById(R.id.list);
        waitFor(() -> firstCircle(list) != null);
        CircleInfo info = firstCircle(list);
        assertNotNull(info);
        assertEquals("三班同学", info.name);
        // The creator's own flag is 0, and the creator is the circle's only member.
        assertEquals(0, info.user_flag);
        assertEquals(1, info.mem_num);
    }

    /** The business card: the card saved is the card the screen shows again. */
    @Test
    public void savedCardIsReadBack() throws Exception {
        String uid = newUser("13900009999", "qian", "qianpw12");
        assertTrue(signIn("13900009999", "qianpw12"));
        MyCardActivity c = Robolectric.buildActivity(MyCardActivity.class).setup().get();
        type(c, R.id.name, "钱明");
        type(c, R.id.phone, "13900009999");
        type(c, R.id.qq, "12345678");
        type(c, R.id.email, "qm@example.com");
        type(c, R.id.home_addr, "北京路 1 号");
        type(c, R.id.desc, "工程师");
        // Saving writes a cards row keyed by the signed-in uid; the wait ends once that row
        // exists.
        c.findViewById(R.id.save_mycard).performClick();
        waitFor(() -> store.first("cards", r -> uid.equals(r.get("uid"))) != null);
        assertEquals("12345678", store.first("cards", r -> uid.equals(r.get("uid"))).get("qq"));

        // A second instance loads the card back asynchronously, so its fields are awaited rather
        // than read at once.
        MyCardActivity again = Robolectric.buildActivity(MyCardActivity.class).setup().get();
        waitFor(() -> "钱明".equals(text(again, R.id.name)));
        assertEquals("钱明", text(again, R.id.name));
        assertEquals("北京路 1 号", text(again, R.id.home_addr));
    }

    /** Circles: the circles one is not in are listed on refresh; a join request waits, marked, in the creator's check list. */
    @Test
    public void joinRequestFromTheListWaitsForTheCreator() throws Exception {
        String a = newUser("13900008181", "ma", "mapass12");
        String b = newUser("13900008282", "niu", "niupass1");
        String cid = store.newId();
        // User a creates the circle and is its only member with flag 0, so b is outside it and
        // should see it after a refresh.
        store.insert("circles", Store.row("cid", cid, "name", "跑步群", "kind", "运动", "desc", "早上跑", "create_uid", a, "img_id", "0", "gps_lng", 0.0, "gps_lat", 0.0, "create_time", 1L));
        store.insert("circle_users", Store.row("cid", cid, "uid", a, "flag", 0));
        store.insert("cards", Store.row("uid", b, "name", "牛", "phone", "13900008282", "qq", "", "email", "", "home_addr", "", "desc", "", "short_num", ""));
        assertTrue(signIn("13900008282", "niupass1"));
        CircleListActivity l = Robolectric.buildActivity(CircleListActivity.class).setup().get();
        l.findViewById(R.id.refresh).performClick();
        ListView list = l.findViewById(R.id.list);
        // pos gives -1 when the circle is absent; waiting for a position above 0 assumes row 0
        // holds something other than a circle.
        waitFor(() -> pos(list, cid) > 0);
        int at = pos(list, cid);
        // An item click with a null view opens the join confirmation, and its positive button
        // sends the request.
        list.performItemClick(null, at, at);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> store.first("circle_users", r -> b.equals(r.get("uid"))) != null);
        // B's membership row gets flag 3, a request waiting for the creator rather than a full
        // member.
        assertEquals(3, ((Number) store.first("circle_users", r -> b.equals(r.get("uid"))).get("flag")).intValue());

        // the creator's circles: the row is marked, and opening it marks 审核, the tab of the check list
        assertTrue(signIn("13900008181", "mapass12"));
        MyCirclesActivity mine = Robolectric.buildActivity(MyCirclesActivity.class).setup().get();
        ListView circles = mine.findViewById(R.id.list);
        waitFor(() -> pos(circles, cid) > 0);
        CircleInfo run = (CircleInfo) circles.getAdapter().getItem(pos(circles, cid));
        // The creator's row counts one circle and one check pending, the request b just made.
        assertEquals(1, run.circle_cnt);
        assertEquals(1, run.check_cnt);
        circles.performItemClick(null, pos(circles, cid), pos(circles, cid));
        // The started intent is copied and pointed at CircleCheckUserActivity so its extras,
        // check_cnt among them, reach that screen.
        Intent i = new Intent(shadowOf(mine).getNextStartedActivity()).setClass(l, CircleCheckUserActivity.class);
        assertEquals(1, i.getIntExtra("check_cnt", 0));
        ListView check = Robolectric.buildActivity(CircleCheckUserActivity.class, i).setup().get().findViewById(R.id.list);
        // Row 0 of the check list is something other than a request, so b's card is expected at
        // index 1.
        waitFor(() -> check.getAdapter() != null && check.getAdapter().getCount() > 1);
        assertEquals(b, ((UserCardInfo) check.getAdapter().getItem(1)).uid);
    }

    /** Circles: a circle's portal (as its share button copies it) tapped in a text: Join, then Visit once the request is sent. */
    @Test
    public void circlePortalOffersJoinThenVisit() throws Exception {
        String a = newUser("13900008383", "yang", "yangpw12");
        String b = newUser("13900008484", "zhu", "zhupass1");
        String cid = store.newId();
        store.insert("circles", Store.row("cid", cid, "name", "读书会", "kind", "兴趣", "desc", "每月一本", "create_uid", a, "img_id", "0", "gps_lng", 0.0, "gps_lat", 0.0, "create_time", 1L));
        store.insert("circle_users", Store.row("cid", cid, "uid", a, "flag", 0));
        store.insert("cards", Store.row("uid", b, "name", "朱", "phone", "13900008484", "qq", "", "email", "", "home_addr", "", "desc", "", "short_num", ""));
        assertTrue(signIn("13900008484", "zhupass1"));
        MyCirclesActivity host = Robolectric.buildActivity(MyCirclesActivity.class).setup().get();
        // Tapping the portal as b shows the creator's name, and Visit is hidden because b is not
        // yet in the circle.
        Dialog pop = tapPortal(host, cid);
        assertEquals("yang", ((TextView) pop.findViewById(R.id.user_name)).getText().toString());
        assertEquals(View.GONE, pop.findViewById(R.id.visit_btn).getVisibility());
        pop.findViewById(R.id.join_btn).performClick();
        // Confirming the join stores b's pending request with flag 3, just like joining from the
        // list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> store.first("circle_users", r -> b.equals(r.get("uid"))) != null);
        assertEquals(3, ((Number) store.first("circle_users", r -> b.equals(r.get("uid"))).get("flag")).intValue());

        // A second tap, after the request, offers Visit in place of Join.
        Dialog again = tapPortal(host, cid);
        assertEquals(View.VISIBLE, again.findViewById(R.id.visit_btn).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.join_btn).getVisibility());
    }

    /** A circle whose info can't be had: its view closes, and closing it crashes nothing. */
    @Test
    public void circleViewWithoutInfoCloses() throws Exception {
        newUser("13900008585", "qin", "qinpass1");
        assertTrue(signIn("13900008585", "qinpass1"));
        // The cid "404" has no circles row, so the view cannot load its info and should finish
        // itself.
        ActivityController<CircleViewActivity> c = Robolectric.buildActivity(CircleViewActivity.class,
                new Intent().putExtra("cid", "404")).setup();
        waitFor(() -> c.get().isFinishing());
        assertTrue(c.get().isFinishing());
        // Running pause, stop and destroy on the finished activity checks that teardown throws
        // nothing.
        c.pause().stop().destroy();
    }

    /** Circle info: the creator's quit is refused; the spinner goes and the reason shows. */
    @Test
    public void refusedQuitShowsTheReason() throws Exception {
        String a = newUser("13900008686", "lu", "lupass12");
        String cid = store.newId();
        store.insert("circles", Store.row("cid", cid, "name", "棋友", "kind", "兴趣", "desc", "下棋", "create_uid", a, "img_id", "0", "gps_lng", 0.0, "gps_lat", 0.0, "create_time", 1L));
        store.insert("circle_users", Store.row("cid", cid, "uid", a, "flag", 0));
        assertTrue(signIn("13900008686", "lupass12"));
        CircleInfoViewActivity v = Robolectric.buildActivity(CircleInfoViewActivity.class, new Intent().putExtra("cid", cid)).setup().get();
        waitFor(() -> "棋友".equals(text(v, R.id.name)));
        // The signed-in user is the circle's creator, so the confirmed quit is refused by the
        // store side.
        v.findViewById(R.id.quit_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> v.findViewById(R.id.load_result).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, v.findViewById(R.id.load_result).getVisibility());
        assertContains("创建人不能退出", text(v, R.id.ret_info));
        // After the refusal the loading spinner is hidden while the reason stays visible.
        assertEquals(View.GONE, v.findViewById(R.id.loading).getVisibility());
    }

    /** Circle notices: a notice is headed by its poster's name; the last one deleted leaves the list. */
    @Test
    public void deletedLastNoticeLeavesTheList() throws Exception {
        String a = newUser("13900008787", "he", "hepass12");
        String cid = store.newId();
        store.insert("circles", Store.row("cid", cid, "name", "钓友", "kind", "兴趣", "desc", "钓鱼", "create_uid", a, "img_id", "0", "gps_lng", 0.0, "gps_lat", 0.0, "create_time", 1L));
        store.insert("circle_users", Store.row("cid", cid, "uid", a, "flag", 0));
        store.insert("circle_notices", Store.row("nid", store.newId(), "cid", cid, "uid", a, "notice", "周六出发", "create_time", 1L, "xid", "0", "xlen", 0, "xkind", ""));
        assertTrue(signIn("13900008787", "hepass12"));
        // The notice screen is opened with the circle's cid and flag 0, the creator's flag.
        CircleNoticeActivity n = Robolectric.buildActivity(CircleNoticeActivity.class, new Intent().putExtra("cid", cid).putExtra("flag", 0)).setup().get();
        ListView list = n.findViewById(R.id.list);
        // Exactly one notice is expected, the one seeded above.
        waitFor(() -> notices(list) == 1);
        // The notice sits at row 1 after a leading non-notice row; building its view shows the
        // poster's name as the title.
        assertEquals("he", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString()); // headed by its poster
        // The item click selects the notice, so the delete action and its confirmation apply to
        // it.
        list.performItemClick(null, 1, 1);
        n.delOpView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait needs both the store row gone and no notice left in the list, so a stale
        // adapter cannot pass.
        waitFor(() -> store.first("circle_notices", r -> cid.equals(r.get("cid"))) == null && notices(list) == 0);
        assertEquals(0, notices(list));
    }

    /**
     * notices counts only CircleNoticeInfo items among the adapter's rows, and gives 0 while the
     * adapter is not yet set.
     */
    private static int notices(ListView list) {
        int n = 0;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof CircleNoticeInfo) n++;
        }
        return n;
    }

    /**
     * tapPortal builds the portal text for the cid, with the fixed name 读书会. It turns that text
     * into a span and clicks the first CSCircle span, then waits until the dialog that opens shows
     * the loaded name. The fixed name means it only suits a circle called 读书会.
     */
    private static Dialog tapPortal(Activity host, String cid) throws InterruptedException {
        TextView view = new TextView(host);
        CharSequence shown = GlobalEmojiParser.csManager.replace(view, CSParser.parsePortalInfo(CSCircle.getPortalInfo(cid, "读书会")));
        view.setText(shown);
        ((Spanned) shown).getSpans(0, shown.length(), CSCircle.class)[0].onClick(view);
        Dialog pop = ShadowDialog.getLatestDialog();
        TextView name = pop.findViewById(R.id.name);
        waitFor(() -> "读书会".contentEquals(name.getText()));
        assertEquals("读书会", name.getText().toString());
        return pop;
    }

    /** The list position of the circle cid, or -1. */
    private static int pos(ListView list, String cid) {
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) instanceof CircleInfo && cid.equals(((CircleInfo) a.getItem(i)).cid)) return i;
        }
        return -1;
    }

    /**
     * firstCircle returns the first CircleInfo in the adapter, or null while the list is unset or
     * holds none.
     */
    private static CircleInfo firstCircle(ListView list) {
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) instanceof CircleInfo) return (CircleInfo) a.getItem(i);
        }
        return null;
    }
}
