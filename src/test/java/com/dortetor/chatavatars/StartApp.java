/*
 * main runs the test below through JUnit and turns its outcome into the exit code, 0 on success
 * and 1 otherwise. The test stores the server URL in the saved preferences before any activity
 * starts, then drains the main looper so startup work and any dialog are done before the screen is
 * read. Texts are gathered by a recursive walk that skips hidden branches, and the picture is the
 * decor view with any showing dialog drawn centered on top.
 */
package com.dortetor.chatavatars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import avatarserver.AvatarServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: runs the avatar server stand-in, points the debug-server preference at it and
 * launches the manifest's launcher activity under Robolectric, then prints the screen it shows and
 * saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The data folder set below sits under /sdcard, which is created first.
        new File("/sdcard").mkdirs();
        AvatarServer server = AvatarServer.start();
        System.out.println("Avatar server stand-in at " + server.getUrl());
        UserModel.getUserModel().setDataFolder("/sdcard/avatarchat");
        UserModel.getUserModel().getUserPreferences().setServer(server.getUrl());
        // Saved after the change so the URL is kept beyond this in-memory object.
        UserModel.getUserModel().getUserPreferences().save();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.dortetor.chatavatars");
        // Takes the first activity in this package that answers MAIN with the LAUNCHER category;
        // an empty result makes get(0) throw.
        String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        // Loads the class by name and checks it is an Activity before setup runs its lifecycle
        // through to resumed.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        printTexts(screen);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }

        // Each side is held at 1 or more because createBitmap rejects a zero size, which a view
        // never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Shifts by half the size difference on each axis to center the dialog, e.g. a
            // 480-wide screen and a 400-wide dialog give an offset of 40.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Prints each visible non-empty TextView text with a two-space indent, depth-first in child
     * order; a view that is not visible ends the walk for its whole subtree.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
