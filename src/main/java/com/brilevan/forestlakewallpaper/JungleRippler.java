/*
 * Draws the water strip of the scene: each frame advances a scroll offset by the elapsed time,
 * copies the bottom band of the switcher's current image into an offscreen bitmap, and draws that
 * bitmap at the canvas origin. setResources must run first, since it decodes the water mask, sizes
 * the offscreen bitmap from the switcher and mask, and caches the display density. render returns
 * early while the mask is null, which is the case before setResources and after releaseResources.
 * setRenderWindow sets only the horizontal extent of the rects, and render fills in the vertical
 * extent.
 */
package com.brilevan.forestlakewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

public class JungleRippler implements Rippler {
	
	private static final int DEFAULT_SPEED = 30;
	
	/**
	 * Only index 0 is advanced by render; getRipples exposes the whole array.
	 */
	private final int mRippleTop[] = new int[3];
	private Bitmap mWaterMaskBitmap;		
	private BitmapSwitcher mSwitcher;	
	private float mDensity;	
		
	private final Rect mSrcRect = new Rect();
	private final Rect mDstRect = new Rect();
	
	private int mWaterMaskHeight;
	private Bitmap mRipplesBitmap;
	private Canvas mRipplesCanvas;
	private int mSwitcherBitmapHeight;


	@Override
	public int getRenderHeight() {
		return mWaterMaskHeight;		
	}

	public int[] getRipples() {
		return mRippleTop;
	}

	public int getSpeed() {
		return DEFAULT_SPEED;
	}

	public Bitmap getWaterBitmap() {
		return mWaterMaskBitmap;
	}

	@Override
	public void releaseResources() {
		if(mWaterMaskBitmap != null) {
			mWaterMaskBitmap.recycle();
			mWaterMaskBitmap = null;
		}
	}

	@Override
	public void render(Canvas canvas, int msDelta) {
		if(mWaterMaskBitmap == null) {
			return;
		}
		
		final int speed = DEFAULT_SPEED;
		// Pixels per second scaled by density and rounded: speed 30, density 2.0, 16 ms gives 0.96
		// + 0.5 = 1.46, so 1 pixel.
		mRippleTop[0] += (int) (speed * mDensity * msDelta / 1000.0f + 0.5f); 

		// Wraps the offset into the mask height: with height 100, an offset of 250 becomes 50,
		// while exactly 100 is left unchanged.
		if (mRippleTop[0] > mWaterMaskHeight) {
			mRippleTop[0] %= mWaterMaskHeight; // in case the delta is really large	
		}
				
		// the water mask covers the bottom part of the switcher bitmap
		mSrcRect.top = mSwitcherBitmapHeight - mWaterMaskHeight;
		// With a switcher height of 800 and a mask height of 120, rows 680 to 800 are copied.
		mSrcRect.bottom = mSwitcherBitmapHeight;
		mSwitcher.renderCurrentState(mRipplesCanvas, mSrcRect);				
		// Drawn at the canvas origin, so placement depends on the transform the caller has set.
		canvas.drawBitmap(mRipplesBitmap, 0, 0, null);		
	}

	@Override
	public void setRenderWindow(Rect srcRect, Rect dstRect) {
		if(srcRect == null) {
			throw new IllegalArgumentException("source rect can't be null");
		}
		if(dstRect == null) {
			throw new IllegalArgumentException("dest rect can't be null");
		}
		
		// Only left and right are copied, because render overwrites top and bottom every frame.
		mSrcRect.left = srcRect.left;
		mSrcRect.right = srcRect.right;
		mDstRect.left = dstRect.left;
		mDstRect.right = dstRect.right;
	}

	@Override
	public void setResources(Context context, BitmapSwitcher switcher, int waterRes) {
		if(context == null) {
			throw new IllegalArgumentException("context can't be null");
		}
		if(switcher == null) {
			throw new IllegalArgumentException("switcher can't be null");
		}
		
		mSwitcher = switcher;

		mWaterMaskBitmap = BitmapFactory.decodeResource(context.getResources(), waterRes);
		mWaterMaskHeight = mWaterMaskBitmap.getHeight();
		int width = mSwitcher.getRenderWidth();
		mSwitcherBitmapHeight = mSwitcher.getRenderHeight();
		
		// When the switcher reports zero width, the offscreen bitmap takes the mask's width
		// instead.
		if(width == 0) width = mWaterMaskBitmap.getWidth();
		mRipplesBitmap = Bitmap.createBitmap(width, mWaterMaskHeight, Bitmap.Config.ARGB_8888);
		mRipplesCanvas = new Canvas(mRipplesBitmap);
		
		// Density scales the scroll speed in render.
		mDensity = context.getResources().getDisplayMetrics().density;
	}	
}
