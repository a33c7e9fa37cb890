package com.brilevan.sevenartlib;

import android.content.res.Resources;
import android.util.Log;
import android.util.SparseArray;

/**
 * Simple {@link ThemeFactory} implementation.
 * 
 * <p>
 * This type of factory expects that all of the themes have accessors with same
 * declaration. For newly added themes, you can add mapping of custom resource
 * id to appropriate theme type, using {@link #addResourceMapping(int, Class)}.
 * Resources without a mapping are created with the default theme type set by
 * {@link #setDefaultMapping(Class)}.
 * </p>
 * 
 * <p>
 * Custom implementation allows arbitrary declaration of themes' accessors and
 * differentiation of them.
 * </p>
 */
public class MappingThemeFactory implements ThemeFactory {

	private static final String TAG = "MappingFactory";
	/**
	 * The default mapping is stored under key 0, so resource id 0 cannot also carry its own
	 * mapping.
	 */
	private static final int DEFAULT_MAPPING_IDX = 0;

	private final ScaleRules mRules;
	private final SparseArray<Class<? extends AbstractTheme>> mMap = new SparseArray<Class<? extends AbstractTheme>>();

	private MappingThemeFactory(ScaleRules rules) {
		mRules = rules;
	}

	public static MappingThemeFactory newInstance(ScaleRules rules) {
		return new MappingThemeFactory(rules);
	}

	public static MappingThemeFactory newInstance(Class<? extends AbstractTheme> defaultTheme,
			ScaleRules rules) {
		MappingThemeFactory f = new MappingThemeFactory(rules);
		f.setDefaultMapping(defaultTheme);
		return f;
	}

	public void addResourceMapping(int resId, Class<? extends AbstractTheme> themeType) {
		// Both checks reject 0, because key 0 is reserved for the default theme type.
		if (resId == 0 || resId == DEFAULT_MAPPING_IDX) {
			throw new IllegalArgumentException("resource id is 0");
		}
		mMap.put(resId, themeType);
	}

	@Override
	public Theme create(ThemePackReader.ThemeResource resId) {
		// Id 0 skips the lookup and goes straight to the default mapping.
		Class<? extends AbstractTheme> themeClass = resId.resId == 0 ? null : mMap
				.get(resId.resId);
		if (themeClass == null) {
			themeClass = mMap.get(DEFAULT_MAPPING_IDX);
		}
		if (themeClass != null) {
			try {
				// Needs an accessible no-argument constructor; a failure is logged and the method
				// falls through to return null.
				AbstractTheme instance = themeClass.newInstance();
				instance.setResourceId(resId.resId);
				return instance;
			} catch (InstantiationException e) {
				Log.d(TAG, "failed to create an instance of theme, stack trace follows.");
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Log.d(TAG, "failed to create an instance of theme, stack trace follows.");
				e.printStackTrace();
			}
		}
		// Reached when neither a specific nor a default mapping exists, or when instantiation
		// failed.
		return null;
	}

	@Override
	public ScaleRules createScaleRules(Resources res) {
		// The same rules object is returned for every call; res is not consulted.
		return mRules;
	}

	/**
	 * Sets specified theme as default. Used by
	 * {@link #create(ThemePackReader.ThemeResource)} method when no mapping
	 * found for target resource id.
	 */
	public void setDefaultMapping(Class<? extends AbstractTheme> themeClass) {
		mMap.put(DEFAULT_MAPPING_IDX, themeClass);
	}
}
