/*
 * Shows a looping live preview of a theme that must be an AnalogClockTheme. performLoading loads
 * the theme's resources, inflates the live_frame layout, gives the LiveView a square size equal to
 * the clock size and either hides the background image or makes it a border wider. LiveView then
 * redraws itself about every 10 ms, passing the time elapsed since the last frame to the theme.
 * performReleasing frees the resources only if this preview loaded them and the theme is not the
 * one whose id is in the shared sActiveThemeId.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Basic interactive preview that doesn't support user events.
 */
public class SimpleLivePreview extends AbstractPreview {

	public static final int PREVIEW_VIEW_ID = R.id.preview_container;
	/**
	 * Shared by all previews, so the active theme keeps its resources when its preview is
	 * released.
	 */
	public static String sActiveThemeId;

	private ViewGroup mFrame;
	private boolean mResourcesInitiallyLoaded;

	public SimpleLivePreview(Theme theme) {
		super(theme);
	}

	@Override
	public View getView() {
		return mFrame;
	}

	@Override
	public boolean isLoaded() {
		return getTheme().resourcesAreLoaded();
	}

	@Override
	protected boolean performLoading(Context context, ScaleRules scaleRules) {
		Theme t = getTheme();

		// Must be read before loadResources so that release only undoes loading done here.
		mResourcesInitiallyLoaded = t.resourcesAreLoaded();
		t.loadResources(context, scaleRules);
		
		mFrame = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.live_frame, null);
		// The cast throws ClassCastException for any theme that is not an AnalogClockTheme.
		int calcClockSize = ((AnalogClockTheme) t).getClockSize();
		LiveView v = (LiveView) mFrame.findViewById(PREVIEW_VIEW_ID);

		v.setLayoutParams(new FrameLayout.LayoutParams(calcClockSize, calcClockSize, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
		v.setTheme(t);
		
		View bgImg = mFrame.findViewById(R.id.background_image);
		boolean showFrame = AbstractTheme.isPreviewFrameVisible();
		if (!showFrame) {
			bgImg.setVisibility(View.GONE);
		} else {
			int bgBorder = 20;
			float sd = context.getResources().getDisplayMetrics().density;
			// 20 dp rounded to pixels, e.g. density 1.5 gives 30, so the frame is clock size plus
			// 60.
			bgBorder = (int) (bgBorder * sd + 0.5f);
			calcClockSize += bgBorder * 2;
			bgImg.setLayoutParams(new FrameLayout.LayoutParams(calcClockSize, calcClockSize, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
		}
		
		return true;
	}

	@Override
	protected void performReleasing() {
		Theme t = getTheme();
		boolean isActive = t != null && t.getThemeId() != null
				&& t.getThemeId().equals(sActiveThemeId);
		if (!mResourcesInitiallyLoaded && !isActive) {
			t.releaseResources();
		}
	}
	
	public static class LiveView extends View {

		private Theme mTheme;
		private long mLastUpdateTime;
		private int mPreviewOffsetX;
		private int mPreviewOffsetY;
		
		public LiveView(Context context) {
			super(context);
		}
		
		public LiveView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public LiveView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		
		public Theme getTheme() {
			return mTheme;
		}
		
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			mLastUpdateTime = SystemClock.uptimeMillis();
		}

		@Override
		public void onDraw(Canvas p_canvas) {
			super.onDraw(p_canvas);
			if (mTheme != null) {
				long curTime = SystemClock.uptimeMillis();
				// Time since the previous frame, or since the view was attached for the first
				// frame.
				int dt = (int) (curTime - mLastUpdateTime);
				mLastUpdateTime = curTime;
				if (mTheme.resourcesAreLoaded()) {
					p_canvas.translate(mPreviewOffsetX, mPreviewOffsetY);
					mTheme.renderBackground(p_canvas, dt);
				}
				// Keeps the animation going while resources are loading too.
				postInvalidateDelayed(10);
			}
		}
		
		public void setTheme(Theme p_theme) {
			mTheme = p_theme;
			AnalogClockTheme t = (AnalogClockTheme) p_theme;
			// Negating the render position places the clock at the view's origin.
			mPreviewOffsetX = -t.getClockRenderPositionX();
			mPreviewOffsetY = -t.getClockRenderPositionY();
		}
		
	};

}
