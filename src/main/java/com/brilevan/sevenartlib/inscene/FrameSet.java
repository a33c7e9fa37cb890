/*
 * Slices a sprite-sheet bitmap into a grid of equal frame rectangles and plays them back as an
 * animation. prepare must run first; it fills the frame table and sizes the shared destination
 * rectangle. update advances a fractional frame counter by elapsed time, and render draws
 * whichever frame that counter currently points at. The destination rectangle is reused on every
 * render by moving it to the requested position.
 */
package com.brilevan.sevenartlib.inscene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * This class implements a simple rectangular frameset.
 */
public class FrameSet {

	private final RectF mDstRect = new RectF();
	
	private Rect[] mFrames;
	private Bitmap mBitmap;
	private int mFrameDuration;
	/**
	 * Kept fractional so that updates shorter than one frame duration still add up; it is
	 * truncated to an index when read.
	 */
	private float mCurrentFrame;
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	public int getCurrentFrame() {
		return (int) mCurrentFrame;
	}
	
	public int getFrameCount() {
		return (null == mFrames ? 0 : mFrames.length);
	}
	
	public int getFrameDuration() {
		return mFrameDuration;
	}
	
	public Rect getFrameRect(int index) {
		return (null == mFrames ? null : mFrames[index]);
	}
	
	public void prepare(Bitmap bitmap, int numColumns, int numRows, int frameCount, int frameDuration) {
		if (null == bitmap) {
			throw new IllegalArgumentException("bitmap is null!");
		}
		
		if (numColumns * numRows < frameCount) {
			throw new IllegalArgumentException("frame count does not fit in row/column config: " + 
					frameCount + " > " + numColumns + "*" + numRows);
		}
		
		// Rounded rather than truncated, e.g. a 100 px wide sheet with 3 columns gives 33 px
		// frames.
		int frameWidth = Math.round((float) bitmap.getWidth() / numColumns);
		int frameHeight = Math.round((float) bitmap.getHeight() / numRows);		
		if(0 == frameWidth || 0 == frameHeight) {
			throw new IllegalArgumentException("frameCount is too high for any frames to fit!");
		}
		
		mFrames = new Rect[frameCount];
		for (int i = 0; i < mFrames.length; i++) {
			// Frames run in row-major order, e.g. with 4 columns frame 5 is column 1, row 1.
			int left = (i % numColumns) * frameWidth;
			int top = (i / numColumns) * frameHeight;
			int right = left + frameWidth;
			int bottom = top + frameHeight;
			mFrames[i] = new Rect(left, top, right, bottom);
		}
		// Every frame has the same size, so the first one sets the drawing size for all of them.
		mDstRect.set(0, 0, mFrames[0].width(), mFrames[0].height());
		mFrameDuration = frameDuration;
		mBitmap = bitmap;
	}
	
	public void render(Canvas canvas, float left, float top, Paint paint) {
		mDstRect.offsetTo(left, top);
		canvas.drawBitmap(mBitmap, mFrames[(int) mCurrentFrame], mDstRect, paint);
	}
	
	public void update(int elapsed) {
		// For example, 50 ms elapsed with a 100 ms frame duration advances half a frame; with 4
		// frames, 4.5 wraps to 0.5.
		float advance = (float) elapsed / mFrameDuration;
		mCurrentFrame += advance;
		if (mCurrentFrame >= mFrames.length) {
			mCurrentFrame %= mFrames.length;
		}
	}

}
