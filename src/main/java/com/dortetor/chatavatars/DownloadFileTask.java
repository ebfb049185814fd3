/*
 * Downloads one URL into a directory on a background thread while a horizontal progress dialog
 * shows percent done, then passes the result to the delegate. onPreExecute builds or borrows the
 * dialog, doInBackground runs downloadFile, onProgressUpdate moves the bar and onPostExecute
 * reports. The running flag is shared between the dialog's Cancel button on the UI thread and the
 * read loop on the worker thread. A dialog passed in by the caller is reused, shows a fixed
 * progress amount and is left open at the end.
 */
package com.dortetor.chatavatars;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import edu.bellalia.ict.sbmobile.SBLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileTask extends AsyncTask<String, Integer, String> {

    int _progress = 0;
    /**
     * Set true when the work starts; the Cancel button clears it so the read loop in downloadFile
     * ends.
     */
    boolean running;
    ProgressDialog progressDialog;
    String _downloadURL;
    String _downloadMessage;
    String _saveDir;
    String _returnStr;
    AsyncResponse _delegate = null;
    AppCompatActivity _activity;
    DownloadFileTask _downloadTask = null;
    /**
     * A caller-owned dialog; when non-null it replaces the task's own dialog, and
     * altProgressAmount is published instead of the real percent.
     */
    ProgressDialog altProgressDialog;
    int altProgressAmount;



    public DownloadFileTask(
            AppCompatActivity activity,
            AsyncResponse delegate,
            String downloadURL,
            String saveFileDir,
            String downloadMessage,
            String returnStr,
            ProgressDialog pdialog,
            int pamount)
    {
        _activity = activity;
        _delegate = delegate;
        _downloadURL = downloadURL;
        _saveDir = saveFileDir;
        _downloadTask = this;
        _downloadMessage = downloadMessage;
        _returnStr = returnStr;
        altProgressDialog = pdialog;
        altProgressAmount = pamount;

    }

    @Override
    protected String doInBackground(String... params) {

        running = true;

        String saveFilePath = null;
        try {
            // An IOException, including the save-directory check, is logged and yields null, while
            // a non-200 reply yields "" from downloadFile, so onPostExecute can get null, "" or a
            // path.
            saveFilePath = downloadFile(_downloadURL, _saveDir);
        } catch (IOException e) {
            SBLog.e("SBM", "Error downloading file " + _downloadURL);
        }

        return saveFilePath;
    }

    protected String downloadFile(String fileURL, String saveDir) throws IOException
    {

        URL url = new URL(fileURL);
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        int lenghtOfFile = httpConn.getContentLength();
        int responseCode = httpConn.getResponseCode();
        SBLog.e("SBM", "download file, url = " + fileURL + " saveDir = "+saveDir);

        // always check HTTP response code first
        if (responseCode == HttpURLConnection.HTTP_OK) {
            String fileName = "";
            String disposition = httpConn.getHeaderField("Content-Disposition");
            String contentType = httpConn.getContentType();
            int contentLength = httpConn.getContentLength();

            if (disposition != null) {
                // extracts file name from header field
                int index = disposition.indexOf("filename=");
                // When the header has no filename=, fileName stays empty and the path check below
                // rejects the download.
                if (index > 0) {
                    // Skips the 9 characters of filename= and drops any quotes. So
                    // filename="pack.zip" and filename=pack.zip both give pack.zip.
                    fileName = disposition.substring(index + 9).replace("\"", "");
                }
            } else {
                // extracts file name from URL
                fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1,
                        fileURL.length());
            }

            System.out.println("Content-Type = " + contentType);
            System.out.println("Content-Disposition = " + disposition);
            System.out.println("Content-Length = " + contentLength);
            System.out.println("fileName = " + fileName);

            // opens input stream from the HTTP connection
            InputStream inputStream = httpConn.getInputStream();
            String savedFilePath = saveDir + File.separator + fileName;
            String dirPath = new File(saveDir).getCanonicalPath();
            String filePath = new File(savedFilePath).getCanonicalPath();
            // Canonical paths resolve .. segments, so ../b.zip under /data/packs becomes
            // /data/b.zip, fails the prefix test and is thrown before any file is written; an
            // empty name resolves to the directory itself and fails too.
            if (!filePath.startsWith(dirPath + File.separator)) {
                inputStream.close();
                httpConn.disconnect();
                throw new IOException("File name outside of save directory: " + fileName);
            }

            // opens an output stream to save into file
            FileOutputStream outputStream = new FileOutputStream(savedFilePath);

            int bytesRead = -1;
            byte[] buffer = new byte[4096];

            long totalRead = 0;
            int lastPercent = -1;
            // Checked after each read, so after Cancel the loop ends once the read in progress
            // returns; the partial file is closed and its path returned.
            while ((bytesRead = inputStream.read(buffer)) != -1 && running) {

                totalRead += bytesRead;
                outputStream.write(buffer, 0, bytesRead);

                // Only publish new values
                // With no length given (-1), the percent stays at 0.
                int percent = lenghtOfFile > 0 ? (int)((totalRead * 100)/lenghtOfFile) : 0;
                if (altProgressDialog != null) {
                    // A borrowed dialog always shows altProgressAmount, so with lastPercent
                    // starting at -1 it is published once, on the first chunk.
                    percent = altProgressAmount;
                }
                if (percent != lastPercent) {
                    lastPercent = percent;
                    publishProgress(percent);
                }
            }

            outputStream.close();
            inputStream.close();

            System.out.println("File downloaded");
            httpConn.disconnect();

            SBLog.e("SBM", "Finish file downloading, saveFilePath = "+savedFilePath);
            return savedFilePath;
        } else {
            System.out.println("No file to download. Server replied HTTP code: " + responseCode);
        }

        return "";
    }

    @Override
    protected void onProgressUpdate (Integer... progress){
        super.onProgressUpdate(progress);
        // Runs on the UI thread; progressDialog was set in onPreExecute, which runs before
        // doInBackground, so it is not null here.
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        // A borrowed dialog belongs to the caller and stays open.
        if (altProgressDialog == null) {
            progressDialog.hide();
            progressDialog.dismiss();
        }

        SBLog.e("SBM","onPostExecute, result = "+result);

        // A non-null result reaches the delegate twice, first with the label "dummy" and then with
        // _returnStr; a null result gets only the second call.
        if (_delegate != null && result != null) {

            _delegate.processFinish(result, "dummy", null);
        }
        SBLog.e("SBM","done processFinish on download file, hide progressDialog");
        _delegate.processFinish(result, _returnStr, null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (altProgressDialog != null) {
            progressDialog = altProgressDialog;
        }
        else {
            progressDialog = new ProgressDialog(_activity);
        }
        progressDialog.setMessage(_downloadMessage);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing running ends the read loop, and cancel(true) makes AsyncTask call
                // onCancelled instead of onPostExecute, so the delegate is not told.
                running = false;
                _downloadTask.cancel(true);
                progressDialog.cancel();
            }
        });

        _progress = 0;
        progressDialog.setProgress(_progress);
        progressDialog.show();
    }
}
