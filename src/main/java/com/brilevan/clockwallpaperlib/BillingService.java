/*
 * Runs an Android service that turns action intents into billing calls against a bound wallet
 * billing service, connecting only when a request needs it. onStart sends each action to a process
 * method, which builds a Request subclass and calls startRequest. If the binder is not connected
 * yet, the request is queued in the static pending list and a bind is issued; onServiceConnected
 * later drains that queue through runPendingRequests. Requests whose doRun returns a non-negative
 * id are kept in the static sent map, so a later response-code intent can route its result back to
 * them. Results go to MarketResponseHandler, and restoring transactions records owned items
 * through BillingProductStateManager.
 */
package com.brilevan.clockwallpaperlib;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.appcoins.billing.AppcoinsBilling;
import com.appcoins.migrator.BillingUtils;
import com.appcoins.migrator.Utils;
import com.appcoins.sdk.billing.WalletBinderUtil;
import com.appcoins.sdk.billing.helpers.AppcoinsBillingStubHelper;
import com.billing.Purchase;
import com.billing.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;

public class BillingService extends Service implements ServiceConnection
{
	private static final String TAG = "billing_service";
	public static final boolean USE_TRANSACTION_BUG_WORKAROUND = true;

	/**
	 * Keyed by the id that doRun returned. An entry is removed when a response-code intent
	 * carrying that id arrives. Being static, it is shared by every instance of this service in
	 * the process.
	 */
	private static HashMap<Long, Request> mSentRequests;
	/**
	 * First-in, first-out queue of requests waiting for the binder. runPendingRequests drains it
	 * from the head.
	 */
	private static LinkedList<Request> mPendingRequests;
	public static final String ITEM_TYPE_INAPP = "inapp";	
	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect or on any
	 * RemoteException. startRequest uses it to choose between running a request now and queuing
	 * it.
	 */
	private AppcoinsBilling mBillingService;

	private boolean mBindResult;
	
	static
    {
        mSentRequests = new HashMap<Long, Request>();
        mPendingRequests = new LinkedList<Request>();
    }

	public static enum PurchaseState
	{
		PURCHASED, CANCELED, REFUNDED, TRANSACTION_PENDING;
		
		/**
		 * Maps an integer to a state by ordinal: 0 PURCHASED, 1 CANCELED, 2 REFUNDED, 3
		 * TRANSACTION_PENDING. Any value out of range, such as -1 or 4, falls back to CANCELED
		 * instead of throwing.
		 */
		public static PurchaseState valueOf(int responseCode)
		{
			PurchaseState[] values = values();
			{
				if ((responseCode < 0) || (responseCode >= values.length)) 
				{
					return CANCELED;
				}
				return values[responseCode];			
			}
		}
	}
	
	public static enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR, RESULT_ALREADY_OWNED;

