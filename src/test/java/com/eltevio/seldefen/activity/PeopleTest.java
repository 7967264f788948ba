/*
 * Robolectric tests of a user's home page, personal card, friend search and requests, the friends
 * hub receiver and the chat list's paging. All run against the stub store and a signed-in user
 * from AccountTestBase. The first test follows a friend request from a user with no card into
 * MyCardActivity, saves a card and reads it back on PersonalCardActivity. The second finds a user
 * by search and seeds the request the home page would send. It then signs in as the other user,
 * sees the request count after a com.mkf.reqs broadcast, and accepts it. The last two check that
 * repeated resumes leave one receiver and that a footer click loads the 21st chat.
 */
package com.eltevio.seldefen.activity;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.eltevio.seldefen.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import selnotia.seldefen.R;
import selnotia.stub.Store;

/** A user's home page, cards, friends and their requests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class PeopleTest extends AccountTestBase {
    /**
     * Reads a TextView of an activity as a String.
     */
    private static String text(android.app.Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    @Test
    public void askingForAFriendWithNoCardLeadsToTheCardWhichIsThenShown() throws Exception {
        Map<String, Object> me = user("13400000041", "jack41", "secret41");
        Map<String, Object> other = user("13400000042", "kate42", "secret42");
        signIn(me);
        store.insert("posts", Store.row("post_id", "7042", "uid", other.get("uid"), "subject", "周末爬山", "content", "一起去", "kind_id", "3", "time", 5L));
        PersonalMainActivity home = start(PersonalMainActivity.class,
                new Intent().putExtra("user_id", String.valueOf(other.get("uid"))));
        ListView posts = home.findViewById(R.id.x_list_view);
        // Waits for both the head name and the single post, since either may arrive after the
        // other.
        waitFor(() -> "kate42".equals(text(home, R.id.personal_main_head_name_tv)) && MyPagesTest.rows(posts) == 1);
        assertEquals("kate42", text(home, R.id.personal_main_head_name_tv));
        assertEquals(1, MyPagesTest.rows(posts));

        home.findViewById(R.id.personal_friend_btn).performClick();
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Neutral button of the friend dialog, then positive on the dialog that follows; with no
        // card saved, this must start MyCardActivity.
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The follow-up dialog is recognised by being a different instance from ask.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(MyCardActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A fresh MyCardActivity is started directly; the captured intent only had to name it.
        MyCardActivity card = start(MyCardActivity.class, new Intent());
        type(card.getWindow().getDecorView(), R.id.name, "杰克");
        type(card.getWindow().getDecorView(), R.id.phone, "13400000041");
        type(card.getWindow().getDecorView(), R.id.qq, "10041");
        type(card.getWindow().getDecorView(), R.id.email, "jack@example.com");
        type(card.getWindow().getDecorView(), R.id.home_addr, "杭州");
        type(card.getWindow().getDecorView(), R.id.desc, "爱爬山");
        card.findViewById(R.id.save_mycard).performClick();
        waitFor(card::isFinishing);
        assertTrue(card.isFinishing());

        // The saved card is read back for the signed-in user's uid, and name and qq must contain
        // what was typed.
        PersonalCardActivity shown = start(PersonalCardActivity.class,
                new Intent().putExtra("to_uid", String.valueOf(me.get("uid"))));
        waitFor(() -> text(shown, R.id.personal_card_qq).contains("10041"));
        assertTrue(text(shown, R.id.personal_card_name).contains("杰克"));
        assertTrue(text(shown, R.id.personal_card_qq).contains("10041"));

        // The other user's feed page must list their one seeded post.
        MeInboxActivity feeds = start(MeInboxActivity.class,
                new Intent().putExtra("to_uid", String.valueOf(other.get("uid"))));
        ListView fl = feeds.findViewById(R.id.support_list);
        waitFor(() -> MyPagesTest.rows(fl) == 1);
        assertEquals(1, MyPagesTest.rows(fl));
    }

    @Test
    public void aRequestFoundBySearchIsAnsweredAndTheFriendIsListed() throws Exception {
        Map<String, Object> me = user("13400000043", "liam43", "secret43");
        Map<String, Object> other = user("13400000044", "mona44", "secret44");
        signIn(me);
        AddFriendActivity add = start(AddFriendActivity.class, new Intent());
        type(add.getWindow().getDecorView(), R.id.key, "mona44");
        add.findViewById(R.id.search_btn).performClick();
        ListView found = add.findViewById(R.id.user_list);
        waitFor(() -> MyPagesTest.rows(found) == 1);
        assertEquals(1, MyPagesTest.rows(found));
        // ListView positions include headers, so the first result sits at the header count.
        int at = found.getHeaderViewsCount();
        found.performItemClick(found.getAdapter().getView(at, null, found), at, 0);
        assertEquals(PersonalMainActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        // the request the home page's "加为网友" sends
        store.insert("friend_reqs", Store.row("mf_id", "8044", "uid", me.get("uid"), "to_uid", other.get("uid"), "flag", 1, "time", 9L));

        // Switches to the other user, the recipient of the seeded request.
        signIn(other);
        FriendListActivity hub = start(FriendListActivity.class, new Intent());
        hub.sendBroadcast(new Intent("com.mkf.reqs")); // FriendService's 30 s tick
        waitFor(() -> text(hub, R.id.friend_list_size).contains("1"));
        // The hub's text must state one pending friend request.
        assertEquals("您有1个好友请求", text(hub, R.id.friend_list_size));

        FriendRequestListActivity reqs = start(FriendRequestListActivity.class, new Intent());
        ListView rl = reqs.findViewById(R.id.x_list_view);
        waitFor(() -> MyPagesTest.rows(rl) == 1);
        // A null view is enough for performItemClick here; the position again skips headers.
        rl.performItemClick(null, rl.getHeaderViewsCount(), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting must add a friends row from the requester to the recipient and empty
        // friend_reqs.
        waitFor(() -> !store.table("friends").isEmpty());
        Map<String, Object> f = store.first("friends", r -> me.get("uid").equals(r.get("uid")));
        assertNotNull(f);
        assertEquals(other.get("uid"), f.get("to_uid"));
        assertTrue(store.table("friend_reqs").isEmpty());
    }

    /** Leaving the friends hub and coming back, twice: FriendService's tick is still heard once, not once per return. */
    @Test
    public void theFriendsHubLeftAndReopenedHearsTheRequestTickOnce() throws Exception {
        signIn(user("13400000045", "nina45", "secret45"));
        org.robolectric.android.controller.ActivityController<FriendListActivity> hub =
                org.robolectric.Robolectric.buildActivity(FriendListActivity.class, new Intent()).setup();
        // Two pause and resume cycles; a count above one after them would mean each return left an
        // extra receiver.
        hub.pause().resume().pause().resume();
        // Counts receivers on the application for the tick action while the hub is still alive.
        int heard = shadowOf(hub.get().getApplication()).getReceiversForIntent(new Intent("com.mkf.reqs")).size();
        hub.pause().stop().destroy();
        assertEquals(1, heard);
    }

    /** Twenty-one people wrote to the user: the chat list shows twenty, and its footer brings the last. */
    @Test
    public void theChatListLoadsItsNextPageFromTheFooter() throws Exception {
        Map<String, Object> me = user("13400000046", "omar46", "secret46");
        // Each of 21 pals, with phones 13400000210 to 13400000230, sends one unread message with
        // times 100 to 120.
        for (int i = 0; i < 21; i++) {
            Map<String, Object> pal = user("134000002" + (10 + i), "pal" + i, "secret");
            store.insert("messages", Store.row("msg_id", store.newId(), "uid", pal.get("uid"), "to_uid", me.get("uid"), "msg", "你好",
                    "time", 100L + i, "readed", false, "xid", "0", "xlen", 0L, "xkind", ""));
        }
        signIn(me);
        FriendListActivity hub = start(FriendListActivity.class, new Intent());
        ListView chats = hub.findViewById(R.id.tab3_listView);
        // The first page holds 20 chats.
        waitFor(() -> MyPagesTest.rows(chats) == 20);
        // The last adapter position is the footer view; clicking it must fetch the next page with
        // the 21st chat.
        chats.getAdapter().getView(chats.getAdapter().getCount() - 1, null, chats).performClick();
        waitFor(() -> MyPagesTest.rows(chats) == 21);
        assertEquals(21, MyPagesTest.rows(chats));
    }
}
