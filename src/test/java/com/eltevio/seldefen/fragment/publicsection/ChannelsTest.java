/*
 * Robolectric tests for the channels features: my channels synced with the cloud, a channel's own
 * page, the discover list and search, creating a channel with an uploaded icon, and
 * recommendations. Each test seeds the stub store through helpers such as channel(), then builds
 * the activity under test directly with Robolectric.buildActivity. Where one screen starts
 * another, the test builds the next activity from the intent it captured. The helpers find, fan
 * and recommended scan an adapter's items by type and id; waitFor polls them until the
 * asynchronous server replies have filled the lists.
 */
package com.eltevio.seldefen.fragment.publicsection;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltevio.seldefen.MainActivity;
import com.eltevio.seldefen.PublicSectionActivity;
import com.eltevio.seldefen.StartTestBase;
import com.eltevio.seldefen.activity.SectionMainActivity;
import com.eltevio.seldefen.activity.SectionSearchActivity;
import com.eltevio.seldefen.activity.VisitorInfoListActivity;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.entity.RecommendFriends;
import com.eltevio.seldefen.entity.RecommendInfo;
import com.eltevio.seldefen.entity.VisitorInfo;
import com.eltevio.seldefen.entity.event.PindaoListEvent;
import com.eltevio.seldefen.util.DBManager;
import com.eltevio.seldefen.widget.LoginDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import selnotia.seldefen.R;
import selnotia.seldefen.TestMedia;
import selnotia.stub.Store;

