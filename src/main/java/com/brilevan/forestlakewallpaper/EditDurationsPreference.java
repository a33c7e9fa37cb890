package com.brilevan.forestlakewallpaper;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

/**
 * Preference that opens a dialog with two seek bars for the FastSwitchMixMode daytime and switch
 * durations, stored in ms.
 */
public class EditDurationsPreference extends Preference {

	private Dialog mDialog;

	/**
	 * Reacts to clicking of the 'OK' button
	 */
	private final View.OnClickListener mOnOkClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Runs before mDialog is cleared, since the seek bars are found through mDialog.
			writeDurationValues(getContext(), (SeekBar) mDialog.findViewById(R.id.idleTimeDurationSeekBar),
					(SeekBar) mDialog.findViewById(R.id.timeRotationSeekBar));
			mDialog.dismiss();
			mDialog = null;
		}
	};

	/**
	 * Reacts to clicking of the 'Cancel' button
	 */
	private final View.OnClickListener mOnCancelClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mDialog.cancel();
			mDialog = null;
		}
	};

	/**
	 * Creates new instance of the preference.
	 * @param context
	 */
	public EditDurationsPreference(Context context) {
		super(context);
	}

	/**
	 * Reads values of `daytime` and `switch rotation` duration from
	 * <code>PreferenceManager</code> and sets their values to the appropriate
	 * seek bars of the dialog, or of the durations screen.
	 */
	static void readDurationValues(Context context, SeekBar daytimeBar, SeekBar switchTimeBar) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int durationMs = settings.getInt(
									FastSwitchMixMode.KEY_DAYTIME_DURATION, 
									FastSwitchMixMode.DEFAULT_DAYTIME_DURATION);
		int rotationMs = settings.getInt(
									FastSwitchMixMode.KEY_SWITCH_DURATION, 
									FastSwitchMixMode.DEFAULT_SWITCH_ANIM_DURATION);
		// Bar runs 0..100 over MIN..MAX daytime duration: the default 6000 ms gives 100 * 5000 /
		// 29000 = 17.
		int durationPercent = (100 * (durationMs - FastSwitchMixMode.MIN_DAYTIME_DURATION))
								/  (FastSwitchMixMode.MAX_DAYTIME_DURATION - FastSwitchMixMode.MIN_DAYTIME_DURATION);
		// This bar is inverted, 0 meaning the longest switch. It scales with the daytime bounds,
		// which equal the switch bounds (1000..30000). The default 7000 ms gives 100 * 23000 /
		// 29000 = 79.
		int rotationPercent = 100 * (FastSwitchMixMode.MAX_DAYTIME_DURATION - rotationMs)
								/  (FastSwitchMixMode.MAX_DAYTIME_DURATION - FastSwitchMixMode.MIN_DAYTIME_DURATION);
		daytimeBar.setProgress(durationPercent);
		switchTimeBar.setProgress(rotationPercent);
	}
	
	/**
	 * Reads values of user-specified durations from the seek bars and writes 
	 * them into the {@link SharedPreferences}.
	 */
	static void writeDurationValues(Context context, SeekBar daytimeBar, SeekBar switchTimeBar) {
		// Inverse of readDurationValues; integer division means a round trip can change the value:
		// 6000 ms reads as 17, which writes back 1000 + 29000 * 17 / 100 = 5930.
		int daytimeDurationMs = FastSwitchMixMode.MIN_DAYTIME_DURATION + 
				(FastSwitchMixMode.MAX_DAYTIME_DURATION - FastSwitchMixMode.MIN_DAYTIME_DURATION) * daytimeBar.getProgress() / 100;
		// Progress 100 stores 1000 ms and progress 0 stores 30000 ms.
		int switchDurationMs = FastSwitchMixMode.MAX_DAYTIME_DURATION - 
				(FastSwitchMixMode.MAX_DAYTIME_DURATION - FastSwitchMixMode.MIN_DAYTIME_DURATION) * switchTimeBar.getProgress() / 100;
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(
				                        context).edit();
		settings.putInt(FastSwitchMixMode.KEY_DAYTIME_DURATION, 
				        daytimeDurationMs);
		settings.putInt(FastSwitchMixMode.KEY_SWITCH_DURATION, 
				        switchDurationMs);
		// commit writes synchronously before returning.
		settings.commit();
	}

	/**
	 * Creates dialog that the preference shows on click.
	 */
	public void createDialog() {
		// create view from the XML layout
		Context context = getContext();
		mDialog = new Dialog(context);
		mDialog.setContentView(R.layout.set_durations_layout);
		mDialog.setTitle(R.string.durations_dialog_title);
		View okButton = mDialog.findViewById(R.id.button_ok);
		View cancelButton = mDialog.findViewById(R.id.button_cancel);
		okButton.setOnClickListener(mOnOkClicked);
		cancelButton.setOnClickListener(mOnCancelClicked);
	}

	/**
	 * Returns dialog that the preference shows on click.
	 * May be called only after the {@link #onClick}
	 */
	public Dialog getDialog() {
		return mDialog;
	}

	@Override
	public void onClick() {
		// The dialog must exist before readDurationValues looks up its seek bars; every click
		// builds a new one.
		createDialog();
		readDurationValues(getContext(), (SeekBar) mDialog.findViewById(R.id.idleTimeDurationSeekBar),
				(SeekBar) mDialog.findViewById(R.id.timeRotationSeekBar));
		mDialog.show();		
	}
}
