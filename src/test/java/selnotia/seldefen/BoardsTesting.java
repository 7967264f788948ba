package selnotia.seldefen;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import selnotia.basic.UserLoginActivity;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.pindao.PindaoHuashuoCreatorActivity;
import selnotia.stub.Store;
import selnotia.stub.StubServer;
import selnotia.widget.ImageUploadLayout;

/**
 * What the boards' tests share: a new user signed in, tab hosts that start; as a base, the stand-in
 * server with a user signed in and a board of the user's named name + its id.
 */
public abstract class BoardsTesting {
    protected Store store;
    protected String uid;
    protected String board;
    private final String name;
    private final String desc;

    protected BoardsTesting(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    @Before
    public void signInWithABoard() throws Exception {
        store = StubServer.start().store;
        uid = signIn(store);
        board = store.newId();
        store.insert("pindaos", Store.row("id", board, "name", name + board, "desc", desc, "img_id", "0", "creator", uid));
    }

    /** A new user stored with a password and signed in through selnotia's login screen; gives the uid. */
    public static String signIn(Store store) throws InterruptedException {
        MainApplication.mContext = RuntimeEnvironment.getApplication();
        SharedPrefUtils.init(RuntimeEnvironment.getApplication());
        String uid = store.newId();
        String phone = "1380000" + uid;
        store.insert("users", Store.row("uid", uid, "phone", phone, "name", "n" + uid, "pwd", "secret88", "img_id", "0"));
        UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.phone)).setText(phone);
        ((TextView) a.findViewById(R.id.pwd)).setText("secret88");
        a.findViewById(R.id.login_btn).performClick();
        waitFor(a::isFinishing);
        assertTrue("login", a.isFinishing());
        return uid;
    }

    /** A board made in the app's creator by the signed-in user, with its icon and no voice intro; gives the board page it opens. */
    public static Intent boardFromTheCreator(String name, String desc) throws InterruptedException {
        PindaoHuashuoCreatorActivity a = Robolectric.buildActivity(PindaoHuashuoCreatorActivity.class).setup().get();
        ReflectionHelpers.<View>getField(a, "logoImg").performClick(); // the icon dialog; the picture the album hands it is uploaded
        ReflectionHelpers.<ImageUploadLayout>getField(a, "imgUploadLayout").upload(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        waitFor(() -> !"0".equals(ReflectionHelpers.getField(a, "img_id")));
        ((TextView) a.findViewById(R.id.name)).setText(name);
        ((TextView) a.findViewById(R.id.desc)).setText(desc);
        a.findViewById(R.id.create).performClick();
        waitFor(a::isFinishing);
        assertTrue("created", a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    /** A post of uid's on the board stored, then opened on its page. */
    protected LbbsPostViewActivity openPost(String postId, String subject, String content) {
        store.insert("posts", Store.row("post_id", postId, "kind_id", board, "uid", uid, "subject", subject,
                "content", content, "time", 1700000000L, "create_time", 1700000000L, "edit_time", 1700000000L));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbbsPostViewActivity.class).putExtra("post_id", postId);
        return Robolectric.buildActivity(LbbsPostViewActivity.class, i).setup().get();
    }

    /**
     * ActivityGroup/TabHost children start through ActivityThread.startActivityNow, whose SDK 35 sandbox
     * check needs a system context the test runtime lacks: turns that check's flag off; gives the flags before.
     */
    public static FeatureFlags sandboxCheckOff() {
        FeatureFlags flags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
        FakeFeatureFlagsImpl fake = new FakeFeatureFlagsImpl(flags);
        fake.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", fake);
        return flags;
    }
}
