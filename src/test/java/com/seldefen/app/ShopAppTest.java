package com.seldefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldefen.app.bean.Goods;
import com.seldefen.app.bean.HistoryInfo;
import com.seldefen.app.common.LocalDbUtils;
import com.seldefen.app.ui.CommentActivity;
import com.seldefen.app.ui.ForgetPasswordActivity;
import com.seldefen.app.ui.GoodsDetailActivity;
import com.seldefen.app.ui.LoginActivity;
import com.seldefen.app.ui.RegisterActivity;
import com.seldefen.app.ui.SearchActivity;
import com.seldefen.app.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.smssdk.SMSSDK;
import selnotia.seldefen.R;
import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** The shopping screens' jobs, each from the screen the host starts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShopAppTest {
    private Store store;

    @Before
    public void setUp() throws Exception {
        store = StubServer.start().store;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // the splash the host starts sets the app state the other screens check
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppContext.of(RuntimeEnvironment.getApplication()).removeUser();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private Map<String, Object> firstGoods(String title) {
        return store.first("shop_goods", g -> title.equals(g.get("title")));
    }

    private void register(String phone, String name, String pwd) throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.phone, phone);
        SMSSDK.getVerificationCode("86", phone);
        type(reg, R.id.verify_num, SMSSDK.getLastCode());
        type(reg, R.id.name, name);
        type(reg, R.id.pwd1, pwd);
        type(reg, R.id.pwd2, pwd);
        reg.findViewById(R.id.register_btn).performClick();
        waitFor(() -> store.first("users", u -> phone.equals(u.get("phone"))) != null);
    }

    private LoginActivity login(String phone, String pwd) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.phone, phone);
        type(a, R.id.password, pwd);
        ShadowToast.reset();
        a.findViewById(R.id.login_btn).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null && a.isFinishing()
                || ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
        return a;
    }

    @Test
    public void registeredUserLogsInAndAWrongPasswordIsRefused() throws Exception {
        register("13811112222", "shopper1", "secret1");
        assertEquals("secret1", store.first("users", u -> "13811112222".equals(u.get("phone"))).get("pwd"));
        AppContext.getInstance().removeUser(); // registering signed in; sign out to log in anew

        LoginActivity wrong = login("13811112222", "badpass");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("密码错误"));
        assertTrue(!wrong.isFinishing());
        assertNull(AppContext.getInstance().getLoginUser());

        LoginActivity right = login("13811112222", "secret1");
        assertTrue(right.isFinishing());
        assertEquals("shopper1", AppContext.getInstance().getLoginUser().getName());
    }

    @Test
    public void forgottenPasswordIsReplacedAfterTheSmsCode() throws Exception {
        register("13833334444", "shopper2", "oldpass1");
        ForgetPasswordActivity a = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(a, R.id.phone, "13833334444");
        SMSSDK.getVerificationCode("86", "13833334444");
        type(a, R.id.yz_num, SMSSDK.getLastCode());
        type(a, R.id.new_pwd, "newpass1");
        a.findViewById(R.id.next_btn).performClick();
        waitFor(() -> "newpass1".equals(store.first("users", u -> "13833334444".equals(u.get("phone"))).get("pwd")));
        assertEquals("newpass1", store.first("users", u -> "13833334444".equals(u.get("phone"))).get("pwd"));
    }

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
        assertTrue(LocalDbUtils.getInstance().getObjectList(HistoryInfo.class).stream().anyMatch(h -> h.getGoodsId() == g.getId()));
    }

    @Test
    public void aCommentAddedIsTheCommentListed() throws Exception {
        register("13855556666", "shopper3", "secret3");
        login("13855556666", "secret3");
        Map<String, Object> row = firstGoods("蓝牙耳机");
        Goods g = new Goods();
        g.setId(Long.parseLong((String) row.get("id")));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
                .putExtra(AppConstants.DETAIL_START_GOODS, g);
        CommentActivity a = Robolectric.buildActivity(CommentActivity.class, i).setup().get();
        a.findViewById(R.id.comment_button).performClick();
        com.eltevio.seldefen.widget.PostedWidgetGroup w = a.findViewById(R.id.widget_group);
        w.content.setText("音质很好");
        w.sendBtn.performClick();
        ListView list = a.findViewById(R.id.comment_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("音质很好", store.first("shop_comments", c -> row.get("id").equals(c.get("postId"))).get("content"));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void searchFindsGoodsAndTheQueryBecomesAHotWord() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("query", "键盘");
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        ListView list = a.findViewById(R.id.search_x_list_view);
        waitFor(() -> store.first("shop_queries", q -> "键盘".equals(q.get("q"))) != null && list.getCount() > 2);
        assertNotNull(store.first("shop_queries", q -> "键盘".equals(q.get("q"))));
        boolean found = false;
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object item = list.getAdapter().getItem(p);
            found |= item instanceof Goods && "机械键盘".equals(((Goods) item).getTitle());
        }
        assertTrue(found);
    }
}
