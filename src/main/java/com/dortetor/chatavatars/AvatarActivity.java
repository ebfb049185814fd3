/*
 * Lets the user pick an avatar's gender, eyes, skin and hair from option lists served by the
 * server, then asks the server to build that avatar and downloads the result. Control moves
 * through three asynchronous requests that all report back to processFinish, each tagged with a
 * command string. onCreate asks for "avatars", which builds the thumbnail rows. The create button
 * sends "createavatar", whose reply starts a "download", and the "download" branch unzips the file
 * and closes the activity. The four _selected fields are the shared state: stored preferences,
 * thumbnail clicks and the gender switch write them, and the create button reads them.
 */
package com.dortetor.chatavatars;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import edu.bellalia.ict.sbmobile.SBLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing AsyncResponse lets the JSON and download tasks built here hand their results back
 * through processFinish.
 */
public class AvatarActivity extends AppCompatActivity implements AsyncResponse {

    /**
     * Fallback choices used when the stored preference string has fewer than four tokens; later
     * overwritten by the preference parse, setSelection and the gender listener.
     */
    String _selectedGender = "female";
    String _selectedEyes = "Eyes2";
    String _selectedHair = "Skin10";
    String _selectedSkin = "H5";


    /**
     * Required by AsyncResponse; this activity does nothing with it.
     */
    @Override
    public void processCmd(String targetCmd)
    {
    }


