package com.eltevio.seldefen.activity;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.sms.SMSTools;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import selnotia.seldefen.R;
import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** Shared set-up of the account part's tests: the stand-in server, fresh prefs, waits. */
public abstract class AccountTestBase {
    protected StubServer server;
    protected Store store;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServerAndFreshPrefs() throws Exception {
        server = StubServer.start();
        store = server.store;
        Field f = SharedPrefUtils.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        SharedPrefUtils.init(RuntimeEnvironment.getApplication());
        MainApplication.mContext = RuntimeEnvironment.getApplication();
        MainApplication.setAppState(1);
        SMSTools.setCountTime(0);
        SMSTools.countDownTimer = null; // made once, bound to the first screen's views
    }

    /** Starts a screen as the host does; it is destroyed after the test (handlers unregistered). */
    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        started.add(c);
        return c.get();
    }

    @After
    public void destroyScreens() {
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
    }

    /** A user as registration leaves it (signIn gives the session); returns the row. */
    protected Map<String, Object> user(String phone, String name, String pwd) {
        String uid = store.newId();
        return store.insert("users", Store.row("uid", uid, "phone", phone, "name", name, "pwd", pwd, "img_id", "0",
                "gender", "", "desc", "", "time", System.currentTimeMillis() / 1000));
    }

    /** Puts the user in the prefs as the login screen does. */
    protected void signIn(Map<String, Object> u) {
        SharedPrefUtils p = SharedPrefUtils.getInstance();
        p.putSUDID(String.valueOf(u.get("uid")));
        p.putPhoneNum(String.valueOf(u.get("phone")));
        p.putUserName(String.valueOf(u.get("name")));
        String sid = "s" + u.get("uid");
        store.insert("sessions", Store.row("s_id", sid, "udid", u.get("uid"), "uid", u.get("uid")));
        p.putSafeMd5("m" + u.get("uid"));
        p.putSId(sid);
    }

    /** The text of the last toast, plain or the app's custom one. */
    protected static String lastToast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        View v = t.getView();
        if (v != null && v.findViewById(R.id.custom_toast_tv) != null) {
            return String.valueOf(((TextView) v.findViewById(R.id.custom_toast_tv)).getText());
        }
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }
}
