package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Reads a theme XML and loads the bitmaps it names.
 */
public interface ThemeReader {

	/**
	 * Thrown when a theme or scale rules XML is malformed.
	 */
	public static class ParseException extends RuntimeException {

		public ParseException(String message) {
			super(message);
		}
	}

	int getBitmapResource(Context context, String bitId);

	String getDescription();

	String getProductId();

	String getThemeId();

	String getTitle();

	int getVirtualPrice();

	Bitmap loadBitmap(Context context, float scaleFactor, String bitId);

	Bitmap loadBitmap(Context context, ScaleRules rules, String bitId);

	Bitmap loadBitmap(Context context, ScaleRules rules, String bitId, float[] outputFactors);

	void read(Context context, int xmlId);

	void read(String xmlContent);
}
