/*
 * Tests people screens: a private message sent and read, system messages being marked read,
 * deleted and paged, and a user page's lists and its visitor record. PeopleTestBase creates the
 * users and switches between them by signing in. Rows go straight into the stub store, and each
 * screen is built from the intent its caller would send, which page and talkWith make. The main
 * looper then runs until an adapter or the store shows the change. List positions are counted from
 * after the header rows.
 */
package selnotia.sns;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.eltevio.seldefen.activity.VisitorInfoListActivity;
import com.eltevio.seldefen.entity.VisitorInfo;
import com.eltevio.seldefen.widget.pager.PersonalMainIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import selnotia.basic.PeopleTestBase;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.lbbs.LBbsPostInfo;
import selnotia.lbbs.LbbsUserFeedsActivity;
import selnotia.lbbs.LbbsUserPostsActivity;
import selnotia.lbbs.LbbsUserReplyPostsActivity;
import selnotia.seldefen.R;
import selnotia.stub.Store;

/** People: a user page's lists, private messages (what one user sends is what the other reads), system messages. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest extends PeopleTestBase {

    /**
     * One message from a to b must be stored once, with a as sender and the typed text, and
     * reading the conversation as b must mark it readed.
     */
    @Test
    public void messageSentIsTheMessageRead() throws Exception {
        String a = newUser("13900005555", "tom", "tompass1");
        String b = newUser("13900006666", "amy", "amypass1");
        assertTrue(signIn("13900005555", "tompass1"));
        UserMsgActivity m = Robolectric.buildActivity(UserMsgActivity.class, talkWith(b, "amy")).setup().get();
        type(m, R.id.editMsg, "你好 amy");
        m.findViewById(R.id.sendMsg).performClick();
        waitFor(() -> !store.find("messages", r -> b.equals(r.get("to_uid"))).isEmpty());
        List<Map<String, Object>> sent = store.find("messages", r -> b.equals(r.get("to_uid")));
        // Exactly one row is addressed to b.
        assertEquals(1, sent.size());
        assertEquals(a, sent.get(0).get("uid"));
        assertEquals("你好 amy", sent.get(0).get("msg"));

        assertTrue(signIn("13900006666", "amypass1"));
        // b opens the conversation with a's uid. Position 0 holds the message itself, and it is
        // the only item.
        UserMsgActivity r = Robolectric.buildActivity(UserMsgActivity.class, talkWith(a, "tom")).setup().get();
        ListView list = r.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("你好 amy", ((UserMsgInfo) list.getAdapter().getItem(0)).msg);
        // Opening the conversation as b has set the stored message's readed to TRUE.
        assertEquals(Boolean.TRUE, sent.get(0).get("readed"));
    }

    /** System messages: a system message is listed; tapping it marks it read on the server; a read one is deleted on its confirm. */
    @Test
    public void systemMessageListedAndMarkedRead() throws Exception {
        String uid = newUser("13900002323", "feng", "fengpw12");
        // The unread message, kept as tip so its readed field can be checked again after the tap.
        Map<String, Object> tip = store.insert("sysmsgs", selnotia.stub.Store.row("tip_id", store.newId(), "uid", uid,
                "msg", "欢迎加入", "readed", false, "save_time", System.currentTimeMillis() / 1000));
        // A message that is already read; it should still be listed after the first one is
        // deleted.
        store.insert("sysmsgs", selnotia.stub.Store.row("tip_id", store.newId(), "uid", uid,
                "msg", "资料已审核", "readed", true, "save_time", System.currentTimeMillis() / 1000));
        assertTrue(signIn("13900002323", "fengpw12"));
        UserSysMsgActivity s = Robolectric.buildActivity(UserSysMsgActivity.class).setup().get();
        ListView list = s.findViewById(R.id.list);
        // Both messages are listed once the count passes the header rows plus one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + 1);
        int at = list.getHeaderViewsCount();
        assertEquals("欢迎加入", ((UserSysMsgInfo) list.getAdapter().getItem(at)).msg);
        list.performItemClick(null, at, at);
        // Tapping the unread message sends the mark-read request, and tip's readed changes once
        // the server has handled it.
        waitFor(() -> Boolean.TRUE.equals(tip.get("readed")));
        assertEquals(Boolean.TRUE, tip.get("readed"));

        // a read message is deleted on its confirm: the other one stays on screen
        list.performItemClick(null, at, at);
        // The message is read by now, so this tap opens the confirm, and its positive button
        // deletes the message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the position no longer shows the deleted text. One stored row remains, it
        // fills that position, and the count is headers plus one plus footers.
        waitFor(() -> !"欢迎加入".equals(((UserSysMsgInfo) list.getAdapter().getItem(at)).msg));
        assertEquals(1, store.find("sysmsgs", r -> uid.equals(r.get("uid"))).size());
        assertEquals("资料已审核", ((UserSysMsgInfo) list.getAdapter().getItem(at)).msg);
        assertEquals(list.getHeaderViewsCount() + 1 + list.getFooterViewsCount(), list.getAdapter().getCount());
    }

    /** System messages: scrolling to the end of a full page twice before it answers lists the next page once. */
    @Test
    public void systemMessagesNextPageListedOnce() throws Exception {
        String uid = newUser("13900002424", "zhou", "zhoupw12");
        // Twelve read messages for one user, two more than the first page of ten.
        for (int k = 0; k < 12; k++) {
            store.insert("sysmsgs", selnotia.stub.Store.row("tip_id", store.newId(), "uid", uid,
                    "msg", "通知" + k, "readed", true, "save_time", System.currentTimeMillis() / 1000));
        }
        assertTrue(signIn("13900002424", "zhoupw12"));
        UserSysMsgActivity s = Robolectric.buildActivity(UserSysMsgActivity.class).setup().get();
        ListView list = s.findViewById(R.id.list);
        int frame = list.getHeaderViewsCount() + list.getFooterViewsCount();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == frame + 10);
        int n = list.getAdapter().getCount();
        // Two end-of-list scroll events are reported before the looper runs, so the second one
        // arrives while the first next-page request is still open.
        s.onScroll(list, 0, n, n);
        s.onScroll(list, 0, n, n);
        waitFor(() -> list.getAdapter().getCount() >= frame + 12);
        long until = System.currentTimeMillis() + 1000; // time for a second answer to come
        // Waits for either an extra append or one second to pass. Exactly twelve items must
        // remain, meaning the next page was added once.
        waitFor(() -> list.getAdapter().getCount() > frame + 12 || System.currentTimeMillis() > until);
        assertEquals(frame + 12, list.getAdapter().getCount());
    }

    /** A user page's lists: the posts the user replied to, and the user's doings (posts and replies). */
    @Test
    public void userPageListsRepliedPostsAndDoings() throws Exception {
        String a = newUser("13900002424", "lin", "linpw123");
        String b = newUser("13900002525", "he", "hepw1234");
        newUser("13900002626", "gao", "gaopw123");
        long now = System.currentTimeMillis() / 1000;
        // Post 8801 by a and post 8802 by b. Their times now minus 9 and now minus 5 put them
        // before the reply.
        store.insert("posts", Store.row("post_id", "8801", "kind_id", "1", "uid", a, "subject", "周末去哪", "content", "求推荐", "time", now - 9, "edit_time", 0L));
        store.insert("posts", Store.row("post_id", "8802", "kind_id", "1", "uid", b, "subject", "新开的书店", "content", "在南门", "time", now - 5, "edit_time", 0L));
        // b's reply to a's post, stored at now; the screens are then viewed while signed in as a
        // third user.
        store.insert("replies", Store.row("reply_id", "8803", "post_id", "8801", "uid", b, "content", "去爬山", "time", now));
        assertTrue(signIn("13900002626", "gaopw123"));
        // The replied list for b shows the post b replied to, a's post, under a's name.
        ListView replied = Robolectric.buildActivity(LbbsUserReplyPostsActivity.class, page(LbbsUserReplyPostsActivity.class, b))
                .setup().get().findViewById(R.id.list);
        waitFor(() -> replied.getAdapter() != null && replied.getAdapter().getCount() > 2);
        LBbsPostInfo p = (LBbsPostInfo) replied.getAdapter().getItem(1);
        assertEquals("周末去哪", p.subject);
        assertEquals("lin", p.userName);

        ListView doings = Robolectric.buildActivity(LbbsUserFeedsActivity.class, page(LbbsUserFeedsActivity.class, b))
                .setup().get().findViewById(R.id.list);
        waitFor(() -> doings.getAdapter() != null && doings.getAdapter().getCount() > 3);
        // b's doings: position 1 is the reply at now, and position 2 is b's post at now minus 5.
        assertEquals("去爬山", ((UserFeedInfo) doings.getAdapter().getItem(1)).content);
        assertEquals("新开的书店", ((UserFeedInfo) doings.getAdapter().getItem(2)).title);
    }

    /** A tap on the loading row under a user's posts, or under the posts he replied to, opens nothing and the screen stays. */
    @Test
    public void tapOnTheRowUnderAUsersPostsOpensNothing() throws Exception {
        String a = newUser("13900002929", "wu", "wupw1234");
        newUser("13900003030", "ma", "mapw1234");
        // One post and one reply by a, so each list has a real row as well as its header and
        // loading rows, which is why the wait needs more than two.
        store.insert("posts", Store.row("post_id", "8821", "kind_id", "1", "uid", a, "subject", "借梯子", "content", "三楼", "time", 1700000000L));
        store.insert("replies", Store.row("reply_id", "8822", "post_id", "8821", "uid", a, "content", "已借到", "time", 1700000100L));
        assertTrue(signIn("13900003030", "mapw1234"));
        for (Class<? extends android.app.Activity> cls : java.util.Arrays.asList(LbbsUserPostsActivity.class, LbbsUserReplyPostsActivity.class)) {
            android.app.Activity s = Robolectric.buildActivity(cls, page(cls, a)).setup().get();
            ListView list = s.findViewById(R.id.list);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
            // The last position is the loading row. Clicking it must start nothing and leave the
            // screen open.
            int footer = list.getAdapter().getCount() - 1;
            list.performItemClick(null, footer, footer);
            assertNull(org.robolectric.Shadows.shadowOf(s).getNextStartedActivity());
            assertFalse(s.isFinishing());
        }
    }

    /** A user page lists the user's posts; the visit is listed on that user's visitors tab (as PersonalMainIndicator opens it). */
    @Test
    public void visitToAUserPageIsListedAsVisitor() throws Exception {
        String a = newUser("13900002727", "qin", "qinpw123");
        String b = newUser("13900002828", "xu", "xupw1234");
        store.insert("posts", Store.row("post_id", "8811", "kind_id", "1", "uid", b, "subject", "旧书换新书", "content", "周日南门", "time", 1700000000L));
        assertTrue(signIn("13900002727", "qinpw123"));
        // b's user page lists b's post at position 0 of its post list.
        ListView posts = Robolectric.buildActivity(LbbsUserHomeActivity.class, page(LbbsUserHomeActivity.class, b)).setup().get()
                .findViewById(R.id.post_listview);
        waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getCount() > 0);
        assertEquals("旧书换新书", ((LBbsPostInfo) posts.getAdapter().getItem(0)).subject);
        // Loading the page stores a visitors row for a, the signed-in user.
        waitFor(() -> !store.find("visitors", r -> a.equals(r.get("uid"))).isEmpty());
        com.eltevio.seldefen.MainApplication.setAppState(1); // past the splash, as the app opens the personal page
        // The visitors tab intent as the personal page's indicator builds it: to_uid is the
        // visited user, and from is the label at index 3 of tvStr.
        Intent tab = new Intent(RuntimeEnvironment.getApplication(), VisitorInfoListActivity.class)
                .putExtra("to_uid", b).putExtra("from", PersonalMainIndicator.tvStr[3]);
        ListView list = Robolectric.buildActivity(VisitorInfoListActivity.class, tab).setup().get().findViewById(R.id.support_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        // Position 1 holds a's visit, with a's uid and name.
        VisitorInfo v = (VisitorInfo) list.getAdapter().getItem(1);
        assertEquals(a, v.getUid());
        assertEquals("qin", v.getName());
    }

    /**
     * Every page intent carries the same name and tx_id; only the class and uid change.
     */
    private static Intent page(Class<?> cls, String uid) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("uid", uid).putExtra("name", "he").putExtra("tx_id", "0");
    }

    /**
     * The conversation intent names the other user by uid and name, with tx_id "0" as in the page
     * intents.
     */
    private static Intent talkWith(String uid, String name) {
        return new Intent(RuntimeEnvironment.getApplication(), UserMsgActivity.class)
                .putExtra("uid", uid).putExtra("name", name).putExtra("tx_id", "0");
    }
}
