/*
 * Describes circular orbits as plain data and collects them in a list. OrbitBuilder holds a
 * mutable template: its setters change it without checks, and create validates the angle and fade
 * ranges and then returns a fresh copy. One builder can therefore produce several orbits, and
 * later setter calls leave orbits already created unchanged. OrbitAnimator itself only stores
 * orbits and returns them by index.
 */
package com.brilevan.animatedscenelib;

import java.util.ArrayList;

public class OrbitAnimator {
	
	private ArrayList<Orbit> mOrbits;
	
	public static class OrbitBuilder {
		private final Orbit mTemplateOrbit;
		
		/**
		 * Defaults cover the whole circle, 0 to 359 degrees, and -1 marks a fade range as unset.
		 */
		public OrbitBuilder(float x, float y, int radius) {
			mTemplateOrbit = new Orbit();
			mTemplateOrbit.x = x; 
			mTemplateOrbit.y = y;
			mTemplateOrbit.radius = radius;
			mTemplateOrbit.angleStart = 0;
			mTemplateOrbit.angleEnd = 359;
			mTemplateOrbit.fadeInStart = -1;
			mTemplateOrbit.fadeInEnd = -1;
			mTemplateOrbit.fadeOutStart = -1;
			mTemplateOrbit.fadeOutEnd = -1;
		}
				
		/**
		 * Angles are whole degrees from 0 to 359, with the start not after the end.
		 */
		public Orbit create() {
			if ((mTemplateOrbit.angleStart > mTemplateOrbit.angleEnd) || 
				(mTemplateOrbit.angleStart < 0) || (mTemplateOrbit.angleEnd < 0) ||
				(mTemplateOrbit.angleStart >= 360) || (mTemplateOrbit.angleEnd >= 360)) {
				
				throw new IllegalArgumentException("wrong angle range args");				
			}
			
			// A fade range is checked only when both of its ends differ from -1; it must be
			// ordered, lie within 0 to 359 and overlap the angle range.
			if (mTemplateOrbit.fadeInStart != -1 && mTemplateOrbit.fadeInEnd != -1) {
				if (!((mTemplateOrbit.fadeInStart <= mTemplateOrbit.fadeInEnd) && 
					(mTemplateOrbit.fadeInStart <= mTemplateOrbit.angleEnd) && 
					(mTemplateOrbit.fadeInEnd >= mTemplateOrbit.angleStart) &&
					(mTemplateOrbit.fadeInStart >= 0) && (mTemplateOrbit.fadeInEnd >= 0) &&
					(mTemplateOrbit.fadeInStart < 360) && (mTemplateOrbit.fadeInEnd < 360))) {
					
					throw new IllegalArgumentException("fade in range is out of angle range");
				}
			}
			
			if (mTemplateOrbit.fadeOutStart != -1 && mTemplateOrbit.fadeOutEnd != -1) {
				if (!((mTemplateOrbit.fadeOutStart <= mTemplateOrbit.fadeOutEnd) && 
					(mTemplateOrbit.fadeOutStart <= mTemplateOrbit.angleEnd) && 
					(mTemplateOrbit.fadeOutEnd >= mTemplateOrbit.angleStart) &&
					(mTemplateOrbit.fadeOutStart >= 0) && (mTemplateOrbit.fadeOutEnd >= 0) &&
					(mTemplateOrbit.fadeOutStart < 360) && (mTemplateOrbit.fadeOutEnd < 360))) {
					
					throw new IllegalArgumentException("fade out range is out of angle range");
				}				
			}
			
			// Fade out must begin after fade in ends: with fade in 0 to 30, a fade out of 150 to
			// 180 passes and 20 to 180 throws, since 20 is not above 30.
			if (mTemplateOrbit.fadeOutStart != -1 && mTemplateOrbit.fadeInEnd != -1) {
				if ((mTemplateOrbit.fadeOutStart <= mTemplateOrbit.fadeInEnd)) {
					throw new IllegalArgumentException("fade in and fade out range cross");
				}				
			}
						
			// Copying the template keeps the returned orbit independent of later setter calls on
			// this builder.
			Orbit retOrbit = new Orbit();
			retOrbit.x = mTemplateOrbit.x;
			retOrbit.y = mTemplateOrbit.y;
			retOrbit.radius = mTemplateOrbit.radius;
			retOrbit.angleStart = mTemplateOrbit.angleStart;
			retOrbit.angleEnd = mTemplateOrbit.angleEnd;
			retOrbit.fadeInStart = mTemplateOrbit.fadeInStart;
			retOrbit.fadeInEnd = mTemplateOrbit.fadeInEnd;
			retOrbit.fadeOutStart = mTemplateOrbit.fadeOutStart;
			retOrbit.fadeOutEnd = mTemplateOrbit.fadeOutEnd;
			return retOrbit;			
		}

		/**
		 * No checks here; bad values surface only when create is called.
		 */
		public OrbitBuilder setAngleRange(int min, int max) {
			mTemplateOrbit.angleStart = min;
			mTemplateOrbit.angleEnd = max;
			return this;
		}
				
		public OrbitBuilder setFadeInRange(int min, int max) {
			mTemplateOrbit.fadeInStart = min;
			mTemplateOrbit.fadeInEnd = max;
			return this;
		}

		public OrbitBuilder setFadeOutRange(int min, int max) {
			mTemplateOrbit.fadeOutStart = min;
			mTemplateOrbit.fadeOutEnd = max;
			return this;			
		}
	}
	
	/**
	 * Angle and fade fields are whole degrees bounded by 360 in create; fade fields hold -1 when
	 * unset.
	 */
	public static class Orbit {
		public float x;
		public float y;
		public int radius;
		public int angleStart;
		public int angleEnd;
		public int fadeInStart;
		public int fadeInEnd;
		public int fadeOutStart;
		public int fadeOutEnd;
	}
	
	public OrbitAnimator() {
		mOrbits = new ArrayList<Orbit>();
	}
	
	public boolean isStarted() {
		return false;
	}
	
	public void addOrbit(Orbit orbit) {
		mOrbits.add(orbit);
	}
	
	/**
	 * An index out of range prints the stack trace and returns null instead of throwing.
	 */
	public Orbit getOrbit(int i) {
		Orbit retOrbit = null;
		try {
			retOrbit = mOrbits.get(i);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return retOrbit;		
	}
		
	public int getOrbitCount() {
		return mOrbits.size();
	}
	

}
