package selnotia.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.widget.TextView;

import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.seldefen.HuashuoShequnMainActivity;

/** Portal links (传送门) in post text and feeds open their screens through the CS* processors. */
@RunWith(RobolectricTestRunner.class)
public class PortalLinkTest {
    Activity activity;
    TextView view;

    @Before
    public void setUp() {
        // A plain Activity is enough as the host; its shadow later records the intent that a
        // clicked span starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPrefUtils.init(activity.getApplicationContext());
        GlobalEmojiParser.initParser(activity);
        view = new TextView(activity);
    }

    /** A post's text: each link becomes its words, a clickable span of its kind; unknown kinds too. */
    @Test
    public void linksInTextBecomeClickableWordsThatOpenTheirScreen() {
        // The third link, kind 星球 with id 3, matches no known processor, yet it still renders as
        // its bracketed kind and name, [星球]火星, and still gets a span, of type CSUnkown.
        String post = "快看 " + CSParser.parsePortalInfo(CSSheQun.getPortalInfo("7", "邻里"))
                + " 还有 " + CSParser.parsePortalInfo(CSPost.getPortalInfo("12", "好/帖"))
                + " 和 cs://星球.3/火星//";
        CharSequence shown = GlobalEmojiParser.csManager.replace(view, post);
        String text = shown.toString();
        assertEquals("快看 [社群]邻里 还有 [话说]好/帖 和 [星球]火星", text);
        // The three asserts below rely on the spans coming back in the order of their links:
        // board, post, unknown.
        CSProcessor[] spans = ((Spanned) shown).getSpans(0, shown.length(), CSProcessor.class);
        assertEquals(3, spans.length);
        assertTrue(spans[0] instanceof CSSheQun);
        assertTrue(spans[1] instanceof CSPost);
        assertTrue(spans[2] instanceof CSUnkown);
        assertEquals(text.indexOf("[话说]"), ((Spanned) shown).getSpanStart(spans[1]));

        // The span is clicked on a view that holds the rendered text, as a tap on the post would
        // be; the intent carries the id and name given to getPortalInfo as app_kind and name.
        view.setText(shown);
        spans[0].onClick(view);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HuashuoShequnMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("app_kind"));
        assertEquals("邻里", started.getStringExtra("name"));
    }

    /** A feed's cs field: the first known link gives the screen, as the feed lists start it. */
    @Test
    public void firstLinkOfAFeedGivesItsScreenAndUnknownGivesNone() {
        // The unknown link comes first yet is passed over: getFirstCSProcessor answers the post
        // link after it, whose intent names post_id 12 and subject 好帖.
        CSProcessor p = GlobalEmojiParser.csManager.getFirstCSProcessor(view,
                "cs://星球.3/火星// " + CSParser.parsePortalInfo(CSPost.getPortalInfo("12", "好帖")));
        assertNotNull(p);
        Intent i = p.getIntent();
        assertEquals(LbbsPostViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("12", i.getStringExtra("post_id"));
        assertEquals("好帖", i.getStringExtra("subject"));

        Intent board = GlobalEmojiParser.csManager.getFirstCSProcessor(view, "cs://频道.5/街坊//").getIntent();
        assertEquals(LbbsMainCardListActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("5", board.getStringExtra("kind_id"));

        // Null, not a CSUnkown, comes back when the only link is of an unknown kind or the text
        // has no link, so a caller has to check for null before getIntent.
        assertNull(GlobalEmojiParser.csManager.getFirstCSProcessor(view, "cs://星球.3/火星//"));
        assertNull(GlobalEmojiParser.csManager.getFirstCSProcessor(view, "没有传送门"));
    }
}
