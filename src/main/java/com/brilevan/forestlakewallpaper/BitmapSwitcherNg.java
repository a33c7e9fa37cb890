/*
 * Draws a day/evening/night scene by layering up to three full-size bitmaps, each with an alpha
 * taken from the current BitmapMixMode, then overlays a sprite animation that spawns new sprites
 * only while the night layer is visible enough. Calls need an order: setSpriteBitmaps before
 * onScreenSizeChanged, because the animator takes the sprite array when it is created, and
 * setBitmapResources before setRenderWindow, because the window height comes from the day bitmap.
 * releaseBitmapResources recycles the bitmaps, drops the animator and clears the loaded flag, so
 * render draws nothing until resources are set again.
 */
package com.brilevan.forestlakewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brilevan.sevenartlib.SpriteAnimator;

import java.util.Map;

/**
 * This switcher uses the technique of linear fading in/fading out bitmaps 
 * that are arranged in z-order according to their brightness.
 * 
 *
 */
public class BitmapSwitcherNg implements BitmapSwitcher {
	/**
	 * Null until onScreenSizeChanged runs and again after releaseBitmapResources; render skips the
	 * sprite pass while it is null.
	 */
	private SpriteAnimator mAnimator;
	/** Bitmaps for rendering */
	private Bitmap[] mBitmaps;
	/**
	 * Used until setMixMode replaces it; render calls it without a null check, so it must be
	 * non-null whenever render runs.
	 */
	private BitmapMixMode mMixMode = JungleTheme.FAST_SWITCH_MIX_MODE;
	/**
	 * Both rects are reused across frames and rewritten in place by setRenderWindow.
	 */
	private final Rect mSrcRect = new Rect();
	private final Rect mDstRect = new Rect();
	private final Paint mPaint = new Paint();
	private Bitmap[] mSprites;
	private int mRenderWidth;
	private int mRenderHeight;
	private boolean mIsBitmapsLoaded;

	/**
	 * Creates a sprite animator 
	 * @param width
	 * @param height
	 */
	private void createAnimator(int width, int height) {
		// Sprite speed scales with the shorter screen side: a 1080x1920 screen gives 1080/20 = 54,
		// with a deviation of 54/3 = 18.
		int speedMax = Math.min(width, height) / 20;
		mAnimator = new SpriteAnimator();
		// The animator gets the sprites held at this moment, so a later setSpriteBitmaps call
		// reaches it only after the next onScreenSizeChanged.
		mAnimator.setSpriteBitmaps(mSprites);
		mAnimator.setEmitRect(0, 0, width, height);
		mAnimator.setMaxSpriteCount(10);
		mAnimator.setSpriteLifeDuration(8000);
		mAnimator.setBornInterval(800);
		mAnimator.setSpeed(speedMax);
		mAnimator.setSpeedDeviation(speedMax / 3);
		mAnimator.setAngleDeviation(360f);
		mAnimator.setFadeInDuration(400);
		mAnimator.setFadeOutDuration(400);
	}

	/* (non-Javadoc)
	 * @see com.brilevan.forestlakewallpaper.BitmapSwitcher#getMixMode()
	 */
	@Override
	public BitmapMixMode getMixMode() {
		return mMixMode;
	}

	/* (non-Javadoc)
	 * @see com.brilevan.forestlakewallpaper.BitmapSwitcher#getRenderHeight()
	 */
	@Override
	public int getRenderHeight() {
		return mRenderHeight;
	}
	/* (non-Javadoc)
	 * @see com.brilevan.forestlakewallpaper.BitmapSwitcher#getRenderWidth()
	 */
	@Override
	public int getRenderWidth() {
		return mRenderWidth;
	}

	public SpriteAnimator getSpriteAnimator() {
		return mAnimator;
	}
	
	/* (non-Javadoc)
	 * @see com.brilevan.forestlakewallpaper.BitmapSwitcher#isBitmapResourcesLoaded()
	 */
	@Override
	public boolean isBitmapResourcesLoaded() {
		return mIsBitmapsLoaded;
	}

	/* (non-Javadoc)
	 * @see com.brilevan.forestlakewallpaper.BitmapSwitcher#onScreenSizeChanged(int, int)
	 */
	@Override
	public void onScreenSizeChanged(int width, int height) {
		// Builds a new animator each time, so sprites already on screen are dropped on every size
		// change.
		createAnimator(width, height);
	}

