package com.brilevan.sevenartlib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

/**
 * A class implementing abstract theme functions.
 * Subclasses must override performResourceLoading,
 * performResourceReleasing.
 *
 */
public abstract class AbstractTheme implements Theme {
	private static final String TAG = "AbstractTheme";

	/**
	 * This is static, so it is shared by every theme instance.
	 */
	private static boolean sPreviewFrameVisible = true;

	/**
	 * Holds the orientation at the last successful XML read. isThemeXmlUpdateNeeded compares
	 * against it.
	 */
	private int mLastThemeXmlUpdateOrientation;
	/**
	 * Zero means no successful load has been recorded, which forces a resource update.
	 */
	private int mLastResUpdateScreenWidth;
	private int mLastResUpdateScreenHeight;
	private boolean mResourcesAreLoaded;
	private boolean mForceXmlLoadFlag;
	private boolean mForceResLoadFlag;
	private int mResourceId;
	/**
	 * Width of the rect returned by performResourceLoading. It can exceed mWidth, which gives room
	 * for horizontal scrolling in onBackgroundOffsetsChanged.
	 */
	private int mUsedCanvasWidth;
	private int mWidth;
	private int mHeight;
	private float mXOffset;
	private ThemeReader mReader;
	/**
	 * The getters return these same instances, so callers see later updates and can mutate them.
	 */
	private final Rect mSourceRect = new Rect();
	private final Rect mDestRect = new Rect();

	public AbstractTheme() {
		init(0);
	}

	public AbstractTheme(int resId) {
		init(resId);
	}

	/**
	 * Returns the result scale factor based on both the original and the
	 * destination sizes it should be scaled to.
	 * It should be then applied to both dimensions for proportional scaling.
	 *
	 * @param originalWidth width of original image
	 * @param originalHeight height of original image
	 * @param destinationWidth width that image should be scaled to
	 * @param destinationHeight height that image should be scaled to
	 * @return scale factor
	 */
	protected static float calculateScaleFactor(int originalWidth, int originalHeight, int destinationWidth,
			int destinationHeight) {
		// This only scales up. If the original is at least as large as the destination in a
		// dimension, that dimension needs no fit, and if neither needs one the scale stays 1.
		boolean shouldFitWidth = originalWidth < destinationWidth;
		boolean shouldFitHeight = originalHeight < destinationHeight;
		float scale = 1;

		/* check if we should scale up only the width,
		 * or only the height; if both, we'll have to
		 * decide which one is more important
		 */

		if (shouldFitWidth && shouldFitHeight) {
			// The larger ratio wins, so both dimensions cover the destination. For 480x800 into
			// 720x1280 the ratios are 1.5 and 1.6, so it fits height with a scale of 1.6.
			float ratio1 = (float) destinationWidth / originalWidth;
			float ratio2 = (float) destinationHeight / originalHeight;
			// fit the dimension with the greater ratio
			if (ratio1 > ratio2)
				shouldFitHeight = false;
			else
				shouldFitWidth = false;
		}

		if (shouldFitHeight) {
			Log.d(TAG, "Scaling to fit height, origHeight: " + originalHeight + " screenHeight: " + destinationHeight);
			scale = (float) destinationHeight / originalHeight;
		} else if (shouldFitWidth) {
			Log.d(TAG, "Scaling to fit width, origWidth: " + originalWidth + " screenWidth: " + destinationWidth);
			scale = (float) destinationWidth / originalWidth;
		}

		return scale;
	}

	/**
	 * No longer supported.
	 *
	 * @param context the application context
	 * @param bitmap the bitmap to scale up
	 * @return never returns
	 * @deprecated always throws a RuntimeException
	 */
	public static Bitmap fitBitmapToScreenIfNeeded(Context context, Bitmap bitmap) {
		// Always throws, whatever the arguments.
		throw new RuntimeException("this function is deprecated!");
	}

	private void init(int resId) {
		mResourcesAreLoaded = false;
		mXOffset = 0.0f;
		setResourceId(resId);
	}

	/**
	 * Returns whether the preview frame should be visible.
	 *
	 * @return whether the preview frame should be visible
	 */
	public static boolean isPreviewFrameVisible() {
		return sPreviewFrameVisible;
	}

