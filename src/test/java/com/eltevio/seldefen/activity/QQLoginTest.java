/*
 * Robolectric test of QQ sign-in from LoginActivity, using the Tencent account and the store
 * provided through AccountTestBase. A first sign-in with an unknown openid leads to
 * BindLoginActivity, where registering binds the openid to a new user. A second sign-in with the
 * same openid then signs in directly and saves that user's name and uid. qqAnswers returns the QQ
 * screen's result to the login screen, and the After hook clears the QQ account between tests.
 */
package com.eltevio.seldefen.activity;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import selnotia.seldefen.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class QQLoginTest extends AccountTestBase {
    /**
     * Clearing the signed-in QQ account after each test keeps one test's identity from reaching
     * the next.
     */
    @After
    public void signOutOfQQ() {
        Tencent.setSignedInAccount(null);
    }

    /** The QQ screen the login opened returns to the login screen, as the host hands it back. */
    private static void qqAnswers(LoginActivity a) {
        // Login starts the QQ screen for a result; receiveResult hands back RESULT_OK with an
        // empty intent, as the host app would.
        org.robolectric.shadows.ShadowActivity.IntentForResult qq = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(qq.intent, android.app.Activity.RESULT_OK, new Intent());
    }

    @Test
    public void aNewQQUserBindsAnAccountAndLaterSignsInWithQQAlone() throws Exception {
        Tencent.setSignedInAccount(new JSONObject().put("openid", "QQOPEN77").put("access_token", "tok77")
                .put("expires_in", "7776000").put("nickname", "小七").put("gender", "男").put("province", "广东")
                .put("city", "深圳").put("figureurl_qq_2", "http://q.example/77.png"));
        LoginActivity a = start(LoginActivity.class, new Intent());
        a.findViewById(R.id.qq_login_btn).performClick();
        qqAnswers(a);
        waitFor(a::isFinishing);
        Intent bind = shadowOf(a).getNextStartedActivity();
        assertEquals(BindLoginActivity.class.getName(), bind.getComponent().getClassName());
        // The QQ province and city, joined by a space, arrive in the "locahost" extra.
        assertEquals("广东 深圳", bind.getStringExtra("locahost"));

        BindLoginActivity b = start(BindLoginActivity.class, bind);
        type(b.getWindow().getDecorView(), R.id.phone, "13900000077");
        type(b.getWindow().getDecorView(), R.id.name, "seven77");
        type(b.getWindow().getDecorView(), R.id.pwd1, "secret77");
        type(b.getWindow().getDecorView(), R.id.pwd2, "secret77");
        b.findViewById(R.id.register_btn).performClick();
        // The bind row's uid must be the uid of the user just registered with this phone number.
        waitFor(() -> store.first("binds", r -> "QQOPEN77".equals(r.get("openid"))) != null);
        Map<String, Object> binding = store.first("binds", r -> "QQOPEN77".equals(r.get("openid")));
        Map<String, Object> u = store.first("users", r -> "13900000077".equals(r.get("phone")));
        assertNotNull(binding);
        assertEquals(u.get("uid"), binding.get("uid"));

        // Clearing the saved user name means the name check below passes only if the second QQ
        // sign-in wrote it.
        SharedPrefUtils.getInstance().putUserName(null);
        LoginActivity again = start(LoginActivity.class, new Intent());
        again.findViewById(R.id.qq_login_btn).performClick();
        qqAnswers(again);
        waitFor(again::isFinishing);
        assertTrue(again.isFinishing());
        assertEquals("seven77", SharedPrefUtils.getInstance().getUserName());
        // The saved uid is stored as a string, so the user's uid is compared through
        // String.valueOf.
        assertEquals(String.valueOf(u.get("uid")), SharedPrefUtils.getInstance().getsUdid());
    }
}
