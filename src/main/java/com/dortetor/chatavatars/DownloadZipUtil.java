/*
 * Extracts a local zip archive into a destination folder on a background thread behind a spinner
 * the user cannot dismiss. doInBackground calls unzipFile and turns its false into a null result.
 * onPostExecute closes the spinner and calls the delegate with the label "unzip" for a non-null
 * result. unzipFile creates missing folders through handleDirectory and refuses entries that would
 * land outside the destination.
 */
package com.dortetor.chatavatars;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import edu.bellalia.ict.sbmobile.SBLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadZipUtil extends AsyncTask<String, Integer, String> {
	
	boolean running;
	ProgressDialog progressDialog;
	String _zipFilePath;
	String _unzipDest;
	String _unzipMessage;
	AsyncResponse _delegate = null;
	AppCompatActivity _activity;
	DownloadZipUtil _zipTask = null;
	
	public DownloadZipUtil(
			AppCompatActivity activity,
			AsyncResponse delegate,
			String zipFilePath,
			String unzipDest,
			String unzipMessage)
	{
		_activity = activity;
		_delegate = delegate;
		_zipFilePath = zipFilePath;
		_unzipDest = unzipDest;
		_zipTask = this;
		_unzipMessage = unzipMessage;
	}
	
	@Override
    protected String doInBackground(String... params) {
		
		running = true;
		String saveFilePath = null;
		
		// Unzip file
		saveFilePath = _zipFilePath;
		// On success the result is the zip's own path, not the destination folder.
		if (!unzipFile(_zipFilePath, _unzipDest)) {
			saveFilePath = null;
		}
		
    	// Returns the zip path, or null when unzipping failed, so the delegate is not told.
    	return saveFilePath;         
    }
	
	@Override
    protected void onPostExecute(String result) {
		progressDialog.hide();
		progressDialog.dismiss();
		
		SBLog.e("SBM","onPostExecute, result = "+result);
		
		if (_delegate != null && result != null) {
			_delegate.processFinish(result, "unzip", null);
		}
		
		SBLog.e("SBM","done processFinish on zip, hide progressDialog");
	}
	
	@Override
    protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(_activity);
		progressDialog.setMessage(_unzipMessage);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		progressDialog.setCanceledOnTouchOutside(false);
		// Not cancelable and with no Cancel button, so the user cannot stop an extraction midway.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
    public static String getFileExt(String fileName) {
    	
    	// "packs/avatar.v2.zip" gives "zip"; with no dot lastIndexOf is -1, so +1 starts at 0 and
    	// the whole name is returned.
    	return fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
    }
	
	 public static void handleDirectory(String dir) {
	        File f = new File(dir);
	        if (!f.isDirectory()) {
	            // mkdirs also creates any missing parent folders on the way.
	            f.mkdirs();
	        }
	    }
	 
	 /**
	  * Extracts every entry under unzipDest. Any exception, including the path check below, is
	  * logged, the rest of the archive is skipped and false is returned.
	  */
	 protected static boolean unzipFile(String filePath, String unzipDest) {
		 try  
	     {
			 FileInputStream fis = new FileInputStream(filePath);  
	         ZipInputStream zin = new ZipInputStream(fis);  
	         ZipEntry ze = null;  
	         // Made canonical once so each entry's canonical path can be compared against it after
	         // .. segments are resolved.
	         String destPath = new File(unzipDest).getCanonicalPath();
	         while ((ze = zin.getNextEntry()) != null) {  

	             String outputFileName = unzipDest + "/" + ze.getName();
	             File outputFile = new File(outputFileName);
	             String outputPath = outputFile.getCanonicalPath();
	             // With dest /sdcard/packs, an entry ../x.png resolves to /sdcard/x.png and is
	             // rejected, which aborts the whole extraction; an entry that names the
	             // destination itself is allowed.
	             if (!outputPath.equals(destPath) && !outputPath.startsWith(destPath + File.separator)) {
	                 zin.close();
	                 throw new IOException("Zip entry outside of destination: " + ze.getName());
	             }
	             // A file entry can come before its folder's own entry, so parent folders are made
	             // here as well.
	             if (!outputFile.getParentFile().exists()) {
	                 handleDirectory(outputFile.getParentFile().toString());
	             }
	             if (ze.isDirectory()) {
	                 handleDirectory(unzipDest + "/" + ze.getName());
	                 continue;
	             }
	             FileOutputStream fout = new FileOutputStream(unzipDest + "/" + ze.getName());  
	             BufferedOutputStream bufout = new BufferedOutputStream(fout);  
	             byte[] buffer = new byte[4096];  
	             int read = 0;  
	             while ((read = zin.read(buffer)) != -1) {  
	                 bufout.write(buffer, 0, read);  
	             }  

	             // The inner loop has read this entry to its end; closeEntry finishes it before
	             // the next getNextEntry.
	             zin.closeEntry();  
	             bufout.close();  
	             fout.close();
	         }
	         
	         zin.close(); 
	         
	         SBLog.d("SBM", "Unzipping complete. path :  " + unzipDest);
	         return true;
	     }  
	     catch(Exception e)  
	     {
	    	 SBLog.d("SBM", "Unzipping failed");  
	         e.printStackTrace();  
	         return false;
	     }  

	 }
}
