/*
 * Settings entry that opens a 24-hour time picker and stores the chosen time under its key as a
 * Time.format2445 string. The picker starts from the stored value or the given default string, and
 * falls back to the current time when neither parses. As the user turns the picker, the validator
 * decides whether OK is enabled and supplies the toast text. onTimeSet checks the time again
 * before writing, so only accepted times reach the settings.
 */
package com.brilevan.forestlakewallpaper;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;
import android.view.Gravity;
import android.widget.TimePicker;
import android.widget.Toast;

public class SetTimePreference extends Preference implements TimePickerDialog.OnTimeSetListener {
	private static final String TAG = "SetTimePreference";

    public interface TimeValidator {
    	/**
    	 * Validate if time input by user is acceptable for the purpose of  the
    	 * validator and the preference.
    	 * 
    	 * @throws Exception if time not acceptable
    	 */
    	public void validateTime(int hour, int min)  throws Exception;
    }
    
	final private String mPrefsKey;
	/**
	 * Default string passed to getString, used when the key has not been stored yet.
	 */
	final private String mPrefsDefaultValue;
	
	/**
	 * Called without a null check from both the dialog and onTimeSet, so it must be non-null.
	 */
	final private TimeValidator mValidator;
	
	private TimePickerDialog mDialog;
	
	private final class CustomTimePickerDialog extends TimePickerDialog {
		/**
		 * The toast currently shown for an invalid time, or null; it lets one message stay up over
		 * a run of invalid times instead of stacking a new toast for each change.
		 */
		Toast mToast;
		
        public CustomTimePickerDialog(Context context, OnTimeSetListener callBack,
                int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        @Override
        public void onTimeChanged (TimePicker view, int hour, int minute) {
        	super.onTimeChanged(view, hour, minute);
        	
        	String message = null;
        	boolean enabled = false;
        	
        	try {
        		mValidator.validateTime(hour, minute);
        		enabled = true;
        	} catch (Exception e) {
        		message = e.getMessage();
        	}
        	
    		// The OK button follows every change, and a valid time also cancels the pending toast.
    		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
    		if (enabled) {
    			if (mToast != null) {
    				mToast.cancel();
    			}
    			mToast = null;
    		}
    			
    		// A new toast appears only when none is showing, so moving between invalid times keeps
    		// the first message.
    		if (!enabled && mToast == null) {
    			mToast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
    			mToast.setGravity(Gravity.BOTTOM, 0, 0);
    			mToast.show();
    		}
        }
    }
	
	public SetTimePreference(Context context, String prefsKey, String prefDefaultTimeString, TimeValidator validator) {
		super(context);
		mPrefsKey = prefsKey;
		mPrefsDefaultValue = prefDefaultTimeString;
		mValidator = validator;
		
	}
	
	private TimePickerDialog createDialog() {
		// Parsing replaces the current-time default only on success; a null string keeps the
		// current time.
		String prefTimeOfTransition = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(mPrefsKey, mPrefsDefaultValue);
		Time preSelectedTime = new Time();
    	preSelectedTime.setToNow();
    	if (prefTimeOfTransition != null) {
    		try {
    			preSelectedTime.parse(prefTimeOfTransition);
    		} catch (TimeFormatException e){
    			//just ignore on error, use default (current time)  
    			Log.d(TAG, "warning! ignoring bad time format, using current time!");
    		}
    	} else {
    		Log.d(TAG, "warning! no default value for key " + mPrefsKey + ", using current time!");
    	}
    	// The last argument selects the 24-hour view.
    	return new CustomTimePickerDialog(getContext(), this, preSelectedTime.hour, preSelectedTime.minute, true);
	}
	
	public TimePickerDialog getDialog(){
		return mDialog;
	}
	
	@Override
	public void onClick() {
		// A new dialog is built on each click, so it always starts from the latest stored value.
		mDialog = createDialog();
		mDialog.show();
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// A rejected time is only logged and not stored.
		try {
			mValidator.validateTime(hourOfDay, minute);
		} catch (Exception e) {
			Log.d(TAG, "exception: " + e.getMessage());
			return;
		}
		// Stores today's date with the chosen clock time; readers such as RealTimeMixMode use only
		// the hour and minute.
		Time newSunrise = new Time();
		newSunrise.setToNow();
		newSunrise.hour = hourOfDay;
		newSunrise.minute = minute;
		newSunrise.second = 0;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString(mPrefsKey, newSunrise.format2445());
		// commit writes synchronously, and listeners registered on the shared settings are
		// notified of the change.
		editor.commit();
	}
}
