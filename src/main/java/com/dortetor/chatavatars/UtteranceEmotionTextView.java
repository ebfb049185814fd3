/*
 * Accepts dragged emotion tags into an editable utterance and places them among the words already
 * typed. On a drop, onDragEvent splits the plain text into whitespace-separated tokens, treating
 * those that start with '[' as emotions. It finds the token the drop offset falls before or
 * inside, then rebuilds the text with the tag inserted or with a neighbouring tag replaced. Every
 * rebuild is a setText followed by doneEmojiDrop, which reapplies emotion spans through
 * KeyboardActivity.emotifySpannable. The back-key release is also consumed before the input method
 * sees it.
 */
package com.dortetor.chatavatars;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.widget.EditText;

import edu.bellalia.ict.sbmobile.SBLog;

import java.util.Vector;

/**
 * Extends editable text view so that it pastes a spannable-string
 * instead of a string
 */
public class UtteranceEmotionTextView extends EditText {

    public UtteranceEmotionTextView(Context context) {
        super(context);
    }

    public UtteranceEmotionTextView(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
    }
    public UtteranceEmotionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Wraps the current plain characters in a new SpannableString, so all earlier spans are
     * discarded and emotifySpannable lays them down afresh; the drop branches call it after their
     * own setText and pass its true on as the drop being handled.
     */
    boolean doneEmojiDrop()
    {
        // re-apply the emotion spans to the text
        String sentence = getText().toString();
        SpannableString spannable = new SpannableString(sentence);
        KeyboardActivity.emotifySpannable(spannable, false);
        setText(spannable);
        return true;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Returning true for the back key's ACTION_UP keeps that release from the input method and
        // the default handling; the key-down and every other key still reach super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // consume the back key release
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DROP) {
            ChatActivity cactivity = ChatActivity.getChatActivity();
            // Set before the clip is checked, so even a drop with no items raises the flag.
            cactivity.getPerformanceData().setNeedsUpdate(true);
            // Character index nearest the drop point; it is compared below with the inclusive
            // token bounds.
            int offset = this.getOffsetForPosition(event.getX(), event.getY());
            ClipData cdata = event.getClipData();

            if (cdata.getItemCount() == 0) {
                return false;
            } else {
                ClipData.Item cid = cdata.getItemAt(0);
                // Only the first clip item is used, coerced to text.
                String emot = cid.coerceToText(getContext()).toString();
                SBLog.d("SBM", "Drag-n-drop " + emot);
                String curText = getText().toString();
                SBLog.d("SBM", "Cur text is " + curText);

                // compute start of every word and end of every word
                Vector<Integer> wordStart = new Vector<>();
                // The four vectors run in parallel, one entry per token; wordEnd holds the
                // inclusive index of the token's last character, while wordStr is cut with an
                // exclusive end one past it.
                Vector<Integer> wordEnd = new Vector<>();
                Vector<String> wordType = new Vector<>();
                Vector<String> wordStr = new Vector<>();
                int x = 0;
                char lastc = ' ';  // character that was before the current character
                boolean inWord = false;

                // For "hi [happy] there" the scan yields starts 0, 3, 11, ends 1, 9, 15, and types
                // word, emotion, word.
                for (x = 0; x < curText.length(); x++) {
                    char c = curText.charAt(x);
                    if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                        // Only the first whitespace after a token closes it and resets lastc to a
                        // space; later whitespace in the same run is skipped, so no empty tokens
                        // arise.
                        if (lastc == ' ') {
                        } else if (inWord) {
                            // end of the current word
                            wordEnd.add(Integer.valueOf(x - 1));
                            String cs = curText.substring(wordStart.elementAt(wordStart.size() - 1).intValue(), x);
                            wordStr.add(cs);
                            inWord = false;
                            lastc = ' ';
                        } else {
                            lastc = c;
                        }
                    } else {
                        if (!inWord) {
                            inWord = true;
                            lastc = c;
                            wordStart.add(Integer.valueOf(x));
                            // The type rests on the first character alone: any token opening with
                            // '[' counts as an emotion.
                            if (c == '[') {
                                wordType.add("emotion");
                            } else {
                                wordType.add("word");
                            }
                        } else {
                            lastc = c;
                        }
                    }
                }
                // Text that does not end in whitespace leaves its last token open; it is closed
                // here at the final index.
                if (inWord) {
                    wordEnd.add(Integer.valueOf(curText.length() - 1));
                    int sz = wordStart.size();
                    String cs = curText.substring(wordStart.elementAt(sz - 1).intValue(), wordEnd.elementAt(sz - 1).intValue() + 1);
                    wordStr.add(cs);
                }
                for (x = 0; x < wordStart.size(); x++) {
                    SBLog.d("SBM", "Word start = " + Integer.toString(wordStart.elementAt(x)) +
                            " end = " + Integer.toString(wordEnd.elementAt(x)) +
                            " " + wordStr.elementAt(x));
                }

                // Any dropped text containing "nothing" strips every emotion token; the rebuild
                // joins words with single spaces and ends in one, so "hi [happy] there" becomes
                // "hi there ".
                if (emot.indexOf("nothing") >= 0) {
                    // remove all emotions, keep only the words
                    StringBuilder sb = new StringBuilder();
                    for (int y = 0; y < wordStart.size(); y++) {
                        if (wordType.elementAt(y) == "word") {
                            sb.append(wordStr.elementAt(y));
                            sb.append(" ");
                        }
                    }
                    setText(sb.toString());
                    SBLog.d("SBM", "0)  " + getText());
                    return doneEmojiDrop();
                }

                for (x = 0; x < wordStart.size(); x++) {
                    // Picks the first token whose inclusive end is at or past the offset, so the
                    // drop lies in the gap before it or inside it; an offset past every token
                    // leaves the loop.
                    if (offset <= wordEnd.elementAt(x)) {
                        // either ahead of word[x]
                        // or within x
                        if ((offset <= wordStart.elementAt(x)) && ((x == 0) || (offset > wordEnd.elementAt(x - 1)))) {
                            // special case
                            // word[x] could be emotion or could be word
                            if (wordType.elementAt(x) == "word") {
                                // Here the tag is prefixed to the unchanged text with no space,
                                // e.g. "[sad]hi there"; the other branches rebuild from tokens and
                                // normalise the spacing.
                                if (x == 0) {
                                    // just add to the beginning
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(emot);
                                    sb.append(curText);
                                    setText(sb.toString());
                                    SBLog.d("SBM", "1)  " + getText());
                                    return doneEmojiDrop();
                                } else {
                                    if (wordType.elementAt(x - 1) == "word") {
                                        // insert the emotion before word[x]
                                        StringBuilder sb = new StringBuilder();
                                        // For "hi there" with offset 2, x is 1 and the result is
                                        // "hi [sad]there ", with the tag joined to the word after
                                        // it.
                                        for (int y = 0; y < wordStart.size(); y++) {
                                            if (y == x) {
                                                sb.append(emot);
                                            }
                                            sb.append(wordStr.elementAt(y));
                                            sb.append(" ");
                                        }
                                        setText(sb.toString());
                                        SBLog.d("SBM", "2)  " + getText());
                                        return doneEmojiDrop();
                                    } else {
                                        // make the emotion replace word[x-1]
                                        StringBuilder sb = new StringBuilder();
                                        // The preceding emotion token is dropped and the new tag
                                        // takes its place: "[happy] there" with offset 7 gives
                                        // "[sad]there ".
                                        for (int y = 0; y < wordStart.size(); y++) {
                                            if (y == x - 1) {
                                                sb.append(emot);
                                            } else {
                                                sb.append(wordStr.elementAt(y));
                                                sb.append(" ");
                                            }
                                        }
                                        setText(sb.toString());
                                        SBLog.d("SBM", "3)  " + getText());
                                        return doneEmojiDrop();
                                    }
                                }
                            } else {
                                // word[x] is an emotion - just replace it
                                StringBuilder sb = new StringBuilder();
                                // The emotion at the drop point is replaced, with no space after
                                // the new tag.
                                for (int y = 0; y < wordStart.size(); y++) {
                                    if (y == x) {
                                        sb.append(emot);
                                    } else {
                                        sb.append(wordStr.elementAt(y));
                                        sb.append(" ");
                                    }
                                }
                                setText(sb.toString());
                                SBLog.d("SBM", "4)  " + getText());
                                return doneEmojiDrop();
                            }
                        } else {
                            // there are two cases, x is a word or x is an emotion
                            if (wordType.elementAt(x) == "emotion")   // replace the emotion
                            {
                                StringBuilder sb = new StringBuilder();
                                for (int y = 0; y < wordStart.size(); y++) {
                                    if (y == x) {
                                        sb.append(emot);
                                    } else {
                                        sb.append(wordStr.elementAt(y));
                                        sb.append(" ");
                                    }
                                }
                                setText(sb.toString());
                                SBLog.d("SBM", "5)  " + getText());
                                return doneEmojiDrop();
                            } else {
                                // x is a word
                                // inside of the word  [x]
                                int mid = (wordEnd.elementAt(x) - wordStart.elementAt(x));
                                int midcoord = offset - wordStart.elementAt(x);
                                if (mid / 2 > midcoord) {
                                    // the emotion should be added BEFORE
                                    x--;
                                    // Moving offset to the word's start and stepping x back makes
                                    // the loop revisit this word, where the gap test places the
                                    // tag before it; at x 0 the index passes through -1 back to 0.
                                    offset -= midcoord;
                                } else {
                                    // the emotion should be added AFTER
                                    if (x == wordStart.size() - 1) {
                                        // the last word,
                                        // add emotion at the end
                                        StringBuilder sb = new StringBuilder();
                                        // The tag is appended after the last word with no space
                                        // and no trailing blank, e.g. "hi there[sad]".
                                        for (int y = 0; y < wordStart.size(); y++) {
                                            sb.append(wordStr.elementAt(y));
                                            if (y != wordStart.size() - 1) sb.append(" ");
                                        }
                                        sb.append(emot);
                                        setText(sb.toString());
                                        SBLog.d("SBM", "6)  " + getText());
                                        return doneEmojiDrop();
                                    } else {
                                        // After the first word the tag is inserted directly; with
                                        // a two-letter first word mid/2 is 0, so every drop on it
                                        // lands here, turning "hi there" into "hi [sad]there ".
                                        if (x == 0) {
                                            // insert the emotion after the first word
                                            StringBuilder sb = new StringBuilder();
                                            for (int y = 0; y < wordStart.size(); y++) {
                                                sb.append(wordStr.elementAt(y));
                                                sb.append(" ");
                                                if (y == 0) {
                                                    sb.append(emot);
                                                }
                                            }
                                            setText(sb.toString());
                                            SBLog.d("SBM", "7)  " + getText());
                                            return doneEmojiDrop();
                                        } else {
                                            // offset becomes this word's end and the loop moves
                                            // on; the next token fails the gap test because offset
                                            // equals the previous end, so an emotion there is
                                            // replaced, while a word gets a negative midcoord and
                                            // goes back through the before path, taking the tag
                                            // ahead of it.
                                            offset += (mid - midcoord);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // past the last word, or an empty field: add the emotion at the end
                setText(curText + emot);
                SBLog.d("SBM", "8)  " + getText());
                doneEmojiDrop();
            }
        } else {
            // Every other drag action keeps EditText's own handling.
            return super.onDragEvent(event);
        }
        return true;
    }
}
