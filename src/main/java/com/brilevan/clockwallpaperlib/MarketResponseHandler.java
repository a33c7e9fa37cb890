/*
 * Relays billing results to at most one listener held in a static field. Each process method reads
 * that field, logs and returns when none is set, and otherwise forwards its data to the matching
 * listener callback. A purchase response with RESULT_OK is also turned into a TRANSACTION_PENDING
 * purchase state change, so the listener hears two callbacks in that order. Registration and
 * removal are synchronized, while the process methods read the field without locking.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public class MarketResponseHandler {

	private static final String TAG = "market_response_handler";

	/**
	 * Base for the object that receives billing events: subclasses supply the abstract callbacks,
	 * and showing the buy page is handled here through the wrapped activity.
	 */
	public abstract static class OnResponseListener {
		private static final String TAG = "response_listener";
		private final Activity mActivity;
		private final Handler mHandler;
		private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
				IntentSender.class, Intent.class, int.class, int.class,
				int.class };
		private final Object[] mStartIntentSenderArgs = new Object[5];
		private Method mStartIntentSender;

		public OnResponseListener(Activity activity, Handler handler) {
			mActivity = activity;
			mHandler = handler;
			initCompatibilityLayer();
		}

		/**
		 * Looks up a public startIntentSender with the five parameter types of
		 * START_INTENT_SENDER_SIG on the activity's runtime class; a SecurityException or missing
		 * method leaves mStartIntentSender null instead of failing construction.
		 */
		private void initCompatibilityLayer() {
			try {
				mStartIntentSender = mActivity.getClass().getMethod(
						"startIntentSender", START_INTENT_SENDER_SIG);
			} catch (SecurityException e) {
				mStartIntentSender = null;
			} catch (NoSuchMethodException e) {
				mStartIntentSender = null;
			}
		}

		/** called with whether the response code of the billing support check is RESULT_OK. **/
		public abstract void onBillingSupported(boolean supported);

		/** called when this application is informed of purchase progress. */
		public abstract void onPurchaseStateChange(String developerPayload,
				String productId, BillingService.PurchaseState purchaseState,
				long purchaseTime, String orderId);

		/** called when this application is informed of the response code of a purchase request. */
		public abstract void onRequestPurchaseResponse(String productId,
				long requestId, BillingService.ResponseCode responseCode);

		/**
		 * Starts the buy page from the pending intent's sender with request code 1001, so the
		 * result reaches the activity's onActivityResult under that code; a send failure is only
		 * printed.
		 */
		public void onTimeToShowBuyPage(PendingIntent pendingIntent) {
			Log.d(TAG, "onTimeToShowBuyPage");
			try {
				mActivity
						.startIntentSenderForResult(pendingIntent
								.getIntentSender(), 1001, new Intent(), 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}

		public abstract void updateDiscountItemsInActivity();
	}

	/**
	 * The single current listener; registering replaces any earlier one.
	 */
	private static OnResponseListener mResponseListener;

	public static void processBuyPageIntentResponse(PendingIntent pendingIntent) {
		Log.d(TAG, "processing buy page intent...");

		// Notify the listener, if any.
		OnResponseListener listener = mResponseListener;
		// Reading the static once keeps the null check and the call on the same listener even if
		// it is swapped in between.
		if (listener == null) {
			Log.d(TAG, "no listener found to notify.");
			return;
		}
		listener.onTimeToShowBuyPage(pendingIntent);
	}

	public static void processPurchaseResponse(String developerPayload,
			String productId, BillingService.PurchaseState purchaseState,
			long purchaseTime, String orderId) {
		Log.d(TAG,
				"Received notification of purchase state change. " + "productId="
						+ productId + ", state=" + purchaseState);

		// Notify the listener, if any.
		OnResponseListener listener = mResponseListener;
		if (listener == null) {
			Log.d(TAG, "no listener found to notify.");
			return;
		}
		listener.onPurchaseStateChange(developerPayload, productId,
				purchaseState, purchaseTime, orderId);
	}

	public static void processResponse(Context context,
			BillingService.CheckBillingSupportRequest response,
			BillingService.ResponseCode responseCode) {
		// Notify the listener, if any.
		OnResponseListener listener = mResponseListener;
		if (listener == null) {
			Log.d(TAG, "no listener found to notify.");
			return;
		}
		// Only RESULT_OK counts as supported; every other code, including null, gives false.
		boolean supported = responseCode == BillingService.ResponseCode.RESULT_OK;
		listener.onBillingSupported(supported);
	}

	public static void processResponse(Context context,
			BillingService.PurchaseRequest request,
			BillingService.ResponseCode responseCode) {
		Log.d(TAG, "Received response to a purchase request: " + responseCode);

		// Notify the listener, if any.
		OnResponseListener listener = mResponseListener;
		if (listener == null) {
			Log.d(TAG, "no listener found to notify.");
			return;
		}
		listener.onRequestPurchaseResponse(request.getProductId(),
				request.getId(), responseCode);

		// On success, report the purchase as pending.
		if (responseCode == BillingService.ResponseCode.RESULT_OK) {
			// Sent after the response callback, with a null payload and order id and a purchase
			// time of 0.
			processPurchaseResponse(null, request.getProductId(),
					BillingService.PurchaseState.TRANSACTION_PENDING, 0, null);
		}
	}

	public static void processUpdateDiscountItems() {
		// Notify the listener, if any.
		OnResponseListener listener = mResponseListener;
		if (listener == null) {
			Log.d(TAG, "no listener found to notify.");
			return;
		}
		listener.updateDiscountItemsInActivity();
	}

	public static synchronized void registerResponseListener(
			OnResponseListener listener) {
		mResponseListener = listener;
	}

	public static synchronized void unregisterResponseListener(
			OnResponseListener listener) {
		// Clears the slot whatever listener is passed in.
		mResponseListener = null;
	}

}
