/*
 * Robolectric tests for the account screens: registering, recovering a password, editing the name
 * and password, and the account centre. Each test fills a screen's fields with
 * PeopleTestBase.type, clicks its button, then checks the toast, whether the screen finished, and
 * the users rows in the shared store. A changed password is proven by calling signIn twice, once
 * with the old password and once with the new one. Screens that need a signed-in user run only
 * after a successful signIn, and screens that load from the server are checked only after waitFor
 * sees the loaded values.
 */
package selnotia.basic;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import selnotia.seldefen.R;

/** Selnotia's account screens: sign in, register, recover; edit profile and password; the account centre. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends PeopleTestBase {

    @Test
    public void registerRefusesUnequalPasswordsThenSignsIn() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // text is typed into them.
        UserRegistActivity r = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
        type(r, R.id.phone, "13900011101");
        type(r, R.id.name, "xiaoming");
        type(r, R.id.pwd1, "mypass12");
        type(r, R.id.pwd2, "mypass21");
        r.findViewById(R.id.regist_btn).performClick();
        assertEquals("两次密码输入不一致！", ShadowToast.getTextOfLatestToast());
        // The refused attempt must leave no users row for this phone; the lookup matches on the
        // phone column only.
        assertEquals(null, store.first("users", u -> "13900011101".equals(u.get("phone"))));

        // Only the second password is retyped; phone, name and first password keep the text typed
        // on this same activity.
        type(r, R.id.pwd2, "mypass12");
        r.findViewById(R.id.regist_btn).performClick();
        // A successful registration closes the screen after the server replies, so the test waits
        // for isFinishing rather than reading it at once.
        waitFor(r::isFinishing);
        assertTrue(r.isFinishing());
        assertEquals("xiaoming", store.first("users", u -> "13900011101".equals(u.get("phone"))).get("name"));
        // The mismatched value from the first attempt must not sign in, which shows the
        // registration stored pwd1's value.
        assertFalse(signIn("13900011101", "mypass21"));
        assertTrue(signIn("13900011101", "mypass12"));
    }

    @Test
    public void recoveredPasswordSignsIn() throws Exception {
        newUser("13900002222", "hanmei", "oldpass1");
        UserFindPwdActivity f = Robolectric.buildActivity(UserFindPwdActivity.class).setup().get();
        type(f, R.id.phone, "13900002222");
        type(f, R.id.pwd, "newpass2");
        f.findViewById(R.id.mod_btn).performClick();
        waitFor(f::isFinishing);
        // The latest toast is the assertion message, so a failed recovery reports what the screen
        // said.
        assertTrue(ShadowToast.getTextOfLatestToast(), f.isFinishing());
        assertFalse(signIn("13900002222", "oldpass1"));
        assertTrue(signIn("13900002222", "newpass2"));
    }

    @Test
    public void editNameThenPasswordWrongOldRefused() throws Exception {
        String uid = newUser("13900003333", "lucy", "oldpass1");
        assertTrue(signIn("13900003333", "oldpass1"));
        UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("lucy", text(a, R.id.name));
        type(a, R.id.name, "lucy2");
        a.findViewById(R.id.mod_info_btn).performClick();
        // Saving the name goes through the server, so the wait polls the store row until the new
        // name appears.
        waitFor(() -> "lucy2".equals(user(uid).get("name")));
        assertEquals("lucy2", user(uid).get("name"));

        // A fresh activity is built for the password part, so it starts without the name edit made
        // on the first screen.
        UserInfoActivity b = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        type(b, R.id.old_pwd, "wrongpw1");
        type(b, R.id.new_pwd1, "newpass9");
        type(b, R.id.new_pwd2, "newpass9");
        b.findViewById(R.id.mod_pwd_btn).performClick();
        // ret_info stays empty until the server answers, so non-empty text marks the reply.
        waitFor(() -> text(b, R.id.ret_info).length() > 0);
        assertContains("修改密码失败", text(b, R.id.ret_info));

        // Only the old password is corrected; both new-password fields still hold the value typed
        // above.
        type(b, R.id.old_pwd, "oldpass1");
        b.findViewById(R.id.mod_pwd_btn).performClick();
        waitFor(() -> "修改密码成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(signIn("13900003333", "newpass9"));
    }

    @Test
    public void accountCentreShowsTheSignedInUser() throws Exception {
        String uid = newUser("13900004444", "lily", "oldpass1");
        assertTrue(signIn("13900004444", "oldpass1"));
        UserHomeActivity h = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        // Both name and phone are waited for because the centre fills them after its own load.
        waitFor(() -> "lily".equals(text(h, R.id.name)) && text(h, R.id.phone).contains("13900004444"));
        assertEquals("lily", text(h, R.id.name));
        assertContains("13900004444", text(h, R.id.phone));
        assertContains(uid, text(h, R.id.uid));
    }

    /** The title bar leaves the screen to the form: the phone field lies on it, under the title. */
    @Test
    public void titleLeavesTheLoginFormOnScreen() {
        UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        View title = a.findViewById(R.id.title_area), phone = a.findViewById(R.id.phone);
        int[] at = new int[2];
        phone.getLocationInWindow(at);
        // The phone field passes only if it has height, its top is at or below the title's bottom,
        // and its bottom fits inside the decor view. For example, a title ending at 120 and a
        // phone field at 130 that is 80 high pass in a 1920-high window.
        assertTrue(title.getHeight() + " high title, phone at " + at[1], phone.getHeight() > 0 && at[1] >= title.getBottom()
                && at[1] + phone.getHeight() <= a.getWindow().getDecorView().getHeight());
    }

    /**
     * Looks up the users row by uid, for reading the profile as saved after an edit.
     */
    private Map<String, Object> user(String uid) {
        return store.first("users", r -> uid.equals(r.get("uid")));
    }
}
