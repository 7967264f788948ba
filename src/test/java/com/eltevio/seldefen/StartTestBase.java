package com.eltevio.seldefen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.eltevio.seldefen.entity.HttpCacheEntity;
import com.eltevio.seldefen.entity.MainImgsInfo;
import com.eltevio.seldefen.entity.ScrollTabsEntity;
import com.eltevio.seldefen.service.AppNotficationBindService;
import com.ixmerel.tools.db.DbUtils;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Map;

import selnotia.seldefen.R;
import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** Shared set-up of the start part's tests: the stand-in server, fresh prefs, waits. */
public abstract class StartTestBase {
    protected StubServer server;
    protected Store store;
    protected Application app;
    protected ServiceController<AppNotficationBindService> poller;
    private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<>();

    @Before
    public void startServerAndFreshPrefs() throws Exception {
        server = StubServer.start();
        store = server.store;
        app = RuntimeEnvironment.getApplication();
        // the manifest's permissions, granted at install for targetSdk 22
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Field f = SharedPrefUtils.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        SharedPrefUtils.init(app);
        MainApplication.mContext = app;
        // the store and the app's database outlive a test: each starts with no package and no kept tabs
        store.remove("app_versions", r -> true);
        DbUtils db = DbUtils.create(app, "huashuo");
        for (Class<?> kept : new Class<?>[]{ScrollTabsEntity.class, HttpCacheEntity.class, MainImgsInfo.class}) {
            db.createTableIfNotExist(kept);
            db.deleteAll(kept);
        }
    }

    /** Lets the replies on their way land on the screens that asked, then stops them and the poller. */
    @After
    public void stopPoller() throws InterruptedException {
        settle();
        for (ActivityController<?> c : screens) c.destroy(); // leaves EventBus and receivers to the next test
        if (poller != null) poller.destroy();
        settle();
    }

    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static SharedPrefUtils prefs() {
        return SharedPrefUtils.getInstance();
    }

    /** A device with a session, kept in the prefs as the splash leaves them; returns the udid. */
    protected String device() {
        String udid = store.newId();
        store.insert("devices", Store.row("udid", udid, "safe_md5", "m" + udid));
        store.insert("sessions", Store.row("s_id", "s" + udid, "udid", udid, "uid", null));
        prefs().putSUDID(udid);
        prefs().putSafeMd5("m" + udid);
        prefs().putSId("s" + udid);
        return udid;
    }

    /** A signed-in user (as the login screen leaves the prefs); returns the users row. */
    protected Map<String, Object> user(String name) {
        String uid = store.newId();
        Map<String, Object> u = store.insert("users", Store.row("uid", uid, "phone", "1380000" + uid, "name", name,
                "pwd", "pw", "img_id", "0"));
        store.insert("devices", Store.row("udid", uid, "safe_md5", "m" + uid, "uid", uid));
        store.insert("sessions", Store.row("s_id", "s" + uid, "udid", uid, "uid", uid));
        prefs().putSUDID(uid);
        prefs().putSafeMd5("m" + uid);
        prefs().putSId("s" + uid);
        prefs().putUserName(name);
        return u;
    }

    /** A screen this test starts, destroyed after it. */
    protected <T extends ActivityController<?>> T track(T screen) {
        screens.add(screen);
        return screen;
    }

    /** What binding AppNotficationBindService gives MainActivity: the created service's binder. */
    protected void bindPoller() {
        poller = Robolectric.buildService(AppNotficationBindService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AppNotficationBindService.class), poller.get().onBind(null));
    }

    /** The Home tab's inner pager (channel tabs). */
    protected static ViewPager homePager(MainActivity main) {
        ViewPager outer = (ViewPager) main.findViewById(R.id.main_viewpager);
        Fragment home = ((FragmentPagerAdapter) outer.getAdapter()).getItem(0);
        return (ViewPager) home.getView().findViewById(R.id.viewpager);
    }

    protected static Fragment page(ViewPager pager, int i) {
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
    }

    /** The main screen as the splash opens it, once the process has started; its badge poller bound. */
    protected MainActivity startMain() {
        MainApplication.setAppState(0);
        bindPoller();
        MainActivity main = track(Robolectric.buildActivity(MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
