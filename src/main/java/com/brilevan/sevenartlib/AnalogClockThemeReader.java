/*
 * Reads the clock-hand definitions from a theme's XML and cuts the hand bitmaps out of one shared
 * sheet. While parsing, each hour-hand, minute-hand and second-hand tag supplies a rectangle and a
 * pivot in unscaled pixels, stored as six ints per hand. createBitmaps then loads the "dial" image
 * and the "hands" sheet at one scale factor, crops the three hand frames and scales the pivots,
 * filling out with dial, hour, minute and second, and centers with the three pivots in that order.
 * All three hand arrays must be parsed first, since they are read without null checks.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class AnalogClockThemeReader extends BasicThemeReader {
	private static final String TAG = "AnalogClockThemeReader";
	
	/**
	 * Each holds {x1, y1, x2, y2, xCenter, yCenter}; AnalogClockTheme rotates about the pivot as a
	 * point inside the cut frame.
	 */
	private int[] mHourRectAndCenter;
	
	private int[] mMinuteRectAndCenter;
	
	private int[] mSecondRectAndCenter;
	
	private void createBitmapsInternal(Context context, ScaleRules rules, float loadingScaleOverride, Bitmap[] out, Point[] centers) {
		if (out == null || out.length < 4) {
			throw new IllegalArgumentException("expecting Bitmap[4] as bitmaps array");
		}
		if (centers == null || centers.length < 3) {
			throw new IllegalArgumentException("expecting Point[3] as centers array");
		}
		Bitmap dialBitmap = null;
		float scaleFactor;
		// With rules, loadBitmap reports the factor it chose through a one-element array, and the
		// hands sheet reuses it so sheet and dial share one scale.
		if (rules != null && loadingScaleOverride == 0.0f) {
			float[] scale = new float[1];
			dialBitmap = loadBitmap(context, rules, "dial", scale);
			scaleFactor = scale[0];
		} else if (rules == null && loadingScaleOverride != 0.0f) {
			scaleFactor = loadingScaleOverride;
			dialBitmap = loadBitmap(context, scaleFactor, "dial");
		} else {
			// Reached when both a rule set and a non-zero factor are given, and also when neither
			// is.
			throw new RuntimeException("both scaleFactor and rules can't be specified");
		}
		if (dialBitmap == null) {
			throw new RuntimeException("No dial bitmap found");
		}
		
		final Bitmap handsBitmap = loadBitmap(context, scaleFactor, "hands");
		if (handsBitmap == null) {
			throw new RuntimeException("No hands bitmap found");
		}
		out[0] = dialBitmap;
		
		int x = 0, y = 0, w = 0, h = 0;
		
		// hour bitmap
		x = (int) (mHourRectAndCenter[0] * scaleFactor + 0.5f);
		y = (int) (mHourRectAndCenter[1] * scaleFactor + 0.5f);
		w = (int) ((mHourRectAndCenter[2] - mHourRectAndCenter[0]) * scaleFactor + 0.5f);
        h = (int) ((mHourRectAndCenter[3] - mHourRectAndCenter[1]) * scaleFactor + 0.5f);
        // Clamps the cut to the sheet, since Bitmap.createBitmap throws when the region leaves the
        // source; e.g. y 250 and h 60 on a 300-pixel sheet give h 50.
        if (y + h > handsBitmap.getHeight()) {
        	Log.d(TAG, "WARNING! hands bitmap for theme " + getThemeId() + " has wrong coords for hour hand, cutting!");
        	h = handsBitmap.getHeight() - y;
        }
        // The same for the width: rounding up can take the cut one pixel past the sheet's right edge.
        if (x + w > handsBitmap.getWidth()) {
        	w = handsBitmap.getWidth() - x;
        }
        out[1] = Bitmap.createBitmap(handsBitmap, x, y, w, h);
        
        // minute bitmap
		x = (int) (mMinuteRectAndCenter[0] * scaleFactor + 0.5f);
		y = (int) (mMinuteRectAndCenter[1] * scaleFactor + 0.5f);
		w = (int) ((mMinuteRectAndCenter[2] - mMinuteRectAndCenter[0]) * scaleFactor + 0.5f);
        h = (int) ((mMinuteRectAndCenter[3] - mMinuteRectAndCenter[1]) * scaleFactor + 0.5f);
        if (y + h > handsBitmap.getHeight()) {
        	Log.d(TAG, "WARNING! hands bitmap for theme " + getThemeId() + " has wrong coords for minute hand, cutting!");
        	h = handsBitmap.getHeight() - y;
        }
        if (x + w > handsBitmap.getWidth()) {
        	w = handsBitmap.getWidth() - x;
        }
        out[2] = Bitmap.createBitmap(handsBitmap, x, y, w, h);
        
        // second bitmap
		x = (int) (mSecondRectAndCenter[0] * scaleFactor + 0.5f);
		y = (int) (mSecondRectAndCenter[1] * scaleFactor + 0.5f);
		w = (int) ((mSecondRectAndCenter[2] - mSecondRectAndCenter[0]) * scaleFactor + 0.5f);
        h = (int) ((mSecondRectAndCenter[3] - mSecondRectAndCenter[1]) * scaleFactor + 0.5f);
        if (y + h > handsBitmap.getHeight()) {
        	Log.d(TAG, "WARNING! hands bitmap for theme " + getThemeId() + " has wrong coords for second hand, cutting!");
        	h = handsBitmap.getHeight() - y;
        }
        if (x + w > handsBitmap.getWidth()) {
        	w = handsBitmap.getWidth() - x;
        }
        out[3] = Bitmap.createBitmap(handsBitmap, x, y, w, h);
        
        // Pivots use the same rounding and are not clamped.
        centers[0] = new Point((int)(mHourRectAndCenter[4] * scaleFactor + 0.5f), (int)(mHourRectAndCenter[5] * scaleFactor + 0.5f));
        centers[1] = new Point((int)(mMinuteRectAndCenter[4] * scaleFactor + 0.5f), (int)(mMinuteRectAndCenter[5] * scaleFactor + 0.5f));
        centers[2] = new Point((int)(mSecondRectAndCenter[4] * scaleFactor + 0.5f), (int)(mSecondRectAndCenter[5] * scaleFactor + 0.5f));
	}
	
	/**
	 * Null when any of the six attributes is missing or not a decimal int; parseInt also takes a
	 * sign, so "-5" is accepted.
	 */
	private int[] readClockHandAttributes(XmlPullParser parser) {
		String x1 = parser.getAttributeValue(null, "x1");
		String y1 = parser.getAttributeValue(null, "y1");
		String x2 = parser.getAttributeValue(null, "x2");
		String y2 = parser.getAttributeValue(null, "y2");
		String cx = parser.getAttributeValue(null, "xCenter");
		String cy = parser.getAttributeValue(null, "yCenter");
		if (x1 == null || y1 == null || x2 == null || y2 == null || cx == null || cy == null) {
			// some required rect attributes are missing
			Log.d(TAG, "some required rect attributes are missing");
			return null;
		}
		int[] rect = null;
		try {
			rect = new int[] { Integer.parseInt(x1), Integer.parseInt(y1), Integer.parseInt(x2),
					Integer.parseInt(y2), Integer.parseInt(cx), Integer.parseInt(cy) };
		} catch (NumberFormatException e) {
			// failed to parse int value
			Log.d(TAG, "failed to parse int value");
			return null;
		}
		return rect;
	}
	
	/**
	 * Scales by the given factor; a zero factor makes createBitmapsInternal throw, since rules are
	 * null here.
	 */
	public void createBitmaps(Context context, float loadingScaleOverride, Bitmap[] out, Point[] centers) {
		// no rules, load bitmaps with the given scale
		createBitmapsInternal(context, null, loadingScaleOverride, out, centers);
	}

	/**
	 * Uses the scale loadBitmap picks from the rules; null rules make createBitmapsInternal throw.
	 */
	public void createBitmaps(Context context, ScaleRules rules, Bitmap[] out, Point[] centers) {
		// use rules to load bitmap with suitable scale
		createBitmapsInternal(context, rules, 0.0f, out, centers);
	}
	
	/**
	 * Returns the stored array itself, so a caller's change alters later cuts.
	 */
	public int[] getHourRectAndCenter() {
		return mHourRectAndCenter;
	}

	public int[] getMinuteRectAndCenter() {
		return mMinuteRectAndCenter;
	}

	@Override
	protected ArrayList<String> getRequiredCustomTags() {
		ArrayList<String> required = new ArrayList<String>();
		required.add("hour-hand");
		required.add("minute-hand");
		required.add("second-hand");
		return required;
	}

	public int[] getSecondRectAndCenter() {
		return mSecondRectAndCenter;
	}

	@Override
	protected String readCustomTag(XmlPullParser parser) {
		String tag = parser.getName();
		boolean missing = false;
		int[] hand = null;
		if (tag.equals("hour-hand") || tag.equals("minute-hand") || tag.equals("second-hand")) {
			hand = readClockHandAttributes(parser);
			missing = hand == null;
		}
		if (missing) {
			return tag + " hand rectangle not defined";
		}
		if (hand != null) {
			if (tag.equals("hour-hand")) {
				mHourRectAndCenter = hand;
			} else if (tag.equals("minute-hand")) {
				mMinuteRectAndCenter = hand;
			} else if (tag.equals("second-hand")) {
				mSecondRectAndCenter = hand;
			}
		}
		return null;
	}
	
}
