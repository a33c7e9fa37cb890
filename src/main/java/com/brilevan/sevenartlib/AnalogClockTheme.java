/*
 * Draws an analog clock from a whole dial bitmap and one frame each for the hour, minute and
 * second hands. Loading gets the bitmaps and the hands' pivot points from AnalogClockThemeReader,
 * sizes the clock from the dial width and centers it on the screen; releasing recycles them. Each
 * background render draws the dial, recomputes the hand angles from the current time, then rotates
 * each hand frame about its pivot and moves that pivot to the screen center. The angles, the Time
 * object and the smooth-seconds flag are static, so all instances share them.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.format.Time;

public class AnalogClockTheme extends AbstractTheme {
	private static final String TAG = "AnalogClockTheme";
    
    /**
     * Bitmap filtering smooths the hand frames when the matrix rotates them; the dial is drawn
     * with no paint because it is never transformed.
     */
    protected static final Paint SMOOTH_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
    
    private static boolean mSmoothSeconds;
    
    /**
     * Degrees of clockwise rotation: index 0 hour, 1 minute, 2 second, rewritten on every
     * background render.
     */
    private static float[] sHandAngles = new float[3];
	
	/**
     * clock dial parts
     *  - dial: the whole dial image
     *  - hour: a cut frame containing the hour hand
     *  - minute: a cut frame containing the minute hand
     *  - second: a cut frame containing the second hand
     * 
     * order: DHMS(dial,hour,minute,second)
     */
    protected Bitmap mDialBitmap;
    
    protected Bitmap mHourBitmap;
    
    protected Bitmap mMinuteBitmap;
    
    protected Bitmap mSecondBitmap;
    
    private int mCenterX;
    
    private int mCenterY;
    
    /** Radius (in pixels) of the rendered clock. */
    private int mClockRadius;
    
    /**
     * Half the dial bitmap width, used to place the dial's top-left corner; loading also derives
     * mClockRadius from it.
     */
    private int mDialRadius;
    
    private Point mHourCenter;
    
    private Point mMinuteCenter;
    
    private Point mSecondCenter;
    
    private final Matrix mMatrix = new Matrix();
    
    /**
     * Zero means no override, and loading uses ScaleRules; any other value is passed to the reader
     * as a fixed scale.
     */
    private float mRulesOverrideScaleFactor;
    
    private static Time mTime = new Time();
    
    
    public AnalogClockTheme() {}
    
    public AnalogClockTheme(int themeId) {
    	super(themeId);
    }
    
    public static boolean isSmoothSecondsEnabled() {
		return mSmoothSeconds;
	}

	public static void setSmoothSecondsEnabled(boolean smoothSeconds) {
		mSmoothSeconds = smoothSeconds;
	}

	private void updateClockRenderPosition() {
        mCenterX = getScreenWidth() / 2;
        mCenterY = getScreenHeight() / 2;
    }
    
    /**
     * Hour and minute carry their fractions, so e.g. 15:30:15 gives minute 30.25 and hour 3 +
     * 30.25/60, hence angles of 105.125, 181.5 and 90 degrees.
     */
    private static void updateHandAngles() {
        final long now = System.currentTimeMillis();
        mTime.setToNow();
        final float minute = mTime.minute + mTime.second / 60.0f;
        final float hour = (mTime.hour < 12 ? mTime.hour : mTime.hour - 12) + minute / 60.0f;
        sHandAngles[0] = 360.0f * hour / 12.0f;
        sHandAngles[1] = 360.0f * minute / 60.0f;
        sHandAngles[2] = 360.0f * mTime.second / 60.0f;
        // Time only holds whole seconds, so the fraction of the current second comes from the
        // millisecond clock, 0 to 999.
        final int milliSeconds = (int)(now % 1000);
        if (isSmoothSecondsEnabled()) {// Smooth rotation of the second hand
        	// Adds up to just under one second's 6 degrees, e.g. 500 ms adds 3 degrees, so the
        	// hand moves between ticks.
        	sHandAngles[2] += 6 * milliSeconds / 1000.0f;
        } else {// small step-back of the second hand early in the second
        	// Between 51 and 100 ms the hand sits 0.6 degrees short, between 151 and 199 ms 0.3
        	// degrees short, and at the whole-second angle otherwise, including 101 to 150 ms.
        	if (milliSeconds > 50 && milliSeconds <= 100) {
        		sHandAngles[2] -= 0.6f;
        	} else if (milliSeconds > 150 && milliSeconds < 200) {
        		sHandAngles[2] -= 0.3f;
        	}
        }
    }
    
    @Override
	public ThemePreview createPreview() {
		return new SimpleLivePreview(this);
	}
    
    @Override
	protected ThemeReader createThemeReader() {
		return new AnalogClockThemeReader();
	}
    
    public Bitmap[] getClockBitmaps() {
        return new Bitmap[] { mDialBitmap, mHourBitmap, mMinuteBitmap, mSecondBitmap };
    }
    
    public int getClockRenderCenterX() {
        return mCenterX;
    }
    
    public int getClockRenderCenterY() {
        return mCenterY;
    }
    
    public int getClockRenderPositionX() {
        return mCenterX - mClockRadius;
    }
    
    public int getClockRenderPositionY() {
        return mCenterY - mClockRadius;
    }

    public synchronized int getClockSize() {
        return 2 * mClockRadius;
    }
    
    public synchronized int getDialSize() {
		return mDialBitmap != null ? mDialBitmap.getWidth() : 0;
	}

	@Override
	public void onScreenSizeChanged(int width, int height) {
		super.onScreenSizeChanged(width, height);
		updateClockRenderPosition();
	}
	
	@Override
	protected Rect performResourceLoading(Context context, ScaleRules rules) {
		final AnalogClockThemeReader reader = (AnalogClockThemeReader)getReader();
		Bitmap[] bitmaps = new Bitmap[4];
		Point[] centers = new Point[3];
		// The reader accepts exactly one of rules or a non-zero factor and throws otherwise, so
		// only one of them is passed.
		if (mRulesOverrideScaleFactor == 0.0f) {
			reader.createBitmaps(context, rules, bitmaps, centers);
		} else {
			reader.createBitmaps(context, mRulesOverrideScaleFactor, bitmaps, centers);
		}
		mDialBitmap = bitmaps[0];
		mHourBitmap = bitmaps[1];
		mMinuteBitmap = bitmaps[2];
		mSecondBitmap = bitmaps[3];
		// A 401-pixel dial gives radius 200 and clock size 400; setClockSize also recenters the
		// clock.
		mDialRadius = getDialSize() / 2;
		setClockSize(2 * mDialRadius);
		mHourCenter = centers[0];
		mMinuteCenter = centers[1];
		mSecondCenter = centers[2];
		return new Rect(0, 0, mDialBitmap.getWidth(), mDialBitmap.getHeight());
	}
	
	@Override
	protected void performResourceReleasing() {
		// Null entries are skipped when nothing was loaded; recycling frees pixel memory, and
		// nulling the fields makes getDialSize report 0.
		for (Bitmap bitmap : getClockBitmaps()) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		mDialBitmap = null;
		mHourBitmap = null;
		mMinuteBitmap = null;
		mSecondBitmap = null;
	}
    
    @Override
    public synchronized void renderBackground(Canvas canvas, int rotateDegrees) {        
        // First, render the actual clock dial.
    	renderClockDial(canvas, rotateDegrees);
    	
        // Second, update the angles of the clock hands and render them over the clock dial.
        updateHandAngles();
        
        // Hour hand.
        mMatrix.reset();
        // Rotation about the pivot in frame coordinates comes first, then the translation moves
        // that pivot to the screen center; e.g. pivot (10, 90) with center (540, 960) shifts by
        // (530, 870).
        mMatrix.postRotate(sHandAngles[0], mHourCenter.x, mHourCenter.y);
        mMatrix.postTranslate(mCenterX - mHourCenter.x, mCenterY - mHourCenter.y);
        canvas.drawBitmap(mHourBitmap, mMatrix, SMOOTH_PAINT);

        // Minute hand.
        mMatrix.reset();
        mMatrix.postRotate(sHandAngles[1], mMinuteCenter.x, mMinuteCenter.y);
        mMatrix.postTranslate(mCenterX - mMinuteCenter.x, mCenterY - mMinuteCenter.y);
        canvas.drawBitmap(mMinuteBitmap, mMatrix, SMOOTH_PAINT);
        
        // Second hand.
        mMatrix.reset();
        mMatrix.postRotate(sHandAngles[2], mSecondCenter.x, mSecondCenter.y);
        mMatrix.postTranslate(mCenterX - mSecondCenter.x, mCenterY - mSecondCenter.y);
        canvas.drawBitmap(mSecondBitmap, mMatrix, SMOOTH_PAINT);
    }
    
    /**
     * The dial's top-left is offset by its radius so its center falls on the screen center;
     * rotateDegrees is ignored.
     */
    protected void renderClockDial(Canvas canvas, @SuppressWarnings("unused") int rotateDegrees) {
    	// draw the whole dial image at the center point
        canvas.drawBitmap(mDialBitmap, mCenterX - mDialRadius, mCenterY - mDialRadius, null);
    }
    
    @Override
    public synchronized void renderForeground(Canvas canvas, @SuppressWarnings("unused") int rotateDegrees) {
    	// Handled in renderBackground
    }
    
    protected void setBitmapsLoadingScaleFactor(float loadingScaleOverride) {
    	mRulesOverrideScaleFactor = loadingScaleOverride;
    }
    
    protected synchronized void setClockSize(int size) {
		mClockRadius = size / 2;
		updateClockRenderPosition();
	}
    
}