	private boolean readTheme(Context context) {
		boolean themeReadSuccess = false;
		mReader = createThemeReader();
		try {
			mReader.read(context, mResourceId);
			themeReadSuccess = true;
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "failed to read theme: no resource found");
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "got exception while reading theme: " + e.getMessage());
		} catch (ThemeReader.ParseException e) {
			Log.d(TAG, "failed to read theme: " + e.getMessage());
		}

		// On success the orientation is recorded, so isThemeXmlUpdateNeeded stays false until the
		// orientation changes or a force flag is set.
		if (themeReadSuccess)
			mLastThemeXmlUpdateOrientation = context.getResources().getConfiguration().orientation;
		else
			forceThemeXmlUpdateOnNextLoad();

		return themeReadSuccess;
	}


	/**
	 * Scales the given bitmap with the provided factor.
	 * If the factor is 1, the given bitmap is returned and the original
	 * object is not freed.
	 *
	 * @param bmp bitmap to scale
	 * @param scaleFactor how to scale the bitmap
	 * @return the new, scaled bitmap
	 */
	public static Bitmap scaleBitmap(Bitmap bmp, float scaleFactor) {
		if (scaleFactor != 1.0f) {
			// Adding 0.5 before truncation rounds to nearest. A width of 101 at a factor of 1.5
			// gives 151.5, which becomes 152.
			final int nw = (int) (bmp.getWidth() * scaleFactor + 0.5f);
			final int nh = (int) (bmp.getHeight() * scaleFactor + 0.5f);
			return Bitmap.createScaledBitmap(bmp, nw, nh, true);
		} else
			return bmp;
	}

	public static void setPreviewFrameVisible(boolean visible) {
		sPreviewFrameVisible = visible;
	}


	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#createBitmap(android.content.Context, com.brilevan.sevenartlib.ScaleRules, java.lang.String)
	 */
	public Bitmap createBitmap(Context context, ScaleRules scaleRules, String resourceName) {
		return getReader().loadBitmap(context, scaleRules, resourceName);
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#createPreview()
	 */
	public ThemePreview createPreview() {
		return new FramedThemePreview(this);
	}

	/**
	 * Returns a freshly allocated ThemeReader object for a theme XML
	 * to be read.
	 *
	 * @return the ThemeReader object
	 */
	protected ThemeReader createThemeReader() {
		return new BasicThemeReader();
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#forceResourceUpdateOnNextLoad()
	 */
	public synchronized void forceResourceUpdateOnNextLoad() {
		mForceResLoadFlag = true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#forceThemeXmlUpdateOnNextLoad()
	 */
	public synchronized void forceThemeXmlUpdateOnNextLoad() {
		mForceXmlLoadFlag = true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#getCanvasWidth()
	 */
	public int getCanvasWidth() {
		return mUsedCanvasWidth;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#getDescription()
	 */
	public String getDescription() {
		return mReader != null ? mReader.getDescription() : null;
	}

	public Rect getDestRect() {
		return mDestRect;
	}


	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#getProductId()
	 */
	public String getProductId() {
		return mReader != null ? mReader.getProductId() : null;
	}

	protected ThemeReader getReader() {
		return mReader;
	}

	/**
	 * Returns the resource id of the raw XML resource to load theme data from.
	 *
	 * @return the resource id of the raw XML resource
	 */
	public int getResourceId() {
		return mResourceId;
	}

	public int getScreenHeight() {
		return mHeight;
	}

	public int getScreenWidth() {
		return mWidth;
	}

	public Rect getSourceRect() {
		return mSourceRect;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#getThemeId()
	 */
	public String getThemeId() {
		return mReader != null ? mReader.getThemeId() : null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#getTitle()
	 */
	public String getTitle() {
		return mReader != null ? mReader.getTitle() : null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#getVirtualPrice()
	 */
	public int getVirtualPrice() {
		return mReader != null ? mReader.getVirtualPrice() : 0;
	}


	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#isResourcesUpdateNeeded(android.content.Context)
	 */
	public synchronized boolean isResourcesUpdateNeeded(Context context) {
		// A force flag or an unloaded state needs no screen comparison.
		if (!resourcesAreLoaded() || mForceResLoadFlag)
			return true;
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		// A recorded size of zero, or a screen size that differs from the last successful load,
		// triggers a reload.
		if (mLastResUpdateScreenWidth == 0 || mLastResUpdateScreenWidth != screenWidth)
			return true;
		if (mLastResUpdateScreenHeight == 0 || mLastResUpdateScreenHeight != screenHeight)
			return true;
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#isThemeXmlUpdateNeeded(android.content.Context)
	 */
	public synchronized boolean isThemeXmlUpdateNeeded(Context context) {
		// An orientation change triggers a re-read even when no flag is set.
		return mForceXmlLoadFlag || mLastThemeXmlUpdateOrientation != context.getResources().getConfiguration().orientation;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#loadResources(android.content.Context, com.brilevan.sevenartlib.ScaleRules)
	 */
	public final synchronized boolean loadResources(Context context, ScaleRules scaleRules) {
		if (context == null)
			throw new IllegalArgumentException("Context parameter cannot be null");
		// If nothing changed, the already loaded resources are kept and success is reported.
		if (!isResourcesUpdateNeeded(context)) {
			Log.d(TAG, "detected not needed resource update");
			return true;
		}
		// Resources are released before reading. If a later step fails, mResourcesAreLoaded stays
		// false and the next call tries again.
		releaseResources();
		if (!readBasicProperties(context))
			return false;

		Rect mUsedCanvas = performResourceLoading(context, scaleRules);
		// A null or empty canvas rect aborts loading, which leaves the theme marked as unloaded.
		if (mUsedCanvas == null || mUsedCanvas.isEmpty()) {
			Log.d(TAG, getThemeId() + " invalid canvas rect specified, loading aborted");
			return false;
		}
		mUsedCanvasWidth = mUsedCanvas.width();
		mResourcesAreLoaded = true;

		// save last screen update data
		mLastResUpdateScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
		mLastResUpdateScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
		mForceResLoadFlag = false;

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#onBackgroundOffsetsChanged(float, float, float, float)
	 */
	public void onBackgroundOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep) {
		/* only the source rectangle is calculated here; the destination rect
		 * is set when the screen size changes
		 */
		mXOffset = xOffset;
		// An xOffset from 0 to 1 maps to a left edge from 0 to (canvas width - screen width). With
		// a canvas of 960, a screen of 480 and an offset of 0.5, the source rect is 240 to 720.
		final int xOff = (int) (xOffset * (mUsedCanvasWidth - mWidth));
		mSourceRect.set(xOff, 0, xOff + mWidth, mHeight);
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#onScreenSizeChanged(int, int)
	 */
	public void onScreenSizeChanged(int width, int height) {
		onScreenSizeChanged(width, height, false);
	}

	/**
	 * When derivedExternallySet is true only the size is stored, and the caller is responsible for
	 * the dest and source rects.
	 */
	protected void onScreenSizeChanged(int width, int height, boolean derivedExternallySet) {
		mWidth = width;
		mHeight = height;
		if (!derivedExternallySet) {
			mDestRect.set(0, 0, width, height);
			// Recomputes the source rect for the new size using the last x offset. The remaining
			// arguments are unused by this implementation.
			onBackgroundOffsetsChanged(mXOffset, 1, 1, 1);
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#onTouchDown(float, float)
	 */
	public void onTouchDown(float x, float y) {}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#onTouchMove(float, float)
	 */
	public void onTouchMove(float x, float y) {}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#onTouchUp(float, float)
	 */
	public void onTouchUp(float x, float y) {}

	/**
	 * Subclasses implement this function to load theme specific data,
	 * such as bitmaps. The basic properties have already been read
	 * when this is called from <code>loadResources()</code>.
	 *
	 * @param context the application context
	 * @param scaleRules the ScaleRules object holding information about scaling rules
	 * @return the used canvas rectangle for the theme
	 */
	abstract protected Rect performResourceLoading(Context context, ScaleRules scaleRules);

	/**
	 * Subclasses can use this method to release previously allocated theme-specific data.
	 */
	abstract protected void performResourceReleasing();

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#readBasicProperties(android.content.Context)
	 */
	public boolean readBasicProperties(Context context) {
		// A resource id of 0 means no theme XML is set.
		if (mResourceId == 0) {
			Log.d(TAG, "theme resource id not specified");
			return false;
		}
		boolean success = true;
		if (isThemeXmlUpdateNeeded(context))
			success = readTheme(context);
		// The flag is cleared only once a read succeeded; a failed read set it for the next load.
		if (success)
			mForceXmlLoadFlag = false;
		return success;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#releaseResources()
	 */
	public final synchronized void releaseResources() {
		performResourceReleasing();
		mResourcesAreLoaded = false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilevan.sevenartlib.Theme#resourcesAreLoaded()
	 */
	public boolean resourcesAreLoaded() {
		return mResourcesAreLoaded;
	}

	/**
	 * Sets the resource id of the raw XML resource to load theme data from.
	 * This method should be called before the first call to <code>loadResources</code>,
	 * either from the constructor, either after having allocated a new instance of your theme,
	 * before the first sync call to <code>loadResources</code>.
	 *
	 * @param resId the new resource id to load data from
	 *
	 * @see {@link AbstractTheme#getResourceId()}
	 */
	public void setResourceId(int resId) {
		// Setting the same id again is a no-op. A new id forces both the XML and the resources to
		// reload.
		if (mResourceId != resId) {
			mResourceId = resId;
			forceResourceUpdateOnNextLoad();
			forceThemeXmlUpdateOnNextLoad();
		}
	}
}
