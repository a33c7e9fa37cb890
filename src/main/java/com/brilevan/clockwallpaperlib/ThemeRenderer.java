package com.brilevan.clockwallpaperlib;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.brilevan.sevenartlib.Theme;

/**
 * Render thread: draws the theme frame after frame until paused or stopped.
 */
public class ThemeRenderer extends Thread {
	private static final boolean REPORT_FPS = false;
	private static final String TAG = "ThemeRenderer";
	private static final int FPS_REPORT_TIME = 5000;
	
	private final SurfaceHolder mSurfaceHolder;
    private boolean mWaitState;
    private boolean mRunState;
    private Theme mTheme;
    private long mLastUpdateTime;
    
    private long mLastFpsMeasureStartTime;
    private int mCollectedFramesCount;

	public ThemeRenderer(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		mWaitState = true;
		mRunState = false;
	}

	public Theme getTheme() {
		return mTheme;
	}
	
	public void pausePainting() {
		mWaitState = true;
		synchronized (this) {
			notify();
        }
	}
	
	public void resumePainting() {
		mWaitState = false;
		
		mLastFpsMeasureStartTime = SystemClock.uptimeMillis();
		
		// Wait all negatives away and take current time as timestamp
		mLastUpdateTime = SystemClock.uptimeMillis();
		
		synchronized (this) {
			notify();
        }
	}
	
	
	/** @inheritDoc */
	@Override
    public void run() {
    	mRunState = true;
    	
		mLastFpsMeasureStartTime = SystemClock.uptimeMillis();
        
        // First thing to do, set the timestamp to prevent first render call from taking all the life of the universe
        mLastUpdateTime = SystemClock.uptimeMillis();
        
        Canvas c = null;
        while (mRunState) {
        	 try {
        		c = mSurfaceHolder.lockCanvas();
        		if (c != null) {
        			// Same lock as setTheme, so the theme cannot be swapped in the middle of a
        			// frame.
        			synchronized (mSurfaceHolder) {
						long timeNow = SystemClock.uptimeMillis();
						// Milliseconds since the previous frame, e.g. 16 at about 60 frames per
						// second.
						int timediff = (int) (timeNow - mLastUpdateTime);
						mLastUpdateTime = timeNow;
						
						boolean skipRender = false;
						// Without a loaded theme the frame is not drawn, but the locked canvas is
						// still posted.
						if (mTheme == null || !mTheme.resourcesAreLoaded()) {
							skipRender = true;
						}
						
						// background and foreground are drawn in the same pass
						if (!skipRender) {
							mTheme.renderBackground(c, timediff);	
							mTheme.renderForeground(c, timediff);
						}
            		} // end synchronized render block
        		} // skip if we got null screen
        	} finally { // never try to use c here 
        		// Unlock only when lockCanvas returned a canvas.
        		if (c != null) {
        			try {
        				mSurfaceHolder.unlockCanvasAndPost(c);
            		} catch (IllegalArgumentException e) {
            			// the surface is no longer valid, stop rendering
            			Log.d(TAG, "ignoring invalid render operation, stopping rendering");
            			mRunState = false;
            		}
        		}
        	}

        	synchronized (this) {
        		// Checked after each frame, so pausing takes effect once the current frame is
        		// posted; the thread then sleeps until notify.
        		if (mWaitState) {
        			try {
        				wait();
        			} catch (Exception e) {
        				// ignore
        			}
                }
            }
        }
    }
	
	public void setTheme(Theme t) {
		synchronized (mSurfaceHolder) {
			mTheme = t;
		}
	}

	public void stopPainting() {
		this.mRunState = false;
		// Cleared so a thread waiting in wait() sees it on waking and leaves the loop, since
		// mRunState is now false.
		this.mWaitState = false; // just in case
		
		synchronized (this) {
			notify();
        }	
	}
}
