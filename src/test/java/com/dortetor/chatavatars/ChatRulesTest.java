/*
 * Checks chat-screen rules under Robolectric: the status-polling task, parsing of bracketed
 * emotion tags in an utterance, saving and loading of performance data, dropping emotion tags into
 * the utterance field, and icon spans over tags. Every test starts from the chat activity opened
 * by the setup method, so tests that read performance data see the data that activity holds. The
 * status test runs a local HTTP server for each status, so the task's network path runs without
 * outside services, and calls idle() between starting the task and reading its result.
 */
package com.dortetor.chatavatars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest extends AppTestBase {

    /**
     * Chat activity opened fresh before each test; it serves as the context for the views and
     * tasks built here and holds the performance data read back.
     */
    ChatActivity activity;

    @Before
    public void startChat() {
        chooseRachel();
        activity = ChatActivityTest.startChat();
    }

    // A status server that always answers the same status.
    static HttpServer statusServer(String status) throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default;
        // binding to loopback keeps the server on this machine.
        HttpServer statusServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        statusServer.createContext("/", exchange -> {
            // The body is a one-field JSON object, e.g. status "lost" gives {"chatstatus":
            // "lost"}.
            byte[] body = ("{\"chatstatus\": \"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
            // The length is the byte count and must be sent before the body; closing the stream in
            // the try ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        statusServer.start();
        return statusServer;
    }

    @Test
    public void checkStatusEndsWithoutAUrlOnUnknownErrorOddStatusAndUnreachableServer() throws Exception {
        // For each of these statuses the task must end with a null result and count exactly one
        // check.
        for (String status : new String[] {"unknown", "error", "lost"}) {
            HttpServer statusServer = statusServer(status);
            // The port is read back from the server because it was chosen when the server bound.
            CheckStatusTask task = new CheckStatusTask(activity, "http://127.0.0.1:" + statusServer.getAddress().getPort());
            task.execute("1");
            idle();
            assertNull(status, task.get());
            assertEquals(1, activity.getPerformanceData().getNumChecks());
            // Reset so the next round again expects a count of exactly 1.
            activity.getPerformanceData().setNumChecks(0);
            statusServer.stop(0);
        }
        // Port 1 on loopback has nothing listening, so the connection fails; the task must still
        // return null and set no video URI.
        CheckStatusTask unreachable = new CheckStatusTask(activity, "http://127.0.0.1:1");
        unreachable.execute("1");
        idle();
        assertNull(unreachable.get());
        assertNull(shadowOf(activity.videoView).getVideoURIString());
    }

    @Test
    public void utteranceParsingFindsTheEmotionPhrases() {
        PerformanceData pdata = new PerformanceData(DATA_FOLDER + "/9");
        // The double space is ignored and words are counted from zero with the end excluded: happy
        // covers words 0 and 1 ("hello there") and sad covers word 2 ("bye").
        pdata.setCombinedUtterance("[happy]  hello there [sad] bye");
        assertEquals("hello there bye", pdata.getTranscription());
        assertEquals("happy=0:2|sad=2:3", pdata.getEmotionalPhrases());
        // A tag with no word after it still gives a range, here word 0, the only word.
        pdata.setCombinedUtterance("hi [sad]");
        assertEquals("sad=0:1", pdata.getEmotionalPhrases());
        // Text without tags gives an empty string, not null.
        pdata.setCombinedUtterance("no tags");
        assertEquals("", pdata.getEmotionalPhrases());
    }

    @Test
    public void performanceDataSurvivesSaveAndLoad() {
        PerformanceData pdata = new PerformanceData(DATA_FOLDER + "/9");
        pdata.setCombinedUtterance("[angry] go away");
        pdata.setId("42");
        pdata.addOldId("40");
        pdata.addOldId("41");
        pdata.setIntensity(0.5f);
        pdata.setBackgroundImage("/sdcard/bg.png");
        pdata.setBackgroundImageRotation(90);
        pdata.setAudioTransfer(true);
        assertTrue(pdata.save());

        // Same folder as the saved instance, so this one reads what was just written.
        PerformanceData loaded = new PerformanceData(DATA_FOLDER + "/9");
        assertTrue(loaded.load());
        assertEquals("[angry] go away", loaded.getCombinedUtterance());
        // The phrases come back matching the saved utterance: the two words after [angry] give
        // 0:2.
        assertEquals("angry=0:2", loaded.getEmotionalPhrases());
        assertEquals("42", loaded.getId());
        assertEquals(java.util.Arrays.asList("40", "41"), loaded.getOldIds());
        assertEquals(0.5f, loaded.getIntensity(), 0);
        assertEquals("/sdcard/bg.png", loaded.getBackgroundImage());
        assertEquals(90, loaded.getBackgroundImageRotation());
        assertTrue(loaded.getAudioTransfer());
        // A folder where nothing was saved makes load return false.
        assertFalse(new PerformanceData(DATA_FOLDER + "/10").load());
    }

    /**
     * Builds a drop event whose clip text is the tag wrapped in spaces, at horizontal position x
     * and vertical 0, passes it straight to the view's drag handler and returns whether the view
     * accepted it.
     */
    static boolean drop(UtteranceEmotionTextView view, String emotion, float x) {
        ClipData clip = ClipData.newPlainText("emotion", " [" + emotion + "] ");
        DragEvent event = DragEvent.obtain(DragEvent.ACTION_DROP, x, 0, 0, 0, 0, null,
                new ClipDescription("emotion", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}), clip, null, null, false);
        return view.onDragEvent(event);
    }

    @Test
    public void droppedEmotionsGoBeforeTheWordReplaceAnEmotionOrClearThemAll() {
        UtteranceEmotionTextView view = new UtteranceEmotionTextView(activity);
        view.setText("hello world");
        // A drop at x 0 goes before the first word and keeps the spaces around the tag, hence the
        // leading space.
        assertTrue(drop(view, "happy", 0));
        assertEquals(" [happy] hello world", view.getText().toString());
        // The drop also flags the chat's performance data as needing an update.
        assertTrue(activity.getPerformanceData().getNeedsUpdate());

        // With a tag already at the start, the new tag replaces it instead of being added, and the
        // text gains a trailing space.
        view.setText("[happy] hello world");
        drop(view, "sad", 0);
        assertEquals(" [sad] hello world ", view.getText().toString());

        // Dropping "nothing" removes every tag, leaving the words with single spaces and a
        // trailing space.
        view.setText("[happy] hello [sad] world");
        drop(view, "nothing", 0);
        assertEquals("hello world ", view.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEmotionDroppedLateInTheFirstWordGoesAfterItAndOneInAnEmptyFieldIsKept() {
        UtteranceEmotionTextView view = new UtteranceEmotionTextView(activity);
        // Sized, measured and laid out at 2000 by 200 so getLayout() has a layout to compute the
        // drop point from.
        view.setLayoutParams(new ViewGroup.LayoutParams(2000, 200));
        view.setText("hello big world");
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 2000, 200);
        // One pixel right of the boundary after "hel" (offset 3), past the middle of "hello", plus
        // the left padding that view coordinates include; the tag then lands after "hello".
        drop(view, "happy", view.getTotalPaddingLeft() + view.getLayout().getPrimaryHorizontal(3) + 1);
        assertEquals("hello  [happy] big world ", view.getText().toString());

        // An empty field takes the tag as dropped, spaces included.
        view.setText("");
        drop(view, "sad", 0);
        assertEquals(" [sad] ", view.getText().toString());
    }

    @Test
    public void emotifyPutsAnIconOverEachKnownTag() {
        // Only "[happy]" gets an icon: "[Sad]" differs in case and "[sad" has no closing bracket.
        SpannableString text = new SpannableString("[happy] hi [Sad] [sad");
        assertTrue(KeyboardActivity.emotifySpannable(text, false));
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(7, text.getSpanEnd(spans[0]));
        // In this call the icon is drawn 32 pixels wide.
        assertEquals(32, spans[0].getDrawable().getBounds().width());
        // The return value says whether any icon was added: false for text without tags and for
        // empty text.
        assertFalse(KeyboardActivity.emotifySpannable(new SpannableString("plain"), true));
        assertFalse(KeyboardActivity.emotifySpannable(new SpannableString(""), false));
    }
}
