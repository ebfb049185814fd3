/*
 * Exercises the avatar choice screen, the avatar editor and the settings screen against the
 * AvatarServer that AppTestBase starts, with the app data copied onto /sdcard before each test.
 * Each test builds an activity, clicks its views and then calls idle() so that pending AsyncTask
 * results reach the main thread. It then checks the layouts, the files left on disk and the
 * UserPreferences read back from disk. Rows of avatars and hair are compared by the tags of their
 * child views, and thumbnails by the colour of their middle pixel. Several tests stop the server
 * first so that the failure and offline paths run.
 */
package com.dortetor.chatavatars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import edu.bellalia.ict.sbmobile.SBMobileLib;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics mode gives the decoded thumbnail bitmaps real pixels, which centreColour depends
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarsTest extends AppTestBase {

    @Before
    public void setUpData() throws Exception {
        installData();
        // The base class only sets the server in the saved preferences; this also sets the model's
        // own server, which the screens use for downloads.
        UserModel.getUserModel().setServer(server.getUrl());
    }

    /**
     * setup() takes the activity through create, start and resume. idle() then delivers the
     * results of the list and thumbnail tasks, so the avatar row is filled when this returns.
     */
    static AvatarSelectionActivity startSelection() {
        AvatarSelectionActivity activity = Robolectric.buildActivity(AvatarSelectionActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Joins the tag of each child in order, separated by spaces; tags Rachel and Sofia give
     * "Rachel Sofia". An empty layout gives "", and a child without a tag adds "null".
     */
    static String names(LinearLayout layout) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            names.append(layout.getChildAt(i).getTag()).append(' ');
        }
        return names.toString().trim();
    }

    /**
     * Assumes the view's background is a BitmapDrawable; any other drawable throws
     * ClassCastException. The pixel is read at half the width and half the height, so a 64x64
     * thumbnail is sampled at (32, 32).
     */
    static int centreColour(View button) {
        Bitmap bitmap = ((BitmapDrawable) button.getBackground()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void choosingAnAvatarDownloadsItAndReturns() {
        AvatarSelectionActivity activity = startSelection();
        LinearLayout avatars = (LinearLayout) activity.findViewById(R.id.layoutAvatar);
        // With no saved gender, the female list is shown first.
        assertEquals("Rachel Sofia", names(avatars));
        assertEquals(Color.rgb(0xe5, 0x73, 0x73), centreColour(avatars.getChildAt(0)));
        // Sofia has no thumbnail on the server: the data's unknown.png stands in.
        assertEquals(Color.rgb(0xbd, 0xbd, 0xbd), centreColour(avatars.getChildAt(1)));

        ((RadioButton) activity.findViewById(R.id.radioGenderMale)).performClick();
        // The gender change starts a new list download, and idle() lets its result replace the
        // row.
        idle();
        assertEquals("Brad Omar", names(avatars));
        avatars.getChildAt(0).performClick();
        idle();

        // Choosing an avatar unpacks its zip into the data folder's mesh directory and does not
        // leave the zip behind in /sdcard/acdata.
        assertTrue(new File("/sdcard/avatarchat/mesh/Brad/Brad.dae").exists());
        assertFalse(new File("/sdcard/acdata/mesh/Brad.zip").exists());
        // A new UserPreferences loaded from the data folder shows what was written to disk, not
        // just the in-memory model.
        UserPreferences saved = new UserPreferences(DATA_FOLDER);
        saved.load();
        assertEquals("Brad", saved.getCharacter());
        assertEquals("male", saved.getAvatarPreferences());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAvatarThatCannotBeUnpackedLeavesTheChoiceOpen() throws Exception {
        new File(DATA_FOLDER).mkdirs();
        // A plain file named mesh stops any avatar folder from being made under it, so unpacking
        // fails and the screen must stay open.
        new File(DATA_FOLDER + "/mesh").createNewFile();
        AvatarSelectionActivity activity = startSelection();
        ((LinearLayout) activity.findViewById(R.id.layoutAvatar)).getChildAt(0).performClick();
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void switchingGenderWhileThumbnailsLoadShowsTheLastList() {
        AvatarSelectionActivity activity = startSelection();
        ((RadioButton) activity.findViewById(R.id.radioGenderMale)).performClick();
        ((RadioButton) activity.findViewById(R.id.radioGenderFemale)).performClick();
        // Both gender clicks happen before idle(), so both list results are pending together. The
        // female list, which was requested last, is the one expected on screen.
        idle();
        assertEquals("Rachel Sofia", names((LinearLayout) activity.findViewById(R.id.layoutAvatar)));
    }

    @Test
    public void theEditorWithoutAReplyOrWithoutHairForAGenderStillOpens() throws Exception {
        // With the server stopped, the editor's own request fails. The reply below is then handed
        // in directly, as its task would deliver it.
        server.stop();
        AvatarActivity editor = Robolectric.buildActivity(AvatarActivity.class).setup().get();
        idle();
        // org.json accepts the unquoted names and values. The female hair list is empty, which is
        // the case that must not stop the editor opening.
        editor.processFinish("", "avatars", new JSONObject("{avatars: [], eyes: [], skin: [], hairmale: [H1], hairfemale: []}"));
        ((RadioButton) editor.findViewById(R.id.radioGenderMale)).performClick();
        assertEquals("H1", names((LinearLayout) editor.findViewById(R.id.hairLayout)));
    }

    @Test
    public void theSavedGenderPicksTheListAndAnAvatarOnDiskReturnsAtOnce() {
        // The first field of the saved avatar string is the gender, so the selection screen opens
        // on the male list.
        UserModel.getUserModel().getUserPreferences().setAvatarPreferences("male|Eyes1|Skin1|H1");
        new File("/sdcard/avatarchat/mesh/Omar").mkdirs();
        AvatarSelectionActivity activity = startSelection();
        LinearLayout avatars = (LinearLayout) activity.findViewById(R.id.layoutAvatar);
        assertEquals("Brad Omar", names(avatars));
        assertTrue(((RadioButton) activity.findViewById(R.id.radioGenderMale)).isChecked());

        server.stop();
        // No idle() follows: an avatar whose folder already exists is taken at once without the
        // server, so the screen finishes in the same call.
        avatars.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("Omar", UserModel.getUserModel().getUserPreferences().getCharacter());
    }

    @Test
    public void aFailedListOffersToTryAgain() {
        // With the server down, the list download fails and the retry dialog appears.
        server.stop();
        AvatarSelectionActivity activity = startSelection();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not download avatar choices. Try again?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Comparing with the first dialog proves that the retry showed a new dialog after failing
        // again, rather than leaving the old one up.
        assertTrue(again != dialog && again.isShowing());
        // Declining the retry closes the selection screen.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void creatingAnAvatarFromTheSettingsScreenGivesTheChatScreenItsCharacter() {
        UserModel.getUserModel().getUserPreferences().setAvatarPreferences("female|Eyes2|Skin1|H6");
        // The chat screen is started and then paused and stopped, as it would be when the settings
        // screen opens on top of it.
        ActivityController<ChatActivity> chat = ChatActivityTest.startChatController();
        chat.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settingsAvatarButton).performClick();
        // Robolectric only records the started intent, so the editor is built separately below.
        assertEquals(AvatarActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        AvatarActivity editor = Robolectric.buildActivity(AvatarActivity.class).setup().get();
        idle();
        LinearLayout eyes = (LinearLayout) editor.findViewById(R.id.eyeLayout);
        LinearLayout hair = (LinearLayout) editor.findViewById(R.id.hairLayout);
        // The saved string selects Eyes2 and H6, and the female hair list follows from its first
        // field.
        assertEquals("Eyes1 Eyes2", names(eyes));
        assertTrue(eyes.getChildAt(1).isSelected());
        assertFalse(eyes.getChildAt(0).isSelected());
        assertEquals("H5 H6", names(hair));
        assertTrue(hair.getChildAt(1).isSelected());
        // H6 has no thumbnail in the data: the data's unknown.png stands in.
        assertEquals(Color.rgb(0xbd, 0xbd, 0xbd), centreColour(hair.getChildAt(1)));

        ((RadioButton) editor.findViewById(R.id.radioGenderMale)).performClick();
        // Switching to male swaps the hair row at once, without a download.
        assertEquals("H1 H2", names(hair));
        editor.findViewById(R.id.buttonCreateAvatar).performClick();
        idle();

        String created = UserModel.getUserModel().getUserPreferences().getCharacter();
        // created1 is the name the test server gives the new avatar; the editor saves it as the
        // chosen character.
        assertEquals("created1", created);
        assertTrue(new File("/sdcard/avatarchat/mesh/created1/avatar.properties").exists());
        assertTrue(editor.isFinishing());
        // Only the prefix is checked, because the hair chosen after the gender switch is not
        // pinned down by this test.
        assertTrue(UserModel.getUserModel().getUserPreferences().getAvatarPreferences().startsWith("male|Eyes2|Skin1|H"));

        // Clearing the recorded calls makes the check below see only what the restart did.
        SBMobileLib.clearCalls();
        // Returning to the chat screen must load the newly created character, and the next
        // performance must record it.
        chat.restart().resume();
        idle();
        assertTrue(SBMobileLib.getCalls().contains("executeSB(loadCharacter('created1', '/sdcard/avatarchat/mesh/created1'))"));
        ChatActivityTest.perform(chat.get(), "hello there");
        PerformanceData saved = new PerformanceData(chat.get().getPerformanceData().getLocation());
        saved.load();
        assertEquals("created1", saved.getCharacter());
    }

    @Test
    public void theSettingsScreenSavesTheServerAndLocalMode() {
        chooseRachel();
        ChatActivity chat = ChatActivityTest.startChat();
        chat.findViewById(R.id.settingsButton).performClick();
        // The settings screen is started for a result, so only the recorded intent is checked; the
        // screen itself is built below.
        assertEquals(SettingsActivity.class.getName(), shadowOf(chat).getNextStartedActivityForResult().intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText serverText = (EditText) settings.findViewById(R.id.settingsServer);
        // The settings screen opens showing the server from the preferences the base class saved.
        assertEquals(server.getUrl(), serverText.getText().toString());
        serverText.setText("http://127.0.0.1:8080");
        ((CheckBox) settings.findViewById(R.id.settingsLocalMode)).setChecked(true);
        settings.findViewById(R.id.settingsSaveButton).performClick();

        UserPreferences saved = new UserPreferences(DATA_FOLDER);
        saved.load();
        assertEquals("http://127.0.0.1:8080", saved.getServer());
        assertTrue(saved.getLocalMode());
        // Saving also updates the model's server, not just the file on disk.
        assertEquals("http://127.0.0.1:8080", UserModel.getUserModel().getServer());
        assertTrue(settings.isFinishing());
    }
}
