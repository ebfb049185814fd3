/*
 * Runs one pass of the player's life cycle, as a render loop would drive it, against a 5000 ms
 * clip registered with Robolectric's media player. It prints the state numbers after start and
 * after destroy.
 */
package com.jalvolix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvolix.videoplayer.VideoPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Example: play a video into a GL texture, as a render loop would. Robolectric's media player
 * stands in for the device's, given a 5 second clip.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerExample {

    /**
     * Runs the test through JUnit so the example can also be started from the command line; the
     * exit code is 0 only if the test passed.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(VideoPlayerExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/clip.mp4"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        VideoPlayer player = new VideoPlayer(RuntimeEnvironment.getApplication());
        player.openVideo("/sdcard/clip.mp4");
        // Lets the asynchronous prepare finish before start().
        shadowOf(Looper.getMainLooper()).idle();
        player.setTexture(1);
        player.start();
        // One frame step of the render loop.
        player.update();
        System.out.println("state after start: " + player.getState() + " (STATE_PLAYING is " + VideoPlayer.STATE_PLAYING + ")");
        player.pause();
        player.destroy();
        System.out.println("state after destroy: " + player.getState() + " (STATE_DESTROYED is " + VideoPlayer.STATE_DESTROYED + ")");
    }
}
