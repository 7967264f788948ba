/*
 * Robolectric tests for MeFragment hosted in a bare FragmentActivity. showMe builds the host, adds
 * the fragment to the content view and runs the transaction at once so getView is usable;
 * closeHost tears the host down after each test. The host and fragment fields are shared by the
 * helpers and the tests, so showMe must run before text or any view lookup. Tests cover the
 * profile loaded for a signed-in user and its logout, an avatar captured through the camera intent
 * and uploaded, and the bridge setting copied from the apps table into preferences.
 */
package com.eltevio.seldefen.activity;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.fragment.MeFragment;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import selnotia.seldefen.R;
import selnotia.stub.Store;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MeFragmentTest extends AccountTestBase {
    private ActivityController<FragmentActivity> host;
    private MeFragment me;

    private void showMe() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        me = new MeFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, me).commit();
        // Without running pending transactions the commit would stay deferred and me.getView()
        // would still be null.
        host.get().getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Reads a TextView inside the fragment's view as a String; only valid after showMe.
     */
    private String text(int id) {
        return String.valueOf(((TextView) me.getView().findViewById(id)).getText());
    }

    @After
    public void closeHost() {
        // host is null when a test failed before showMe; otherwise the host is driven through
        // pause, stop and destroy.
        if (host != null) host.pause().stop().destroy();
    }

    @Test
    public void theProfileComesFromTheServerAndLogoutRestoresTheTemporaryId() throws Exception {
        Map<String, Object> u = user("13600000021", "frank21", "secret21");
        signIn(u);
        // A stale name and a temporary id are planted: the nick must come from the server, and
        // logout must make 900021 the current id again.
        SharedPrefUtils.getInstance().putUserName("stale");
        SharedPrefUtils.getInstance().putTempUDID("900021");
        showMe();
        waitFor(() -> text(R.id.me_nick).equals("frank21"));
        assertEquals("frank21", text(R.id.me_nick));
        assertEquals("UID:" + u.get("uid"), text(R.id.me_uid));

        me.getView().findViewById(R.id.user_home_logout_btn).performClick();
        // The sure button of the confirmation dialog performs the logout.
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.dialog_sure_ll).performClick();
        waitFor(() -> text(R.id.me_nick).equals(me.getString(R.string.dgc_user_home_unlogin_title)));
        assertNull(SharedPrefUtils.getInstance().getUserName());
        assertEquals("900021", SharedPrefUtils.getInstance().getsUdid());
        assertEquals(me.getString(R.string.dgc_user_home_unlogin_title), text(R.id.me_nick));
    }

    @Test
    public void aNewAvatarIsUploadedAndSavedAsTheUsers() throws Exception {
        Map<String, Object> u = user("13600000022", "gina22", "secret22");
        signIn(u);
        showMe();
        me.getView().findViewById(R.id.touxiang).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button of the choice dialog leads to the camera; the test then reads the
        // output uri the capture intent names.
        choose.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> shadowOf(host.get()).peekNextStartedActivity() != null);
        Intent capture = shadowOf(host.get()).getNextStartedActivity();
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(out.getPath());
        photo.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(photo)) {
            // Creates the file at the path the capture intent named, as the camera would, so the
            // result handler finds bytes to upload.
            f.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9});
        }
        // Delivers the result straight to the fragment with request code 1 and no data intent, so
        // the photo has to come from the output path.
        me.onActivityResult(1, Activity.RESULT_OK, null);
        // Done when img_id has left "0" and equals the id saved in preferences, meaning the upload
        // finished and both sides agree.
        waitFor(() -> !"0".equals(u.get("img_id")) && u.get("img_id").equals(SharedPrefUtils.getInstance().getUserImgId()));
        assertEquals(u.get("img_id"), SharedPrefUtils.getInstance().getUserImgId());
    }

    @Test
    public void theBridgeSettingComesFromTheAppsInfo() throws Exception {
        // Seeds an apps row for the app's kind string with cb set to true; showing the fragment
        // must turn it into the bridge preference "true".
        store.insert("apps", Store.row("app_kind", org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.ibg_kind), "cb", true));
        showMe();
        waitFor(() -> "true".equals(SharedPrefUtils.getInstance().getBridgeInfo()));
        assertEquals("true", SharedPrefUtils.getInstance().getBridgeInfo());
    }
}
