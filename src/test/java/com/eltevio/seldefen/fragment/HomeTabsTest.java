/*
 * Robolectric tests for the Home pager. They seed channel rows and posts into the stub server's
 * store, start MainActivity through the inherited device() and startMain() helpers, and check four
 * things: which fragment fills each tab, the tab list saved to the "huashuo" database, the label
 * strip, and a channel's post list including a retry after a failed load-more. Asynchronous loads
 * are polled with waitFor. The main looper is idled after each page switch so the pager's fragment
 * transaction runs. The helpers tab and position return -1 when nothing matches, so the tests can
 * assert absence as well as presence.
 */
package com.eltevio.seldefen.fragment;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.concurrent.atomic.AtomicBoolean;

import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.seldefen.R;
import selnotia.stub.StartHandlers;
import selnotia.stub.Store;

/** The Home channel tabs, and one category's posts. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest extends StartTestBase {

    @Test
    public void serverChannelsBecomeKeptTabsWithTheirPages() throws Exception {
        // The channel is seeded before the activity starts, so it is already in the store when the
        // home screen asks for its tabs.
        store.insert("pindaos", Store.row("id", "31", "name", "二手", "app_kind", "huashuo"));
        device();
        MainActivity main = startMain();
        ViewPager tabs = homePager(main);
        // at first the two built-in tabs (热点, 打折信息), then the server's
        waitFor(() -> tab(tabs, "31") >= 0);
        assertTrue(page(tabs, 0) instanceof HotFragment);
        assertTrue(page(tabs, 1) instanceof VoiceFragment);
        assertTrue(page(tabs, tab(tabs, "31")) instanceof CommPostsFragment);
        // An id that was never seeded has no page, so tab() falls through to -1.
        assertEquals(-1, tab(tabs, "21975"));

        // The saved tab list has as many rows as the pager has pages, built-in tabs included. So a
        // pager index is also the row index: kept.get(tab(tabs, "31")) must be the "二手" row.
        List<ScrollTabsEntity> kept = DbUtils.create(app, "huashuo").findAll(ScrollTabsEntity.class);
        assertEquals(tabs.getAdapter().getCount(), kept.size());
        assertEquals("二手", kept.get(tab(tabs, "31")).getTab_name());
        // the page shown at each place is the list's (not a page of the built-in tabs)
        tabs.setCurrentItem(1);
        // Idling runs the pending fragment transaction; without it the page at index 1 would not
        // be added yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(tabs, 1).isAdded());
    }

    @Test
    public void aChannelTabListsItsPostsAndATapOpensThePost() throws Exception {
        store.insert("pindaos", Store.row("id", "32", "name", "打折", "app_kind", "huashuo"));
        // as the app's post screen writes it: no "[goods id]" in the subject
        store.insert("posts", Store.row("post_id", "900", "kind_id", "32", "uid", "1", "subject", "周末打折",
                "content", "八折", "time", 100L));
        // Post 901 belongs to kind 99, which has no tab, so finding it in kind 32's list would
        // mean the list is not filtered by channel.
        store.insert("posts", Store.row("post_id", "901", "kind_id", "99", "uid", "1", "subject", "别的频道",
                "content", "x", "time", 200L));
        device();
        ViewPager tabs = homePager(startMain());
        waitFor(() -> tab(tabs, "32") >= 0);
        int at = tab(tabs, "32");
        tabs.setCurrentItem(at);
        shadowOf(Looper.getMainLooper()).idle();
        // The page's view exists only after the looper has been idled following setCurrentItem.
        ListView list = (ListView) page(tabs, at).getView().findViewById(R.id.posts_collection_lv);
        // A null adapter or a list still loading yields -1, so waitFor keeps polling until post
        // 900 arrives.
        waitFor(() -> position(list, "900") >= 0);
        assertEquals("only this channel's posts", -1, position(list, "901"));

        // The click passes a null view and row id 0; only the position matters for picking the
        // post.
        list.performItemClick(null, position(list, "900"), 0);
        // The intent is read from the shadow of the fragment's own activity, because that activity
        // is the one that starts the post screen.
        Intent open = shadowOf(page(tabs, at).getActivity()).getNextStartedActivity();
        assertEquals(LbbsPostViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("900", open.getStringExtra("post_id"));
    }

    @Test
    public void aSkippedChannelShiftsNoLabelAndNoPick() throws Exception {
        // a channel of id 2 gets no page (flags 2, 0 and -1 are skipped)
        store.insert("pindaos", Store.row("id", "2", "name", "公告", "app_kind", "huashuo"));
        store.insert("pindaos", Store.row("id", "34", "name", "二手", "app_kind", "huashuo"));
        store.insert("pindaos", Store.row("id", "36", "name", "租房", "app_kind", "huashuo"));
        device();
        MainActivity main = startMain();
        ViewPager tabs = homePager(main);
        waitFor(() -> tab(tabs, "36") >= 0);
        // The label strip is checked at the same index as the pager, so skipping channel 2 must
        // shift neither the labels nor the pages.
        int at = tab(tabs, "34");
        // The outer main pager's first page is the HomeFragment that owns the label strip and the
        // itemClick handler.
        HomeFragment home = (HomeFragment) ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.main_viewpager)).getAdapter()).getItem(0);
        // The scrolling_tabs view wraps a single container whose children are the tab labels, one
        // per pager index.
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.getView().findViewById(R.id.scrolling_tabs)).getChildAt(0);
        assertEquals("二手", ((TextView) strip.getChildAt(at).findViewById(R.id.tv_tabs)).getText().toString());

        // picking the tab in the drag grid shows its page
        home.itemClick("34");
        // itemClick takes a channel id, not an index, and must move the pager to that channel's
        // computed index.
        assertEquals(at, tabs.getCurrentItem());
    }

    @Test
    public void aLoadMoreThatFailedIsAskedForAgain() throws Exception {
        store.insert("pindaos", Store.row("id", "35", "name", "闲置", "app_kind", "huashuo"));
        // Ids run from 950 to 974 and times from 100 to 124, so 974 is the newest post and 950 the
        // oldest.
        for (int i = 0; i < 25; i++) {
            store.insert("posts", Store.row("post_id", "" + (950 + i), "kind_id", "35", "uid", "1", "subject", "闲置" + i,
                    "content", "x", "time", 100L + i));
        }
        device();
        ViewPager tabs = homePager(startMain());
        waitFor(() -> tab(tabs, "35") >= 0);
        int at = tab(tabs, "35");
        tabs.setCurrentItem(at);
        shadowOf(Looper.getMainLooper()).idle();
        CommPostsFragment posts = (CommPostsFragment) page(tabs, at);
        ListView list = (ListView) posts.getView().findViewById(R.id.posts_collection_lv);
        // Seeing 974 confirms that the first page has loaded. Post 950 is expected only after a
        // successful load-more.
        waitFor(() -> position(list, "974") >= 0);

        // the network fails once, then the user loads more again
        AtomicBoolean asked = new AtomicBoolean();
        // This route replaces the posts handler with one that throws. The asked flag shows that
        // the failing request was really sent.
        server.route("/new_bbs_posts2", req -> {
            asked.set(true);
            throw new IllegalStateException("down");
        });
        posts.onLoadMore();
        waitFor(asked::get);
        // Waiting half a second gives the failed reply time to be handled before the normal
        // handlers are put back.
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        // Registers the stub's standard handlers again, so the next posts request succeeds.
        StartHandlers.register(server);
        // The second load-more must issue a fresh request; if the failure had left the fragment
        // stuck, 950 would never appear and waitFor would time out.
        posts.onLoadMore();
        waitFor(() -> position(list, "950") >= 0);
        assertTrue("the second page is shown", position(list, "950") >= 0);
    }

    /** The index of the channel tab showing kind_id, or -1. */
    private static int tab(ViewPager tabs, String kindId) {
        for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
            // Pages with no arguments are skipped instead of dereferenced, and the first page
            // whose "kind_id" matches wins.
            if (page(tabs, i).getArguments() != null && kindId.equals(page(tabs, i).getArguments().getString("kind_id"))) return i;
        }
        return -1;
    }

    /**
     * Returns the list position of the PostsSimpleInfo with that post id, or -1. The null-adapter
     * check lets waitFor poll before the first load, and items of other types are ignored.
     */
    private static int position(ListView list, String postId) {
        if (list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof PostsSimpleInfo && postId.equals(((PostsSimpleInfo) o).getPost_id())) return i;
        }
        return -1;
    }
}
