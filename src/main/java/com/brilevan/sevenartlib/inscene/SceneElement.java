package com.brilevan.sevenartlib.inscene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

public class SceneElement {

	private static final String TAG = "SceneElement";

	/**
	 * Animation is a range of parameter values (floats) the animated property 
	 * (alpha, angle, rect etc.). The values will be interpolated between range
	 * begin/end values according to the current state of the animation.
	 * The animation properties (such as repeat period duration, rewind etc.)
	 * are common for all parameters in the values set (that is for all 
	 * elements in {@literal float[]} values array!) 
	 */

	public static interface Animation {

		/**
		 * Get current values.
		 * 
		 * @return values, can be null if no {@link #setValuesRange(float[], float[])} was
		 * called.
		 */
		public float[] getValues();

		/**
		 * Get start values.
		 * 
		 * @return start values
		 */
		public float[] getStartValues();

		/**
		 * Get end values.
		 * 
		 * @return end values
		 */
		public float[] getEndValues();

		/**
		 * Set the values range to animate.
		 * 
		 * @param startValues animation start values
		 * @param endValues animation end values
		 */
		public void setValuesRange(float[] startValues, float[] endValues);

		/**
		 * Set animation duration
		 * 
		 * @param durationMillis effect duration in milliseconds
		 */

		public void setDuration(int durationMillis);

		/**
		 * Get the animation duration.
		 * 
		 * @return the animation duration in milliseconds.
		 */

		public int getDuration();

		/**
		 * Set animation start offset time.
		 * 
		 * @param startOffsetMillis animation start delay in milliseconds
		 */

		public void setStartOffset(int startOffsetMillis);

		/**
		 * Get the animation start time offset.
		 * 
		 * @return the animation start offset in milliseconds.
		 */

		public int getStartOffset();

		/**
		 * Set animation repeat period duration.
		 * 
		 * @param repeatPeriodDurationMillis repeat period duration in milliseconds
		 */

		public void setRepeatPeriodDuration(int repeatPeriodDurationMillis);

		/**
		 * Get the animation repeat period duration.
		 * 
		 * @return the animation repeat period duration in milliseconds.
		 */

		public int getRepeatPeriodDuration();

		/**
		 * Set animation rewind start time.
		 * 
		 * @param rewindStartTimeMillis animator rewinds to initial animation
		 * values (initial values becomes final/end values) after specified 
		 * amount of time (if repeat period is also set -- after repeat period
		 * expires and repeats). Rewind duration is equal to animation 
		 * duration.
		 */

		public void setRewindStartTime(int rewindStartTimeMillis);

		/**
		 * Get the animation rewind start time.
		 * 
		 * @return the animation rewind start time in milliseconds.
		 */

		public int getRewindStartTime();

		/**
		 * Returns true if the animation is currently rewinding
		 * @return whether the animation is rewinding
		 */
		public boolean isRewinding();

		/**
		 * Set all animation duration properties (duration, repeat period and
		 * rewind time (see description of each property in relative methods 
		 * {@link #setDuration(int)}, 
		 * {@link #setRepeatPeriodDuration(int)}, 
		 * {@link #setRewindStartTime(int)}). If certain property should be ignored
		 * (not used in final animation) - set it to 0 
		 * 
		 * @param startOffsetMillis
		 * @param durationMillis
		 * @param repeatPeriodMillis
		 * @param rewindStartTimeMillis
		 */

		public void setProperties(int startOffsetMillis, int durationMillis,
				int repeatPeriodMillis, int rewindStartTimeMillis);

		/**
		 * Update animation state with passed timespan.
		 * 
		 * @param timespanMilis
		 */

		public void update(int timespanMilis);

		/**
		 * Reset animation, resets all internal states. 
		 */
		public void reset();
	}

	/**
	 * Keeps start, end and current values plus timing. Subclasses supply updateValues; update
	 * handles offset, repeat and rewind before calling it.
	 */
	public abstract static class SceneAnimation implements Animation {

		protected float[] mValues;

		protected float[] mStartValues;

		protected float[] mEndValues;

		private boolean mValuesSwappedForRewind;

		/** current animation duration */
		protected int mDuration;

		/** if true - animation is finished, call reset() to start again */

		boolean mFinished = false;

		/** animation repeats period duration, 0 -- no repeating */
		private int mRepeatPeriodDuration;

		/** current animation iteration number in period */
		private int mRepeatPeriodCount;

		/**
		 * time within the period at which the animation starts rewinding,
		 * 0 -- no rewind.
		 */

		private int mRewindStartTime;

		/**
		 * Animation start offset. This is amount of time (in millisec.) before
		 * the animation starts (time between when {@link SceneElement} just added
		 * to scene and when animation starts).
		 */

		private int mStartOffset;

		/**
		 * Amount of time passed since most recent animation start.
		 * The time is in milliseconds.
		 * It is set back to zero by {@link #reset()}.
		 * This variable is updated by {@link #update(int)} method !
		 */

		private long mTimeSinceStart;

		/**
		 * will be true if /once/ animation's start offset time is reached
		 */

		private boolean mStartOffsetReached;

		/**
		 * Apply update for current animation.
		 * 
		 *     @param timespanMilis
		 *     @return whether the animation reached its end values
		 */

