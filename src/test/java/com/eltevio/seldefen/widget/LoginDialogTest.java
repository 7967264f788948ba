/*
 * Checks the log-in prompt dialog shown to logged-out users. Cancel only closes it and starts
 * nothing; OK starts LoginActivity with the flag, page and channel that were set on the dialog,
 * then closes it.
 */
package com.eltevio.seldefen.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.eltevio.seldefen.activity.LoginActivity;
import com.eltevio.seldefen.entity.PindaoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selnotia.seldefen.R;

/** A logged-out user asked to log in first: the login screen learns where to go on to. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    /**
     * Both dialogs use a plain Activity host, so any started activity seen here comes from the
     * dialog.
     */
    @Test
    public void loginCarriesThePageToGoOnToAndCancelOnlyCloses() {
        Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PindaoInfo channel = new PindaoInfo();
        channel.setId("9");

        // Shows the dialog and presses cancel; no activity must have started afterwards.
        LoginDialog cancelled = new LoginDialog(host);
        cancelled.show();
        cancelled.findViewById(R.id.login_dialog_cancel).performClick();
        assertFalse(cancelled.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // setFlag takes the flag, the page and the channel, and each one must reach the login
        // intent under its own extra.
        LoginDialog dialog = new LoginDialog(host);
        dialog.setFlag("post_page", "section_main", channel);
        dialog.show();
        dialog.findViewById(R.id.login_dialog_ok).performClick();
        // Reads the intent OK started; the earlier null check consumed nothing, so this is the
        // first one started.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("post_page", login.getStringExtra("flag"));
        assertEquals("section_main", login.getStringExtra("page"));
        // The channel travels as a Serializable extra, and its id "9" survives the trip.
        assertEquals("9", ((PindaoInfo) login.getSerializableExtra("pindao_info")).getId());
        assertFalse(dialog.isShowing());
    }
}
