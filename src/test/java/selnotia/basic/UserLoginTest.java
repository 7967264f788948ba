package selnotia.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** Job 6: selnotia's login screen against the stand-in server; a wrong password is refused. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginTest {
    Store store;

    @Before
    public void setUp() throws Exception {
        store = StubServer.start().store;
        MainApplication.mContext = RuntimeEnvironment.getApplication();
        SharedPrefUtils.init(RuntimeEnvironment.getApplication());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void wrongPasswordIsRefusedRightOneSignsIn() throws Exception {
        String uid = store.newId();
        store.insert("users", Store.row("uid", uid, "phone", "13900001111", "name", "lilei", "pwd", "secret66", "img_id", "0"));
        ActivityController<UserLoginActivity> c = Robolectric.buildActivity(UserLoginActivity.class).setup();
        UserLoginActivity a = c.get();
        ((TextView) a.findViewById(R.id.phone)).setText("13900001111");
        ((TextView) a.findViewById(R.id.pwd)).setText("secret77");
        a.findViewById(R.id.login_btn).performClick();
        TextView ret = a.findViewById(R.id.ret_info);
        waitFor(() -> ret.getText().length() > 0);
        assertTrue(ret.getText().toString(), ret.getText().toString().contains("密码错误"));
        assertFalse(a.isFinishing());

        ((TextView) a.findViewById(R.id.pwd)).setText("secret66");
        a.findViewById(R.id.login_btn).performClick();
        waitFor(a::isFinishing);
        assertTrue(a.isFinishing());
        assertEquals(uid, new SelnotiaDb(a).queryOnlyValue("ibg_udid"));
    }

    /** The title bar leaves the screen to the form: the phone field lies on it, under the title. */
    @Test
    public void titleLeavesTheFormOnScreen() {
        UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        View title = a.findViewById(R.id.title_area), phone = a.findViewById(R.id.phone);
        int[] at = new int[2];
        phone.getLocationInWindow(at);
        assertTrue(title.getHeight() + " high title, phone at " + at[1], phone.getHeight() > 0 && at[1] >= title.getBottom()
                && at[1] + phone.getHeight() <= a.getWindow().getDecorView().getHeight());
    }
}
