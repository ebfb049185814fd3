/*
 * Robolectric tests for two parts of the library: WearableDeviceController.create choosing a
 * controller from the device model set through ShadowBuild, and VideoPlayer's life cycle driven by
 * ShadowMediaPlayer. Each video test registers a clip with the shadow before opening it, and idles
 * the main looper so that preparation can finish. The last test also collects every shadow player
 * as it is created, so it can check the state each player is left in.
 */
package com.jalvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import com.jalvolix.ar.wearable.BT200Controller;
import com.jalvolix.ar.wearable.BT300Controller;
import com.jalvolix.ar.wearable.NullWearableController;
import com.jalvolix.ar.wearable.VuzixM300Controller;
import com.jalvolix.ar.wearable.WearableDeviceController;
import com.jalvolix.videoplayer.VideoPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

    @Test
    public void theControllerIsPickedByModelAndKeepsTheRequestedMode() {
        Context context = RuntimeEnvironment.getApplication();
        // ShadowBuild changes the Build.MODEL that create reads, so each setModel below leads to a
        // different controller.
        ShadowBuild.setModel("EMBT2");
        WearableDeviceController bt200 = WearableDeviceController.create(context);
        assertTrue(bt200 instanceof BT200Controller);
        assertEquals(0, bt200.setMode(1, false));
        assertEquals(1, bt200.getMode());
        // A refused mode is still the reported mode: getMode answers 7 even after setMode gave -1.
        assertEquals(-1, bt200.setMode(7, false));
        assertEquals(7, bt200.getMode());

        ShadowBuild.setModel("EMBT3C");
        assertTrue(WearableDeviceController.create(context) instanceof BT300Controller);
        ShadowBuild.setModel("M300");
        assertTrue(WearableDeviceController.create(context) instanceof VuzixM300Controller);
        // A model the factory does not know gives NullWearableController, which accepts mode 7
        // with 0 and reports it.
        ShadowBuild.setModel("Pixel");
        WearableDeviceController none = WearableDeviceController.create(context);
        assertTrue(none instanceof NullWearableController);
        assertEquals(0, none.setMode(7, true));
        assertEquals(7, none.getMode());
    }

    @Test
    public void theVideoPlayerOpensPlaysPausesAndDestroysAVideo() throws IOException {
        String path = "/sdcard/clip.mp4";
        // Registering the path lets setDataSource succeed; the MediaInfo describes a 5000 ms clip
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        VideoPlayer player = new VideoPlayer(RuntimeEnvironment.getApplication());
        assertTrue(player.openVideo(path));
        // While a video is already open, a second open of it is refused.
        assertFalse(player.openVideo(path));
        // Preparation finishes through the main looper, so the state reaches READY only after the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoPlayer.STATE_READY, player.getState());

        player.setTexture(5);
        player.start();
        assertEquals(VideoPlayer.STATE_PLAYING, player.getState());
        player.update();
        assertFalse(player.isTextureDrawable());
        player.pause();
        assertEquals(VideoPlayer.STATE_PAUSE, player.getState());
        player.destroy();
        assertEquals(VideoPlayer.STATE_DESTROYED, player.getState());
        // addException makes setDataSource throw for this path, so open fails and leaves the
        // player in STATE_ERROR; the next line shows the player can still open a good clip
        // afterwards.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.mp4"), new IOException("no such file"));
        assertFalse(player.openVideo("/sdcard/missing.mp4"));
        assertEquals(VideoPlayer.STATE_ERROR, player.getState());
        assertTrue(player.openVideo(path));
    }

    @Test
    public void theVideoPlayerStartsOncePreparedAndIsReleasedWhilePreparingOrAfterAnError() {
        List<ShadowMediaPlayer> created = new ArrayList<>();
        // With EMULATE, each shadow reacts to calls made in the wrong state as a real MediaPlayer
        // would; the list keeps the shadows in creation order for the checks below.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            created.add(shadow);
        });
        String path = "/sdcard/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        VideoPlayer player = new VideoPlayer(RuntimeEnvironment.getApplication());
        assertTrue(player.openVideo(path));
        // start() comes before preparation has finished; once the looper idles, the shadow is
        // STARTED and the state is PLAYING.
        player.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, created.get(0).getState());
        assertEquals(VideoPlayer.STATE_PLAYING, player.getState());

        created.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(ShadowMediaPlayer.State.ERROR, created.get(0).getState());
        player.destroy();
        assertTrue(player.openVideo(path));
        // Destroying right after open, while the second player is still preparing, must release
        // it, so its shadow ends in END.
        player.destroy();
        assertEquals(ShadowMediaPlayer.State.END, created.get(1).getState());
        assertTrue(player.openVideo(path));
    }
}
