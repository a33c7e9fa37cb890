/*
 * Activity with two duration sliders: onCreate inflates the layout, finds both seek bars and fills
 * them through EditDurationsPreference.readDurationValues. OK writes both values back through
 * writeDurationValues and finishes, and Cancel finishes without writing.
 */
package com.brilevan.forestlakewallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

public class PreferencesActivity extends Activity {
		
	private SeekBar mTimeSwitchSpeed;	
	private SeekBar mTimeIdleSpeed;
		
	private final View.OnClickListener mOKListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Arguments go idle slider first, then switch slider, the same order as the read in
			// onCreate.
			EditDurationsPreference.writeDurationValues(PreferencesActivity.this, mTimeIdleSpeed, mTimeSwitchSpeed);
			PreferencesActivity.this.finish();
		}
	};
	
	private final View.OnClickListener mCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing is written, so slider changes are discarded.
			PreferencesActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.xml.set_durations_layout_activity);
		mTimeSwitchSpeed = (SeekBar)findViewById(R.id.timeRotationSeekBar);
		mTimeIdleSpeed = (SeekBar)findViewById(R.id.idleTimeDurationSeekBar);
		// Must run after both findViewById calls, since it fills the seek bars found there.
		EditDurationsPreference.readDurationValues(this, mTimeIdleSpeed, mTimeSwitchSpeed);
		
		Button okButton = (Button)findViewById(R.id.ok);
		okButton.setOnClickListener(mOKListener);
		
		Button cancelButton = (Button)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(mCancelListener);							
	}
	    
    
   
}
