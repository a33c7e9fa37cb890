package com.appcoins.sdk.billing;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Stand-in for the billing SDK's binder utility: binds to the wallet's billing service, when a
 * wallet is installed to answer the intent.
 */
public class WalletBinderUtil {

	public static boolean bindService(Context context, Intent intent, ServiceConnection connection, int flags) {
		if (context.getPackageManager().resolveService(intent, 0) == null) {
			return false;
		}
		return context.bindService(intent, connection, flags);
	}
}
