/*
 * Builds a scrolling scene from a background bitmap plus scene elements, each backed by a plain
 * bitmap or a FrameSet, all read through an XmlSceneReader. performResourceLoading loads and
 * validates everything before any field is assigned. onBackgroundOffsetsChanged turns the base
 * class scroll rectangles into cached ones that cover the full scene height. The render methods
 * then draw with those cached rectangles. An optional particle engine is drawn either behind or in
 * front of the elements. Touch down and touch up work as a pair to give a speed boost to a tapped
 * animated element.
 */
package com.brilevan.sevenartlib.inscene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.brilevan.sevenartlib.AbstractTheme;
import com.brilevan.sevenartlib.ScaleRules;
import com.brilevan.sevenartlib.SpriteAnimator;
import com.brilevan.sevenartlib.ThemeReader;

public class InteractiveSceneTheme extends AbstractTheme {

	private static final String TAG = "InteractiveSceneTheme";

	/**
	 * Reused on every frame; horizontal bounds come from the base class and the vertical span is
	 * the scene height.
	 */
	private final Rect mCachedSrcRect = new Rect();
	private final Rect mCachedDstRect = new Rect();

	private Bitmap mBackgroundBitmap;
	private SceneElement[] mSceneElements;
	private int mSceneHeight;
	private boolean mDrawFromBottom;
	private int mHeight;
	private SpriteAnimator mParticleEngine;
	private boolean mParticleEngineInBackground;

	/**
	 * Set on touch down and cleared on touch up; while it is set, further touch downs are ignored.
	 */
	private SceneElement mTouchedElement;
	private int mBoostDuration;
	private float mBoostFactor;

	public InteractiveSceneTheme(int themeId) {
		super(themeId);
	}
	
	/**
	 * Checks only the first usedElements entries, which are the ones already filled, and throws on
	 * a repeated id.
	 */
	private void checkHasUniqueId(final SceneElement element, final SceneElement[] elements, int usedElements) {
		for (int i = 0; i < usedElements; i++) {
			if (elements[i].getId() == element.getId()) {
				throw new RuntimeException("elements have duplicate id=" + element.getId());
			}
		}
	}

	@Override
	protected ThemeReader createThemeReader() {
		return new XmlSceneReader();
	}

	public Bitmap getBackgroundBitmap() {
		return mBackgroundBitmap;
	}

	public Rect getCachedDstRect() {
		return mCachedDstRect;
	}

	public Rect getCachedSrcRect() {
		return mCachedSrcRect;
	}

	public SpriteAnimator getParticleEngine() {
		return mParticleEngine;
	}

	public SceneElement getSceneElementById(int id) {
		if(null == mSceneElements) {
			return null;
		}
		for (SceneElement element : mSceneElements) {
			if (element.getId() == id) {
				return element;
			}
		}
		return null;
	}

	public SceneElement[] getSceneElements() {
		return mSceneElements;
	}

	public int getSceneHeight() {
		return mSceneHeight;
	}

	public boolean isApplyBoostOnTapEnabled() {
		// A boost duration of zero means tapping is disabled.
		return 0 != mBoostDuration;
	}

	public boolean isDrawFromBottomEnabled() {
		return mDrawFromBottom;
	}

	public boolean isParticleEngineEnabled() {
		return null != mParticleEngine;
	}

	@Override
	public synchronized void onBackgroundOffsetsChanged(float offsetX, float offsetY, float halfWidth, float halfHeight) {
		super.onBackgroundOffsetsChanged(offsetX, offsetY, halfWidth, halfHeight);

		Rect src = super.getSourceRect();
		Rect dst = super.getDestRect();

		// The vertical extent is replaced by the scene height, so the scene is drawn at its own
		// height and scrolls only horizontally.
		mCachedSrcRect.set(src.left, 0, src.right, mSceneHeight);
		mCachedDstRect.set(dst.left, 0, dst.right, mSceneHeight);
	}

	@Override
	public synchronized void onScreenSizeChanged(int width, int height) {
		super.onScreenSizeChanged(width, height);
		mHeight = height;
		if (null != mParticleEngine) {
			mParticleEngine.reset();
			// The emit area is 230 px (2*5*23) wider than the screen and 10 px tall.
			mParticleEngine.setEmitRect(0, 0, width + 2 * 5 * 23, 10);
			mParticleEngine.setGenerateNewEnabled(true);
		}
	}

	@Override
	public void onTouchDown(float x, float y) {
		// Skip when boosting is off, when there are no elements, or when a touch is already in
		// progress.
		if(0 == mBoostDuration 
		|| null == mSceneElements
		|| null != mTouchedElement) {
			return;
		}
		for (SceneElement element : mSceneElements) {
			if(null != element.getPositionAnimation()
					&& element.contains(mCachedSrcRect.left + x, y)) {
				mTouchedElement = element;
				break;
			}
		}
	}

	@Override
	public void onTouchUp(float x, float y) {
		if(null != mTouchedElement) {
			// The boost applies only if the finger lifts over the same element; for example, 900
			// ms is passed as 900 and 300.
			if(mTouchedElement.contains(mCachedSrcRect.left + x, y)) {
				mTouchedElement.applySpeedBoost(mBoostFactor, mBoostDuration, mBoostDuration / 3);
			}
			mTouchedElement = null;
		}
	}

