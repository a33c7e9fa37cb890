/*
 * Checks AnalogClockTheme and its reader under Robolectric: the angles at which the hands are
 * drawn for a set clock time, with stepping and with smooth seconds; that a failed read of the
 * basic properties is retried rather than remembered; the width of a hand cut at the right edge of
 * its bitmap sheet; and AbstractTime's hashCode. AngleCanvas replaces real drawing: it records
 * only the rotation of each bitmap drawn through a matrix.
 */
package com.brilevan.sevenartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import com.brilevan.forestlakewallpaper.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AnalogClockThemeTest {

	/** Keeps the rotation of each hand drawn. */
	private static class AngleCanvas extends Canvas {
		/**
		 * In drawing order; the test reads index 0 as the hour hand, 1 as the minute hand and 2 as
		 * the second hand.
		 */
		final List<Float> angles = new ArrayList<Float>();

		AngleCanvas() {
			super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
			float[] v = new float[9];
			matrix.getValues(v);
			// For a rotation θ, the matrix has MSCALE_X = cos θ and MSKEW_Y = sin θ, so atan2
			// gives θ in (-180, 180]; adding 360 and taking % 360 moves it into [0, 360). For
			// example, a -90° rotation (cos 0, sin -1) is recorded as 270.
			angles.add((float) ((Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])) + 360) % 360));
		}
	}

	@After
	public void smoothSecondsOff() {
		// The smooth-seconds flag is static, so it is reset here to keep it from leaking into
		// other tests.
		AnalogClockTheme.setSmoothSecondsEnabled(false);
	}

	@Test
	public void handsPointAtTheTime() {
		Context context = RuntimeEnvironment.getApplication();
		ScaleRules rules = new ScaleRules();
		rules.add(context.getResources(), R.xml.scaling_rules);
		AnalogClockTheme theme = new AnalogClockTheme(R.xml.dragon_clock_1);
		assertTrue(theme.loadResources(context, rules));
		theme.onScreenSizeChanged(320, 470);

		// the clock reads 15:30:45
		ShadowSystemClock.advanceBy(Duration.ofHours(15).plusMinutes(30).plusSeconds(45));
		AngleCanvas canvas = new AngleCanvas();
		theme.renderBackground(canvas, 16);
		assertEquals(3, canvas.angles.size());
		// The hour hand turns 30° per hour on a 12-hour dial: 15:30:45 is 3 h and 30.75 min, so
		// 3.5125 × 30 = 105.375. The minute hand turns 6° per minute: 30.75 × 6 = 184.5. The
		// second hand turns 6° per second: 45 × 6 = 270.
		assertEquals(105.375f, canvas.angles.get(0), 0.01f);
		assertEquals(184.5f, canvas.angles.get(1), 0.01f);
		float second = canvas.angles.get(2);
		assertTrue("stepping second hand at " + second, second >= 269.4f && second <= 270f);

		AnalogClockTheme.setSmoothSecondsEnabled(true);
		canvas = new AngleCanvas();
		theme.renderBackground(canvas, 16);
		second = canvas.angles.get(2);
		// Smooth seconds may add the elapsed part of the current second, so the hand can be up to
		// one more second, 6°, past 270.
		assertTrue("smooth second hand at " + second, second >= 270f && second < 276f);
	}

	@Test
	public void aThemeThatFailsToReadIsReadAgain() {
		Context context = RuntimeEnvironment.getApplication();
		AnalogClockTheme theme = new AnalogClockTheme(R.xml.dragon_clock_1);
		assertTrue(theme.readBasicProperties(context));
		// The scaling-rules XML is not a theme, so reading must fail, and fail again on the second
		// call rather than repeat the earlier success.
		theme.setResourceId(R.xml.scaling_rules);
		assertFalse(theme.readBasicProperties(context));
		assertFalse(theme.readBasicProperties(context));
	}

	@Test
	public void handsAtTheSheetsRightEdgeCutAtAnyScale() {
		Context context = RuntimeEnvironment.getApplication();
		AnalogClockThemeReader reader = new AnalogClockThemeReader();
		reader.read(context, R.xml.dragon_clock_1);
		Bitmap[] bitmaps = new Bitmap[4];
		// 12 px of the second hand round up to 13 from x 26, on a sheet 38 px wide
		reader.createBitmaps(context, 1.0667f, bitmaps, new Point[3]);
		// Rounded up, the cut would reach x 39, one past the 38 px sheet, so its width must stay
		// at 12.
		assertEquals(12, bitmaps[3].getWidth());
	}

	@Test
	public void equalTimesHashAlike() {
		// Two equal times must give equal hash codes.
		assertEquals(new AbstractTime(15, 30, 45).hashCode(), new AbstractTime(15, 30, 45).hashCode());
	}
}
