/*
 * Relays three billing broadcasts to BillingService by starting it with an explicit intent that
 * carries the broadcast's extras, and only logs any other action. Purchase-state changes pass on
 * the signed data and its signature. Response codes pass on the request id and the code.
 * Notifications become a request to fetch purchase information for the given notification id.
 */
package com.brilevan.clockwallpaperlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives billing broadcasts and passes them on to the BillingService
 * (which it starts).
 */
public class BillingReceiver extends BroadcastReceiver
{
	private static final String TAG = "receiver";



	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals("com.appcoins.billing.PURCHASE_STATE_CHANGED"))
		{
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			// send signed data to service...
			Intent serviceIntent = new Intent("com.appcoins.billing.PURCHASE_STATE_CHANGED");
			serviceIntent.setClass(context, BillingService.class);
			serviceIntent.putExtra("inapp_signed_data", signedData);
			serviceIntent.putExtra("inapp_signature", signature);
			context.startService(serviceIntent);
		}
		else if (action.equals("com.appcoins.billing.RESPONSE_CODE"))
		{
			// A missing request id becomes -1 and a missing response code becomes the ordinal of
			// RESULT_ERROR, so the service always receives both extras.
			long requestId = intent.getLongExtra("request_id", -1);
			int responseCodeIndex = intent.getIntExtra("response_code",
					BillingService.ResponseCode.RESULT_ERROR.ordinal());
			Intent serviceIntent = new Intent("com.appcoins.billing.RESPONSE_CODE");
			serviceIntent.setClass(context, BillingService.class);
			serviceIntent.putExtra("request_id", requestId);
			serviceIntent.putExtra("response_code", responseCodeIndex);
			context.startService(serviceIntent);
		}
		else if (action.equals("com.appcoins.billing.IN_APP_NOTIFY"))
		{
			String notifyId = intent.getStringExtra("notification_id");
			// ask the service to fetch the purchase information
			Intent serviceIntent = new Intent("com.brilevan.clockwallpaperlib.GET_PURCHASE_INFORMATION");
			serviceIntent.setClass(context, BillingService.class);
			serviceIntent.putExtra("notification_id", notifyId);
			context.startService(serviceIntent);
		}
		else
		{
			Log.d(TAG, "received unknown response: " + action);
		}
	}

}
