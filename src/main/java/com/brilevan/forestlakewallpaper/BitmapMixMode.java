package com.brilevan.forestlakewallpaper;

import android.content.SharedPreferences;

/**
 * This class defines interface that provides proportions of bitmaps
 * to be mixed with each other to produce the resulting picture.
 * All proportions must be in a range  [0, 255].
 * 
 */
public interface BitmapMixMode {
	
	/**
	 * Reads preferences for this mode
	 */
	public void readPreferences(SharedPreferences preferences);
	/**
	 * Returns visibility percentage of individual bitmaps at the given time
	 */
	public int[] getProportions(long currentTime);

}
