package com.appcoins.sdk.billing.helpers;

import android.os.IBinder;

import com.appcoins.billing.AppcoinsBilling;
import com.appcoins.sdk.billing.UnpaidWallet;

/**
 * Stand-in for the billing SDK's helper: turns the binder the wallet hands over into its
 * AppcoinsBilling interface.
 */
public class AppcoinsBillingStubHelper {

	public static class Stub {

		/**
		 * Returns the interface the binder carries; for one that carries none (another process's
		 * wallet, whose interface is not rebuilt here), the unpaid stand-in wallet.
		 */
		public static AppcoinsBilling asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			AppcoinsBilling wallet = (AppcoinsBilling) binder.queryLocalInterface(AppcoinsBilling.DESCRIPTOR);
			return wallet != null ? wallet : new UnpaidWallet();
		}
	}
}
