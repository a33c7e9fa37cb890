package com.brilevan.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * The host's part of a wallpaper surface: a holder whose canvas is a bitmap. Each posted frame is
 * copied, so a test reads the last whole frame while the render thread draws the next.
 */
public class BitmapSurfaceHolder implements SurfaceHolder {

	private final Bitmap mBitmap;
	private final Canvas mCanvas;
	private Bitmap mFrame;
	private int mFrameCount;

	public BitmapSurfaceHolder(int width, int height) {
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
	}

	/** Waits for a frame drawn wholly after this call and returns a copy of it. */
	public synchronized Bitmap nextFrame() {
		return frameAfter(mFrameCount + 2);
	}

	/** Returns the last frame posted, once there is one. */
	public synchronized Bitmap lastFrame() {
		return frameAfter(1);
	}

	private Bitmap frameAfter(int count) {
		long end = System.currentTimeMillis() + 10000;
		while (mFrameCount < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new AssertionError("no frame posted");
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return mFrame.copy(Bitmap.Config.ARGB_8888, false);
	}

	public synchronized int getFrameCount() {
		return mFrameCount;
	}

	@Override
	public Canvas lockCanvas() {
		return mCanvas;
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return mCanvas;
	}

	@Override
	public synchronized void unlockCanvasAndPost(Canvas canvas) {
		mFrame = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
		mFrameCount++;
		notifyAll();
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
	}

	@Override
	public Surface getSurface() {
		return null;
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}
}
