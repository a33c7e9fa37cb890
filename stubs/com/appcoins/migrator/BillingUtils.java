package com.appcoins.migrator;

import android.content.Context;
import android.content.ServiceConnection;

/**
 * Stand-in for the billing SDK's migration helpers: where the wallet's billing service is found,
 * the payload handed to a purchase, and unbinding.
 */
public class BillingUtils {

	public static String getBillingServiceActionProxy() {
		return "com.appcoins.wallet.iab.action.BIND";
	}

	public static String getBillingServicePackageProxy() {
		return "com.appcoins.wallet";
	}

	public static String buildIntentPayload(String developerPayload) {
		return developerPayload;
	}

	public static void unbindServiceProxyWallet(Context context, ServiceConnection connection) {
		context.unbindService(connection);
	}
}
