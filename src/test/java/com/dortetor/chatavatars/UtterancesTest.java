/*
 * Tests the list of saved performances: the manager screen that shows, reorders and deletes them,
 * the quick-play row on the chat screen, and the static list builder behind both. Before each test
 * three performances are saved in folders 1, 2 and 3 with utterance "words N", id "7N" and a video
 * URL on a local port, an order file lists 3 then 1, and an empty folder 5 is made. The expected
 * lists put listed folders first in file order, then unlisted ones, then behavior names unless
 * they are excluded; folder 5, with nothing saved in it, is absent from each one.
 */
package com.dortetor.chatavatars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import edu.bellalia.ict.sbmobile.SBMobileLib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtterancesTest extends AppTestBase {

    @Before
    public void savePerformances() throws IOException {
        for (String name : new String[] {"1", "2", "3"}) {
            PerformanceData pdata = new PerformanceData(DATA_FOLDER + "/" + name);
            pdata.setCombinedUtterance("words " + name);
            pdata.setId("7" + name);
            // The replay test checks that this URL becomes the video URI; nothing is served on it.
            pdata.setVideoFile("http://127.0.0.1:9/results/7" + name + ".mp4");
            pdata.save();
        }
        // Folder 2 is left out of the order file, so it must follow 3 and 1.
        write(DATA_FOLDER + "/utterances.txt", "3\n1\n");
        // An empty folder, to show that a folder without saved data stays out of the lists.
        new File(DATA_FOLDER + "/5").mkdirs();
        chooseRachel();
    }

    /**
     * Overwrites the whole file with the text, in the platform's default charset.
     */
    static void write(String file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    /**
     * Turns holders into "folder:utterance" strings so a whole list can be compared as one string.
     */
    static List<String> folders(List<UtteranceHolder> list) {
        List<String> names = new ArrayList<String>();
        for (UtteranceHolder holder : list) {
            names.add(holder._folderName + ":" + holder._utterance);
        }
        return names;
    }

    @Test
    public void theManagerListsReordersAndDeletesSavedPerformances() throws IOException {
        ChatActivity chat = ChatActivityTest.startChat();
        chat.findViewById(R.id.manageButton).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The manager is opened for a result with the chat's data folder as its "folder" extra.
        assertEquals(DATA_FOLDER, intent.getStringExtra("folder"));

        UtteranceManagerActivity manager = Robolectric.buildActivity(UtteranceManagerActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) manager.findViewById(R.id.utteranceList);
        // Measure and layout bind the rows, which findViewHolderForAdapterPosition needs to return
        // holders.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 0 is folder 3, first in the order file.
        assertEquals("words 3", ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString());

        UtteranceManagerActivity.TouchCallback callback =
                new UtteranceManagerActivity.TouchCallback((ItemTouchHelperAdapter) list.getAdapter());
        // Moving row 0 (folder 3) to position 2 turns 3, 1, 2 into 1, 2, 3, and the order file is
        // rewritten with every row, including 2, which it did not list before.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        assertEquals("1\n2\n3\n", new String(Files.readAllBytes(new File(DATA_FOLDER + "/utterances.txt").toPath())));

        // Row 0 is now folder 1; swiping it deletes the folder and removes it from the order file.
        callback.onSwiped(list.findViewHolderForAdapterPosition(0), 0);
        assertFalse(new File(DATA_FOLDER + "/1").exists());
        assertEquals("2\n3\n", new String(Files.readAllBytes(new File(DATA_FOLDER + "/utterances.txt").toPath())));

        // The up button finishes the manager.
        shadowOf(manager).clickMenuItem(android.R.id.home);
        assertTrue(manager.isFinishing());
    }

    @Test
    public void theQuickPlayRowReplaysPerformancesAndPlaysBehaviors() throws IOException {
        // The blank line between the two behaviors is skipped; only wave and shrug appear in the
        // row.
        write(DATA_FOLDER + "/behaviors.txt", "wave\n\nshrug\n");
        ChatActivity chat = ChatActivityTest.startChat();
        // Clears the recorded library calls so only calls from this test are checked.
        SBMobileLib.clearCalls();
        LinearLayout main = (LinearLayout) chat.findViewById(R.id.mainControlLayout);
        // Child count before the long click; the quick-play row is added at this index and removed
        // again by its close button.
        int children = main.getChildCount();
        chat.findViewById(R.id.chatButton).performLongClick();

        assertEquals(View.GONE, chat.findViewById(R.id.scrollerMenu).getVisibility());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.recordButton).getVisibility());
        LinearLayout row = (LinearLayout) main.getChildAt(children);
        // The row holds the close button at index 0 and at index 1 a horizontal scroller whose
        // only child holds the entries.
        LinearLayout entries = (LinearLayout) ((HorizontalScrollView) row.getChildAt(1)).getChildAt(0);
        List<Object> tags = new ArrayList<Object>();
        for (int i = 0; i < entries.getChildCount(); i++) {
            tags.add(entries.getChildAt(i).getTag());
        }
        // Each entry's tag is its folder or behavior name: listed folders, then unlisted folder 2,
        // then behaviors.
        assertEquals("[3, 1, 2, wave, shrug]", tags.toString());

        // Entry 1 is folder 1: it becomes the chat's performance and its saved video URL is set on
        // the video view.
        entries.getChildAt(1).performClick();
        assertEquals(DATA_FOLDER + "/1", chat.getPerformanceData().getLocation());
        assertEquals("http://127.0.0.1:9/results/71.mp4", shadowOf(chat.videoView).getVideoURIString());
        // Entry 3 is "wave", sent to SBMobileLib as a direct behavior on the character.
        entries.getChildAt(3).performClick();
        assertTrue(SBMobileLib.getCalls().contains("executeSB(playDirectBehavior('wave', 'character'))"));

        row.getChildAt(0).performClick();
        assertEquals(children, main.getChildCount());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.scrollerMenu).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.recordButton).getVisibility());
    }

    @Test
    public void performanceListKeepsTheOrderThenUnlistedAndBehaviorsOnlyWhenAsked() throws IOException {
        String utterances = DATA_FOLDER + "/utterances.txt";
        String behaviors = DATA_FOLDER + "/behaviors.txt";
        // Without behaviors.txt only performances appear.
        assertEquals("[3:words 3, 1:words 1, 2:words 2]",
                folders(UtteranceManagerActivity.getPerformanceList(DATA_FOLDER, utterances, behaviors, false)).toString());
        write(behaviors, "wave\n");
        assertEquals("[3:words 3, 1:words 1, 2:words 2, wave:wave]",
                folders(UtteranceManagerActivity.getPerformanceList(DATA_FOLDER, utterances, behaviors, false)).toString());
        // The last argument true leaves behaviors out.
        assertEquals("[3:words 3, 1:words 1, 2:words 2]",
                folders(UtteranceManagerActivity.getPerformanceList(DATA_FOLDER, utterances, behaviors, true)).toString());
        // Folder 9 has no saved performance and is skipped, so 2 comes first, then the unlisted 1
        // and 3.
        write(utterances, "9\n2\n");
        assertEquals("[2:words 2, 1:words 1, 3:words 3]",
                folders(UtteranceManagerActivity.getPerformanceList(DATA_FOLDER, utterances, behaviors, true)).toString());
    }
}
