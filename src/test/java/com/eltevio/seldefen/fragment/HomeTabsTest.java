package com.eltevio.seldefen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.eltevio.seldefen.MainActivity;
import com.eltevio.seldefen.StartTestBase;
import com.eltevio.seldefen.entity.ScrollTabsEntity;
import com.eltevio.seldefen.entity.api.PostsSimpleInfo;
import com.eltevio.seldefen.fragment.hot.HotFragment;
import com.eltevio.seldefen.fragment.hot.VoiceFragment;
import com.ixmerel.tools.db.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.seldefen.R;
import selnotia.stub.Store;

/** Job 3 (the Home channel tabs) and job 6 (one category's posts). */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest extends StartTestBase {

    @Test
    public void serverChannelsBecomeKeptTabsWithTheirPages() throws Exception {
        store.insert("pindaos", Store.row("id", "31", "name", "二手", "app_kind", "huashuo"));
        device();
        MainActivity main = startMain();
        ViewPager tabs = homePager(main);
        // before the reply: the two built-in tabs
        waitFor(() -> tabs.getAdapter().getCount() == 3);
        assertTrue(page(tabs, 0) instanceof HotFragment);
        assertTrue(page(tabs, 1) instanceof VoiceFragment);
        assertTrue(page(tabs, 2) instanceof CommPostsFragment);
        assertEquals("31", page(tabs, 2).getArguments().getString("kind_id"));

        List<ScrollTabsEntity> kept = DbUtils.create(app, "huashuo").findAll(ScrollTabsEntity.class);
        assertEquals(3, kept.size());
        assertEquals("二手", kept.get(2).getTab_name());
        assertEquals("31", kept.get(2).getFlag());
    }

    @Test
    public void aChannelTabListsItsPostsAndATapOpensThePost() throws Exception {
        store.insert("pindaos", Store.row("id", "32", "name", "打折", "app_kind", "huashuo"));
        store.insert("posts", Store.row("post_id", "900", "kind_id", "32", "uid", "1", "subject", "周末打折",
                "content", "八折", "time", 100L));
        store.insert("posts", Store.row("post_id", "901", "kind_id", "99", "uid", "1", "subject", "别的频道",
                "content", "x", "time", 200L));
        device();
        ViewPager tabs = homePager(startMain());
        waitFor(() -> tabs.getAdapter().getCount() == 3);
        tabs.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) page(tabs, 2).getView().findViewById(R.id.posts_collection_lv);
        waitFor(() -> position(list, "900") >= 0);
        assertEquals("only this channel's posts", -1, position(list, "901"));

        list.performItemClick(null, position(list, "900"), 0);
        Intent open = shadowOf(page(tabs, 2).getActivity()).getNextStartedActivity();
        assertEquals(LbbsPostViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("900", open.getStringExtra("post_id"));
    }

    private static int position(ListView list, String postId) {
        if (list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof PostsSimpleInfo && postId.equals(((PostsSimpleInfo) o).getPost_id())) return i;
        }
        return -1;
    }
}
