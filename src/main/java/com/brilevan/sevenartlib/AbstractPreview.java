package com.brilevan.sevenartlib;

import android.content.Context;

/**
 * Holds the theme being previewed and sends the final loadPreview and releasePreview calls to the
 * subclass hooks performLoading and performReleasing, so a subclass supplies only those two steps.
 */
public abstract class AbstractPreview implements ThemePreview {

	private final Theme mTheme;

	public AbstractPreview(Theme theme) {
		mTheme = theme;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.ThemePreview#getTheme()
	 */
	public Theme getTheme() {
		return mTheme;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.ThemePreview#loadPreview(android.content.Context, com.brilevan.sevenartlib.ScaleRules)
	 */
	public final boolean loadPreview(Context context, ScaleRules scaleRules) {
		return performLoading(context, scaleRules);
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.ThemePreview#releasePreview()
	 */
	public final void releasePreview() {
		performReleasing();
	}

	/**
	 * The boolean returned here is passed straight back to callers of loadPreview.
	 */
	protected abstract boolean performLoading(Context context, ScaleRules scaleRules);
	protected abstract void performReleasing();
}
