/*
 * Keeps a set of ripples that drift across a position range, each with a random start position, a
 * height and an optional offset. setPosRange, setHeightRange, setDuration and
 * setRandomPosAdjustementRange configure it before start. start randomizes the ripples and runs
 * the interpolator, and update then moves every ripple by the interpolator's current frame, from 0
 * to 100. stop discards the ripples and restores the default count of five.
 */
package com.brilevan.forestlakewallpaper;

import android.util.Log;

import java.util.Random;

public class RippleCalculator {
	private int mMinHeight;
	private int mMaxHeight;
	private int mMinPos;
	private int mMaxPos;
	private int mDuration;
	/**
	 * Offset range added on top of the drift; when both bounds are equal, no offset is drawn.
	 */
	private int mMinPosAdjustement = 0;
	private int mMaxPosAdjustement = 0;
	private Ripple[] mRipples;

	private final Interpolator mInterpolator = new Interpolator();
	private final Random mRandom;

	private class Ripple {
		/**
		 * All fields stay at -1 until initRipples assigns them.
		 */
		public int height = -1;
		public int startPos = -1;
		public int pos = -1;
		public int randomPosAdjustement = 0;
	}

	public RippleCalculator() {
		mInterpolator.setIsCycled(true);
		mRandom = new Random();
		reset();
	}

	private void initRipples() {
		// randomize ripple positions and heights each time we .start() calculating
		for (int i = 0; i < mRipples.length; i++) {
			// The position falls in [mMinPos, mMaxPos) and the height in [mMinHeight, mMaxHeight).
			// Equal bounds make the modulus zero and throw ArithmeticException.
			mRipples[i].pos = mMinPos + (Math.abs(mRandom.nextInt()) % (mMaxPos - mMinPos));
			mRipples[i].startPos = mRipples[i].pos;
			mRipples[i].height = mMinHeight + (Math.abs(mRandom.nextInt()) % (mMaxHeight - mMinHeight));

			// With an empty offset range the ripple keeps its previous offset, which is 0 for a
			// fresh Ripple.
			if ((mMaxPosAdjustement - mMinPosAdjustement) != 0) {
				mRipples[i].randomPosAdjustement = mMinPosAdjustement + (Math.abs(mRandom.nextInt()) % (mMaxPosAdjustement - mMinPosAdjustement));
			}
		}
	}

	private void reset() {
		// by default do 5 ripples
		setCount(5);
	}

	public int getCount() {
		return mRipples.length;
	}

	public int getCurrentHeight(int index) {
		return mRipples[index].height;
	}

	public int getCurrentPos(int index) {
		return mRipples[index].pos;
	}

	public int getDuration() {
		return mDuration;
	}

	public int getMaxHeight() {
		return mMaxHeight;
	}

	public int getMaxPos() {
		return mMaxPos;
	}

	public int getMinHeight() {
		return mMinHeight;
	}

	public int getMinPos() {
		return mMinPos;
	}

	public boolean isPaused() {
		return mInterpolator.isPaused();
	}

	public boolean isStarted() {
		return mInterpolator.isRunning();
	}

	public void pause() {
		mInterpolator.pause();
		// Recomputes the positions so they match the frame where the pause happened.
		update();
	}

	public void setCount(int count) {
		// Replaces every ripple with a fresh one, so positions read -1 until the next start.
		mRipples = new Ripple[count];	
		for (int i = 0; i < count; i++) {
			mRipples[i] = new Ripple();
		}
	}

	public void setDuration(int duration) {
		mDuration = duration;
		mInterpolator.setDuration(mDuration);
		// Frames run from 0 to 100, which update treats as a percentage of the position range.
		mInterpolator.setFrameRange(0, 100);
	}

	public void setHeightRange(int min, int max) {
		mMinHeight = min;
		mMaxHeight = max;
	}

	public void setPosRange(int min, int max) {
		mMinPos = min;
		mMaxPos = max;
	}

	/**
	 * Adjustment is applied to startPos X of each ripple. 
	 * If min == max the adjustment will not be applied.
	 */
	public void setRandomPosAdjustementRange(int min, int max) {
		// The check uses the current position range, so setPosRange must be called first for it to
		// take effect.
		if ( (max - min) > (mMaxPos - mMinPos)) {
			Log.d(
					"RippleCalculator", 
					"WARNING: speed adjustment range is bigger than position change range, ignoring!"
			);
		} else {
			mMinPosAdjustement = min;
			mMaxPosAdjustement = max;
		}
	}

	public void start() {
		// Resuming from a pause keeps the ripples' start values; only a fresh start re-randomizes
		// them.
		if (!isPaused()) {
			initRipples();
			mInterpolator.start();
		} else {
			mInterpolator.resume();
		}
	}

	public void stop() {
		mInterpolator.stop();
		reset();
	}

	/*
	 * Update the ripple calculations.
	 */
	public void update() {	
		int frame = mInterpolator.getCurrentFrame();

		for (int i = 0; i < mRipples.length; i++) {
			// Drift is a share of the range plus the ripple's offset. With a range of 0-200, a
			// start of 150 and frame 50, the sum is 250, which wraps once to 50.
			int newPos = 
					mRipples[i].startPos + ((mMaxPos - mMinPos) * frame / 100) + mRipples[i].randomPosAdjustement;
			if (newPos > mMaxPos) {
				newPos -= (mMaxPos - mMinPos);
			}

			mRipples[i].pos = newPos;
		}	
	}

}
