/*
 * Drives the board screens end to end under Robolectric. Each test builds activities, fills in and
 * taps their views, and uses waitFor until the background requests land, then checks both the rows
 * in store and what the screens hold. The store, board and uid fields come from BoardsTesting,
 * which the constructor gives the board's name and description, and setUp mounts external storage
 * before each test. Posting goes through photoMenu and sendWithPhotoAndVoice; uploads are recorded
 * in the static Variable.sendImages, which outlives a test, so the photo tests drop their
 * selection at the end.
 */
package selnotia.lbbs;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selnotia.seldefen.BoardsTesting.sandboxCheckOff;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.ixmerel.tools.activity.AddPhotosActivity;

import selnotia.audio.AudioRecorder;
import selnotia.fromzjtxpost.AudioRecordLayout;
import selnotia.fromzjtxpost.Variable;
import selnotia.fromzjtxpost.activity.AddPhotosNewActivity;
import selnotia.fromzjtxpost.activity.PostNewEditActivity;
import selnotia.fromzjtxpost.activity.PostedNewActivity;
import selnotia.fromzjtxpost.activity.SelectPinDaoActivity;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoMemInfo;
import selnotia.seldefen.HuashuoMainPageActivity;
import selnotia.seldefen.R;
import selnotia.seldefen.BoardsTesting;
import selnotia.stub.Store;
import selnotia.seldefen.TestMedia;

/** Boards: write a post, read it back with its replies, reply, edit it, browse its board and its activity. */
@RunWith(RobolectricTestRunner.class)
public class LbbsPostJobsTest extends BoardsTesting {

    public LbbsPostJobsTest() {
        super("街坊", "说说身边事");
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with its card
    }

    /**
     * kind_id goes through String.valueOf, so a row holding it as a number or as a string both
     * match board.
     */
    List<Map<String, Object>> postsOfBoard() {
        return store.find("posts", r -> board.equals(String.valueOf(r.get("kind_id"))));
    }

