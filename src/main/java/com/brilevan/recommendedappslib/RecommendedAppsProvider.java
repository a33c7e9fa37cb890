package com.brilevan.recommendedappslib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RecommendedAppsProvider {
	public static final String LOG_TAG = "recommendedappslib";
	public static final CharSequence TEMP_FILE_SUFFIX = "-new";
	
	public static enum SyncResult {
		SYNC_OK_NO_NEW_APPS,
		SYNC_OK_NEW_APPS_AVAILABLE,
		SYNC_FAILED_NO_CONNECTION,
		SYNC_FAILED_APPS_FILE_NOT_FOUND,
		SYNC_FAILED_APPS_FILE_BAD_FORMAT,
		SYNC_FAILED_REASON_UNKNOWN,
		SYNC_FAILED_STOPPED,
		SYNC_FAILED_ICON_FILE_NOT_FOUND
	}
	
	/**
	 * Interface used to notify about synchronization results
	 */
	public interface OnlineSyncFinishedListener {
		/**
		 * Will be called if online sync has finished (or finished with errors).
		 * If new apps list was downloaded, it will be saved and applied internally by RecommendedAppsProvider
		 * @param status Status of sync request
		 */
		public void onOnlineSyncFinished(SyncResult status);
	}
	
	/**
	 * Used to handle messages from download threads (notify that download is finished)
	 *
	 */
    private class MyHandler extends Handler {
    	public static final int DESCRIPTOR_DOWNLOAD = 0;
    	public static final int ICONS_DOWNLOAD = 1;
    	
        @Override
        public void handleMessage(Message msg) {
        	HttpUrlDownloadThread.DownloadResult res = HttpUrlDownloadThread.DownloadResult.values()[msg.arg1];
        	
        	if (msg.what == DESCRIPTOR_DOWNLOAD)
        		processDescriptorDownloadFinish(res);
        	else if (msg.what == ICONS_DOWNLOAD)
        		processIconsDownloadFinish(res);
        }
    }
	
	private MyHandler mHandler;
	private int mVersionCode;
	private List<RecommendedApp> mAppsList;
	private HttpUrlDownloadThread mDescriptorDownloadThread;
	private HttpUrlDownloadThread mIconsDownloadThread;
	private boolean mIsDescriptorDownloadInProgress;
	private boolean mIsIconDownloadInProgress;
	private RecommendedAppsXmlFileParser.ParsingResult mSavedParseResult;

	private OnlineSyncFinishedListener mOnlineSyncFinishedListener;
    private final Context mContext;
	private String mSyncDirectoryPath;
    private String mAppName;

	
    public RecommendedAppsProvider(Context context, String appName) {
    	mContext = context;
    	mAppName = appName;
    	mSyncDirectoryPath = "http://apps-host.example/recommended-apps";
    }

    // Waits for all necessary threads to finish execution
    private void finishThreads() {
    	boolean fail;

    	if (mDescriptorDownloadThread != null) 
    	{
			fail = true;
			while (fail)
			{
				try {
					mDescriptorDownloadThread.join();
					fail = false;
				} catch (InterruptedException e) {
					Log.d(LOG_TAG, "Interrupted exception! trying once more");
				}
			}
    	}

    	if (mIconsDownloadThread != null) 
    	{
			fail = true;
			while (fail)
			{
				try {
					mIconsDownloadThread.join();
					fail = false;
				} catch (InterruptedException e) {
					Log.d(LOG_TAG, "Interrupted exception! trying once more");
				}
			}
    	}
    	
    	mDescriptorDownloadThread = null;
    	mIconsDownloadThread = null;
    	mIsIconDownloadInProgress = false;
    	mIsDescriptorDownloadInProgress = false;
    }
    
    private boolean isConnectedToInternet() {
    	ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = null;

    	if (cm != null)
    		networkInfo = cm.getActiveNetworkInfo();

    	return (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED);
    }
    
    private static boolean isPlainFileName(String name) {
    	return !name.isEmpty() && !name.equals(".") && !name.equals("..")
    			&& new File(name).getName().equals(name);
    }
    
    private static String makeSyncFileName(String descriptorName) {
    	return descriptorName + ".xml";
    }
    
    private static String makeSyncTempFileName(String descriptorName) {
    	return descriptorName + RecommendedAppsProvider.TEMP_FILE_SUFFIX + ".xml";
    }
    
    private static void moveFileInAppDir(Context context, String sourceFile, String destinationFile) {
    	final int BUF_SIZE = 1024;
    	final FileInputStream src;
    	final FileOutputStream dst;
    	
    	try {
			src = context.openFileInput(sourceFile);
			dst = context.openFileOutput(destinationFile, Context.MODE_PRIVATE);
			
	    	byte[] buffer = new byte[BUF_SIZE];
	    	int bytesRead;
	    	
	    	while ((bytesRead = src.read(buffer)) > 0) {
	    		dst.write(buffer, 0, bytesRead);
	    	}
	    	src.close();
	    	dst.close();
	    	
		} catch (FileNotFoundException e) {
			Log.d(LOG_TAG, "Failed to open file");
			e.printStackTrace();
			return;
		} catch (IOException e) {
			Log.d(LOG_TAG, "got io exception while moving " + sourceFile + " to " + destinationFile + ": ");
			e.printStackTrace();
			return;
		}
    	
    	if (!context.deleteFile(sourceFile))
    		Log.d(LOG_TAG, "warning: failed to delete source file while moving: " + sourceFile);
    }
    
    private void processDescriptorDownloadFinish(HttpUrlDownloadThread.DownloadResult res) {
    	SyncResult retval = SyncResult.SYNC_FAILED_REASON_UNKNOWN;
    	int newVersionCode = mVersionCode;

    	String tempFileName = makeSyncTempFileName(mAppName);
    	RecommendedAppsXmlFileParser.ParsingResult parseRes = null;
    	
    	switch (res) {
			case FAILED_FILE_NOT_FOUND: {
				retval = SyncResult.SYNC_FAILED_APPS_FILE_NOT_FOUND;
				break;
			}
			
			case FAILED_NO_CONNECTION: {
				retval = SyncResult.SYNC_FAILED_NO_CONNECTION;
				break;
			}
			
			case FAILED_TERMINATED: {
				retval = SyncResult.SYNC_FAILED_STOPPED;
				break;
			}
			
			case SUCCESS: {
				try {
					parseRes = RecommendedAppsXmlFileParser.parse(mContext.openFileInput(tempFileName));
					if (parseRes != null) {
						if (parseRes.versionCode == 0 && parseRes.appList == null) {
							Log.d(LOG_TAG, "downloaded spec file is badly formatted or contains no apps");
							retval = SyncResult.SYNC_FAILED_APPS_FILE_BAD_FORMAT;
						}
						else
							newVersionCode = parseRes.versionCode;
					}
				} catch (FileNotFoundException e) {
					Log.d(LOG_TAG, "didn't found downloaded file, strange...");
				} catch (RecommendedAppsXmlFileParser.RecommendedAppsParseException e) {
					Log.d(LOG_TAG, "failed to parse downloaded file spec, assuming no updates!");
				}
				break;
			}
    	}   	
    	
    	if (newVersionCode > mVersionCode) {
    		Log.d(LOG_TAG, "recommended apps update detected: " + mVersionCode + "=>" + newVersionCode);
    		retval = SyncResult.SYNC_OK_NEW_APPS_AVAILABLE;
    	}
    	else if (res == HttpUrlDownloadThread.DownloadResult.SUCCESS &&
    			retval != SyncResult.SYNC_FAILED_APPS_FILE_BAD_FORMAT) {
    		Log.d(LOG_TAG, "recommended apps are up to date");
    		retval = SyncResult.SYNC_OK_NO_NEW_APPS;
    	}
    	
    	mIsDescriptorDownloadInProgress = false;
    	
    	if (retval == SyncResult.SYNC_OK_NEW_APPS_AVAILABLE) {
    		mSavedParseResult = parseRes;
    		startIconsDownload(parseRes);
    	}
    	else
    		processSyncFinish(retval);
    }
    
    private void processIconsDownloadFinish(HttpUrlDownloadThread.DownloadResult res) {
    	SyncResult retval = SyncResult.SYNC_FAILED_REASON_UNKNOWN;
    	
    	switch (res) {
			case FAILED_FILE_NOT_FOUND: {
				retval = SyncResult.SYNC_FAILED_ICON_FILE_NOT_FOUND;
				break;
			}
			
			case FAILED_NO_CONNECTION: {
				retval = SyncResult.SYNC_FAILED_NO_CONNECTION;
				break;
			}
			
			case FAILED_TERMINATED: {
				retval = SyncResult.SYNC_FAILED_STOPPED;
				break;
			}
			
			case SUCCESS: {
				retval = SyncResult.SYNC_OK_NEW_APPS_AVAILABLE;
				break;
			}
    	}   	
    	
    	mIsIconDownloadInProgress = false;
    	
    	processSyncFinish(retval);
    }
    
    private void processSyncFinish(SyncResult res) {
    	String tempFileName = makeSyncTempFileName(mAppName);
    	
    	if (res == SyncResult.SYNC_OK_NEW_APPS_AVAILABLE && mSavedParseResult != null) {
        	setAppsFromParseResult(mSavedParseResult);
        	   
        	// move downloaded apps spec file to recommended apps file
        	String resultFile = makeSyncFileName(mAppName);
        	moveFileInAppDir(mContext, tempFileName, resultFile);
    	}
    	else {
    		mContext.deleteFile(tempFileName);
    	}
    	
    	finishThreads();
		mSavedParseResult = null;

    	if (mOnlineSyncFinishedListener != null)
    		mOnlineSyncFinishedListener.onOnlineSyncFinished(res);
    }
    
    private void setAppsFromParseResult(RecommendedAppsXmlFileParser.ParsingResult parseRes) {
		if (parseRes == null)
			return;
		
		mVersionCode = parseRes.versionCode;
		mAppsList = parseRes.appList;

		// if icon files are available - load bitmaps for new apps object
		if (mAppsList != null) {
			for (RecommendedApp app : mAppsList) {
				if (app.iconBitmap == null)
					app.loadBitmap(mContext);
			}
		}
		
		if (mVersionCode != 0)
			Log.d(LOG_TAG, "recommended apps updated. new versionCode is " + mVersionCode);
    }
    
    private void startIconsDownload(RecommendedAppsXmlFileParser.ParsingResult parseRes) {
    	if (parseRes.appList == null) {
			Log.d(LOG_TAG, "this is odd: got empty apps list, returning");
			processSyncFinish(SyncResult.SYNC_FAILED_APPS_FILE_BAD_FORMAT);
			return;
    	}
    	
    	ArrayList<String> iconFiles = new ArrayList<String>();
    	for (RecommendedApp ap : parseRes.appList) {
    		if (ap.iconBitmapFile != null) {
    			if (!isPlainFileName(ap.iconBitmapFile)) {
    				Log.d(LOG_TAG, "icon file name is not a plain file name: " + ap.iconBitmapFile);
    				processSyncFinish(SyncResult.SYNC_FAILED_APPS_FILE_BAD_FORMAT);
    				return;
    			}
    			iconFiles.add(ap.iconBitmapFile);
    		}
    	}
    	
    	int iconsCount = iconFiles.size();
    	if (iconsCount == 0) {
    		// we've downloaded txt-only apps file, just finish with success
    		processIconsDownloadFinish(HttpUrlDownloadThread.DownloadResult.SUCCESS);
    		return;    		
    	}
    	
    	// Prepare files URLs to download
		URL[] urlIcons = new URL[iconsCount];
		
		try {
			for (int i = 0; i < iconsCount; i++)
				urlIcons[i] = new URL(mSyncDirectoryPath+"/"+iconFiles.get(i));
		} catch (MalformedURLException e) {
			Log.d(LOG_TAG, "got malformed url exception!");
			e.printStackTrace();
			return;
		}
    	
    	String[] outputFilenames = new String[iconFiles.size()];
    	iconFiles.toArray(outputFilenames);
    	
    	mIconsDownloadThread = new HttpUrlDownloadThread(mContext, mHandler, MyHandler.ICONS_DOWNLOAD, urlIcons, outputFilenames);
    	mIconsDownloadThread.start();
    	
    	mIsIconDownloadInProgress = true;
    }
	
	public RecommendedApp getApp(int index) {
		if (mAppsList == null)
			throw new IndexOutOfBoundsException();
		
		return mAppsList.get(index);
	}
	
	public int getAppsCount() {
		return (mAppsList != null) ? mAppsList.size() : 0;
	}
	
	public int getCurrentAppsVersionCode() {
		return mVersionCode;
	}	
	
	public String getSyncDescriptorName() {
		return mAppName;
	}

	public String getSyncDirectoryUrl() {
		return mSyncDirectoryPath;
	}
	
	public boolean isIconDownloadInProgress() {
		return mIsIconDownloadInProgress;
	}
	
	public boolean isStoppingSync() {
		if (mIconsDownloadThread != null && mIconsDownloadThread.isTerminating())
			return true;
		
		if (mDescriptorDownloadThread != null && mDescriptorDownloadThread.isTerminating())
			return true;
		
		return false;
	}
	
	public boolean isSyncInProgress() {
		return mIsDescriptorDownloadInProgress || mIsIconDownloadInProgress;
	}
	
	/**
	 * Loads xml file with apps list from internal application directory
	 * @param resourceId id of xml file with default recommended apps (used if there's no existing recommended apps file)
	 */
	public void loadApps(int resourceId) {
    	// load recommended apps xml file, use resource id as fallback
    	String appSpecFileName = makeSyncFileName(mAppName);
    	InputStream inputStream;
    	
		try {
			Log.d(LOG_TAG, "loading app recommendations from " + appSpecFileName);
			inputStream = mContext.openFileInput(appSpecFileName);		
		} catch (FileNotFoundException e) {
			Log.d(LOG_TAG, "No existing recommended apps file found, using defaults");
	    	inputStream = mContext.getResources().openRawResource(resourceId);
		}

    	try {
			setAppsFromParseResult(RecommendedAppsXmlFileParser.parse(inputStream));
		} catch (RecommendedAppsXmlFileParser.RecommendedAppsParseException e) {
			Log.d(LOG_TAG, "Failed to parse default recommended apps: " + e.getMessage());
		}
	}
	
	/**
	 * Sets or clears OnlineSyncFinishedListener instance to be called when syncronization with server is completed
	 * @param listener OnlineSyncFinishedListener instance to be called. Null can be passed to clear current listener (if any)
	 */
	public void setOnlineSyncFinishedListener(OnlineSyncFinishedListener listener) {
		mOnlineSyncFinishedListener = listener; 
	}
	
	public void setSyncDescriptorName(String syncDescriptorName) {
		mAppName = syncDescriptorName;
	}
	
	/**
	 * Sets url of the directory which contains recommended apps spec file and icons files.
	 * Assumes that spec file has the same name as sync descriptor, and address looks like:
	 * http://www.some-app-site.example/some-directory
	 * @param directoryUrl Url where all spec and icon files for current application reside
	 */
	public void setSyncDirectoryUrl(String directoryUrl) {
		mSyncDirectoryPath = directoryUrl;
	}
	
	/**
	 * Starts all process of online data recommended apps file synchronization
	 * 1. Downloads xml file from sync directory, compares version code.
	 * If there's new version available, starts downloading icons.
	 * 2. Checks for errors. If there's successful download - parses xml file.
	 * Result of synchronization will be passed to OnlineSyncFinishedListener, if it's set
	 * If new apps list is downloaded, it will be set to current app instance,
	 * and it's new version will be saved internally.
	 */
	public void startOnlineSync() {
		if (mIsIconDownloadInProgress || mIsDescriptorDownloadInProgress) {
			Log.d(LOG_TAG, "Already performing sync, refusing to do it once more");
			return;
		}
		
		if (!isConnectedToInternet()) {
			processSyncFinish(SyncResult.SYNC_FAILED_NO_CONNECTION);
			return;
		}
		
		if (mHandler == null)
			mHandler = new MyHandler();
		
		
		String outputFileName, tempFileName;
		// check appName for null and for empty string (in case client
		// set appName to some empty string while we're not running)
		if (mAppName == null || mAppName.isEmpty()) {
			processDescriptorDownloadFinish(HttpUrlDownloadThread.DownloadResult.FAILED_FILE_NOT_FOUND);
			return;
		}

		outputFileName = makeSyncFileName(mAppName);
		tempFileName = makeSyncTempFileName(mAppName);

		
		// Prepare files urls to download
		URL[] urls = new URL[1];
				
		// Create URL objects
		try {
			urls[0] = new URL(mSyncDirectoryPath + "/" + outputFileName);
		} catch (MalformedURLException e) {
			Log.d(LOG_TAG, "I created malformed url !!! error: " + e.getMessage());
			processDescriptorDownloadFinish(HttpUrlDownloadThread.DownloadResult.FAILED_FILE_NOT_FOUND);
			return;
		}
		
		String[] outputFilenames = {tempFileName};
    	
    	mDescriptorDownloadThread = new HttpUrlDownloadThread(mContext, mHandler, MyHandler.DESCRIPTOR_DOWNLOAD, urls, outputFilenames);
    	mDescriptorDownloadThread.start();
    	mIsDescriptorDownloadInProgress = true;
	}
	

	/**
	 * Stops current synchronization session by setting the terminate flag
	 * on the icons download thread and on the descriptor download thread, if they exist.
	 */
	public void stopOnlineSync() {
		if (mIconsDownloadThread != null)
			mIconsDownloadThread.setTerminateFlag(true);

		if (mDescriptorDownloadThread != null)
			mDescriptorDownloadThread.setTerminateFlag(true);
	}
}
