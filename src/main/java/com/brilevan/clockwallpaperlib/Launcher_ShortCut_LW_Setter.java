/*
 * Activity that either opens the system live wallpaper picker with this package's wallpaper
 * service preselected and then finishes, or, when started with the extra
 * bShowThisLauncherFromGLSurfaceView, first runs the license dialog from
 * Launcher_ShortCut_AlertDialogs. Each step is a Runnable posted with a delay on its own Handler
 * field, and each clears that handler when it runs. In the dialog path, initSDK either finishes
 * the activity or, after 500 ms, sets bIsInitMauDone. Once the window regains focus after the
 * dialog, a second check 500 ms later finishes the activity if focus was kept.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class Launcher_ShortCut_LW_Setter extends Activity {
	
	private Handler mHandle_1 = null;
	private Handler mHandle_2 = null;
	private Handler mHandle_3 = null;
	private Handler mHandle_4 = null;
	
	/**
	 * Set by rBranevel_Receiver and cleared by onCreate and rFINISH; while it is true, each gain
	 * of window focus schedules the focus check.
	 */
	public static boolean bIsInitMauDone = false;
	private boolean bMainActivity_in_Focus = false;
	private boolean bStarted_From_Intent_GLSurfaceView = false;
	/**
	 * Set by any click on the first license dialog; once it is true, later dialog-path launches
	 * finish without showing the dialog.
	 */
	public static boolean bFreeze_AlertDialog = false;
	private static Activity mAct = null;
	
	public static void init() { }	
	public static boolean GetMauInitStatusBool() { return Launcher_ShortCut_LW_Setter.bIsInitMauDone;}
	
	private void Launch_Permissions(int _Millis) {
					
		mHandle_2 = new Handler();
		mHandle_2.postDelayed(rPermissions, _Millis);
	}//----------- end of Launch_Permissions method -----------------
	
	private Runnable rPermissions = new Runnable() {
		public void run() {
			
			try {				
				
				initSDK();
				
				mHandle_2.removeCallbacks(rPermissions);
				mHandle_2 = null;
			}
			catch(Exception e) {}					
		}//----------------------- end of run --------------------
	};//----------- end of rPermissions Runnable ----------------
	
	/**
	 * Finishes after 100 ms when the dialog was already answered or could not be shown; otherwise
	 * it waits 500 ms and arms the focus check.
	 */
	private void initSDK() 
	{
		if (bFreeze_AlertDialog) {
			Launch_FINISH(100);
		}
		else 
		{ 
			if (Launcher_ShortCut_AlertDialogs.ShowMessage_AlertDialog_EULA(this, mAct)) 
			{ 
				Launch_Branevel_Receiver(500);
			}
			else 
			{
				Launch_FINISH(100);
			}			
		}//----------- end of else condition bFreeze_AlertDialog ---------			
	}//------------------- end of initSDK method ---------------------------
	
	private void Launch_Branevel_Receiver(int _Millis) {
		
		mHandle_3 = new Handler();
		mHandle_3.postDelayed(rBranevel_Receiver, _Millis);
	}//----------- end of Launch_Branevel_Receiver method -----------------
	
	private Runnable rBranevel_Receiver = new Runnable() {
		public void run() {
			
			try {	
				
				// From here on, each focus gain of the window schedules rWindowFocus_Receiver.
				Launcher_ShortCut_LW_Setter.bIsInitMauDone = true;				
				Launcher_ShortCut_LW_Setter.this.getWindow().getDecorView().requestFocus();
				
				mHandle_3.removeCallbacks(rBranevel_Receiver);
				mHandle_3 = null;
			}
			catch(Exception e) {}					
		}//----------------------- end of run --------------------
	};//----------- end of rBranevel_Receiver Runnable ----------------
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // A focus gain while bIsInitMauDone is set schedules a check; the focus state is stored
        // after it, so the runnable sees the latest state 500 ms later.
        if (Launcher_ShortCut_LW_Setter.bIsInitMauDone & hasFocus) {Launch_WindowFocus_Receiver(500);}
        bMainActivity_in_Focus = hasFocus;
    }
	
	private void Launch_WindowFocus_Receiver(int _Millis) {
		
		mHandle_4 = new Handler();
		mHandle_4.postDelayed(rWindowFocus_Receiver, _Millis);
	}//----------- end of Launch_WindowFocus_Receiver method -----------------
	
	private Runnable rWindowFocus_Receiver = new Runnable() {
		public void run() {
			
			try {				
				
				// Acts only if the window still has focus 500 ms later, so a brief focus gain does
				// nothing; the wallpaper picker opens only for launches without the extra.
				if (bMainActivity_in_Focus) 
				{
					if (bStarted_From_Intent_GLSurfaceView == false) {Launch_LW_Setter();}
					Launch_FINISH(100);
				}//---------------- end of condition bMainActivity_in_Focus -------------------------
				
				mHandle_4.removeCallbacks(rWindowFocus_Receiver);
				mHandle_4 = null;
			}
			catch(Exception e) {}
									
		}//----------------------- end of run --------------------
	};//----------- end of rWindowFocus_Receiver Runnable ----------------
	
	/**
	 * Maps this app's package name to the class suffix of its wallpaper service; for example, the
	 * case giving .CatFishWallpaper yields a component named by the package name followed by
	 * .CatFishWallpaper.
	 */
	private void Launch_LW_Setter() {
		
	    // 0. GET CURRENT PACKAGE NAME OF CURRENT APK FRAME
		String sAppPackageName = getPackageName();
		String mClassName = "";
		
		switch (sAppPackageName) {
	
			case "com.brilevan.forestlakewallpaper":
				mClassName = ".ForestLakeWallpaper";
				break;
				
			case "com.brilevan.pristineforest":
				mClassName = ".PristineForestWallpaper";
				break;				
		
			case "com.brilevan.catfish":
				mClassName = ".CatFishWallpaper";
				break;				
		
			case "com.brilevan.flyingworld":
				mClassName = ".FlyingWorldWallpaper";
				break;				
					
			case "com.brilevan.flyingaeon":
				mClassName = ".FlyingAeonWallpaper";
				break;				
		
			case "com.brilevan.fairyparty":
				mClassName = ".FairyPartyWallpaper";
				break;				
		
			case "com.brilevan.tatuwallpaper":
				mClassName = ".TatuWallpaper";
				break;				
		
			case "com.brilevan.happywitchwallpaper":
				mClassName = ".HappyWitchWallpaper";
				break;
				
			case "com.brilevan.andamanwallpaper":
				mClassName = ".AndamanWallpaper";
				break;
				
			case "com.brilevan.keraladreamwallpaper":
				mClassName = ".KeralaWallpaper";
				break;
			
			case "com.brilevan.flowerparadewallpaper":
				mClassName = ".FlowerParadeClockWallpaper";
				break;				
		
			case "com.brilevan.dreameryclockwallpaper":
				mClassName = ".DreameryClockWallpaper";
				break;				
		
			case "com.brilevan.valentinewallpaper":
				mClassName = ".ValentinesWallpaper";
				break;				
		
			case "com.brilevan.valentinesrinkwallpaper":
				mClassName = ".ValentinesRinkWallpaper";
				break;				
		
			case "com.brilevan.skatingrinkwallpaper":
				mClassName = ".SkatingRinkWallpaper";
				break;				
					
			case "com.brilevan.caverinkwallpaper":
				mClassName = ".CaveRinkWallpaper";
				break;				
		
			// An unlisted package leaves the suffix empty, so the component's class name equals
			// the package name.
			default:
				break;				
		
		}//----------- end of sCurrent_APK_PackageName ------------------
		
		ComponentName mComponentName = new ComponentName(getPackageName(), getPackageName() + mClassName);
		
	    // 1. SET LIVE WALLPAPER
	    Intent myIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
	    myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    // The component extra makes the picker open on this wallpaper rather than on the full
	    // list.
	    myIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, mComponentName);
	    startActivity(myIntent);
	}//-------------- end of Launch_LW_Setter method -------------------------
	
	private void Launch_FINISH(int _Millis) {
		
		mHandle_1 = new Handler();
		mHandle_1.postDelayed(rFINISH, _Millis);
	}
	
	private Runnable rFINISH = new Runnable() {
		public void run() {
			
			try {				
				mHandle_1.removeCallbacks(rFINISH);
				mHandle_1 = null;
				
				// Cleared before finishing, so a focus event arriving meanwhile does not schedule
				// another check.
				Launcher_ShortCut_LW_Setter.bIsInitMauDone = false;
				finish();
			}
			catch(Exception e) {}
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Stored statically so the dialog helper receives this activity.
		mAct = this;
		
		Intent intent = getIntent();	
		// The extra defaults to false, which chooses the direct picker path.
		bStarted_From_Intent_GLSurfaceView = intent.getBooleanExtra("bShowThisLauncherFromGLSurfaceView", false);		
		
		// The dialog path starts after 333 ms; the direct path opens the picker at once and
		// finishes after 500 ms.
		if (bStarted_From_Intent_GLSurfaceView) { Launch_Permissions(333); }
		else 
		{ 
			Launch_LW_Setter();
			Launch_FINISH(500);
		}//---------------- end of conditin bStarted_From_Intent_GLSurfaceView ------------------------------
		
		// Runs before any posted runnable, since they wait on this thread's looper, so the true
		// that rBranevel_Receiver sets later is not overwritten.
		bIsInitMauDone = false;
		
	}//---------- end of onCreate method --------------	
	
}//---------------------- end of class ----------------------
