/*
 * Lets the user pick the stored "particles_factor" float with a seek bar in a dialog. A click
 * builds a new dialog, sets the bar from the stored value through percent, and shows it. OK turns
 * the bar position back into a factor through value and commits it, and Cancel closes without
 * saving. Position 0 maps to LOW_FACTOR, which is 99, and position 100 maps to HIGH_FACTOR, which
 * is 1, so higher positions store smaller values.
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

public class TuneParticlesPreference extends Preference {

	private static final float LOW_FACTOR = 99f;
	private static final float HIGH_FACTOR = 1f;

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

	public TuneParticlesPreference(Context context) {
		super(context);
	}

	// to determine how much percent of a value x is in a range r1:r2
	private static float percent(float x, float r1, float r2) {
        return (r1-x)*100/(r1-r2);
	}

	private void readDurationValues() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// With the default 50, percent gives (99 - 50) * 100 / 98 = 50 exactly.
		float dc = prefs.getFloat("particles_factor", 50);
		SeekBar seekBar = ((SeekBar) mDialog.findViewById(R.id.tuneparticlesFactorBar));
		seekBar.setProgress(Math.round(percent(dc, LOW_FACTOR, HIGH_FACTOR)));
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

		SeekBar seekBar = ((SeekBar) mDialog.findViewById(R.id.tuneparticlesFactorBar));
		// Position 50 gives 99 - 50 * 98 / 100 = 50, so the default survives a read and save
		// unchanged, and position 100 stores 1.
		float dc = value(seekBar.getProgress(), LOW_FACTOR, HIGH_FACTOR);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		prefs.edit().putFloat("particles_factor", dc).commit();
	}

	public void createDialog() {
		mDialog = new Dialog(getContext());
		mDialog.setContentView(R.layout.tune_particles);
		mDialog.setTitle(R.string.tune_particles_factor_title);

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