		protected abstract boolean updateValues(int timespanMilis);

		/**
		 * @see Animation#getDuration()
		 */

		@Override
		public int getDuration() {
			return mDuration;
		}

		/**
		 * @see Animation#getEndValues()
		 */

		@Override
		public float[] getEndValues() {
			return mEndValues;
		}

		/**
		 * @see Animation#getRepeatPeriodDuration()
		 */

		@Override
		public int getRepeatPeriodDuration() {
			return mRepeatPeriodDuration;
		}

		/**
		 * @see Animation#getRewindStartTime()
		 */

		@Override
		public int getRewindStartTime() {
			return mRewindStartTime;
		}

		/**
		 * @see Animation#getStartOffset()
		 */

		@Override
		public int getStartOffset() {
			return mStartOffset;
		}

		/**
		 * @see Animation#getStartValues()
		 */

		@Override
		public float[] getStartValues() {
			return mStartValues;
		}

		/**
		 * Returns amount of time passed since most recent animation start. The
		 * time is in milliseconds. It is set back to zero by
		 * {@link #reset()}. This variable is updated by
		 * {@link #update(int)} method !
		 * 
		 * @return amount of time passed since most recent animation start.
		 */

		public long getTimeSinceStart() {
			return mTimeSinceStart;
		}

		/**
		 * @see Animation#getValues()
		 */

		@Override
		public float[] getValues() {
			return mValues;
		}

		/**
		 * @see Animation#isRewinding()
		 */
		@Override
		public boolean isRewinding() {
			return mValuesSwappedForRewind;
		}

		/**
		 * Check animations duration values, throw IllegalArgumentException if
		 * some check fails. If "setDuration()" throws exception - then no 
		 * duration value was updated, if "setPropertis()" throws exception -
		 * then no property was updated.
		 * 
		 *     @param durationMillis
		 *     @param repeatPeriodMillis
		 *     @param rewindTimeMillis
		 */

		protected void checkDurationValues(int durationMillis,
				int repeatPeriodMillis, int rewindTimeMillis) {
			// A zero duration skips every check, so period and rewind are accepted unchecked while
			// duration is 0.
			if (durationMillis == 0) {
				return;
			}
			if (repeatPeriodMillis != 0 && repeatPeriodMillis < durationMillis) {
				throw new IllegalArgumentException(
						"repeat period duration can't be less than "
								+ "animation duration");
			}
			if (rewindTimeMillis != 0 && rewindTimeMillis < durationMillis) {
				throw new IllegalArgumentException("rewind time can't be less"
						+ " than " + durationMillis);
			}
			// Forward run and rewind must both fit in one period. E.g. duration 300 needs a period
			// of at least 600.
			if (rewindTimeMillis != 0 && repeatPeriodMillis != 0
					&& durationMillis * 2 > repeatPeriodMillis) {
				throw new IllegalArgumentException(
						"repeat period is too short to allow rewind, "
								+ "need at least " + durationMillis * 2);
			}
			// With duration 300 and period 1000, the rewind time must lie between 300 and 700.
			if (rewindTimeMillis != 0 && repeatPeriodMillis != 0
					&& rewindTimeMillis + durationMillis > repeatPeriodMillis) {
				throw new IllegalArgumentException("rewind time can't be bigger"
						+ " than " + (repeatPeriodMillis - durationMillis));
			}
		}

		/**
		 * Check range values (at least if {@link #mValues} array were created)
		 * 
		 * @throws IllegalArgumentException when range values are wrong
		 */

		protected void checkRangeValues(float[] startValues, float[] endValues)
				throws IllegalArgumentException {
			if (startValues == null || endValues == null) {
				throw new IllegalArgumentException("start/end values can't be"
						+ " null");
			}
			if (startValues.length != endValues.length) {
				throw new IllegalArgumentException("range value arrays must be"
						+ " of same size!");
			}
		}

		/**
		 * Resets animations state.
		 */

		@Override
		public void reset() {
			mTimeSinceStart = 0;
			mRepeatPeriodCount = 0;
			mStartOffsetReached = false;
			mFinished = false;
			// Swapping back restores the original direction. Either branch copies the start values
			// into mValues again.
			if (mValuesSwappedForRewind) {
				// swap start and end values
				setValuesRange(mEndValues, mStartValues);
				mValuesSwappedForRewind = false;
			} else if (mStartValues != null && mEndValues != null) {
				setValuesRange(mStartValues, mEndValues); // to copy values to
															// "mValues" array
			}
		}

		/**
		 * @see Animation#setDuration(int)
		 */

		@Override
		public void setDuration(int durationMillis) {
			checkDurationValues(durationMillis, mRepeatPeriodDuration,
					mRewindStartTime);
			mDuration = durationMillis;
		}

		/**
		 * @see Animation#setProperties(int, int, int, int)
		 */

		@Override
		public void setProperties(int startOffsetMillis, int durationMillis,
				int repeatPeriodMillis, int rewindStartTimeMillis) {
			// All checks run before any assignment, so a rejected call leaves every property
			// unchanged.
			checkDurationValues(durationMillis, repeatPeriodMillis,
					rewindStartTimeMillis); // (will throw exception)
			mDuration = durationMillis;
			mRepeatPeriodDuration = repeatPeriodMillis;
			mRewindStartTime = rewindStartTimeMillis;
			mStartOffset = startOffsetMillis;
		}

