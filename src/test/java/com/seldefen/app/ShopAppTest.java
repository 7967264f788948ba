/*
 * Robolectric tests that run the shop app's screens end to end against the StubServer: each test
 * builds activities, types into and clicks their views, then polls with waitFor until a screen, a
 * toast or a row in the server's Store shows the expected change. setUp runs before every test. It
 * grants the phone-state permission, gives the shadow telephony manager fixed SIM identifiers,
 * runs the splash so later screens find the app started, and signs out. Helpers read list titles,
 * find ViewPager pages by their FragmentPagerAdapter tag, fake a pull-down, and register or log in
 * through the real screens. Tests that change the login-platform outcome, server routes or release
 * rows undo it in finally blocks.
 */
package com.seldefen.app;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.seldefen.app.bean.Category;
import com.seldefen.app.bean.Goods;
import com.seldefen.app.bean.HistoryInfo;
import com.seldefen.app.bean.PraiseItem;
import com.seldefen.app.bean.ThirdPartyUser;
import com.seldefen.app.common.LocalDbUtils;
import com.seldefen.app.ui.AboutActivity;
import com.seldefen.app.ui.ChangeInfoActivity;
import com.seldefen.app.ui.CommentActivity;
import com.seldefen.app.ui.ForgetPasswordActivity;
import com.seldefen.app.ui.GoodsDetailActivity;
import com.seldefen.app.ui.HistoryActivity;
import com.seldefen.app.ui.LoginActivity;
import com.seldefen.app.ui.ModifyPhotoActivity;
import com.seldefen.app.ui.PraiseListActivity;
import com.seldefen.app.ui.RegisterActivity;
import com.seldefen.app.ui.SearchActivity;
import com.seldefen.app.ui.SingleColumnActivity;
import com.seldefen.app.ui.SplashActivity;
import com.seldefen.app.ui.UpdateUserInfoActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.smssdk.SMSSDK;
import selnotia.seldefen.R;
import selnotia.stub.ShopAppHandlers;
import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** The shopping screens' jobs, each from the screen the host starts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShopAppTest {
    /**
     * The StubServer's row store. Tests insert rows into it to seed data and read rows back from
     * it to check what the screens sent.
     */
    private Store store;

    @Before
    public void setUp() throws Exception {
        // Only the store is kept from the started server. The photo-upload test calls
        // StubServer.start() again to get the server itself for route changes.
        store = StubServer.start().store;
        // Without READ_PHONE_STATE, the telephony lookups the app makes would be refused, so the
        // grant must come before any screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // the phone's SIM card
        ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        phone.setDeviceId("860000000000001");
        phone.setSubscriberId("460001234567890");
        phone.setSimSerialNumber("89860000000000000001");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // the splash the host starts sets the app state the other screens check
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Signs out so every test starts with no login user, whatever the splash or an earlier
        // test left behind.
        AppContext.of(RuntimeEnvironment.getApplication()).removeUser();
    }

    /** Lets replies already asked for arrive (there is no sign of them on the screen). */
    private static void settle() throws InterruptedException {
        // There is nothing on screen to wait for here, so this polls waitFor until 400 ms of
        // wall-clock time have passed, giving replies already asked for time to be handled.
        long end = System.currentTimeMillis() + 400;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Sets the text directly rather than sending key events, so no IME or focus is involved.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The titles of the goods (or praised items) an adapter view shows, headers left out. */
    private static List<String> titles(AdapterView<?> v) {
        // Non-Goods and non-PraiseItem rows, such as headers, footers or HistoryInfo rows, are
        // skipped.
        List<String> l = new ArrayList<>();
        // A null view or adapter yields an empty list instead of throwing. This lets waitFor poll
        // before a page or its adapter exists.
        for (int p = 0; v != null && v.getAdapter() != null && p < v.getAdapter().getCount(); p++) {
            Object o = v.getAdapter().getItem(p);
            if (o instanceof Goods) l.add(((Goods) o).getTitle());
            if (o instanceof PraiseItem) l.add(((PraiseItem) o).getTitle());
        }
        return l;
    }

    /** A page a ViewPager's FragmentPagerAdapter made, and the view of it that id names. */
    private static <T extends View> T pageView(FragmentActivity a, int pagerId, int position, int id) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". For
        // example, pager R.id.viewpager at position 3 is looked up under that id followed by ":3".
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position);
        // Returns null both when the page has not been made yet and when its view is not created
        // yet. Callers either wait on that or pass the null to titles(), which treats it as empty.
        return f == null || f.getView() == null ? null : (T) f.getView().findViewById(id);
    }

    /** The user's pull-down gesture on a list. */
    private static void pull(ListView list) {
        // All three events share one timestamp. Only the 2000-pixel drag from y 0 to y 2000
        // matters, since it goes well past any refresh threshold.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 2000, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 2000, 0));
    }

    /**
     * Builds the detail-screen intent from a goods row found by title. Only the id is set on the
     * Goods, because the screen loads the rest from the server by that id.
     */
    private Intent detail(String title) {
        Goods g = new Goods();
        // Store ids are strings, so the id is parsed to the long that Goods.setId takes.
        g.setId(Long.parseLong((String) firstGoods(title).get("id")));
        return new Intent(RuntimeEnvironment.getApplication(), GoodsDetailActivity.class)
                .putExtra(AppConstants.DETAIL_START_GOODS, g);
    }

    /**
     * The main pager's page 3 is the personal page. Its fragment view exists only after the pager
     * makes it, so this waits for personal_top_view before returning.
     */
    private AppStart personalPage() throws Exception {
        AppStart a = Robolectric.buildActivity(AppStart.class).setup().get();
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(3);
        waitFor(() -> pageView(a, R.id.viewpager, 3, R.id.personal_top_view) != null);
        return a;
    }

    private Map<String, Object> firstGoods(String title) {
        // Calling title.equals on the row's value means rows with no title simply don't match.
        return store.first("shop_goods", g -> title.equals(g.get("title")));
    }

    /**
     * Registers through the real sign-up screen. Each call needs a phone number not already used
     * in this test.
     */
    private void register(String phone, String name, String pwd) throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.phone, phone);
        // Asking SMSSDK for a code first is what makes getLastCode return the code the register
        // screen will check.
        SMSSDK.getVerificationCode("86", phone);
        type(reg, R.id.verify_num, SMSSDK.getLastCode());
        type(reg, R.id.name, name);
        type(reg, R.id.pwd1, pwd);
        type(reg, R.id.pwd2, pwd);
        reg.findViewById(R.id.register_btn).performClick();
        // The click sends the request asynchronously, so this waits for the user row to reach the
        // store instead of checking right away.
        waitFor(() -> store.first("users", u -> phone.equals(u.get("phone"))) != null);
    }

    /**
     * Returns the login screen whether or not login worked. Callers tell the outcome from the
     * screen's isFinishing() and the latest toast.
     */
    private LoginActivity login(String phone, String pwd) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.phone, phone);
        type(a, R.id.password, pwd);
        // Resetting first means any toast seen afterwards came from this login attempt.
        ShadowToast.reset();
        a.findViewById(R.id.login_btn).performClick();
        // Since && binds tighter than ||, this waits for either success (some toast and the screen
        // finishing) or failure (a toast starting with "登录失败").
        waitFor(() -> ShadowToast.getLatestToast() != null && a.isFinishing()
                || ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
        return a;
    }

    /**
     * Covers sign-up storing the password, a wrong password being rejected with the user still
     * signed out, and the right one signing in.
     */
    @Test
    public void registeredUserLogsInAndAWrongPasswordIsRefused() throws Exception {
        register("13811112222", "shopper1", "secret1");
        // The store keeps the password exactly as typed, so it can be compared as plain text.
        assertEquals("secret1", store.first("users", u -> "13811112222".equals(u.get("phone"))).get("pwd"));
        AppContext.of(RuntimeEnvironment.getApplication()).removeUser(); // registering signed in; sign out to log in anew

        LoginActivity wrong = login("13811112222", "badpass");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("密码错误"));
        // A refused login leaves the screen open.
        assertTrue(!wrong.isFinishing());
        assertNull(AppContext.of(RuntimeEnvironment.getApplication()).getLoginUser());

        LoginActivity right = login("13811112222", "secret1");
        assertTrue(right.isFinishing());
        assertEquals("shopper1", AppContext.of(RuntimeEnvironment.getApplication()).getLoginUser().getName());
    }

    /**
     * Covers a wrong SMS code being rejected, a fresh code then being requested, and the new
     * password being saved once the right code is entered.
     */
    @Test
    public void forgottenPasswordIsReplacedAfterTheSmsCode() throws Exception {
        register("13833334444", "shopper2", "oldpass1");
        ForgetPasswordActivity a = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(a, R.id.phone, "13833334444");
        type(a, R.id.new_pwd, "newpass1");
        a.findViewById(R.id.yz_btn).performClick();
        // The code button first shows a confirm dialog. The code is only sent once its OK button
        // is pressed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.sms_ok_btn).performClick(); // the code is sent and the countdown runs
        // Picks a code that is sure to be wrong. If the last code sent was "0000" it types "1111",
        // otherwise "0000".
        type(a, R.id.yz_num, "0000".equals(SMSSDK.getLastCode()) ? "1111" : "0000");
        a.findViewById(R.id.next_btn).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.yz_btn).performClick(); // after a wrong code a new one can be asked for
        // A new dialog object shows that the resend was allowed after the failed check.
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        assertTrue(ShadowDialog.getLatestDialog() != first);
        ShadowDialog.getLatestDialog().findViewById(R.id.sms_ok_btn).performClick();
        type(a, R.id.yz_num, SMSSDK.getLastCode());
        a.findViewById(R.id.next_btn).performClick();
        // The password change reaches the store asynchronously, so this polls the row's pwd field.
        waitFor(() -> "newpass1".equals(store.first("users", u -> "13833334444".equals(u.get("phone"))).get("pwd")));
        assertEquals("newpass1", store.first("users", u -> "13833334444".equals(u.get("phone"))).get("pwd"));
    }

    /**
     * Opening the detail screen from history with only a goods id must load the title from the
     * server and write a HistoryInfo row to the local database.
     */
    @Test
    public void goodsDetailShowsTheItemAndKeepsItInHistory() throws Exception {
        Map<String, Object> row = firstGoods("保温杯");
        Goods g = new Goods();
        g.setId(Long.parseLong((String) row.get("id")));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GoodsDetailActivity.class)
                .putExtra(AppConstants.DETAIL_START_FROM_KEY, AppConstants.DetailStartFrom.HISTORY)
                .putExtra(AppConstants.DETAIL_START_GOODS, g);
        GoodsDetailActivity a = Robolectric.buildActivity(GoodsDetailActivity.class, i).setup().get();
        TextView title = a.findViewById(R.id.goods_detail_title);
        waitFor(() -> "保温杯".equals(title.getText().toString()));
        assertEquals("保温杯", title.getText().toString());
        // The history entry is matched by goods id, not by title.
        assertTrue(LocalDbUtils.getInstance().getObjectList(HistoryInfo.class).stream().anyMatch(h -> h.getGoodsId() == g.getId()));
    }

    /**
     * Covers paged loading of comments and a new comment being stored and listed.
     */
    @Test
    public void aCommentAddedIsTheCommentListed() throws Exception {
        register("13855556666", "shopper3", "secret3");
        login("13855556666", "secret3");
        Map<String, Object> row = firstGoods("蓝牙耳机");
        // Twelve rows with layers 1 to 12 fill one page of 10 plus two more. So the first load
        // shows 10, scrolling loads 2 more, and the added comment becomes the 13th.
        for (int n = 1; n <= 12; n++) { // more than one page of 10
            store.insert("shop_comments", Store.row("postId", row.get("id"), "postType", "GOODS", "uid", "1",
                    "userName", "u", "content", "第" + n + "条", "layer", n, "createTime", 1700000000000L + n));
        }
        Goods g = new Goods();
        g.setId(Long.parseLong((String) row.get("id")));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
                .putExtra(AppConstants.DETAIL_START_GOODS, g);
        CommentActivity a = Robolectric.buildActivity(CommentActivity.class, i).setup().get();
        ListView list = a.findViewById(R.id.comment_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // Selecting position 9, the last of the first page, is what makes the list ask for the
        // next page.
        list.setSelection(9); // the reader scrolls to the end of the first page
        waitFor(() -> list.getAdapter().getCount() == 12);
        // Index 11 holds the twelfth inserted row, so comments are listed in insertion order.
        assertEquals("第12条", ((com.seldefen.app.bean.Comment) list.getAdapter().getItem(11)).getContent());

        a.findViewById(R.id.comment_button).performClick();
        // The comment box's content and sendBtn fields are used directly.
        com.eltevio.seldefen.widget.PostedWidgetGroup w = a.findViewById(R.id.widget_group);
        w.content.setText("音质很好");
        w.sendBtn.performClick();
        waitFor(() -> list.getAdapter().getCount() == 13);
        // The layer is compared through String.valueOf so that the match works whether it is
        // stored as a number or as text.
        assertEquals("音质很好", store.first("shop_comments", c -> "13".equals(String.valueOf(c.get("layer")))
                && row.get("id").equals(c.get("postId"))).get("content"));
        assertEquals(13, list.getAdapter().getCount());
    }

    /**
     * A search from the intent's "query" extra must both list matching goods and record the query
     * in shop_queries.
     */
    @Test
    public void searchFindsGoodsAndTheQueryBecomesAHotWord() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("query", "键盘");
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        ListView list = a.findViewById(R.id.search_x_list_view);
        // The count must be above 2, not just above zero, before the adapter is scanned for the
        // goods.
        waitFor(() -> store.first("shop_queries", q -> "键盘".equals(q.get("q"))) != null && list.getCount() > 2);
        assertNotNull(store.first("shop_queries", q -> "键盘".equals(q.get("q"))));
        boolean found = false;
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object item = list.getAdapter().getItem(p);
            found |= item instanceof Goods && "机械键盘".equals(((Goods) item).getTitle());
        }
        assertTrue(found);
    }

    /**
     * After "more results" has been asked for, a new query must replace the list rather than add
     * to the earlier query's rows.
     */
    @Test
    public void aNewSearchAfterMoreResultsListsTheNewQuerysGoods() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("query", "键盘");
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        ListView list = a.findViewById(R.id.search_x_list_view);
        waitFor(() -> titles(list).contains("机械键盘"));
        // The last adapter row is the "more" row. Its view is built and clicked directly because
        // the list may not have laid it out.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick(); // 查看更多
        // Lets the more-results reply arrive first, so it cannot land after the new query's
        // results and mix into them.
        settle();
        ((SearchView) a.findViewById(R.id.search_edit_box)).setQuery("保温杯", true);
        waitFor(() -> titles(list).contains("保温杯"));
        // An exact list, so no 键盘 goods may remain.
        assertEquals(Arrays.asList("保温杯"), titles(list));
    }

    /**
     * Checks three home lists, a hot-category tap opening that category's tab, and a banner
     * opening a single-column list.
     */
    @Test
    public void homeTabsListRecommendedDiscountedCategoryBannerAndDirectSaleGoods() throws Exception {
        AppStart a = Robolectric.buildActivity(AppStart.class).setup().get();
        int tabs = R.id.tab_view_pager;
        // Waits on lists in two pagers at once: page 0 of the tab pager holds the recommended and
        // discount lists, and page 2 of the main pager holds the direct-sale list.
        waitFor(() -> titles(pageView(a, tabs, 0, R.id.x_list_view)).contains("蓝牙耳机")
                && titles(pageView(a, tabs, 0, R.id.fragment_main_discount_list)).contains("保温杯")
                && titles(pageView(a, R.id.viewpager, 2, R.id.direct_sale_x_list_view)).contains("机械键盘"));
        assertTrue(titles(pageView(a, tabs, 0, R.id.x_list_view)).containsAll(Arrays.asList("蓝牙耳机", "移动电源", "羽绒枕")));
        assertTrue(titles(pageView(a, R.id.viewpager, 2, R.id.direct_sale_x_list_view)).containsAll(Arrays.asList("机械键盘", "羽绒枕")));
        // Direct sale lists only some of the goods, so 保温杯 must be missing there.
        assertTrue(!titles(pageView(a, R.id.viewpager, 2, R.id.direct_sale_x_list_view)).contains("保温杯"));

        // a hot category opens its tab, which lists that category's goods
        AdapterView<?> hots = pageView(a, tabs, 0, R.id.fragment_main_hot_category_gridview);
        // More than one category must be loaded before the search, because 家居 is looked for by
        // name.
        waitFor(() -> hots.getAdapter().getCount() > 1);
        int home = -1;
        for (int p = 0; p < hots.getAdapter().getCount(); p++) {
            if ("家居".equals(((Category) hots.getAdapter().getItem(p)).name)) home = p;
        }
        hots.performItemClick(null, home, 0);
        ViewPager pager = a.findViewById(tabs);
        // The tab the tap switched to is read back from the pager rather than assumed.
        int tab = pager.getCurrentItem();
        waitFor(() -> titles(pageView(a, tabs, tab, R.id.x_list_view)).contains("保温杯"));
        assertEquals(Arrays.asList("保温杯", "羽绒枕"), titles(pageView(a, tabs, tab, R.id.x_list_view)));

        // a LIST banner opens the single column of its goods
        ViewPager banners = pageView(a, tabs, 0, R.id.image_scroll_view_pager);
        Intent list = null;
        // Banners are tapped one by one until one starts SingleColumnActivity titled 家居.
        // getNextStartedActivity removes each intent it returns, so every tap is checked on its
        // own.
        for (int c = 0; c < banners.getChildCount() && list == null; c++) {
            banners.getChildAt(c).findViewById(R.id.iv).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null && SingleColumnActivity.class.getName().equals(next.getComponent().getClassName())
                    && "家居".equals(next.getStringExtra("title"))) list = next;
        }
        assertNotNull(list);
        SingleColumnActivity s = Robolectric.buildActivity(SingleColumnActivity.class, list).setup().get();
        // Waits for exactly two rows, the goods of the 家居 banner.
        waitFor(() -> titles(s.findViewById(R.id.single_column_x_list_view)).size() == 2);
        assertEquals(Arrays.asList("保温杯", "羽绒枕"), titles(s.findViewById(R.id.single_column_x_list_view)));
    }

    /**
     * Position 1 of the home list is its top view, and tapping it must start no detail screen.
     */
    @Test
    public void aTapOnTheHomeListsTopViewOpensNoGoods() throws Exception {
        AppStart a = Robolectric.buildActivity(AppStart.class).setup().get();
        ListView home = pageView(a, R.id.tab_view_pager, 0, R.id.x_list_view);
        waitFor(() -> titles(home).contains("蓝牙耳机"));
        while (shadowOf(a).getNextStartedActivity() != null) ;
        home.performItemClick(home.getAdapter().getView(1, null, home), 1, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aScreenMadeBeforeTheAppStartedGoesToTheStartAndCloses() throws Exception {
        // With the state set back to NO_START, a screen built now must hand over to AppStart and
        // close itself.
        AppContext.setAppState(AppConstants.AppState.NO_START);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(new ComponentName(about, AppStart.class), shadowOf(about).getNextStartedActivity().getComponent());
        assertTrue(about.isFinishing());
    }

    /**
     * Covers the praise button toggling, the praise list showing the praised goods, and a refresh
     * after un-praising leaving the list empty.
     */
    @Test
    public void aPraisedGoodsIsListedUntilThePraiseIsCancelled() throws Exception {
        register("13877778888", "shopper4", "secret4");
        GoodsDetailActivity d = Robolectric.buildActivity(GoodsDetailActivity.class, detail("羽绒枕")).setup().get();
        TextView like = d.findViewById(R.id.goods_detail_like_button);
        waitFor(() -> "羽绒枕".equals(((TextView) d.findViewById(R.id.goods_detail_title)).getText().toString()));
        // Lets the is-praised reply set the button first, so the tap toggles from a known state.
        settle(); // is_praised
        like.performClick();
        waitFor(() -> "已赞".equals(like.getText().toString()));
        assertEquals("已赞", like.getText().toString());

        // The praise list is built while the detail screen stays alive, so the second tap below is
        // still on the same button.
        PraiseListActivity p = Robolectric.buildActivity(PraiseListActivity.class).setup().get();
        ListView list = p.findViewById(R.id.post_list);
        waitFor(() -> titles(list).contains("羽绒枕"));
        assertEquals(Arrays.asList("羽绒枕"), titles(list));

        like.performClick();
        waitFor(() -> "赞".equals(like.getText().toString()));
        // The praise list does not refresh by itself, so a pull-down re-fetches it after the
        // un-praise.
        pull(list);
        waitFor(() -> titles(list).isEmpty());
        assertEquals(0, titles(list).size());
    }

    /**
     * A praise row seeded straight into the store must show on the praise list, and the edit
     * button must switch the label and show the delete buttons.
     */
    @Test
    public void editOnTheLikedListShowsTheDeleteButtons() throws Exception {
        register("13877779999", "shopper9", "secret9");
        // Registering signs in through the server's reply, and the user's uid is only needed once
        // that has happened.
        waitFor(() -> AppContext.of(RuntimeEnvironment.getApplication()).getLoginUser() != null); // signed in by the reply
        Map<String, Object> me = store.first("users", u -> "13877779999".equals(u.get("phone")));
        store.insert("shop_praises", Store.row("uid", me.get("uid"), "postId", firstGoods("保温杯").get("id"), "postType", "GOODS",
                "title", "保温杯", "coverUrl", "", "createTime", System.currentTimeMillis()));
        PraiseListActivity p = Robolectric.buildActivity(PraiseListActivity.class).setup().get();
        ListView list = p.findViewById(R.id.post_list);
        waitFor(() -> titles(list).contains("保温杯"));
        // Runs the posts still queued on the main looper, so the rows are in place before edit is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        p.findViewById(R.id.praise_right_top_rl).performClick();
        assertEquals("完成", ((TextView) p.findViewById(R.id.praise_edit_text)).getText().toString());
        // list.findViewById finds the first row's delete button, which is enough to prove edit
        // mode reached the rows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.praise_delete).getVisibility());
    }

    /**
     * An upload answered with a server error, and one that cannot connect at all, must both end in
     * a toast starting "服务端异常：".
     */
    @Test
    public void aPhotoUploadTheServerFailsOrCannotReachSaysSo() throws Exception {
        register("13800008888", "shopper8", "secret8");
        waitFor(() -> AppContext.of(RuntimeEnvironment.getApplication()).getLoginUser() != null); // signed in by the reply
        Intent info = new Intent(RuntimeEnvironment.getApplication(), ChangeInfoActivity.class)
                .putExtra("user", AppContext.of(RuntimeEnvironment.getApplication()).getLoginUser());
        ChangeInfoActivity c = Robolectric.buildActivity(ChangeInfoActivity.class, info).setup().get();
        c.findViewById(R.id.change_info_user_avatar).performClick();
        // The positive button of the avatar dialog starts the photo screen for a result. The
        // looper is idled so that start is recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toPhoto = shadowOf(c).getNextStartedActivityForResult().intent;
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar8.jpg");
        // Three bytes are enough, since only the upload path and its failure are under test.
        Files.write(photo.toPath(), new byte[]{8, 8, 8});
        Intent picked = new Intent().putExtra("photoPath", photo.getPath());
        StubServer server = StubServer.start();
        String port80 = "selnotia.stub.server 127.0.0.1:80"; // where stubs/hosts sends api.shop.example
        try {
            // Makes the profile route throw, which the test expects to reach the app as an
            // Internal Server Error reply.
            server.route("api.shop.example/v2/profile", req -> {
                throw new IllegalStateException("down");
            });
            ShadowToast.reset();
            shadowOf(c).receiveResult(toPhoto, Activity.RESULT_OK, picked);
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("服务端异常：Internal Server Error", ShadowToast.getTextOfLatestToast());

            ((HttpServer) System.getProperties().remove(port80)).stop(0); // the network is gone
            ShadowToast.reset();
            shadowOf(c).receiveResult(toPhoto, Activity.RESULT_OK, picked);
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("服务端异常："));
        } finally {
            // Listens again only if the listener was removed. Then the default handlers are
            // registered again, replacing the throwing route for later tests.
            if (System.getProperties().get(port80) == null) server.listen(InetAddress.getByName("api.shop.example"), 80);
            ShopAppHandlers.register(server);
        }
    }

    /**
     * Covers a failed platform authorization, a successful one creating a QQ user and signing in,
     * and logout ending the server session and showing the login tip.
     */
    @Test
    public void thirdPartyLoginTakesThePlatformsAnswerAndLogoutSignsOut() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.login_qq).performClick();
        // With no outcome set, the authorization fails and nobody is signed in.
        assertEquals("授权错误！", ShadowToast.getTextOfLatestToast());
        assertNull(AppContext.of(RuntimeEnvironment.getApplication()).getLoginUser());

        Bundle auth = new Bundle();
        auth.putString("uid", "qq-5");
        auth.putString("openid", "qq-openid-5");
        auth.putString("access_token", "token-5");
        auth.putString("expires_in", "7200");
        // Sets what the next platform login returns: the auth bundle and the profile map that
        // becomes the user.
        UMSocialService.setOutcome(auth, Map.of("gender", "男", "screen_name", "qq5", "profile_image_url", "",
                "province", "北京", "city", "北京"));
        try {
            a.findViewById(R.id.login_qq).performClick();
            waitFor(a::isFinishing);
        } finally {
            // Clears the outcome even if the wait fails, so later tests get the failing default
            // again.
            UMSocialService.setOutcome(null, null);
        }
        assertEquals("qq5", AppContext.of(RuntimeEnvironment.getApplication()).getLoginUser().getName());
        assertEquals("QQ", store.first("users", u -> "qq-openid-5".equals(u.get("openid"))).get("platform"));

        Map<String, Object> me = store.first("users", u -> "qq-openid-5".equals(u.get("openid")));
        // A cookie on the user row shows that the server opened a session on login.
        assertNotNull(me.get("cookie"));
        AppStart s = personalPage();
        pageView(s, R.id.viewpager, 3, R.id.personal_logout).performClick();
        // left_btn is the confirm button of the logout dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        assertNull(AppContext.of(RuntimeEnvironment.getApplication()).getLoginUser());
        // me is the live store row, so polling it sees the server clear the cookie after the
        // logout request.
        waitFor(() -> me.get("cookie") == null); // the server closed the user's session
        assertNull(me.get("cookie"));
        assertEquals(View.VISIBLE, pageView(s, R.id.viewpager, 3, R.id.personal_login_tip_area).getVisibility());
    }

    /**
     * Covers name and avatar changes reaching the server, the photo screen's cancel paths, and a
     * wrong SMS code on the third-party details screen.
     */
    @Test
    public void profileNameAndPhotoAreChangedOnTheServer() throws Exception {
        register("13800006666", "shopper6", "secret6");
        AppStart s = personalPage();
        assertEquals("shopper6", ((TextView) pageView(s, R.id.viewpager, 3, R.id.personal_user_name)).getText().toString());
        pageView(s, R.id.viewpager, 3, R.id.personal_top_view).performClick();
        // Tapping the personal page's top view starts ChangeInfoActivity, and that started intent
        // is used to build it.
        ChangeInfoActivity c = Robolectric.buildActivity(ChangeInfoActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        Map<String, Object> row = store.first("users", u -> "13800006666".equals(u.get("phone")));

        c.findViewById(R.id.change_info_user_name).performClick();
        Dialog named = ShadowDialog.getLatestDialog();
        ((EditText) named.findViewById(R.id.change_info_dialog_edit_text)).setText("shopper6b");
        named.findViewById(R.id.left_btn).performClick();
        // the name is shown once the reply is back, after the server has stored it
        waitFor(() -> "shopper6b".equals(((TextView) c.findViewById(R.id.change_info_user_name_value)).getText().toString()));
        // The row is read only after the screen shows the new name, which it does after the server
        // has stored it.
        assertEquals("shopper6b", row.get("name"));

        // the picker screen is left without a photo; a photo it returns is uploaded as the avatar
        c.findViewById(R.id.change_info_user_avatar).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toPhoto = shadowOf(c).getNextStartedActivityForResult().intent;
        ModifyPhotoActivity m = Robolectric.buildActivity(ModifyPhotoActivity.class, toPhoto).setup().get();
        // The photo screen opens a system chooser for the picture.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(m).getNextStartedActivityForResult().intent.getAction());
        m.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(m).getResultCode());
        // a picker that answers with a plain content uri the device cannot resolve to a file
        ModifyPhotoActivity m2 = Robolectric.buildActivity(ModifyPhotoActivity.class, toPhoto).setup().get();
        shadowOf(m2).receiveResult(shadowOf(m2).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        // A content uri that does not resolve to a file is treated like a cancel: the result is
        // RESULT_CANCELED and the screen closes.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(m2).getResultCode());
        assertTrue(m2.isFinishing());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        Files.write(photo.toPath(), new byte[]{7, 7, 7});
        shadowOf(c).receiveResult(toPhoto, Activity.RESULT_OK, new Intent().putExtra("photoPath", photo.getPath()));
        // Waits until the stored avatar url equals the signed-in user's avatar url, meaning the
        // upload finished and the reply was applied.
        waitFor(() -> row.get("avatar") != null && row.get("avatar").equals(AppContext.of(RuntimeEnvironment.getApplication()).getLoginUser().getAvatarUrl()));
        // The avatar url's id query parameter names the images row that holds the uploaded bytes.
        String id = Uri.parse((String) row.get("avatar")).getQueryParameter("id");
        assertTrue(Arrays.equals(new byte[]{7, 7, 7}, (byte[]) store.byId("images", id).get("bytes")));

        // a third-party user's details are taken only with the right SMS code
        ThirdPartyUser tp = new ThirdPartyUser();
        tp.platform = SHARE_MEDIA.QQ;
        Intent complete = new Intent(RuntimeEnvironment.getApplication(), UpdateUserInfoActivity.class).putExtra("third_party_user", tp);
        UpdateUserInfoActivity u = Robolectric.buildActivity(UpdateUserInfoActivity.class, complete).setup().get();
        type(u, R.id.update_user_info_name, "shopper7");
        type(u, R.id.update_user_info_phone, "13800007777");
        SMSSDK.getVerificationCode("86", "13800007777");
        // As before, picks a code sure to differ from the last one sent: "111111" when it was
        // "000000", otherwise "000000".
        type(u, R.id.update_user_info_verify_code, "000000".equals(SMSSDK.getLastCode()) ? "111111" : "000000");
        u.findViewById(R.id.update_user_info_send).performClick();
        TextView verify = u.findViewById(R.id.update_user_info_verify_time);
        // Here the error is shown in the countdown label rather than in a toast.
        waitFor(() -> "验证码错误".equals(verify.getText().toString()));
        assertEquals("验证码错误", verify.getText().toString());
    }

    /**
     * Viewed goods must be listed newest first, and the delete button with its confirm must empty
     * the local history.
     */
    @Test
    public void historyListsViewedGoodsNewestFirstAndIsCleared() throws Exception {
        // Starts from empty local history, so the counts below depend only on this test.
        LocalDbUtils.getInstance().removeAllObject(HistoryInfo.class);
        GoodsDetailActivity d = Robolectric.buildActivity(GoodsDetailActivity.class, detail("移动电源")).setup().get();
        waitFor(() -> "移动电源".equals(((TextView) d.findViewById(R.id.goods_detail_title)).getText().toString()));
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = h.findViewById(R.id.post_list);
        // Headers and footers are subtracted, so exactly one viewed item must remain.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        GoodsDetailActivity d2 = Robolectric.buildActivity(GoodsDetailActivity.class, detail("机械键盘")).setup().get();
        waitFor(() -> "机械键盘".equals(((TextView) d2.findViewById(R.id.goods_detail_title)).getText().toString()));
        // The already-built history list needs a pull-down to load the second entry.
        pull(list);
        List<String> rows = new ArrayList<>();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (list.getAdapter().getItem(p) instanceof HistoryInfo) rows.add(((HistoryInfo) list.getAdapter().getItem(p)).getTitle());
        }
        assertEquals(Arrays.asList("机械键盘", "移动电源"), rows);

        h.findViewById(R.id.history_del_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(LocalDbUtils.getInstance().getObjectList(HistoryInfo.class).isEmpty());
    }

    /**
     * A release row with a higher version code must be offered on the personal page with its
     * download url. Also checks the About screen and binding the notification service.
     */
    @Test
    public void aNewerReleaseIsOfferedAndAboutAndTheNotificationServiceRun() throws Exception {
        Map<String, Object> release = store.insert("shop_releases", Store.row("versionCode", 990001, "versionName", "9.9.1",
                "title", "新版本9.9.1", "content", "修复若干问题", "down_url", "http://api.shopapp.example/v2/app.apk"));
        try {
            AppStart s = personalPage();
            TextView tip = pageView(s, R.id.viewpager, 3, R.id.personal_update_text2);
            waitFor(() -> tip.getText().toString().contains("9.9.1"));
            // The tip text ends with "最新版本" followed by the release's versionName.
            assertTrue(tip.getText().toString().endsWith("最新版本9.9.1"));
            pageView(s, R.id.viewpager, 3, R.id.personal_update_area).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The confirm button opens the release's down_url.
            assertEquals(Uri.parse("http://api.shopapp.example/v2/app.apk"), shadowOf(s).getNextStartedActivity().getData());
        } finally {
            // Removes exactly this inserted row by identity, so other tests see no newer release.
            store.remove("shop_releases", r -> r == release);
        }

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_rl).getVisibility());
        // Tapping rl closes the About screen.
        about.findViewById(R.id.rl).performClick();
        assertTrue(about.isFinishing());

        AppNotificationService service = Robolectric.buildService(AppNotificationService.class).create().get();
        // The binder hands back the same service instance it was created by.
        assertTrue(((AppNotificationService.ServiceBinder) service.onBind(new Intent())).getService() == service);
        service.onDestroy();
    }

    /**
     * The splash opens the shop after 2000 ms. A goodsId extra makes it go at once and pass the
     * extra on, and a screen made before the app started sends the user back with RESTART_APP.
     */
    @Test
    public void splashOpensTheShopAfterTwoSecondsOrAtOnceWithExtras() throws Exception {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing has started yet, before the 2000 ms delay has run.
        assertNull(shadowOf(s).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(new ComponentName(s, AppStart.class), shadowOf(s).getNextStartedActivity().getComponent());
        // The splash closes only after a further short delay, not at the moment it starts the
        // shop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(s.isFinishing());

        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("goodsId", "7");
        SplashActivity now = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        // With the goodsId extra the next screen is started during setup, with no idling needed.
        Intent next = shadowOf(now).getNextStartedActivity();
        assertEquals("7", next.getStringExtra("goodsId"));
        assertTrue(now.isFinishing());

        // a screen started before the splash sends the user back through the start
        AppContext.setAppState(AppConstants.AppState.NO_START);
        // Only create() is run, because the restart intent is sent before the later lifecycle
        // steps.
        LoginActivity early = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertTrue(shadowOf(early).getNextStartedActivity().getBooleanExtra(AppConstants.RESTART_APP, false));
    }
}
