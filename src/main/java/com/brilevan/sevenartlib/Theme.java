/*
 * Declares what a wallpaper theme offers: reading its basic XML properties, loading and releasing
 * its resources for a screen, and rendering a background and a foreground each frame with a time
 * delta. It also takes scroll offsets, screen sizes and touches. The ScaleRules passed to
 * loadResources and createBitmap are the kind ThemeFactory.createScaleRules builds from the app's
 * Resources.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A wallpaper theme: reads its XML, loads its resources for the screen and renders them.
 */
public interface Theme {

	Bitmap createBitmap(Context context, ScaleRules scaleRules, String resourceName);

	ThemePreview createPreview();

	void forceResourceUpdateOnNextLoad();

	void forceThemeXmlUpdateOnNextLoad();

	int getCanvasWidth();

	String getDescription();

	String getProductId();

	String getThemeId();

	String getTitle();

	int getVirtualPrice();

	boolean isResourcesUpdateNeeded(Context context);

	boolean isThemeXmlUpdateNeeded(Context context);

	boolean loadResources(Context context, ScaleRules scaleRules);

	void onBackgroundOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep);

	void onScreenSizeChanged(int width, int height);

	void onTouchDown(float x, float y);

	void onTouchMove(float x, float y);

	void onTouchUp(float x, float y);

	boolean readBasicProperties(Context context);

	void releaseResources();

	boolean resourcesAreLoaded();

	void renderBackground(Canvas canvas, int timeDelta);

	void renderForeground(Canvas canvas, int timeDelta);
}
