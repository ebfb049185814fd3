/*
 * Runs the main avatar screen: onCreate wires every button, seek bar and popup to recording,
 * performance playback, AR mode, backgrounds and navigation to other activities, and stores the
 * instance in a static field that listeners and other classes reach through getChatActivity.
 * onStart either routes to AvatarSelectionActivity or launches an ActivityTask whose completion
 * comes back to processFinish, which restarts the inherited update runnable and the surface view;
 * that callback relies on showcaseView, sbupdateRunnable and vhView that onCreate creates. The
 * current performance lives in the inherited performanceData: setPerformanceDataToUI pushes it
 * into the utterance view and the scene background, and getPerformanceDataFromUI reads the view
 * back into it. A ShowcaseView tutorial is stepped forward by onClick through the inherited
 * counter, and showWOZ/hideWOZ swap the bottom menu for a strip of saved utterances.
 */
package com.dortetor.chatavatars;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.util.Log;
import android.util.Size;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortetor.chatavatars.rendering.ChatRendererAR;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import edu.bellalia.ict.sbmobile.SBLog;
import edu.bellalia.ict.sbmobile.SBMobileLib;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

import petrov.kristiyan.colorpicker.ColorPicker;

/**
 * Implements View.OnClickListener so the ShowcaseView built in onCreate, which registers this
 * activity as its listener, calls onClick on each "Next" press. Fields such as performanceData,
 * vhView, sbupdateRunnable, updateHandler, recorder and counter are not declared here and come
 * from EmbodyActivity.
 */
