/*
 * Drives the chat screen's video button through one start-and-stop cycle and follows the result
 * into the share screen. The first click must start recording at the size given to the renderer's
 * onSurfaceChanged and put the controls into their recording state; the second click stops
 * recording, restores the controls and starts ShareActivity for a result. ShareActivity is then
 * built from that intent and must start a chooser around a send intent carrying the MP4 as a
 * content URI, then finish.
 */
package com.dortetor.chatavatars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends AppTestBase {

    @Test
    public void theVideoButtonRecordsTheAvatarViewAndOffersTheVideoToShare() {
        // The recorded file is expected under /sdcard/acdata, so that folder is made first.
        new File("/sdcard/acdata").mkdirs();
        chooseRachel();
        ChatActivity activity = ChatActivityTest.startChat();
        // The GL argument is null; only the 480 by 640 size matters, and the recorder must report
        // it as its video width and height.
        activity.arRenderer.onSurfaceChanged(null, 480, 640);
        ImageView videoButton = (ImageView) activity.findViewById(R.id.videoRecordButton);

        videoButton.performClick();
        assertTrue(activity.sbupdateRunnable.doingARRecording());
        assertEquals(480, activity.sbupdateRunnable.glRecorder.getVideoWidth());
        assertEquals(640, activity.sbupdateRunnable.glRecorder.getVideoHeight());
        assertEquals(R.drawable.stop_50px, shadowOf(videoButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recordButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scrollerMenu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutRecordingProgress).getVisibility());
        assertEquals("Recording video", ((TextView) activity.findViewById(R.id.recordingProgressText)).getText().toString());

        // Kept in a local so the recorder can still be checked and called after recording stops.
        GLRecorder recorder = activity.sbupdateRunnable.glRecorder;
        videoButton.performClick();
        idle();
        assertFalse(activity.sbupdateRunnable.doingARRecording());
        assertFalse(recorder.isRecording());
        // Swapping buffers and stopping once more after the stop must complete without throwing.
        recorder.swapBuffers(0);
        recorder.stop();
        assertEquals(R.drawable.record_50px, shadowOf(videoButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollerMenu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutRecordingProgress).getVisibility());
        // The share screen is started for a result, so it is read from the started-for-result
        // queue.
        Intent shareIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShareActivity.class.getName(), shareIntent.getComponent().getClassName());

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent).setup().get();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri video = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI joins the file-provider authority, the "root" path name and the file's absolute
        // path.
        assertEquals("content://com.dortetor.chatavatars.fileprovider/root/sdcard/acdata/fboVideoRecord.mp4", video.toString());
        assertTrue(share.isFinishing());
    }
}
