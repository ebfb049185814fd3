/*
 * Polls the server's video status service every three seconds on a background thread for the
 * request id given as the first execute argument, moving a horizontal progress dialog as the
 * status changes and counting each check in the activity's performance data. The dialog is built
 * in onPreExecute, so it exists before doInBackground touches it. When the status reaches "done",
 * the url is stored in the performance data and returned, and onPostExecute plays it as BML in
 * local mode or as a video otherwise. A failed or unrecognised status returns null and shows a
 * snackbar.
 */
package com.dortetor.chatavatars;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;

import edu.bellalia.ict.sbmobile.SBLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckStatusTask extends AsyncTask<String, Double, String> {

    ProgressDialog progressDialog;
    EmbodyActivity _chatActivity;
    /**
     * Self reference used by the dialog's Cancel listener to cancel this task.
     */
    CheckStatusTask _checkStatusTask;
    int _progress = 0;
    String _server;
    /**
     * Cleared by the Cancel button and checked before each poll, so a poll already under way still
     * finishes.
     */
    boolean running;

    public CheckStatusTask(EmbodyActivity chatActivity, String server)
    {
        _chatActivity = chatActivity;
        _server = server;
        _checkStatusTask = this;
    }

    @Override
    protected String doInBackground(String... sUrl) {

        String url = null;
        running = true;

        // cycle and check status
        while (running) {
            try {
                String phpFile = "checkvideostatus.php";

                // sUrl[0] is the request id; local mode adds uselocal=true, and onPostExecute
                // reads the same preference again to choose BML over video.
                String urlString = _server + "/webservices/" + phpFile + "?requestid=" + sUrl[0];

                if (UserModel.getUserModel().getUserPreferences().getLocalMode()) {
                    urlString += "&uselocal=true";
                }

                SBLog.e("SBM", "Check status url = " + urlString);

                URL checkUrl = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) checkUrl.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setDoOutput(true);
                urlConnection.connect();

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = new String();
                StringBuilder jsonSB = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    jsonSB.append(line + "\n");
                }

                br.close();
                urlConnection.disconnect();

                // track
                _chatActivity.getPerformanceData().setNumChecks(_chatActivity.getPerformanceData().getNumChecks()+1);

                String json = jsonSB.toString();

                SBLog.e("SBM", "JSON: " + json);

                JSONObject jobj = new JSONObject(json);

                String status = jobj.getString("chatstatus");

                // "unknown", "error" and any unlisted status end polling with null; only "error"
                // also hides the activity's own progress bar.
                if ( status.equals("unknown") ) {

                    progressDialog.dismiss();

                    return null;

                } else if ( status.equals("error") ) {

                    _chatActivity.hideProgressBar();
                    progressDialog.dismiss();

                    return null;

                } else if ( status.equals("processing") ) {

                    // Progress rises by 10 per "processing" poll up to 90, then by 1; for example
                    // after "requested" sets 10, eight "processing" polls reach 90 and the ninth
                    // gives 91.
                    if ( _progress >= 90 ) {
                        _progress += 1;
                    } else {
                        _progress += 10;
                    }

                } else if ( status.equals("requested") ) {

                    _progress = 10;

                } else if ( status.equals("done") ) {

                    _progress = 100;

                    url = jobj.getString("url");

                    _chatActivity.getPerformanceData().setVideoFile(url);
                    _chatActivity.getPerformanceData().setVideoTransfer(true);

                    progressDialog.dismiss();

                    // Leaving the loop with url set makes it the task result.
                    break;
                } else {

                    progressDialog.dismiss();

                    return null;
                }

                progressDialog.setProgress(_progress);

                // The three second wait sets the polling rate; cancel(true) interrupts this sleep,
                // which lands in the InterruptedException branch.
                Thread.sleep(3000);

            } catch (MalformedURLException e) {

                SBLog.e("SBM", "Malformed URL.");
                // hideProgressBar runs the hide and dismiss on the UI thread.
                hideProgressBar();
                return null;

            } catch (IOException e) {

                SBLog.e("SBM", "Could not set audio source.");
                hideProgressBar();
                return null;

            } catch (JSONException e) {

                SBLog.e("SBM", "JSON Exception.");
                hideProgressBar();
                return null;

            } catch (InterruptedException e) {
            e.printStackTrace();
                hideProgressBar();
                return null;
        }
    }

        return url;
    }

    @Override
    protected void onPostExecute(String urlReturn) {

        SBLog.e("SBM", "CheckStatusTask : onPostExecute.");

        // A non null result only comes from the "done" status; a task cancelled with cancel(true)
        // does not reach this method, as AsyncTask calls onCancelled instead.
        if ( urlReturn != null ) {

            SBLog.e("SBM", "result != null");

            // Marks the performance as up to date before playback starts.
            _chatActivity.getPerformanceData().setNeedsUpdate(false);

            if ( UserModel.getUserModel().getUserPreferences().getLocalMode()) {

                SBLog.d("SBM", "Audio transfer = " + ((_chatActivity.getPerformanceData().getAudioTransfer()) ? "yes" : "no"));
                _chatActivity.playBML(urlReturn, _chatActivity.getPerformanceData().getAudioTransfer());
            }
            else
            {
                _chatActivity.playVideo(urlReturn);
            }

        } else {

            SBLog.e("SBM", "result == null");

            Snackbar.make(_chatActivity.getWindow().getDecorView().getRootView(), "Could not play video!", Snackbar.LENGTH_LONG).setAction("Action", null).show();

        }

        progressDialog.hide();
        progressDialog.dismiss();
    }

    @Override
    protected void onProgressUpdate(Double... values) {}

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        progressDialog = new ProgressDialog(_chatActivity);

        progressDialog.setMessage("Generating performance, please wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Pressing back may cancel the dialog, but only the Cancel button stops the polling.
        progressDialog.setCancelable(true);

        // the cancel button stops polling and cancels the task
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",  new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                running = false;
                progressDialog.cancel();
                _checkStatusTask.cancel(true);
            }
        });

        // Progress starts at 0 for each run, and the dialog is shown before doInBackground begins.
        _progress = 0;
        progressDialog.setProgress(_progress);
        progressDialog.show();
    }


    protected void hideProgressBar()
    {
        _chatActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressDialog.hide();
                progressDialog.dismiss();
            }
        });
    }

}
