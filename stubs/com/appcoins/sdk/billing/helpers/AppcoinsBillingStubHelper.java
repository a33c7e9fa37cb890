package com.appcoins.sdk.billing.helpers;

import android.os.IBinder;

import com.appcoins.billing.AppcoinsBilling;

/**
 * Stand-in for the billing SDK's helper: turns the binder the wallet hands over into its
 * AppcoinsBilling interface.
 */
public class AppcoinsBillingStubHelper {

	public static class Stub {

		/**
		 * Returns the interface the binder carries, or null when it carries none.
		 */
		public static AppcoinsBilling asInterface(IBinder binder) {
			return binder == null ? null : (AppcoinsBilling) binder.queryLocalInterface(AppcoinsBilling.DESCRIPTOR);
		}
	}
}
