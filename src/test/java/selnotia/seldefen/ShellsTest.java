/*
 * Drives the older home shells under Robolectric against a stub server. A launcher hands off to a
 * tabbed dashboard, a root activity group hosts its view child and restarts it, and an options
 * menu leads to a home with a side menu. Each test builds the next activity from the intent the
 * previous screen started. Tabs are steered by clicking views or by sending the broadcasts the
 * screens listen for, with the main looper idled so receivers and posted work run. setUp must run
 * before any activity is built, and tearDown puts back the flag object setUp swapped out.
 */
package selnotia.seldefen;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selnotia.seldefen.BoardsTesting.sandboxCheckOff;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import selnotia.sns.UserCsHistoryActivity;
import selnotia.basic.UserHomeActivity;
import selnotia.pindao.PindaoActivity;
import selnotia.sns.UserFriendsViewActivity;
import selnotia.stub.StubServer;

/** Boards: the older home shells host their screens and switch tabs as their callers ask. */
@RunWith(RobolectricTestRunner.class)
public class ShellsTest {
    /**
     * The test runtime's application, set again for each test. broadcast sends through it, and
     * started activities are read from its shadow.
     */
    Application app;
    /**
     * The flag object that sandboxCheckOff replaced, kept so tearDown can restore it before the
     * next test runs in the same process.
     */
    FeatureFlags flags;

    /**
     * Order matters here: the stub server and the static context must exist before preferences are
     * initialised and before any activity reads them or calls the server.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Static field that app code reads outside any activity. Without it, those reads would not
        // see this test's application.
        MainApplication.mContext = app;
        SharedPrefUtils.init(app);
        // ActivityGroup/TabHost children go through ActivityThread.startActivityNow, whose SDK
        // sandbox check needs a system context the test runtime lacks: turn that check's flag off.
        flags = sandboxCheckOff();
    }

    @After
    public void tearDown() {
        // Restores FEATURE_FLAGS by reflection. Otherwise the swapped flags stay in the static
        // field for every later test.
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
    }

    /** The screen a HuashuoViewActivity shows now: its child under the current tab id. */
    static Activity shown(HuashuoViewActivity g) {
        // LocalActivityManager.getActivity gives null when no child was started under that id, so
        // callers' instanceof checks fail rather than throw.
        return g.getLocalActivityManager().getActivity(g.nowTabId);
    }