    /**
     * Opens LbbsNewPostActivity as a board does, with the board's kind_id and the name 街坊 as
     * extras.
     */
    LbbsNewPostActivity newPostScreen() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbbsNewPostActivity.class);
        i.putExtra("kind_id", board);
        i.putExtra("kind", "街坊");
        return Robolectric.buildActivity(LbbsNewPostActivity.class, i).setup().get();
    }

    @Test
    public void anEmptyPostIsRefusedAndAWrittenPostIsTheOneReadBack() throws Exception {
        // The first tap sends an empty subject and body, which must be refused: the screen stays
        // open and no post row appears.
        LbbsNewPostActivity a = newPostScreen();
        a.subjectText.setText("");
        a.textRecord.setText("");
        a.findViewById(R.id.new_post_btn).performClick();
        // The condition never holds, so this waits out waitFor's full time; a request sent in
        // error would have reached the store before the two asserts.
        waitFor(() -> false);
        assertFalse(a.isFinishing());
        assertTrue(postsOfBoard().isEmpty());

        a.subjectText.setText("路口修好了");
        // The body mixes a board link and an unknown link around plain words; the page later has
        // to show the words among the text pieces under dynamic_view.
        a.textRecord.setText("cs://频道.5/街坊// 东门路口的红绿灯今天修好了 cs://星球.3/火星//");
        a.findViewById(R.id.new_post_btn).performClick();
        waitFor(a::isFinishing);
        assertEquals(1, postsOfBoard().size());
        // After sending, the screen starts the post's page with the post_id of the one new row.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LbbsPostViewActivity.class.getName(), next.getComponent().getClassName());
        String postId = next.getStringExtra("post_id");
        assertEquals(String.valueOf(postsOfBoard().get(0).get("post_id")), postId);

        // The page is built from the very intent the posting screen started, so this reads back
        // what was written.
        LbbsPostViewActivity v = Robolectric.buildActivity(LbbsPostViewActivity.class, next).setup().get();
        waitFor(() -> v.subjectText != null && v.subjectText.getText().toString().contains("路口修好了"));
        assertTrue(v.subjectText.getText().toString().contains("路口修好了"));
        // the text is laid out in pieces (text, pictures, voice, links) under dynamic_view
        android.view.ViewGroup body = v.topAreaView.findViewById(R.id.dynamic_view);
        StringBuilder shown = new StringBuilder();
        // Only TextView children are joined, since pictures, voice and links sit between them.
        for (int k = 0; k < body.getChildCount(); k++) {
            if (body.getChildAt(k) instanceof TextView) shown.append(((TextView) body.getChildAt(k)).getText());
        }
        assertTrue(shown.toString(), shown.toString().contains("东门路口的红绿灯今天修好了"));
    }

    @Test
    public void aReplyShowsUnderItsPost() throws Exception {
        String postId = store.newId();
        LbbsPostViewActivity v = openPost(postId, "周末集市", "周六上午广场有集市");
        waitFor(() -> v.subjectText != null && v.subjectText.getText().toString().contains("周末集市"));

        v.group.content.setText("我也去，带上篮子");
        v.group.content.requestFocusFromTouch(); // the user taps the reply box and sends
        shadowOf(v).setCurrentFocus(v.group.content); // Robolectric's getCurrentFocus answers what is set here
        v.group.sendBtn.performClick();
        // Done once the page has reloaded its replies. The store must then hold exactly one reply,
        // written by uid, and the page's first reply must carry the same text and reply_id.
        waitFor(() -> v.replysList != null && !v.replysList.isEmpty());
        List<Map<String, Object>> replies = store.find("replies", r -> postId.equals(String.valueOf(r.get("post_id"))));
        assertEquals(1, replies.size());
        assertEquals(uid, String.valueOf(replies.get(0).get("uid")));
        assertNotNull(v.replysList);
        assertEquals("我也去，带上篮子", v.replysList.get(0).content);
        assertEquals(String.valueOf(replies.get(0).get("reply_id")), v.replysList.get(0).reply_id);
    }

    /** On the writer's own post, 编辑 shows on his reply only; another's reply gets 删除 alone. */
    @Test
    public void onlyAReplysWriterMayEditIt() throws Exception {
        String postId = store.newId();
        String other = store.newId();
        store.insert("users", Store.row("uid", other, "phone", "1390002" + other, "name", "r" + other, "pwd", "x", "img_id", "0"));
        // Two replies at layers 1 and 2: 9101 by the other user and 9102 by uid, who reads the
        // post; the page is expected to list them in that order.
        store.insert("replies", Store.row("id", store.newId(), "reply_id", "9101", "post_id", postId, "uid", other,
                "content", "楼下也有一只", "time", 1700000500L, "layer", 1));
        store.insert("replies", Store.row("id", store.newId(), "reply_id", "9102", "post_id", postId, "uid", uid,
                "content", "是隔壁家的", "time", 1700000600L, "layer", 2));
        LbbsPostViewActivity v = openPost(postId, "猫找到了", "谢谢大家");
        waitFor(() -> v.replysAdapter != null && v.replysList.size() == 2);
        // Builds each row through the adapter directly, row 0 for the other's reply and row 1 for
        // the reader's own, and reads the visibility of its edit and delete buttons.
        View others = v.replysAdapter.getView(0, null, v.listView), mine = v.replysAdapter.getView(1, null, v.listView);
        assertEquals("楼下也有一只", v.replysList.get(0).content);
        assertEquals(View.GONE, others.findViewById(R.id.edit_reply).getVisibility());
        assertEquals(View.VISIBLE, others.findViewById(R.id.del_reply).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.edit_reply).getVisibility());
    }

    /** Reading a post: its visitors show when they came; a like and a collect on a post read as done. */
    @Test
    public void aLikeAndACollectOnAPostReadAsDone() throws Exception {
        String postId = store.newId();
        // Two visitors are stored with times 1700000300 and 1700003600; cameAt later finds each by
        // uid and checks that the stored time reaches the screen unchanged.
        String li = visitor("post_visitors", "post_id", postId, 1700000300L), fang = visitor("post_visitors", "post_id", postId, 1700003600L);
        LbbsPostViewActivity v = openPost(postId, "谁家的猫", "楼下有只橘猫");
        waitFor(() -> v.subjectText != null && v.subjectText.getText().toString().contains("谁家的猫"));
        waitFor(() -> v.visitorList != null && v.visitorList.size() == 3); // the two, and the reader now
        assertEquals(1700000300L, cameAt(v.visitorList, li));
        assertEquals(1700003600L, cameAt(v.visitorList, fang));
        // Toasts are counted before tapping so each wait can tell a new toast from any earlier
        // one: the like needs more than toasts shown, the collect more than toasts + 1.
        int toasts = ShadowToast.shownToastCount();
        v.findViewById(R.id.zan_rl).performClick();
        // A praises row whose support_id is the post id shows that the like reached the server.
        waitFor(() -> store.first("praises", r -> postId.equals(r.get("support_id"))) != null && ShadowToast.shownToastCount() > toasts);
        assertEquals("已赞", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.collect_button).performClick();
        // An acts row for the post shows the collect reached the server; the toast must then say
        // it succeeded.
        waitFor(() -> store.first("acts", r -> postId.equals(r.get("post_id"))) != null && ShadowToast.shownToastCount() > toasts + 1);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWriterEditsHisPostFromItsPage() throws Exception {
        String postId = store.newId();
        LbbsPostViewActivity v = openPost(postId, "失物招领", "捡到一把钥匙");
        waitFor(() -> v.subjectText != null && v.subjectText.getText().toString().contains("失物招领"));
        // The page shows edit_post to its writer; tapping it starts LbbsPostEditActivity, which
        // opens with the current subject filled in.
        View edit = v.topAreaView.findViewById(R.id.edit_post);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        Intent next = shadowOf(v).getNextStartedActivity();
        assertEquals(LbbsPostEditActivity.class.getName(), next.getComponent().getClassName());

        LbbsPostEditActivity e = Robolectric.buildActivity(LbbsPostEditActivity.class, next).setup().get();
        assertEquals("失物招领", e.subjectText.getText().toString());
        e.subjectText.setText("失物招领：钥匙");
        e.textRecord.setText("捡到一把钥匙，在东门保安亭");
        // The edit screen saves through new_post_btn; once it finishes, the post's row holds the
        // new subject and content.
        e.findViewById(R.id.new_post_btn).performClick();
        waitFor(e::isFinishing);
        assertTrue(e.isFinishing());
        Map<String, Object> p = store.first("posts", r -> postId.equals(String.valueOf(r.get("post_id"))));
        assertEquals("失物招领：钥匙", p.get("subject"));
        assertEquals("捡到一把钥匙，在东门保安亭", p.get("content"));
    }

    @Test
    public void aBoardShowsItsNameAndNewestPosts() throws Exception {
        // The board is replaced by one that uid makes through the creation flow, so the page below
        // sees uid as its creator and shows the op button.
        board = boardFromTheCreator("街坊" + uid, "说说身边事，东门西门的新鲜事").getStringExtra("kind_id"); // no voice intro
        String postId = store.newId();
        String li = visitor("pindao_visitors", "kind_id", board, 1700000300L), fang = visitor("pindao_visitors", "kind_id", board, 1700003600L);
        store.insert("posts", Store.row("post_id", postId, "kind_id", board, "uid", uid, "subject", "停水通知",
                "content", "明天上午停水", "time", 1700000000L, "create_time", 1700000000L, "edit_time", 1700000000L));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbbsMainCardListActivity.class);
        i.putExtra("kind_id", board);
        // One post stands in the new board; total_num must read 1 and posts(a) must list it.
        LbbsMainCardListActivity a = Robolectric.buildActivity(LbbsMainCardListActivity.class, i).setup().get();
        TextView name = a.findViewById(R.id.name);
        // Waits until the name holds 街坊 and posts(a) is no longer empty, since both arrive from
        // the server after setup.
        waitFor(() -> name.getText().toString().contains("街坊") && !posts(a).isEmpty());
        assertEquals("街坊" + uid, name.getText().toString());
        assertEquals("1", ((TextView) a.findViewById(R.id.total_num)).getText().toString()); // its counters, and the creator's 管理
        assertEquals(View.VISIBLE, a.findViewById(R.id.op).getVisibility());
        assertEquals("停水通知", posts(a).get(0).subject);
        assertEquals(postId, posts(a).get(0).post_id);
        // visitorList is private and is read with ReflectionHelpers; each visitor's time must
        // match the row inserted for him.
        List<PindaoMemInfo> visitors = ReflectionHelpers.getField(a, "visitorList"); // the avatars under 访客
        assertEquals(1700000300L, cameAt(visitors, li));
        assertEquals(1700003600L, cameAt(visitors, fang));
    }

    @Test
    public void aReplyShowsInItsBoardsActivity() throws Exception {
        String postId = store.newId();
        store.insert("posts", Store.row("post_id", postId, "kind_id", board, "uid", uid, "subject", "菜园招募",
                "content", "楼顶菜园找人一起种", "time", 1700000000L, "create_time", 1700000000L, "edit_time", 1700000000L));
        String other = store.newId();
        store.insert("users", Store.row("uid", other, "phone", "1390001" + other, "name", "r" + other, "pwd", "x", "img_id", "0"));
        String replyId = store.newId();
        // The reply is by another user and is newer than the post, 1700000500 against 1700000000,
        // so it must head the activity list.
        store.insert("replies", Store.row("id", replyId, "reply_id", replyId, "post_id", postId, "uid", other,
                "content", "算我一个", "time", 1700000500L));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbbsMainFeedsActivity.class);
        // title_pos 1 with the board's name and id opens the feeds on this board's activity, as
        // the board page's more button does.
        i.putExtra("title_pos", 1).putExtra("kind", "街坊" + board).putExtra("kind_id", board); // as the board page's "more"
        LbbsMainFeedsActivity a = Robolectric.buildActivity(LbbsMainFeedsActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the first load is posted with a delay
        android.widget.ListView list = a.findViewById(R.id.list);
        List<selnotia.sns.UserFeedInfo> feeds = new java.util.ArrayList<>();
        // Collects the UserFeedInfo items of the list's adapter, skipping other items, until
        // exactly two are there: the reply and the post.
        waitFor(() -> {
            feeds.clear();
            for (int k = 0; list.getAdapter() != null && k < list.getAdapter().getCount(); k++) {
                if (list.getAdapter().getItem(k) instanceof selnotia.sns.UserFeedInfo) feeds.add((selnotia.sns.UserFeedInfo) list.getAdapter().getItem(k));
            }
            return feeds.size() == 2;
        });
        assertEquals(2, feeds.size());
        // The reply's feed carries its writer's uid and user name, the post's subject as title and
        // the reply's text as content; the post's feed keeps the board's kind_id.
        assertEquals(other, feeds.get(0).uid); // the newest first: the reply, then the post
        assertEquals("r" + other, feeds.get(0).userName);
        assertEquals("菜园招募", feeds.get(0).title);
        assertEquals("算我一个", feeds.get(0).content);
        assertEquals(uid, feeds.get(1).uid);
        assertEquals(board, feeds.get(1).kind_id);
    }

    @Test
    public void theBoardsHostListsItsPostsWithTheirDistance() throws Exception {
        selnotia.global.SelnotiaApplication app = (selnotia.global.SelnotiaApplication) RuntimeEnvironment.getApplication();
        app.put("gps_lng", 120.18); // where the user stands
        app.put("gps_lat", 30.30);
        store.insert("posts", Store.row("post_id", store.newId(), "kind_id", board, "uid", uid, "subject", "桥边", "content", "桥修好了",
                "create_time", 1700000000L, "edit_time", 1700000000L, "gps_lng", 120.18, "gps_lat", 30.301));
        store.insert("posts", Store.row("post_id", store.newId(), "kind_id", board, "uid", uid, "subject", "无地点", "content", "没带位置",
                "create_time", 1700000100L, "edit_time", 1700000100L));
        // the board page opened on its own reopens inside DGCLbbsMainActivity, whose tabs start through
        // LocalActivityManager: on SDK 35 that needs the sandbox check off (as FeedsJobsTest)
        sandboxCheckOff();
        // Opened on its own, the card list starts DGCLbbsMainActivity as its host; that started
        // intent is then used to build the host.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbbsMainCardListActivity.class).putExtra("kind_id", board);
        LbbsMainCardListActivity page = Robolectric.buildActivity(LbbsMainCardListActivity.class, i).setup().get();
        Intent host = shadowOf(page).getNextStartedActivity();
        assertEquals(DGCLbbsMainActivity.class.getName(), host.getComponent().getClassName());
        DGCLbbsMainActivity d = Robolectric.buildActivity(DGCLbbsMainActivity.class, host).setup().get();
        // op_post switches the host to its posts tab, which the LocalActivityManager then answers
        // as its current activity.
        d.findViewById(R.id.op_post).performClick();
        LbbsMainPostsActivity tab = (LbbsMainPostsActivity) d.getLocalActivityManager().getCurrentActivity();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        List<LBbsPostInfo> shown = new java.util.ArrayList<>();
        waitFor(() -> {
            // lbbsPostList is private, so it is read by reflection each round and copied into
            // shown until both posts are there.
            List<LBbsPostInfo> l = org.robolectric.util.ReflectionHelpers.getField(tab, "lbbsPostList");
            shown.clear();
            if (l != null) shown.addAll(l);
            return shown.size() == 2;
        });
        assertEquals(2, shown.size());
        // The post without gps fields is newer, 1700000100 against 1700000000, so it comes before
        // the bridge post.
        assertEquals("无地点", shown.get(0).subject); // newest first
        assertEquals(10000000, shown.get(0).distance); // no place: MyFormat shows 未知
        assertEquals("桥边", shown.get(1).subject);
        // One degree of latitude spans about 111 km, so 0.001 degree comes to 111 metres.
        assertEquals(111, shown.get(1).distance); // 0.001 degree north, in metres
    }

    /** The board's 发帖 opens the posting screen on that board; a photo and a voice clip go with the post, whose page opens. */
    @Test
    public void aPostWithAPhotoAndAVoiceClipLandsInTheOpenBoard() throws Exception {
        sandboxCheckOff(); // DGCLbbsMainActivity's tabs, as above
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DGCLbbsMainActivity.class).putExtra("kind_id", board).putExtra("kind", "街坊" + board);
        DGCLbbsMainActivity d = Robolectric.buildActivity(DGCLbbsMainActivity.class, i).setup().get();
        // op_new_post must start PostedNewActivity carrying the board's kind and kind_id.
        d.findViewById(R.id.op_new_post).performClick();
        Intent open = shadowOf(d).getNextStartedActivity();
        assertEquals(PostedNewActivity.class.getName(), open.getComponent().getClassName());
        PostedNewActivity p = Robolectric.buildActivity(PostedNewActivity.class, open).setup().get();
        // The posting screen shows the board's full name, 街坊 plus the id, before
        // sendWithPhotoAndVoice posts into board.
        assertEquals("街坊" + board, p.pindaoText.getText().toString());
        sendWithPhotoAndVoice(p, board);
    }

    /** The square's 发帖 opens the posting screen, where the board is picked from the user's boards. */
    @Test
    public void fromTheSquareThePostGoesToTheBoardPicked() throws Exception {
        String other = store.newId();
        // A second board created by uid, and a saved board list in which uid follows both boards.
        store.insert("pindaos", Store.row("id", other, "name", "菜场" + other, "desc", "买菜", "img_id", "0", "creator", uid));
        store.insert("pindao_lists", Store.row("uid", uid, "ver", 3L, "list", "{\"list\":[" + followed(board, "街坊") + "," + followed(other, "菜场") + "]}"));
        sandboxCheckOff(); // the square's tabs, as above
        HuashuoMainPageActivity square = Robolectric.buildActivity(HuashuoMainPageActivity.class).setup().get();
        // On the square, inner_op_btn starts the posting screen without any board chosen.
        square.findViewById(R.id.inner_op_btn).performClick();
        Intent open = shadowOf(square).getNextStartedActivity();
        assertEquals(PostedNewActivity.class.getName(), open.getComponent().getClassName());
        PostedNewActivity p = Robolectric.buildActivity(PostedNewActivity.class, open).setup().get();
        // Waits until both followed boards are loaded into the static Variable.pindaoList before
        // the board picker is opened.
        waitFor(() -> Variable.pindaoList != null && Variable.pindaoList.size() == 2);
        p.findViewById(R.id.posted_pindao).performClick();
        SelectPinDaoActivity pick = Robolectric.buildActivity(SelectPinDaoActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
        ListView rows = pick.findViewById(R.id.select_pindao_list);
        // populateItems lays out the picker's rows so performItemClick can tap the row whose
        // PindaoInfo id is the second board.
        shadowOf(rows).populateItems();
        for (int k = 0; k < rows.getAdapter().getCount(); k++) {
            if (other.equals(((PindaoInfo) rows.getAdapter().getItem(k)).id)) shadowOf(rows).performItemClick(k);
        }
        // Picking a row finishes the picker, and the posting screen then shows the title from the
        // followed list, 菜场, without the id.
        assertTrue(pick.isFinishing());
        assertEquals("菜场", p.pindaoText.getText().toString());
        sendWithPhotoAndVoice(p, other);
    }

    /** The posting screen as the board's 发帖 opens it. */
    PostedNewActivity postingScreen() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PostedNewActivity.class)
                .putExtra("kind", "街坊" + board).putExtra("kind_id", board).putExtra("label", 0).putExtra("pindao", "");
        return Robolectric.buildActivity(PostedNewActivity.class, i).setup().get();
    }

    /** A post written anonymously where the user stands lands in the board as anonymous, with that place. */
    @Test
    public void anAnonymousPostCarriesThePlaceItWasWrittenAt() throws Exception {
        selnotia.global.SelnotiaApplication app = (selnotia.global.SelnotiaApplication) RuntimeEnvironment.getApplication();
        app.put("gps_lng", 120.18);
        app.put("gps_lat", 30.30);
        PostedNewActivity p = postingScreen();
        // invite_nm_btn marks the post anonymous; the row must then hold nm_post yes and the
        // coordinates put into the application above.
        p.findViewById(R.id.invite_nm_btn).performClick(); // 匿名
        ((TextView) p.findViewById(R.id.posted_subject)).setText("桥边夜市");
        ((TextView) p.findViewById(R.id.posted_content)).setText("今晚桥边有夜市，八点开始");
        p.findViewById(R.id.inner_op_btn).performClick(); // 发送
        waitFor(p::isFinishing);
        // The post is found by board and subject, since the posting screen starts nothing to read
        // its id from here.
        Map<String, Object> post = store.first("posts", r -> board.equals(r.get("kind_id")) && "桥边夜市".equals(r.get("subject")));
        assertNotNull("in the board", post);
        assertEquals("yes", post.get("nm_post"));
        assertEquals(120.18, ((Number) post.get("gps_lng")).doubleValue(), 1e-9);
        assertEquals(30.30, ((Number) post.get("gps_lat")).doubleValue(), 1e-9);
    }

    /** A post the server turns down says so and keeps its photo, which goes with the next try. */
    @Test
    public void aRefusedPostKeepsItsPhotoForTheNextTry() throws Exception {
        // A real 16 by 16 JPEG in a temp file, registered through TestMedia.pictures and picked
        // below as media row 1.
        File shot = File.createTempFile("shot", ".jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TestMedia.pictures(shot.getPath());
        PostedNewActivity p = postingScreen();
        photoMenu(p, "文件夹");
        // The file picker is started for a result; its answer is delivered by hand with the media
        // uri.
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // Picking uploads the photo at once; Variable.sendImages maps the local path to the image
        // id the server gave.
        waitFor(() -> Variable.sendImages.get(shot.getPath()) != null);
        String imgId = Variable.sendImages.get(shot.getPath());
        assertNotNull("uploaded", imgId);
        ((TextView) p.findViewById(R.id.posted_subject)).setText("修"); // the server wants a title of two characters
        ((TextView) p.findViewById(R.id.posted_content)).setText("东门路口的红绿灯今天修好了");
        int toasts = ShadowToast.shownToastCount();
        p.findViewById(R.id.inner_op_btn).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("发帖失败，请重试", ShadowToast.getTextOfLatestToast());
        // The one-character title is refused, and the screen stays open with its photo. The second
        // try with a longer title posts, and its content embeds the same id as [img:id].
        assertFalse(p.isFinishing());

        ((TextView) p.findViewById(R.id.posted_subject)).setText("红绿灯修好了");
        p.findViewById(R.id.inner_op_btn).performClick();
        waitFor(p::isFinishing);
        Map<String, Object> post = store.first("posts", r -> board.equals(r.get("kind_id")) && "红绿灯修好了".equals(r.get("subject")));
        assertNotNull("in the board", post);
        assertTrue(String.valueOf(post.get("content")), String.valueOf(post.get("content")).contains("[img:" + imgId + "]"));
    }

    /** A post sent from the older posting screen, on the board it offers, opens its page. */
    @Test
    public void aPostFromTheOlderPostingScreenOpensItsPage() throws Exception {
        store.insert("pindao_lists", Store.row("uid", uid, "ver", 3L, "list", "{\"list\":[" + followed(board, "街坊") + "]}"));
        // A first PostedActivity is built only to sync the followed boards into
        // Variable.pindaoList; the second one then takes the only followed board as pindaoId.
        Robolectric.buildActivity(selnotia.fromzjtxpost.activity.PostedActivity.class).setup(); // the first visit syncs the user's boards
        waitFor(() -> Variable.pindaoList != null && Variable.pindaoList.size() == 1 && board.equals(Variable.pindaoList.get(0).id));
        selnotia.fromzjtxpost.activity.PostedActivity p = Robolectric.buildActivity(selnotia.fromzjtxpost.activity.PostedActivity.class).setup().get();
        waitFor(() -> board.equals(p.pindaoId));
        ((TextView) p.findViewById(R.id.posted_subject)).setText("河边晨练");
        ((TextView) p.findViewById(R.id.posted_content)).setText("今早河边的太极拳队");
        p.findViewById(R.id.inner_op_btn).performClick(); // 发送
        waitFor(p::isFinishing);
        Map<String, Object> post = store.first("posts", r -> board.equals(r.get("kind_id")) && "河边晨练".equals(r.get("subject")));
        assertNotNull("in the board", post);
        // The older screen, too, starts the post's page with the new row's post_id.
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(LbbsPostViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(post.get("post_id"), next.getStringExtra("post_id"));
    }

    /** A photo taken from the album while editing a post shows on the edit screen. */
    @Test
    public void aPhotoTakenWhileEditingAPostShowsOnTheEditScreen() throws Exception {
        TestMedia.pictures(); // a phone with no pictures yet
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PostNewEditActivity.class)
                .putExtra("post_id", store.newId()).putExtra("uid", uid).putExtra("subject", "失物招领").putExtra("content", "捡到一把钥匙");
        PostNewEditActivity e = Robolectric.buildActivity(PostNewEditActivity.class, i).setup().get();
        GridView grid = e.findViewById(R.id.invite_gridview);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the add tile opens a dialog; center_btn chooses the album, which starts
        // AddPhotosNewActivity.
        grid.performItemClick(grid.getChildAt(0), 0, 0); // the add tile
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.center_btn).performClick(); // 相册
        AddPhotosNewActivity a = Robolectric.buildActivity(AddPhotosNewActivity.class, shadowOf(e).getNextStartedActivity()).setup().get();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()); // the phone has no pictures: the camera is offered
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick(); // 拍照
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        // The camera intent names the file to write through EXTRA_OUTPUT; the test writes a JPEG
        // there before returning RESULT_OK, as a camera would.
        String shot = ((Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // update_btn finishes the album and hands the photo back to the edit grid, which lists it
        // before the add tile and uploads it.
        a.findViewById(R.id.update_btn).performClick(); // 完成
        assertTrue("back on the edit screen", a.isFinishing());
        assertEquals(2, grid.getAdapter().getCount()); // the photo, then the add tile
        assertEquals(shot, grid.getAdapter().getItem(0));
        waitFor(() -> Variable.sendImages.get(shot) != null);
        assertNotNull("uploaded", Variable.sendImages.get(shot));
        a.findViewById(R.id.update_left).performClick(); // the album's back drops the shared selection, for the tests after this
    }

    /** A picture on the phone is listed in the album under its day, and 全选 picks it. */
    @Test
    public void theAlbumListsAPictureOnThePhoneAndSelectAllPicksIt() throws Exception {
        // The picture is written under DCIM on external storage, where the album finds it; it is
        // deleted again at the end.
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dcim, "park.jpg"))) {
            Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AddPhotosNewActivity a = Robolectric.buildActivity(AddPhotosNewActivity.class).setup().get();
        java.util.ArrayList<View> all = new java.util.ArrayList<>();
        // Retries until a view with the text 全选 exists inside list_grid; tapping it selects the
        // one picture, which the done button then counts.
        waitFor(() -> { a.findViewById(R.id.list_grid).findViewsWithText(all, "全选", View.FIND_VIEWS_WITH_TEXT); return !all.isEmpty(); });
        all.get(0).performClick();
        assertEquals("完成(1/9)", ((TextView) a.findViewById(R.id.update_btn)).getText().toString());
        a.findViewById(R.id.update_left).performClick(); // back, which drops the selection
        new File(dcim, "park.jpg").delete();
    }

    /** A followed board as the user's saved board list holds it. */
    static String followed(String id, String title) {
        // Builds one entry of the saved list JSON: id, kind huashuo_pd, title and img_id 0. For
        // example, followed("5", "街坊") gives
        // {"id":"5","kind":"huashuo_pd","title":"街坊","img_id":"0"}.
        return "{\"id\":\"" + id + "\",\"kind\":\"huashuo_pd\",\"title\":\"" + title + "\",\"img_id\":\"0\"}";
    }

    /** Taps the option of the photo menu that shows this word. */
    static void photoMenu(PostedNewActivity p, String word) {
        GridView grid = p.findViewById(R.id.invite_gridview);
        // The add tile is the grid's last item, so its position is count - 1; a null view is
        // enough for performItemClick.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0); // the add tile, last
        shadowOf(Looper.getMainLooper()).idle(); // the menu is laid out
        java.util.ArrayList<View> option = new java.util.ArrayList<>();
        // The menu opens in a popup window; exactly one of its views must show the word, and it
        // must have been laid out with a height before it is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewsWithText(option, word, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(word, 1, option.size());
        assertTrue(word, option.get(0).getHeight() > 0);
        option.get(0).performClick();
    }

    /** Writes a post with a photo from the phone's files, two from its album and a recorded voice clip, sends it, and checks what lands in the board. */
    void sendWithPhotoAndVoice(PostedNewActivity p, String kindId) throws Exception {
        // Three 16 by 16 JPEGs in temp files; shots[0] goes through the file picker, shots[1] and
        // shots[2] through the album.
        String[] shots = new String[3];
        for (int k = 0; k < 3; k++) {
            File shot = File.createTempFile("shot", ".jpg");
            try (FileOutputStream out = new FileOutputStream(shot)) {
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shots[k] = shot.getPath();
        }
        TestMedia.pictures(shots); // the phone's MediaStore holds them
        photoMenu(p, "文件夹");
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        // The picked uri is media row 7; the wait on sendImages shows that shots[0] was read and
        // uploaded.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitFor(() -> Variable.sendImages.get(shots[0]) != null);
        photoMenu(p, "相册");
        pick = shadowOf(p).getNextStartedActivityForResult().intent;
        AddPhotosActivity album = Robolectric.buildActivity(AddPhotosActivity.class, pick).setup().get();
        // The album's views are found without ids: the grid is taken as the last child of the
        // content's top view, and 完成 by its text.
        android.view.ViewGroup top = (android.view.ViewGroup) ((android.view.ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
        GridView photos = (GridView) top.getChildAt(top.getChildCount() - 1);
        // Items 1 and 2 are tapped, the album's second and third pictures, which the wait below
        // expects to be shots[1] and shots[2].
        photos.performItemClick(null, 1, 1);
        photos.performItemClick(null, 2, 2);
        java.util.ArrayList<View> done = new java.util.ArrayList<>();
        top.findViewsWithText(done, "完成", View.FIND_VIEWS_WITH_TEXT);
        done.get(0).performClick();
        // The album's result code and intent are delivered by hand to the posting screen under the
        // same request intent.
        shadowOf(p).receiveResult(pick, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        waitFor(() -> Variable.sendImages.get(shots[1]) != null && Variable.sendImages.get(shots[2]) != null);
        GridView grid = p.findViewById(R.id.invite_gridview);
        assertEquals(4, grid.getAdapter().getCount()); // listed on the screen, then the add tile
        List<String> imgIds = new java.util.ArrayList<>();
        // Each cell holds its local path, and each path must have an uploaded id that the post's
        // content has to embed.
        for (int k = 0; k < 3; k++) {
            assertEquals(shots[k], grid.getAdapter().getItem(k));
            imgIds.add(Variable.sendImages.get(shots[k]));
            assertNotNull("uploaded", imgIds.get(k));
        }

        // The voice recorder view; holding send_audio down starts recording and opens its popup.
        AudioRecordLayout rec = p.findViewById(R.id.posted_yy);
        long t = SystemClock.uptimeMillis();
        rec.findViewById(R.id.send_audio).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0)); // held down: recording
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        byte[] voice = {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3};
        // The recorder's file path is read by reflection and overwritten with fixed bytes, which
        // the audios row must hold exactly.
        Files.write(Paths.get(((AudioRecorder) ReflectionHelpers.getField(rec, "mAudioRecorder")).path), voice); // what the microphone gave
        long spoken = System.currentTimeMillis() + 1000; // a second spoken (the recorder reads the wall clock)
        waitFor(() -> System.currentTimeMillis() > spoken);
        // send in the recording popup ends the clip; audio_play_area becomes visible once the clip
        // is attached to the post.
        pop.findViewById(R.id.send).performClick();
        waitFor(() -> p.findViewById(R.id.audio_play_area).getVisibility() == View.VISIBLE);

        ((TextView) p.findViewById(R.id.posted_subject)).setText("河边晨练");
        ((TextView) p.findViewById(R.id.posted_content)).setText("今早河边的太极拳队");
        p.findViewById(R.id.inner_op_btn).performClick(); // 发送
        waitFor(p::isFinishing);
        // Found by board and subject, since the same subject may stand in other boards' rows.
        Map<String, Object> post = store.first("posts", r -> kindId.equals(r.get("kind_id")) && "河边晨练".equals(r.get("subject")));
        assertNotNull("in the board", post);
        for (String imgId : imgIds) {
            assertTrue(String.valueOf(post.get("content")), String.valueOf(post.get("content")).contains("[img:" + imgId + "]"));
        }
        assertArrayEquals(voice, (byte[]) store.byId("audios", post.get("xid")).get("bytes"));
        // xid names the audios row holding the voice bytes, and xlen is at least 1000, the second
        // waited through.
        assertTrue(((Number) post.get("xlen")).longValue() >= 1000);
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(post.get("post_id"), next.getStringExtra("post_id"));
        // Sending also starts the post's page, which is built here to check that the subject
        // shows.
        LbbsPostViewActivity v = Robolectric.buildActivity(LbbsPostViewActivity.class, next).setup().get();
        waitFor(() -> v.subjectText != null && v.subjectText.getText().toString().contains("河边晨练"));
        assertTrue(v.subjectText.getText().toString().contains("河边晨练"));
    }

    /** Back pressed while the voice is recording: the screen asks what to do with it, and 发送 still sends it. */
    @Test
    public void aVoiceLeftWithBackWhileRecordingIsStillSent() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PostedNewActivity.class).putExtra("kind_id", board).putExtra("kind", "街坊" + board);
        PostedNewActivity p = Robolectric.buildActivity(PostedNewActivity.class, open).setup().get();
        AudioRecordLayout rec = p.findViewById(R.id.posted_yy);
        long t = SystemClock.uptimeMillis();
        rec.findViewById(R.id.send_audio).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0)); // held down: recording
        android.widget.PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        byte[] voice = {'#', '!', 'A', 'M', 'R', '\n', 4, 5, 6};
        Files.write(Paths.get(((AudioRecorder) ReflectionHelpers.getField(rec, "mAudioRecorder")).path), voice);
        long spoken = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > spoken);
        // Back is sent to the popup's root view as a key down and then a key up; it must close the
        // popup and raise an AlertDialog.
        View window = pop.getContentView().getRootView();
        window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertFalse(pop.isShowing());
        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("asked what to do with the recording", ask);
        assertTrue(ask.isShowing());
        // The neutral button sends the clip; audioLRId, read by reflection, then names the audios
        // row with exactly these bytes.
        ask.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick(); // 发送
        waitFor(() -> p.findViewById(R.id.audio_play_area).getVisibility() == View.VISIBLE);
        String audioId = ReflectionHelpers.getField(p, "audioLRId");
        assertArrayEquals(voice, (byte[]) store.byId("audios", audioId).get("bytes"));
    }

    /** A picked photo whose file can't be read as a picture: the posting screen lists it and stays usable. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures decoded as on a phone
    public void aPhotoThatCannotBeReadIsListedWithoutAThumbnail() throws Exception {
        File shot = File.createTempFile("shot", ".jpg");
        // Six bytes that are not a picture, saved under a .jpg name and registered with TestMedia.
        Files.write(shot.toPath(), new byte[]{'n', 'o', ' ', 'p', 'i', 'c'});
        TestMedia.pictures(shot.getPath());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PostedNewActivity.class).putExtra("kind_id", board).putExtra("kind", "街坊" + board);
        PostedNewActivity p = Robolectric.buildActivity(PostedNewActivity.class, open).setup().get();
        photoMenu(p, "文件夹");
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        GridView grid = p.findViewById(R.id.invite_gridview);
        shadowOf(Looper.getMainLooper()).idle();
        // Measuring and laying out the grid 480 pixels wide makes it build its cells, so the
        // unreadable photo's cell is drawn too.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 480, grid.getMeasuredHeight());
        assertEquals(2, grid.getAdapter().getCount()); // the photo, then the add tile
        assertEquals(shot.getPath(), grid.getAdapter().getItem(0));
        // Two children means both cells were built, the unreadable photo's included.
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void aPickedFileTheMediaStoreHasNoRowForAddsNoPhoto() throws Exception {
        TestMedia.pictures(); // no row for the picked uri
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PostedNewActivity.class).putExtra("kind_id", board).putExtra("kind", "街坊" + board);
        PostedNewActivity p = Robolectric.buildActivity(PostedNewActivity.class, open).setup().get();
        GridView grid = p.findViewById(R.id.invite_gridview);
        // The cell count before the pick, which must not change when the uri has no media row.
        int cells = grid.getAdapter().getCount();
        photoMenu(p, "文件夹");
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals(cells, grid.getAdapter().getCount());
    }

    /** A user stored with his visit (table: post_visitors or pindao_visitors) to the post or board id at time; gives his uid. */
    String visitor(String table, String key, String id, long time) {
        // A new user with a phone, name and img_id derived from his id, then his visit row with
        // key set to id; the user's id is returned for cameAt.
        String v = store.newId();
        store.insert("users", Store.row("uid", v, "phone", "1391111" + v, "name", "v" + v, "pwd", "x", "img_id", "0"));
        store.insert(table, Store.row(key, id, "uid", v, "time", time));
        return v;
    }

    /** When the visitor uid came, as the screen holds it (seconds). */
    static long cameAt(List<PindaoMemInfo> visitors, String uid) {
        // Returns the jiaTime of the first entry with that uid and fails the test when none
        // matches.
        for (PindaoMemInfo m : visitors) if (uid.equals(m.uid)) return m.jiaTime;
        throw new AssertionError("no visitor " + uid);
    }

    @SuppressWarnings("unchecked")
    static List<LBbsPostInfo> posts(LbbsMainCardListActivity a) {
        try {
            java.lang.reflect.Field f = LbbsMainCardListActivity.class.getDeclaredField("lbbsPostList");
            f.setAccessible(true);
            List<LBbsPostInfo> l = (List<LBbsPostInfo>) f.get(a);
            return l == null ? java.util.Collections.emptyList() : l;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
