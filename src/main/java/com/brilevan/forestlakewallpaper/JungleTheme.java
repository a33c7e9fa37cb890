/*
 * Live wallpaper theme on the library's AbstractTheme that loads day, evening and night images
 * plus seven fire sprites into a BitmapSwitcher and draws it anchored to the bottom of the screen.
 * The switcher's mix mode follows the "key_switch_mode" preference: resource loading registers the
 * theme as a listener and applies the stored mode at once, and releasing unregisters it. The three
 * mix modes are static singletons that JunglePreferencesExtender also uses, so preference screens
 * and the running theme act on the same objects. Offset and screen size changes are passed to the
 * switcher so its render window follows scrolling.
 */
package com.brilevan.forestlakewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brilevan.sevenartlib.AbstractTheme;
import com.brilevan.sevenartlib.ScaleRules;
import com.brilevan.sevenartlib.ThemeReader;

import java.util.HashMap;
import java.util.Map;

public class JungleTheme extends AbstractTheme implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The anonymous subclass sets the evening image as the initial daytime when the shared
	 * instance is created.
	 */
	public static final BitmapMixMode FAST_SWITCH_MIX_MODE = new FastSwitchMixMode() {{
		setInitialDaytime(BitmapSwitcher.BitmapType.EVENING);
	}};
	public static final BitmapMixMode REAL_TIME_MIX_MODE = new RealTimeMixMode();
	public static final BitmapMixMode SINGLE_DAYTIME_MIX_MODE = new SingleDaytimeMixMode();	
			
	private static final String TAG = "JungleTheme";
	
	private int mHeight;
	private BitmapSwitcher mMainSwitcher;
	private int mMainBitmapHeight;	
	private Context mContext;

		
	public JungleTheme() {
		super(R.xml.standard_theme);
		mMainSwitcher = new BitmapSwitcherNg();
		// Fast mode serves only until performResourceLoading applies the stored mode.
		mMainSwitcher.setMixMode(FAST_SWITCH_MIX_MODE);		
	}
	
	public BitmapSwitcher getMainBitmapSwitcher() {
		return mMainSwitcher;
	}
	
	@Override
	public void onBackgroundOffsetsChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep) {
		super.onBackgroundOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep);
		// Runs after super so the switcher receives the rects just updated for the new offsets.
		mMainSwitcher.setRenderWindow(this.getSourceRect(), this.getDestRect());
	}	
	
	@Override
	public synchronized void onScreenSizeChanged(int width, int height) {
		super.onScreenSizeChanged(width, height);
		mHeight = height;
		mMainSwitcher.onScreenSizeChanged(width, height);		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {

		BitmapMixMode mm = null;
		// Keys other than the mode key are ignored here.
		if(key.equals(JunglePreferencesExtender.KEY_SWITCH_MODE) == false) {
			return;
		}
		
		String mode = sp.getString(key, JunglePreferencesExtender.DEFAULT_MODE_VALUE);		
		if(mode.equals(JunglePreferencesExtender.FAST_MODE_VALUE)) {
			Log.d(TAG, "Setting fast switch mode");
			mm = FAST_SWITCH_MIX_MODE;					
		} else if(mode.equals(JunglePreferencesExtender.SINGLE_MODE_VALUE)) {
			Log.d(TAG, "Setting single daytime mode");
			mm = SINGLE_DAYTIME_MIX_MODE;	
		} else if(mode.equals(JunglePreferencesExtender.REALTIME_MODE_VALUE)) {
			Log.d(TAG, "Setting realtime mode");
			mm = REAL_TIME_MIX_MODE;	
		} 
		
		// An unrecognised mode leaves the current mode in place; readPreferences runs before the
		// mode is installed so it starts configured.
		if(mm != null) {
			mm.readPreferences(sp);
			mMainSwitcher.setMixMode(mm);			
		}
	}
		
	@Override
	protected Rect performResourceLoading(Context context, ScaleRules sr) {
		// Kept so release can unregister from the same preferences.
		mContext = context;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.registerOnSharedPreferenceChangeListener(this);
		// Calling directly applies the stored mode now instead of waiting for a change.
		onSharedPreferenceChanged(sp, JunglePreferencesExtender.KEY_SWITCH_MODE);
		
		final ThemeReader r = this.getReader();

		final Map<BitmapSwitcher.BitmapType, Bitmap> resources = new HashMap<BitmapSwitcher.BitmapType, Bitmap>();
		
		final Bitmap day = r.loadBitmap(context, sr, "day");
		final Bitmap evening = r.loadBitmap(context, sr, "evening");
		final Bitmap night = r.loadBitmap(context, sr, "night");
		
		resources.put(BitmapSwitcher.BitmapType.DAY, day);
		resources.put(BitmapSwitcher.BitmapType.EVENING, evening);
		resources.put(BitmapSwitcher.BitmapType.NIGHT, night);
		mMainSwitcher.setBitmapResources(context, resources);
		
		final Bitmap sprites[] = new Bitmap[7]; // fire sprites "fire1" to "fire7"
		for(int i = 0; i < sprites.length; i ++) {
			sprites[i] = r.loadBitmap(context, sr, "fire" + (i + 1));
		}
		
		mMainSwitcher.setSpriteBitmaps(sprites);
		
		final int width = mMainSwitcher.getRenderWidth();
		mMainBitmapHeight = mMainSwitcher.getRenderHeight();

		// The content rect is the switcher's render size at origin 0,0.
		return new Rect(0, 0, width, mMainBitmapHeight);
	}



	@Override
	protected void performResourceReleasing() {
		// mContext is null if loading never ran, so there is nothing to unregister.
		if(mContext != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			sp.unregisterOnSharedPreferenceChangeListener(this);			
		}
		
		mMainSwitcher.releaseBitmapResources();
	}


	@Override
	public synchronized void renderBackground(Canvas canvas,
			int msOffsetSinceLastFrame) {
		
		// fix the bottom
		canvas.translate(0, mHeight - mMainBitmapHeight);
		mMainSwitcher.render(canvas, msOffsetSinceLastFrame);
		// Undoes the shift, e.g. screen 800 high and bitmap 600: down 200 to align bottoms, then
		// up 200, leaving the canvas as received.
		canvas.translate(0, -mHeight + mMainBitmapHeight);
	}

	@Override
	public void renderForeground(Canvas canvas, int msOffsetSinceLastFrame) {
		// nothing to do here
		
	}
	
	public void setMainBitmapSwitcher(BitmapSwitcher switcher) {
		mMainSwitcher = switcher;
	}
		
	public void setRippler(Rippler rippler) {
		// not used by this theme
	}
	
}
