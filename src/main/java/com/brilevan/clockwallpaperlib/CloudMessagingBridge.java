/*
 * Checks about once a day whether a promotional notification is due: it downloads a JSON list with
 * Volley and reads the first entry of its push7art array. It posts a notification that opens the
 * entry's URL only when the entry's date is today and one of its apk1 to apk29 fields equals this
 * app's package name. Control runs through the static handler: MSG_ADDRESS_NETWORK starts a
 * download, or retries in an hour when there is no network, and MSG_ADDRESS_JSONDONE decides on
 * the notification and schedules the next check 24 hours later. Every step reaches the instance
 * through the static CMB, so Create must run before any message is handled.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CloudMessagingBridge {

	/**
	 * Holds the day parsed from sDate by Get_Day_for_Push; its initial value is overwritten on
	 * every check.
	 */
	private Date myDate = new Date();
	private Context mCtx = null;
	
	/**
	 * Created lazily on the first check that finds a network, and reused afterwards.
	 */
	private RequestQueue mQueue = null;
	/**
	 * Single instance set by Create; the static handler and the response listeners read and write
	 * its fields through it, so a second Create sends every later step to the newer instance.
	 */
	private static CloudMessagingBridge CMB = null;
	private static final int MSG_ADDRESS_NETWORK = 1;
	private static final int MSG_ADDRESS_JSONDONE = 2;
	/**
	 * 3,600,000 ms between network retries; the 24-hour value below is 86,400,000 ms between daily
	 * checks.
	 */
	private static final long TICK_DELAY_1HR = 3600L * 1000L;
	private static final long TICK_DELAY_24HR = 3600L * 24L * 1000L;
	private static boolean bPCKG_Match = false;
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");	
	
	/**
	 * Defaults used until a downloaded entry supplies a non-empty value for a field; downloaded
	 * values replace them and stay for later checks.
	 */
	private String sURL_ID = "market://details?id=com.brilevan.alienplasmatunnels";
	private String sContentTitleText = "Hypnoplasma Live Wallpapaper";
	private String sContentText = "Dive into world of colorful space tunnel";
	private String sSubText = "Tap to explore new vision";
	private String sDate = "2019-06-02";
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that first initializes this class,
	 * so that thread must have one, and every case below runs on it.
	 */
	private static final Handler mHandler  = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
				case MSG_ADDRESS_NETWORK:
					// With a network the download starts and its listeners post the next message;
					// without one, only the hourly retry is queued.
					if (CMB.isNetworkAvailable()) {
						if (CMB.mQueue == null) CMB.mQueue = Volley.newRequestQueue(CMB.mCtx);
						CMB.JsonParser();
					}
					else {
						sendEmptyMessageDelayed(MSG_ADDRESS_NETWORK, TICK_DELAY_1HR);
					}
					break;
					
				case MSG_ADDRESS_JSONDONE:
					
					// Both conditions come from the latest parse: the entry date must equal today,
					// and the package list must contain this app.
					if ((Get_Day_for_Push()) && (bPCKG_Match)) { CMB.Push_Activate();}
					
					// Rescheduled whether or not a notification was posted, so each successful
					// check leads to the next one a day later.
					sendEmptyMessageDelayed(MSG_ADDRESS_NETWORK, TICK_DELAY_24HR);
					break;
					
					default:
						super.handleMessage(msg);
						break;
					
				}//-------------------------- end of switch --------------------------------------
			
			}//--------------- end of handleMessage method ------------------------------------							
	};
	
	/**
	 * Returns true only when sDate parses and names the current calendar day; a parse error
	 * returns false.
	 */
	private static boolean Get_Day_for_Push() {
		
		boolean myReturn = true;
		int nError = 0;
			
		Date myDate_Current = new Date();
		try {
			CMB.myDate = SDF.parse(CMB.sDate);
			// Formatting now as yyyy-MM-dd and parsing it back drops the time of day, so 18:40
			// today becomes today's 00:00, which equals the parsed sDate only on the same day.
			myDate_Current = SDF.parse(SDF.format(myDate_Current));
		}
		catch (Exception e) {nError = 1;}
		
		if ((nError != 0) || (!CMB.myDate.equals(myDate_Current))) { myReturn = false;}

		return myReturn;
	}//--------------- end of Get_Day_for_Push method ------------------------------------
	
	/**
	 * Sends a GET request whose listeners copy fields into the shared CMB state and then post
	 * either JSONDONE or a retry; the request is only queued here and completes later.
	 */
	private void JsonParser() {
		
	    // Read once, so the listener compares the apk fields with this app's own package.
	    final String sCurrentAPK_PckgName = mCtx.getPackageName();
		
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://apps.example/recommended-apps/list.json", null,
	    	new Response.Listener<JSONObject>() {
	    		
	    		@Override
				public void onResponse(JSONObject response) {
	    			
	                try {
	                	
	                    // Only the first entry of the array is read; getString throws for any
	                    // missing key, which lands in the catch below.
	                    JSONObject pushEntryObj = response.getJSONArray("push7art").getJSONObject(0);
	                    
	                    // DATE SECTION
	                    String sParserRaw_Date = pushEntryObj.getString("date");
	                    // Empty strings keep the current value, so a field left blank on the
	                    // server falls back to the previous or default text.
	                    if (sParserRaw_Date.equals("") == false) {CMB.sDate = sParserRaw_Date;}
	                    
	                    // RUN ACTION SECTION
	                    String sParserRaw_URL = pushEntryObj.getString("url");
	                    if (sParserRaw_URL.equals("") == false) {CMB.sURL_ID = sParserRaw_URL;}
	                    
	                    // TEXT SECTION
	                    String sParserRaw_txt1 = pushEntryObj.getString("txt1");
	                    if (sParserRaw_txt1.equals("") == false) {CMB.sContentTitleText = sParserRaw_txt1;}
	                    
	                    String sParserRaw_txt2 = pushEntryObj.getString("txt2");
	                    if (sParserRaw_txt2.equals("") == false) {CMB.sContentText = sParserRaw_txt2;}

	                    String sParserRaw_txt3 = pushEntryObj.getString("txt3");
	                    if (sParserRaw_txt3.equals("") == false) {CMB.sSubText = sParserRaw_txt3;}
	                    
	                    // APK SECTION
	                    String apk_temp = "";
	                    // Reset before scanning, so a match from an earlier day does not survive a
	                    // list that no longer names this app.
	                    CMB.bPCKG_Match = false;
	                    // Keys apk1 through apk29 are read in order until a match; a missing key
	                    // before the match ends the parse, while keys after a match are never
	                    // read.
	                    for (int n01 = 1; n01 <= 29; n01++) {
	                        apk_temp = pushEntryObj.getString("apk" + String.valueOf(n01));
	                        
	                        if ((apk_temp.equals("") == false) && (apk_temp.equals(sCurrentAPK_PckgName))) {
	                        	CMB.bPCKG_Match = true;
	                            break;
	                        }
	                    }
								
	                    // Tell the handler that parsing is done
	                    mHandler.sendEmptyMessage(MSG_ADDRESS_JSONDONE);
	                 }
	                // A reply without the expected fields is asked for again on the next daily check.
	                catch (Exception e) {mHandler.sendEmptyMessageDelayed(MSG_ADDRESS_NETWORK, TICK_DELAY_24HR);}
	    		}//------------------------------- end of onResponse method ------------------------------------------------------
		    }, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		        	// A failed request is tried again an hour later, as without a network.
		        	mHandler.sendEmptyMessageDelayed(MSG_ADDRESS_NETWORK, TICK_DELAY_1HR);
		        }
		    }//-------------------------------------- end of ErrorListener ------------------------------------------------------
		);//-------------------------------------- end of new JsonObjectRequest ---------------------------------------------------
	      
		// mQueue is set by the handler before this call; the request runs asynchronously and its
		// callbacks post back to mHandler.
		mQueue.add(request);
	}//--------------- end of JsonParser method ------------------------------------
	
	/**
	 * Builds the notification from the fields filled by the last parse; it is posted under id 101,
	 * so a new one replaces any that is still shown.
	 */
	private void Push_Activate() {
		
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.setData(Uri.parse(CMB.sURL_ID));
		// The PendingIntent opens sURL_ID with ACTION_VIEW and, with FLAG_ONE_SHOT, can be sent
		// only once.
		PendingIntent mPendingIntent = PendingIntent.getActivity(mCtx, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);

		// Android 8.0 and later need a channel before notifying; re-creating an existing channel
		// keeps the settings it already has.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
			String channelId = "brilevan_channel";
			NotificationManager mNotificationManager = (NotificationManager) CMB.mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel mChannel;
			
			mChannel = new NotificationChannel(channelId, "apps.example", NotificationManager.IMPORTANCE_HIGH);
			
			mChannel.setLightColor(Color.BLUE);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			mNotificationManager.createNotificationChannel(mChannel);
			
			NotificationCompat.Builder mBuilder = 
					new NotificationCompat.Builder(CMB.mCtx, channelId)
					.setChannelId(channelId)
					.setContentTitle(CMB.sContentTitleText)
					.setContentText(CMB.sContentText)
					.setSubText(CMB.sSubText)
					.setSmallIcon(com.brilevan.clockwallpaperlib.R.drawable.icon_push_warning)
					.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
					.setLargeIcon(BitmapFactory.decodeResource(CMB.mCtx.getResources(), com.brilevan.clockwallpaperlib.R.drawable.icon_push_logo))
					.setContentIntent(mPendingIntent)
					.setPriority(4)
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					.setCategory(NotificationCompat.CATEGORY_MESSAGE)
					.setColor(Color.BLUE)
					.setColorized(true)
					.setOngoing(true)					
					.setAutoCancel(true);
			
			mNotificationManager.notify(101, mBuilder.build());
		}//------------ end of boolean condition ---------------
		else {
			// Older releases have no channels, so the builder takes no channel id, and here the
			// title carries the date after a space.
			NotificationCompat.Builder mBuilder = 
					new NotificationCompat.Builder(CMB.mCtx)
					.setContentTitle(CMB.sContentTitleText + " " + CMB.sDate)
					.setContentText(CMB.sContentText)
					.setSubText(CMB.sSubText)
					.setSmallIcon(com.brilevan.clockwallpaperlib.R.drawable.icon_push_warning)
					.setLargeIcon(BitmapFactory.decodeResource(CMB.mCtx.getResources(), com.brilevan.clockwallpaperlib.R.drawable.icon_push_logo))
					.setContentIntent(mPendingIntent)
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					.setCategory(NotificationCompat.CATEGORY_MESSAGE)
					.setColor(Color.BLUE)
					.setColorized(true)
					.setOngoing(true)
					.setAutoCancel(true);
	
			NotificationManager mNotifyMgr = (NotificationManager) CMB.mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyMgr.notify(101, mBuilder.build());
		
		}//---------------- end of else condition ------------------
	}//--------------------- end of Push_Activate method --------------------------------------------

	/**
	 * Returns true only when the connectivity service exists and reports an active, connected
	 * network.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) mCtx
	            .getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo networkInfo = null;
	    if (cm != null) {networkInfo = cm.getActiveNetworkInfo();}

	    boolean isConnected = false;
	    if ((networkInfo != null) && (networkInfo.isConnected())) {isConnected = true;}
	    return isConnected;
	}//--------------- end of isNetworkAvailable method ------------------------------------
	
// PUBLIC methods //
	public void Create(Context _mCtx) {
		
		// Stores the context used for the queue, the resources and the system services.
		CloudMessagingBridge.this.mCtx = _mCtx;
		CloudMessagingBridge.CMB = this;
		
		// The first check runs three seconds after Create.
		mHandler.sendEmptyMessageDelayed(MSG_ADDRESS_NETWORK, 3000);
	}

	public void ReleaseAll() 
	{
		// Removes only pending messages; a request already in the queue still delivers its
		// callbacks, and those post new messages.
		mHandler.removeMessages(MSG_ADDRESS_NETWORK);
		mHandler.removeMessages(MSG_ADDRESS_JSONDONE);
	}

}//----------------------- end of Class --------------------
