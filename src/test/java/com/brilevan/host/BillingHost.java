package com.brilevan.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brilevan.clockwallpaperlib.BillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for BillingService: hands each service intent that was started to it, as the
 * system does (create once, then onStartCommand for each).
 */
public class BillingHost {

	private ServiceController<BillingService> mBilling;
	private int mStartId;

	public void run() {
		for (Intent started; ; ) {
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started == null) {
				return;
			}
			if (mBilling == null) {
				mBilling = Robolectric.buildService(BillingService.class, started).create();
			}
			mBilling.withIntent(started).startCommand(0, ++mStartId);
		}
	}

	public void stop() {
		if (mBilling != null) {
			mBilling.destroy();
		}
	}
}