		/**
		 * @see Animation#setRepeatPeriodDuration(int)
		 */

		@Override
		public void setRepeatPeriodDuration(int repeatPeriodMillis) {
			checkDurationValues(mDuration, repeatPeriodMillis, mRewindStartTime);
			mRepeatPeriodDuration = repeatPeriodMillis;
		}

		/**
		 * @see Animation#setRewindStartTime(int)
		 */

		@Override
		public void setRewindStartTime(int rewindTimeMillis) {
			checkDurationValues(mDuration, mRepeatPeriodDuration,
					rewindTimeMillis);
			mRewindStartTime = rewindTimeMillis;
		}

		/**
		 * @see Animation#setStartOffset(int)
		 */

		@Override
		public void setStartOffset(int startOffsetMillis) {
			mStartOffset = startOffsetMillis;
		}

		/**
		 * @see Animation#setValuesRange(float[], float[])
		 */

		@Override
		public void setValuesRange(float[] startValues, float[] endValues) {
			checkRangeValues(startValues, endValues);
			mStartValues = new float[startValues.length];
			mEndValues = new float[endValues.length];
			mValues = new float[startValues.length];
			System.arraycopy(startValues, 0, mStartValues, 0,
					startValues.length);
			System.arraycopy(endValues, 0, mEndValues, 0, endValues.length);
			// copy start values to main animation values
			System.arraycopy(startValues, 0, mValues, 0, startValues.length);
		}

		/**
		 * @see Animation#update(int)
		 */

		@Override
		public final void update(int timeSpan) {
			// handle start offset delay
			mTimeSinceStart += timeSpan;
			// Time left over beyond the start offset is carried into the first real step. E.g.
			// offset 100 and two updates of 60 ms: the second makes mTimeSinceStart 120, so the
			// animation advances 20 ms and the clock restarts at 20.
			if (!mStartOffsetReached) {
				if (mTimeSinceStart >= mStartOffset) {
					mStartOffsetReached = true;
					// for more precise end calculation initial part longer than
					// start offset will be taken into account:
					timeSpan = (int) (mTimeSinceStart - mStartOffset);
					mTimeSinceStart = timeSpan;
				} else {
					return;
				}
			}
			// handle period start
			if (mRepeatPeriodDuration != 0 && mStartValues != null
					&& mTimeSinceStart / mRepeatPeriodDuration > mRepeatPeriodCount) {
				// new repeat period reached

				if (mValuesSwappedForRewind) {
					// swap start and end values
					setValuesRange(mEndValues, mStartValues);
					mValuesSwappedForRewind = false;
				}
				// Recording the period index keeps this branch to the first update of each new
				// period. E.g. period 1000 and time going from 980 to 1030 sets the count to 1.
				mRepeatPeriodCount = (int) (mTimeSinceStart / mRepeatPeriodDuration);
				// reset animation state & calculate new timespan only within
				// animation repeat period
				System.arraycopy(mStartValues, 0, mValues, 0,
						mStartValues.length);

				// Only the part of this step inside the new period is applied after values return
				// to start, e.g. 1030 % 1000 = 30 ms.
				timeSpan = (int) (mTimeSinceStart % mRepeatPeriodDuration);
			}
			// handle rewind
			long tmTimeSpan;
			if (mRepeatPeriodDuration != 0) {
				tmTimeSpan = mTimeSinceStart % mRepeatPeriodDuration;
			} else {
				tmTimeSpan = mTimeSinceStart; // direct time
			}
			// Rewind starts only inside the window [rewind time, rewind time + duration) of the
			// current period, or of total time without a period, and only once until the values
			// are swapped back. The swap goes through setValuesRange, so mValues jumps to the old
			// end values. In LinearAnimation it also recomputes direction and speed and cancels
			// any speed boost.
			if (mRewindStartTime != 0 && mStartValues != null
					&& !mValuesSwappedForRewind
					&& tmTimeSpan >= mRewindStartTime
					&& tmTimeSpan < mRewindStartTime + mDuration) {
				// need to reach rewind time at least for 1 update before
				// performing the rewind itself
				mValuesSwappedForRewind = true;
				// update interval fraction relative to rewind offset
				if (mRepeatPeriodDuration != 0) {
					// Time already spent past the rewind point, e.g. period 1000, rewind 500, time
					// 1520 gives 20 ms of reverse movement in this update.
					timeSpan = (int) (mTimeSinceStart % mRepeatPeriodDuration)
							- mRewindStartTime;
				} else {
					timeSpan = (int) mTimeSinceStart - mRewindStartTime;
				}
				// swap start and end values
				setValuesRange(mEndValues, mStartValues);
			}

			mFinished = updateValues(timeSpan);

		}
	}

	/**
	 * Moves value 0 (x) and, with two effective values, value 1 (y) at constant speed so each
	 * reaches its end after the duration.
	 */
	public static class LinearAnimation extends SceneAnimation {

		private int mBoostTimeLeft;
		private float mBoostFactor;

