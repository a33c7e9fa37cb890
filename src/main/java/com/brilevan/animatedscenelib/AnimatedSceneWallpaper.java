/*
 * Runs a live wallpaper whose engine drives a separate paint thread and loads an animated scene
 * off the main thread. On each surface size change it waits for any earlier loader and builds a
 * fresh scene. It then starts a loader thread that reads the scene XML and starts the scene, and
 * hands the scene and size to the paint thread. The paint thread shows a loading screen until the
 * scene reports it is loaded and started. Surface creation starts the paint thread, surface
 * destruction stops and joins it, and visibility, offset and touch callbacks are forwarded to it.
 */
package com.brilevan.animatedscenelib;

import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class AnimatedSceneWallpaper extends WallpaperService {

	private final String LOG_TAG = "AnimatedSceneWallpaper";
	
	class AnimatedSceneWallpaperEngine extends Engine {

		private PaintThread mPaintThread;
		
		private AnimatedScene mScene;
		
		private boolean mVisible;
		
		private LoaderThread mLoaderThread;
		
		/**
		 * Reads mScene when it runs, which is why onSurfaceChanged assigns the new scene before
		 * starting it and joins any earlier loader before replacing the field.
		 */
		private class LoaderThread extends Thread {

			public void run() {
				mScene.readSceneFromXml(R.xml.scene);
				mScene.start();
			}
		}
		
	    AnimatedSceneWallpaperEngine() {
	    	// The thread is created here and started in onSurfaceCreated. A Thread object can be
	    	// started only once, so a surface created again gets a new one.
	    	mPaintThread = new PaintThread(getSurfaceHolder(), AnimatedSceneWallpaper.this);
	    	setTouchEventsEnabled(true);
	    }

	    @Override
	    public void onCreate(SurfaceHolder surfaceHolder) {
	        super.onCreate(surfaceHolder);
	        // In preview the paint thread pins the horizontal offset to the centre.
	        mPaintThread.setIsPreview(isPreview());
	    }

	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        // Only signals the loop to end; the join happens in onSurfaceDestroyed.
	        mPaintThread.stopPainting();
	    }
	    
	    @Override
	    public void onOffsetsChanged(float xOffset, float yOffset,
	            float xOffsetStep, float yOffsetStep, 
	            int xPixelOffset, int yPixelOffset) {
	        // Only the horizontal offset is used, and the paint thread ignores it in preview.
	        mPaintThread.setOffsetsChanged(xOffset);
	    }
	    
	    @Override
	    public void onSurfaceChanged(SurfaceHolder holder, int format,
	            int width, int height) {
	        super.onSurfaceChanged(holder, format, width, height);
	        boolean start = true;
	        if (mLoaderThread != null && mLoaderThread.getState() != Thread.State.TERMINATED) {
	        	// After an interrupt, retry stays true, so the join is repeated until the loader
	        	// really ends; the interrupt only clears start.
	        	boolean retry = true;
	        	while (retry) {
	        		try {
	        			Log.d(LOG_TAG, "waiting for previous loader thread to finish...");
	        			mLoaderThread.join();
	        			retry = false;
	        		} catch (InterruptedException e) {
	        			Log.d(LOG_TAG, "catched interrupt exception!");
	        			// an interrupted wait skips reloading the scene
	        			start = false;
	        		}
	        	}
	        }
	        
	        if (start) {
	        	mScene = new AnimatedScene(AnimatedSceneWallpaper.this, isPreview());
	        	mLoaderThread = new LoaderThread();
	        	mLoaderThread.start();
	        }
	        // Also reached when no new scene was built, so the paint thread keeps the previous
	        // one; the size update wakes a paused paint thread for one frame.
	        mPaintThread.setScene(mScene);
	        mPaintThread.setSurfaceSize(width, height);
	    }

	    @Override
	    public void onSurfaceCreated(SurfaceHolder holder) {
	        super.onSurfaceCreated(holder);
	        // A thread that ended after an earlier surface destruction cannot be started again, so
	        // a new one is made, and the preview flag is copied again because onCreate set it only
	        // on the first.
	        if (mPaintThread.getState() == Thread.State.TERMINATED) {
	        	mPaintThread = new PaintThread(getSurfaceHolder(), AnimatedSceneWallpaper.this);
	        	mPaintThread.setIsPreview(isPreview());
	        }
	        mPaintThread.start();        
	    }

	    @Override
	    public void onSurfaceDestroyed(SurfaceHolder holder) {
	        super.onSurfaceDestroyed(holder);
	        mVisible = false;
	        mPaintThread.stopPainting();
	        // The join is retried through interrupts so this callback returns only after the
	        // thread has left its drawing loop.
	        boolean retry = true;
	        while (retry) {
	        	try {
	        		mPaintThread.join();
	        		retry = false;
	        	} catch (InterruptedException e) {
	        		Log.d(LOG_TAG, "catched interrupt exception!");
	        	}	        	
	        }
	    }
	    
	    @Override
	    public void onTouchEvent(MotionEvent event) {
	        int action = event.getAction();
	        // Down and up are forwarded as taps; other actions, such as cancel, are ignored.
	        if (action == MotionEvent.ACTION_DOWN) {
	            mPaintThread.processTouchDown(event.getX(), event.getY());
	        } else if (action == MotionEvent.ACTION_MOVE) {
	            mPaintThread.processTouchMove(event.getX(), event.getY());
	        } else if (action == MotionEvent.ACTION_UP) {
	        	 mPaintThread.processTouchUp(event.getX(), event.getY());
	        }
	    }


	    @Override
	    public void onVisibilityChanged(boolean visible) {
	        mVisible = visible;
	        // Resuming also restarts the fps window; pausing lets the loop finish its current
	        // frame and then wait.
	        if (visible) {
	            mPaintThread.resumePainting();
	        } else {
	        	mPaintThread.pausePainting();
	        }
	    }

	}

	@Override
	public Engine onCreateEngine() {
	    return new AnimatedSceneWallpaperEngine();
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
}
