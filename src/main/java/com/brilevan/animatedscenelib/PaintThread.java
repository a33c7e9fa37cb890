/*
 * Draws frames into the wallpaper surface on its own thread, one frame per loop pass, and blocks
 * on its own monitor while paused. Other threads change its state through setters that then call
 * notify. resumePainting and stopPainting clear the pause flag. A surface size or offset change
 * during a pause wakes the loop for exactly one redraw before it waits again. The scene is swapped
 * under the surface holder's lock, the same lock held while drawing, so each frame is drawn
 * entirely with one scene. The frame rate is logged every five seconds.
 */
package com.brilevan.animatedscenelib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.SurfaceHolder;

public class PaintThread extends Thread {
	private final String LOG_TAG = "PaintThread";
	
	private int mWidth;
	private int mHeight;
	
	private final SurfaceHolder mSurfaceHolder;
	private final Context mContext;
	
	private boolean mRunState;
	private boolean mWaitState;
	
	private AnimatedScene mScene;
	
	private float mXOffset;
	private boolean mIsPreview;
	
	private final Paint mDebugPaint = new Paint();
	
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | 
			Paint.SUBPIXEL_TEXT_FLAG);
	
	private int mCollectedFramesCount;
	
	private long mLastFpsMeasureStartTime;
	
	private static final int FPS_REPORT_TIME = 5000;
	
	public PaintThread(SurfaceHolder surfaceHolder, Context context) {
		mSurfaceHolder = surfaceHolder;
	    mContext = context;
	    mDebugPaint.setColor(Color.RED);
	    mTextPaint.setColor(Color.WHITE);
	    mTextPaint.setTextSize(15);
	    mTextPaint.setTextAlign(Paint.Align.CENTER);
	    
	    // Painting starts paused: run draws one frame and then waits for resumePainting or another
	    // notify.
	    mWaitState = true;
	    // Set before start, so a stopPainting that comes before run's first line ends the loop.
		mRunState = true;
	}
	
    /**
     * The flag is set before notify, so a woken loop draws at most one frame and then waits again.
     */
    public void pausePainting() {
    	mWaitState = true;
    	synchronized (this) {
    		this.notify();
    	}
	}

    public void processTouchDown(float x, float y) {
    	if (mScene != null) {
    		// Passes true for a touch down and false for a touch up, using the current size and
    		// offset.
    		mScene.onTap(x, y, mWidth, mHeight, mXOffset, true);
    	}
    }
    
    public void processTouchMove(float x, float y) {
    	
    }

    public void processTouchUp(float x, float y) {
    	if (mScene != null) {
    		mScene.onTap(x, y, mWidth, mHeight, mXOffset, false);
    	}
    }
    
    public void resumePainting() {
    	mWaitState = false;
    	// Restarting the fps window keeps paused time out of the next frame rate.
    	mLastFpsMeasureStartTime = System.currentTimeMillis();
    	synchronized (this) {
    		this.notify();
    	}
	}

    @Override
	public void run() {
		Canvas c;
		mLastFpsMeasureStartTime = System.currentTimeMillis();
		while (mRunState) {
		    c = null;
		    try {
		        c = mSurfaceHolder.lockCanvas();
		        if (c != null) {
		            synchronized (mSurfaceHolder) {
		                // Until the scene is loaded and started, a black screen with centred
		                // "Loading..." text is drawn.
		                if ((mScene) != null && (mScene.mIsLoaded)
		                		&& (mScene.mStartTime != 0)) {
        					mScene.draw(c, mWidth, mHeight, mXOffset);
		                } else {
		                	c.drawColor(Color.BLACK);
		                	c.drawText("Loading...", mWidth / 2, mHeight / 2, mTextPaint);
		                }
		                
		                mCollectedFramesCount++;
		                
		                // Example: 150 frames over 5000 ms gives 150 * 1000 / 5000 = 30 fps, and
		                // counting then restarts.
		                long timeSpent = System.currentTimeMillis() - mLastFpsMeasureStartTime;
		                if (timeSpent >= FPS_REPORT_TIME) {
		                	Log.d(LOG_TAG, "fps: " + (int) (mCollectedFramesCount * 1000 / timeSpent) +
		                				" collected during: " + ((float)timeSpent)/1000 + "s");
		                	mLastFpsMeasureStartTime = System.currentTimeMillis();
		                	mCollectedFramesCount = 0;
		                }
		            }
		        }
		    } finally {
		        // Posting in finally releases the canvas even if drawing throws.
		        if (c != null) {
		            mSurfaceHolder.unlockCanvasAndPost(c);
		        }
		    }
		    
		    // Waits only while paused; each notify from a setter lets one more frame through, and
		    // an interrupt is swallowed and does the same.
		    synchronized (this) {
		    	if (mWaitState) {
		    		try {
		    			wait();
		    		} catch (Exception e) {}
		    	}
		    }
		}
	}
	
    public void setIsPreview(boolean isPreview) {
        mIsPreview = isPreview;
        if (isPreview) {
        	// The offset is pinned to 0.5, the centre, and setOffsetsChanged keeps it there while
        	// in preview.
        	mXOffset = 0.5f;
        }
    }

    public void setOffsetsChanged(float xOffset) {
    	
        if (mIsPreview) {
        	mXOffset = 0.5f;
        } else {
        	mXOffset = xOffset;
        }
        // Wakes a paused thread so the new offset is drawn once.
        synchronized (this) {
	    	this.notify();
	    }        
    }
    
    public void setScene(AnimatedScene scene) {
    	// Locks the surface holder, which run holds while drawing, so a scene swap waits for the
    	// current frame to finish.
    	synchronized (mSurfaceHolder) {
    		this.mScene = scene;
    	}
    }

    public void setSurfaceSize(int width, int height) {
	    mWidth = width;
	    mHeight = height;
	    synchronized (this) {
	    	this.notify();
	    }
	}

	public void stopPainting() {
		// Clearing mWaitState as well stops the loop from waiting again after the wake-up, so it
		// exits after at most one more frame.
		mRunState = false;
		mWaitState = false;
		synchronized(this) {
			this.notify();
		}
	}

}
