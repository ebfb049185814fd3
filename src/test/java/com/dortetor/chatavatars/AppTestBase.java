package com.dortetor.chatavatars;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import avatarserver.AvatarServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs each test against a fresh avatar server stand-in and fresh /sdcard folders, with the debug
 * server preference pointing at the stand-in. AsyncTasks run inline; idle() delivers their results.
 */
public abstract class AppTestBase {

    /**
     * Every test reads and writes its app data here, and preferences loaded with this folder are
     * the ones the app saved.
     */
    static final String DATA_FOLDER = "/sdcard/avatarchat";

    protected AvatarServer server;

    @Before
    public void setUpAppTest() throws Exception {
        // Both data folders and the zip are removed so that nothing from an earlier test changes
        // what this one downloads or finds on disk.
        for (String path : new String[] {"/sdcard/acdata", DATA_FOLDER, "/sdcard/acdata.zip"}) {
            UtteranceManagerActivity.deleteFolder(new File(path));
        }
        new File("/sdcard").mkdirs();
        // This must run before any activity starts a task. doInBackground then runs on the calling
        // thread, but onPostExecute still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // The UserModel singleton is cleared so that the next getUserModel() builds a new one.
        // This has to happen after the folders are deleted and before the calls below.
        Field userModel = UserModel.class.getDeclaredField("_userModel");
        userModel.setAccessible(true);
        userModel.set(null, null);
        server = AvatarServer.start();
        // The data folder is set before the preferences are changed and saved, so save() writes
        // them into DATA_FOLDER.
        UserModel.getUserModel().setDataFolder(DATA_FOLDER);
        UserModel.getUserModel().getUserPreferences().setServer(server.getUrl());
        // Activities that load preferences from disk see this server only after this save.
        UserModel.getUserModel().getUserPreferences().save();
    }

    @After
    public void tearDownAppTest() {
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The app data as the start downloads it: /sdcard/acdata with its thumbnails and mesh folders.
    static void installData() throws IOException {
        // The walk is depth-first and lists each folder before its contents, so createDirectories
        // always runs before a file is copied into that folder.
        Path from = new File(AvatarServer.DEFAULT_ROOT, "avatarData/acdata").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path to = new File("/sdcard/acdata").toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    // Files.copy throws if the target exists. This works because setUp deletes
                    // /sdcard/acdata before each test.
                    Files.copy(path, to);
                }
            }
        }
    }

    /** Rachel is on disk and chosen, as after an avatar choice. */
    static void chooseRachel() {
        // An empty mesh/Rachel folder is enough for the app to treat Rachel as already on disk.
        new File(DATA_FOLDER + "/mesh/Rachel").mkdirs();
        UserModel.getUserModel().getUserPreferences().setCharacter("Rachel");
    }
}
