package selnotia.seldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import selnotia.basic.UserLoginActivity;
import selnotia.global.SelnotiaApplication;
import selnotia.lbbs.LBbsPostInfo;
import selnotia.lbbs.LbsBbsActivity;
import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** Issue 10, job 10: the nearby posts around the user's position. */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void theNearbyTabListsAStoredPostNearTheUser() throws Exception {
        Store store = StubServer.start().store;
        MainApplication.mContext = RuntimeEnvironment.getApplication();
        SharedPrefUtils.init(RuntimeEnvironment.getApplication());
        String uid = store.newId();
        String phone = "1380000" + uid;
        store.insert("users", Store.row("uid", uid, "phone", phone, "name", "n" + uid, "pwd", "secret88", "img_id", "0"));
        String board = store.newId();
        store.insert("pindaos", Store.row("id", board, "name", "湖滨" + board, "desc", "湖边", "img_id", "0", "creator", uid));
        UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.phone)).setText(phone);
        ((TextView) a.findViewById(R.id.pwd)).setText("secret88");
        a.findViewById(R.id.login_btn).performClick();
        waitFor(a::isFinishing);
        assertTrue("login", a.isFinishing());

        // a post about 110 m north of the user
        String postId = store.newId();
        long now = System.currentTimeMillis() / 1000;
        store.insert("posts", Store.row("post_id", postId, "kind_id", board, "uid", uid, "subject", "湖边散步",
                "content", "傍晚一起走走", "create_time", now, "edit_time", now, "gps_lng", 120.17, "gps_lat", 30.201));
        SelnotiaApplication app = (SelnotiaApplication) RuntimeEnvironment.getApplication();
        app.put("gps_lng", 120.17);
        app.put("gps_lat", 30.2);
        app.put("loc_addr", "上城区");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbsBbsActivity.class).putExtra("user_start", false);
        LbsBbsActivity nearby = Robolectric.buildActivity(LbsBbsActivity.class, i).setup().get();
        ListView list = nearby.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && SquareJobsTest.find(list.getAdapter(), postId) != null);
        LBbsPostInfo p = SquareJobsTest.find(list.getAdapter(), postId);
        assertNotNull("nearby post listed", p);
        assertEquals("湖边散步", p.subject);
        assertEquals("湖滨" + board, p.kind);
        assertTrue("distance " + p.distance, p.distance > 80 && p.distance < 140);
    }
}
