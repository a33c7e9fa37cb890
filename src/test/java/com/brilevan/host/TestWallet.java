/*
 * Stands in for the billing wallet, bound through the proxy action and package, and answers
 * support, buy and purchase queries from its own state. Each purchase given by own() is signed
 * with a fresh RSA key whose public half is written to ShadowWalletSecurity.sWalletKey, so the
 * app's verification runs against this wallet's key. getBuyIntent records each sku asked for but
 * adds nothing to the owned purchases. Call install() before the app binds.
 */
package com.brilevan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;

import com.appcoins.migrator.BillingUtils;
import com.appcoins.sdk.billing.UnpaidWallet;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * A paid wallet, for tests only: installed behind the wallet's bind intent, it supports billing
 * unless a test sets billingSupport to another code, owns the purchases a test gives it, signed
 * with its own key, and takes buy requests.
 */
public class TestWallet extends UnpaidWallet {

	private final KeyPair mKeys;
	/**
	 * These three lists run in parallel: index i of each belongs to one purchase.
	 */
	private final ArrayList<String> mSkus = new ArrayList<String>();
	private final ArrayList<String> mData = new ArrayList<String>();
	private final ArrayList<String> mSignatures = new ArrayList<String>();
	public final List<String> buyRequests = new ArrayList<String>();
	/**
	 * Zero unless a test sets it, which the class comment reads as supported.
	 */
	public int billingSupport;

	public TestWallet() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		mKeys = generator.generateKeyPair();
		// A later TestWallet overwrites this static key, so purchases signed by an earlier wallet
		// then fail verification.
		ShadowWalletSecurity.sWalletKey = Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/** Puts the wallet where BillingService binds to. */
	public TestWallet install() {
		Application app = RuntimeEnvironment.getApplication();
		// The component is registered under the proxy package with the class name
		// TestWalletService.
		ComponentName component = new ComponentName(BillingUtils.getBillingServicePackageProxy(), "TestWalletService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForService(component,
				new IntentFilter(BillingUtils.getBillingServiceActionProxy()));
		Intent bind = new Intent(BillingUtils.getBillingServiceActionProxy()).setPackage(BillingUtils.getBillingServicePackageProxy());
		// A bind with this exact intent is answered with this wallet.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, this);
		return this;
	}

	/** The user owns the product; the purchase is signed well, or badly. */
	public void own(String sku, boolean goodSignature) throws GeneralSecurityException {
		// Example: sku rock_clock_2 gives
		// {"productId":"rock_clock_2","purchaseToken":"token-rock_clock_2"}.
		String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(mKeys.getPrivate());
		// A bad signature is made over the data plus a trailing space, so it is a real signature
		// over other bytes and fails against the stored data.
		signature.update((goodSignature ? data : data + " ").getBytes());
		// Appending to all three lists together keeps them aligned; owning an sku twice lists it
		// twice.
		mSkus.add(sku);
		mData.add(data);
		mSignatures.add(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return billingSupport;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		buyRequests.add(sku);
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		// The pending intent carries the BUY action and the sku.
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
				new Intent("com.appcoins.wallet.BUY").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		// No continuation token is added, so every purchase is returned in this one answer.
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", mSkus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", mData);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", mSignatures);
		return bundle;
	}
}