		/**
		 * Maps by ordinal, so 7 gives RESULT_ALREADY_OWNED, and 8 or any negative value gives
		 * RESULT_ERROR. Code 2 maps to RESULT_SERVICE_UNAVAILABLE, although getResponseDesc labels
		 * that code Unknown.
		 */
		public static ResponseCode valueOf(int index)
		{
			ResponseCode[] values = values();
			{
				if ((index < 0) || (index >= values.length)) 
				{
					return RESULT_ERROR;
				}
				return values[index];
			}
		}
	}


	/**
	 * Returns "code:text" from one of two tables. Codes at or below -1000 index the helper table
	 * by -1000 minus the code: -1003 gives index 3, "-1003:Purchase signature verification
	 * failed", and -1011 is out of range and gives "-1011:Unknown IAB Helper Error". Codes from 0
	 * to 8 index the first table directly; 9 gives "9:Unknown".
	 */
	public static String getResponseDesc(int code)
	{
		String[] iab_msgs = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/");
		String[] iabhelper_msgs = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt".split("/");

        if (code <= -1000) 
        {
            int index = -1000 - code;
            if (index >= 0 && index < iabhelper_msgs.length)
            {
            	return iabhelper_msgs[index];
            }
            else 
            {            
	            return String.valueOf(code) + ":Unknown IAB Helper Error";
            }
        }
        else if (code < 0 || code >= iab_msgs.length)
        {
            return String.valueOf(code) + ":Unknown";
        }
        else
        {
            return iab_msgs[code];
        }
	}
		
	/**
	 * Inner rather than static, so subclasses can reach mBillingService and the enclosing
	 * service's Context methods. Each subclass supplies doRun, which makes the remote call and
	 * returns either an id to track or a negative value meaning the request is not tracked.
	 */
	abstract class Request
	{
		private long mId;

		/**
		 * Passed to stopSelf once the pending queue empties. A value of -1 marks a request that
		 * must not stop the service.
		 */
		private final int mStartId;

		public Request(int startId)
		{
			this.mStartId = startId;
		}

		abstract String getLogName();

		protected void onResponseReceived(ResponseCode response)
		{
		}

		/**
		 * Returns true when the call ran or was queued to run after binding. Returns false on a
		 * RemoteException or a failed bind. The id is whatever doRun returns, so a request
		 * returning a response code such as 0 is stored under that key and replaces any earlier
		 * entry with the same key.
		 */
		public boolean startRequest()
		{
			Log.d(TAG, "Starting request: " + getLogName());
			if (mBillingService != null) 
			{
				try
				{
					this.mId = doRun();
					if (mId >= 0)
					{
						mSentRequests.put(this.mId, this);						
					}
					return true;
				}
				catch (RemoteException e)
				{
					onRemoteException(e);
				}
				// onRemoteException has already cleared the binder, so returning false lets
				// runPendingRequests rebind.
				return false;
			}
			Log.d(TAG, "billing service not connected, issuing connection");
			// The request is queued only when the bind call is accepted. A failed bind has already
			// reported billing as unavailable inside bindToMarketService.
			if (bindToMarketService())
			{
				Log.d(TAG, "marking this request as pending");
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}


		public int getStartId()
		{
			return this.mStartId;
		}

		protected abstract long doRun() throws RemoteException;

		/**
		 * Clearing the binder makes the next startRequest bind again instead of calling through a
		 * dead connection.
		 */
		protected void onRemoteException(RemoteException e)
		{
			Log.d(TAG, "Got remote exception!");
			mBillingService = null;
		}

		public long getId()
		{
			return this.mId;
		}
	}


	class CheckBillingSupportRequest extends Request
	{
		public CheckBillingSupportRequest(int startId)
		{
			super(startId);
		}

		String getLogName()
		{
			return "[check_billing_support]";
		}

		/**
		 * Checks in-app support at API version 3 and handles the answer at once. It returns -1 so
		 * the request is never stored in mSentRequests.
		 */
		protected long doRun() throws RemoteException
		{
			ResponseCode response = ResponseCode.valueOf(mBillingService.isBillingSupported(3, getPackageName(), ITEM_TYPE_INAPP));
			onResponseReceived(response);
			return -1L;
		}

		protected void onResponseReceived(ResponseCode response)
		{
			MarketResponseHandler.processResponse(BillingService.this, this, response);
		}
	}

	class PurchaseRequest extends Request
	{
		private final String mProductId;
		private final String mPayload;

		public PurchaseRequest(int startId, String productId, String payload)
		{
			super(startId);
			this.mProductId = productId;
			this.mPayload = payload;
		}

		String getLogName()
		{
			return "[purchase]";
		}

		/**
		 * Asks for a buy intent with the payload wrapped by BillingUtils.buildIntentPayload. A
		 * missing BUY_INTENT returns -1, so nothing is tracked. Otherwise the pending intent goes
		 * to MarketResponseHandler, and the bundle's response code becomes the request's id.
		 */
		protected long doRun() throws RemoteException
		{
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", this.mProductId);
			if (this.mPayload != null)
			{
				request.putString("DEVELOPER_PAYLOAD", this.mPayload);
			}
			Bundle response = mBillingService.getBuyIntent(3, getPackageName(), this.mProductId, ITEM_TYPE_INAPP, BillingUtils.buildIntentPayload(this.mPayload));
			Utils.addEventPurchaseIntent(getPackageName(), this.mProductId);
			PendingIntent intent = (PendingIntent)response.getParcelable("BUY_INTENT");
			if (intent == null)
			{
				Log.d(TAG, "Error when requesting purchase: null pending intent");
				return -1L;
			}
			MarketResponseHandler.processBuyPageIntentResponse(intent);			
			return getResponseCodeFromBundle(response);
		}

		protected void onResponseReceived(ResponseCode response)
		{
			MarketResponseHandler.processResponse(BillingService.this, this, response);
		}

		public String getProductId()
		{
			return this.mProductId;
		}
	}


	class ConfirmNotificationsRequest extends Request
	{
		private final String[] mIdList;

		public ConfirmNotificationsRequest(int startId, String[] ids)
		{
			super(startId);
			this.mIdList = ids;
		}

		String getLogName()
		{
			return "[confirm_notifications]";
		}

		/**
		 * Returns 0, so startRequest records this request under id 0.
		 */
		protected long doRun() throws RemoteException
		{
			makeRequestBundle("CONFIRM_NOTIFICATIONS").putStringArray("NOTIFY_IDS", this.mIdList);
			return 0L;
		}
	}

	class GetPurchaseInfoRequest extends Request
	{
		private final String mNotificationId;
		private long mUniqueNonce;

		public GetPurchaseInfoRequest(int startId, String notificationId)
		{
			super(startId);
			this.mNotificationId = notificationId;
		}

		String getLogName()
		{
			return "[get_purchase_info]";
		}

		/**
		 * A fresh nonce is generated before the remote call, and onRemoteException forgets it if
		 * the call throws. The bundle's response code is returned as the id.
		 */
		protected long doRun() throws RemoteException
		{
			this.mUniqueNonce = BillingSecurityUtils.generateNonce();
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", this.mUniqueNonce);
			request.putStringArray("NOTIFY_IDS", new String[]{this.mNotificationId});
			Bundle response = mBillingService.getSkuDetails(3, getPackageName(), ITEM_TYPE_INAPP, request);
			return getResponseCodeFromBundle(response);
		}

		protected void onRemoteException(RemoteException e)
		{
			super.onRemoteException(e);
			BillingSecurityUtils.forgetNonce(this.mUniqueNonce);
		}
	}	
	
	public class RestoreTransactionsRequest extends Request
	{
		private long mUniqueNonce;
		private String mSignatureBase64 = SevenArtPreferencesActivity.KEY_Signature64;
		private int response;

		public RestoreTransactionsRequest(int startId)
		{
			super(startId);
		}

		String getLogName()
		{
			return "[restore_transactions]";
		}

		/**
		 * Pages through getPurchases and records PURCHASED for each item whose signature verifies.
		 * A non-OK page returns its code at once. A page missing any of the three lists returns
		 * -1002, which getResponseDesc describes as a bad response. When paging completes,
		 * discount items are refreshed and the last page's code is returned, normally 0.
		 */
		protected long doRun() throws RemoteException
		{
			mUniqueNonce = BillingSecurityUtils.generateNonce();

			BillingProductStateManager mProductStateManager = new BillingProductStateManager(getApplicationContext());
			
            String continueToken = null;

            // Page through owned items until no continuation token is returned
            do
            {
                logDebug("Calling getPurchases with continuation token: " + continueToken);
                Bundle ownedItems = mBillingService.getPurchases(3, getPackageName(), ITEM_TYPE_INAPP, continueToken);

                this.response = getResponseCodeFromBundle(ownedItems);
                logDebug("Owned items response: " + String.valueOf(response));

                if (response != ResponseCode.RESULT_OK.ordinal())
                {
                    logDebug("getPurchases() failed: " + getResponseDesc(response));
                    return response;
                }
                if (!(ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")) ||
                    !(ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")) ||
                    !(ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))) {
                    logError("Bundle returned from getPurchases() doesn't contain required fields.");
                    return -1002;
                }

                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                 
                // The three lists are read by the same index, so the sku and signature lists must
                // be at least as long as the data list.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);
                    if (Security.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlqtf+aRSpCWxBiBzRWUZdxWUJBIj4K3l7i9I2vVR14G9Nr3SzLm3GyFcyCQlVM0UaWRzEEcNLOVAMdtrnvYGjsKwpHwQEyHpjTCIcuJLFqjPcf5+X/+tyVRfj6dFkcuyti4EMdLX3AeqHcaurFXnCoHVeGXOyf4LoyabzBvglcp+aBkyGDWz2kycY4eHAKKMHUWCua+TtWu9mV+bwZcTPGcY/5mJy8qgWoNsx/rTOCLvsGKQmU5x21O2lV4fqtO1ex9NYeCeksrcBwIhIEIvcqElKvT3cd0mh3EsIOG36iNH/i1RmtHCOqDiIsFQZ22PAYcJvJNG8Wv/atiAUJjA7QIDAQAB", purchaseData, signature)) {
                        logDebug("Sku is owned: " + sku);
                        Purchase purchase = null;
                        try
                        {
							purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
						}
                        catch (JSONException e)
                        {
							e.printStackTrace();
							// A JSON failure leaves purchase null. break leaves the loop for this
							// page and skips its remaining items, but paging still continues with
							// the continuation token.
							break;
						}

                        // An empty token is only logged; the product is still recorded as
                        // purchased.
                        if (TextUtils.isEmpty(purchase.getToken())) {
                            logWarn("BUG: empty/null token!");
                            logDebug("Purchase data: " + purchaseData);
                        }

                        mProductStateManager.recordProductStateChange(purchase.getSku(), PurchaseState.PURCHASED);
                    }
                    else {
                        logWarn("Purchase signature verification **FAILED**. Not adding item.");
                        logDebug("   Purchase data: " + purchaseData);
                        logDebug("   Signature: " + signature);
                    }
                }
                // A null or empty token ends the do-while loop after this page.
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                logDebug("Continuation token: " + continueToken);
            }
            while (!TextUtils.isEmpty(continueToken));

            MarketResponseHandler.processUpdateDiscountItems();

            return this.response;
		}

		protected void onRemoteException(RemoteException e)
		{
			super.onRemoteException(e);
			BillingSecurityUtils.forgetNonce(this.mUniqueNonce);
		}
	}
	
    /**
     * Builds the base request bundle from the method name, API version 1 and this package's name.
     */
    private Bundle makeRequestBundle(String method)
    {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", getPackageName());
        return request;
    }	

	/**
	 * Accepts an Integer or a Long response code, and treats a missing code as OK (0). Any other
	 * type throws a RuntimeException, which startRequest does not catch because it only handles
	 * RemoteException.
	 */
	int getResponseCodeFromBundle(Bundle bundle)
	{
		Object responseCode = bundle.get("RESPONSE_CODE");
		if (responseCode == null)
		{
			logDebug("Bundle with null response code, assuming OK (known issue)");
			return ResponseCode.RESULT_OK.ordinal();
		}
		if (responseCode instanceof Integer)
			return ((Integer) responseCode).intValue();
		if (responseCode instanceof Long)
			return (int) ((Long) responseCode).longValue();
		logError("Unexpected type for bundle response code.");
		logError(responseCode.getClass().getName());
		throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
	}
	
	void logDebug(String msg)
	{
	}

	void logWarn(String msg)
	{
	}

	void logError(String msg)
	{
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unbindFromMarketService();
	}

	/**
	 * Runs once per startService call and dispatches on the action string; a null intent or null
	 * action is ignored. Only the response-code, purchase-information and purchase-state actions
	 * pass on startId. Billing support, purchase and restore requests use -1, so they never
	 * trigger stopSelf.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		if (intent == null)
		{
			Log.d(TAG, "warning! service was started with null intent");
			return;
		}
		String action = intent.getAction();
		if (action == null)
		{
			Log.d(TAG, "warning! service was started with action-less intent");
			return;
		}
		Log.d(TAG, "executing action: " + action);
		if (action.equals("com.appcoins.billing.RESPONSE_CODE"))
		{
			processResponseCodeAction(intent, startId);
		}
		else if (action.equals("com.brilevan.clockwallpaperlib.GET_PURCHASE_INFORMATION"))
		{
			processNeedToGetPurchaseInfoAction(intent, startId);
		}
		else if (action.equals("com.appcoins.billing.PURCHASE_STATE_CHANGED"))
		{
			processPurchaseStateChangeAction(intent, startId);
		}
		else if (action.equals("com.brilevan.clockwallpaperlib.CHECK_BILLING_SUPPORT"))
		{
			processCheckBillingSupportAction();
		}			
		else if (action.equals("com.brilevan.clockwallpaperlib.INITIATE_PURCHASE"))
		{
			processInitiatePurchaseAction(intent);
		}
		else if (action.equals("com.brilevan.clockwallpaperlib.RESTORE_TRANSACTIONS"))
		{
			processRestoreTransactionsAction();
		}
		else
		{
			Log.d(TAG, "unknown action");
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Log.d(TAG, "Connected to market's billing service");
		// Wraps the raw binder, then drains requests queued while the binder was disconnected.
		this.mBillingService = AppcoinsBillingStubHelper.Stub.asInterface(service);
		runPendingRequests();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Log.d(TAG, "billing service disconnected");
		// Queued requests stay queued until the next connection.
		this.mBillingService = null;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns null, so clients cannot bind to this service; it runs only through start
		// intents.
		return null;
	}

	/**
	 * A missing request_id defaults to -1, which never matches because only ids of 0 or more are
	 * stored. A missing code defaults to RESULT_ERROR. The map entry is removed whether or not a
	 * request matched.
	 */
	private void processResponseCodeAction(Intent intent, int startId)
	{
		long requestId = intent.getLongExtra("request_id", -1L);
		ResponseCode response = ResponseCode.valueOf(intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal()));
		Request request = mSentRequests.get(requestId);
		if (request != null)
		{
			Log.d(TAG, "id " + requestId + ", matched saved request of type " + request.getLogName() + ", dispatching response");
			request.onResponseReceived(response);
		}
		mSentRequests.remove(requestId);		
	}

	private void processPurchaseStateChangeAction(Intent intent, int startId)
	{
		// A null result means verification failed, so nothing is reported and no notifications are
		// confirmed.
		ArrayList<BillingSecurityUtils.VerifiedPurchase> purchases = BillingSecurityUtils.verifyPurchase(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
		if (purchases == null)
		{
			Log.d(TAG, "unable to verify purchase, looks like some error was triggered.");
			return;
		}
		
		ArrayList<String> notifyList = new ArrayList<String>();
		// Every verified purchase is reported. Non-empty notification ids are collected and
		// confirmed together in one request.
		for (BillingSecurityUtils.VerifiedPurchase vp : purchases)
		{
			MarketResponseHandler.processPurchaseResponse(vp.orderId, vp.productId, vp.purchaseState, vp.purchaseTime, vp.payload);
			if (!TextUtils.isEmpty(vp.notificationId))
			{
				notifyList.add(vp.notificationId);
			}
		}
		if (!notifyList.isEmpty())
		{
			String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
			processConfirmNotificationsAction(startId, notifyIds);
		}
	}


	private void processNeedToGetPurchaseInfoAction(Intent intent, int startId)
	{
		String notification = intent.getStringExtra("notification_id");
	    Log.d(TAG, "Sending get purchase info request for notification " + notification);
	    new GetPurchaseInfoRequest(startId, notification).startRequest();
	}

	/**
	 * A SecurityException counts as a failed bind. On failure, billing is reported as unavailable
	 * through a throwaway check request with start id -1. The result is kept in mBindResult for
	 * isBindSuccessful.
	 */
	public boolean bindToMarketService()
	{
		try
		{
			Intent intent = new Intent(BillingUtils.getBillingServiceActionProxy());
			intent.setPackage(BillingUtils.getBillingServicePackageProxy());
			this.mBindResult = WalletBinderUtil.bindService(this, intent, this, 1);

			Log.d(TAG, "Binding to market service: " + (this.mBindResult ? "succeeded" : "FAILED"));
		}
		catch (SecurityException e)
		{
			Log.d(TAG, "got security exception while binding: " + e);
			this.mBindResult = false;
		}
		if (!this.mBindResult)
		{
			MarketResponseHandler.processResponse(this, new CheckBillingSupportRequest(-1), ResponseCode.RESULT_BILLING_UNAVAILABLE);
		}
		return this.mBindResult;
	}

	private boolean processCheckBillingSupportAction()
	{
		return new CheckBillingSupportRequest(-1).startRequest();
	}

	private boolean processInitiatePurchaseAction(Intent intent)
	{
		String productId = intent.getStringExtra("product_id");
		if (TextUtils.isEmpty(productId))
		{
			Log.d(TAG, "request intent did not contain a valid productId");
			return false;
		}
		Log.d(TAG, "initiating purchase request for productId=" + productId);

		return new PurchaseRequest(-1, productId, null).startRequest();
	}

	private void processRestoreTransactionsAction()
	{
	    Log.d(TAG, "Sending restore transactions request");
	    new RestoreTransactionsRequest(-1).startRequest();
	}	
	
	private void processConfirmNotificationsAction(int startId, String[] notifyIds)
	{
		Log.d(TAG, "Sending confirm notifications request");
		new ConfirmNotificationsRequest(startId, notifyIds).startRequest();
	}

	/**
	 * Peeks before removing, so a request that fails stays at the head; the service then rebinds
	 * and returns, leaving the rest queued. Example: queued start ids 3, 5 and -1 all succeed, so
	 * stopSelf(5) is called. If every id is -1, the service is not stopped.
	 */
	private void runPendingRequests()
	{
		int maxStartId = -1;
		Request request;
		while ((request = mPendingRequests.peek()) != null)
		{
			Log.d(TAG, "found pending request, starting it...");
			if (!request.startRequest())
			{
				bindToMarketService();
				return;
			}
			mPendingRequests.remove();
			if (maxStartId < request.getStartId())
			{
				maxStartId = request.getStartId();
			}
		}
		if (maxStartId >= 0)
		{
			Log.d(TAG, "run all requests, stopping service now, max startId: " + maxStartId);
			stopSelf(maxStartId);
		}
	}

    /**
     * An IllegalArgumentException from unbinding is swallowed, so onDestroy completes even when no
     * binding is held.
     */
    private void unbindFromMarketService()
    {
    	try
    	{
	        Log.d(TAG, "Unbinding from market service");
	        BillingUtils.unbindServiceProxyWallet(this, this);
    	}
    	catch (IllegalArgumentException e)
    	{
    		//ignore
    	}
    }

	/**
	 * Reflects only the most recent bind attempt, not whether a connection exists now.
	 */
	public boolean isBindSuccessful()
	{
		return this.mBindResult;
	}

	/**
	 * True only between onServiceConnected and the next disconnect or RemoteException.
	 */
	public boolean isConnectedToMarketBillingService()
	{
		return (this.mBillingService != null);
	}

}
