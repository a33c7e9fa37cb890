/*
 * Lays out particles of several sized types in vertical stripes of a rectangle and scrolls them
 * downward over time. Each particle is recycled at the top when it leaves the bottom. Callers
 * register types with addType, set the rectangle with setRect, fill it with generate and then call
 * start. update recomputes every position from elapsed time rather than stepping, so pause and
 * resume only need to subtract paused time. The widest, tallest and shortest type sizes are cached
 * for generate's stripe count and fill bounds and for update's wrap band, and setRect and
 * removeType recompute them. A particle that wraps switches to a random other type and, if
 * enabled, to a random spot in its stripe.
 */
package com.brilevan.animatedscenelib;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class ParticleEngine {
	
	private final String LOG_TAG = "ParticleEngine";
	
	/**
	 * Maps a type ID to its size, with x as width and y as height.
	 */
	private HashMap<Integer, Point> mTypes = new HashMap<Integer, Point>();
	private final Random mRandom = new Random();
	
	private Rect mRect;
	private int mRectHeight;
	
	private int mSpacing;
	private Integer[] mTypeIDs;
	private boolean mRandomizeInStripes;
	private int mStripeWidth;
	public Particle[] mParticles;

	/**
	 * Zero means not started or not paused; pause and resume measure time from these.
	 */
	public long mStartTime = 0;
	public long mPauseTime = 0;
	private long mTimeSpentInPause = 0;
		
	private int mMaxTypeHeight = 0;
	private int mMaxTypeWidth = 0;
	private int mMinTypeHeight = 99999;
	private float mSpeedPixSec;

	/**
	 * Jitters a particle horizontally without leaving its stripe. The stripe comes from the centre
	 * computed with particleWidth, which the wrap path passes as the width before the type change,
	 * and the current particle.width is then centred in that stripe. For stripe width w, rnd is
	 * w/2 minus a random 0..w-1 and is redrawn until the new centre stays in the stripe. Example:
	 * w 60, rect left 0, stripe 2 gives a centre of 150 + rnd, so rnd 30 gives 180, which is
	 * stripe 3, and is redrawn.
	 */
	private void randomizePosInStripe(Particle particle, int particleWidth) {
		
		int realParticleCenter = (int)(particle.x + particleWidth/2 - mRect.left);
		int particleStripe = realParticleCenter / mStripeWidth;
		int fPos = mRect.left + particleStripe * mStripeWidth + mStripeWidth/2 -
				   particle.width/2;
		
		// Starts far outside the stripe, so the loop draws at least once unless the stripe is very
		// wide.
		int rnd = 10000;
		
		while ((rnd + particle.width/2 + fPos - mRect.left) / mStripeWidth != particleStripe) {
			rnd = mStripeWidth/2 - mRandom.nextInt(mStripeWidth);
		} 
		
		particle.x = fPos + rnd;
		
	}
	
	/**
	 * A full recompute over all types; with none left, the maxima are 0 and the minimum stays
	 * 99999.
	 */
	private void updateTypeVariables() {
		Iterator<Integer> it = mTypes.keySet().iterator();
		Point dim;
		mMaxTypeHeight = 0;
		mMaxTypeWidth = 0;
		mMinTypeHeight = 99999;
		while (it.hasNext()) {
			dim = mTypes.get(it.next());
			if (mMaxTypeHeight < dim.y) mMaxTypeHeight = dim.y;
			if (mMinTypeHeight > dim.y) mMinTypeHeight = dim.y;
			if (mMaxTypeWidth < dim.x) mMaxTypeWidth = dim.x;
		}
	}
	
	/**
	 * Non-positive sizes are rejected with a log. An existing ID is replaced, and here the cached
	 * extremes can only widen; setRect and removeType recompute them.
	 */
	public void addType(int ID, int width, int height) {
		if ((width > 0) && (height > 0)) {
			mTypes.put(ID, new Point(width, height));	
			if (mMaxTypeHeight < height) mMaxTypeHeight = height;
			if (mMaxTypeWidth < width) mMaxTypeWidth = width;
			if (mMinTypeHeight > height) mMinTypeHeight = height;			
		} else {
			Log.d(LOG_TAG, String.format("Adding type #%d, (%dx%d) failed, wrong dimentions", 
						ID, width, height));
		}		
	}
	
	/**
	 * y0 is the top edge at generation, and update measures every later position from it;
	 * candidateToWrap allows one type change per pass through the wrap band.
	 */
	public class Particle {
		
		public int type;
		public float x;
		public float y;
		public final float y0;
		public boolean candidateToWrap;
		public int width;
		public int height;
		public int speedAdjust;
		
		/**
		 * A speedAdjust of -1 means no per-particle speed offset yet; start assigns one.
		 */
		public Particle(int type, float initX, float initY) {
			x = initX;
			y0 = initY;
			y = y0;
			this.type = type;
			speedAdjust = -1;
			candidateToWrap = true;
		}
	}
	
	public int generate(int stripeCount) {
		return generate(stripeCount, false);
	}
	
	/**
	 * Returns the total particle count across all stripes. It returns 0 when there is no
	 * rectangle, no type, or stripes too narrow. Once particles are built, the new array replaces
	 * any earlier one.
	 */
	public int generate(int stripeCount, int spacing, boolean randomizeInStripes) {
		// This ID snapshot is also where update draws replacement types from.
		mTypeIDs = new Integer[mTypes.size()];
		mTypes.keySet().toArray(mTypeIDs);
		int typesCount;
		typesCount = mTypeIDs.length;
	
		if ((mRect == null) || (typesCount == 0)) return 0;
		
		// -1 means as many stripes as the widest type fits: width 480 with widest 60 gives 8, and
		// at least one. stripeCount 0 makes the division below throw.
		if (stripeCount == -1) stripeCount = Math.max(1, mRect.width() / mMaxTypeWidth);
		
		mRandomizeInStripes = randomizeInStripes;

		mStripeWidth = mRect.width() / stripeCount;
		
		if (mStripeWidth == 0) {
			Log.d(LOG_TAG, "stripeWidth = 0! perhaps to large number of stripes?");
			return 0;
		}
		
		int type = -1;
		int x = -1, y = -1;
		boolean stripeFilled;
		int stripeFBound;
		Point typeDim = null;
		Particle particle;
		int addedParticleCount = 0;
		
		ArrayList<Particle> particleList = new ArrayList<Particle>();
		
		for (int i = 0; i < stripeCount; i++) {
			// The upper bound sits one tallest type above the rectangle, so stacks may reach into
			// that band: with top 0 and tallest 50, the bound is -50.
			stripeFBound = mRect.top - mMaxTypeHeight;
			
			// The first bottom edge starts at the rectangle's bottom, raised by a random 0 to
			// mSpacing-1 pixels; mSpacing comes from setRect, not from the spacing argument.
			y = mRect.bottom - ((mSpacing == 0) ? 0 : mRandom.nextInt(mSpacing));
			
			// stack particles upwards until no type fits above the stripe's upper bound
			while (y - mMinTypeHeight >= stripeFBound) {
				stripeFilled = false;
				int tryCount = 0;
				// Random picks get two tries per type to find one that fits under the bound; if
				// every try misses, the stripe counts as full even when a shorter type might fit.
				int maxTryCount = 2 * typesCount;
				
				while (!stripeFilled && (tryCount < maxTryCount)) {
							
					type = mTypeIDs[mRandom.nextInt(typesCount)];
					typeDim = mTypes.get(type);
					
					if (y - typeDim.y < stripeFBound) {
						tryCount++;
					} else {
						stripeFilled = true;
					}
				}
				
				if (stripeFilled) {					
					// Centres the particle in stripe i: with rect left 0, stripe width 60, stripe
					// 2 and a width of 40, x is 120 + 30 - 20 = 130.
					x = mRect.left + i*mStripeWidth + mStripeWidth/2 - typeDim.x/2;
					// The top is y minus the height, so y tracks the particle's bottom edge.
					particle = new Particle(type, x, y - typeDim.y);
					particle.width = typeDim.x;
					particle.height = typeDim.y;
					if (mRandomizeInStripes) {
						randomizePosInStripe(particle, typeDim.x);
					}					
					particleList.add(particle);
					
					// A nonzero spacing argument fixes the step between bottom edges; otherwise
					// the particles touch.
					y -= (spacing != 0) ? spacing : typeDim.y;
					
					addedParticleCount++;
			    
				} else {
					Log.d(LOG_TAG, "Failed to add after all the tries! considering " +
							"stripe filled");
					break;
				}
			}
			// Rebuilt after each stripe from the growing list, so the final array holds the
			// particles of every stripe.
			particleList.toArray(mParticles = new Particle[addedParticleCount]);
		}
		
		return addedParticleCount;
	}

	public int generate(int stripeCount, boolean randomizeInStripes) {
		return generate(stripeCount, 0, randomizeInStripes);
	}
	
	public int getCount() {
		return (mParticles != null) ? mParticles.length : 0;
	}
		
	/**
	 * Like the other index getters, this takes an index into the generated array and throws for an
	 * index outside it.
	 */
	public int getHeight(int particleID) {
		return mParticles[particleID].height;		
	}

	public Rect getRect() {
		return mRect;
	}
	
	public int getSpacing() {
		return mSpacing;
	}
	

	/** 
	 * Determines in which stripe passed x coordinate lies. 
	 * @param x 
	 * @return stripe number, starting from zero: 0, 1, 2,... from left to right
	 */
	public int getStripeOf(float x) {		
		// The int cast applies to x minus left before the division; the stripe width stays 0 until
		// generate sets it, and dividing by it then throws.
		return (int)(x - mRect.left) / mStripeWidth; 
	}
	
	public int getStripeOf(Particle particle) {		
		// Uses the particle's centre, so a particle straddling a boundary belongs to the stripe
		// holding its middle.
		float x = particle.x + particle.width/2;		
		return (int)(x - mRect.left) / mStripeWidth; 
	}
		
	public int getTypeCount() {
		return mTypes.size();
	}
	
	/**
	 * @param particleID particle identifier
	 * @return particle type identifier
	 */
	public int getTypeOf(int particleID) {
		return mParticles[particleID].type;
	}
	
	public int getWidth(int particleID) {
		return mParticles[particleID].width;		
	}
	
	public float getX(int particleID) {
		return mParticles[particleID].x;
	}
	
	public float getY(int particleID) {
		return mParticles[particleID].y;
	}
	
	public boolean isPaused() {
		return mPauseTime != 0;
	}
	
	public boolean isStarted() {
		return (mStartTime != 0) || (mPauseTime != 0);
	}

	public void pause() {
		// Pausing before start does nothing; the pause moment is kept until resume.
		if (mStartTime != 0) mPauseTime = System.currentTimeMillis();
	}
	
	/*
	 * Removes a particle type.
	 * @param typeID type id to remove
	 */
	public void removeType(int typeID) {
		// Also recomputes the cached extremes that generate and update rely on.
		mTypes.remove(typeID);
		updateTypeVariables();
		if (mTypeIDs != null) {
			// Wrapping particles pick their next type from this array.
			mTypeIDs = mTypes.keySet().toArray(new Integer[0]);
		}
	}
	
	public void resume() {
		if (mPauseTime != 0) {
			// The pause lengths add up and are subtracted from elapsed time in update.
			mTimeSpentInPause += System.currentTimeMillis() - mPauseTime;
			mPauseTime = 0;
		}
	}

	public void setRect(int left, int top, int right, int bottom) {
		setRect(left, top, right, bottom, 0);
	}
	
	public void setRect(int left, int top, int right, int bottom, int spacing) {
		// An empty or inverted rectangle is logged and ignored, keeping the previous one.
		if ((left >= right) || (bottom <= top)) {
			Log.d(LOG_TAG, "invalid rect bounds");
			return;
		}
		if (mRect == null) {
			mRect = new Rect(left, top, right, bottom);
		} else {
			mRect.set(left, top, right, bottom);
		}
		// This spacing only sets the random starting offset in generate.
		mSpacing = spacing;
		mRectHeight = mRect.height();
		updateTypeVariables();
	}
	
	public void start(float speedPixSec) {
		start(speedPixSec, 0);
	}
	
	public void start(float speedPixSec, int randomSpeedIncrement) {
		// Starts only if generate produced particles. A particle without an adjustment gets
		// randomSpeedIncrement/2 minus a random 0..increment-1, so 20 gives -9 to 10 px/s, and it
		// keeps that value across later starts.
		if ((mParticles != null) && (mParticles.length != 0)) {
			mSpeedPixSec = speedPixSec;
			if (randomSpeedIncrement != 0) {
				for (Particle particle : mParticles) {
					if (particle.speedAdjust == -1) {
						particle.speedAdjust = randomSpeedIncrement / 2
								- mRandom.nextInt(randomSpeedIncrement);
					}
				}
			}
			mStartTime = System.currentTimeMillis();
		}
	}
	
	public void stop() {
		mPauseTime = 0;
		mStartTime = 0;
		mTimeSpentInPause = 0;
	}
			
	/**
	 * Positions come from total elapsed time rather than per-frame steps, so a skipped frame loses
	 * no distance.
	 */
	public void update() {		
		if ((mStartTime != 0) && (mPauseTime == 0)) {
			// Particles cycle through a band one tallest type taller than the rectangle, so each
			// can leave fully below before reappearing at the top.
			int virtualRectHeight = mMaxTypeHeight + mRectHeight;
			long timeSpent = System.currentTimeMillis() 
							    - mStartTime - mTimeSpentInPause;			
			
			float distanceToTravel;
			
			Particle particle;
			
			for (int i = 0; i < mParticles.length; i++) {
				particle = mParticles[i];

				// 100 px/s for 3.5 s is 350 px; with a virtual height of 300 that is 50.
				// -1 is the unassigned sentinel: no adjustment.
				distanceToTravel = (mSpeedPixSec
						+ (particle.speedAdjust == -1 ? 0 : particle.speedAdjust))
								  * (timeSpent / 1000.0f) % virtualRectHeight;
				
				// Past the wrap line the particle re-enters from the top. Example: top 0, bottom
				// 300, tallest 50, y0 200, height 40 and distance 120 give 360 > 350, so y = 0 +
				// 200 + 120 - 350 = -30.
				if (particle.y0 + particle.height + distanceToTravel 
						 > mRect.bottom + mMaxTypeHeight)
				{
					particle.y = mRect.top + (particle.y0 + 
								 distanceToTravel - (mRect.bottom + mMaxTypeHeight));		
					// The type changes once per wrap; the flag is re-armed only when the particle
					// is back in the unwrapped branch.
					if (particle.candidateToWrap) {
						
						int typesCount = mTypeIDs.length;
						// The old width is kept so the stripe is found from where the particle was
						// before resizing.
						int particleNullWidth = particle.width;
						// Picking a different type needs at least two types, or the loop below
						// could never end.
						if (typesCount > 1) {
							int randomTypeIndex; 
							do {
								randomTypeIndex = mTypeIDs[mRandom.nextInt(typesCount)];
							} while (randomTypeIndex == particle.type);
							
							Point typeDim = mTypes.get(randomTypeIndex);
							
							particle.type = randomTypeIndex;						 
							particle.width = typeDim.x;
							particle.height = typeDim.y;
							
							
						} 
						if (mRandomizeInStripes) {
							randomizePosInStripe(particle, particleNullWidth);
						}
						
						particle.candidateToWrap = false;
					}
					
				} else {
					// Back in the normal range, the wrap is re-armed for the next pass.
					particle.y = particle.y0 + distanceToTravel;	
					particle.candidateToWrap = true;
				}
				
				
			}
	
		}
	}
	

}