    /**
     * Reads the intent a tab was declared with, through Robolectric's shadow of its tab spec.
     * Reading it starts nothing.
     */
    static Intent tabIntent(TabHost host, String tag) {
        ShadowTabHost h = Shadow.extract(host);
        return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(h.getSpecByTag(tag))).getContentAsIntent();
    }

    /**
     * Sends a broadcast whose action is the string resource's value and that carries one string
     * extra. It then idles the main looper so registered receivers have run before the caller
     * asserts.
     */
    void broadcast(int action, String key, String value) {
        app.sendBroadcast(new Intent(app.getString(action)).putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Follows the launcher to the dashboard and its home tab, then the avatar and the logout
     * broadcast. It then does the same for the root group, whose view is restarted by a broadcast.
     */
    @Test
    public void theLauncherOpensTheDashboardAndTheRootHostsTheTabbedHome() throws Exception {
        HuashuoLauncherActivity launcher = Robolectric.buildActivity(HuashuoLauncherActivity.class).setup().get();
        // The launcher starts the dashboard and finishes itself. That intent builds the dashboard,
        // so any extras it carries reach it.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DGCViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        DGCViewActivity dgc = Robolectric.buildActivity(DGCViewActivity.class, next).setup().get();
        TabHost host = dgc.getTabHost();
        assertEquals("主页", host.getCurrentTabTag());
        // the test runtime's TabHost records tabs without launching them: start the home tab with
        // its intent through the group's LocalActivityManager, as TabHost's content strategy does
        dgc.getLocalActivityManager().startActivity("主页", tabIntent(host, "主页"));
        DGCMainActivity main = (DGCMainActivity) dgc.getLocalActivityManager().getActivity("主页");
        shadowOf(main).setParent(dgc);   // the test runtime's getParent() ignores the group's attach
        GridView grid = main.findViewById(R.id.gridview);
        // The grid's adapter is set asynchronously after the stub server answers. waitFor runs the
        // looper until the adapter exists, and eight entries are then expected.
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(8, grid.getAdapter().getCount());
        main.findViewById(R.id.main_touxiang).performClick();   // the avatar opens tab 3
        assertEquals("我", host.getCurrentTabTag());
        // Only the tab switch and the tab's declared intent are checked, because the test runtime
        // records the "我" tab without launching its content.
        assertEquals(DGCUserHomeActivity.class.getName(), tabIntent(host, "我").getComponent().getClassName());
        broadcast(R.string.huashuo_view_action, "tab_id", "主页");  // as DGCUserHomeActivity's logout
        assertEquals("主页", host.getCurrentTabTag());

        HuashuoRootActivity root = Robolectric.buildActivity(HuashuoRootActivity.class).setup().get();
        // The root hosts its child under the id "view"; the hosted screen starts on the main page.
        HuashuoViewActivity view = (HuashuoViewActivity) root.getLocalActivityManager().getActivity("view");
        assertTrue(shown(view) instanceof HuashuoMainPageActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));   // the tabs' delayed binds
        broadcast(R.string.huashuo_root_action, "tab_id", "频道");   // the root restarts its view, then passes the tab on
        // Fetched again because the restart puts a new child under "view", so the earlier
        // reference still points at the old instance.
        view = (HuashuoViewActivity) root.getLocalActivityManager().getActivity("view");
        assertEquals("频道", view.nowTabId);
        assertTrue(shown(view) instanceof PindaoActivity);
    }

    /**
     * Each of the three option entries starts its own screen. The intent from the last one, back
     * home, builds the home with the side menu.
     */
    @Test
    public void theOptionsMenuLeadsHomeWhereTheSideMenuPicksATab() throws Exception {
        DGCMainActivity screen = Robolectric.buildActivity(DGCMainActivity.class).setup().get();
        int[] entries = { R.id.opt_user_home, R.id.opt_history, R.id.opt_back_home };
        Class<?>[] named = { UserHomeActivity.class, UserCsHistoryActivity.class, HuashuoViewMenuActivity.class };
        // After the loop this holds the back-home intent, the last one started.
        Intent next = null;
        for (int i = 0; i < entries.length; i++) {
            // Each entry must be reported as handled; the menu item carries only its id.
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(entries[i])));
            next = shadowOf(app).getNextStartedActivity();
            assertEquals(named[i].getName(), next.getComponent().getClassName());
        }
        // After the three entries the screen is finishing.
        assertTrue(screen.isFinishing());

        HuashuoViewMenuActivity home = Robolectric.buildActivity(HuashuoViewMenuActivity.class, next).setup().get();
        broadcast(R.string.huashuo_view_action, "toggle", "toggle");   // as TitleLayout's menu button
        // The toggle shows the child hosted as "menu" and hides the content view; the two
        // visibilities are checked as opposites.
        Activity menu = home.getLocalActivityManager().getActivity("menu");
        assertTrue(menu instanceof UserHomeActivity);
        assertEquals(View.VISIBLE, menu.getWindow().getDecorView().getVisibility());
        assertEquals(View.GONE, home.contentView.getVisibility());
        // Picking friends in the menu loads that screen into the content area once the looper
        // runs. The content view then shows again and the menu's window is hidden.
        menu.findViewById(R.id.my_friends).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(home) instanceof UserFriendsViewActivity);
        assertEquals(View.VISIBLE, home.contentView.getVisibility());
        assertEquals(View.GONE, menu.getWindow().getDecorView().getVisibility());
    }
}
