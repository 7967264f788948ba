package selnotia.seldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import selnotia.basic.UserLoginActivity;
import selnotia.lbbs.LBbsPostInfo;
import selnotia.lbbs.LbbsHotPostsActivity;
import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** Issue 10: the square's hot posts (job 9) and a community's home page (job 11). */
@RunWith(RobolectricTestRunner.class)
public class SquareJobsTest {
    Store store;
    String uid;
    String board;

    @Before
    public void setUp() throws Exception {
        store = StubServer.start().store;
        MainApplication.mContext = RuntimeEnvironment.getApplication();
        SharedPrefUtils.init(RuntimeEnvironment.getApplication());
        uid = store.newId();
        String phone = "1380000" + uid;
        store.insert("users", Store.row("uid", uid, "phone", phone, "name", "s" + uid, "pwd", "secret88", "img_id", "0"));
        board = store.newId();
        store.insert("pindaos", Store.row("id", board, "name", "广场" + board, "desc", "闲聊", "img_id", "0", "creator", uid));
        UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.phone)).setText(phone);
        ((TextView) a.findViewById(R.id.pwd)).setText("secret88");
        a.findViewById(R.id.login_btn).performClick();
        waitFor(a::isFinishing);
        assertTrue("login", a.isFinishing());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void theHotTabOfTheSquareListsAStoredPost() throws Exception {
        String postId = store.newId();
        long now = System.currentTimeMillis() / 1000;
        store.insert("posts", Store.row("post_id", postId, "kind_id", board, "uid", uid, "subject", "周末爬山",
                "content", "周六早上八点集合", "create_time", now, "edit_time", now));
        // the square's hot tab: the intent HuashuoMainPageActivity hands its LocalActivityManager
        // (which the test runtime can't launch into on SDK 35)
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbbsHotPostsActivity.class).putExtra("user_start", false);
        LbbsHotPostsActivity hot = Robolectric.buildActivity(LbbsHotPostsActivity.class, i).setup().get();
        ListView list = hot.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && find(list.getAdapter(), postId) != null);
        LBbsPostInfo p = find(list.getAdapter(), postId);
        assertEquals("周末爬山", p.subject);
        assertEquals("广场" + board, p.kind);
    }

    static LBbsPostInfo find(Adapter a, String postId) {
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof LBbsPostInfo && postId.equals(((LBbsPostInfo) o).post_id)) return (LBbsPostInfo) o;
        }
        return null;
    }

    @Test
    public void aCommunityPageShowsTheStoredCommunity() throws Exception {
        String kind = "sq" + store.newId();
        store.insert("apps", Store.row("app_kind", kind, "name", "湖边社群", "desc", "湖边的邻居", "logo", "0",
                "app_url", "http://localhost/app", "creator", uid));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HuashuoShequnMainActivity.class);
        i.putExtra("app_kind", kind).putExtra("name", "湖边社群").putExtra("logo", "0").putExtra("desc", "");
        HuashuoShequnMainActivity s = Robolectric.buildActivity(HuashuoShequnMainActivity.class, i).setup().get();
        TextView desc = s.findViewById(R.id.desc);
        waitFor(() -> "湖边的邻居".equals(desc.getText().toString()));
        assertEquals("湖边的邻居", desc.getText().toString());
        assertEquals("湖边社群", ((TextView) s.findViewById(R.id.name)).getText().toString());
    }
}