	@Override
	protected Rect performResourceLoading(Context context, ScaleRules scaleRules) {
		float[] reportedDimensions;
		XmlSceneReader.ParseResults res = ((XmlSceneReader) getReader()).getElements();
		// With bounds-only backgrounds the reader also reports width and height at indices 1 and
		// 2. Index 0 is the scale that is passed to every element bitmap load and to
		// applyScaleFactor.
		if (null != res && res.backgroundBoundsOnly) {
			reportedDimensions = new float[3];
		}
		else {
			reportedDimensions = new float[1];
		}
		Bitmap bg = getReader().loadBitmap(context, scaleRules, "background", reportedDimensions);

		int w = 0;
		if (null != res && res.backgroundBoundsOnly) {
			w = Math.round(reportedDimensions[1]);
		}
		else if (null != bg) {
			w = bg.getWidth();
		}
		int h = 0;
		if (null != res && res.backgroundBoundsOnly) {
			h = Math.round(reportedDimensions[2]);
		}
		else if (null != bg) {
			h = bg.getHeight();
		}
		// Fails when neither the reported bounds nor a loaded bitmap give a nonzero size.
		if(0 == w || 0 == h) {
			throw new RuntimeException("no background bitmap found!");
		}

		SceneElement[] elements = null;
		if (null != res) {
			elements = new SceneElement[res.elements.size()];
			int idx = 0;
			for (SceneElement e : res.elements) {
				checkHasUniqueId(e, elements, idx);
				// bitmapIds lines up with elements by position.
				String bmId = res.bitmapIds.get(idx);
				Bitmap b = getReader().loadBitmap(context, reportedDimensions[0], bmId);
				// When the id does not load directly, it is looked up as a frame set whose own
				// bitmap is sliced into frames. If no frame set matches, or its bitmap fails to
				// load, the method returns null before assigning any field.
				if (null == b) {
					boolean isFrameSetFailure = true;
					for (XmlSceneReader.ParseResults.FrameSetProps fs : res.frameSets) {
						if (!fs.id.equals(bmId)) {
							continue;
						}
						b = getReader()
								.loadBitmap(context, reportedDimensions[0], fs.bitmapId);
						if (null == b) {
							isFrameSetFailure = true;
							break;
						}
						FrameSet fsObj = new FrameSet();
						fsObj.prepare(b, fs.columnCount, fs.rowCount, fs.frameCount, fs.frameDuration);
						e.setFrameSet(fsObj);
						isFrameSetFailure = false;
						break;
					}
					if (isFrameSetFailure) {
						return null;
					}
				}
				else {
					e.setBitmap(b);
				}
				e.applyScaleFactor(reportedDimensions[0]);
				elements[idx++] = e;
			}
		}

		// Fields are assigned only after every load has succeeded.
		mBackgroundBitmap = bg;
		mSceneElements = elements;
		mSceneHeight = h;

		return new Rect(0, 0, w, h);
	}

	@Override
	protected void performResourceReleasing() {
		if (null != mBackgroundBitmap) {
			mBackgroundBitmap.recycle();
			mBackgroundBitmap = null;
		}
		if (null != mSceneElements) {
			for (SceneElement e : mSceneElements) {
				// Tolerates null entries in the array.
				if (null == e) {
					continue;
				}
				e.releaseBitmaps();
			}
			mSceneElements = null;
		}
		forceThemeXmlUpdateOnNextLoad();
	}

	@Override
	public synchronized void renderBackground(Canvas canvas, int deltaMS) {
		if (mDrawFromBottom) {
			// Moves the scene down so its bottom meets the canvas bottom, e.g. 1920 minus 1200
			// gives a 720 px shift; this is undone after drawing.
			canvas.translate(0, mHeight - mSceneHeight);
		}

		if (null != mBackgroundBitmap) {
			canvas.drawBitmap(mBackgroundBitmap,
					mCachedSrcRect,
					mCachedDstRect,
					null);
		}
		if (null != mParticleEngine
				&& mParticleEngineInBackground) {
			mParticleEngine.update(deltaMS);
			// Passing the scroll offset makes the particles scroll with the background.
			mParticleEngine.render(canvas, mCachedSrcRect.left);
		}

		if (null != mSceneElements) {
			for (SceneElement e : mSceneElements) {
				// Elements are drawn in array order, so later ones cover earlier ones.
				e.update(deltaMS);
				e.render(canvas, mCachedSrcRect.left);
			}
		}

		if (mDrawFromBottom) {
			canvas.translate(0, -(mHeight - mSceneHeight));
		}
	}

	@Override
	public synchronized void renderForeground(Canvas canvas, int deltaMS) {
		if (null != mParticleEngine
				&& !mParticleEngineInBackground) {
			mParticleEngine.update(deltaMS);
			mParticleEngine.render(canvas, mCachedSrcRect.left);
		}
	}

	public void setApplyBoostOnTap(float boostFactor, int boostMS) {
		mBoostFactor = boostFactor;
		mBoostDuration = boostMS;
	}

	public void setDrawFromBottomEnabled(boolean value) {
		mDrawFromBottom = value;
	}

	public void setParticleEngine(SpriteAnimator engine, boolean drawInBackground) {
		mParticleEngine = engine;
		// Generation starts off and is switched on by onScreenSizeChanged once the emit area is
		// set.
		engine.setGenerateNewEnabled(false);
		mParticleEngineInBackground = drawInBackground;
	}

}
