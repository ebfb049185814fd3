/*
 * Polls a server status service in the background for the request id passed as the first
 * parameter, then plays the returned video on the chat screen. onPreExecute shows a cancellable
 * progress dialog whose Cancel button clears the shared running flag, which doInBackground checks
 * before each poll. doInBackground repeats a GET every 3 seconds while the status is requested or
 * processing, and returns the video URL once it is done, or null on any other status or error.
 * onPostExecute then enables the share button and plays the URL, or shows a failure message.
 */
package com.dortetor.chatavatars;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.widget.ImageButton;

import edu.bellalia.ict.sbmobile.SBLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the server until the requested video is ready, then plays it
 */
public class PlayAudioTask extends AsyncTask<String,Double,String> {

    ProgressDialog progressDialog;
    /**
     * Reset in onPreExecute, set to 10 on a requested status and raised by 5 on each processing
     * poll.
     */
    int _progress = 0;
    ChatActivity _chatActivity;
    String _server;
    /**
     * Volatile because the Cancel button writes it on the UI thread while the polling loop reads
     * it on the worker thread.
     */
    volatile boolean running;
    public PlayAudioTask(ChatActivity chatActivity, String server)
    {
        _chatActivity = chatActivity;
        _server = server;
    }

    @Override
    protected String doInBackground(String... params) {

        // Stays null unless a done status supplies a URL, so every other exit makes onPostExecute
        // report failure.
        String url = null;
        running = true;
        // Cancel takes effect only when this flag is tested again, after the current request and
        // the 3-second sleep finish; the loop then ends with a null result.
        while(running) {
            try {
                String urlString = _server + "/webservices/checkvideostatus.php?requestid=" + params[0];
                URL myurl = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) myurl.openConnection();

                urlConnection.setRequestMethod("GET");
                // A connect or read timeout surfaces as an IOException, which ends polling with a
                // null result.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);

                urlConnection.setDoOutput(true);

                urlConnection.connect();

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String input = new String();
                StringBuilder sb = new StringBuilder();
                while ((input = br.readLine()) != null) {
                    sb.append(input + "\n");
                }
                br.close();
                urlConnection.disconnect();

                String jsonString = sb.toString();
                SBLog.e("SBM", "JSON: " + jsonString);
                JSONObject jobj = new JSONObject(jsonString);
                // getString throws JSONException when the key is missing, which also ends polling.
                String chatStatus = jobj.getString("chatstatus");

                // Only the error status also hides the activity's own progress bar; unknown and
                // unrecognized statuses just close the dialog.
                if (chatStatus.equals("unknown")) {
                    progressDialog.dismiss();
                    break;
                }
                else if (chatStatus.equals("error")) {
                    _chatActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            _chatActivity.hideProgressBar();
                        }
                    });
                    progressDialog.dismiss();
                    break;
                }
                else if (chatStatus.equals("processing")) {
                    // For example, one requested poll followed by three processing polls gives 10
                    // + 5 + 5 + 5 = 25.
                    _progress += 5;
                    progressDialog.setProgress(_progress);
                    Thread.sleep(3000);
                }
                else if (chatStatus.equals("requested")) {
                    _progress = 10;
                    progressDialog.setProgress(_progress);
                    Thread.sleep(3000);
                }
                else if (chatStatus.equals("done")) {
                    url = jobj.getString("url");
                    progressDialog.dismiss();
                    break;
                }
                else {
                    progressDialog.dismiss();
                    break;
                }
            } catch (MalformedURLException e) {
                SBLog.e("SBM", "Malformed URL.");
                // hideProgressDialog posts to the UI thread, because this catch block runs on the
                // worker thread.
                hideProgressDialog();
                break;
            } catch (IOException e) {
                SBLog.e("SBM", "Could not set audio source.");
                hideProgressDialog();
                break;
            } catch (JSONException e) {
                SBLog.e("SBM", "JSON Exception.");
                hideProgressDialog();
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
                hideProgressDialog();
                break;
            }
        }
        return url;
    }

    @Override
    protected void onPostExecute(String result) {

        // This runs on the UI thread once doInBackground returns, so views can be changed directly
        // here.
        if (result != null) {
            ImageButton shareButton = (ImageButton)_chatActivity.findViewById(R.id.shareVideoButton);
            _chatActivity.changeImageButtonStatus(shareButton, true);
            _chatActivity.playVideo(result);
        }
        else {
            Snackbar.make(_chatActivity.getWindow().getDecorView().getRootView(), "Could not play video!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
        // The loop may already have dismissed the dialog; it is hidden and dismissed again here
        // for every outcome.
        progressDialog.hide();
        progressDialog.dismiss();
    }

    @Override
    protected void onProgressUpdate(Double... values) {
    }

    /**
     * Called from the catch blocks of doInBackground, so the dialog work is posted to the UI
     * thread.
     */
    protected void hideProgressDialog() {
        _chatActivity.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.hide();
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is created on the UI thread before doInBackground starts, so the polling loop
        // can use it from its first pass.
        progressDialog = new ProgressDialog(_chatActivity);
        progressDialog.setMessage("Making video, please wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only clears the flag; the request or sleep in progress is not
                        // interrupted.
                        running = false;
                        progressDialog.cancel();
                    }
                }
        );
        _progress = 0;
        progressDialog.setProgress(_progress);
        progressDialog.show();
    }
}