		private int mSlowDownDuration;

		private float mXSpeedPixSec;

		private float mYSpeedPixSec;

		private int mXDirection;

		private int mYDirection;

		/** whether there are more than 1 starts/end value elements, false by default */
		private boolean mEffectiveValuesMoreThanOne;

		/** sine wave amplitude */
		private int mSineAmplitude;

		/** total sine phase over the whole x distance (2 * PI * cycles) */
		private float mSineDistance;

		/**
		 * Apply "speed boost" to animation: for some period of time final
		 * animation speed will be different from that was set initially
		 * (before applying speed boost). This boost will be superimposed on
		 * the default animation stats.
		 * "Speed" of the boost is determined by "speed boost factor".
		 * 
		 * @param boostFactor speed boost factor, must be >= 1
		 * @param boostTimeMillis time for which/during which speed boost will
		 * 		  be applied = duration of the whole boost (time of constant
		 * 		  elevated speed + time of gradual slowdown).
		 * @param slowdownTimeMillis time of slow boost slowdown (from boosted
		 * 		speed to the initial speed). The slowdown starts when remaining
		 * 		boost time equals to remaining slowdown time, when it is set to
		 * 		0 - slowdown does not happen.
		 */

		public void applySpeedBoost(float boostFactor, int boostTimeMillis,
				int slowdownTimeMillis) {

			mBoostFactor = boostFactor;
			mBoostTimeLeft = boostTimeMillis;
			mSlowDownDuration = slowdownTimeMillis;
		}

		@Override
		protected boolean updateValues(int timeSpan) {

			float fBoostFactor = 1.0f;
			float speedOffsetMillisX = 0.0f;
			float speedOffsetMillisY = 0.0f;

			// The boost adds only the extra distance; base speed is applied separately below. E.g.
			// 200 px/s, factor 3, 50 ms step: 10 px base plus 20 px boost.
			if (mBoostTimeLeft != 0) {
				fBoostFactor = mBoostFactor;
				// handle slowdown
				if (mSlowDownDuration != 0) {
					// Slowdown begins once the boost time left after this step falls below the
					// slowdown duration. E.g. slowdown 500, boost left 400, step 100 gives 200 ms
					// into slowdown.
					float timeSinceSlowdownStart = mSlowDownDuration
							- (mBoostTimeLeft - timeSpan);
					if (timeSinceSlowdownStart > 0) {
						// start or continue slowdown process
						float slowDownMult = timeSinceSlowdownStart
								/ mSlowDownDuration; // from 0.0 to 1.0 fraction
						// Factor falls linearly toward 1. Continuing the example with factor 3: 3
						// - 2 * 0.4 = 2.2.
						fBoostFactor = fBoostFactor
								- (fBoostFactor - 1.0f) * slowDownMult;
						if (fBoostFactor < 1.0f) {
							fBoostFactor = 1.0f;
						}
					}
				}
				// one-time boost to "speed up" animation for certain delta-time
				speedOffsetMillisX = (fBoostFactor - 1.0f) * mXSpeedPixSec
						* timeSpan / 1000.0f;
				speedOffsetMillisY = (fBoostFactor - 1.0f) * mYSpeedPixSec
						* timeSpan / 1000.0f;
				mBoostTimeLeft -= timeSpan;

				if (mBoostTimeLeft <= 0) {
					// the boost time reached its end: fix last overhead
					if (mBoostTimeLeft < 0) {
						// mBoostTimeLeft is negative here, so this removes the boost for the part
						// of the step past the boost end. E.g. 30 ms left and a 50 ms step take
						// back 20 ms worth.
						speedOffsetMillisX += (fBoostFactor - 1.0f)
								* mXSpeedPixSec * mBoostTimeLeft / 1000.0f;
						speedOffsetMillisY += (fBoostFactor - 1.0f)
								* mYSpeedPixSec * mBoostTimeLeft / 1000.0f;
					}
					// Once the boost has run out, later steps move at base speed only.
					mBoostFactor = 1.0f;
					mBoostTimeLeft = 0;
				}
			}

			boolean valueReached = false;
			// unclamped x position, used for the sine wave
			float posX;

			if (mStartValues[0] != mEndValues[0]) {
				// move along x with the base speed plus boost offset
				posX = mValues[0]
						+ mXDirection
						* (mXSpeedPixSec * timeSpan / 1000.0f
								+ speedOffsetMillisX);
				
				// The end counts as reached only after x passes it. The value is then clamped so
				// it stays exactly on the end.
				valueReached = mXDirection == 1 ? posX > mEndValues[0]
						: posX < mEndValues[0];
				// ensure target values is not lost
				mValues[0] = valueReached ? mEndValues[0] : posX;
			} else {
				// With no x movement, x counts as reached at once, so the result depends only on
				// y, if any.
				valueReached = true;
				posX = mValues[0] = mStartValues[0];
			}

			// With one effective value the result depends on x alone.
			if (!mEffectiveValuesMoreThanOne) {
				return valueReached;
			}

			// In sine mode y follows x progress instead of its own speed. The y end value is
			// ignored and only x decides completion.
			if (mSineDistance != 0.0f) {
				// sine wave animation is applied
				// first - distance covered along x
				float maxDistance = Math.abs(mEndValues[0] - mStartValues[0]);
				// Uses unclamped posX, so the last step may overshoot the fraction slightly.
				float currentDistance = mXDirection > 0 ? posX
						- mStartValues[0] : mStartValues[0] - posX;
				
				// second - calculate appropriate sine value according to
				// current distance covered
				double sineDist = mSineDistance * currentDistance / maxDistance;

				// Phase is the fraction of x distance covered times 2 * PI * cycles. E.g. one
				// cycle at a quarter of the way gives the full amplitude, and halfway gives 0.
				float sineValue = (float) (mSineAmplitude * Math.sin(sineDist));
				mValues[1] = mStartValues[1] + sineValue;

			} else {

				if (mStartValues[1] != mEndValues[1]) {
					// move along y with the base speed plus boost offset
					mValues[1] = mValues[1]
							+ mYDirection
							* (mYSpeedPixSec * timeSpan / 1000.0f + speedOffsetMillisY);
					boolean valueYReached = mYDirection == 1 ? mValues[1] > mEndValues[1]
							: mValues[1] < mEndValues[1];
					// ensure target values is not lost
					if (valueYReached) {
						mValues[1] = mEndValues[1];
					}

					// With two values, the animation ends only when both x and y have reached
					// their ends.
					valueReached = valueReached && valueYReached;

				} else {
					mValues[1] = mStartValues[1];
				}

			}
			return valueReached;
		}

