/*
 * Lets the user pick the stored "speed_factor" float with a seek bar in a dialog. A click builds a
 * new dialog, sets the bar from the stored value through percent, and shows it. OK turns the bar
 * position back into a factor through value and commits it, and Cancel closes the dialog without
 * saving. Position 0 maps to SLOW_FACTOR and position 100 maps to FAST_FACTOR.
 */
package com.brilevan.rinkcommonhelpers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

public class MovementSpeedPreference extends Preference {

	private static final float FAST_FACTOR = 0.328f;
	private static final float SLOW_FACTOR = 1.472f;

	private Dialog mDialog;

	private final View.OnClickListener mOnOkClicked = new View.OnClickListener() {

		public void onClick(View v) {
			writeDurationValues();
			mDialog.dismiss();
		}
	};
	private final View.OnClickListener mOnCancelClicked = new View.OnClickListener() {

		public void onClick(View v) {
			mDialog.cancel();
		}
	};

	public MovementSpeedPreference(Context context) {
		super(context);
	}

	// to determine how much percent of a value x is in a range r1:r2
	private static float percent(float x, float r1, float r2) {
        return (r1-x)*100/(r1-r2);
	}

	private void readDurationValues() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// With the default 1, percent gives (1.472 - 1) * 100 / 1.144 = 41.26, which rounds to
		// position 41.
		float dc = prefs.getFloat("speed_factor", 1);
		SeekBar seekBar = ((SeekBar) mDialog.findViewById(R.id.speedFactorBar));
		seekBar.setProgress(Math.round(percent(dc, SLOW_FACTOR, FAST_FACTOR)));
	}

	// from 0:100 to r1:r2
	private static float value(float x, float r1, float r2) {
        return r1-x*(r1-r2)/100;
	}

	private void writeDurationValues() {
		// If no dialog has been created, this returns without saving anything.
		if (mDialog == null) {
			Log.d("7art", "dialog is null! how did this happen?");
			return;
		}

		SeekBar seekBar = ((SeekBar) mDialog.findViewById(R.id.speedFactorBar));
		// Position 41 gives 1.472 - 41 * 1.144 / 100 = 1.003, so pressing OK without moving the
		// bar can shift the stored value slightly because of the rounding on read.
		float dc = value(seekBar.getProgress(), SLOW_FACTOR, FAST_FACTOR);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		prefs.edit().putFloat("speed_factor", dc).commit();
	}

	public void createDialog() {
		mDialog = new Dialog(getContext());
		mDialog.setContentView(R.layout.movement_speed);
		mDialog.setTitle(R.string.movement_speed_factor_title);

		View okButton = mDialog.findViewById(R.id.button_ok);
		View cancelButton = mDialog.findViewById(R.id.button_cancel);
		okButton.setOnClickListener(mOnOkClicked);
		cancelButton.setOnClickListener(mOnCancelClicked);
	}

	public Dialog getDialog() {
		return mDialog;
	}

	@Override
	public void onClick() {
		// The dialog must exist before readDurationValues looks up its seek bar, so this order is
		// required.
		createDialog();
		readDurationValues();
		mDialog.show();
	}

}
