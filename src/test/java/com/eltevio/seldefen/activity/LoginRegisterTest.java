/*
 * Robolectric tests for registration and login. Forms are filled through the shared type helper,
 * and results are read from toasts, activity finishing, the SharedPrefUtils singleton and the stub
 * store's users table. During the login test the test instance subscribes to EventBus, so onEvent
 * records LoginStatusEvent posts; the @After method unregisters it so later tests stop receiving
 * them. Registration is also checked for refusing an empty name and a taken phone. With the
 * validate-code setting on, it must refuse a wrong SMS code and accept a freshly requested one.
 */
package com.eltevio.seldefen.activity;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import cn.smssdk.SMSSDK;

import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.entity.event.LoginStatusEvent;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import selnotia.seldefen.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class LoginRegisterTest extends AccountTestBase {
    /**
     * Collects each LoginStatusEvent delivered while this instance is registered; the login test
     * expects exactly one.
     */
    private final List<LoginStatusEvent> events = new ArrayList<>();

    /**
     * EventBus finds this handler by its onEvent name and LoginStatusEvent parameter once the
     * instance is registered.
     */
    public void onEvent(LoginStatusEvent e) {
        events.add(e);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Opens a fresh RegisterActivity and fills phone, name and both password fields, with the same
     * value in both. The click is left to the caller, so a test can press the verify button before
     * registering.
     */
    private RegisterActivity register(String phone, String name, String pwd) {
        RegisterActivity a = start(RegisterActivity.class, new Intent());
        type(a.getWindow().getDecorView(), R.id.phone, phone);
        type(a.getWindow().getDecorView(), R.id.name, name);
        type(a.getWindow().getDecorView(), R.id.pwd1, pwd);
        type(a.getWindow().getDecorView(), R.id.pwd2, pwd);
        return a;
    }

    /**
     * Starts LoginActivity with the given intent, whose extras decide where a successful login
     * goes, and submits at once; callers then wait on a toast or on finishing.
     */
    private LoginActivity login(Intent intent, String user, String pwd) {
        LoginActivity a = start(LoginActivity.class, intent);
        type(a.getWindow().getDecorView(), R.id.phone, user);
        type(a.getWindow().getDecorView(), R.id.pwd, pwd);
        a.findViewById(R.id.login_btn).performClick();
        return a;
    }

    @Test
    public void theUserRegistrationStoresIsTheOneLoginLetsIn() throws Exception {
        RegisterActivity r = register("13800000001", "alice1", "secret1");
        r.findViewById(R.id.register_btn).performClick();
        waitFor(r::isFinishing);
        assertTrue(r.isFinishing());
        // Finds the row the registration wrote; its uid must equal the id registration saved in
        // preferences.
        Map<String, Object> u = store.first("users", x -> "13800000001".equals(x.get("phone")));
        assertNotNull(u);
        assertEquals(String.valueOf(u.get("uid")), SharedPrefUtils.getInstance().getsUdid());

        // Clears the stored name so the later assertion proves that login, not registration, wrote
        // it.
        SharedPrefUtils.getInstance().putUserName(null);
        // Registered only now, so the single event counted below comes from the login.
        EventBus.getDefault().register(this);
        LoginActivity a = login(new Intent().putExtra("flag", "inbox_page"), "13800000001", "secret1");
        waitFor(a::isFinishing);
        assertTrue(a.isFinishing());
        assertEquals("alice1", SharedPrefUtils.getInstance().getUserName());
        assertEquals(String.valueOf(u.get("uid")), SharedPrefUtils.getInstance().getsUdid());
        assertNotNull(SharedPrefUtils.getInstance().getsId());
        assertEquals(1, events.size());
        // With the inbox_page flag in the starting intent, the finished login must open
        // InboxMeActivity next.
        assertEquals(InboxMeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordOrAnEmptyAccountIsRefused() throws Exception {
        user("13800000002", "bob2", "rightpw");
        LoginActivity a = login(new Intent(), "13800000002", "wrongpw");
        waitFor(() -> "密码错误".equals(lastToast()));
        assertEquals("密码错误", lastToast());
        assertFalse(a.isFinishing());
        assertNull(SharedPrefUtils.getInstance().getUserName());

        // Both refusals are asserted without waiting: an empty account, and a three-character
        // password against the six-or-more length rule in the toast.
        LoginActivity b = login(new Intent(), "", "rightpw");
        assertEquals("账号不能为空", lastToast());
        LoginActivity c = login(new Intent(), "13800000002", "123");
        assertEquals("密码长度不对，长度大于或等于6", lastToast());
        assertFalse(b.isFinishing() || c.isFinishing());
    }

    @Test
    public void registrationRefusesAnEmptyNameAndATakenPhone() throws Exception {
        // An empty name is refused at once, and no users row for this phone may appear.
        RegisterActivity r = register("13800000003", "", "secret3");
        r.findViewById(R.id.register_btn).performClick();
        assertEquals("名称格式错误！", lastToast());
        assertNull(store.first("users", x -> "13800000003".equals(x.get("phone"))));

        // Seeding the phone first makes the second registration meet the taken-phone reply, and
        // the activity must stay open.
        user("13800000004", "carol4", "secret4");
        RegisterActivity t = register("13800000004", "other4", "secret4");
        t.findViewById(R.id.register_btn).performClick();
        waitFor(() -> "手机号码已被注册".equals(lastToast()));
        assertEquals("手机号码已被注册", lastToast());
        assertFalse(t.isFinishing());
    }

    @Test
    public void withTheCodeSettingOnRegistrationNeedsTheSmsCode() throws Exception {
        // as the settings tab leaves it, under the app kind MainActivity stored
        SharedPrefUtils.getInstance().putAppKind(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.ibg_kind));
        // With this open-code value, registration needs the SMS code entered in verify_num.
        SharedPrefUtils.getInstance().putOpenCode("isOpenValidateCode");
        RegisterActivity r = register("13800000005", "dave5", "secret5");
        r.findViewById(R.id.verify_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.sms_ok_btn).performClick();
        String code = SMSSDK.getLastCode();

        // Same trick as above: a code guaranteed to differ from the last one sent.
        type(r.getWindow().getDecorView(), R.id.verify_num, code.equals("0000") ? "0001" : "0000");
        r.findViewById(R.id.register_btn).performClick();
        // On this screen the wrong-code message is shown in the verify_time text view rather than
        // as a toast, so the wait reads that view.
        waitFor(() -> "验证码错误".contentEquals(((android.widget.TextView) r.findViewById(R.id.verify_time)).getText()));
        assertEquals("验证码错误", String.valueOf(((android.widget.TextView) r.findViewById(R.id.verify_time)).getText()));
        assertNull(store.first("users", x -> "13800000005".equals(x.get("phone"))));

        // a second code can be asked after the wrong one
        r.findViewById(R.id.verify_btn).performClick();
        // A new dialog is recognised by being a different instance from d.
        waitFor(() -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(d, ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.sms_ok_btn).performClick();
        type(r.getWindow().getDecorView(), R.id.verify_num, SMSSDK.getLastCode());
        r.findViewById(R.id.register_btn).performClick();
        waitFor(r::isFinishing);
        assertNotNull(store.first("users", x -> "13800000005".equals(x.get("phone"))));
    }
}
