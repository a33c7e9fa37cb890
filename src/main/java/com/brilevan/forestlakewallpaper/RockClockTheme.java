/*
 * Adds two rotating stone bitmaps to an analog clock dial from the shared theme library. Resource
 * loading extends the base loading with the "roll_out" and "roll_in" bitmaps and the dial radius,
 * and releasing recycles both bitmaps. Each dial render advances a shared angle by the elapsed
 * time and draws both bitmaps turning in opposite directions around the dial centre. The base
 * class then draws its dial on top.
 */
package com.brilevan.forestlakewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.brilevan.sevenartlib.AnalogClockTheme;
import com.brilevan.sevenartlib.ScaleRules;
import com.brilevan.sevenartlib.ThemeReader;

public class RockClockTheme extends AnalogClockTheme  {
	private static final String TAG = "RockClockTheme";

	/**
	 * Rotation rate in degrees per second; 500 ms between frames adds 4 degrees.
	 */
	private static final int ROTATE_SPEED_DEG_SEC = 8;

	private Bitmap mRollOutwardBitmap;
	private Bitmap mRollInwardBitmap;

	private float 	mRollRotateAngle;
	private int 	mClockRadius;

	public RockClockTheme() {
		super();
	}

	public RockClockTheme(int debugOverwriteDefaultPlacementKind) {
		super(debugOverwriteDefaultPlacementKind);
	}

	public Bitmap getRollInwardBitmap() {
		return mRollInwardBitmap;
	}

	public Bitmap getRollOutwardBitmap() {
		return mRollOutwardBitmap;
	}

	@Override
	protected Rect performResourceLoading(Context context, ScaleRules scaleRules){
		Rect dialInnerBox = super.performResourceLoading(context, scaleRules);

		// A null from the base loading signals failure and is passed on without loading anything
		// more.
		if (dialInnerBox == null) {
			return dialInnerBox;
		}

		ThemeReader reader = getReader();
		mRollOutwardBitmap = reader.loadBitmap(context, scaleRules, "roll_out");
		mRollInwardBitmap = reader.loadBitmap(context, scaleRules, "roll_in");
		// Only the outward bitmap is required; a missing inward bitmap is skipped when drawing.
		if (mRollOutwardBitmap == null) {
			Log.d(TAG, "Failed to load additional bitmaps");
			return null;
		}

		// Half the dial size; it is added to the render position to find the rotation pivot.
		mClockRadius = (getDialSize() / 2);

		return dialInnerBox;
	}

	@Override
	protected void performResourceReleasing() {
		super.performResourceReleasing();

		if (mRollOutwardBitmap != null) {
			mRollOutwardBitmap.recycle();
			mRollOutwardBitmap = null;
		}
		if (mRollInwardBitmap != null) {
			mRollInwardBitmap.recycle();
			mRollInwardBitmap = null;
		}
	}

	@Override
	protected void renderClockDial(Canvas c, int timeElapsedSinceLastRenderMillis){
		/*
		 * Rotate the roll bitmaps around the center of the dial,
		 * which is the render position plus the clock radius.
		 */
		mRollRotateAngle += ((float) timeElapsedSinceLastRenderMillis * ROTATE_SPEED_DEG_SEC) / 1000f;

		if (mRollRotateAngle > 360) {
			//keep the angle within a single turn
			mRollRotateAngle = mRollRotateAngle % 360;
		}

		int x = getClockRenderPositionX();
		int y = getClockRenderPositionY();

		//roll out stone
		c.save();
		// A negative angle turns against the canvas's clockwise direction.
		c.rotate(-mRollRotateAngle, x + mClockRadius, y + mClockRadius);
		c.drawBitmap(mRollOutwardBitmap, x, y, AnalogClockTheme.SMOOTH_PAINT);

		//roll in stone
		if (mRollInwardBitmap != null) {
			// This is applied after the first rotation, so the net angle is +angle: the same speed
			// in the opposite direction.
			c.rotate(mRollRotateAngle * 2, x + mClockRadius, y + mClockRadius);
			c.drawBitmap(mRollInwardBitmap, x, y, AnalogClockTheme.SMOOTH_PAINT);
		}
		// Restoring before the base class draws keeps the dial itself unrotated.
		c.restore();

		super.renderClockDial(c, timeElapsedSinceLastRenderMillis);

	}

}
