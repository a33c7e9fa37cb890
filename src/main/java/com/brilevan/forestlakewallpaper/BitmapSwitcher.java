package com.brilevan.forestlakewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Map;

/**
 * The interfaces that prescribes static bitmaps switching routine.
 * 
 *
 */
public interface BitmapSwitcher {
	/**
	 * Type of bitmap resource
	 *
	 */
	public enum BitmapType{ DAY, EVENING, NIGHT };
	
	/**
	 * Returns currently assigned mode switching algorithm 
	 * @return mode switching algorithm
	 */
	public BitmapMixMode getMixMode();
	
	/**
	 * Returns the height of the area the bitmaps are rendered from.
	 */
	public int getRenderHeight();
	
	public int getRenderWidth();
	
	public boolean isBitmapResourcesLoaded();
	
	/**
	 * Called when the drawing surface changes size so that size-dependent state can be rebuilt.
	 */
	public void onScreenSizeChanged(int width, int height);
	
	public void releaseBitmapResources();

	/**
	 * Renders bitmaps with the frequently evaluated percentages
	 * as specified by the mode switch
	 * @param canvas rendering canvas
	 * @param timeDelta time delta from the previous frame
	 */
	public void render(Canvas canvas, int timeDelta);
	
	/**
	 * Renders bitmaps with the static percentages 
	 * obtained from the current clock at the specified canvas
	 * @param canvas rendering canvas
	 */
	public void renderCurrentState(Canvas canvas, Rect destRect);

	/**
	 * Sets bitmap resources that will be used for rendering
	 * @param setupContext context
	 * @param bitmapMap map of bitmaps used by this switcher
	 */
	public void setBitmapResources(Context setupContext, Map<BitmapType, Bitmap> bitmapMap);
	
	public void setMixMode(BitmapMixMode mode);
	
	/**
	 * Sets which part of the bitmaps is drawn and where it goes on the canvas.
	 */
	public void setRenderWindow(Rect srcRect, Rect destRect);

	/**
	 * Sets the bitmaps used by the sprite animation that is drawn over the background.
	 */
	public void setSpriteBitmaps(Bitmap[] sprites);
}
