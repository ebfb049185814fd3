/*
 * Fetches a URL with GET on a background thread, reads the whole body as text and parses it into a
 * JSONObject. The delegate then gets the result string, the label and the parsed object. On
 * success these are "" and the object. On a bad URL, a network failure or a body that does not
 * parse, they are null and a null object. An optional cancelable dialog is shown meanwhile, but it
 * never receives progress values.
 */
package com.dortetor.chatavatars;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import edu.bellalia.ict.sbmobile.SBLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONResponseTask extends AsyncTask<String, Double, String> {
	
	ProgressDialog progressDialog;
	String _url;
	String _label;
	boolean _showProgressDialog;
	String _dialogMessage;
	public AsyncResponse _delegate = null;
	AppCompatActivity _activity;
	/**
	 * Set only after a successful parse; it stays null on any caught failure.
	 */
	JSONObject _jsonObj = null;
	JSONResponseTask _jsonResponseTask;

	
	public JSONResponseTask(
			AppCompatActivity activity,
			AsyncResponse delegate,
			String url,
			String label,
			boolean showProgressDialog,
			String dialogMessage)
	{
		_activity = activity;
		_delegate = delegate;
		_url = url;
		_label = label;
		_showProgressDialog = showProgressDialog;
		_dialogMessage = dialogMessage;
		_jsonResponseTask = this;
	}
	
	@Override
    protected String doInBackground(String... params) {
    	
    	String saveFilePath = null;
    	
    	try {
    		
    		URL url = new URL(_url);
    		HttpURLConnection urlConnection = (HttpURLConnection) url
    				.openConnection();
    		urlConnection.setRequestMethod("GET");
    		// Timeouts are in milliseconds; a timeout arrives as an IOException and takes the
    		// failure path.
    		urlConnection.setReadTimeout(10000);
    		urlConnection.setConnectTimeout(15000);
    		urlConnection.setDoOutput(true);
    		urlConnection.connect();
    		
    		// For an error status HttpURLConnection throws an IOException here, so those replies
    		// also take the failure path.
    		BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
    		
    		String line = new String();
    		StringBuilder sb = new StringBuilder();
			
			while ((line = br.readLine()) != null) {
				// readLine drops line endings, so each line is rejoined with "\n"; the JSON parser
				// ignores that whitespace.
				sb.append(line+"\n");
			}
			br.close();
			urlConnection.disconnect();
			
			String jsonString = sb.toString();
			
			SBLog.d("SBM", "JSON: " + jsonString);
            //get the main JSON object first
            _jsonObj = new JSONObject(jsonString);
            return "";
            
    	} catch (MalformedURLException mue) {
			SBLog.e("SBM", "Malformed URL." + mue.getMessage());
			saveFilePath = null;

			// doInBackground runs off the UI thread, so hideProgressBar posts the dialog calls to
			// the UI thread.
			hideProgressBar();

		} catch (IOException ioe) {
			SBLog.e("SBM", "IO exception when connecting: " + ioe.getMessage());
			saveFilePath = null;
			hideProgressBar();
			
		} catch (JSONException je) {
			SBLog.e("SBM", "JSON Exception." + je.getMessage());
			saveFilePath = null;
			hideProgressBar();
		}
    	
    	return saveFilePath;         
    }
	
	@Override
	protected void onProgressUpdate (Double... progress){
	} 
	
	@Override
    protected void onPostExecute(String result) {

    	if (_showProgressDialog) {
			progressDialog.hide();
			progressDialog.dismiss();
    	}

		SBLog.e("SBM", "Finished retrieving JSON object");
		// _delegate must be non-null here, since it is called for both success and failure.
		_delegate.processFinish(result, _label, _jsonObj);
	}
	
	@Override
    protected void onPreExecute() {
		super.onPreExecute();
    	
    	if (_showProgressDialog) {
			progressDialog = new ProgressDialog(_activity);
			progressDialog.setMessage(_dialogMessage);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);

			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					progressDialog.cancel();
					// cancel(true) makes AsyncTask skip onPostExecute, so the delegate is not
					// told.
					_jsonResponseTask.cancel(true);
				}
			});

			progressDialog.setProgress(0);
			progressDialog.show();

    	}
	}

	protected void hideProgressBar() {

		if (_showProgressDialog) {
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					progressDialog.hide();
					progressDialog.dismiss();
				}
			});
		}

	}
}