/** Channels: my channels, a channel's page, discover and search, create a channel. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest extends StartTestBase {

    @org.junit.Before
    public void processStarted() {
        com.eltevio.seldefen.MainApplication.setAppState(1);
    }

    private static long now() {
        // Seconds since the epoch, which is the unit used for the create_time and time columns
        // seeded below.
        return System.currentTimeMillis() / 1000;
    }

    private void channel(String id, String name, String desc) {
        // Seeds a channel row with img_id "0" and a creation time of now.
        store.insert("pindaos", Store.row("id", id, "name", name, "desc", desc, "img_id", "0", "create_time", now()));
    }

    /**
     * Returns the position of the PindaoInfo with that id, or -1; items of other types are
     * skipped.
     */
    private static int find(ListAdapter a, String id) {
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof PindaoInfo && id.equals(((PindaoInfo) o).getId())) return i;
        }
        return -1;
    }

    /**
     * True when any VisitorInfo in the adapter has that name; a name match is enough because the
     * test users have distinct names.
     */
    private static boolean fan(ListAdapter a, String name) {
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof VisitorInfo && name.equals(((VisitorInfo) o).getName())) return true;
        }
        return false;
    }

    private static ListView sectionList(MainActivity main) {
        ViewPager outer = (ViewPager) main.findViewById(R.id.main_viewpager);
        // Page 1 of the main pager is the section page that holds the channel list.
        Fragment section = ((FragmentPagerAdapter) outer.getAdapter()).getItem(1);
        return (ListView) section.getView().findViewById(R.id.section_list_view);
    }

    @Test
    public void myChannelsComeFromTheCloudWithNewsAndAnEditIsSentBack() throws Exception {
        // device() returns the udid used below as the user id, the database name and the
        // SharedPreferences file name.
        String udid = device();
        channel("21", "跑步", "一起跑步吧");
        channel("22", "读书", "每周一本书");
        store.insert("posts", Store.row("post_id", "p1", "kind_id", "21", "uid", "9", "subject", "周日约跑", "create_time", now()));
        store.insert("pindao_users", Store.row("kind_id", "21", "uid", udid, "time", now()));
        // The cloud copy of my channel list is at version 3 and holds only channel 21. After the
        // sync the local "ver" preference must read 3.
        store.insert("pindao_lists", Store.row("uid", udid, "ver", 3L, "list", "{\"list\":[{\"id\":\"21\",\"kind\":\"跑步\"}]}"));
        ListView list = sectionList(startMain());
        // The row and its post count are polled together. The count must be "1" because exactly
        // one post, p1, is seeded for kind 21.
        waitFor(() -> find(list.getAdapter(), "21") >= 0
                && "1".equals(((PindaoInfo) list.getAdapter().getItem(find(list.getAdapter(), "21"))).getCur_post_num()));
        PindaoInfo run = (PindaoInfo) list.getAdapter().getItem(find(list.getAdapter(), "21"));
        assertEquals("跑步", run.getTitle());
        assertEquals("周日约跑", run.getLast_post());
        assertNotNull(DBManager.createDb(app, udid).findById(PindaoInfo.class, "21"));
        assertEquals(3, app.getSharedPreferences(udid, Context.MODE_PRIVATE).getInt("ver", 0));

        // following 读书 elsewhere: cached, then sent on the next badge broadcast
        PindaoInfo book = new PindaoInfo();
        book.setId("22");
        book.setKind("读书");
        // The upload event carries the full new list, 21 and 22. On its own it is expected only to
        // be cached until the broadcast below.
        EventBus.getDefault().post(new PindaoListEvent("pin_dao_upload", new ArrayList<>(Arrays.asList(run, book))));
        app.sendBroadcast(new Intent("com.msg"));
        // A successful upload raises the version from 3 to 4 and clears the cached "temp" list.
        waitFor(() -> app.getSharedPreferences(udid, Context.MODE_PRIVATE).getInt("ver", 0) == 4);
        assertNull(app.getSharedPreferences(udid, Context.MODE_PRIVATE).getString("temp", null));
        // The server then has two pindao_users rows for this user: the seeded one for 21 and a new
        // one for 22.
        assertEquals(2, store.find("pindao_users", r -> udid.equals(r.get("uid"))).size());
        assertNotNull(store.first("pindao_users", r -> udid.equals(r.get("uid")) && "22".equals(r.get("kind_id"))));
    }

    @Test
    public void aChannelPageShowsItsHeadPostsAndFansAndFollowsIt() throws Exception {
        String udid = device();
        channel("31", "摄影", "拍照交流频道");
        Map<String, Object> fan = store.insert("users", Store.row("uid", "77", "name", "老张", "img_id", "0"));
        // User 77 follows channel 31, so the fan count must read "(1)" and the fans list must show
        // "老张".
        store.insert("pindao_users", Store.row("kind_id", "31", "uid", fan.get("uid"), "time", now()));
        store.insert("posts", Store.row("post_id", "p31", "kind_id", "31", "uid", "77", "subject", "晚霞", "content", "今天的晚霞",
                "create_time", now()));
        PindaoInfo info = new PindaoInfo();
        info.setId("31");
        info.setTitle("摄影");
        // as the channel row (SectionAdapter), the discover list and a sub-channel open it
        Intent open = new Intent(app, SectionMainActivity.class).putExtra("from", "_section_fragment")
                .putExtra("kind_id", "31").putExtra("data", info);
        SectionMainActivity page = Robolectric.buildActivity(SectionMainActivity.class, open).setup().get();
        TextView fans = (TextView) page.findViewById(R.id.section_visitorinfo_num);
        ListView posts = (ListView) page.findViewById(R.id.x_list_view);
        // The fan count and the post list are polled together, so the assertions below never run
        // against a half-loaded page.
        waitFor(() -> "(1)".equals(String.valueOf(fans.getText())) && posts.getAdapter().getCount() > 3);
        assertEquals("拍照交流频道", ((TextView) page.findViewById(R.id.section_head_desc_tv)).getText().toString());
        // One post, p31, is seeded for channel 31, which gives the topic count "话题 1".
        assertEquals("话题 1", ((TextView) page.findViewById(R.id.topic_num_tv)).getText().toString());

        // The follow label changes in the same click. The channel is also saved to the user's
        // local database, named by the udid.
        page.findViewById(R.id.section_is_follow_ll).performClick();
        assertEquals("已关注", ((TextView) page.findViewById(R.id.section_is_follow_tv)).getText().toString());
        assertNotNull(DBManager.createDb(app, udid).findById(PindaoInfo.class, "31"));

        page.findViewById(R.id.section_visitorInfos_rl).performClick();
        // Robolectric only records started activities. The fans screen is therefore built from the
        // captured intent, so that the list it loads can be checked.
        Intent fansIntent = shadowOf(page).getNextStartedActivity();
        assertEquals(VisitorInfoListActivity.class.getName(), fansIntent.getComponent().getClassName());
        Activity fansPage = Robolectric.buildActivity(VisitorInfoListActivity.class, fansIntent).setup().get();
        ListView fansList = (ListView) fansPage.findViewById(R.id.support_list);
        waitFor(() -> fan(fansList.getAdapter(), "老张"));
        assertTrue(fan(fansList.getAdapter(), "老张"));

        // logged out, the post button asks to log in first
        ((com.ixmerel.tools.widget.CustomTitleLayout) page.findViewById(R.id.custom_title_layout))
                .getRightExpandLL().findViewById(R.id.section_post).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }

    @Test
    public void discoverListsNewChannelsAndSearchFindsOneByName() throws Exception {
        device();
        channel("41", "钓鱼", "周末去钓鱼");
        channel("42", "篮球", "球场约战");
        // The activity is given an empty "pin_dao_list" extra; page 1 of its pager is the list of
        // new channels.
        PublicSectionActivity act = Robolectric.buildActivity(PublicSectionActivity.class, new android.content.Intent().putExtra("pin_dao_list", new ArrayList<com.eltevio.seldefen.entity.PindaoInfo>())).setup().get();
        ViewPager pager = (ViewPager) act.findViewById(R.id.view_pager);
        Fragment news = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        ListView list = (ListView) news.getView().findViewById(R.id.posts_collection_lv);
        // Both seeded channels must appear, as each was created just now.
        waitFor(() -> find(list.getAdapter(), "41") >= 0 && find(list.getAdapter(), "42") >= 0);

        act.findViewById(R.id.custom_title_layout).performClick();
        // Tapping the title bar starts the search screen, which is built from the captured intent.
        SectionSearchActivity search = Robolectric.buildActivity(SectionSearchActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        ((TextView) search.findViewById(R.id.key)).setText("篮");
        search.findViewById(R.id.search_btn).performClick();
        ListView found = (ListView) search.findViewById(R.id.x_list_view);
        // Searching for "篮" must find 42 ("篮球") but not 41 ("钓鱼").
        waitFor(() -> find(found.getAdapter(), "42") >= 0);
        assertEquals(-1, find(found.getAdapter(), "41"));
    }

    @Test
    public void createAChannelAfterTheIconUploadAndRefuseAShortName() throws Exception {
        // user() returns the logged-in user's row; its uid is later expected as the new channel's
        // creator.
        Map<String, Object> me = user("小王");
        PublicSectionActivity act = Robolectric.buildActivity(PublicSectionActivity.class, new android.content.Intent().putExtra("pin_dao_list", new ArrayList<com.eltevio.seldefen.entity.PindaoInfo>())).setup().get();
        ViewPager pager = (ViewPager) act.findViewById(R.id.view_pager);
        CreateSectionFragment create = (CreateSectionFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        android.view.View root = create.getView();

        ((TextView) root.findViewById(R.id.create_pindao_name)).setText("猫");
        ((TextView) root.findViewById(R.id.create_pindao_jj)).setText("一个爱猫人士的频道哦");
        root.findViewById(R.id.create_btn).performClick();
        // A one-character name is refused with this toast before any request is made.
        assertEquals("频道名称（2 个字符以上）", ShadowToast.getTextOfLatestToast());

        // the gallery answers with a picture; its file is uploaded as the icon
        File png = new File(app.getCacheDir(), "cat.png");
        // An 80×80 PNG is written to the cache directory, so the picked picture is a real image
        // file.
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // Registers the PNG's path with the test media provider, so the content Uri below resolves
        // to that file.
        TestMedia.pictures(png.getPath());
        // Request code 2 with RESULT_OK stands for a picture picked from the gallery.
        create.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked));
        // The image count is taken first, so a growing count shows that the upload reached the
        // server.
        int images = store.table("images").size();
        waitFor(() -> store.table("images").size() > images);
        Thread.sleep(300); // the upload reply sets img_id on the main looper
        shadowOf(Looper.getMainLooper()).idle();

        ((TextView) root.findViewById(R.id.create_pindao_name)).setText("猫咪");
        root.findViewById(R.id.create_btn).performClick();
        // With a two-character name and the uploaded icon, creation succeeds and the success toast
        // is awaited.
        waitFor(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> made = store.first("pindaos", r -> "猫咪".equals(r.get("name")));
        assertNotNull(made);
        assertEquals(me.get("uid"), made.get("creator"));
        List<Map<String, Object>> imgs = store.table("images");
        // The new channel's img_id must be that of the most recently stored image, the one just
        // uploaded.
        assertEquals(imgs.get(imgs.size() - 1).get("id"), made.get("img_id"));
    }

    @Test
    public void recommendOffersChannelsNotFollowedAndUsersNotYetFriends() throws Exception {
        Map<String, Object> me = user("小周");
        channel("90", "登山", "周末爬山");
        channel("91", "烘焙", "做蛋糕");
        // The user already follows channel 90, so only 91 should be offered.
        store.insert("pindao_users", Store.row("kind_id", "90", "uid", me.get("uid"), "time", now()));
        Map<String, Object> friend = store.insert("users", Store.row("uid", "92", "name", "小钱", "img_id", "0"));
        store.insert("users", Store.row("uid", "93", "name", "小赵", "img_id", "0"));
        // User 92 is already a friend, with flag 1, so among the other users only 93 should be
        // recommended, never the user themselves.
        store.insert("friends", Store.row("uid", me.get("uid"), "to_uid", friend.get("uid"), "flag", 1L, "time", now()));
        com.eltevio.seldefen.activity.RecommendActivity act =
                Robolectric.buildActivity(com.eltevio.seldefen.activity.RecommendActivity.class).setup().get();
        ViewPager pager = (ViewPager) act.findViewById(R.id.recom_viewPager);
        waitFor(() -> recommended(pager, RecommendInfo.class, "91"));
        assertTrue(recommended(pager, RecommendInfo.class, "91"));
        assertTrue(!recommended(pager, RecommendInfo.class, "90"));

        pager.setCurrentItem(1); // the friends tab asks when first shown
        waitFor(() -> recommended(pager, RecommendFriends.class, "93"));
        assertTrue(recommended(pager, RecommendFriends.class, "93"));
        assertTrue(!recommended(pager, RecommendFriends.class, "92"));
        assertTrue(!recommended(pager, RecommendFriends.class, String.valueOf(me.get("uid"))));
    }

    /** Whether a list of the pager's pages holds the channel (RecommendInfo) or user (RecommendFriends) of that id. */
    private static boolean recommended(ViewPager pager, Class<?> kind, String id) {
        // Only the pager's attached child views are searched, so a page that has not been created
        // yet yields nothing. A null adapter is skipped. Since && binds tighter than ||, each half
        // of the condition pairs an item type with the requested kind.
        for (int p = 0; p < pager.getChildCount(); p++) {
            ListAdapter a = ((ListView) pager.getChildAt(p).findViewById(R.id.x_list_view)).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                Object o = a.getItem(i);
                if (o instanceof RecommendInfo && kind == RecommendInfo.class && id.equals(((RecommendInfo) o).getId())
                        || o instanceof RecommendFriends && kind == RecommendFriends.class && id.equals(((RecommendFriends) o).getUid())) {
                    return true;
                }
            }
        }
        return false;
    }
}
