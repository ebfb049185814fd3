/*
 * Runs the start-up sequence: after the EULA is shown, it settles on a server and checks the data
 * version. When that version changed, it downloads and unpacks a data archive before opening
 * ChatActivity. Each network step is a task built with a command tag and this activity as its
 * AsyncResponse, and processFinish branches on the tag to start the next step, so the order is
 * locator, version check, download, then chat. The chosen server and the stored data version live
 * in the UserModel singleton, which every step reads or writes.
 */
package com.dortetor.chatavatars;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import edu.bellalia.ict.sbmobile.SBLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Welcome Activity
 */
public class WelcomeActivity extends AppCompatActivity implements AsyncResponse {
    private static final int UI_ANIMATION_DELAY = 300;
    private final Handler mHideHandler = new Handler();
    /**
     * Shows the action bar, when there is one, and the controls view; it reads mControlsView, so
     * it can only run after onCreate has set that field.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            mControlsView.setVisibility(View.VISIBLE);
        }
    };
    private View mContentView;
    private View mControlsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        mVisible = true;
        mControlsView = findViewById(R.id.fullscreen_content_controls);
        mContentView = findViewById(R.id.fullscreen_content);

        // show the EULA
        new SimpleEULA(this).show();

        //hide the action bar to make it fullscreen
        ActionBar ab = getSupportActionBar();
        ab.hide();

    }

    /**
     * Entry point of the server selection; the retry button in processFinish calls it again,
     * restarting the whole sequence.
     */
    protected void afterEULAAgreement() {
        UserPreferences up;
        // set default data folder name
        UserModel.getUserModel().setDataFolder("/sdcard" + File.separator + "avatarchat");

        up = UserModel.getUserModel().getUserPreferences();

        String serverURL = up.getServer();

        SBLog.d("SBM", "Debug server = [" + serverURL + "]");
        // An empty server preference sends a request to the locator service, whose reply
        // processFinish matches under serverlocator; otherwise the stored server is used and the
        // version check starts at once.
        if (serverURL.equals("")) {
            JSONResponseTask jrt = new JSONResponseTask(this, this, "https://www.chatlocator.example/chatavatarsserver.php", "serverlocator", false, "");
            jrt.execute();
        } else {
            UserModel.getUserModel().setServer(serverURL);
            SBLog.d("SBM", "Found debug server, using  [" + serverURL + "]");
            checkLocalData();
        }
    }

    public void checkLocalData() {

        // request data updates from the server
        String dir = "/sdcard/"+getResources().getString(R.string.media_dir);

        String datafile = dir + "/init.py";

        File df = new File(datafile);
        File dirf = new File(dir);
        // mkdir creates only the last level of the path.
        if (!dirf.exists()) {
            dirf.mkdir();
        }

        // ask the server for the latest data version
        JSONResponseTask upcheckTask = new JSONResponseTask(this, this,
                UserModel.getUserModel().getServer() +
                        "/webservices/checkversion.php",  "checklocaldata",  false, "");
        // The reply is matched in processFinish under checklocaldata.
        upcheckTask.execute();
    }

    /**
     * Part of AsyncResponse; this activity takes no action on commands.
     */
    @Override
    public void processCmd(String cmd) {

    }

    @Override
    public void processFinish(String output, String cmd, JSONObject json) {
        SBLog.d("SBM", "WelcomeActivity/ProcessFinish: [" + output + ", " + cmd + "]");

        String response = "";

        // A version check with no reply offers the same retry as the locator.
        if (cmd.equals("serverlocator") || cmd.equals("checklocaldata") && json == null) {
            // Because && binds tighter than ||, this block sees a null json for either tag but a
            // non-null json only for serverlocator, so the else branch always reads a locator
            // reply.
            if (json == null) {
                SBLog.e("SBM", "error, no network connection or fail to establish the connection to server.");
                response = "Please check your Internet connection and try again.";
                // no server, popup message explaining to the user to check the network
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Can't connect to the Internet.");
                alertDialog.setMessage(response);
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Try again.",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The retry dismisses the dialog and calls afterEULAAgreement,
                                // re-reading the server preference and restarting from the top.
                                dialog.dismiss();
                                // try again connecting to the servers.
                                afterEULAAgreement();
                            }
                        });
                alertDialog.show();
            } else {
                try {
                    // The url field becomes the server for every later request; a reply without it
                    // is only logged and nothing further starts.
                    String url = json.getString("url");
                    UserModel.getUserModel().setServer(url);
                    checkLocalData();
                } catch (JSONException e) {
                    SBLog.d("SBM", "Could not extract from JSON");
                }
            }

        } else if (cmd.equals("checklocaldata"))
        {
            try {
                // json is non-null here, since a null reply for this tag took the first branch.
                String newvers = json.getString("data");
                String curvers = UserModel.getUserModel().getUserPreferences().getDataVersion();
                if (!newvers.equals(curvers)) {
                    // update the data
                    UserModel.getUserModel().getUserPreferences().setDataVersion(newvers);
                    // The new version is saved before the download begins; the download branch
                    // clears it again if unzipping fails.
                    UserModel.getUserModel().getUserPreferences().save();
                    String charurl = UserModel.getUserModel().getServer()+"/avatarData/acdata.zip";
                    String datadir = "/sdcard";
                    SBLog.e("SBM", "char url = " + charurl + "  saveDir = " + datadir);
                    DownloadFileTask downloadFileTaskTask =
                            new DownloadFileTask(this,
                                    this, charurl, datadir, "Updating data, please wait...", "download", null, 0);
                    // processFinish matches its completion under download.
                    downloadFileTaskTask.execute("", "");
                }
                else
                {
                    // An unchanged version skips the download; finish removes this activity so
                    // back does not return to it.
                    Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                    startActivity(intent);
                    finish();
                }
            } catch (JSONException e) {
            }

        }
        else if (cmd.equals("download"))
        {
            // The archive path is built here rather than taken from output, which is only logged;
            // it has to match the save directory and file name of the download.
            String filename = "/sdcard/" + "acdata.zip";
            String datadir = "/sdcard";
            SBLog.d("SBM", "Unzipping file " + output + " into " + datadir );
            if (!DownloadZipUtil.unzipFile(filename, datadir)) {
                // not downloaded or not unpacked: forget the new version so the next start asks again
                UserModel.getUserModel().getUserPreferences().setDataVersion("");
                UserModel.getUserModel().getUserPreferences().save();
            }
            // delete the archive once it has been unzipped
            File f = new File(filename);
            // The archive is deleted and chat opened whether or not unzipping succeeded.
            f.delete();
            Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
            startActivity(intent);

            finish();
        }
    }


    private boolean mVisible;

    @SuppressLint("InlinedApi")
    private void show() {
        mVisible = true;
    }
}
