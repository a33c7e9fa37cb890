/*
 * Shows a short license dialog with accept, later and read-more buttons, and a read-more dialog
 * with clickable web links; on acceptance it starts Propaganda on a background thread two seconds
 * later. ShowMessage_AlertDialog_EULA stores the context and activity in static fields that the
 * click listeners read, so it must run before any button is pressed. Every click on the first
 * dialog sets Launcher_ShortCut_LW_Setter.bFreeze_AlertDialog, which that activity checks before
 * showing the dialog again.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.branevel.Propaganda;

public class Launcher_ShortCut_AlertDialogs {

	private static Handler mHandle_1 = null;
	private static Context mCtx = null;
	private static Activity mAct = null;
	
	// ------------------- PRIVATE METHODS -------------------------------------------------
	
	private static void Init_SDK() { Launch_ACTION(2000);}
	
	
	/**
	 * The Handler is created on the calling thread, which is the main thread when reached from a
	 * button click, and it runs rACTION after the delay.
	 */
	private static void Launch_ACTION(int _Millis) {
		mHandle_1 = new Handler();
		mHandle_1.postDelayed(rACTION, _Millis);
	}
	
	private static Runnable rACTION = new Runnable() {		
		public void run() {
			
			try {				
				// Clears itself and the handler before starting the work, so a later Launch_ACTION
				// starts from a fresh handler.
				mHandle_1.removeCallbacks(rACTION);
				mHandle_1 = null;
				
				// Propaganda.start runs on a new thread so the main thread is not held; any
				// exception here is dropped.
				Thread mThread = new Thread(new task_thread_01());
				mThread.start();				
			}
			catch(Exception e) {}
			
		}//------------ end of run method -------------
	};
	//----------------- end of rACTION Runnable ----------------------	
	
	private static class task_thread_01 implements Runnable {
		public task_thread_01() {}		
		
		public void run() {
		
			Propaganda.start(mAct);
		}		
	}//------------------- end of task_thread_01 class ---------------------	
	
// -------------------------------------------- EULA POPUP -------------------------------------------------
	
	public static boolean ShowMessage_AlertDialog_EULA(Context _mCtx, Activity _mAct) {
		
		mCtx = _mCtx;
		mAct = _mAct;
		
	    String title = _mCtx.getString(R.string.eula_title);
	    String message = _mCtx.getString(R.string.eula_small);

	    AlertDialog.Builder builder1 = new AlertDialog.Builder(_mCtx)
	        .setTitle(title)
	        .setMessage(message)
	        .setCancelable(false)
	        .setPositiveButton("ACCEPT", myClickListener_01)
	        .setNegativeButton("LATER", myClickListener_01)
	        .setNeutralButton("READ MORE", myClickListener_01);
	    
	    AlertDialog alert_msgbox = builder1.create();
	    
		// The dialog is shown only while Propaganda is not running; the return value repeats that
		// check, so callers learn whether the dialog was shown.
		if (!Propaganda.isRunning(mAct)) 
		{
			alert_msgbox.show();
		}//-------------- end of condition -----------------------
	    
	    // Set to true whether or not the dialog appeared.
	    SevenArtWallpaper.bFAD_isRunning = true;	
	    return !Propaganda.isRunning(mAct);
	}// end of ShowMessage_AlertDialog_EULA

	private static DialogInterface.OnClickListener myClickListener_01 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface _dialog, int _id) {
		  
			// Freeze Alert Dialog no matter user decision (internal Alert Dialog)		  
			Launcher_ShortCut_LW_Setter.bFreeze_AlertDialog = true;
			
			switch (_id) {
				case DialogInterface.BUTTON_NEGATIVE: 
						break;			  
				  
				// Read more opens the long text in a second dialog, using the context stored by
				// ShowMessage_AlertDialog_EULA.
				case DialogInterface.BUTTON_NEUTRAL: 
						ShowMessage_AlertDialog_EULA_READ_MORE(mCtx);						
						break;			  
			  
				case DialogInterface.BUTTON_POSITIVE: 
					// Checked again, so accepting does not start Propaganda when it is already
					// running.
					if (!Propaganda.isRunning(mAct)) {Init_SDK(); }						
						break;
				  
			}//----------- end of switch ----------------
			
		}//---------------------- end of onclick method ----------------------
	};//---------------- end of myClickListener method  ----------------------

	private static void ShowMessage_AlertDialog_EULA_READ_MORE(Context _mCtx) {

	    String title = _mCtx.getString(R.string.eula_title);
	    String message = _mCtx.getString(R.string.eula_big);

	    AlertDialog.Builder builder1 = new AlertDialog.Builder(_mCtx)
	        .setTitle(title)
	        .setMessage(Get_SpannableString_for_Custom_AlertDialog_EULA(message))
	        .setCancelable(false)
	        .setPositiveButton("ACCEPT", myClickListener_02)
	        .setNegativeButton("LATER", myClickListener_02);
	    AlertDialog alertbox = builder1.create();
	    alertbox.show();

	    // The message view exists only after show(); the movement method is what lets taps on the
	    // linked URLs open them.
	    TextView myTextView = (TextView)alertbox.findViewById(android.R.id.message);
	    myTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    
	}// end of ShowMessage_AlertDialog_EULA_READ_MORE
	
	private static SpannableString Get_SpannableString_for_Custom_AlertDialog_EULA(String sText) {
		
		SpannableString sBuffer = new SpannableString(sText);
		
		// Marks recognized web addresses in the text as URL spans.
		Linkify.addLinks(sBuffer, Linkify.WEB_URLS);		
		return sBuffer;
	}//------------------ end of Get_SpannableString_for_Custom_AlertDialog_EULA -----------------------
	
	/**
	 * Handles the read-more dialog; the freeze flag was already set by the click that opened it,
	 * so only acceptance does anything.
	 */
	private static DialogInterface.OnClickListener myClickListener_02 = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface _dialog, int _id) {
		  
			switch (_id) {
			  
				case DialogInterface.BUTTON_NEGATIVE: 
					break;
					
				case DialogInterface.BUTTON_POSITIVE: 
					if (!Propaganda.isRunning(mAct)) {Init_SDK();}
					break;
			}//----------- end of switch ----------------			
		}//---------------------- end of onClick method ----------------------	
	};//---------------- end of myClickListener method  ----------------------
	
}//------------------------ end of class ----------------------------
