package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A Preference with an icon. Where Preference.setIcon(Drawable) exists it is
 * called through reflection; otherwise a custom layout shows the icon.
 */
public class IconPreferenceScreen
    extends Preference {

  private static final String TAG = "IconPreference";

  private Drawable mIcon;

  // Reference to Preference.setIcon(Drawable).
  private static Method mSetIcon_Method;

  static {
    initCompatibility();
  } // end of invocation of static initialization routine.

  private static void
      initCompatibility() {
    try {
      mSetIcon_Method =
          Preference.class.getMethod("setIcon", new Class[] {Drawable.class});
    } catch (NoSuchMethodException e) {
      /* ignore */
    } // endtry.
  } // end of initCompatibility routine.

  public IconPreferenceScreen(Context context, AttributeSet attrs) {

    this(context, attrs, 0);

  } // end of IconPreferenceScreen constructor.

  public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);

    TypedArray a =
        context
            .obtainStyledAttributes(attrs, R.styleable.IconPreferenceScreen, defStyle, 0);

    Drawable icon =
        a.getDrawable(R.styleable.IconPreferenceScreen_pref_icon);
    a.recycle();

    if (mSetIcon_Method == null) {

      setLayoutResource(R.layout.preference_icon);
      mIcon = icon;
    } else {
      if (callSetIcon(icon)) {
        mIcon = icon;
      }
    }
    // endif.
  } // end of IconPreferenceScreen (long) constructor.

  public IconPreferenceScreen(Context context, Drawable customIcon) {

    super(context);

    if (mSetIcon_Method == null) {

      setLayoutResource(R.layout.preference_icon);
      mIcon = customIcon;
    } else {
      if (callSetIcon(customIcon)) {
        mIcon = customIcon;
      }
    }
    // endif.
  }
  // end of IconPreferenceScreen (short) constructor.

  public Drawable
      getCustomIcon() {

    return mIcon;
  } // end of getCustomIcon method.

  @Override
  public void
      onBindView(View view) {

    super.onBindView(view);

    if (mSetIcon_Method == null) {

      ImageView imageView = (ImageView) view.findViewById(R.id.icon);
      if (imageView != null) {

        if (mIcon != null) {
          imageView.setImageDrawable(mIcon);
        }

      } // endif.
    }

  } // end of onBindView method.

  /**
   * Sets the custom icon.
   *
   * @param customIcon The custom icon to display with the preference. Without
   *         Preference.setIcon(Drawable) it is shown through the custom layout.
   */
  public void
      setCustomIcon(Drawable customIcon) {

    if (mSetIcon_Method == null) {

      if ((customIcon == null && mIcon != null) || (customIcon != null && !customIcon
          .equals(mIcon))) {

        mIcon = customIcon;
        notifyChanged();
      } // endif.
    }
    else {
      if (callSetIcon(customIcon)) {
        mIcon = customIcon;
      }
    } // endif.

  } // end of setCustomIcon method.

  // Returns true when Preference.setIcon(Drawable) was called without an error.
  private boolean callSetIcon(Drawable drawable){
    try {
      mSetIcon_Method.invoke(this, drawable);
      return true;
    }
    catch (IllegalArgumentException e) {
      Log.d(TAG, "failed to set icon");
      e.printStackTrace();
    }
    catch (IllegalAccessException e) {
      Log.d(TAG, "failed to set icon");
      e.printStackTrace();
    }
    catch (InvocationTargetException e) {
      Log.d(TAG, "failed to set icon");
      e.printStackTrace();
    } // endtry.
    return false;
  }
} // end of IconPreferenceScreen class.