public class ChatActivity    extends EmbodyActivity
        implements View.OnClickListener
{
    /**
     * Points at the instance that most recently ran onCreate and stays null before that; the
     * anonymous listeners and getChatActivity callers all reach the activity through it.
     */
    protected static ChatActivity _chatActivity = null;
    /**
     * Holds the bitmap last passed to setBitmap, the same one drawn as the chat button background.
     */
    protected Bitmap characterBitmap = null;
    /**
     * Set to "happy" in onCreate and overwritten by whichever button is chosen in the
     * overall-emotion popup.
     */
    public String defaultEmotion;
    /**
     * Null until the end of onCreate; processFinish and onStart dereference it without a check, so
     * they must not run before onCreate finishes.
     */
    protected ShowcaseView showcaseView = null;
    /**
     * Starts as "" in onCreate, is changed only by handleDragEmotion, and is copied into the
     * performance data by getPerformanceDataFromUI.
     */
    protected String curEmotion;
    /**
     * Walked by selectEmotionButton, which needs it to be non-null and every element to have a
     * background drawable.
     */
    protected Vector<ImageButton> emotionButtons;
    /**
     * Content root captured in onCreate; changeViewsState does nothing while it is still null.
     */
    protected ViewGroup _rootViewGroup = null;
    Size recordSize;
    /**
     * Created in onCreate; onPause and onResume call it without a null check and so depend on
     * onCreate having run first.
     */
    protected ChatRendererAR arRenderer = null;

    /**
     * Request code matched in onActivityResult for an image chosen from the gallery.
     */
    final int PICK_IMAGE_REQUEST = 1;
    /**
     * Request code used when the utterance view opens KeyboardActivity; its result triggers a
     * redraw of the performance data.
     */
    final int KEYBOARD_REQUEST = 2;
    final boolean enableAR = true;
    /**
     * True while the showWOZ strip is displayed; starting a video recording then leaves the menu
     * scroller visible instead of collapsing it.
     */
    boolean enableWOZ = false;

    public void setRecordSize(Size sz) {
        recordSize = sz;
    }
    public Size getRecordSize() {
        return recordSize;
    }

    /**
     * Returns the static instance, so it yields null if no ChatActivity has been created yet.
     */
    public static ChatActivity getChatActivity() {
        return _chatActivity;
    }

    /**
     * Completion callback for the ActivityTask started in onStart; only the "loadCharacter"
     * command is handled. First-time users get the tutorial from its first step, others have it
     * hidden; in both cases the update runnable is unpaused and scheduled 16 ms later, about one
     * frame at 60 Hz, and the surface view is resumed and asked to render.
     */
    @Override
    public void processFinish(String output, String targetCmd, JSONObject jResult)
    {

        if (targetCmd.equals("loadCharacter")) {
            if (UserModel.getUserModel().getUserPreferences().getIsFirstTime()) {
                SBLog.d("SBM", "First time in, showing help...");
                // showCaseApp runs after show so the tutorial resets counter to 1 and retargets
                // the record button before the user can press "Next".
                showcaseView.show();

                showCaseApp();

            } else {
                showcaseView.hide();
            }

            // isPausing is cleared before the runnable is posted again, so the loop restarts in
            // its running state.
            sbupdateRunnable.isPausing = false;
            updateHandler.postDelayed(sbupdateRunnable, 16);
            vhView.onResume();
            vhView.requestRender();
        }

    }

    /**
     * Advances the tutorial: each press shows the step for the current counter, then increments
     * it. Trace after showCaseApp sets counter to 1: press one shows the emotion step (counter
     * becomes 2), press two the AR step (3), press three the video step (4), press four hides the
     * tutorial and saves that it has been seen (5). Later presses match no case but still
     * increment the counter.
     */
    @Override
    public void onClick(View v)
    {
        final ImageView chatButton = (ImageView) ChatActivity.getChatActivity().findViewById(R.id.chatButton);
        final ImageView recordButton = (ImageView) ChatActivity.getChatActivity().findViewById(R.id.recordButton);
        final ImageView videoRecordButton = (ImageView) ChatActivity.getChatActivity().findViewById(R.id.videoRecordButton);
        final Button arButton = (Button) ChatActivity.getChatActivity().findViewById(R.id.arButton);

        final TextView utterance = (TextView) ChatActivity.getChatActivity().findViewById(R.id.utterance);
        // Read before the switch so step 1 can tell whether there is a real utterance and step 2
        // can put it back.
        String combinedUtterance = getPerformanceData().getCombinedUtterance();
        final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.scrollerMenu);
        final ImageView imageOverallEmotion = (ImageView) findViewById(R.id.imageOverallEmotion);

        switch (counter) {
            case 1:
                showcaseView.setShowcase(new ViewTarget(imageOverallEmotion),true);
                showcaseView.setContentTitle("Add your emotions");
                showcaseView.setContentText("Set the emotional tone to your words. You can also click on the word box to fix the transcription and drag and drop the emojis to add expression and nuance to parts of your performance.");
                showcaseView.setButtonText("Next");

                // The demo text goes only into the view, not into the performance data, so step 2
                // restores the real (here empty) utterance from combinedUtterance.
                if (combinedUtterance.equals(""))
                {
                    String demoText = "Let's meet up at the party [happy] tonight. [surprise] It's going to be crazy.";
                    SpannableString spannable = new SpannableString(demoText);
                    KeyboardActivity.emotifySpannable(spannable, false);
                    utterance.setText(spannable);
                }

                // Posting with zero delay defers the scroll to a later turn of the message loop,
                // after the pending layout pass, so the menu actually shows its left end.
                scrollView.postDelayed(new Runnable(){
                    @Override
                    public void run() {scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);}
                }, 0L);

                break;

            case 2:
                // Replaces any demo text from step 1 with the stored utterance, rendered with its
                // emoji spans.
                SpannableString spannable = new SpannableString(combinedUtterance);
                KeyboardActivity.emotifySpannable(spannable, false);
                utterance.setText(spannable);
                showcaseView.setShowcase(new ViewTarget(arButton),true);
                showcaseView.setContentTitle("Go into augmented reality!");
                showcaseView.setContentText("Put your avatar into your own space and animate your avatar using mixed reality!");
                showcaseView.setButtonText("Next");
                break;
            case 3:
                showcaseView.setShowcase(new ViewTarget(videoRecordButton),true);
                showcaseView.setContentTitle("Record and share your performance.");
                showcaseView.setContentText("Press the record button, then press the perform button to record your avatar, then stop the recording. Share your creation on social media!");
                showcaseView.setButtonText("Next");
                break;
            case 4:
                // Clearing the first-time flag and saving it makes onStart and processFinish hide
                // the tutorial on later launches.
                showcaseView.hide();
                UserModel.getUserModel().getUserPreferences().setIsFirstTime(false);
                UserModel.getUserModel().getUserPreferences().save();
                break;

        }

        counter++;
    }

    /**
     * Mirrors a PerformanceData into the screen: the utterance view is shown or hidden (INVISIBLE
     * keeps its layout space), its text is emoji-rendered, and the background color and optional
     * image are sent to the scene. Color.parseColor throws IllegalArgumentException on an
     * unparseable string and nothing here catches it, so getBackgroundColor must return a valid
     * color string.
     */
    @Override
    void setPerformanceDataToUI(PerformanceData pdata, boolean showUtterance) {

        TextView tv = (TextView) findViewById(R.id.utterance);
        if (showUtterance) {
            tv.setVisibility(TextView.VISIBLE);
        } else {
            tv.setVisibility(TextView.INVISIBLE);
        }

        String combinedUtterance = pdata.getCombinedUtterance();
        SpannableString spannable = new SpannableString(combinedUtterance);
        KeyboardActivity.emotifySpannable(spannable, false);
        tv.setText(spannable);

        String bgColor = pdata.getBackgroundColor();
        String bgImage = pdata.getBackgroundImage();
        int bgImageRotate = pdata.getBackgroundImageRotation();

        // Channels are scaled to 0..1 floats; for "#2062af" red 0x20=32 gives 0.1255, green
        // 0x62=98 gives 0.3843 and blue 0xaf=175 gives 0.6863.
        int colorVal = Color.parseColor(bgColor);
        float redf = Color.red(colorVal) / 255.0f;
        float greenf = Color.green(colorVal) / 255.0f;
        float bluef = Color.blue(colorVal) / 255.0f;

        SBLog.e("SBM", "Color Str = "+bgColor);
        SBLog.e("SBM", "Set background color to "+Float.toString(redf)+", "+Float.toString(greenf)+", "+Float.toString(bluef));
        // The color is always applied; the image that follows is set on top of it only when one is
        // stored.
        SBMobileLib.executeSB("scene.setVec3Attribute('GUI.BackgroundColor', "+Float.toString(redf)+", "+Float.toString(greenf)+", "+Float.toString(bluef)+")");
        if (!bgImage.equals(""))
            SBMobileLib.setBackground(bgImage, "background", bgImageRotate);
    }

    /**
     * Fills a PerformanceData from the current UI and preferences: voice quality from user
     * preferences, emotion from curEmotion and the utterance from the text view.
     */
    @Override
    void getPerformanceDataFromUI(PerformanceData pdata)
    {
        pdata.setVoiceQuality(UserModel.getUserModel().getUserPreferences().getVoiceQuality());
        pdata.setEmotion(curEmotion);

        // The utterance has now been selected and is in the textView
        TextView tv = (TextView) findViewById(R.id.utterance);
        // A SpannableString's characters cannot change, so toString returns the text including the
        // bracketed tags the emoji spans decorate.
        pdata.setCombinedUtterance(tv.getText().toString());
    }



    /**
     * Recursively enables or disables every non-group view under parent; a null parent means the
     * whole content root. Only leaf views receive setEnabled, the ViewGroups themselves are left
     * as they are, and nothing happens while _rootViewGroup is null.
     */
    void changeViewsState(ViewGroup parent, boolean state) {
        if (_rootViewGroup != null) {
            if (parent == null)
                parent = _rootViewGroup;

            int count = parent.getChildCount();

            for (int i = 0; i < count; i++) {
                View child = parent.getChildAt(i);

                if (child instanceof ViewGroup) {
                    changeViewsState((ViewGroup) child, state);
                } else if (child instanceof View) {
                    child.setEnabled(state);
                }
            }
        }
    }

    /**
     * Restarts the tutorial at its first step on the record button; counter is reset to 1 even
     * when showcaseView is null, so the next onClick continues with the emotion step.
     */
    void showCaseApp() {

        counter = 1;
        if (showcaseView != null) {
            showcaseView.setStyle(R.style.CustomShowcaseTheme2);
            showcaseView.setShowcase(new ViewTarget(R.id.recordButton, ChatActivity.this), true);
            showcaseView.setContentTitle("Record your voice");
            showcaseView.setContentText("Your words will appear in the word box and your avatar will be automatically animated.");
            showcaseView.setButtonText("Next");
            showcaseView.show();
        }
    }


    /**
     * Shows a non-cancelable dialog whose button schedules ChatActivity to start about 10 ms later
     * through an RTC alarm and then ends the process. FLAG_CANCEL_CURRENT cancels any earlier
     * PendingIntent with the same request code, so only the newest restart is pending.
     */
    void restartApp() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ChatActivity activity = this;

        builder.setMessage("The app needs to restart now.")
                .setCancelable(false)
                .setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent mStartActivity = new Intent(activity, ChatActivity.class);
                        int mPendingIntentId = 123456;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId,    mStartActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+10, mPendingIntent);
                        System.exit(0);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Marks an ImageButton active or inactive; inactive buttons get a light-gray SRC_IN filter,
     * which paints every non-transparent pixel gray while keeping its alpha, and activating clears
     * the filter again. Missing background or image drawables are skipped.
     */
    protected void changeImageButtonStatus(ImageButton ib, boolean enabled)
    {
        ib.setActivated(enabled);
        Drawable background = ib.getBackground();
        Drawable drawable = ib.getDrawable();
        if (enabled)
        {
            if (background != null) background.setColorFilter(null);
            if (drawable != null) drawable.setColorFilter(null);
        }
        else
        {
            if (background != null) background.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            if (drawable != null) drawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a white SRC_IN filter to the chosen button's background and to every other button in
     * emotionButtons; each of those backgrounds must be non-null.
     */
    protected void selectEmotionButton(ImageButton ib)
    {
        Drawable background = ib.getBackground();
        background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        for (int e = 0; e < emotionButtons.size(); e++)
        {
            ImageButton otherButton = emotionButtons.get(e);
            if (ib != otherButton)
            {
                Drawable otherBackground = otherButton.getBackground();
                otherBackground.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }
    }


    /**
     * Builds a BML script for the named emotion and runs it through SBMobileLib.executeSB as a
     * preview. Names matched by none of the branches, such as "scared" or "nothing" from the drag
     * tags, keep the single default face command; several commands are joined with newlines into
     * one script string.
     */
    protected void showEmotionExample(String emotion)
    {
        String cmd =
                "bml.execBML('*','<face id=\"a\" type=\"FACS\" au=\"26\" amount=\"1\"/>')";

        // The comparisons are exact and case-sensitive, so "Happy" falls through to the default
        // command.
        if (emotion.equals("agree"))
             cmd = "bml.execBML('*','<head type=\"NOD\" amount=\"0.2\" repeats=\"1.5\" velocity=\"3\" sbm:smooth=\"0.7\" start=\"0.0\" ready=\"0.25\" relax=\"0.8\" end=\"1.5\"/>')";
        else
            if (emotion.equals("disagree"))
            {
                cmd = "bml.execBML('*','<head id=\"disagree_h1\" type=\"SHAKE\" repeats=\"1\" amount=\"0.15\" velocity=\"1\" sbm:smooth=\"0.4\" start=\"0.5\"/>')\n";
                cmd += "bml.execBML('*','<head id=\"dissagree_h2\" type=\"SHAKE\" repeats=\"1\" amount=\"0.1\" velocity=\"1.5\" sbm:smooth=\"0.7\" start=\"0.4\"/>')\n";
            }
            else
            if (emotion.equals("sad"))
            {
                cmd = "bml.execBML('*','<face amount=\"0.90\" au=\"1\" end=\"2.0\" relax=\"1.0\" side=\"BOTH\" start=\"0\" stroke=\".4\" type=\"facs\"/>')\n";
                cmd += "bml.execBML('*','<face amount=\"0.11\" au=\"4\" end=\"1.5\" relax=\"0.5\" side=\"BOTH\" start=\"0\" stroke=\".4\" type=\"facs\"/>')\n";
                cmd += "bml.execBML('*','<face amount=\"0.65\" au=\"15\" end=\"2.0\" relax=\"1.0\" side=\"BOTH\" start=\"0\" stroke=\".4\" type=\"facs\"/>')\n";
                cmd += "bml.execBML('*','<face amount=\"0.24\" au=\"23\" end=\"2.0\" relax=\"1.0\" side=\"BOTH\" start=\"0\" stroke=\".4\" type=\"facs\"/>')\n";
                cmd += "bml.execBML('*','<face amount=\"0.20\" au=\"24\" end=\"2.0\" relax=\"1.0\" side=\"BOTH\" start=\"0\" stroke=\".4\" type=\"facs\"/>')\n";

            }
            else
            if (emotion.equals("angry"))
            {
                cmd = "bml.execBML('*','<face amount=\"1\" au=\"4\" end=\"3.0\" relax=\"2.0\" side=\"BOTH\" start=\"0\" stroke=\".4\" type=\"facs\"/>')\n";
                cmd += "bml.execBML('*','<face amount=\"1\" au=\"5\" end=\"3.0\" relax=\"2.0\" side=\"BOTH\" start=\"0\" stroke=\".4\" type=\"facs\"/>')\n";
                cmd += "bml.execBML('*','<face amount=\"1\" au=\"10\" end=\"3.0\" relax=\"2.0\" side=\"BOTH\" start=\"0\" stroke=\".4\" type=\"facs\"/>')";
            }
            else
            if (emotion.equals("surprise"))
            {
                cmd = "bml.execBML('*','<face id=\"surprise_f1\" type=\"FACS\" au=\"1\" amount=\"1\" start=\"0\" ready=\"0.33\" relax=\"1.0\" end=\"3.0\"/>')\n";
                cmd += "bml.execBML('*','<face id=\"surprise_f2\" type=\"facs\" au=\"2\" amount=\"1\" start=\"0\" relax=\"1.0\" end=\"3.0\"/>')\n";
                cmd += "bml.execBML('*','<face id=\"surprise_f3\" type=\"facs\" au=\"5\" amount=\"1\" start=\"0.03\" relax=\"0.99\" end=\"3.0\"/>')";
            }
            else
            if (emotion.equals("like"))
            {
                cmd = "bml.execBML('*','<face id=\"like_f1\" type=\"facs\" au=\"12\" amount=\"1\" start=\"0\" ready=\"0.8\" relax=\"2.0\" end=\"3.0\"/>')\n";
                cmd += "bml.execBML('*','<face id=\"like_f2\" type=\"facs\" au=\"6\" amount=\"1\" start=\"0\" ready=\"0.8\" relax=\"2.0\" end=\"3.03\"/>')";
            }
            else
            if (emotion.equals("happy"))
            {
                cmd = "bml.execBML('*','<face amount=\"1\" au=\"12\" end=\"2.0\" side=\"BOTH\" start=\"0.0\" ready=\"0.5\" relax=\"1.2\" type=\"FACS\"/>')";
            }
            else
            if (emotion.equals("sarcastic"))
            {
                cmd = "bml.execBML('*','<head type=\"nod\" amount=\"0.10\" repeats=\"0.5\" start=\"0\" group=\"tilt_rt_nod\"/>')\n";
                cmd += "bml.execBML('*','<head type=\"TOSS\" amount=\"-0.2\" repeats=\"0.5\" start=\"0\" ready=\"0.4\" relax=\"0.8\" end=\"1.2\" group=\"tilt_rt_nod\"/>')\n";
                cmd += "bml.execBML('*','<face amount=\"1.0\" au=\"12\" end=\"2.4\" relax=\"1.5\" side=\"LEFT\" start=\"0\" stroke=\"0.4\" type=\"facs\"/>')\n";
                cmd += "bml.execBML('*','<face amount=\"1.0\" au=\"26\" end=\"2.4\" relax=\"1.5\" side=\"LEFT\" start=\"0\" stroke=\"0.4\" type=\"facs\"/>')\n";
            }

        SBLog.e("SBM", "testBML Cmd = "+cmd);
        SBMobileLib.executeSB(cmd);

    }

    /**
     * Long-pressing an emotion button plays its preview, then starts a drag carrying the text "
     * [emotion] " with the surrounding spaces that handleDragEmotion matches exactly. The view's
     * tag becomes the clip label, so it must be null or a CharSequence or the cast throws.
     */
    protected void setEmotionListener(ImageButton button, final String emotion)
    {
        button.setOnLongClickListener(new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {

                ClipData.Item item = new ClipData.Item(" [" + emotion + "] ");

                ClipData dragData = new ClipData(
                        (CharSequence) v.getTag(),
                        new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
                        item);

                // The shadow is the gray half-size rectangle from MyDragShadowBuilder, not an
                // image of the button.
                View.DragShadowBuilder myShadow = new MyDragShadowBuilder(v);

                // Start dragging the data
                showEmotionExample(emotion);
                v.startDrag(dragData, myShadow, null, 0);
                return true;
            }
        });
    }

    /**
     * Stores the bitmap and sets a new BitmapDrawable from it as the chat button background; the
     * same view is cast to FloatingActionButton elsewhere, which is an ImageButton subclass.
     */
    public void setBitmap(Bitmap b)
    {

        characterBitmap = b;
        BitmapDrawable bdrawable = new BitmapDrawable(getResources(), characterBitmap);

        ImageButton chatButton = (ImageButton) findViewById(R.id.chatButton);
        chatButton.setBackground(bdrawable);

    }


    /**
     * AR rendering is paused only on devices the renderer reports as supported, before the base
     * class pauses.
     */
    @Override
    protected void onPause() {
        if (arRenderer.hasARSupport())
            arRenderer.pause();

        super.onPause();
    }

    /**
     * AR rendering resumes only when the device supports it and AR mode is currently on. The
     * network check only warns; the screen continues without a connection. Reapplying the
     * performance data each time makes the utterance view visible and redraws it after returning
     * from another activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (arRenderer.hasARSupport()) {
            if (arRenderer.useARRendering())
                arRenderer.resume();
        }

        ConnectivityManager cm =
                (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, which the check
        // below treats as disconnected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("You need to turn on your network connection to use this application.")
                    .setCancelable(true)
                    .setPositiveButton("ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.cancel();
                                }
                            }).show();
        }
        // Need to load the 2D displayed text too!
        PerformanceData pdata = getPerformanceData();
        setPerformanceDataToUI(pdata, true);
    }


    /**
     * Shows or hides the AR target icon and its label together; INVISIBLE keeps their space in the
     * layout.
     */
    public void updateARMarker(boolean mode) {

        ImageView iconTarget = (ImageView) findViewById(R.id.targetView);
        TextView labelTarget = (TextView) findViewById(R.id.targetText);


        if (mode) {
            iconTarget.setVisibility(View.VISIBLE);
            labelTarget.setVisibility(View.VISIBLE);

        } else {
            iconTarget.setVisibility(View.INVISIBLE);
            labelTarget.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Switches between transform mode, which shows the rotation bar and its labels and hides the
     * three action buttons, and normal mode, which does the reverse. The transform button's icon
     * changes to match and the renderer is told the new mode in both branches. Called from
     * onCreate, the transform button and the reset dialog.
     */
    void updateTransformMode(boolean mode) {
        SeekBar rotateBar = (SeekBar) findViewById(R.id.rotateBar);
        FloatingActionButton transformButton = (FloatingActionButton) findViewById(R.id.transformButton);

        TextView labelRotate = (TextView) findViewById(R.id.labelRotate);
        TextView labelScale = (TextView) findViewById(R.id.labelScale);

        FloatingActionButton audioRecordButton = (FloatingActionButton) findViewById(R.id.recordButton);
        FloatingActionButton playButton = (FloatingActionButton) findViewById(R.id.chatButton);
        FloatingActionButton videoRecordButton = (FloatingActionButton) findViewById(R.id.videoRecordButton);

        if (mode) {
            rotateBar.setVisibility(View.VISIBLE);
            labelRotate.setVisibility(View.VISIBLE);
            labelScale.setVisibility(View.VISIBLE);
            audioRecordButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            videoRecordButton.setVisibility(View.INVISIBLE);

            transformButton.setImageResource(R.drawable.transition_both_directions_red_50px);
            arRenderer.setTransformMode(mode);

        } else {
            rotateBar.setVisibility(View.INVISIBLE);
            labelRotate.setVisibility(View.INVISIBLE);
            labelScale.setVisibility(View.INVISIBLE);

            audioRecordButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            videoRecordButton.setVisibility(View.VISIBLE);

            transformButton.setImageResource(R.drawable.transition_both_directions_50px);
            arRenderer.setTransformMode(mode);
        }
    }
    /**
     * Builds the screen and all its listeners. setContentView must come first so the findViewById
     * calls find views, and the static instance fields are set before any listener can use them.
     * The renderer, update handler and runnable created here are later used by onResume and
     * processFinish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        SBLog.e("SBM", "ChatActivity::onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_simple);

        // The content root is what changeViewsState walks when given no parent.
        _rootViewGroup = (ViewGroup) findViewById(android.R.id.content);

        EmbodyActivity._activity = this;
        _chatActivity = this;
        // Inherited flag read by EmbodyActivity code, set before anything else is created.
        isVideoConfiguration = true;

        curEmotion = "";
        token = "";

        // Every launch starts a new PerformanceData in the next folder chosen inside the user's
        // data folder.
        String nextLocation = getNextFolder(UserModel.getUserModel().getDataFolder());
        performanceData = new PerformanceData(nextLocation);
        // Character and voice quality are copied only when a character was saved; otherwise
        // onStart sends the user to avatar selection.
        if (UserModel.getUserModel().getUserPreferences().getCharacter().equals("") == false) {
            SBLog.d("SBM", "Avatar restored to " + UserModel.getUserModel().getUserPreferences().getCharacter());
            performanceData.setCharacter(UserModel.getUserModel().getUserPreferences().getCharacter());
            performanceData.setVoiceQuality(UserModel.getUserModel().getUserPreferences().getVoiceQuality());
        }

        // permitAll turns off the thread policy checks for this thread, so blocking disk or
        // network calls made here and in the callbacks are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Cleared so onStart does not regenerate a performance until a drag sets the flag again.
        getPerformanceData().setNeedsUpdate(false);

        Button portraitButton = (Button) findViewById(R.id.portraitButton);
        // Leaving AR: AR rendering is turned off and paused, the character's gaze is reset, the AR
        // marker is hidden and the gaze button is hidden. runOnUiThread runs the Runnable at once
        // when already on the UI thread, as a click handler is.
        portraitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                arRenderer.setUseAR(false);
                arRenderer.pause();
                String cmd = "resetGaze()";
                SBMobileLib.executeSB(cmd);
                SBLog.e("SBM", "Disable AR, set AR marker to invisible.");
                ChatActivity._chatActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        ChatActivity._chatActivity.updateARMarker(false);
                    }
                });

                FloatingActionButton gazeButton = (FloatingActionButton) ChatActivity.getChatActivity().findViewById(R.id.gazeButton);
                gazeButton.setVisibility(View.INVISIBLE);

            }
        });

        Button arButton = (Button) findViewById(R.id.arButton);
        // Acts only when AR is off, so a second tap does not resume the renderer again; entering
        // AR also shows the marker and the gaze button.
        arButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (arRenderer.useARRendering() == false) {
                    arRenderer.setUseAR(true);
                    arRenderer.resume();
                    updateARMarker(true);

                    FloatingActionButton gazeButton = (FloatingActionButton) ChatActivity.getChatActivity().findViewById(R.id.gazeButton);
                    gazeButton.setVisibility(View.VISIBLE);
                }
            }
        });

        FloatingActionButton recordButton = (FloatingActionButton) findViewById(R.id.recordButton);
        // Recording lasts as long as the button is held: a press starts it and a release or cancel
        // stops it, but only when a recorder exists. Returning true consumes every event, so the
        // button never receives a normal click.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (recorder != null)
                        onStopRecordAudio(v);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    onStartRecordAudio();
                }


                return true;
            }
        });

        FloatingActionButton chatButton = (FloatingActionButton) findViewById(R.id.chatButton);
        // A tap generates and plays the performance; a long press opens the WOZ strip instead.
        chatButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              generatePerformance(view);
                                          }
                                      }
        );

        chatButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showWOZ();
                return true;
            }
        });

        Button settingsButton = (Button) findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Started with request code 0, which matches neither PICK_IMAGE_REQUEST nor
                // KEYBOARD_REQUEST in onActivityResult.
                Intent intent = new Intent(_chatActivity, SettingsActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        Button avatarButton = (Button) findViewById(R.id.avatarButton);
        avatarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(_chatActivity, AvatarSelectionActivity.class);

                startActivityForResult(intent, 0);
            }
        });

        FloatingActionButton videoRecordButton = (FloatingActionButton) findViewById(R.id.videoRecordButton);
        // Toggles AR video recording. When a recording is running it is flagged as finishing and
        // stopped, ShareActivity opens and the regular controls return; otherwise recording starts
        // and, if it really began, the controls are hidden and a progress bar takes the menu's
        // place.
        videoRecordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (sbupdateRunnable.doingARRecording()) {

                    // The finish flag is set before stopRecording so the runnable sees the
                    // recording as ending.
                    sbupdateRunnable.arFinishRecording = true;
                    sbupdateRunnable.stopARVideoRecording();

                    FloatingActionButton vrb = (FloatingActionButton) v;
                    vrb.setImageResource(R.drawable.record_50px);

                    Intent intent = new Intent(getChatActivity(), ShareActivity.class);
                    startActivityForResult(intent, 0);

                    // Display regular buttons again.
                    FloatingActionButton recordButton = (FloatingActionButton) findViewById(R.id.recordButton);
                    recordButton.setVisibility(View.VISIBLE);
                    TextView tv = (TextView) findViewById(R.id.utterance);
                    tv.setVisibility(View.VISIBLE);
                    ImageView ioe = (ImageView) findViewById(R.id.imageOverallEmotion);
                    ioe.setVisibility(View.VISIBLE);
                    HorizontalScrollView scrollMenu = (HorizontalScrollView) findViewById(R.id.scrollerMenu);
                    scrollMenu.setVisibility(View.VISIBLE);
                    LinearLayout progressLayout = (LinearLayout) findViewById(R.id.layoutRecordingProgress);
                    // GONE rather than INVISIBLE so the progress row gives its space back to the
                    // menu scroller.
                    progressLayout.setVisibility(View.GONE);
                    hideProgressBar();

                } else {
                    sbupdateRunnable.startARVideoRecording();
                    // The recorder could not be prepared: the controls stay as they are.
                    if (!sbupdateRunnable.doingARRecording()) {
                        return;
                    }

                    FloatingActionButton vrb = (FloatingActionButton) v;
                    vrb.setImageResource(R.drawable.stop_50px);


                    // Turn off all the other buttons!
                    FloatingActionButton recordButton = (FloatingActionButton) findViewById(R.id.recordButton);
                    recordButton.setVisibility(View.INVISIBLE);
                    TextView tv = (TextView) findViewById(R.id.utterance);
                    tv.setVisibility(View.INVISIBLE);
                    ImageView ioe = (ImageView) findViewById(R.id.imageOverallEmotion);
                    ioe.setVisibility(View.INVISIBLE);

                    HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.scrollerMenu);
                    // The height is read while the scroller is still laid out, so the progress row
                    // can take the same height.
                    int height = scroller.getHeight();
                    if (!enableWOZ)
                        scroller.setVisibility(View.GONE);

                    LinearLayout layoutRecordingProgress = (LinearLayout) findViewById(R.id.layoutRecordingProgress);
                    layoutRecordingProgress.setVisibility(View.VISIBLE);
                    // Full width and the scroller's old height keep the bottom bar the same size
                    // while recording.
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                    layoutRecordingProgress.setLayoutParams(lp1);

                    showProgressBar("Recording video", false);

                }
            }
        });

        final Button helpButton = (Button) findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // showCaseApp also calls show, so help works even after the tutorial was
                // dismissed.
                showCaseApp();
            }
        });

        final FloatingActionButton transformButton = (FloatingActionButton) findViewById(R.id.transformButton);
        transformButton.setClickable(true);
        transformButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the renderer's current transform mode and updates the controls to match.
                updateTransformMode(!arRenderer.getTransformMode());
            }
        });

        // Long press asks before resetting the character's transform and then always leaves
        // transform mode.
        transformButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.getChatActivity());
                builder.setTitle("Reset Character");
                builder.setMessage("Do you want to restore the character to its original size and place?");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        arRenderer.getTransform().reset();
                        updateTransformMode(false);

                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

                return true;
            }
        });

        final FloatingActionButton gazeButton = (FloatingActionButton) findViewById(R.id.gazeButton);
        gazeButton.setClickable(true);
        gazeButton.setVisibility(View.INVISIBLE);

        // Inverts the renderer's gaze mode. The icon reflects the new value: turning gaze on shows
        // the white icon, turning it off shows the red one.
        gazeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean gazeMode;
                if (arRenderer.getGazeMode() == false)
                    gazeMode = true;
                else
                    gazeMode = false;

                if (!gazeMode)
                    gazeButton.setImageResource(R.drawable.ic_gaze_48pt_red);
                else
                    gazeButton.setImageResource(R.drawable.ic_gaze_48pt_white);

                arRenderer.setGazeMode(gazeMode);

            }
        });

        // Backgrounds can only be changed outside AR. Choice 0 opens the cropper with a fixed
        // aspect ratio equal to the avatar view's size; choice 1 opens a picker with 18 fixed
        // colors.
        final Button pictureButton = (Button) findViewById(R.id.pictureButton);
        pictureButton.setClickable(true);
        pictureButton.setLongClickable(true);
        pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getChatActivity().arRenderer.useARRendering() == true) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.getChatActivity());

                    builder.setMessage("You are using A/R - you can only set the backgrounds in portrait mode.")
                            .setCancelable(false)
                            .setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    final CharSequence[] colors = {"Background image", "Background color"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                    builder.setTitle("Choose a background");
                    builder.setItems(colors, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (which == 0) {
                                // The cropped image comes back through onActivityResult under
                                // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                                CropImage.activity()
                                        .setFixAspectRatio(true)
                                        .setAspectRatio(vhView.getWidth(), vhView.getHeight())
                                        .setGuidelines(CropImageView.Guidelines.ON)
                                        .start(getChatActivity());

                                SBLog.e("SBM", "Click detected");

                            } else {
                                ColorPicker colorPicker = new ColorPicker(ChatActivity.this);
                                ArrayList<String> colorList = new ArrayList<>();

                                // Add all the colors you want in the color picker.
                                colorList.add("#ffffff");
                                colorList.add("#000000");

                                colorList.add("#2062af");
                                colorList.add("#58AEB7");
                                colorList.add("#F4B528");
                                colorList.add("#DD3E48");
                                colorList.add("#BF89AE");
                                colorList.add("#5C88BE");
                                colorList.add("#59BC10");
                                colorList.add("#E87034");

                                colorList.add("#f84c44");
                                colorList.add("#8c47fb");
                                colorList.add("#51C1EE");
                                colorList.add("#8cc453");
                                colorList.add("#C2987D");
                                colorList.add("#CE7777");
                                colorList.add("#9086BA");
                                colorList.add("#42a5f5");

                                colorPicker.setColors(colorList);
                                colorPicker.show();

                                // Registering after show is enough because the choice arrives
                                // later, on the UI thread.
                                colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                                    @Override
                                    public void onChooseColor(int position, int color) {

                                        int red = Color.red(color);
                                        int green = Color.green(color);
                                        int blue = Color.blue(color);

                                        float redf = red / 255.0f;
                                        float greenf = green / 255.0f;
                                        float bluef = blue / 255.0f;
                                        // The background image is cleared first so the chosen
                                        // color is what shows.
                                        SBMobileLib.setBackground("none", "none", 0);
                                        SBMobileLib.executeSB("scene.setVec3Attribute('GUI.BackgroundColor', " + Float.toString(redf) + ", " + Float.toString(greenf) + ", " + Float.toString(bluef) + ")");

                                        SBLog.d("SBM", "Picked color " + Float.toString(redf) + ", " + Float.toString(greenf) + ", " + Float.toString(bluef) + ")");

                                        // Masking with 0xFFFFFF drops alpha: 0xFF2062AF becomes
                                        // 0x2062AF and formats as "#2062AF", a form
                                        // Color.parseColor accepts in setPerformanceDataToUI and
                                        // onStart.
                                        String strColor = String.format("#%06X", 0xFFFFFF & color);

                                        // Saved both in this performance and as the user's default
                                        // so later performances and launches start with it.
                                        getChatActivity().performanceData.setBackgroundColor(strColor);
                                        getChatActivity().performanceData.save();

                                        UserModel.getUserModel().getUserPreferences().setDefaultBackgroundColor(strColor);
                                        UserModel.getUserModel().getUserPreferences().save();
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                            }
                        }
                    });
                    builder.show();
                }
            }
        });

        // Long press restores the original background, again only outside AR. Only the scene is
        // changed; the stored background values in performanceData and preferences are left as
        // they are.
        pictureButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (getChatActivity().arRenderer.useARRendering() == true) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.getChatActivity());

                    builder.setMessage("You are using A/R - you can only restore the background to default in portrait mode.")
                            .setCancelable(false)
                            .setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(_chatActivity);
                    builder.setTitle("Remove Background");
                    builder.setMessage("Do you want to restore the original background?");
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SBMobileLib.setBackground("none", "none", 0);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return true;
            }
        });

        Button manageButton = (Button) findViewById(R.id.manageButton);
        manageButton.setClickable(true);
        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(_chatActivity, UtteranceManagerActivity.class);
                // The user's data folder is passed as the "folder" extra for
                // UtteranceManagerActivity to read.
                intent.putExtra("folder", UserModel.getUserModel().getDataFolder());
                startActivityForResult(intent, 0);
            }
        });

        // The placeholder is shown in the view while combinedUtterance is cleared, and the view
        // starts invisible; onResume makes it visible.
        TextView tv = (TextView) findViewById(R.id.utterance);

        String text = "Record your voice and the transcription will appear here.";
        getPerformanceData().setCombinedUtterance("");
        tv.setText(text);
        lastTranscription = new String("");
        tv.clearFocus();
        tv.setVisibility(TextView.INVISIBLE);

        // Tapping the utterance first copies the displayed text into the performance data, then
        // opens KeyboardActivity; its return is handled under KEYBOARD_REQUEST.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView tv = (TextView) v;
                getPerformanceData().setCombinedUtterance(tv.getText().toString());

                Intent i = new Intent(getChatActivity(), KeyboardActivity.class);
                startActivityForResult(i, KEYBOARD_REQUEST);
                SBLog.e("SBM", "Utterance Click detected");
            }
        });

        videoView = (MyVideoView) findViewById(R.id.videoView);

        vhView = (ChatAvatarSurfaceView) findViewById(R.id.vhview);
        // Static flag on ChatAvatarSurfaceView, set before the renderer is attached.
        ChatAvatarSurfaceView.sbReloadTexture = true;

        // The renderer is attached before onResume can touch it; touches are forwarded to it only
        // when the device supports AR.
        arRenderer = new ChatRendererAR();
        arRenderer.initRenderer(this);
        this.vhView.setRenderer(arRenderer);

        if (arRenderer.hasARSupport()) {
            this.vhView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return arRenderer.onTouchEvent(event);
                }
            });
        }

        // The bar runs 0..360 and starts at 180, so rotation is progress minus 180: 180 gives 0
        // degrees, 0 gives -180 and 270 gives 90.
        SeekBar rotateBar = (SeekBar) findViewById(R.id.rotateBar);
        rotateBar.setMax(360);
        rotateBar.setProgress(180);
        rotateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {

                float rotateDegree = (float) (progress - 180.0);
                arRenderer.getTransform().rotateDegrees = rotateDegree;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Starting outside transform mode hides the rotation controls and shows the action
        // buttons.
        updateTransformMode(false);
        // This will be turned on later.
        updateARMarker(false);

        // The emoji map is built before onResume calls setPerformanceDataToUI, which emotifies
        // text.
        KeyboardActivity.buildEmojiMap();

        SBLog.e("SBM", "ChatActivity:setAppMode");
        // Local mode is read from the user preferences.
        setAppMode(UserModel.getUserModel().getUserPreferences().getLocalMode());

        // The handler and runnable are created here but not posted; processFinish schedules the
        // first run once the character has loaded.
        updateHandler = new Handler();
        sbupdateRunnable = new MyRunnable(updateHandler);

        ViewTarget target = new ViewTarget(R.id.recordButton, this);
        // The tutorial is built and shown at once; onStart and processFinish hide it again for
        // users who have already seen it.
        showcaseView = new ShowcaseView.Builder(this, true)
                .setTarget(target)
                .withMaterialShowcase()
                .setStyle(R.style.CustomShowcaseTheme2)
                .setOnClickListener(this)
                .setContentText("Welcome to the A/R Avatar Director!")
                .build();
        showcaseView.setButtonText("Next");
        showcaseView.show();

        defaultEmotion = "happy";
        ImageView emotionButton = (ImageView) findViewById(R.id.imageOverallEmotion);
        // Each tap inflates a new popup with seven overall-emotion buttons. Focusable,
        // outside-touchable and given a background drawable, it closes on a touch outside as well
        // as after a choice.
        emotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // initialize a pop up window type
                LayoutInflater layoutInflater
                        = (LayoutInflater) getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.layout_overallemotion, null);
                final PopupWindow popupWindow = new PopupWindow(
                        popupView,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                final View parent = v.getRootView();

                ImageButton angryButton = (ImageButton) popupView.findViewById(R.id.buttonOverallEmoAngry);
                ImageButton surprisedButton = (ImageButton) popupView.findViewById(R.id.buttonOverallEmoSurprised);
                ImageButton happyButton = (ImageButton) popupView.findViewById(R.id.buttonOverallEmoJoy);
                ImageButton sadButton = (ImageButton) popupView.findViewById(R.id.buttonOverallEmoSad);
                ImageButton sarcasmButton = (ImageButton) popupView.findViewById(R.id.buttonOverallEmoNeutral);
                ImageButton chillingButton = (ImageButton) popupView.findViewById(R.id.buttonOverallEmoNothing);
                ImageButton scaredButton = (ImageButton) popupView.findViewById(R.id.buttonOverallEmoScared);

                getChatActivity().setOverallEmotionListener(popupWindow, angryButton, "angry");
                getChatActivity().setOverallEmotionListener(popupWindow, surprisedButton, "surprise");
                getChatActivity().setOverallEmotionListener(popupWindow, happyButton, "happy");
                getChatActivity().setOverallEmotionListener(popupWindow, sadButton, "sad");
                getChatActivity().setOverallEmotionListener(popupWindow, sarcasmButton, "sarcastic");
                getChatActivity().setOverallEmotionListener(popupWindow, scaredButton, "scared");
                getChatActivity().setOverallEmotionListener(popupWindow, chillingButton, "nothing");

                popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

            }
        });


    }

    /**
     * Binds one overall-emotion button. The choice becomes defaultEmotion and its icon replaces
     * the overall emotion image. When the transcription is not blank, the utterance is rebuilt as
     * the tag plus the plain transcription, emotional phrases are cleared and the performance
     * regenerates; the popup is dismissed in every case. Example: value "sad" and transcription
     * "see you soon" give "[sad] see you soon", replacing any inline tags added before.
     */
    protected void setOverallEmotionListener(final PopupWindow popupWindow, final ImageButton button, final String value)
    {
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                getChatActivity().defaultEmotion = value;

                String utterance = ChatActivity.getChatActivity().getPerformanceData().getTranscription();
                ImageView imageView = (ImageView) getChatActivity().findViewById(R.id.imageOverallEmotion);
                imageView.setImageDrawable(button.getDrawable());

                if (!(utterance.trim().equals(""))) {
                    String finalUtterance = "[" + value + "] " + utterance;
                    Log.d("SBM", "After overall emotion: utterance is (" + utterance + ")");

                    getChatActivity().getPerformanceData().setEmotionalPhrases("");
                    getChatActivity().getPerformanceData().setCombinedUtterance(finalUtterance);
                    SpannableString spannable = new SpannableString(finalUtterance);
                    TextView uttView = (TextView) getChatActivity().findViewById(R.id.utterance);
                    KeyboardActivity.emotifySpannable(spannable, false);
                    uttView.setText(spannable);
                    getChatActivity().generatePerformance(button);
                }
                popupWindow.dismiss();
            }
        });
    }


    /**
     * Routes on the saved character: none, or a name without a folder under the mesh directory,
     * opens AvatarSelectionActivity (the missing name is cleared first); otherwise the character
     * is loaded in the background and processFinish continues. After super.onStart the tutorial is
     * hidden for returning users and, when a drag has marked the data as changed and a
     * transcription exists, the performance is generated again.
     */
    @Override
    protected void onStart()
    {
        // Without a usable character, send the user to the avatar selection first.
        final String character = UserModel.getUserModel().getUserPreferences().getCharacter();
        if (character.equals("")) {
            Intent intent = new Intent(this, AvatarSelectionActivity.class);
            startActivity(intent);
        }
        else
        {
            // The mesh folder is looked up by the character name stored in preferences.
            File avatarFolder = new File("/sdcard/avatarchat/mesh/" + character);
            if (avatarFolder.exists() == false)
            {
                UserModel.getUserModel().getUserPreferences().setCharacter("");
                Intent intent = new Intent(this, AvatarSelectionActivity.class);
                startActivity(intent);
            }
            else
            {
                // Setting the delegate to this makes the finished task call processFinish with
                // "loadCharacter".
                ActivityTask loadCharacterTask = new ActivityTask(this, "Loading Character...", "loadCharacter", false);
                loadCharacterTask._delegate = this;
                loadCharacterTask.execute("", "");

            }

            String bgColor = UserModel.getUserModel().getUserPreferences().getDefaultBackgroundColor();
            String bgImage = UserModel.getUserModel().getUserPreferences().getDefaultBackgroundImage();
            if (bgImage == null)
                bgImage = "";

            int bgImageRotate = UserModel.getUserModel().getUserPreferences().getDefaultBackgroundImageRotation();
            try
            {
                // Color.parseColor throws IllegalArgumentException on a malformed string; the
                // catch only logs it.
                int colorVal = Color.parseColor(bgColor);
                float redf = Color.red(colorVal) / 255.0f;
                float greenf = Color.green(colorVal) / 255.0f;
                float bluef = Color.red(colorVal) / 255.0f;
            }
            catch (IllegalArgumentException e)
            {
                SBLog.d("SBM", "Could not parse color "+bgColor+" setting to black.");
            }

            if (!bgImage.equals(""))
            {}

        }
        super.onStart();

        // Runs after super.onStart, so showcaseView already exists from onCreate.
        if (!UserModel.getUserModel().getUserPreferences().getIsFirstTime())
            showcaseView.hide();

        // needsUpdate is set by handleDragEmotion and cleared in onCreate and when a WOZ
        // performance is loaded.
        if (getPerformanceData().getNeedsUpdate() == true) {

            FloatingActionButton chatButton = (FloatingActionButton) findViewById(R.id.chatButton);
            if (getPerformanceData().getTranscription().length() > 0) {
                generatePerformance(chatButton);
            }
        }
    }

    /**
     * Resolves a content Uri to a file path. Without a cursor, as for a file Uri, the Uri's own
     * path is used; otherwise the DATA column of the first row is read and the cursor is closed.
     */
    private String getRealPathFromURIPath(Uri contentURI, Activity activity)
    {
        Cursor cursor = activity.getContentResolver().query(contentURI, null, null, null, null);
        String path = "";
        if (cursor == null) {
            path = contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            path = cursor.getString(idx);
            cursor.close();
        }
        return path;
    }

    /**
     * Returns the clockwise rotation in degrees from the image's EXIF orientation: 90, 180 or 270
     * for the three rotate values and 0 for normal, flipped or missing tags. Any exception, such
     * as an unreadable file, is printed and 0 is returned.
     */
    public int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
            SBLog.e("SBM", "Exit orientation: "+orientation);
            SBLog.e("SBM", "Rotate value: "+rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Handles the results of the screens this activity starts: a gallery pick sets and saves the
     * background image, a crop sets the scene background only, and a keyboard return redraws the
     * performance. Other request codes, such as the 0 used for settings, avatar, share and manager
     * screens, only log.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SBLog.e("SBM", "onActivityResult, request code =  " + String.valueOf(requestCode) + "  , resultCode = " + String.valueOf(resultCode));


        // A gallery result is used only when it succeeded and carries a Uri. Path and EXIF
        // rotation are applied to the scene and saved both in this performance and as the user's
        // defaults.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            //get full path for selected image

            Uri uri = data.getData();
            String filePath = getRealPathFromURIPath(uri, this);

            File file = new File(filePath);
            String fileName = file.getName();
            SBLog.e("SBM", "real file path = " + filePath + "  fileName = " + fileName);

            int imageRotate = getCameraPhotoOrientation(this, uri, filePath);

            SBMobileLib.setBackground(filePath, "background", imageRotate);
            getChatActivity().performanceData.setBackgroundImage(filePath);
            getChatActivity().performanceData.setBackgroundImageRotation(imageRotate);
            getChatActivity().performanceData.save();

            UserModel.getUserModel().getUserPreferences().setDefaultBackgroundImage(filePath);
            UserModel.getUserModel().getUserPreferences().setDefaultBackgroundImageRotation(imageRotate);
            UserModel.getUserModel().getUserPreferences().save();
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            // The cropped image is applied with rotation 0 and only to the scene, without saving
            // it.
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                String filePath = getRealPathFromURIPath(resultUri, this);

                File file = new File(filePath);
                String fileName = file.getName();
                SBLog.e("SBM", "real file path = " + filePath + "  fileName = " + fileName);
                int imageRotate = 0;
                SBMobileLib.setBackground(filePath, "background", imageRotate);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }

        } else if (requestCode == KEYBOARD_REQUEST) {
            // The redraw runs whatever the result code, re-reading performanceData so text edited
            // in KeyboardActivity appears.
            SBLog.e("SBM", "Handling Keyboard request");

            setPerformanceDataToUI(getPerformanceData(), true);
        }

    }


    /**
     * Applies a dropped emotion tag to a target button and the performance. The data is marked as
     * needing an update before anything else, even for an unrecognized tag. Only an exact " [name]
     * " text with the padding spaces matches. Returns true only for an empty clip and false once
     * an item was read. Call it only for drop events; other drag actions carry no clip data, and
     * getClipData would return null.
     */
    protected boolean handleDragEmotion(DragEvent event, ImageButton emotionButton)
    {
        boolean result = true;
        ChatActivity chatActivity = getChatActivity();
        chatActivity.getPerformanceData().setNeedsUpdate(true);

        ClipData clip = event.getClipData();
        if (clip.getItemCount() != 0)
        {

            ClipData.Item item = clip.getItemAt(0);

            String emotionTag = item.coerceToText(getChatActivity().getBaseContext()).toString();
            SBLog.d("SBM", "Drag-n-drop --" + emotionTag + "--");

            if (emotionTag.equals(" [agree] ")) {
                emotionButton.setImageResource(R.drawable.emoji_agree);
                chatActivity.getPerformanceData().setEmotion("agree");
                chatActivity.curEmotion = "agree";
            } else if (emotionTag.equals(" [happy] ")) {
                emotionButton.setImageResource(R.drawable.emoji_happy);
                chatActivity.getPerformanceData().setEmotion("happy");
                chatActivity.curEmotion = "happy";

            } else if (emotionTag.equals(" [disagree] ")) {
                emotionButton.setImageResource(R.drawable.emoji_disagree);
                chatActivity.getPerformanceData().setEmotion("disagree");
                chatActivity.curEmotion = "disagree";

            } else if (emotionTag.equals(" [sad] ")) {
                emotionButton.setImageResource(R.drawable.emoji_sad);
                chatActivity.getPerformanceData().setEmotion("sad");
                chatActivity.curEmotion = "sad";

            } else if (emotionTag.equals(" [angry] ")) {
                emotionButton.setImageResource(R.drawable.emoji_angry);
                chatActivity.getPerformanceData().setEmotion("angry");
                chatActivity.curEmotion = "angry";
            } else if (emotionTag.equals(" [surprise] ")) {
                emotionButton.setImageResource(R.drawable.emoji_surprised);
                chatActivity.getPerformanceData().setEmotion("surprise");
                chatActivity.curEmotion = "surprise";
            } else if (emotionTag.equals(" [sarcastic] ")) {
                emotionButton.setImageResource(R.drawable.emoji_sarcastic);
                chatActivity.getPerformanceData().setEmotion("sarcastic");
                chatActivity.curEmotion = "sarcastic";
            } else if (emotionTag.equals(" [scared] ")) {
                emotionButton.setImageResource(R.drawable.emoji_scared);
                chatActivity.getPerformanceData().setEmotion("scared");
                chatActivity.curEmotion = "scared";
            } else if (emotionTag.equals(" [nothing] ")) {
                emotionButton.setImageResource(R.drawable.emoji_nothing);
                chatActivity.getPerformanceData().setEmotion("nothing");
                chatActivity.curEmotion = "nothing";
            }

            result = false;

        }

        return result;
    }

    /**
     * Any denied permission shows a dialog that ends the process; when every permission is granted
     * and no character is set, avatar selection opens. An empty permissions array, as with a
     * cancelled request, gives 0 granted out of 0 and counts as all granted.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {

        int numGranted = 0;
        for (int p = 0; p < permissions.length; p++) {
            if (grantResults[p] == PackageManager.PERMISSION_GRANTED)
                numGranted++;
        }

        if (numGranted != permissions.length) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("Chat avatars needs those permissions to run properly. You can restart the app and enable those permissions.")
                    .setCancelable(false)
                    .setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            moveTaskToBack(true);
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            if (performanceData.getCharacter().equals("") == true) {
                Intent intent = new Intent(this, AvatarSelectionActivity.class);
                startActivity(intent);
            }
        }

    }

    /**
     * The shadow drawable is a static field, so each new builder replaces the one all builders
     * draw. It is a light-gray rectangle half the size of the view with the touch point at its
     * center: a 200x120 view gives a 100x60 shadow touched at (50, 30).
     */
    protected static class MyDragShadowBuilder extends View.DragShadowBuilder {

        // The drag shadow image, defined as a drawable thing
        private static Drawable shadow;

        // Defines the constructor for myDragShadowBuilder
        public MyDragShadowBuilder(View v) {

            // Stores the View parameter passed to myDragShadowBuilder.
            super(v);

            // Creates a draggable image that will fill the Canvas provided by the system.
            shadow = new ColorDrawable(Color.LTGRAY);
        }

        // Defines a callback that sends the drag shadow dimensions and touch point back to the
        // system.
        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            // Defines local variables
            int width;
            int height;

            // Sets the width of the shadow to half the width of the original View
            width = getView().getWidth() / 2;

            // Sets the height of the shadow to half the height of the original View
            height = getView().getHeight() / 2;

            // Sets the size parameter's width and height values. These get back to the system
            // through the size parameter.
            shadow.setBounds(0, 0, width, height);
            size.set(width, height);

            // Sets the touch point's position to be in the middle of the drag shadow
            touch.set(width / 2, height / 2);
        }

        // Defines a callback that draws the drag shadow in a Canvas that the system constructs
        // from the dimensions passed in onProvideShadowMetrics().
        @Override
        public void onDrawShadow(Canvas canvas) {

            // Draws the ColorDrawable in the Canvas passed in from the system.
            shadow.draw(canvas);
        }
    }

    /**
     * Accepts only plain-text drags. Entry, exit, drop and end redraw the view and return true,
     * location events are ignored with true, and unknown actions are logged and return false.
     */
    protected class myDragEventListener implements View.OnDragListener
    {

        // This is the method that the system calls when it dispatches a drag event to the
        // listener.
        public boolean onDrag(View v, DragEvent event)
        {

            // Defines a variable to store the action type for the incoming event
            int action = event.getAction();

            // Handles each of the expected events
            switch (action) {

                case DragEvent.ACTION_DRAG_STARTED:

                    // Determines if this View can accept the dragged data
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

                        // Invalidate the view to force a redraw
                        v.invalidate();

                        // returns true to indicate that the View can accept the dragged data.
                        return true;

                    }

                    // Returns false. During the current drag and drop operation, this View will
                    // not receive events again until ACTION_DRAG_ENDED is sent.
                    return false;

                case DragEvent.ACTION_DRAG_ENTERED:

                    // Invalidate the view to force a redraw
                    v.invalidate();

                    return true;

                case DragEvent.ACTION_DRAG_LOCATION:

                    // Ignore the event
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:

                    // Invalidate the view to force a redraw
                    v.invalidate();

                    // Returns true; the value is ignored.
                    return true;

                case DragEvent.ACTION_DROP:

                    // Gets the item containing the dragged data
                    ClipData.Item item = event.getClipData().getItemAt(0);

                    // Gets the text data from the item.
                    String dragData = item.getText().toString();

                    // Invalidates the view to force a redraw
                    v.invalidate();


                    // Returns true. DragEvent.getResult() will return true.
                    return true;

                case DragEvent.ACTION_DRAG_ENDED:

                    // Invalidates the view to force a redraw
                    v.invalidate();

                    if (event.getResult())
                    {
                        ;
                    }

                    // returns true; the value is ignored.
                    return true;

                // An unknown action type was received.
                default:
                    SBLog.e("DragDrop Example", "Unknown action type received by OnDragListener.");
                    break;
            }

            return false;
        }
    }


    /**
     * Hides the recording, chat, utterance and emotion controls and the menu scroller, then
     * appends a new row to mainControlLayout with a back arrow that calls hideWOZ and a scroller
     * of up to 20 saved utterances. Each call appends another row; hideWOZ removes them. Row
     * heights copy the menu scroller's height, read before it is set to GONE.
     */
    public void showWOZ() {

        enableWOZ = true;

        FloatingActionButton recordButton = (FloatingActionButton) findViewById(R.id.recordButton);
        recordButton.setVisibility(View.INVISIBLE);
        FloatingActionButton chatButton = (FloatingActionButton) findViewById(R.id.chatButton);
        chatButton.setVisibility(View.INVISIBLE);

        TextView tv = (TextView) findViewById(R.id.utterance);
        tv.setVisibility(TextView.INVISIBLE);
        ImageView overallEmotionButton = (ImageView) findViewById(R.id.imageOverallEmotion);
        overallEmotionButton.setVisibility(View.INVISIBLE);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainControlLayout);

        HorizontalScrollView menuScroller = (HorizontalScrollView) findViewById(R.id.scrollerMenu);
        int height = menuScroller.getHeight();
        menuScroller.setVisibility(View.GONE);

        // Create another linear layout to display the control
        LinearLayout ll = new LinearLayout(this);
        mainLayout.addView(ll);

        int color = Color.parseColor("#FFFFFF");
        ll.setBackgroundColor(color);
        ImageView btn = new ImageView(this);
        ll.addView(btn);

        btn.setImageResource(R.drawable.arrow_left_25px);
        btn.setMaxWidth(30);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
        btn.setLayoutParams(lp);
        btn.setBackgroundTintList(ColorStateList.valueOf(0xff454545));

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getChatActivity().hideWOZ();
            }
        });

        HorizontalScrollView wozScroller = new HorizontalScrollView(this);
        LinearLayout.LayoutParams wozscrollerlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
        wozScroller.setLayoutParams(wozscrollerlp);
        ll.addView(wozScroller);

        LinearLayout wozLayout = new LinearLayout(this);
        LinearLayout.LayoutParams wozlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
        wozLayout.setLayoutParams(wozlp);
        wozScroller.addView(wozLayout);

        // Loads the saved performances list from the fixed avatarchat folder and its utterance and
        // behavior text files.
        ArrayList<UtteranceHolder> utteranceList = UtteranceManagerActivity.getPerformanceList("/sdcard/avatarchat",
                "/sdcard/avatarchat/utterances.txt", "/sdcard/avatarchat/behaviors.txt", false);

        final int MAXWOZUTTS = 20;
        final int MAXLETTERS = 80;

        // At most MAXWOZUTTS entries are shown.
        for (int u = 0; u < utteranceList.size() && u < MAXWOZUTTS; u++) {

            TextView wozutt = new TextView(this);
            wozutt.setTextSize(10);
            Drawable textBackground = getResources().getDrawable(R.drawable.rounded_edittext);
            wozutt.setBackground(textBackground);

            // Each cell is a third of the menu scroller's width, so about three show at once.
            int txtWidth = menuScroller.getWidth() / 3;
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(txtWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            wozutt.setLayoutParams(lp1);

            String folderName = utteranceList.get(u)._folderName;
            String utterance = utteranceList.get(u)._utterance;
            String restrictedUtterance = utterance;


            // Text is fitted to 80 characters plus "...": a 10-character utterance gets 70 spaces
            // appended and "..." for 83 characters, and a 100-character one keeps its first 79
            // characters plus "..." for 82.
            if (utterance.length() <= MAXLETTERS) {
                int padding = MAXLETTERS - utterance.length();
                for (int p = 0; p < padding; p++)
                    restrictedUtterance += " ";
                restrictedUtterance += "...";
            } else {
                restrictedUtterance = restrictedUtterance.substring(0, MAXLETTERS - 1) + "...";
            }

            SpannableString spannable = new SpannableString(restrictedUtterance);
            KeyboardActivity.emotifySpannable(spannable, false);
            wozutt.setText(spannable);
            // The folder name stored as the tag is what the click handler reads back; it must be
            // non-empty because its first character is examined.
            wozutt.setTag(utteranceList.get(u)._folderName);
            wozLayout.addView(wozutt);
            wozutt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PerformanceData pdata = getChatActivity().getPerformanceData();
                    String location = (String) v.getTag();

                    // Folders starting with a digit are saved performances; anything else is a direct behavior.
                    if (!Character.isDigit(location.charAt(0)))
                        SBMobileLib.executeSB("playDirectBehavior('"+location+"', 'character')");
                    else {

                        // A saved performance is loaded from its folder under the data folder and
                        // replaces the activity's performanceData; needsUpdate is cleared,
                        // lastTranscription is updated, the utterance stays hidden in the UI and
                        // the performance is generated.
                        pdata = new PerformanceData(UserModel.getUserModel().getDataFolder()+"/"+location);
                        pdata.load();
                        SBLog.d("SBM", "Loaded combined utterance = "+pdata.getCombinedUtterance()+" from "+location);
                        pdata.setNeedsUpdate(false);
                        getChatActivity().lastTranscription = pdata.getCombinedUtterance();
                        getChatActivity().performanceData = pdata;
                        getChatActivity().setPerformanceDataToUI(pdata, false);
                        getChatActivity().generatePerformance(v);
                    }
                }
            });
        }
    }

    /**
     * Undoes showWOZ: the controls and menu scroller are visible again and every child of
     * mainControlLayout other than the menu scroller and the recording progress layout is removed,
     * including rows added by repeated showWOZ calls.
     */
    public void hideWOZ() {

        enableWOZ = false;

        FloatingActionButton recordButton = (FloatingActionButton) findViewById(R.id.recordButton);
        recordButton.setVisibility(View.VISIBLE);
        FloatingActionButton chatButton = (FloatingActionButton) findViewById(R.id.chatButton);
        chatButton.setVisibility(View.VISIBLE);

        TextView tv = (TextView) findViewById(R.id.utterance);
        tv.setVisibility(TextView.VISIBLE);
        ImageView overallEmotionButton = (ImageView) findViewById(R.id.imageOverallEmotion);
        overallEmotionButton.setVisibility(View.VISIBLE);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainControlLayout);
        HorizontalScrollView menuScroller = (HorizontalScrollView) findViewById(R.id.scrollerMenu);
        menuScroller.setVisibility(View.VISIBLE);

        LinearLayout recordingLayout = (LinearLayout) findViewById(R.id.layoutRecordingProgress);

        // Remove all views not being displayed
        for (int c = mainLayout.getChildCount() - 1; c >= 0; c--) {
            // Indexing backward, so a removal does not shift the children still to visit.
            View v = mainLayout.getChildAt(c);
            if (v != menuScroller && v != recordingLayout)
                mainLayout.removeView(v);
        }
    }
}