		public boolean isSpeedBoostActive() {
			return mBoostTimeLeft != 0;
		}

		public int getEffectiveValuesCount() {
			return mEffectiveValuesMoreThanOne ? 2 : 1;
		}

		/**
		 * Must be set before setValuesRange, since range arrays must have exactly this length.
		 * Only 0 and counts above 2 are rejected; anything below 2 means one value.
		 */
		public void setEffectiveValuesCount(int elementCount) {
			if (elementCount == 0) {
				throw new IllegalArgumentException("wrong effective count");
			}
			if (elementCount > 2) {
				throw new IllegalArgumentException(
						"currently only count <= 2 is supported");
			}
			mEffectiveValuesMoreThanOne = elementCount > 1;
		}

		/**
		 * Set sine wave animation parameters. if "cycles" amount is 1 or more
		 * - then sin. wave will be applied, if amount is 0 - then usual linear
		 * y-axis movement will be applied.
		 * 
		 * @param amplitude sine amplitude, may be negative -- sine will be
		 * 	  inverted.
		 * @param cycles number of sine cycles
		 */

		public void setSineWaveParams(int amplitude, float cycles) {
			mSineAmplitude = amplitude;
			// Zero cycles make the phase 0 and switch y back to linear movement.
			mSineDistance = (float) (2 * Math.PI * cycles);
		}

		/**
		 * Runs the base checks and array copies first, so a missing duration is reported only
		 * after the ranges were already stored.
		 */
		@Override
		public void setValuesRange(float[] startValues, float[] endValues) {
			super.setValuesRange(startValues, endValues);
			if (mDuration == 0) {
				throw new RuntimeException("Duration needs to be set before"
						+ " values range!");
			}
			mXDirection = endValues[0] - startValues[0] > 0 ? 1 : -1;
			// Speed is distance over duration. E.g. 0 to 600 over 2000 ms is 300 px/s. Equal start
			// and end give speed 0.
			mXSpeedPixSec = Math.abs(endValues[0] - startValues[0])
					/ (mDuration / 1000.0f);
			if (mEffectiveValuesMoreThanOne) {
				mYDirection = endValues[1] - startValues[1] > 0 ? 1 : -1;
				mYSpeedPixSec = Math.abs(endValues[1] - startValues[1])
						/ (mDuration / 1000.0f);
			}
			// Any new range, including the rewind swap, drops an active boost.
			mBoostFactor = 1.0f;
			mBoostTimeLeft = 0;
			mSlowDownDuration = 0;
		}

		@Override
		protected void checkRangeValues(float[] startValues, float[] endValues) {
			// check amount of values...
			super.checkRangeValues(startValues, endValues);
			if (startValues.length != getEffectiveValuesCount()) {
				throw new IllegalArgumentException(
						"start/end value arrays size must equal effective values count: "
								+ getEffectiveValuesCount());
			}
		}

	}

	private final int mId;

	private static boolean sIsDitheringEnabled;

	private float mInitialPosX;

	private float mInitialPosY;

	private Paint mPaint;

	private SceneAnimation mPositionAnimation;

	private SceneAnimation[] mPositionAnimationsExtra;

	private Animation mAlphaAnimation;

	private Animation mRotateAnimation;

	private Animation mScaleAnimation;

	private SceneAnimation mCurrentPositionAnimation;

	private Bitmap mBitmap;

	/**
	 * Bitmap render offset X(Y). If "bitmap offset" is zero - then it means
	 * that X = 0; Y = 0 corresponds to left top corner of animation bitmap.
	 * If there is a need to render (center) bitmap around x/y coordinates then
	 * offset should be calculated properly (based on bitmap width/height).
	 */
	private float mBitmapOffsetX;

