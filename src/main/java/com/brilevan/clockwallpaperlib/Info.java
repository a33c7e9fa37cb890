/*
 * Shows the info layout, switching to the short hint text and the about title when the start
 * intent carries the show_short_version extra.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class Info extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        final Intent startIntent = getIntent();
        // Only the presence of the extra matters; its value is never read.
        if (startIntent.hasExtra("show_short_version")) {
            ((TextView) findViewById(R.id.text_hint)).setText(R.string.info_text_short);
            setTitle(R.string.about_title);
        } else {
            setTitle(R.string.info_title);
        }
    }
}
