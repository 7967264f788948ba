/*
 * Robolectric tests drive the posting screens end to end against the store and server that
 * StartTestBase supplies. They cover writing a post with a voice clip, refusing short fields,
 * opening input panels, editing, commenting on a reply and praising it, listing who liked a post,
 * the details screen, and paging, refreshing and recovering from failures in the nearby-posts
 * list. Each test seeds rows with store.insert and builds an activity from an Intent carrying the
 * extras its real caller sends. It then acts on views, waits, and reads back both the store and
 * the views. writeIn and publish share the setup and sending of the post screen, offline makes one
 * /nearby_posts request fail, and liker searches an adapter for a praiser by name.
 */
package com.eltevio.seldefen.activity;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltevio.seldefen.StartTestBase;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.entity.SupportPosted;
import com.eltevio.seldefen.widget.EditPostWidget;
import com.eltevio.seldefen.widget.PostedWidgetGroup;
import com.ixmerel.tools.widget.CustomTitleLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import selnotia.lbbs.LbbsPostReplyInfo;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.seldefen.R;
import selnotia.stub.Store;

/** Posts: write, edit, comment on a reply and praise it, who liked a post. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest extends StartTestBase {

    /**
     * JUnit runs this before every test, so each activity built below sees the application state
     * set to 1.
     */
    @org.junit.Before
    public void processStarted() {
        com.eltevio.seldefen.MainApplication.setAppState(1);
    }

    /**
     * Converts milliseconds to whole seconds, the unit the create_time and time columns are seeded
     * in; integer division truncates, so 1,234,999 ms gives 1,234 s.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The post screen as the channel page's post button opens it. */
    private PostedNewActivity writeIn(String kindId, String name) {
        // The channel goes into the pindaos table and, with the same id and name, into the
        // PindaoInfo extra, so the store and the screen agree on which channel the post belongs
        // to.
        store.insert("pindaos", Store.row("id", kindId, "name", name, "desc", "", "create_time", now()));
        PindaoInfo info = new PindaoInfo();
        info.setId(kindId);
        info.setTitle(name);
        // The extras copy what the channel page's post button sends: page "section_main" and the
        // pindao_info object.
        Intent open = new Intent(app, PostedNewActivity.class).putExtra("page", "section_main").putExtra("pindao_info", info);
        // setup() takes the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(PostedNewActivity.class, open).setup().get();
    }

    /**
     * The right-hand area of the custom title bar is the publish control; clicking it runs the
     * screen's send path, field checks included.
     */
    private static void publish(PostedNewActivity act) {
        ((CustomTitleLayout) act.findViewById(R.id.custom_title_layout)).getRightExpandLL().performClick();
    }

    @Test
    public void aWrittenPostIsStoredAndOpensInThePostView() throws Exception {
        // user comes from the base class and returns the signed-in user's row; its uid is later
        // compared with the stored post's uid.
        Map<String, Object> me = user("阿明");
        PostedNewActivity act = writeIn("51", "美食");
        ((TextView) act.findViewById(R.id.posted_title)).setText("周末聚餐");
        ((TextView) act.findViewById(R.id.posted_content)).setText("找一家好吃的火锅");
        // a 3 s recording, as the record button leaves it: its file, then the upload
        com.eltevio.seldefen.widget.PostedGroupWidget w = (com.eltevio.seldefen.widget.PostedGroupWidget) act.findViewById(R.id.posted_group_widget);
        // A fresh temporary directory keeps the clip apart from other runs; three bytes are enough
        // content to upload.
        java.io.File clip = new java.io.File(java.nio.file.Files.createTempDirectory("rec").toFile(), "clip.bgamr");
        java.nio.file.Files.write(clip.toPath(), new byte[] {1, 2, 3});
        selnotia.audio.AudioRecorder recorder = new selnotia.audio.AudioRecorder(act);
        recorder.path = clip.getPath();
        // Setting the widget's private recorder and a length of 3 by reflection gives it the state
        // a finished recording leaves, with no microphone involved.
        org.robolectric.util.ReflectionHelpers.setField(w, "mAudioRecorder", recorder);
        org.robolectric.util.ReflectionHelpers.setField(w, "time", 3);
        // sendAudioMsg is private, so it is called by reflection; it uploads the clip, and
        // audio_id is only set once the upload answers.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(w, "sendAudioMsg");
        // Publishing before audio_id is set would leave the voice tag out of the content, so the
        // test waits for the id first.
        waitFor(() -> w.audio_id != null);
        String clipId = w.audio_id;
        publish(act);
        // The screen finishes only after a successful send, so waiting for isFinishing orders the
        // store checks after the post is written.
        waitFor(() -> act.isFinishing());
        Map<String, Object> post = store.first("posts", r -> "周末聚餐".equals(r.get("subject")));
        assertNotNull(post);
        assertEquals("51", post.get("kind_id"));
        assertEquals(me.get("uid"), post.get("uid"));
        assertTrue(String.valueOf(post.get("content")).startsWith("找一家好吃的火锅"));
        // The voice tag is appended after the text and holds the clip id and the length in
        // milliseconds: a time of 3 becomes 3000, giving "[yy:<id>:3000]".
        assertTrue(String.valueOf(post.get("content")).endsWith("[yy:" + clipId + ":3000]"));
        // On success the screen opens the post view for the new post, and the id it passes must
        // match the stored post_id.
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(LbbsPostViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(post.get("post_id"), view.getStringExtra("post_id"));
    }

    @Test
    public void anEmptySubjectOrContentIsRefusedBeforeSending() throws Exception {
        user("阿明");
        PostedNewActivity act = writeIn("52", "旅行");
        ((TextView) act.findViewById(R.id.posted_content)).setText("去海边");
        // The title is still empty here, so the title-length toast is expected; the second publish
        // has a two-character title but empty content, so the content-length toast follows.
        publish(act);
        assertEquals("标题的长度必须大于(含)2", ShadowToast.getTextOfLatestToast());
        ((TextView) act.findViewById(R.id.posted_title)).setText("海边");
        ((TextView) act.findViewById(R.id.posted_content)).setText("");
        publish(act);
        assertEquals("内容长度必须大于(含)2", ShadowToast.getTextOfLatestToast());
        // Sleeping and then idling the main looper lets any late callback from a send land before
        // the test checks that nothing was posted.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(act.isFinishing());
        // Channel 52 is used only by this test, so any post row for it would mean a refused send
        // reached the store.
        assertTrue(store.find("posts", r -> "52".equals(r.get("kind_id"))).isEmpty());
    }

    @Test
    public void aPanelOpensOnAPostOrEditScreenJustOpenedWithNoFocusedView() throws Exception {
        // Both screens are checked straight after setup with no view focused, since the panels
        // must open without a prior focus.
        user("阿明");
        PostedNewActivity act = writeIn("57", "手工");
        android.view.View w = act.findViewById(R.id.posted_group_widget);
        w.findViewById(R.id.emoji_rl).performClick();
        assertEquals(android.view.View.VISIBLE, w.findViewById(R.id.emoji_layout).getVisibility());
        // Post 75 is never seeded; this screen is built only to check that its recorder panel
        // opens.
        EditPostActivity edit = Robolectric.buildActivity(EditPostActivity.class, new Intent(app, EditPostActivity.class)
                .putExtra("post_id", "75").putExtra("subject", "旧标题").putExtra("content", "旧的内容")).setup().get();
        EditPostWidget e = (EditPostWidget) edit.findViewById(R.id.edit_post_widget);
        e.recorderImgBtn.performClick();
        assertEquals(android.view.View.VISIBLE, e.findViewById(R.id.recorder_layout).getVisibility());
    }

    @Test
    public void editingAPostChangesWhatIsReadBack() throws Exception {
        Map<String, Object> me = user("阿明");
        // The row is seeded so the edit has a post to update, and the extras carry the old title
        // and content that the widget fills in.
        store.insert("posts", Store.row("post_id", "74", "kind_id", "53", "uid", me.get("uid"), "subject", "旧标题",
                "content", "旧的内容", "create_time", now()));
        Intent open = new Intent(app, EditPostActivity.class).putExtra("post_id", "74").putExtra("subject", "旧标题")
                .putExtra("content", "旧的内容").putExtra("uid", String.valueOf(me.get("uid")));
        EditPostActivity act = Robolectric.buildActivity(EditPostActivity.class, open).setup().get();
        EditPostWidget w = (EditPostWidget) act.findViewById(R.id.edit_post_widget);
        assertEquals("旧标题", w.title.getText().toString());
        w.title.setText("新标题");
        w.content.setText("新的内容写在这里");
        w.sendBtn.performClick();
        // Finishing marks the end of the send, after which the stored content must hold the new
        // text.
        waitFor(() -> act.isFinishing());
        assertEquals("新的内容写在这里", store.first("posts", r -> "74".equals(r.get("post_id"))).get("content"));
        // read back on the details screen (the edit sent no recording)
        com.eltevio.seldefen.entity.HotInfo hot = new com.eltevio.seldefen.entity.HotInfo();
        hot.setPost_id("74");
        // The details screen is opened as it is from the hot list, with a HotInfo that carries
        // only the post id, so the title shown comes from a fresh load.
        PostsDetailsActivity shown = Robolectric.buildActivity(PostsDetailsActivity.class, new Intent(app, PostsDetailsActivity.class)
                .putExtra("post_from", "hot").putExtra("post_data", hot)).setup().get();
        ListView list = (ListView) shown.findViewById(R.id.x_list_view);
        // The ListView wraps the row adapter with header and footer views; the wrapped adapter
        // counts data rows only, so a count of 1 means just the post row.
        ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor(() -> rows.getCount() == 1);
        assertEquals("新标题", ((TextView) rows.getView(0, null, list).findViewById(R.id.posts_title_tv)).getText().toString());
    }

    @Test
    public void aCommentOnAReplyIsStoredAndAPraiseCounted() throws Exception {
        Map<String, Object> me = user("阿明");
        store.insert("posts", Store.row("post_id", "r1", "kind_id", "54", "uid", "8", "subject", "问个问题",
                "content", "怎么走", "create_time", now()));
        // A layer-1 reply to post r1 by user 8 gives the comment and the praise a target.
        store.insert("replies", Store.row("reply_id", "rr1", "post_id", "r1", "uid", "8", "content", "坐地铁", "time", now(), "layer", 1L));
        LbbsPostReplyInfo reply = new LbbsPostReplyInfo();
        reply.post_id = "r1";
        reply.reply_id = "rr1";
        reply.uid = "8";
        reply.content = "坐地铁";
        // The extra mirrors the seeded reply row, as LbbsReplyAdapter passes it with a position of
        // 0.
        reply.tx_id = "0";
        // as LbbsReplyAdapter opens it
        Intent open = new Intent(app, SubReplyActivity.class).putExtra("lbbs_posted_reply", reply).putExtra("position", 0);
        SubReplyActivity act = Robolectric.buildActivity(SubReplyActivity.class, open).setup().get();
        PostedWidgetGroup w = (PostedWidgetGroup) act.findViewById(R.id.posted_widget_group);
        w.content.setText("几号线？");
        w.sendBtn.performClick();
        // Sub-replies are keyed by the reply they answer, so the comment is found by reply_id rr1.
        waitFor(() -> store.first("sub_replies", r -> "rr1".equals(r.get("reply_id"))) != null);
        assertEquals("几号线？", store.first("sub_replies", r -> "rr1".equals(r.get("reply_id"))).get("content"));

        // Praising the reply moves its count from none to "1" on the screen and adds a praise row
        // pointing at reply rr1 and the signed-in uid.
        act.findViewById(R.id.post_zan_ly).performClick();
        TextView zan = (TextView) act.findViewById(R.id.reply_zan_text);
        waitFor(() -> "1".equals(zan.getText().toString()));
        assertNotNull(store.first("praises", r -> "rr1".equals(r.get("support_id")) && me.get("uid").equals(r.get("uid"))));
    }

    @Test
    public void whoLikedAPostListsThePraisers() throws Exception {
        device();
        store.insert("users", Store.row("uid", "61", "name", "小红", "img_id", "0"));
        store.insert("posts", Store.row("post_id", "s1", "kind_id", "55", "uid", "8", "subject", "好看", "content", "图",
                "create_time", now()));
        // The praise links post s1 to user 61, and the list shows that user's name from the users
        // row.
        store.insert("praises", Store.row("support_id", "s1", "uid", "61", "praise_kind", "1", "time", now()));
        SupportPostedListActivity act = Robolectric.buildActivity(SupportPostedListActivity.class,
                new Intent(app, SupportPostedListActivity.class).putExtra("post_id", "s1")).setup().get();
        ListView list = (ListView) act.findViewById(R.id.support_list);
        // liker returns false while no adapter is attached, so it can be polled from the moment
        // the screen opens.
        waitFor(() -> liker(list.getAdapter(), "小红"));
        assertTrue(liker(list.getAdapter(), "小红"));
    }

    @Test
    public void theOlderDetailsScreenShowsThePostAndItsRepliesAndClosesWithoutAnId() throws Exception {
        device();
        store.insert("users", Store.row("uid", "62", "name", "小李", "img_id", "0"));
        // The post is 7200 s old and the reply 600 s old, so the screen should show them as 2
        // hours ago and 10 minutes ago.
        store.insert("posts", Store.row("post_id", "71", "kind_id", "56", "uid", "62", "subject", "哪里好玩", "content", "求推荐",
                "create_time", now() - 7200));
        store.insert("replies", Store.row("reply_id", "72", "post_id", "71", "uid", "62", "content", "去公园", "time", now() - 600, "layer", 1L));
        com.eltevio.seldefen.entity.HotInfo hot = new com.eltevio.seldefen.entity.HotInfo();
        hot.setPost_id("71");
        hot.setKind_id("56");
        hot.setBbs_kind("闲聊");
        PostsDetailsActivity act = Robolectric.buildActivity(PostsDetailsActivity.class, new Intent(app, PostsDetailsActivity.class)
                .putExtra("post_from", "hot").putExtra("post_data", hot)).setup().get();
        ListView list = (ListView) act.findViewById(R.id.x_list_view);
        ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Row 0 is the post and row 1 is its single reply, so two rows mean both have loaded.
        waitFor(() -> rows.getCount() == 2);
        assertEquals(2, rows.getCount());
        assertEquals("哪里好玩", ((TextView) rows.getView(0, null, list).findViewById(R.id.posts_title_tv)).getText().toString());
        assertEquals("2小时前", ((TextView) rows.getView(0, null, list).findViewById(R.id.posts_time_tv)).getText().toString());
        assertEquals("10分钟前", ((TextView) rows.getView(1, null, list).findViewById(R.id.reply_time)).getText().toString());
        // The kind name shown comes from the bbs_kind set on the HotInfo extra.
        assertEquals("闲聊", ((TextView) act.findViewById(R.id.posts_details_kind_name_tv)).getText().toString());

        // Built with no extras at all, the screen finishes itself at once.
        PostsDetailsActivity none = Robolectric.buildActivity(PostsDetailsActivity.class).setup().get();
        assertTrue(none.isFinishing());
        // This toast uses a custom view, so its text is read from custom_toast_tv instead of
        // through getTextOfLatestToast.
        assertEquals("无法查看话题", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_tv)).getText().toString());
    }

    @Test
    public void nearbyPostsListAChannelsPostsPageByPageAndOpenOne() throws Exception {
        device();
        // eleven: a full page and one more
        for (int i = 0; i < 11; i++) {
            // Ids run from "810" to "8110", and create_time drops one second per step, so post 810
            // is the newest.
            store.insert("posts", Store.row("post_id", "81" + i, "kind_id", "57", "uid", "8", "subject", "楼下开了新店" + i, "content", "新店",
                    "create_time", now() - i));
        }
        // Post 82 belongs to channel 58, so it must never appear in channel 57's list.
        store.insert("posts", Store.row("post_id", "82", "kind_id", "58", "uid", "8", "subject", "别的频道", "content", "无关",
                "create_time", now()));
        NearbyPostedActivity act = Robolectric.buildActivity(NearbyPostedActivity.class, new Intent(app, NearbyPostedActivity.class)
                .putExtra("kind_id", "57").putExtra("gps_lng", "116.4").putExtra("gps_lat", "39.9")).setup().get();
        ListView list = (ListView) act.findViewById(R.id.support_list);
        // The outer adapter count includes header and footer views, so a count above 2 means data
        // has arrived; the wrapped count of 10 is one full page.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(10, rows.getCount());
        // onLoadMore fetches the second page, which holds only the eleventh post; eleven distinct
        // ids show that no row is repeated across pages.
        act.onLoadMore();
        waitFor(() -> rows.getCount() > 10);
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < rows.getCount(); i++) ids.add(((com.eltevio.seldefen.entity.ChannelPosted) rows.getItem(i)).getPost_id());
        assertEquals(11, rows.getCount());
        assertEquals(11, ids.size());

        // performItemClick positions include header views, so the first post row sits at
        // getHeaderViewsCount(); the screen it opens must carry that row's post id.
        int at = list.getHeaderViewsCount();
        list.performItemClick(rows.getView(0, null, list), at, 0);
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(LbbsPostViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(((com.eltevio.seldefen.entity.ChannelPosted) rows.getItem(0)).getPost_id(), open.getStringExtra("post_id"));
    }

    @Test
    public void nearbyPostsPageOnAfterAFullPageAndAfterARefresh() throws Exception {
        device();
        // 21 posts split into pages of 10, 10 and 1.
        for (int i = 0; i < 21; i++) {
            store.insert("posts", Store.row("post_id", "83" + i, "kind_id", "59", "uid", "8", "subject", "附近" + i, "content", "新店",
                    "create_time", now() - i));
        }
        NearbyPostedActivity act = Robolectric.buildActivity(NearbyPostedActivity.class, new Intent(app, NearbyPostedActivity.class)
                .putExtra("kind_id", "59").putExtra("gps_lng", "116.4").putExtra("gps_lat", "39.9")).setup().get();
        ListView list = (ListView) act.findViewById(R.id.support_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The last item of the outer adapter is the footer view, and clicking it loads the next
        // page.
        android.view.View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.performClick();
        // Each footer click adds one page: 10 becomes 20, then 21.
        waitFor(() -> rows.getCount() == 20);
        footer.performClick();
        waitFor(() -> rows.getCount() == 21);
        assertEquals(21, rows.getCount());

        act.onRefresh(); // pulled down: page 1 again, and its footer still loads page 2
        // A refresh replaces the wrapped adapter, so the test waits for a different instance
        // before reading the count.
        waitFor(() -> ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != rows);
        ListAdapter fresh = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(10, fresh.getCount());
        // After the refresh the new footer loads page 2 again, giving 20 rows, so the page counter
        // has gone back to page 1.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        waitFor(() -> fresh.getCount() == 20);
        assertEquals(20, fresh.getCount());
    }

    @Test
    public void nearbyPostsLoadAgainAfterAFailedLoadMoreAndAFailedRefresh() throws Exception {
        device();
        // 20 posts fill exactly two pages.
        for (int i = 0; i < 20; i++) {
            store.insert("posts", Store.row("post_id", "84" + i, "kind_id", "60", "uid", "8", "subject", "附近" + i, "content", "新店",
                    "create_time", now() - i));
        }
        NearbyPostedActivity act = Robolectric.buildActivity(NearbyPostedActivity.class, new Intent(app, NearbyPostedActivity.class)
                .putExtra("kind_id", "60").putExtra("gps_lng", "116.4").putExtra("gps_lat", "39.9")).setup().get();
        ListView list = (ListView) act.findViewById(R.id.support_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        android.view.View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);

        // the network fails on a load-more; once it is back the footer loads the second page
        offline(footer::performClick);
        // If the failed load had moved the counter on, this click would ask for page 3 and find
        // nothing; 20 distinct ids show that page 2 was loaded.
        footer.performClick();
        waitFor(() -> rows.getCount() == 20);
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < rows.getCount(); i++) ids.add(((com.eltevio.seldefen.entity.ChannelPosted) rows.getItem(i)).getPost_id());
        assertEquals(20, ids.size());

        // a refresh fails too; the footer then loads the first page again
        offline(act::onRefresh);
        // The footer view captured earlier is clicked again; after the failed refresh it loads
        // page 1 into a new adapter of 10 rows, headed by the same newest post.
        footer.performClick();
        waitFor(() -> ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != rows);
        ListAdapter fresh = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(10, fresh.getCount());
        assertEquals(((com.eltevio.seldefen.entity.ChannelPosted) rows.getItem(0)).getPost_id(),
                ((com.eltevio.seldefen.entity.ChannelPosted) fresh.getItem(0)).getPost_id());
    }

    @Test
    public void nearbyPostsPulledDownWhileAPageLoadsShowTheFirstPageOnly() throws Exception {
        device();
        for (int i = 0; i < 20; i++) {
            store.insert("posts", Store.row("post_id", "85" + i, "kind_id", "61", "uid", "8", "subject", "附近" + i, "content", "新店",
                    "create_time", now() - i));
        }
        NearbyPostedActivity act = Robolectric.buildActivity(NearbyPostedActivity.class, new Intent(app, NearbyPostedActivity.class)
                .putExtra("kind_id", "61").putExtra("gps_lng", "116.4").putExtra("gps_lat", "39.9")).setup().get();
        ListView list = (ListView) act.findViewById(R.id.support_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The footer click starts loading page 2, and the refresh is sent before that request
        // answers.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        act.onRefresh(); // pulled down while the second page is on its way
        waitFor(() -> ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != rows);
        // The extra 500 ms give a late page-2 response time to land; the list must still hold only
        // page 1's 10 rows.
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        ListAdapter fresh = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(10, fresh.getCount());
        assertEquals(((com.eltevio.seldefen.entity.ChannelPosted) rows.getItem(0)).getPost_id(),
                ((com.eltevio.seldefen.entity.ChannelPosted) fresh.getItem(0)).getPost_id());
    }

    /** Runs ask while /nearby_posts fails, lets the failure land, then brings the server back. */
    private void offline(Runnable ask) throws InterruptedException {
        // The flag shows that the failing request reached the server, so the wait below cannot end
        // before ask has made its call.
        java.util.concurrent.atomic.AtomicBoolean asked = new java.util.concurrent.atomic.AtomicBoolean();
        // While this route is in place, every /nearby_posts request throws, so the screen receives
        // an error answer.
        server.route("/nearby_posts", req -> {
            asked.set(true);
            throw new IllegalStateException("down");
        });
        ask.run();
        waitFor(asked::get);
        // Waiting 500 ms after the request lets the failure reach the screen before normal
        // handlers return.
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        // Registering the board handlers again puts back the normal /nearby_posts route for the
        // rest of the test.
        selnotia.stub.BoardHandlers.register(server);
    }

    /**
     * Scans every item for a SupportPosted whose name matches; a null adapter gives false, and
     * items of other types are skipped.
     */
    private static boolean liker(ListAdapter a, String name) {
        if (a == null) return false;
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof SupportPosted && name.equals(((SupportPosted) o).getName())) return true;
        }
        return false;
    }
}
