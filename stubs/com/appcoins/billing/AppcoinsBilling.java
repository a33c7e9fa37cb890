package com.appcoins.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the wallet's billing interface, with the calls BillingService makes. The wallet
 * itself is not rebuilt here: whatever service answers the wallet's bind intent implements it.
 */
public interface AppcoinsBilling extends IInterface {

	String DESCRIPTOR = "com.appcoins.billing.AppcoinsBilling";

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			throws RemoteException;
}
