package com.appcoins.sdk.billing;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Stand-in for the billing SDK's binder utility: binds to the wallet's billing service.
 */
public class WalletBinderUtil {

	public static boolean bindService(Context context, Intent intent, ServiceConnection connection, int flags) {
		return context.bindService(intent, connection, flags);
	}
}
