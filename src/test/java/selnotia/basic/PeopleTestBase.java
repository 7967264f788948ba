/*
 * Base class for the account, local and shop tests, giving each test a freshly started StubServer
 * store and small helpers for driving screens. startServer runs before every test and also sets
 * the app context and initialises SharedPrefUtils, which the activities use. newUser writes a
 * users row directly, while signIn goes through the real login screen, so later screens see a
 * signed-in user. The static helpers read and write TextViews by id, and assertContains reports
 * both strings when it fails.
 */
package selnotia.basic;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import selnotia.seldefen.R;
import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** The people part's tests: the stand-in server, users in its store, signing in through UserLoginActivity. */
public abstract class PeopleTestBase {
    /**
     * The store of the server started for the current test; subclasses insert rows into it and
     * read it back.
     */
    protected Store store;

    @Before
    public void startServer() throws Exception {
        // Runs before each test, so every test gets the store of the server started for it.
        store = StubServer.start().store;
        // The app's static context and shared preferences are set before any activity is built,
        // since the screens read them.
        MainApplication.mContext = RuntimeEnvironment.getApplication();
        SharedPrefUtils.init(RuntimeEnvironment.getApplication());
    }

    /** A registered user (as regist_auto_url stores one); returns its uid. */
    protected String newUser(String phone, String name, String pwd) {
        // The uid comes from the store's id generator; the row has the columns the account screens
        // read, with img_id "0" and an empty desc.
        String uid = store.newId();
        store.insert("users", Store.row("uid", uid, "phone", phone, "name", name, "pwd", pwd, "img_id", "0", "desc", ""));
        return uid;
    }

    /** Signs in on the login screen; true when it closed on success. */
    protected boolean signIn(String phone, String pwd) throws InterruptedException {
        UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.phone)).setText(phone);
        ((TextView) a.findViewById(R.id.pwd)).setText(pwd);
        a.findViewById(R.id.login_btn).performClick();
        // false means the login screen was still open after the wait, for example after a wrong
        // password.
        waitFor(a::isFinishing);
        return a.isFinishing();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    protected static void assertContains(String what, String in) {
        // The failure message shows both strings, so a mismatch shows the whole text that was
        // checked.
        assertTrue("\"" + in + "\" lacks \"" + what + "\"", in.contains(what));
    }
}
