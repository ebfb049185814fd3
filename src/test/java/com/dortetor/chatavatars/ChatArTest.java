/*
 * Tests the chat screen's A/R renderer in local mode with Rachel chosen: turning A/R on and off,
 * placing the avatar by tapping the floor, transform mode, gaze, and plain touches outside A/R. No
 * GL surface runs, so the setup calls the renderer's surface callbacks itself with a 480x640 size.
 * Each test feeds MotionEvents to vhView and then calls onDrawFrame, which makes the renderer
 * issue its engine calls. The numbers are parsed back out of the recorded call strings. Calls are
 * cleared at the end of setup.
 */
package com.dortetor.chatavatars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.dortetor.chatavatars.rendering.ChatRendererAR;

import edu.bellalia.ict.sbmobile.SBMobileLib;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatArTest extends AppTestBase {

    ChatActivity activity;
    /**
     * The same renderer object the activity holds, so changes made through the activity's buttons
     * show up here.
     */
    ChatRendererAR renderer;

    @Before
    public void startChat() {
        chooseRachel();
        UserModel.getUserModel().getUserPreferences().setLocalMode(true);
        activity = ChatActivityTest.startChat();
        renderer = activity.arRenderer;
        // As GLSurfaceView would, once the surface has its size.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 640);
        SBMobileLib.clearCalls();
    }

    /**
     * A press and release 50 ms apart at the same point, which the renderer treats as a tap.
     */
    void tap(float x, float y) {
        activity.vhView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.vhView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    boolean called(String prefix) {
        for (String call : SBMobileLib.getCalls()) {
            if (call.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // The numbers of the last call that starts with the prefix.
    float[] lastArguments(String prefix) {
        // If no call starts with the prefix, found stays null and the split below throws, which
        // fails the test.
        String found = null;
        for (String call : SBMobileLib.getCalls()) {
            if (call.startsWith(prefix)) {
                // Takes the text from the end of the prefix up to the first ')'. For
                // "executeSB(setCharacterPose(0.0, 0.0, -3.33, ...))" with the prefix
                // "executeSB(setCharacterPose(" it keeps "0.0, 0.0, -3.33, ...".
                found = call.substring(prefix.length(), call.indexOf(')'));
            }
        }
        String[] parts = found.split(", ");
        float[] numbers = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Float.parseFloat(parts[i]);
        }
        return numbers;
    }

    /**
     * Builds a two-finger event with pointer ids 0 and 1, both at y 400. The first ACTION_DOWN
     * reports a single pointer and every later action reports both; precision 1 and zero flags,
     * device and source fill the remaining arguments.
     */
    void pinch(int action, long time, float left, float right) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = left;
        coords[1].x = right;
        coords[0].y = coords[1].y = 400;
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        activity.vhView.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Checks only as many values as expected holds, each within 0.01, and names the index of any
     * value that differs.
     */
    static void assertNumbers(float[] expected, float[] actual) {
        for (int i = 0; i < expected.length; i++) {
            assertEquals("argument " + i, expected[i], actual[i], 0.01f);
        }
    }

    @Test
    public void arButtonStartsArAndPortraitStopsIt() {
        // The record size follows the 480-pixel width passed to onSurfaceChanged.
        assertEquals(480, activity.getRecordSize().getWidth());
        activity.findViewById(R.id.arButton).performClick();
        assertTrue(renderer.useARRendering());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.targetView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gazeButton).getVisibility());
        renderer.onDrawFrame(null);
        // In A/R, each frame sets a camera pose whose first numbers are 0.0 and 1.4.
        assertTrue(called("executeSB(setCameraPose(0.0, 1.4"));

        activity.findViewById(R.id.portraitButton).performClick();
        idle();
        assertFalse(renderer.useARRendering());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.targetView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gazeButton).getVisibility());
        // Leaving A/R resets the gaze, and later frames no longer send a camera pose.
        assertTrue(SBMobileLib.getCalls().contains("executeSB(resetGaze())"));
        SBMobileLib.clearCalls();
        renderer.onDrawFrame(null);
        assertFalse(called("executeSB(setCameraPose"));
    }

    @Test
    public void aTapOnTheFloorPlacesTheAvatarThere() {
        activity.findViewById(R.id.arButton).performClick();
        // A tap high in the view, above its centre at y 320, sends a level camera's ray upward,
        // where it meets no floor and places nothing.
        tap(240, 100);
        renderer.onDrawFrame(null);
        assertFalse(called("executeSB(setCharacterPose"));

        tap(240, 600);
        renderer.onDrawFrame(null);
        idle();
        // A tap that places the avatar hides the target marker.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.targetView).getVisibility());
        // Camera 1.4 m up, looking level; the tap's ray meets the floor 3.33 m ahead.
        assertNumbers(new float[] {0, 0, -3.33f, 0, 0, 0, 1, 1}, lastArguments("executeSB(setCharacterPose("));
    }

    @Test
    public void transformModeTurnsMovesScalesAndResetsTheAvatar() {
        activity.findViewById(R.id.arButton).performClick();
        tap(240, 600);
        renderer.onDrawFrame(null);

        // Transform mode shows the rotate bar and hides the record and chat buttons, so gestures
        // act on the avatar.
        activity.findViewById(R.id.transformButton).performClick();
        assertTrue(renderer.getTransformMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rotateBar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recordButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.chatButton).getVisibility());

        ((SeekBar) activity.findViewById(R.id.rotateBar)).setProgress(360);
        assertEquals(180f, renderer.getTransform().rotateDegrees, 0);
        // A drag of 240 pixels, half of the 480-pixel width, moves the avatar 1 along x.
        activity.vhView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        activity.vhView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 340, 300, 0));
        activity.vhView.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 340, 300, 0));
        assertEquals(1f, renderer.getTransform().translateX, 0.01f);
        // Two fingers down; the pinch begins at 200 pixels apart and spreads to 400: twice the size.
        pinch(MotionEvent.ACTION_DOWN, 0, 190, 290);
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 190, 290);
        pinch(MotionEvent.ACTION_MOVE, 20, 140, 340);
        pinch(MotionEvent.ACTION_MOVE, 30, 40, 440);
        pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 40, 440);
        assertEquals(2f, renderer.getTransform().scale, 0.01f);
        SBMobileLib.clearCalls();
        // Half a turn about Y is the quaternion (sin 90 deg * (0, 1, 0), cos 90 deg) = (0, 1, 0,
        // 0).
        renderer.onDrawFrame(null);
        // Moved 1 m right, turned half round about Y (the quaternion's y is 1) and twice the size.
        assertNumbers(new float[] {1, 0, -3.33f, 0, 1, 0, 0, 2}, lastArguments("executeSB(setCharacterPose("));

        // A long press on the transform button asks for confirmation before resetting rotation,
        // position and scale and leaving transform mode.
        activity.findViewById(R.id.transformButton).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(renderer.getTransformMode());
        assertEquals(0f, renderer.getTransform().rotateDegrees, 0);
        assertEquals(0f, renderer.getTransform().translateX, 0);
        assertEquals(1f, renderer.getTransform().scale, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordButton).getVisibility());
    }

    @Test
    public void gazeButtonSwitchesLookingAtTheCamera() {
        activity.findViewById(R.id.arButton).performClick();
        View gaze = activity.findViewById(R.id.gazeButton);
        // Gaze at the camera starts on, so the first click turns it off and shows the red icon.
        gaze.performClick();
        assertFalse(renderer.getGazeMode());
        assertEquals(R.drawable.ic_gaze_48pt_red, shadowOf(((android.widget.ImageView) gaze).getDrawable()).getCreatedFromResId());
        // The gaze change reaches the engine only on the next frame.
        renderer.onDrawFrame(null);
        assertTrue(SBMobileLib.getCalls().contains("executeSB(setGazeAtCamera(False))"));
        gaze.performClick();
        assertTrue(renderer.getGazeMode());
        renderer.onDrawFrame(null);
        assertTrue(SBMobileLib.getCalls().contains("executeSB(setGazeAtCamera(True))"));
    }

    @Test
    public void outsideArTouchesReachTheEngine() {
        // Outside A/R the touch is passed to the engine as it is; the 0 in the recorded call is
        // the value of ACTION_DOWN.
        activity.vhView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0));
        assertTrue(SBMobileLib.getCalls().contains("handleInputEvent(0, 12.0, 34.0)"));
    }
}
