package com.brilevan.forestlakewallpaper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Renderer of ripple in water
 *
 */
public interface Rippler {

	/**
	 * Set resources used for rendering
	 */
	public void setResources(Context context, BitmapSwitcher picSwitcher, int renderMode);
	
	/**
	 * Render a frame
	 */
	public void render(Canvas canvas, int timeMillis);
	
	/**
	 * Release used resources
	 */
	public void releaseResources();
	
	public int getRenderHeight();
	public void setRenderWindow(Rect surfaceSize, Rect autoDoubleSize);
}