    /**
     * Dispatches on the tag each task was given when it was built here: "avatars" from onCreate,
     * "createavatar" from the create button, "download" from the createavatar branch. Any other
     * tag matches no branch and has no effect.
     */
    @Override
    public void processFinish(String output, String targetCmd, JSONObject json)
    {
        SBLog.d("SBM", "Avatar Activity: [" + output + ", " + targetCmd + "]");

        // A request with no reply changes nothing; the user can try again.
        if (json == null && !targetCmd.equals("download")) {
            return;
        }

        if (targetCmd.equals("createavatar"))
        {
            try
            {
                // The same avatarlocation value names the zip on the server and becomes the stored
                // character.
                final String location = json.getString("avatarlocation");
                SBLog.d("SBM", "Downloading avatar from " + location);

                // Download the avatar
                DownloadFileTask downloadTask = new DownloadFileTask(this, this,
                        UserModel.getUserModel().getServer()+ "/avatarData/" + location + ".zip",
                        "/sdcard/acdata/mesh",
                        "Downloading your avatar, please wait...",
                        "download",
                        null,0);
                // The download runs in the background, so the preference writes below happen
                // before it finishes; its result returns later as the "download" branch.
                downloadTask.execute("","");

                SBLog.d("SBM", "Setting character to " + location);
                // The setters only take effect once save() is called after them; the voice quality
                // is set to "funny" whatever was chosen.
                UserModel.getUserModel().getUserPreferences().setCharacter(location);
                UserModel.getUserModel().getUserPreferences().setVoiceQuality("funny");
                UserModel.getUserModel().getUserPreferences().save();

                // The activity actually closes later, in the "download" branch, through finish().
                SBLog.d("SBM", "Avatar created. Returning to chat activity.");
            }
            catch(JSONException e)
            {
                // On a malformed reply no download starts, no preference changes and the activity
                // stays open.
                SBLog.d("SBM", "Problem creating avatar...");
            }
        }
        else if (targetCmd.equals("download"))
        {
            // Unzip the file to the mesh directory
            SBLog.d("SBM", "Unzipping file " + output + " into /sdcard");
            // Unzip runs before the zip is deleted. An empty or missing output path (a failed
            // download) skips the delete but still closes the activity.
            DownloadZipUtil.unzipFile(output, "/sdcard/avatarchat/mesh");

            // A null or empty path means there is no zip to delete.
            if (output == null || output.equals(""))
            {
            }
            else {
                // Delete downloaded zip file
                File file = new File(output);
                file.delete();
            }

            // Closing here ends the flow: the new avatar is in place and the user returns to the
            // previous screen.
            finish();
        }
        else if (targetCmd.equals("avatars"))
        {
            // One list per option category; empty strings are dropped below so they never become
            // buttons.
            Vector<String> eyes = new Vector<>();
            Vector<String> skin = new Vector<>();
            Vector<String> hairmale = new Vector<>();
            Vector<String> hairfemale = new Vector<>();
            Vector<String> avatars = new Vector<>();

            try
            {
                // A missing key throws, and the lists already filled keep their entries. For
                // example, if "skin" is absent, avatars and eyes are filled while skin, hairmale
                // and hairfemale stay empty.
                JSONArray avatarList = json.getJSONArray("avatars");
                for(int a = 0 ;a<avatarList.length();a++)
                {
                    final String avatarStr = avatarList.getString(a);
                    if (!avatarStr.equals(""))
                    {
                        avatars.add(avatarStr);
                    }
                }

                JSONArray eyesList = json.getJSONArray("eyes");
                for(int a = 0; a <eyesList.length(); a++)
                {
                    final String eyesStr = eyesList.getString(a);
                    if (!eyesStr.equals(""))
                    {
                        eyes.add(eyesStr);
                    }
                }

                JSONArray skinList = json.getJSONArray("skin");
                for(int a = 0; a <skinList.length(); a++)
                {
                    final String skinStr = skinList.getString(a);
                    if (!skinStr.equals(""))
                    {
                        skin.add(skinStr);
                    }
                }

                JSONArray hairmaleList = json.getJSONArray("hairmale");
                for(int a = 0; a <hairmaleList.length(); a++)
                {
                    final String hairmaleStr = hairmaleList.getString(a);
                    if (!hairmaleStr.equals(""))
                    {
                        hairmale.add(hairmaleStr);
                    }
                }

                JSONArray hairfemaleList = json.getJSONArray("hairfemale");
                for(int a = 0; a <hairfemaleList.length(); a++)
                {
                    final String hairfemaleStr = hairfemaleList.getString(a);
                    if (!hairfemaleStr.equals(""))
                    {
                        hairfemale.add(hairfemaleStr);
                    }
                }

            }
            catch (final JSONException e)
            {
                // The UI is still built below from whatever lists were filled before the error.
                SBLog.e("SBM", "JSON Exception.");
            }

            // Parse preferences
            String avatarPrefs = UserModel.getUserModel().getUserPreferences().getAvatarPreferences();
            SBLog.d("SBM", "avatar preferences = " + avatarPrefs);

            // Break apart the preferences into gender|eyes|skin|hair
            StringTokenizer st = new StringTokenizer( avatarPrefs, "|");
            // Tokens are assigned by position: 0 gender, 1 eyes, 2 skin, 3 hair; extra tokens are
            // ignored. For "male|Eyes4|S2" hair keeps its default. StringTokenizer skips empty
            // tokens, so "male||S2" makes "S2" the eyes value.
            int count = 0;
            while(st.hasMoreTokens())
            {
                final String token = st.nextToken();

                if ( count == 0 ) {
                    _selectedGender = token;
                }
                else if ( count == 1 ) {
                    _selectedEyes = token;
                }
                else if ( count == 2 ) {
                    _selectedSkin = token;
                }
                else if ( count == 3 ) {
                    _selectedHair = token;
                }
                count++;
            }

            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroupGender);
            RadioButton rbFemale = (RadioButton) findViewById(R.id.radioGenderFemale);
            RadioButton rbMale = (RadioButton) findViewById(R.id.radioGenderMale);
            // An unrecognised gender checks the female button but leaves _selectedGender holding
            // that token.
            if (_selectedGender.equals("female")) {
                rbFemale.setChecked(true);
            }
            else if (_selectedGender.equals("male")) {
                rbMale.setChecked(true);
            }
            else {
                // Default to female
                rbFemale.setChecked(true);
            }

            final AvatarActivity activity = this;
            // Set after the setChecked calls above, so the initial check does not fire it. It
            // rebuilds the hair row only when the stored gender actually flips. The hint passed is
            // the first entry of the list being left. Unless that tag also appears in the new
            // list, updateIcons selects the new list's first button, and setSelection writes it to
            // _selectedHair.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton rb = (RadioButton) group.findViewById(checkedId);
                    if (rb.getText().equals("male")) {
                        LinearLayout hairLayout = (LinearLayout) findViewById(R.id.hairLayout);
                        if (activity._selectedGender.equals("female")) {
                            updateIcons(hairmale, "hair", hairLayout, hairfemale.isEmpty() ? "" : hairfemale.get(0));
                            activity._selectedGender = "male";
                        }
                    }
                    else
                    {
                        LinearLayout hairLayout = (LinearLayout) findViewById(R.id.hairLayout);
                        if (activity._selectedGender.equals("male")) {
                            updateIcons(hairfemale, "hair", hairLayout, hairmale.isEmpty() ? "" : hairmale.get(0));
                            activity._selectedGender = "female";
                        }
                    }
                }
            });

            // Populate eye list
            LinearLayout eyesLayout = (LinearLayout) findViewById(R.id.eyeLayout);
            // updateIcons ends by calling setSelection, which writes _selectedEyes, so the field
            // matches a shown button whenever one was selected.
            updateIcons(eyes, "eyes", eyesLayout, _selectedEyes);

            // Populate skin list
            LinearLayout skinLayout = (LinearLayout) findViewById(R.id.skinLayout);
            updateIcons(skin, "skin", skinLayout, _selectedSkin);

            // Populate hair list
            LinearLayout hairLayout = (LinearLayout) findViewById(R.id.hairLayout);
            // The radio state set above decides which hair list is shown first.
            boolean maleChecked = ((RadioButton) findViewById(R.id.radioGenderMale)).isChecked();
            boolean femaleChecked = ((RadioButton) findViewById(R.id.radioGenderFemale)).isChecked();
            if (maleChecked) {
                updateIcons(hairmale, "hair", hairLayout, _selectedHair);
            } else {
                updateIcons(hairfemale, "hair", hairLayout, _selectedHair);
            }

            // Create avatar button
            Button button = (Button) findViewById(R.id.buttonCreateAvatar);
            // The handler reads the _selected fields at click time, so it sends whatever the user
            // last picked.
            button.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    String content = new String("");

                    // Store avatar preferences
                        String prefsStr = _selectedGender + "|" + _selectedEyes + "|" + _selectedSkin + "|" + _selectedHair;
                        UserModel.getUserModel().getUserPreferences().setAvatarPreferences(prefsStr);
                        UserModel.getUserModel().getUserPreferences().setGender(_selectedGender);
                        UserModel.getUserModel().getUserPreferences().save();
                        SBLog.d("SBM", "Avatar preferences = " + prefsStr);

                    // Create the new avatar
                    String gender = URLEncoder.encode(_selectedGender);
                    String eyes = URLEncoder.encode(_selectedEyes);
                    String skin = URLEncoder.encode(_selectedSkin);
                    String hair = URLEncoder.encode(_selectedHair);

                    String url = "avatarcreate.php";
                    String query = UserModel.getUserModel().getServer() + "/webservices/" + url +
                                   "?gender=" + gender +
                                   "&eyes=" + eyes +
                                   "&skin=" + skin +
                                   "&hair=" + hair;
                    // The "createavatar" tag routes the server's reply back to the first branch of
                    // processFinish.
                    new JSONResponseTask(activity, activity, query, "createavatar", true, "Creating your avatar...").execute();
                }
            });

            LinearLayout createAvatarLayout = (LinearLayout) findViewById(R.id.createavatarlayout);
            // Empties the container before adding the button, so it holds only that button
            // afterwards.
            createAvatarLayout.removeAllViews();
            createAvatarLayout.addView(button);
        }
    }

    /**
     * Marks the clicked button as chosen and records its tag as the selection for the category. It
     * also clears the highlight from every other button in that row whose tag differs. A null
     * button does nothing, which is what updateIcons passes when no button was added.
     */
    public void setSelection(ImageButton button, String category, AvatarActivity avatarActivity ) {
        // Update the selected button and all others.
        if ( button != null )
        {
            String buttonChoiceStr = (String)button.getTag();
            SBLog.d("SBM", "Selected " + buttonChoiceStr + " for [" + category + "]");

            button.setSelected(true);
            // A translucent black tint (alpha 0x33 of 0xFF) drawn only over the thumbnail's own
            // pixels is the visual sign of selection.
            button.getBackground().setColorFilter(0x33000000, PorterDuff.Mode.SRC_ATOP);
            button.invalidate();

            LinearLayout layout = null;
            if ( category.equals("eyes"))
            {
                layout = (LinearLayout)findViewById(R.id.eyeLayout);
                avatarActivity._selectedEyes = buttonChoiceStr;
            }
            else
            if ( category.equals("skin"))
            {
                layout = (LinearLayout)findViewById(R.id.skinLayout);
                avatarActivity._selectedSkin = buttonChoiceStr;
            }
            else
            if ( category.equals("hair") )
            {
                layout = (LinearLayout)findViewById(R.id.hairLayout);
                avatarActivity._selectedHair  = buttonChoiceStr;
            }

            // Buttons whose tag equals the chosen one keep their current state, so duplicate tags
            // in a row can all appear selected.
            for( int v = 0; v <layout.getChildCount(); v++)
            {
                ImageButton childButton = (ImageButton)layout.getChildAt(v);
                String childButtonTag = (String)childButton.getTag();
                if ( childButtonTag.equals(buttonChoiceStr) == false )
                {
                    childButton.getBackground().clearColorFilter();
                    childButton.invalidate();
                    childButton.setSelected(false);
                }
            }

        }
    }

    /**
     * Rebuilds one row of thumbnail buttons from scratch, one per entry that has a loadable image.
     * It then selects the button whose tag equals curSelection, or the first button otherwise.
     */
    public void updateIcons(Vector<String> data, final String name, LinearLayout curLayout, final String curSelection)
    {
        Bitmap tempBitmap = null;

        curLayout.removeAllViews();

        ImageButton selectedButton = null;

        for(int a = 0; a <data.size(); a++)
        {
            final String str = data.get(a);

            // For name "eyes" and entry "Eyes2" this reads
            // /sdcard/acdata/thumbnails/eyes/Eyes2.png.
            String bitmapUrlStr = "/sdcard/acdata/thumbnails/" + name + "/" + str + ".png";
            tempBitmap = getBitmapFromFile(bitmapUrlStr);

            if ( tempBitmap == null )
            {
                // Use missing icon
                tempBitmap = getBitmapFromFile("/sdcard/acdata/thumbnails/unknown.png");
            }
            final Bitmap bitmap = tempBitmap;

            // When neither the thumbnail nor unknown.png can be decoded, the entry gets no button
            // and cannot be selected.
            if (bitmap != null) {
                final ImageButton button = new ImageButton(getApplicationContext());
                button.setTag(str);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 10;
                button.setLayoutParams(params);

                // Only index 0 counts as the default, so if the first entry had no image and
                // nothing matches, selectedButton stays null.
                if ( a==0 ) {
                    selectedButton = button;
                };
                // A later tag match overrides the first-button default. With entries [A, B, C] and
                // curSelection "B", B is selected.
                if ( str.equals(curSelection)) {
                    selectedButton = button;
                };

                BitmapDrawable bdrawable = new BitmapDrawable(getResources(), bitmap);
                button.setBackground(bdrawable);

                final AvatarActivity activity = this;
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        setSelection(button, name, activity );
                    }
                });
                curLayout.addView(button);
            }
        }

        // With an empty list or a null selectedButton this does nothing, and the category's field
        // keeps its earlier value.
        setSelection(selectedButton, name, this);
    }

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, which
     * updateIcons relies on for its fallback.
     */
    public static Bitmap getBitmapFromFile(String src)
    {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        return bitmap;
    }

    /**
     * Performs a blocking HTTP fetch, so Android requires it to run off the main thread. Any
     * IOException is printed and turned into a null result.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            // Log exception
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the request below, because the "avatars" reply looks up
        // these views with findViewById.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Request the lists of avatar options
        new JSONResponseTask(this, this, UserModel.getUserModel().getServer() + "/webservices/avatars.php", "avatars", false, "").execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up button closes the editor without saving any selection.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
