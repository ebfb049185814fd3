package com.dortetor.chatavatars;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.SeekBar;

import edu.bellalia.ict.sbmobile.SBLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class KeyboardActivity extends AppCompatActivity {

    // Filled by buildEmojiMap(), which needs the chat activity to exist
    static HashMap<String, Drawable> emojiMap = new HashMap<String, Drawable>();
    // Filled by buildEmojiMap(), which needs the chat activity to exist
    static HashMap<String, Drawable> smallEmojiMap = new HashMap<String, Drawable>();

    protected ViewGroup _rootViewGroup = null;
    protected String curEmotion;
    protected Vector<ImageButton> emotionButtons;

    public static HashMap<String, Drawable> getEmojiMap() {
        return emojiMap;
    }

    public static HashMap<String, Drawable> getSmallEmojiMap() {
        return smallEmojiMap;
    }

    /**
     * Scans for bracketed tags such as "[sad]" and puts an ImageSpan over each one found as a key
     * of the chosen map. The text itself is left as it is. Returns true if at least one span was
     * attached. Empty text returns false straight away.
     */
    public static boolean emotifySpannable(Spannable s, boolean useSmallIcon) {
        boolean didSubstitution = false;
        int length = s.length();
        if (length > 0) {
            HashMap<String, Drawable> iconMap = KeyboardActivity.getEmojiMap();
            if (useSmallIcon) {
                iconMap = KeyboardActivity.getSmallEmojiMap();
            }
            // While this is true, a further "[" does not restart the tag. For "[a[sad]" the tag
            // becomes "[a[sad]", which matches no key. A tag still open at the end of the text is
            // dropped.
            boolean isLookingForEnd = false;
            StringBuilder tag = new StringBuilder();
            int curStart = 0;
            int curPos = 0;
            int curLength = 0;
            for (curPos = 0; curPos < length; curPos++) {
                String ch = s.subSequence(curPos, curPos + 1).toString();
                if (isLookingForEnd == false) {
                    // The map keys include both brackets, so the "[" must be part of the tag text.
                    if (ch.equals("[")) {
                        tag = new StringBuilder();
                        // Start from this character
                        curStart = curPos;
                        Log.e("SBM", "   Entering tag at " + curStart);
                        isLookingForEnd = true;
                        curLength = 0;
                    }
                }
                // Because we have the "if" statement above, we can use
                // the same var. So don't change the "if" into an if/else
                if (isLookingForEnd == true) {
                    // Fill up tag builder
                    tag.append(ch);
                    curLength++;
                    if (ch.equals("]")) {
                        // Found the end
                        isLookingForEnd = false;
                        String tagString = tag.toString();
                        // The end is exclusive. In "hi [sad]" the tag starts at 3 and has length
                        // 5, so the span covers 3 to 8.
                        int curEnd = curStart + curLength;
                        Log.e("SBM", "Tag: " + tagString
                                + ", started at: " + curStart + ", finished at " + curEnd
                                + ", length: " + curLength);
                        // Lookup is exact and case-sensitive. An unknown tag such as "[Sad]" stays
                        // as plain text.
                        Drawable curDrawable = iconMap.get(tagString);
                        if (curDrawable != null) {
                            // We have a match!
                            ImageSpan span = new ImageSpan(
                                    curDrawable,
                                    ImageSpan.ALIGN_BASELINE);
                            // Attach the span to the original text
                            s.setSpan(span, curStart, curEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            didSubstitution = true;
                        }

                    }
                }

            }
        }
        return didSubstitution;
    }

    /**
     * Precondition: ChatActivity.getChatActivity() must already return the live chat activity,
     * because its resources are used to load the icons.
     */
    public static void buildEmojiMap() {
        // Make sure we only build the map once
        if (emojiMap.size() == 0) {
            ChatActivity chatActivity = ChatActivity.getChatActivity();
            emojiMap.clear();
            emojiMap.put("[agree]", chatActivity.getResources().getDrawable(R.drawable.emoji_agree));
            emojiMap.put("[disagree]", chatActivity.getResources().getDrawable(R.drawable.emoji_disagree));
            emojiMap.put("[sad]", chatActivity.getResources().getDrawable(R.drawable.emoji_sad));
            emojiMap.put("[angry]", chatActivity.getResources().getDrawable(R.drawable.emoji_angry));
            emojiMap.put("[surprise]", chatActivity.getResources().getDrawable(R.drawable.emoji_surprised));
            emojiMap.put("[sarcastic]", chatActivity.getResources().getDrawable(R.drawable.emoji_sarcastic));
            emojiMap.put("[happy]", chatActivity.getResources().getDrawable(R.drawable.emoji_happy));
            emojiMap.put("[scared]", chatActivity.getResources().getDrawable(R.drawable.emoji_scared));
            emojiMap.put("[nothing]", chatActivity.getResources().getDrawable(R.drawable.emoji_nothing));

            // Set the bounds for all the icons
            for (Map.Entry<String, Drawable> entry : emojiMap.entrySet()) {
                Drawable curDrawable = entry.getValue();
                // The regular icon is drawn at half its intrinsic size, so a 64x64 drawable shows
                // as 32x32.
                curDrawable.setBounds(0, 0, curDrawable.getIntrinsicWidth() / 2, curDrawable.getIntrinsicHeight() / 2);
                // The copy comes from a new drawable taken from the constant state. It has its own
                // bounds, so setting bounds on it does not move the regular icon.
                smallEmojiMap.put(entry.getKey(), entry.getValue().getConstantState().newDrawable());
            }
            // Now set the new bounds
            for (Map.Entry<String, Drawable> entry : smallEmojiMap.entrySet()) {
                Drawable curDrawable = entry.getValue();
                // The small copies get the same half-size rule, 64x64 to 32x32.
                curDrawable.setBounds(0, 0, curDrawable.getIntrinsicWidth() / 2, curDrawable.getIntrinsicHeight() / 2);
            }
        }
    }

    /**
     * Deactivated buttons are washed light gray. SRC_IN fills every opaque pixel with the gray,
     * and a null filter brings back the normal colors. Either drawable may be absent, so both are
     * null-checked.
     */
    protected void changeImageButtonStatus(ImageButton ib, boolean isActivated) {
        ib.setActivated(isActivated);
        Drawable d = ib.getBackground();
        Drawable d2 = ib.getDrawable();

        if (isActivated) {
            if (d != null) {
                d.setColorFilter(null);
            }
            if (d2 != null) {
                d2.setColorFilter(null);
            }
        } else {
            if (d != null) {
                d.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            }
            if (d2 != null) {
                d2.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    // Tints the background of the given button and of every other
    // emotion button white
    protected void selectEmotionButton(ImageButton ib) {
        Drawable d = ib.getBackground();
        d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        for (int i = 0; i < emotionButtons.size(); i++) {
            ImageButton ibStart = emotionButtons.get(i);
            if (ib != ibStart) {
                Drawable d2 = ibStart.getBackground();
                d2.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }
    }


    protected void setEmotionListener(ImageButton bt, String emotion) {
        final String strEmotion = emotion;
        bt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Create a new ClipData.
                // This is done in two steps to provide clarity. The convenience method
                // ClipData.newPlainText() can create a plain text ClipData in one step.

                // Create a new ClipData.Item holding the emotion tag
                ClipData.Item item = new ClipData.Item(" [" + strEmotion + "] ");

                Log.e("SBM", "LongClickListener, view = " + getResources().getResourceEntryName(v.getId()));

                // Create a new ClipData using the tag as a label, the plain text MIME type, and
                // the already-created item. This will create a new ClipDescription object within the
                // ClipData, and set its MIME type entry to "text/plain"
                String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                // The label is the button's view tag, cast to CharSequence. The layout must give
                // each emotion button a text tag, or the cast fails.
                ClipData data = new ClipData((CharSequence) v.getTag(), mimeTypes, item);

                // Instantiates the drag shadow builder.
                View.DragShadowBuilder shadowBuilder = new MyDragShadowBuilder(v);

                // Starts the drag

                v.startDrag(data,           // the data to be dragged
                        shadowBuilder,      // the drag shadow builder
                        null,          // no need to use local data
                        0              // flags (not currently used, set to 0)
                );
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SBLog.e("SBM", "KeyboardActivity::onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_keyboard);

        // android.R.id.content is the frame that holds the inflated layout.
        _rootViewGroup = (ViewGroup) findViewById(android.R.id.content);

        // Important: initialize this string. Otherwise we will get a null pointer exception
        curEmotion = "";

        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        // Enable the Up button
        ab.setDisplayHomeAsUpEnabled(true);

        UtteranceEmotionTextView editText = (UtteranceEmotionTextView) findViewById(R.id.utterance);


        // This must run before onStart, where emotifySpannable reads the map.
        KeyboardActivity.buildEmojiMap();
        emotionButtons = new Vector<ImageButton>();


        myDragEventListener dragListener = new myDragEventListener();


        ImageButton buttonEmoAgree = (ImageButton) findViewById(R.id.butonEmoAgree);
        setEmotionListener(buttonEmoAgree, "agree");
        buttonEmoAgree.setOnDragListener(new myDragEventListener());
        emotionButtons.add(buttonEmoAgree);

        ImageButton buttonEmoDisagree = (ImageButton) findViewById(R.id.buttonEmoDisagree);
        setEmotionListener(buttonEmoDisagree, "disagree");
        buttonEmoDisagree.setOnDragListener(new myDragEventListener());
        emotionButtons.add(buttonEmoDisagree);

        ImageButton buttonEmoSad = (ImageButton) findViewById(R.id.buttonEmoSad);
        setEmotionListener(buttonEmoSad, "sad");
        buttonEmoSad.setOnDragListener(new myDragEventListener());
        emotionButtons.add(buttonEmoSad);

        ImageButton buttonEmoAngry = (ImageButton) findViewById(R.id.buttonEmoAngry);
        setEmotionListener(buttonEmoAngry, "angry");
        buttonEmoAngry.setOnDragListener(new myDragEventListener());
        emotionButtons.add(buttonEmoAngry);

        ImageButton buttonEmoSurprised = (ImageButton) findViewById(R.id.buttonEmoSurprised);
        // The tag text, not the button id, decides which icon is used. This button sends
        // "surprise", matching the "[surprise]" key.
        setEmotionListener(buttonEmoSurprised, "surprise");
        buttonEmoSurprised.setOnDragListener(new myDragEventListener());
        emotionButtons.add(buttonEmoSurprised);

        ImageButton buttonEmoNeutral = (ImageButton) findViewById(R.id.buttonEmoNeutral);
        // This button id says neutral but it sends the "sarcastic" tag.
        setEmotionListener(buttonEmoNeutral, "sarcastic");
        buttonEmoNeutral.setOnDragListener(new myDragEventListener());
        emotionButtons.add(buttonEmoNeutral);

        ImageButton buttonEmoJoy = (ImageButton) findViewById(R.id.buttonEmoJoy);
        setEmotionListener(buttonEmoJoy, "happy");
        buttonEmoJoy.setOnDragListener(new myDragEventListener());
        emotionButtons.add(buttonEmoJoy);

        ImageButton buttonEmoScared = (ImageButton) findViewById(R.id.buttonEmoScared);
        setEmotionListener(buttonEmoScared, "scared");
        buttonEmoScared.setOnDragListener(new myDragEventListener());
        emotionButtons.add(buttonEmoScared);

        ImageButton buttonEmoNothing = (ImageButton) findViewById(R.id.buttonEmoNothing);
        setEmotionListener(buttonEmoNothing, "nothing");
        buttonEmoNothing.setOnDragListener(new myDragEventListener());
        emotionButtons.add(buttonEmoNothing);

        // By default, the "nothing" emotion is selected
        selectEmotionButton(buttonEmoNothing);

        // Add in the intensity seekbar
        SeekBar intensityBar = (SeekBar) findViewById(R.id.intensityBar);
        // The scale runs 0 to 10, so one step equals 0.1 of intensity.
        intensityBar.setMax(10);
        // The stored intensity is a fraction. It is truncated, not rounded, so 0.37 gives 3. It is
        // not snapped until the bar first changes.
        int intensity = (int) (10.0 * (ChatActivity.getChatActivity().getPerformanceData().getIntensity()));
        intensityBar.setProgress(intensity);

        intensityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Snap to one of three levels
                if (progress < 3) {
                    seekBar.setProgress(0);
                } else if (progress < 7) {
                    seekBar.setProgress(5);
                } else {
                    seekBar.setProgress(10);
                }

                ChatActivity chatActivity = ChatActivity.getChatActivity();
                PerformanceData pd = chatActivity.getPerformanceData();
                // This flags an update on every change, including the snapped call back.
                pd.setNeedsUpdate(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        SBLog.e("SBM", "KeyboardActivity::onStart");
        // Get the activity that we started from
        ChatActivity chatActivity = ChatActivity.getChatActivity();

        UtteranceEmotionTextView editText = (UtteranceEmotionTextView) findViewById(R.id.utterance);

        // The text is reloaded from the chat activity every time the activity becomes visible. Any
        // edit not yet written back through onDoneKeyboard is replaced.
        String utterance = chatActivity.getPerformanceData().getCombinedUtterance();
        SpannableString ss = new SpannableString(utterance);
        // Large icons are used here. The result is ignored, so text without tags is shown
        // unchanged.
        KeyboardActivity.emotifySpannable(ss, false);
        editText.setText(ss);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Going "back" finishes the keyboard the same way as the "home" button
    // of the ActionBar.
    @Override
    public void onBackPressed() {
        ChatActivity chatActivity = ChatActivity.getChatActivity();
        onDoneKeyboard(chatActivity);
    }

    /**
     * This writes the text and intensity back to the chat activity's PerformanceData, then closes
     * the keyboard and this activity. The Up button and Back both end here.
     */
    private void onDoneKeyboard(ChatActivity chatActivity) {
        UtteranceEmotionTextView editText = (UtteranceEmotionTextView) findViewById(R.id.utterance);

        String oldCombinedUtterance = chatActivity.getPerformanceData().getCombinedUtterance();
        // The old value must be read before this set, or the comparison below would always see
        // equal strings.
        chatActivity.getPerformanceData().setCombinedUtterance(editText.getText().toString());
        // Now check the current setting for the combined utterance and see
        // if it is different than the previous one
        String curCombinedUtterance = chatActivity.getPerformanceData().getCombinedUtterance();
        // The update flag is only set when the text really changed. It is never cleared here.
        if (curCombinedUtterance.compareTo(oldCombinedUtterance) != 0) {
            chatActivity.getPerformanceData().setNeedsUpdate(true);
        }
        SeekBar intensityBar = (SeekBar) findViewById(R.id.intensityBar);
        int intensityBarCur = intensityBar.getProgress();
        int intensityBarMax = intensityBar.getMax();
        // Progress is turned back into a fraction, so progress 5 of max 10 gives 0.5. The max is
        // set to 10 in onCreate, so there is no division by zero.
        float intensityFraction = (float) intensityBarCur / intensityBarMax;
        chatActivity.getPerformanceData().setIntensity(intensityFraction);


        // Release the keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before finish() while the edit text still has a window token.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        Intent returnIntent = new Intent(this, ChatActivity.class);
        setResult(RESULT_OK, returnIntent);
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        ChatActivity chatActivity = ChatActivity.getChatActivity();
        boolean result;

        int id = item.getItemId();
        SBLog.e("SBM", "onOptionsItemSelected, item = " + String.valueOf(id));

        switch (id) {
            case android.R.id.home:
                onDoneKeyboard(chatActivity);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

    /**
     * The shadow drawable is static, so all builders share one instance. Each new builder replaces
     * it with a fresh light-gray fill.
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

            // The drag shadow is a ColorDrawable. This sets its dimensions to be the same as the
            // Canvas that the system will provide. As a result, the drag shadow will fill the
            // Canvas.
            shadow.setBounds(0, 0, width, height);

            // Sets the size parameter's width and height values. These get back to the system
            // through the size parameter.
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

    // Accepts plain text drags and redraws the view on each drag event.
    protected class myDragEventListener implements View.OnDragListener {

        // This is the method that the system calls when it dispatches a drag event to the
        // listener.
        @Override
        public boolean onDrag(View v, DragEvent event) {

            // Defines a variable to store the action type for the incoming event
            final int action = event.getAction();

            // Handles each of the expected events
            switch (action) {

                case DragEvent.ACTION_DRAG_STARTED:

                    // Determines if this View can accept the dragged item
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

                // Location updates need no redraw, but true must still be returned while the drag
                // is accepted.
                case DragEvent.ACTION_DRAG_LOCATION:

                    // Ignore the event
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:

                    // Invalidate the view to force a redraw
                    v.invalidate();

                    return true;

                case DragEvent.ACTION_DROP:

                    // Gets the item containing the dragged data
                    ClipData.Item item = event.getClipData().getItemAt(0);

                    // Gets the text data from the item.
                    String dragData = item.getText().toString();

                    // Invalidate the view to force a redraw
                    v.invalidate();

                    // Returns true. DragEvent.getResult() will return true.
                    return true;

                case DragEvent.ACTION_DRAG_ENDED:

                    // Invalidates the view to force a redraw
                    v.invalidate();

                    // The result is true only if some listener returned true for ACTION_DROP.
                    if (event.getResult()) {

                        Snackbar.make(v, "The drop was handled.", Snackbar.LENGTH_LONG).show();

                    } else {

                        Snackbar.make(v, "The drop didn't work.", Snackbar.LENGTH_LONG).show();
                    }

                    // returns true; the value is ignored.
                    return true;

                default:

                    // An unknown action type was received.
                    SBLog.e("DragDrop Example", "Unknown action type received by OnDragListener.");

                    // False marks the unknown event as not handled.
                    return false;
            }

        }
    }


}
