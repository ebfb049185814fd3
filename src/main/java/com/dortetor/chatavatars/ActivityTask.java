package com.dortetor.chatavatars;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import edu.bellalia.ict.sbmobile.SBLog;

public class ActivityTask extends AsyncTask<String, Integer, String>  {
    AppCompatActivity _activity;
    String _targetCommand;
    int _progress=0;
    ProgressDialog  progressDialog;
    String _taskMessage;
    boolean _isBarStyle;
    AsyncResponse _delegate=null;
    ActivityTask _activityTask=null;
    boolean running;


    /**
     *
     * This task is used to run potentially long-running operation in the background and update
     * a progress dialog box.  It executes _delegate.processCmd method on the command passed in,
     * which gets run off the main thread.
     *
     * @param activity - activity to attach progress dialog to.
     * @param title    - message for dialogs
     * @param command  - command passed to the delegate's processCmd and processFinish
     * @param isBar    - whether to use a animatd bar styple dialog
     */
    public ActivityTask(AppCompatActivity activity, String title, String command, boolean isBar) {
        _activity =activity;
        _targetCommand=command;
        _taskMessage=title;
        _isBarStyle=isBar;
        _activityTask =this;
    }

    @Override
    protected String doInBackground(String... params) {

            // The params argument is ignored; the command fixed at construction is what reaches
            // the delegate. Nothing here sets running false except the Cancel button.
            running = true;

            if (_delegate != null) {
                _delegate.processCmd(_targetCommand);


            }

        // The delegate's own outcome is not captured, so this fixed string reaches onPostExecute
        // on every completed run.
        return "sucess";
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Only the first value is used, and the dialog's max is 100, so callers should publish
        // percentages.
        progressDialog.setProgress(progress[0]);



    }

    @Override
    protected void onPostExecute(String result) {

        // Dismissing here ends the dialog for every finished run; processFinish then runs with the
        // dialog already gone.
        progressDialog.hide();
        progressDialog.dismiss();
        SBLog.e("SBM", "onPostExecute, result = " + result);
        if (_delegate != null && result != null) {
            _delegate.processFinish(result, this._targetCommand, null);
        }

        SBLog.e("SBM", "done processFinish on "+_targetCommand + " "+ _taskMessage+" hide progressDialog");

    }



    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(_activity);
        progressDialog.setMessage(_taskMessage);

        if (_isBarStyle) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        } else {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Progress values are read against this 100 scale, in both bar and spinner styles.
        progressDialog.setMax(100);
        // Back and outside taps cannot close the dialog, so the Cancel button is the only way to
        // stop the task from the UI.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        running = false;
                        // After cancel(true), onPostExecute is not run, so processFinish is
                        // skipped for a cancelled task; onCancelled is not overridden.
                        _activityTask.cancel(true);
                        progressDialog.cancel();
                    }
                });

        _progress = 0;
        progressDialog.setProgress(_progress);
        progressDialog.show();
    }
}