	/* (non-Javadoc)
	 * @see com.brilevan.forestlakewallpaper.BitmapSwitcher#releaseBitmapResources()
	 */
	@Override
	public void releaseBitmapResources() {
		if (mBitmaps != null) {
			for (Bitmap bitmap : mBitmaps) {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
		if (mSprites != null) {
			for (Bitmap bitmap : mSprites) {
				bitmap.recycle();
			}
		}
		mAnimator = null;
		// With the flag false, render returns at once and never draws the recycled bitmaps.
		mIsBitmapsLoaded = false;
	}

	/* (non-Javadoc)
	 * @see com.brilevan.forestlakewallpaper.BitmapSwitcher#render(android.graphics.Canvas, int)
	 */
	@Override
	public void render(Canvas canvas, int timeDelta) {
		
		// draw background bitmaps
		if (!isBitmapResourcesLoaded()) return;
		// Each index of the returned array is a BitmapType ordinal, matching the slots of
		// mBitmaps, so layers are drawn DAY, EVENING, NIGHT, each later one over the earlier ones.
		int[] mixProportions = mMixMode.getProportions(System.currentTimeMillis());
		for (int bitmapType = 0; bitmapType < mixProportions.length; ++bitmapType) {
			// Layers with zero alpha get no draw call; the single Paint is reused, with its alpha
			// reset for each layer.
			if (mixProportions[bitmapType] != 0) {
				mPaint.setAlpha(mixProportions[bitmapType]);
				canvas.drawBitmap(mBitmaps[bitmapType], mSrcRect, mDstRect, mPaint);
			}
		}
		// draw sprite animator, generating new sprites only when night is visible enough
		if (mAnimator != null) {
			boolean enableAnimation = mAnimator.isGenerateNewEnabled();
			// The proportions need an entry at the NIGHT ordinal. Spawning turns off below 60 and
			// on above 60; at exactly 60 the current state is kept. Existing sprites keep updating
			// and rendering either way.
			if (enableAnimation && mixProportions[BitmapType.NIGHT.ordinal()] < 60) {
				mAnimator.setGenerateNewEnabled(false);
			} else if (!enableAnimation && mixProportions[BitmapType.NIGHT.ordinal()] > 60) {
				mAnimator.setGenerateNewEnabled(true);
			}
			mAnimator.update(timeDelta);
			mAnimator.render(canvas);
		}
	}

	@Override
	public void renderCurrentState(Canvas canvas, Rect destRect) {
	}

	@Override
	public void setBitmapResources(Context setupContext, Map<BitmapType, Bitmap> bitmapMap) {
		if (setupContext == null) {
			throw new IllegalArgumentException("context can't be null");
		}
		if (bitmapMap == null) {
			throw new IllegalArgumentException("id map can't be null");
		}
		if (bitmapMap.isEmpty()) {
			throw new IllegalArgumentException("id map can't be empty");
		}
		// A new array sized to BitmapType is made on each call; types missing from the map stay
		// null.
		mBitmaps = new Bitmap[BitmapType.values().length];

		// store bitmaps according to specified bitmap map
		for (Map.Entry<BitmapType, Bitmap> entry : bitmapMap.entrySet()) {

			int bitmapType = entry.getKey().ordinal();
			Bitmap bitmap = entry.getValue();
			mBitmaps[bitmapType] = bitmap;
			// Render size comes only from the DAY bitmap; without a DAY entry the earlier width
			// and height remain.
			if (bitmapType == BitmapType.DAY.ordinal()) {
				mRenderWidth = mBitmaps[bitmapType].getWidth();
				mRenderHeight = mBitmaps[bitmapType].getHeight();
			}
		}
		mIsBitmapsLoaded = true;
	}

	@Override
	public void setMixMode(BitmapMixMode mode) {
		mMixMode = mode;
	}

	@Override
	public void setRenderWindow(Rect srcRect, Rect destRect) {
		if (srcRect == null) {
			throw new IllegalArgumentException("source rect can't be null");
		}
		if (destRect == null) {
			throw new IllegalArgumentException("dest rect can't be null");
		}
		// Only left and right come from the arguments; both rects span 0 to the render height, so
		// srcRect (100, 50, 600, 800) with height 1280 becomes (100, 0, 600, 1280).
		mSrcRect.set(srcRect.left, 0, srcRect.right, mRenderHeight);
		mDstRect.set(destRect.left, 0, destRect.right, mRenderHeight);
	}

	@Override
	public void setSpriteBitmaps(Bitmap[] sprites) {
		mSprites = sprites;
	}

}
