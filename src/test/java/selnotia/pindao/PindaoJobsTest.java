package selnotia.pindao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.function.BooleanSupplier;

import selnotia.basic.UserLoginActivity;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.seldefen.R;
import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** Issue 10, jobs 6-8: create a board, my boards with their unread counts, discover and join. */
@RunWith(RobolectricTestRunner.class)
public class PindaoJobsTest {
    Store store;
    String uid;

    @Before
    public void setUp() throws Exception {
        store = StubServer.start().store;
        MainApplication.mContext = RuntimeEnvironment.getApplication();
        SharedPrefUtils.init(RuntimeEnvironment.getApplication());
        uid = store.newId();
        String phone = "1380000" + uid;
        store.insert("users", Store.row("uid", uid, "phone", phone, "name", "p" + uid, "pwd", "secret77", "img_id", "0"));
        UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.phone)).setText(phone);
        ((TextView) a.findViewById(R.id.pwd)).setText("secret77");
        a.findViewById(R.id.login_btn).performClick();
        waitFor(a::isFinishing);
        assertTrue("login", a.isFinishing());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // the clock runs as it waits
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void aCreatedBoardIsTheUsersAndOpens() throws Exception {
        String icon = store.newId();
        store.insert("images", Store.row("id", icon, "bytes", new byte[] {1, 2, 3}));
        PindaoHuashuoCreatorActivity a = Robolectric.buildActivity(PindaoHuashuoCreatorActivity.class).setup().get();
        a.img_id = icon; // what the icon upload dialog leaves after uploading
        ((TextView) a.findViewById(R.id.name)).setText("河边钓友" + uid);
        ((TextView) a.findViewById(R.id.desc)).setText("周末一起去河边钓鱼，交流钓点和饵料");
        a.findViewById(R.id.create).performClick();
        waitFor(a::isFinishing);
        assertTrue(a.isFinishing());
        Map<String, Object> b = store.first("pindaos", r -> ("河边钓友" + uid).equals(r.get("name")));
        assertNotNull(b);
        assertEquals(uid, String.valueOf(b.get("creator")));
        assertEquals(icon, String.valueOf(b.get("img_id")));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LbbsMainCardListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(b.get("id")), next.getStringExtra("kind_id"));
    }

    @Test
    public void aJoinedBoardCountsItsNewPosts() throws Exception {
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
        PindaoActivity p = Robolectric.buildActivity(PindaoActivity.class).setup().get();
        waitFor(() -> newsOf(p, board) == 1);
        assertEquals(1, newsOf(p, board));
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
