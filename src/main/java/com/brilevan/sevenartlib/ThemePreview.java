package com.brilevan.sevenartlib;

import android.content.Context;
import android.view.View;

/**
 * The view that shows a theme on the theme selection screen.
 */
public interface ThemePreview {

	Theme getTheme();

	boolean loadPreview(Context context, ScaleRules scaleRules);

	void releasePreview();

	View getView();

	boolean isLoaded();
}
