/*
 * Tests the chat screen's background choices in local mode with Rachel chosen: a picked colour, a
 * picked image cropped through the cropper activity, restoring the original with a long press, and
 * the refusal while A/R is on. SBMobileLib records each engine call as a string. The setup clears
 * these calls after start-up, so index 0 is the first call made by the test itself. Native
 * graphics mode gives the decoded bitmaps their real sizes.
 */
package com.dortetor.chatavatars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import edu.bellalia.ict.sbmobile.SBMobileLib;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundsTest extends AppTestBase {

    ChatActivity activity;

    @Before
    public void startChat() {
        chooseRachel();
        UserModel.getUserModel().getUserPreferences().setLocalMode(true);
        activity = ChatActivityTest.startChat();
        SBMobileLib.clearCalls();
    }

    /**
     * Opens the picture button's list and clicks the item at the given position; in these tests 0
     * is an image and 1 is a colour. It returns whichever dialog is latest after idle(), which is
     * the one that choice opened.
     */
    AlertDialog chooseBackground(int item) {
        activity.findViewById(R.id.pictureButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aPickedColourBecomesTheBackgroundAndTheDefault() {
        AlertDialog picker = chooseBackground(1);
        ViewGroup swatches = (ViewGroup) shadowOf(picker).getView();
        // The colour picker dialog's view holds one child per swatch, and there are 18 of them.
        assertEquals(18, swatches.getChildCount());
        swatches.getChildAt(2).performClick();
        idle();

        // The background is first cleared to none, and then the colour is set through a scene
        // attribute.
        assertEquals("setBackground(none, none, 0)", SBMobileLib.getCalls().get(0));
        // 0.1254 is the start of the red component 0x20 of #2062AF divided by 255, that is 32 /
        // 255 = 0.12549.
        assertTrue(SBMobileLib.getCalls().get(1).startsWith("executeSB(scene.setVec3Attribute('GUI.BackgroundColor', 0.1254"));
        // The colour is saved with the performance and also becomes the user's default for later
        // performances.
        PerformanceData saved = new PerformanceData(activity.getPerformanceData().getLocation());
        saved.load();
        assertEquals("#2062AF", saved.getBackgroundColor());
        UserPreferences preferences = new UserPreferences(DATA_FOLDER);
        preferences.load();
        assertEquals("#2062AF", preferences.getDefaultBackgroundColor());
    }

    @Test
    public void aPickedImageIsCroppedToTheViewAndBecomesTheBackground() throws Exception {
        // A wide 400x100 image, so cropping to a view that is taller than it is wide must cut its
        // sides.
        Bitmap image = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        File imageFile = new File("/sdcard/acdata/picked.png");
        imageFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chooseBackground(0);
        // The chat screen asks for a crop with the cropper's request code; Robolectric records the
        // request without launching it.
        ShadowActivity.IntentForResult cropRequest = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, cropRequest.requestCode);

        // Building the cropper with the chat screen's own intent gives it the options the chat
        // screen set.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The cropper's own image pick is answered with the file written above, as a gallery would
        // answer it.
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile)));
        assertTrue(cropper.isFinishing());
        Intent result = shadowOf(cropper).getResultIntent();

        // Passes the cropper's result back to the chat screen as if the cropper had returned.
        shadowOf(activity).receiveResult(cropRequest.intent, shadowOf(cropper).getResultCode(), result);
        String cropped = result.getData().getPath();
        // The last engine call sets the cropped file as the background.
        assertEquals("setBackground(" + cropped + ", background, 0)", SBMobileLib.getCalls().get(SBMobileLib.getCalls().size() - 1));
        Bitmap background = BitmapFactory.decodeFile(cropped);
        // The centre of the 400x100 image, at the avatar view's aspect ratio.
        int width = activity.vhView.getWidth();
        int height = activity.vhView.getHeight();
        assertTrue(width > 0 && height > width);
        assertEquals(100, background.getHeight());
        // The full height of 100 is kept and the width follows the view's aspect ratio with
        // integer division; a 480x640 view would give 100 * 480 / 640 = 75.
        assertEquals(100 * width / height, background.getWidth());
    }

    @Test
    public void aLongPressRestoresTheOriginalBackgroundAndArRefusesBackgrounds() {
        // A long press asks for confirmation before restoring the original background.
        activity.findViewById(R.id.pictureButton).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("setBackground(none, none, 0)", SBMobileLib.getCalls().get(0));

        // Once A/R is on, the picture button shows a message instead of the list.
        activity.findViewById(R.id.arButton).performClick();
        activity.findViewById(R.id.pictureButton).performClick();
        assertEquals("You are using A/R - you can only set the backgrounds in portrait mode.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
