/*
 * Each test starts a new account server and routes this JVM's HTTPS through it. It then drives the
 * password dialogs with Screens.submit and checks both what AppController stores and what the
 * server recorded through registeredPassword. Registration results arrive later, so the sync flag
 * and the server's record are checked with await. stopService must run after every test, since
 * stopping the server also clears the proxy settings that useAsProxy set.
 */
package com.gardefen.downloadvideo.mydownloader.setting;

import static com.gardefen.downloadvideo.mydownloader.Screens.await;
import static com.gardefen.downloadvideo.mydownloader.Screens.clickLatestDialog;
import static com.gardefen.downloadvideo.mydownloader.Screens.dialogText;
import static com.gardefen.downloadvideo.mydownloader.Screens.latestDialog;
import static com.gardefen.downloadvideo.mydownloader.Screens.submit;
import static com.gardefen.downloadvideo.mydownloader.download.DownloadListTest.finished;
import static com.gardefen.downloadvideo.mydownloader.download.DownloadServiceTest.openManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.AppController;
import com.gardefen.downloadvideo.mydownloader.dialog.DialogCreatePassword;
import com.gardefen.downloadvideo.mydownloader.download.DBConnect;
import com.gardefen.downloadvideo.mydownloader.model.ItemDownload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;

import appservice.AppServiceStandIn;

/**
 * The password dialogs as Settings and the Video Manager open them, against the service stand-in
 * over HTTPS (the JDK's TLS, which Robolectric's Conscrypt provider would break).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PasswordTest {
    static final String EMAIL = "me@example.com";

    AppServiceStandIn api;
    AppController app;

    @Before
    public void startService() throws Exception {
        api = new AppServiceStandIn();
        // Must come after construction and before any dialog sends a request, so that requests
        // reach this server.
        api.useAsProxy();
        app = AppController.getInstance();
    }

    @After
    public void stopService() {
        api.stop();
    }

    @Test
    public void createChecksItsInputThenRegisters() throws Exception {
        // Starting unsynced means the later await passes only once registration has set the flag.
        app.setSynchronizeStatus(false);
        SettingActivity settings = SettingActivityTest.open();
        settings.findViewById(R.id.create_password).performClick();
        int[] fields = {R.id.email_recovery, R.id.password};
        // The password holds a space and an &, which must be URL-encoded to reach the server
        // whole. An invalid email and then an empty password are each rejected with their own
        // message.
        assertEquals("Please input your email", submit(fields, "not an email", "pass word&1"));
        assertEquals("Please input your password", submit(fields, EMAIL, ""));
        submit(fields, EMAIL, "pass word&1");

        assertEquals("pass word&1", app.getPassword());
        assertEquals(EMAIL, app.getEmail());
        // Once a password exists, the create option is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.create_password).getVisibility());
        await(() -> app.getSynchronizeStatus());
        assertEquals("pass word&1", api.registeredPassword(EMAIL));

        // The server is stopped and the password removed, so creating is offered again. The new
        // registration then fails, and the flag must fall back to false.
        api.stop();
        app.removePassword();
        SettingActivityTest.open().findViewById(R.id.create_password).performClick();
        submit(fields, EMAIL, "other");
        await(() -> !app.getSynchronizeStatus());
    }

    @Test
    public void changeChecksTheOldPasswordThenRegistersTheNewOne() throws Exception {
        app.setPassword("old");
        app.setEmail(EMAIL);
        SettingActivityTest.open().findViewById(R.id.change_password).performClick();
        int[] fields = {R.id.password_old, R.id.password_new};
        // A wrong old password is rejected, and the right one stores the new password and
        // registers it.
        assertEquals("Invalid password", submit(fields, "wrong", "new"));
        submit(fields, "old", "new");

        assertEquals("new", app.getPassword());
        await(() -> "new".equals(api.registeredPassword(EMAIL)));
    }

    @Test
    public void forgetRegistersFirstOnlyWhileNotSynchronized() throws Exception {
        app.setPassword("secret");
        app.setEmail(EMAIL);
        app.setSynchronizeStatus(false);
        SettingActivity settings = SettingActivityTest.open();
        // While unsynced, forgetting first registers the local "secret" and then asks for the
        // reset mail.
        Dialog notice = forget(settings, null);
        assertEquals("secret", api.registeredPassword(EMAIL));

        app.setPassword("changed");
        app.setSynchronizeStatus(true);
        // Now synced with a changed local password, nothing is registered, so the server still
        // holds "secret". Passing the first notice makes forget wait for a new one.
        forget(settings, notice);
        assertEquals("secret", api.registeredPassword(EMAIL));
    }

    /** Submits Forget Password and waits for the Notice, other than before, that names the email. */
    static Dialog forget(SettingActivity settings, Dialog before) throws Exception {
        settings.findViewById(R.id.forget_password).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Dialogs are compared by identity. With before null, any AlertDialog with the right
        // message passes; otherwise it must be a different dialog object.
        await(() -> latestDialog() != before && latestDialog() instanceof AlertDialog
                && dialogText(android.R.id.message).equals("Your password was sent to " + EMAIL));
        return latestDialog();
    }

    @Test
    public void resetAllRemovesThePasswordAndPrivateVideosOnly() throws Exception {
        DBConnect db = app.getDBConnect();
        // The public row is made once and must outlive both resets, while each round adds a
        // private row in mode 1.
        ItemDownload shown = finished("public");
        // Round 0 resets from Settings, and round 1 from the Video Manager menu.
        for (int from = 0; from < 2; from++) {
            app.setPassword("1234");
            app.setEmail(EMAIL);
            ItemDownload hidden = finished("private" + from);
            hidden.setMode(1);
            db.updateItemDownload(hidden);

            AppCompatActivity screen;
            if (from == 0) {
                screen = SettingActivityTest.open();
                screen.findViewById(R.id.reset_all).performClick();
            } else {
                screen = openManager();
                shadowOf(screen).clickMenuItem(R.id.action_reset_factory);
            }
            clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
            await(() -> dialogText(android.R.id.message).startsWith("Reset Success"));

            assertNull(app.getPassword());
            assertNull(app.getEmail());
            assertFalse(new File(hidden.getPath()).exists());
            assertTrue(db.getAllItemDownloads(1).isEmpty());
            // Only the public row remains in mode 0, and its file still exists.
            assertEquals(1, db.getAllItemDownloads(0).size());
            assertTrue(new File(shown.getPath()).exists());

            // Dismissing the success notice must open DialogCreatePassword as the screen's first
            // fragment.
            clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
            assertTrue(screen.getSupportFragmentManager().getFragments().get(0) instanceof DialogCreatePassword);
        }
    }
}
