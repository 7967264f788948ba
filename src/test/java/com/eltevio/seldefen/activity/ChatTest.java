/*
 * Robolectric tests of messaging, checked against the rows of the server's store. The newer chat
 * screen saves a sent text as a messages row, and when the receiver opens it, lists the message
 * and marks it readed. The older chat screen lists a stored talk with each side in its own layout,
 * and stays open after a pick whose content Uri has no media row. The inbox's first page lists a
 * reply to my post. Who is signed in is switched with signIn, which rewrites the prefs and adds a
 * session row.
 */
package com.eltevio.seldefen.activity;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.widget.PostedWidgetGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import selnotia.seldefen.R;
import selnotia.seldefen.TestMedia;

/** Private chat: what one side sends is what the other side reads; the @me feed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ChatTest extends AccountTestBase {
    @Test
    public void aMessageSentIsTheMessageTheOtherSideReads() throws Exception {
        Map<String, Object> a = user("13300000051", "nina51", "secret51");
        Map<String, Object> b = user("13300000052", "omar52", "secret52");
        // Signing in before the screen starts makes a the sender; the extras name the other side,
        // with tx_id "0" as user() gives every img_id.
        signIn(a);
        FriendNewMsgActivity chat = start(FriendNewMsgActivity.class, new Intent()
                .putExtra("uid", String.valueOf(b.get("uid"))).putExtra("name", "omar52").putExtra("tx_id", "0"));
        PostedWidgetGroup widget = chat.findViewById(R.id.msg_widget);
        widget.content.setText("晚上一起吃饭吗");
        widget.sendBtn.performClick();
        // The row appears only after the send request is answered, so the store is polled.
        waitFor(() -> sent(a, b) != null);
        assertEquals("晚上一起吃饭吗", sent(a, b).get("msg"));

        // Switching the prefs to b in the same process makes the second screen read the talk as
        // the receiver.
        signIn(b);
        FriendNewMsgActivity other = start(FriendNewMsgActivity.class, new Intent()
                .putExtra("uid", String.valueOf(a.get("uid"))).putExtra("name", "nina51").putExtra("tx_id", "0"));
        ListView list = other.findViewById(R.id.msg_list);
        waitFor(() -> MyPagesTest.rows(list) == 1);
        assertEquals(1, MyPagesTest.rows(list));
        assertEquals(true, sent(a, b).get("readed"));
    }

    private Map<String, Object> sent(Map<String, Object> from, Map<String, Object> to) {
        // Returns the first message from → to, or null before any was sent.
        return store.first("messages", m -> from.get("uid").equals(m.get("uid")) && to.get("uid").equals(m.get("to_uid")));
    }

    @Test
    public void theOlderChatScreenReadsTheSameTalk() throws Exception {
        Map<String, Object> a = user("13300000053", "paul53", "secret53");
        Map<String, Object> b = user("13300000054", "quin54", "secret54");
        // The message is stored directly as unread, so the screen's list must come from the
        // server.
        store.insert("messages", selnotia.stub.Store.row("msg_id", "9053", "uid", a.get("uid"), "to_uid", b.get("uid"),
                "msg", "在吗", "xid", "0", "xlen", 0L, "xkind", "", "time", 3L, "readed", false));
        signIn(b);
        FriendMsgActivity chat = start(FriendMsgActivity.class, new Intent()
                .putExtra("from_uid", String.valueOf(a.get("uid"))).putExtra("nick", "paul53"));
        ListView list = chat.findViewById(R.id.msg_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void theOlderChatScreenShowsEachSidesMessagesOnItsOwnSide() throws Exception {
        Map<String, Object> a = user("13300000057", "tina57", "secret57");
        Map<String, Object> b = user("13300000058", "umar58", "secret58");
        // With times 3 and 4, the list shows a's message first and then b's, and b is the one
        // signed in.
        store.insert("messages", selnotia.stub.Store.row("msg_id", "9057", "uid", a.get("uid"), "to_uid", b.get("uid"),
                "msg", "在吗", "xid", "0", "xlen", 0L, "xkind", "", "time", 3L, "readed", false));
        store.insert("messages", selnotia.stub.Store.row("msg_id", "9058", "uid", b.get("uid"), "to_uid", a.get("uid"),
                "msg", "在", "xid", "0", "xlen", 0L, "xkind", "", "time", 4L, "readed", false));
        signIn(b);
        FriendMsgActivity chat = start(FriendMsgActivity.class, new Intent()
                .putExtra("from_uid", String.valueOf(a.get("uid"))).putExtra("nick", "tina57"));
        ListView list = chat.findViewById(R.id.msg_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // the friend's message takes the other side's layout, mine my own
        assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.user_msg_item2));
        assertNull(list.getAdapter().getView(1, null, list).findViewById(R.id.user_msg_item2));
    }

    @Test
    public void aPickedPictureTheMediaStoreHasNoRowForLeavesTheOlderChatOpen() throws Exception {
        Map<String, Object> a = user("13300000059", "vera59", "secret59");
        Map<String, Object> b = user("13300000060", "walt60", "secret60");
        signIn(b);
        FriendMsgActivity chat = start(FriendMsgActivity.class, new Intent()
                .putExtra("from_uid", String.valueOf(a.get("uid"))).putExtra("nick", "vera59"));
        // Called before the tap, so the pick below resolves against media without that row.
        TestMedia.pictures(); // the picked picture is no longer in the media store
        chat.findViewById(R.id.pic_btn).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The pick's result is fed back through the activity's shadow as a content Uri, as the
        // gallery would return it.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertFalse(chat.isFinishing());
    }

    @Test
    public void aReplyToMyPostIsInMyAtMeFeed() throws Exception {
        Map<String, Object> me = user("13300000055", "rita55", "secret55");
        Map<String, Object> other = user("13300000056", "sam56", "secret56");
        signIn(me);
        // The post is mine and the reply is the other user's, which is what the @me feed should
        // list.
        store.insert("posts", selnotia.stub.Store.row("post_id", "7055", "uid", me.get("uid"), "subject", "求推荐", "content", "附近好吃的", "time", 5L));
        store.insert("replies", selnotia.stub.Store.row("reply_id", "7056", "post_id", "7055", "uid", other.get("uid"), "content", "楼下面馆", "time", 6L));
        InboxMeActivity inbox = start(InboxMeActivity.class, new Intent());
        android.support.v4.view.ViewPager pager = inbox.findViewById(R.id.inbox_viewPager);
        android.view.View page = null; // the pager adds each page at index 0: find the first by its place
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Page order can't be read from child order, so the page lying at left 0 is taken as
            // the first, current one.
            if (pager.getChildAt(i).getLeft() == 0) page = pager.getChildAt(i);
        }
        ListView first = page.findViewById(R.id.x_list_view);
        waitFor(() -> MyPagesTest.rows(first) == 1);
        assertEquals(1, MyPagesTest.rows(first));
    }
}
