/*
 * Tests the welcome screen's start flow: the agreement dialog, the data download and its version
 * check, and the retry dialog shown when the server cannot be reached. start builds the activity
 * through full setup and then idles, and click presses a dialog button and idles too, so each
 * assertion sees the state after the work that step began. Tests rely on server, a field of the
 * base class, pointing at a running avatar server; the failure tests stop it or blank the server
 * preference, and one starts a new server before retrying.
 */
package com.dortetor.chatavatars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import avatarserver.AvatarServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest extends AppTestBase {

    static WelcomeActivity start() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle();
        return activity;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void startsFromTheManifestWithItsLayoutAndTheAgreement() {
        WelcomeActivity activity = start();
        TextView title = (TextView) activity.findViewById(R.id.fullscreen_content);
        // The title is shown in the fullscreen view while the action bar stays hidden.
        assertEquals("Chat Avatars", title.getText().toString());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void acceptingDownloadsTheDataAndOpensTheChatScreen() {
        WelcomeActivity activity = start();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        // Accepting unpacks files and folders under /sdcard/acdata and removes the downloaded zip.
        assertTrue(new File("/sdcard/acdata/init.py").exists());
        assertTrue(new File("/sdcard/acdata/thumbnails/eyes/Eyes1.png").exists());
        assertTrue(new File("/sdcard/acdata/mesh").isDirectory());
        assertFalse(new File("/sdcard/acdata.zip").exists());
        // A data version is stored after the download; only its length, 12, is asserted.
        assertEquals(12, UserModel.getUserModel().getUserPreferences().getDataVersion().length());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnchangedVersionSkipsTheDownloadAndTheAgreementIsRemembered() {
        start();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // With a data file deleted, a second start shows whether it downloads again: the file
        // stays missing, so it does not.
        new File("/sdcard/acdata/init.py").delete();
        // Reset so a dialog left from the first start can't satisfy the null check below.
        ShadowAlertDialog.reset();

        WelcomeActivity second = start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new File("/sdcard/acdata/init.py").exists());
        assertEquals(ChatActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decliningClosesTheApp() {
        WelcomeActivity activity = start();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Declining leaves the data folder uncreated.
        assertFalse(new File("/sdcard/acdata").exists());
    }

    @Test
    public void anUnreachableLocatorShowsTheRetryDialog() {
        // A blank server setting leads to the retry dialog instead of a download.
        UserModel.getUserModel().getUserPreferences().setServer("");
        start();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can't connect to the Internet.", shadowOf(retry).getTitle().toString());

        // The neutral button retries; with the setting still blank a new dialog is shown, not the
        // old one again.
        click(retry, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(retry, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void aFailedVersionCheckOffersToTryAgain() throws Exception {
        // With the server stopped, the version check after accepting fails.
        server.stop();
        WelcomeActivity activity = start();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can't connect to the Internet.", shadowOf(retry).getTitle().toString());

        // The preference is pointed at the restarted server's URL before retrying, and the retry
        // then downloads and finishes the activity.
        server = AvatarServer.start();
        UserModel.getUserModel().getUserPreferences().setServer(server.getUrl());
        click(retry, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(new File("/sdcard/acdata/init.py").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedDownloadIsAskedForAgainAtTheNextStart() {
        // A directory at the zip's path makes the download fail here.
        new File("/sdcard/acdata.zip").mkdirs();
        start();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File("/sdcard/acdata/init.py").exists());
        // Reading the preferences fresh from disk shows the version was saved empty after the
        // failure.
        UserPreferences saved = new UserPreferences(DATA_FOLDER);
        saved.load();
        assertEquals("", saved.getDataVersion());

        // The next start downloads without the agreement being clicked again.
        start();
        assertTrue(new File("/sdcard/acdata/init.py").exists());
    }
}
