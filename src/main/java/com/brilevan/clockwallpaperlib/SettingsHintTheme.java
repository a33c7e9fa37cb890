/*
 * Draws a rounded translucent hint box with the settings hint text near the top of the screen and
 * fades it out after a tap ends inside it. Resource loading reads the text lines and density, a
 * screen size change lays out the box and fits the text, and each background frame lowers both
 * paints' alpha while hiding until it reaches 0, after which nothing is drawn.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brilevan.sevenartlib.AbstractTheme;
import com.brilevan.sevenartlib.ScaleRules;

public class SettingsHintTheme extends AbstractTheme {
	public static final int HEIGHT_FROM_TOP = 86 + 64 + 9;
	public static final int MARGIN_TOP = 84;
	public static final int HIDE_TIME = 300;
	private static final int HINT_TEXT_MARGIN = 10;

	private final Paint mPaint = new Paint();
	private final Paint mTextPaint = new Paint();
	private final RectF mRect = new RectF();
	private float mRadius;
	private String[] mHint;
	private float mDensity;
	private boolean mIsHiding;

	public SettingsHintTheme(int themeId) {
		super(themeId);
		mPaint.setColor(Color.argb(200, 128, 128, 128));
		mPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setColor(Color.rgb(230, 230, 230));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setAntiAlias(true);
	}

	/**
	 * Narrows the box to the widest line plus a 10dp margin on each side, lowering the text size
	 * by 1px and retrying when the text does not fit, then grows the bottom if the lines plus
	 * margins are taller. At density 2 the margin is 20px, so a 700px box with a 600px widest line
	 * loses 30px on each side.
	 */
	private void adjustRectAndHintToFit() {
		// Adjust the rect width to the hint text width
		int hintTextWidth = 0;
		final Rect textBounds = new Rect();

		for (String hintLine : mHint) {
			mTextPaint.getTextBounds(hintLine, 0, hintLine.length(), textBounds);
			if (textBounds.width() > hintTextWidth) {
				hintTextWidth = textBounds.width();
			}
		}

		final int textMargin = (int) (HINT_TEXT_MARGIN * mDensity + 0.5f);
		final float horizontalDiff = mRect.width()
				- (hintTextWidth + textMargin * 2);

		if (horizontalDiff > 0) {
			mRect.left += horizontalDiff / 2;
			mRect.right -= horizontalDiff / 2;
		} else {
			mTextPaint.setTextSize(mTextPaint.getTextSize() - 1);
			adjustRectAndHintToFit();
			return;
		}

		// Adjust the rect and text height to the hint text height
		final float lineHeight = -mTextPaint.ascent() + mTextPaint.descent();
		final float verticalDiff = mRect.height() - (lineHeight
				* mHint.length + textMargin * 2);
		if (verticalDiff < 0) {
			mRect.bottom += -verticalDiff;
		}
	}

	public String getHintText() {
		if (mHint == null) {
			return null;
		}

		String hintText = "";
		for (int i = 0; i < mHint.length; i++) {
			hintText += mHint[i] + (i == (mHint.length - 1) ? "" : "\n");
		}
		return hintText;
	}

	public boolean isHiding() {
		return mIsHiding;
	}

	public boolean isHintVisible() {
		return mPaint.getAlpha() != 0 || mTextPaint.getAlpha() != 0;
	}

	@Override
	public void onScreenSizeChanged(int width, int height) {
		super.onScreenSizeChanged(width, height);

		// Rect size is height:75dp, marginTop:84dp, side margin:5dp
		final int marginTop = (int) (MARGIN_TOP * mDensity + 0.5f);
		final int marginSide = (int) (5 * mDensity + 0.5f);
		mRadius = 10 * mDensity;
		// At density 2 this gives sides of 10px, a top of 168px and a bottom of 318px; it needs
		// mDensity and mHint from performResourceLoading.
		mRect.set(marginSide, marginTop, width - marginSide, (int) (75
				* mDensity + 0.5f) + marginTop);

		adjustRectAndHintToFit();
	}

	@Override
	public void onTouchDown(float x, float y) {
		super.onTouchDown(x, y);
	}

	@Override
	public void onTouchUp(float x, float y) {
		super.onTouchUp(x, y);

		// Only a touch released inside the box starts the fade; a release elsewhere leaves it
		// shown.
		if (mRect.contains(x, y)) {
			mIsHiding = true;
		}
	}

	@Override
	protected Rect performResourceLoading(Context context,
			ScaleRules scaleRules) {
		mHint = context.getResources().getString(R.string.open_settings_hint)
				.split("\n");
		mDensity = context.getResources().getDisplayMetrics().density;
		mTextPaint.setTextSize(16 * mDensity);

		return new Rect(0, 0, 10, 10);
	}

	@Override
	protected void performResourceReleasing() {
		// do nothing
	}

	@Override
	public synchronized void renderBackground(Canvas canvas, int delta) {
		if (!isHintVisible()) {
			return;
		}

		if (mIsHiding) {
			// Alpha drops by 255 per HIDE_TIME ms of delta, starting from the box paint's alpha:
			// from 200 with a 60ms frame it becomes 149, and both paints then share that value.
			int newAlpha = (int) (mPaint.getAlpha() - 255f * delta
					/ HIDE_TIME + 0.5f);
			if (newAlpha <= 0) {
				mIsHiding = false;
				newAlpha = 0;
			}

			mPaint.setAlpha(newAlpha);
			mTextPaint.setAlpha(newAlpha);
		}

		canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);

		final float lineHeight = -mTextPaint.ascent() + mTextPaint.descent();
		// Centres the lines on the box: with two lines the first line's bottom sits on centerY and
		// the second follows one line height lower.
		float line = mRect.centerY() - mTextPaint.descent()
				- lineHeight * (mHint.length - 2) / 2;
		for (String hintLine : mHint) {
			canvas.drawText(hintLine, mRect.centerX(), line, mTextPaint);
			line += lineHeight;
		}
	}

	@Override
	public void renderForeground(Canvas canvas, int delta) {
		// do nothing
	}
}