	/**
	 * Bitmap render offset X(Y). If "bitmap offset" is zero - then it means
	 * that X = 0; Y = 0 corresponds to left top corner of animation bitmap.
	 * If there is a need to render (center) bitmap around x/y coordinates then
	 * offset should be calculated properly (based on bitmap width/height).
	 */
	private float mBitmapOffsetY;

	/** It's possible to have frame animation and change animated bitmap 
	 * according to current frame. */
	private FrameSet mFrameSet;

	public SceneElement(int id) {
		mId = id;
		// The Paint is created here only if dithering was on when the element was built. Later
		// flag changes do not touch existing paints.
		if (sIsDitheringEnabled) {
			preparePaint();
		}
	}

	/**
	 * Apply scale factor to passed animation interpolator: multiply start/end
	 * values by the scale factor
	 * @param anim
	 *            animation to apply scale factor to
	 * @param factor
	 *            actual scale factor
	 * @param roundIntValues
	 *            whether after multiplication to factor -- values will be
	 *            truncated to integer values.
	 */
	private static void applyScaleFactorToAnim(Animation anim, float factor,
			boolean roundIntValues) {
		// Edits the returned arrays in place and then passes them back so speeds are recomputed.
		// At least two values are required.
		float[] startValuesRange = anim.getStartValues();
		startValuesRange[0] = startValuesRange[0] * factor;
		startValuesRange[1] = startValuesRange[1] * factor;
		float[] endValuesRange = anim.getEndValues();
		endValuesRange[0] = endValuesRange[0] * factor;
		endValuesRange[1] = endValuesRange[1] * factor;

		// The int cast truncates toward zero, e.g. 10.7 becomes 10 and -10.7 becomes -10.
		if (roundIntValues) {
			startValuesRange[0] = (int) startValuesRange[0];
			startValuesRange[1] = (int) startValuesRange[1];
			endValuesRange[0] = (int) endValuesRange[0];
			endValuesRange[1] = (int) endValuesRange[1];
		}

		anim.setValuesRange(startValuesRange, endValuesRange);
	}

	public static boolean isDitheringEnabled() {
		return sIsDitheringEnabled;
	}

