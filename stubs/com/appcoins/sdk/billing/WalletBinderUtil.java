package com.appcoins.sdk.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the billing SDK's binder utility: binds to the wallet's billing service when a
 * wallet answers the intent; otherwise connects the unpaid stand-in wallet in this process, on the
 * main thread after the call has returned, as a bind does.
 */
public class WalletBinderUtil {

	public static boolean bindService(Context context, Intent intent, ServiceConnection connection, int flags) {
		if (context.getPackageManager().resolveService(intent, 0) == null) {
			ComponentName wallet = new ComponentName(context, UnpaidWallet.class);
			new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(wallet, new UnpaidWallet()));
			return true;
		}
		return context.bindService(intent, connection, flags);
	}
}
