package selnotia.pindao;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static selnotia.seldefen.BoardsTesting.boardFromTheCreator;
import static selnotia.seldefen.BoardsTesting.sandboxCheckOff;
import static selnotia.seldefen.BoardsTesting.signIn;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.seldefen.HuashuoViewActivity;
import selnotia.seldefen.HuashuoViewMenuActivity;
import selnotia.seldefen.R;
import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** Boards: create a board, my boards with their unread counts and news notices, discover and join. */
@RunWith(RobolectricTestRunner.class)
public class PindaoJobsTest {
    Store store;
    String uid;

    @Before
    public void setUp() throws Exception {
        store = StubServer.start().store;
        uid = signIn(store);
    }

    @Test
    public void aCreatedBoardIsTheUsersAndOpens() throws Exception {
        SelnotiaApplication app = (SelnotiaApplication) RuntimeEnvironment.getApplication();
        // the first before any position is set; the others after one is, as SetMyPosActivity keeps it in the app
        Object[][] boards = {{"河边钓友" + uid, 0.0, 0.0, "未知地点"},
                {"夜跑小队" + uid, 116.397, 39.908, "北京东城区王府井"}, {"湖畔书会" + uid, 121.473, 31.230, "上海黄浦区南京东路"}};
        for (Object[] board : boards) {
            String name = (String) board[0];
            if ((double) board[1] != 0) {
                app.put("gps_lng", board[1]);
                app.put("gps_lat", board[2]);
                app.put("loc_addr", board[3]);
            }
            Intent next = boardFromTheCreator(name, name + "，周末一起出门，交流心得"); // no voice intro
            Map<String, Object> b = store.first("pindaos", r -> name.equals(r.get("name")));
            assertNotNull(b);
            assertEquals("its place", Arrays.asList(board[1], board[2], board[3]), Arrays.asList(b.get("gps_lng"), b.get("gps_lat"), b.get("addr")));
            assertEquals(uid, String.valueOf(b.get("creator")));
            assertNotNull("its icon", store.first("images", r -> b.get("img_id").equals(r.get("id"))));
            assertEquals(LbbsMainCardListActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(String.valueOf(b.get("id")), next.getStringExtra("kind_id"));
            // the creator's own board page: its counters and the manager's 管理
            LbbsMainCardListActivity page = Robolectric.buildActivity(LbbsMainCardListActivity.class, next).setup().get();
            TextView fans = page.findViewById(R.id.fans_num);
            waitFor(() -> "1".equals(fans.getText().toString()));
            assertEquals("its creator", "1", fans.getText().toString());
            assertEquals("0", ((TextView) page.findViewById(R.id.total_num)).getText().toString());
            assertEquals(View.VISIBLE, page.findViewById(R.id.op).getVisibility());
            assertEquals(board[3], ((TextView) page.findViewById(R.id.loc_addr)).getText().toString());
            assertEquals("no voice intro, stored as numbers", Arrays.asList(0L, 0L), Arrays.asList(b.get("audio_id"), b.get("audio_len")));
        }
        assertEquals("the board's icon is not the user's avatar", "0", store.first("users", r -> uid.equals(r.get("uid"))).get("img_id"));
    }

    @Test
    public void aJoinedBoardCountsItsNewPosts() throws Exception {
        String board = joinedBoardWithANewPost();
        PindaoActivity p = Robolectric.buildActivity(PindaoActivity.class).setup().get();
        waitFor(() -> newsOf(p, board) == 1);
        assertEquals(1, newsOf(p, board));
    }

    @Test
    public void theHomeShellStartsTheNewsServiceThatLaterTellsOfFriendRequestsAndReplies() throws Exception {
        store.insert("friend_reqs", Store.row("uid", "1", "to_uid", uid));
        String post = store.newId();
        store.insert("posts", Store.row("post_id", post, "kind_id", "0", "uid", uid, "subject", "问路", "content", "菜场怎么走"));
        store.insert("replies", Store.row("reply_id", store.newId(), "post_id", post, "uid", "1", "content", "往东"));
        // the shell's tabs go through ActivityThread.startActivityNow: its SDK sandbox flag off, as in ShellsTest
        FeatureFlags flags = sandboxCheckOff();
        try {
            Robolectric.buildActivity(HuashuoViewActivity.class).setup();
        } finally {
            ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PindaoNewsService.class.getName(), started.getComponent().getClassName());

        ServiceController<PindaoNewsService> service = Robolectric.buildService(PindaoNewsService.class, started).create().startCommand(0, 1);
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // its work runs 1 s after the start
        assertEquals("the app was opened just now: no status poll yet", 0, nm.size());

        // the alarm's later run, past the 10 s after the app's start: the friend request and the reply are told
        SelnotiaDb db = new SelnotiaDb(app);
        db.forceSaveKeyValue(HuashuoViewActivity.APP_START_TIME, "" + (System.currentTimeMillis() - 11000), "");
        service.startCommand(0, 2);
        int id = Integer.parseInt(db.queryOnlyValue("ibg_udid")) * 10;
        waitFor(() -> nm.getNotification(id) != null && nm.size() == 2);
        Intent friends = shadowOf(nm.getNotification(id).contentIntent).getSavedIntent();
        assertEquals(HuashuoViewMenuActivity.class.getName(), friends.getComponent().getClassName());
        assertEquals("朋友", friends.getStringExtra("tab_id"));
        Intent feeds = shadowOf(nm.getNotification(id / 10).contentIntent).getSavedIntent();
        assertEquals("动态", feeds.getStringExtra("tab_id"));
    }

    /** The new user's boards opened (their list reaches the cloud), then a board joined on its page (LbbsMainCardListActivity), then a post in it newer than the join. */
    String joinedBoardWithANewPost() throws Exception {
        Robolectric.buildActivity(PindaoActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // its cloud sync runs 5 s after
        waitFor(() -> store.first("pindao_lists", r -> uid.equals(String.valueOf(r.get("uid")))) != null);
        assertNotNull("the new user's list in the cloud", store.first("pindao_lists", r -> uid.equals(String.valueOf(r.get("uid")))));
        String board = store.newId();
        store.insert("pindaos", Store.row("id", board, "name", "菜市场" + board, "desc", "今天什么菜新鲜", "img_id", "0", "creator", "1"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbbsMainCardListActivity.class);
        i.putExtra("kind_id", board);
        i.putExtra("kind", "菜市场" + board); // as the screens that open a board send it
        LbbsMainCardListActivity c = Robolectric.buildActivity(LbbsMainCardListActivity.class, i).setup().get();
        waitFor(() -> field(c, "pindaoCache") != null); // set up after the first frame
        c.findViewById(R.id.join).performClick();
        waitFor(() -> store.first("pindao_users", r -> board.equals(String.valueOf(r.get("kind_id")))
                && uid.equals(String.valueOf(r.get("uid")))) != null);
        assertNotNull("joined on the server", store.first("pindao_users",
                r -> board.equals(String.valueOf(r.get("kind_id"))) && uid.equals(String.valueOf(r.get("uid")))));

        long now = System.currentTimeMillis() / 1000 + 5;
        store.insert("posts", Store.row("post_id", store.newId(), "kind_id", board, "uid", "1", "subject", "黄瓜降价",
                "content", "黄瓜一块五一斤", "create_time", now, "edit_time", now));
        return board;
    }

    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int newsOf(PindaoActivity p, String board) {
        for (PindaoInfo info : p.list) {
            if (board.equals(info.id)) return info.news_num;
        }
        return -1;
    }
}
