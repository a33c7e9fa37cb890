package com.brilevan.sevenartlib;

import android.content.res.Resources;

/**
 * Creates the themes of a pack and the scale rules their bitmaps are loaded with.
 */
public interface ThemeFactory {

	Theme create(ThemePackReader.ThemeResource resId);

	ScaleRules createScaleRules(Resources res);
}