	private void preparePaint() {
		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setDither(sIsDitheringEnabled);
		}
	}

	/**
	 * Special flag: whether to activate (paint.setDither(true)) or deactivate
	 * dithering for all future {@link Paint} objects of {@link SceneElement}s.
	 * This setting is static and affects all {@link SceneElement}s instances.
	 * Call this method before creating/initializing any {@link Paint} objects.
	 * {@link SceneElement} will create 1 {@link Paint} object when one of the 
	 * following happens:
	 * (1) when at least one {@link SceneElement} with enabled dithering was
	 *     created
	 * (2) when at least one {@link SceneElement} will have at least 1 alpha
	 *     effect set.
	 *
	 * @param enableDither the new dithering state
	 */
	public static void setDitheringEnabled(boolean enableDither) {
		sIsDitheringEnabled = enableDither;
	}
	
	/**
	 * This will multiply all position animations durations by
	 * {@literal durationFactorMult} value.
	 * For example: then factor is 2 - then all durations will become 2 times
	 * longer. If it's 1.5f - all durations becomes 1.5 longer (i.e. result
	 * of (1.5 * duration). If factor is 1 - then nothing changes.
	 * The animations are reset after their durations are changed.
	 * @param durationFactorMult addition factor for all addition durations.
	 */
	public void applyDurationsFactor(float durationFactorMult) {
		// Values are rounded, e.g. factor 1.5 turns a 1000 ms duration into 1500. A combination
		// failing the duration checks throws before reset.
		if (mPositionAnimation != null) {
			mPositionAnimation.setProperties(
					Math.round(mPositionAnimation.getStartOffset() * durationFactorMult),
					Math.round(mPositionAnimation.getDuration() * durationFactorMult), // full duration
					Math.round(mPositionAnimation.getRepeatPeriodDuration() * durationFactorMult),
					Math.round(mPositionAnimation.getRewindStartTime() * durationFactorMult));
			// Reset also returns position values to start.
			mPositionAnimation.reset();
		}
		// The current position animation goes back to the default one only when extra animations
		// exist.
		if (mPositionAnimationsExtra != null) {
			// apply for each extra animation:
			for (SceneAnimation sceneAnim : mPositionAnimationsExtra) {
				if (sceneAnim != null) {
					sceneAnim.setProperties(
							Math.round(sceneAnim.getStartOffset() * durationFactorMult),
							Math.round(sceneAnim.getDuration() * durationFactorMult),
							Math.round(sceneAnim.getRepeatPeriodDuration() * durationFactorMult),
							Math.round(sceneAnim.getRewindStartTime() * durationFactorMult));
					sceneAnim.reset();
				}
			}
			// rearrange current animation:
			mCurrentPositionAnimation = mPositionAnimation;
		}
	}

	public void applyScaleFactor(float factor) {
		if (factor == 1) {
			return; // nothing to do...
		}
		// Initial positions are truncated to whole pixels like the animation ranges.
		mInitialPosX = (int) (mInitialPosX * factor);
		mInitialPosY = (int) (mInitialPosY * factor);

		if (mPositionAnimation != null) {
			applyScaleFactorToAnim(mPositionAnimation, factor, true);
		}
		if (mPositionAnimationsExtra != null) {
			// apply for each extra animation:
			for (SceneAnimation sceneAnim : mPositionAnimationsExtra) {
				applyScaleFactorToAnim(sceneAnim, factor, true);
			}
		}
	}

	/**
	 * See {@link LinearAnimation#applySpeedBoost(float, int, int)}
	 */
	public void applySpeedBoost(float boostFactor, int boostTimeMillis,
			int slowdownTimeMillis) {
		// The current position animation must be a LinearAnimation, or the cast fails.
		if (mCurrentPositionAnimation != null) {
			((LinearAnimation) mCurrentPositionAnimation).applySpeedBoost(
					boostFactor, boostTimeMillis, slowdownTimeMillis);
		} else {
			Log.d(TAG,
					"warning! can not apply speed boost"
							+ " because no position animation set");
		}
	}

	public boolean contains(float x, float y) {
		if (mBitmap == null) {
			return false;
		}
		// Hit testing uses the default position animation and top-left placement. Neither the
		// bitmap offset nor an extra animation is considered.
		float posX = mPositionAnimation != null ? mPositionAnimation.getValues()[0]
				: mInitialPosX;
		float posY = mPositionAnimation != null ? mPositionAnimation.getValues()[1]
				: mInitialPosY;
		return x >= posX && x < posX + mBitmap.getWidth() && y >= posY
				&& y < posY + mBitmap.getHeight();
	}

	public int getAlpha() {
		// Without a Paint, the element is drawn fully opaque.
		return mPaint == null ? 255 : mPaint.getAlpha();
	}

	public Animation getAlphaAnimation() {
		return mAlphaAnimation;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public FrameSet getFrameSet() {
		return mFrameSet;
	}

	public int getId() {
		return mId;
	}

	public float getInitialX() {
		return mInitialPosX;
	}

	public float getInitialY() {
		return mInitialPosY;
	}

	public Paint getPaint() {
		return mPaint;
	}

	public Animation getPositionAnimation() {
		return mPositionAnimation;
	}

	public Animation getRotateAnimation() {
		return mRotateAnimation;
	}

	public Animation getScaleAnimation() {
		return mScaleAnimation;
	}
	
	public boolean isBitmapRendersCenteredAtOrigin() {
		// Based on offsets alone. A 1-pixel-wide centered bitmap gives -1 / 2 = 0 and counts as
		// not centered on that axis.
		return mBitmapOffsetX != 0 || mBitmapOffsetY != 0;
	}
	
	/**
	 * See {@link LinearAnimation#isSpeedBoostActive()}
	 */
	public boolean isSpeedBoostActive() {
		return mCurrentPositionAnimation != null ? ((LinearAnimation) mCurrentPositionAnimation)
				.isSpeedBoostActive() : false;
	}
	
	/**
	 * Release all loaded bitmaps if possible. After bitmap release
	 * -- set it is set to null;
	 */
	public void releaseBitmaps() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * @see #render(Canvas, int)
	 */
	public void render(Canvas canvas) {
		render(canvas, 0);
	}

	/**
	 * Render current element onto 2d
	 * 
	 * @param canvas canvas to render on
	 * @param speedXOffset  the X offset of final X coordinate of element
	 *        rendering position (contributed to speed?). If zero - then
	 *        element is rendered using tast position set by animation/initial
	 *        values. In case of non-zero -- element position will be offset
	 *        by the passed value. This "offset X" is used by xScrolling to
	 *        avoid rerendering (actually creating a new copy) the whole scene.
	 */
	public void render(Canvas canvas, int speedXOffset) {

		if (mAlphaAnimation != null) {
			// mPaint exists here because setAlphaAnimation always prepares it. The value is
			// truncated to an int.
			int alpha = (int) mAlphaAnimation.getValues()[0];
			if (alpha != mPaint.getAlpha()) {
				mPaint.setAlpha(alpha);
			}
		}

		// The default animation takes priority again whenever it is unfinished, e.g. after a reset
		// or a new repeat period.
		if (mPositionAnimation != null
				&& mCurrentPositionAnimation != mPositionAnimation) {
			// current position animation: the default position animation can be
			// overwritten by adding more position animations to element.
			// below we check if default position animation is finished and,
			// if not - reset current animation to the default one.
			if (!mPositionAnimation.mFinished) {
				mCurrentPositionAnimation = mPositionAnimation;
			}
		}
		// Extras exist only after a default animation was set, so the current animation is
		// non-null here.
		if (mPositionAnimationsExtra != null
				&& mCurrentPositionAnimation.mFinished) {
			// find the first not finished extra animation or
			// use the last one if all are finished
			int i = 0;
			for (SceneAnimation nextPosAnim : mPositionAnimationsExtra) {
				// The last extra is kept even when finished so the element stays at its final
				// position.
				if (i == mPositionAnimationsExtra.length - 1) {
					mCurrentPositionAnimation = nextPosAnim;
					break;
				}
				if (!nextPosAnim.mFinished) {
					mCurrentPositionAnimation = nextPosAnim;
					break;
				}
				i++;
			}
		}

		// render frame according to current position
		float renderX;
		float renderY;
		if (mCurrentPositionAnimation != null) {
			float[] positions = mCurrentPositionAnimation.getValues();
			// Subtracting speedXOffset shifts the element left by the scroll offset.
			renderX = positions[0] - speedXOffset + mBitmapOffsetX;
			renderY = positions[1] + mBitmapOffsetY;

		} else {
			renderX = mInitialPosX - speedXOffset;
			renderY = mInitialPosY;
		}

		if (mFrameSet == null) {
			// Fully transparent elements skip the draw call. Frame sets are always drawn.
			if (mPaint == null || mPaint.getAlpha() != 0) {
				canvas.drawBitmap(mBitmap, renderX, renderY, mPaint);
			}
		} else {
			mFrameSet.render(canvas, renderX, renderY, mPaint);
		}
	}

	public void setAlphaAnimation(Animation animation) {
		mAlphaAnimation = animation;
		preparePaint();
	}
	
	/**
	 * @see #setBitmap(Bitmap, boolean, boolean)
	 */
	public void setBitmap(Bitmap bitmap) {
		setBitmap(bitmap, false, true);
	}

	/**
	 * @see #setBitmap(Bitmap, boolean, boolean)
	 */
	public void setBitmap(Bitmap bitmap, boolean centerBitmapAtXY) {
		setBitmap(bitmap, centerBitmapAtXY, true);
	}
	
	/**
	 * Set element bitmap
	 * 
	 * @param bitmap
	 * @param centerBitmapAtXY if true -- bitmap is rendered centered at its
	 *        X/Y coordinates. Otherwise -- at top left bitmap corner (x, y).
	 * @param autoRelease whether the previous bitmap is recycled
	 */

	public void setBitmap(Bitmap bitmap, boolean centerBitmapAtXY, boolean autoRelease) {
		// The previous bitmap is recycled only when it differs from the new one and autoRelease is
		// set.
		if (mBitmap != null && bitmap != mBitmap && autoRelease) {
			mBitmap.recycle();
		}
		mBitmap = bitmap;
		if (centerBitmapAtXY) {
			// Integer division: a 101-pixel width gives an offset of -50. A null bitmap fails
			// here.
			mBitmapOffsetX = -mBitmap.getWidth() / 2; 
			mBitmapOffsetY = -mBitmap.getHeight() / 2;
		} else {
			mBitmapOffsetX = 0;
			mBitmapOffsetY = 0;
		}
	}

	public void setFrameSet(FrameSet frameSet) {
		mFrameSet = frameSet;
	}

	public void setInitialAlpha(int alpha) {
		preparePaint();
		mPaint.setAlpha(alpha);
	}

	public void setInitialX(float x) {
		mInitialPosX = x;
	}

	public void setInitialY(float y) {
		mInitialPosY = y;
	}

	/**
	 * Add position animation to element
	 * 
	 * @param animation
	 * @param stackMode
	 *            whether adding of current animation keeps all other animations
	 *            added to element so far (true) or replaces them (false).
	 */

	public void setPositionAnimation(Animation animation, boolean stackMode) {
		// Without a default animation, stack mode falls through and the animation becomes the
		// default. Replacing the default keeps the extras.
		if (stackMode && mPositionAnimation != null) {
			int index = 0;
			if (mPositionAnimationsExtra == null) {
				mPositionAnimationsExtra = new SceneAnimation[1];
			} else {
				// add one more place to the array of extra position animations
				SceneAnimation[] animationsNew = new SceneAnimation[mPositionAnimationsExtra.length + 1];
				System.arraycopy(mPositionAnimationsExtra, 0, animationsNew, 0,
						mPositionAnimationsExtra.length);
				mPositionAnimationsExtra = animationsNew;
				index = mPositionAnimationsExtra.length - 1;
			}
			mPositionAnimationsExtra[index] = (SceneAnimation) animation;
		} else {
			mPositionAnimation = (SceneAnimation) animation;
			mCurrentPositionAnimation = mPositionAnimation;
		}
	}

	public void setRotateAnimation(Animation animation) {
		mRotateAnimation = animation;
	}

	public void setScaleAnimation(Animation animation) {
		mScaleAnimation = animation;
	}

	public void setVisible(boolean visible) {
		setInitialAlpha(visible ? 255 : 0);
		// The alpha animation is removed so the fixed alpha is not overwritten in render.
		setAlphaAnimation(null);
	}

	/**
	 * Update element state on each frame, apply all active animations, effects
	 * and settings
	 * 
	 */
	public void update(int durationMillis) {

		if (mAlphaAnimation != null) {
			mAlphaAnimation.update(durationMillis);
		}
		if (mPositionAnimation != null) {
			mPositionAnimation.update(durationMillis);
		}
		if (mPositionAnimationsExtra != null) {
			// Every position animation advances each frame, so extras progress alongside the
			// default even while not drawn.
			for (SceneAnimation extraAnim : mPositionAnimationsExtra) {
				extraAnim.update(durationMillis);
			}
		}

		// update frame: if any FPS for frame is set -- it will be handled
		if (mFrameSet != null) {
			mFrameSet.update(durationMillis);
		}
		
	}

}
