/*
 * Lets the user pick an avatar: it fetches female and male avatar name lists from the server,
 * shows a gender radio choice seeded from the first "|" token of the saved avatar preferences, and
 * fills a layout with one image button per avatar. Thumbnails come through a chain of
 * DownloadFileTask calls, one at a time, each reporting back to processFinish under an
 * "avataricon" command tagged with the chain number, while the fields prefixed _cur hold that
 * chain's state between callbacks. Tapping a button saves the character, downloads and unzips its
 * mesh zip when the mesh folder is missing, and then closes the activity.
 */
package com.dortetor.chatavatars;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import edu.bellalia.ict.sbmobile.SBLog;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every task it starts reports back through processFinish, where targetCmd tells the kinds of
 * result apart.
 */
public class AvatarSelectionActivity extends AppCompatActivity implements AsyncResponse {

    /**
     * Gender whose list is shown; it keeps "female" when the saved preferences give no token, and
     * the radio listener overwrites it.
     */
    String _selectedGender = "female";
    /**
     * Avatar names from the server with empty strings dropped, rebuilt on each "avatars" response.
     */
    Vector<String> _avatarsFemale;
    Vector<String> _avatarsMale;
    /**
     * One dialog shared by every download of a chain, created in updateIcons only when there is at
     * least one avatar and dismissed when the chain ends or a new one begins.
     */
    ProgressDialog _curProgressDialog;
    Vector<String> _curData;
    /**
     * Decoded thumbnails in the same order as the names in _curData processed so far.
     */
    Vector<Bitmap> _bitmaps;
    LinearLayout _curLayout;
    /**
     * Index in _curData of the name whose download is running; between callbacks it equals the
     * number of entries in _bitmaps.
     */
    int _curIcon;
    // Counts the chains; results of an earlier chain carry its number and are ignored.
    int _chain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_selection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onStart() {

        super.onStart();

        // Runs on every start, so returning to the activity refetches the list and starts a fresh
        // thumbnail chain; the response arrives in processFinish as "avatars".
        JSONResponseTask task = new JSONResponseTask(this, this, UserModel.getUserModel().getServer() + "/webservices/avatars.php", "avatars", true, "Getting avatars...");
        task.execute();

    }

