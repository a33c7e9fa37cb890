/*
 * Lets the user pick the stored "fireflies_factor" float with a seek bar in a dialog. A click
 * builds a new dialog, sets the bar from the stored value through percent, and shows it. OK turns
 * the bar position back into a factor through value and commits it, and Cancel closes without
 * saving. Position 0 maps to LESS_FACTOR, which is 1, and position 100 maps to MORE_FACTOR, which
 * is 14.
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

public class TuneFirefliesPreference extends Preference {

	private static final float LESS_FACTOR = 1f;
	private static final float MORE_FACTOR = 14f;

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

	public TuneFirefliesPreference(Context context) {
		super(context);
	}

	// to determine how much percent of a value x is in a range r1:r2
	private static float percent(float x, float r1, float r2) {
        return (r1-x)*100/(r1-r2);
	}

	private void readDurationValues() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// With the default 7, percent gives (1 - 7) * 100 / (1 - 14) = 46.15, which rounds to
		// position 46.
		float dc = prefs.getFloat("fireflies_factor", 7);
		SeekBar seekBar = ((SeekBar) mDialog.findViewById(R.id.tunefirefliesFactorBar));
		seekBar.setProgress(Math.round(percent(dc, LESS_FACTOR, MORE_FACTOR)));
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

		SeekBar seekBar = ((SeekBar) mDialog.findViewById(R.id.tunefirefliesFactorBar));
		// Position 46 gives 1 - 46 * (1 - 14) / 100 = 6.98, so pressing OK on an unchanged bar can
		// shift the stored value slightly because of the rounding on read.
		float dc = value(seekBar.getProgress(), LESS_FACTOR, MORE_FACTOR);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		prefs.edit().putFloat("fireflies_factor", dc).commit();
	}

	public void createDialog() {
		mDialog = new Dialog(getContext());
		mDialog.setContentView(R.layout.tune_fireflies);
		mDialog.setTitle(R.string.tune_fireflies_factor_title);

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
