/*
 * Downloads a list of URLs one after another on its own thread and saves each into a private app
 * file named at the same index in the output array. run stops at the first download that does not
 * succeed. It then posts one Handler message whose what is the caller's id and whose arg1 is the
 * DownloadResult ordinal. Another thread can call setTerminateFlag to stop the read loop; the
 * partial file is then deleted and the result becomes FAILED_TERMINATED.
 */
package com.brilevan.recommendedappslib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class HttpUrlDownloadThread extends Thread {	
	private static final String LOG_TAG = "DownloadThread";
	
	/**
	 * Receivers get these values as ordinals in arg1, so reordering the constants changes the
	 * numbers they decode.
	 */
	public enum DownloadResult { FAILED_FILE_NOT_FOUND, FAILED_NO_CONNECTION, FAILED_TERMINATED, SUCCESS };
	
	private final Handler mHandler;
	private final URL[] mUrls;
	private final String[] mOutputFiles;
	private final int mHandlerWhatId;
	private final Context mContext;
	
	/**
	 * Volatile so that a flag set from another thread is seen by the read loop without locking.
	 */
	private volatile boolean mTerminate;
	
	public HttpUrlDownloadThread(Context context, Handler handler, int handlerWhatId, URL[] urls, String[] outputFiles) {
		// Every URL needs an output file name at the same index.
		if (urls.length != outputFiles.length)
			throw new IllegalArgumentException("url and outputFile names array sizes do not match!");
		
		mContext = context;
		mHandler = handler;
		mHandlerWhatId = handlerWhatId;
		mUrls = urls;
		mOutputFiles = outputFiles;
	}

	private void finishWithResult(DownloadResult res) {
		Message msg = new Message();
		msg.what = mHandlerWhatId;
		msg.arg1 = res.ordinal();
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void run() {
		// Clears any flag set before the thread started, so only a request made while run is
		// active stops it.
		mTerminate = false;
		
		// With empty arrays the loop never runs, and this initial value is what gets reported.
		DownloadResult res = DownloadResult.FAILED_FILE_NOT_FOUND;
		
		for (int i=0; i<mUrls.length; i++) {
			Log.d(LOG_TAG, "downloading file " + (i+1) + " of " + mUrls.length);
			res = downloadFile(i);
			if (res != DownloadResult.SUCCESS)
				break;
		}
		
		finishWithResult(res);
	}

	private DownloadResult downloadFile(int arrayIndex) {
		URL url;
		String outputFileName; 
		
		try {
			String fullUrl = mUrls[arrayIndex].toString();
			// Takes the text after the last slash, for example a.png from .../icons/a.png. It is
			// used only for the log.
			String fileName = fullUrl.substring(fullUrl.lastIndexOf('/') + 1);
			Log.d(LOG_TAG, "Starting download: " + fileName);
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
		
		url = mUrls[arrayIndex];
		outputFileName = mOutputFiles[arrayIndex];
		
		HttpURLConnection c;
		
		DownloadResult errResult = DownloadResult.SUCCESS;
		
		try {
			c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoInput(true);
			// Connecting and each read give up after ten seconds; the resulting IOException maps
			// to FAILED_NO_CONNECTION.
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			c.connect();
			InputStream is = c.getInputStream();
			Log.d(LOG_TAG, "content size: " + c.getContentLength());
			FileOutputStream out = mContext.openFileOutput(outputFileName, Context.MODE_PRIVATE); 
     		      
			byte[] buffer = new byte[1024];
			int len1 = 0;
		         
			// The flag is checked before each 1024-byte read, so termination takes effect within
			// one read; end of stream also ends the loop.
			while (!mTerminate && (len1 = is.read(buffer)) > 0) {
			    out.write(buffer,0, len1);
			    
			}
			out.close();
			c.disconnect();
		} catch (FileNotFoundException e) {
			Log.d(LOG_TAG, "connection failed, file not found");
			errResult = DownloadResult.FAILED_FILE_NOT_FOUND;
		} catch (UnknownHostException e) {
			Log.d(LOG_TAG, "connection failed, unknown host: " + e.getMessage());
			errResult = DownloadResult.FAILED_NO_CONNECTION;
		} catch (IOException e) {
			Log.d(LOG_TAG, "connection failed with io exception : " + e.getMessage());
			e.printStackTrace();
			errResult = DownloadResult.FAILED_NO_CONNECTION;
		}
		
		// Termination overrides any other outcome, including an exception. deleteFile returns
		// false when the file was never opened.
		if (mTerminate) {
			//delete partly downloaded
			boolean deleted = mContext.deleteFile(outputFileName);
			Log.d(LOG_TAG, deleted ? "cleaning up partly downloaded file... success." : "cleaning up partly downloaded file... oops... failed for some reason.");
			errResult = DownloadResult.FAILED_TERMINATED;
		}
		
		return errResult;		
	}
	
	public boolean isTerminating() {
		return mTerminate;
	}
	
	/**
	 * Only a real change is applied, so repeated calls log the request once.
	 */
	public void setTerminateFlag(boolean terminateFlag) {
		if (mTerminate != terminateFlag) {
			if (terminateFlag)
				Log.d(LOG_TAG, "Asked to terminate. One moment...");
			
			mTerminate = terminateFlag;
		}
	}
}