    @Override
    public void processFinish(String output, String targetCmd, JSONObject json) {

        // Only a result carrying the current chain number matches; results of an older chain fall
        // through every branch below and match none of them.
        if (targetCmd.equals("avataricon" + _chain)) {

            // The name at _curIcon is the one whose download just reported back.
            String bitmapFileLoc = "/sdcard/acdata/thumbnails/" + _curData.elementAt(_curIcon) + ".png";
            SBLog.d("SBM", "Looking for " + bitmapFileLoc);
            File imgFile = new File(bitmapFileLoc);

            Bitmap bitmap = null;

            // When the thumbnail file is not on disk, the data's placeholder image is used, as in
            // AvatarActivity, so no network call is made in this callback.
            if (imgFile.exists()) {
                bitmap = getBitmapFromFile(bitmapFileLoc);
            }
            else
            {
                bitmap = getBitmapFromFile("/sdcard/acdata/thumbnails/unknown.png");
            }

            // A null bitmap is still added so _bitmaps stays aligned with _curData by index;
            // updateIconButtons skips the null entries.
            _bitmaps.add(bitmap);

            _curIcon++;

            // After the last name the shared dialog is closed and the buttons are built; otherwise
            // the next name is fetched with the same dialog and chain tag.
            if (_curIcon == _curData.size())
            {
                _curProgressDialog.hide();
                _curProgressDialog.dismiss();

                updateIconButtons(_curLayout, _bitmaps, _curData);
            }
            else
            {
                int completed = 0;

                if (_curData.size() > 0) {

                    // Percent of the icons done; for example 2 of 5 icons gives 40.
                    completed = (int) (100 * (float) _curIcon / (float) _curData.size());

                }

                DownloadFileTask downloadTask = new DownloadFileTask(this, this,
                        UserModel.getUserModel().getServer() + "/avatars/" + _curData.elementAt(_curIcon) + ".png",
                        "/sdcard/acdata/thumbnails",
                        "Downloading avatar choices, please wait...",
                        "avataricon" + _chain,
                        _curProgressDialog,
                        completed);
                downloadTask.execute("", "");
            }

        } else if (targetCmd.equals("download")) {
            // output is handed to DownloadZipUtil as the zip to extract, and its contents go under
            // the mesh folder that the icon click checks for each avatar.
            SBLog.d("SBM", "Unzipping file " + output + " into /sdcard");

            String unzipPath = "/sdcard/avatarchat/mesh";

            DownloadZipUtil task = new DownloadZipUtil(this, this, output, unzipPath, "Unzipping files, please wait...");
            task.execute("", "");

        } else if (targetCmd.equals("unzip")) {
            // An empty output comes from the path in updateIconButtons where the mesh already exists,
            // so there is no zip to delete.
            if ( output.equals("")) {
            } else {
                File file = new File(output);
                file.delete();
            }

            // return to the previous activity
            finish();
            return;

        } else if (targetCmd.equals("avatars")) {

            // Both lists are replaced before the response is checked, so a retry or a parse error
            // never mixes in names from an earlier response.
            _avatarsFemale = new Vector<String>();
            _avatarsMale = new Vector<String>();

            // A null json means the request gave no usable object; the user may resend the same
            // request or leave the activity.
            if (json == null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Warning");
                builder.setMessage("Could not download avatar choices. Try again?");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        JSONResponseTask task = new JSONResponseTask(AvatarSelectionActivity.this, AvatarSelectionActivity.this, UserModel.getUserModel().getServer() + "/webservices/avatars.php", "avatars", true, "Getting avatars...");
                        task.execute();
                    }
                });

                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });

                AlertDialog alert11 = builder.create();
                alert11.show();

                return;

            } else {

                // If an array is missing or an entry fails, parsing stops there and whatever was
                // added so far is still shown; with nothing added, updateIcons reports that no
                // avatars are available.
                try {
                    JSONArray avatarListFemale = json.getJSONArray("avatarsfemale");

                    for (int i = 0; i < avatarListFemale.length(); i++) {

                        String avatarStr = avatarListFemale.getString(i);

                        if (!avatarStr.equals("")) {

                            _avatarsFemale.add(avatarStr);
                        }
                    }

                    JSONArray avatarListMale = json.getJSONArray("avatarsmale");

                    for (int i = 0; i < avatarListMale.length(); i++) {

                        String avatarStr = avatarListMale.getString(i);

                        if (!avatarStr.equals("")) {

                            _avatarsMale.add(avatarStr);
                        }
                    }

                } catch (JSONException e) {
                    SBLog.e("SBM", "JSON Exception.");
                }
            }

            // select avatar based on gender
            String avatarPrefs = UserModel.getUserModel().getUserPreferences().getAvatarPreferences();

            SBLog.d("SBM", "avatar preferences = " + avatarPrefs);

            // Only the first token is kept as the gender, for example "male|x" selects male; later
            // tokens are counted but not used.
            final StringTokenizer st = new StringTokenizer(avatarPrefs, "|");
            int count = 0;
            while (st.hasMoreTokens()) {

                String token = st.nextToken();

                if (count == 0) {
                    _selectedGender = token;
                }

                count++;
            }

            final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroupGender);
            final RadioButton rbFemale = (RadioButton) findViewById(R.id.radioGenderFemale);
            final RadioButton rbMale = (RadioButton) findViewById(R.id.radioGenderMale);
            final LinearLayout avatarLayout = (LinearLayout) findViewById(R.id.layoutAvatar);

            // Any value other than "male" shows the female list.
            if (_selectedGender.equals("male")) {
                rbMale.setChecked(true);
                updateIcons(avatarLayout, _avatarsMale);
            }
            else {
                rbFemale.setChecked(true);
                updateIcons(avatarLayout, _avatarsFemale);
            }

            final AvatarSelectionActivity activity = this;

            // Each later change of gender starts a new thumbnail chain and saves the choice as
            // both the avatar preference and the gender preference.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    RadioButton rb = (RadioButton) group.findViewById(checkedId);

                    final LinearLayout avatarLayout = (LinearLayout) findViewById(R.id.layoutAvatar);

                    // The choice is decided by the button's label text, so only a label reading
                    // exactly "male" picks the male list and every other label counts as female.
                    if (rb.getText().equals("male")) {

                        updateIcons(avatarLayout, _avatarsMale);
                        activity._selectedGender = "male";
                        UserModel.getUserModel().getUserPreferences().setAvatarPreferences("male");
                        UserModel.getUserModel().getUserPreferences().setGender("male");
                        UserModel.getUserModel().getUserPreferences().save();
                    } else {

                        updateIcons(avatarLayout, _avatarsFemale);
                        activity._selectedGender = "female";
                        UserModel.getUserModel().getUserPreferences().setAvatarPreferences("female");
                        UserModel.getUserModel().getUserPreferences().setGender("female");
                        UserModel.getUserModel().getUserPreferences().save();
                    }

                }
            });
        }
    }

    @Override
    public void processCmd(String targetCmd) {

    }

    /**
     * Begins the thumbnail chain for data: it leaves any running chain, resets the per-chain state,
     * then starts the first download with progress 0.
     */
    public void updateIcons(LinearLayout curLayout, Vector<String> data) {

        // get bitmaps

        _chain++;
        if (_curProgressDialog != null) {
            _curProgressDialog.dismiss();
        }
        // The chain state is reset before the folder check, so an early return below leaves an
        // empty chain with no download started.
        _curData = data;
        _curIcon = 0;
        _bitmaps = new Vector<Bitmap>();
        _curLayout = curLayout;

        // check thumbnail dir
        String folderBasePath = "/sdcard/acdata/thumbnails";
        File folderBaseFile = new File(folderBasePath);

        // Without the folder no thumbnail can be saved, so the chain is not started and the user
        // is told.
        if (!folderBaseFile.exists()) {
            boolean successful = folderBaseFile.mkdir();
            if (!successful) {

                new AlertDialog.Builder(this)
                        .setTitle("Warning")
                        .setMessage("Can not create thumbnail folder for avatars.")
                        .setCancelable(true)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();

                return;
            }
        }

        // With an empty list no dialog is created and no download runs, so processFinish never
        // sees this chain.
        if (data.size() > 0) {

            _curProgressDialog = new ProgressDialog(this);

            DownloadFileTask downloadTask = new DownloadFileTask(this, this,
                    UserModel.getUserModel().getServer() + "/avatars/" + _curData.elementAt(_curIcon) + ".png",
                    "/sdcard/acdata/thumbnails",
                    "Downloading avatar choices, please wait...",
                    "avataricon" + _chain,
                    _curProgressDialog,
                    0);
            downloadTask.execute("", "");

        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("No avatars are available.")
                    .setCancelable(true)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }

    }

    /**
     * Replaces the layout's contents with one image button per decoded thumbnail; bitmaps and data
     * are read by the same index, so bitmaps must not be longer than data.
     */
    public void updateIconButtons(LinearLayout curLayout, Vector<Bitmap> bitmaps, Vector<String> data) {

        curLayout.removeAllViewsInLayout();

        // update buttons
        for (int i = 0; i < bitmaps.size(); ++i) {

            Bitmap bitmap = bitmaps.elementAt(i);

            if (bitmap != null) {

                final ImageButton button = new ImageButton(getApplicationContext());
                // The avatar name rides on the tag and is read back on click, so each button keeps
                // its own name without capturing the loop index.
                button.setTag(data.elementAt(i));
                BitmapDrawable bdrawable = new BitmapDrawable(getResources(), bitmap);
                button.setBackground(bdrawable);
                final AvatarSelectionActivity activity = this;

                button.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        String location = (String) button.getTag();

                        // Choosing an avatar also sets the voice quality to "funny" and saves both
                        // before any download starts.
                        UserModel.getUserModel().getUserPreferences().setCharacter(location);
                        UserModel.getUserModel().getUserPreferences().setVoiceQuality("funny");
                        UserModel.getUserModel().getUserPreferences().save();

                        // download mesh unless it is already present
                        File avatarFolder = new File("/sdcard/avatarchat/mesh/" + location);
                        if (!avatarFolder.exists()) {

                            SBLog.d("SBM", "Downloading avatar from " + location);

                            // The zip is saved under /sdcard/acdata/mesh and reported as
                            // "download"; no shared dialog is passed here, unlike the thumbnail
                            // chain.
                            DownloadFileTask downloadTask = new DownloadFileTask(activity, activity,
                                    UserModel.getUserModel().getServer() + "/avatarData/" + location + ".zip",
                                    "/sdcard/acdata/mesh",
                                    "Downloading your avatar, please wait...",
                                    "download",
                                    null,
                                    0);
                            downloadTask.execute("", "");
                        } else {
                            // Going straight to the "unzip" step with an empty output closes the
                            // activity without deleting anything.
                            processFinish("", "unzip", null);
                        }
                    }
                });

                curLayout.addView(button);
            }
        }

    }

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, which
     * is how null entries reach _bitmaps.
     */
    public static Bitmap getBitmapFromFile(String src) {

        Bitmap bitmap = BitmapFactory.decodeFile(src);

        return bitmap;
    }
}
