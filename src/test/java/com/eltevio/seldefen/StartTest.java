/*
 * Robolectric tests of the start flow, checked both in the prefs and in the rows of the server's
 * store. The splash gets a device id and a session, then after a delay opens MainActivity with
 * three tabs. Leaving the splash early opens nothing, and an unknown id gets a toast and no
 * session. In a restarted process MainActivity goes back to the splash and other screens go to
 * Main. The avatar switches to the Me page, whose menu starts the profile and login screens and
 * asks before exit. Time is driven through the main looper's shadow.
 */
package com.eltevio.seldefen;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.eltevio.seldefen.activity.AboutAppActivity;
import com.eltevio.seldefen.activity.LoginActivity;
import com.eltevio.seldefen.activity.SplashActivity;
import com.eltevio.seldefen.fragment.HomeFragment;
import com.eltevio.seldefen.fragment.MeFragment;
import com.eltevio.seldefen.fragment.SectionFragment;
import com.ixmerel.tools.widget.CustomTitleLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import selnotia.basic.UserInfoActivity;
import selnotia.seldefen.R;

/** The start (anonymous id and session), the main screen and the Me-page menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class StartTest extends StartTestBase {

    @Test
    public void newUserGetsIdAndSessionThenTheSplashOpensTheThreeTabs() throws Exception {
        ActivityController<SplashActivity> splash = track(Robolectric.buildActivity(SplashActivity.class)).setup();
        // The session id reaches the prefs from a network reply, so the test polls for it instead
        // of idling once.
        waitFor(() -> prefs().getsId() != null);
        String udid = prefs().getsUdid();
        Map<String, Object> device = store.first("devices", r -> udid.equals(r.get("udid")));
        assertNotNull("the udid kept is the server's", device);
        assertEquals(device.get("safe_md5"), prefs().getSafeMd5());
        // The session row must join this s_id to the same udid the device row holds.
        assertNotNull(store.first("sessions", r -> prefs().getsId().equals(r.get("s_id")) && udid.equals(r.get("udid"))));
        assertNull("the splash waits", shadowOf(splash.get()).getNextStartedActivity());

        // The 3800 ms advance lets the splash's delayed start run; the next 500 ms lets its finish
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3800));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.get().isFinishing());

        // The poller must be bound before MainActivity is built, so its bindService gets the
        // created service's binder.
        bindPoller();
        MainActivity main = track(Robolectric.buildActivity(MainActivity.class, next)).setup().get();
        assertEquals("热点", ((TextView) main.findViewById(R.id.home_tv)).getText().toString());
        assertEquals("社区", ((TextView) main.findViewById(R.id.section_tv)).getText().toString());
        assertEquals("我的", ((TextView) main.findViewById(R.id.me_tv)).getText().toString());
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0) instanceof HomeFragment);
        assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof SectionFragment);
        assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(2) instanceof MeFragment);
    }

    @Test
    public void leavingTheSplashEarlyOpensNoMainScreen() throws Exception {
        // This splash is left untracked because the test destroys it itself.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> prefs().getsId() != null);
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // The 4300 ms wait is longer than the one that opened Main in the first test, so an empty
        // result shows the pending start was dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4300));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void anIdTheServerDoesNotKnowGetsNoSession() throws Exception {
        // A udid with a wrong safe_md5 makes the server refuse a session; the toast carries the
        // error code from its reply.
        prefs().putSUDID("424242");
        prefs().putSafeMd5("not-its-md5");
        MainApplication.setAppState(0);
        track(Robolectric.buildActivity(SplashActivity.class)).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("获取会话失败：udid_error", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getsId());
    }

    @Test
    public void aRestartedProcessSendsMainBackToTheSplash() {
        // MainApplication.onCreate leaves appState at -1 until the splash runs
        bindPoller();
        // Only create() runs: the redirect happens there, before any later lifecycle step.
        MainActivity main = track(Robolectric.buildActivity(MainActivity.class)).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aScreenOpenedInARestartedProcessGoesToMainAndCloses() {
        // No poller is bound, because this screen only redirects and finishes.
        AboutAppActivity about = track(Robolectric.buildActivity(AboutAppActivity.class)).create().get();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(about.isFinishing());
    }

    @Test
    public void avatarOpensMePageWhoseMenuOpensProfileLoginAndExit() throws Exception {
        user("小明");
        MainActivity main = startMain();
        CustomTitleLayout title = (CustomTitleLayout) main.findViewById(R.id.custom_title_layout);
        // The right-hand menu stays hidden on the Home tab and shows only once the Me page (index
        // 2) is current.
        assertEquals(View.GONE, title.getRightExpandLL().getVisibility());
        title.getHeadImgLL().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
        assertEquals(View.VISIBLE, title.getRightExpandLL().getVisibility());

        assertEquals(UserInfoActivity.class.getName(), menuItem(main, R.id.me_info_btn).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), menuItem(main, R.id.me_user_btn).getComponent().getClassName());
        // The exit entry starts no screen; it opens a confirmation dialog instead.
        assertNull(menuItem(main, R.id.me_exit_btn));
        assertTrue("退出 asks first", ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the top-right menu, taps one entry, returns the screen it started. */
    private Intent menuItem(MainActivity main, int id) {
        // Clearing first makes the returned intent the one this tap started, and null when the tap
        // started none.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.right_img_btn).performClick();
        // The popup is looked up through the application's shadow, as the latest window shown.
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!menu.isShowing());
        return shadowOf(main).getNextStartedActivity();
    }
}
