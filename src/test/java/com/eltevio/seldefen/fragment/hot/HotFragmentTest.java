/*
 * Robolectric tests for the first two Home tabs and for the update prompt shown at start. They
 * seed goods, posts, praises and app versions into the stub store, then start MainActivity. From
 * there they check that the first page is rendered, cached as an HttpCacheEntity and has its image
 * ids saved as MainImgsInfo, and that a tapped row opens the post with its HotInfo. The voice test
 * reads the private adapter of the second page by reflection, to check that recordings are parsed
 * out of post content. Every remote step is awaited with waitFor.
 */
package com.eltevio.seldefen.fragment.hot;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.eltevio.seldefen.MainActivity;
import com.eltevio.seldefen.StartTestBase;
import com.eltevio.seldefen.entity.AudioInfo;
import com.eltevio.seldefen.entity.HotInfo;
import com.eltevio.seldefen.entity.HttpCacheEntity;
import com.eltevio.seldefen.entity.MainImgsInfo;
import com.ixmerel.tools.db.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.seldefen.R;
import selnotia.stub.Store;

/** Featured posts (banner, goods cards), voice posts, the update check. */
@RunWith(RobolectricTestRunner.class)
public class HotFragmentTest extends StartTestBase {

    @Test
    public void featuredPostsWithGoodsAndBannerAreShownCachedAndOpen() throws Exception {
        // Goods 501 is what the "[501]" prefix in post 700's subject refers to; its store name
        // "小店" must then appear in the cached page.
        store.insert("goods", Store.row("id", "501", "price", 19.9, "originPrice", 29.9, "store", "小店",
                "coin_symbol", "¥", "cover", "", "cates", Arrays.asList("衣服")));
        // The "[img:77]" token in the content is expected to produce one MainImgsInfo row with
        // img_id "77".
        store.insert("posts", Store.row("post_id", "700", "kind_id", "1", "uid", "1", "subject", "[501]新款外套",
                "content", "好看[img:77]", "time", 100L));
        // the most praised post comes first
        for (int i = 0; i < 200; i++) store.insert("praises", Store.row("support_id", "700", "uid", "u" + i, "praise_kind", "1"));
        device();
        MainActivity main = startMain();
        ViewPager tabs = homePager(main);
        ListView list = (ListView) page(tabs, 0).getView().findViewById(R.id.x_list_view);
        waitFor(() -> hot(list, "700") >= 0);

        DbUtils db = DbUtils.create(app, "huashuo");
        HttpCacheEntity cache = db.findFirst(HttpCacheEntity.class);
        assertNotNull("first page cached", cache);
        // The cached first page must hold the post subject, HotFragment.EXTRA_DATA_SEPARATOR and
        // the goods store name. This shows the goods data is stored together with the post.
        assertTrue(cache.getResult().contains("新款外套") && cache.getResult().contains(HotFragment.EXTRA_DATA_SEPARATOR)
                && cache.getResult().contains("小店"));
        // findAll may throw before its table is ready, so an exception counts as "not yet" and the
        // poll goes on.
        waitFor(() -> {
            try {
                return db.findAll(MainImgsInfo.class).size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("77", db.findAll(MainImgsInfo.class).get(0).getImg_id());

        list.performItemClick(null, hot(list, "700"), 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(LbbsPostViewActivity.class.getName(), open.getComponent().getClassName());
        // The post screen receives the whole HotInfo as a Serializable extra, not just the post
        // id.
        assertEquals("700", ((HotInfo) open.getSerializableExtra("hotInfo")).getPost_id());
    }

    @Test
    public void voiceTabListsThePostsHoldingARecording() throws Exception {
        // The "[yy:88:4000]" content is expected to give audio id "88" and a length of 4. The row
        // then shows 4" for a recording of 4000.
        store.insert("posts", Store.row("post_id", "710", "kind_id", "1", "uid", "1", "subject", "听听",
                "content", "[yy:88:4000]", "time", 100L));
        store.insert("posts", Store.row("post_id", "711", "kind_id", "1", "uid", "1", "subject", "纯文字",
                "content", "字", "time", 200L));
        device();
        ViewPager tabs = homePager(startMain());
        // Polling until index 1 holds a VoiceFragment ensures the built-in tabs exist before
        // switching.
        waitFor(() -> page(tabs, 1) instanceof VoiceFragment);
        tabs.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter is read from a private field, because the test needs the AudioInfo objects
        // it holds.
        android.widget.BaseAdapter list = field(page(tabs, 1), "voicePostsAdapter");
        waitFor(() -> audio(list, "710") != null);
        assertEquals("88", audio(list, "710").getAudio_id());
        assertEquals(4, audio(list, "710").getAudio_len());
        // The scan goes backwards from the last row until it reaches post 710; it relies on
        // waitFor above having seen that post.
        int at = list.getCount() - 1;
        while (!"710".equals(((AudioInfo) list.getItem(at)).getPost_id())) at--;
        // Passing a FrameLayout parent lets the adapter inflate the row outside any ListView.
        android.view.View row = list.getView(at, null, new android.widget.FrameLayout(app));
        assertEquals("4\"", ((android.widget.TextView) row.findViewById(R.id.voice_time)).getText().toString());
        // Post 711 has no recording token, so it must not appear among the voice posts.
        assertEquals(null, audio(list, "711"));
    }

    @Test
    public void aNewerVersionOnTheServerOffersTheUpdate() throws Exception {
        // Version 3001 is higher but belongs to the "dfmh" kind. The dialog must show the
        // "huashuo" row, 2001, so versions are matched by kind before being compared.
        store.insert("app_versions", Store.row("versionCode", 3001, "versionName", "3.0.1", "title", "别的应用",
                "content", "不是这个应用的", "ibg_kind", "dfmh", "apk", "other-bytes"));
        store.insert("app_versions", Store.row("versionCode", 2001, "versionName", "2.0.1", "title", "新版本",
                "content", "修复问题", "ibg_kind", "huashuo", "apk", "apk-bytes"));
        device();
        startMain();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新版本", shadowOf(dialog).getTitle().toString());
        assertEquals("修复问题", shadowOf(dialog).getMessage().toString());
    }

    /**
     * Returns the position of the HotInfo with that post id, or -1. A null adapter also gives -1,
     * so waitFor can poll before the list is set.
     */
    private static int hot(ListView list, String postId) {
        if (list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof HotInfo && postId.equals(((HotInfo) o).getPost_id())) return i;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /**
     * Returns the AudioInfo for that post, or null when the adapter holds none, which is how
     * absence is asserted.
     */
    private static AudioInfo audio(android.widget.BaseAdapter list, String postId) {
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItem(i);
            if (o instanceof AudioInfo && postId.equals(((AudioInfo) o).getPost_id())) return (AudioInfo) o;
        }
        return null;
    }
}
