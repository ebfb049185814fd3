/*
 * Drives ChatActivity with Rachel chosen and the model pointed at the test server. It covers
 * start-up and the walkthrough, voice recording, local performances, and editing the words and
 * emotions. SBMobileLib records each engine call as a string; the setup clears them so that the
 * assertions see only calls made after it. Static helpers here start the activity, send touches,
 * type words and press chat, and count calls by prefix; the other chat test classes use them too.
 * The fake audio source is removed after each test.
 */
package com.dortetor.chatavatars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import edu.bellalia.ict.sbmobile.SBMobileLib;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends AppTestBase {

    @Before
    public void chooseCharacter() {
        // Sets the model's server in addition to the saved preference that the base class wrote.
        UserModel.getUserModel().setServer(server.getUrl());
        chooseRachel();
        SBMobileLib.clearCalls();
    }

    @After
    public void clearAudioSource() {
        ShadowAudioRecord.clearSource();
    }

    static ChatActivity startChat() {
        return startChatController().get();
    }

    /**
     * Returns the controller rather than the activity so that tests can pause, stop and restart
     * the screen.
     */
    static ActivityController<ChatActivity> startChatController() {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * One pointer at (10, 10) with both times at 0; only the action matters to the views touched
     * here.
     */
    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    /**
     * Sets the words in the utterance view and presses chat. idle() then delivers the performance
     * task's result.
     */
    static void perform(ChatActivity activity, String words) {
        ((TextView) activity.findViewById(R.id.utterance)).setText(words);
        activity.findViewById(R.id.chatButton).performClick();
        idle();
    }

    /**
     * Counts the recorded calls that start with the prefix; two playBML calls give 2.
     */
    static int count(String call) {
        int count = 0;
        for (String c : SBMobileLib.getCalls()) {
            if (c.startsWith(call)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startLoadsTheCharacterAsksPermissionsAndRunsTheWalkthroughOnce() {
        ChatActivity activity = startChat();
        assertTrue(SBMobileLib.getCalls().contains("executeSB(loadCharacter('Rachel', '/sdcard/avatarchat/mesh/Rachel'))"));
        // The engine update loop is running, not paused, once the screen has started.
        assertFalse(activity.sbupdateRunnable.isPausing);
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.RECORD_AUDIO));

        assertTrue(activity.showcaseView.isShowing());
        View next = activity.showcaseView.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button);
        // Four clicks of the walkthrough's next button take it through to the end.
        for (int step = 0; step < 4; step++) {
            next.performClick();
        }
        // Advances the main looper's clock by one second so that delayed work in the walkthrough
        // can run before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.showcaseView.isShowing());
        UserPreferences saved = new UserPreferences(DATA_FOLDER);
        saved.load();
        // Finishing the walkthrough saves the first-time flag as false, so it is not shown on the
        // next start.
        assertFalse(saved.getIsFirstTime());

        // The help button shows the walkthrough again on demand.
        activity.findViewById(R.id.helpButton).performClick();
        assertTrue(activity.showcaseView.isShowing());
        assertEquals(1, activity.counter);
    }

    @Test
    public void recordingTranscribesTheVoiceAndPerformsIt() throws InterruptedException {
        // A fake microphone that hands out 80000 bytes in total and then returns 0 on every read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int left = 80000;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                int read = Math.min(left, sizeInBytes);
                left -= read;
                return read;
            }
        });
        ChatActivity activity = startChat();
        String firstFolder = activity.getPerformanceData().getLocation();
        View record = activity.findViewById(R.id.recordButton);
        touch(record, MotionEvent.ACTION_DOWN);
        // Pressing the record button creates a recorder straight away.
        assertTrue(activity.recorder != null);
        File pcm = new File(activity.getPerformanceData().getAudioFile());
        // The recorder reads on another thread, so this polls up to 100 times at 50 ms, about five
        // seconds, until all 80000 bytes are in the raw file.
        for (int wait = 0; wait < 100 && pcm.length() < 80000; wait++) {
            Thread.sleep(50);
        }
        touch(record, MotionEvent.ACTION_UP);
        idle();

        PerformanceData pdata = activity.getPerformanceData();
        // The WAV file is the 80000 recorded bytes plus a 44-byte header.
        assertEquals(80000 + 44, new File(pdata.getWavFile()).length());
        // The words come back from the test server's transcription; 80000 bytes over 2.5 seconds
        // is 32000 bytes per second.
        assertEquals("I recorded 2.5 seconds of sound", ((TextView) activity.findViewById(R.id.utterance)).getText().toString());
        // The server's video is played in videoView, and the avatar view is hidden while it plays.
        assertTrue(pdata.getVideoFile().endsWith("/results/" + pdata.getId() + ".mp4"));
        assertEquals(pdata.getVideoFile(), shadowOf(activity.videoView).getVideoURIString());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        assertEquals(View.GONE, activity.vhView.getVisibility());

        // A second recording, with the source now empty, still starts a new performance folder and
        // keeps the chosen character.
        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_UP);
        idle();
        assertNotEquals(firstFolder, activity.getPerformanceData().getLocation());
        assertEquals("Rachel", activity.getPerformanceData().getCharacter());
    }

    @Test
    public void performingInLocalModePlaysTheBmlAndReplaysUnchangedWords() {
        UserModel.getUserModel().getUserPreferences().setLocalMode(true);
        ChatActivity activity = startChat();
        // In local mode the performance is built on the device and played as BML, not fetched as a
        // video.
        perform(activity, "[happy] hello there [sad] bye");

        PerformanceData pdata = activity.getPerformanceData();
        String id = pdata.getId();
        assertTrue(new File(pdata.getXMLFile()).exists());
        assertTrue(SBMobileLib.getCalls().contains("executeSB(playBML('" + pdata.getXMLFile() + "'))"));
        PerformanceData saved = new PerformanceData(pdata.getLocation());
        saved.load();
        assertEquals(id, saved.getId());
        // The tags split the untagged words by position: hello(0) and there(1) are happy over 0:2,
        // and bye(2) is sad over 2:3.
        assertEquals("happy=0:2|sad=2:3", saved.getEmotionalPhrases());
        // In local mode the performance's result is the XML file, not an mp4.
        assertTrue(saved.getVideoFile().endsWith("/results/" + id + ".xml"));

        // The same words keep the same id and replay the existing BML, so playBML has been called
        // twice.
        perform(activity, "[happy] hello there [sad] bye");
        assertEquals(id, activity.getPerformanceData().getId());
        assertEquals(2, count("executeSB(playBML("));

        // New words start a new performance, and the previous id is kept in the old ids.
        perform(activity, "something else");
        assertNotEquals(id, activity.getPerformanceData().getId());
        assertEquals(Arrays.asList(id), activity.getPerformanceData().getOldIds());
    }

    @Test
    public void editingTheWordsWithEmotionsRegeneratesThePerformance() {
        ActivityController<ChatActivity> controller = startChatController();
        ChatActivity activity = controller.get();
        perform(activity, "hello there");
        String id = activity.getPerformanceData().getId();

        // Tapping the words opens KeyboardActivity for a result; the chat screen is then paused
        // and stopped, as it would be behind it.
        activity.findViewById(R.id.utterance).performClick();
        Intent keyboardIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyboardActivity.class.getName(), keyboardIntent.getComponent().getClassName());
        controller.pause().stop();

        // The keyboard is built with the chat screen's intent and shows the current words.
        KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class, keyboardIntent).setup().get();
        UtteranceEmotionTextView editText = (UtteranceEmotionTextView) keyboard.findViewById(R.id.utterance);
        assertEquals("hello there", editText.getText().toString());
        editText.setText("[angry] hello there");
        ((SeekBar) keyboard.findViewById(R.id.intensityBar)).setProgress(8);
        keyboard.onBackPressed();
        assertTrue(keyboard.isFinishing());

        // The result intent is empty; the assertions below show that the edit still reaches the
        // performance data after the chat screen resumes.
        shadowOf(activity).receiveResult(keyboardIntent, Activity.RESULT_OK, new Intent());
        controller.restart().resume();
        idle();
        PerformanceData pdata = activity.getPerformanceData();
        assertEquals("[angry] hello there", pdata.getCombinedUtterance());
        assertEquals(1.0f, pdata.getIntensity(), 0.001f);
        // Changed words give a new performance id, and it is already regenerated by the time
        // idle() returns.
        assertNotEquals(id, pdata.getId());
        assertFalse(pdata.getNeedsUpdate());

        String editedId = pdata.getId();
        // The overall emotion popup replaces the angry tag with happy and regenerates the
        // performance again.
        activity.findViewById(R.id.imageOverallEmotion).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.buttonOverallEmoJoy).performClick();
        idle();
        assertFalse(popup.isShowing());
        assertEquals("[happy] hello there", pdata.getCombinedUtterance());
        assertNotEquals(editedId, pdata.getId());
    }
}
