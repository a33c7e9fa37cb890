package com.brilevan.sevenartlib;

import android.content.Context;

import java.util.List;

/**
 * Reads a theme pack XML: the pack's texts and the theme XML resources it refers to.
 */
public interface ThemePackReader {

	/**
	 * A theme XML resource named by a themeref of the pack.
	 */
	public static class ThemeResource {
		public int resId;
	}

	/**
	 * Thrown when a theme pack XML is malformed.
	 */
	public static class ParseException extends RuntimeException {

		public ParseException(String message) {
			super(message);
		}
	}

	String getAuthorInfo();

	String getDescription();

	String getGroup();

	String getPackId();

	String getPrefsDescription();

	String getPrefsTitle();

	List<ThemeResource> getThemeResourceList();

	String getTitle();

	boolean isShowPreviewFrameEnabled();

	void read(Context context, int themePackResId);

	void read(Context context, String themePackStringXML);
}
