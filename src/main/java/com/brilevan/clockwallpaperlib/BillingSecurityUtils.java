package com.brilevan.clockwallpaperlib;

import android.text.TextUtils;
import android.util.Log;

import com.brilevan.clockwallpaperlib.BillingService.PurchaseState;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security-related methods for verifying signed billing responses
 * on the device.
 */
public class BillingSecurityUtils
{
	/**
	 * The key is Base64 X.509 (SubjectPublicKeyInfo) RSA, checked with SHA1withRSA.
	 */
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlqtf+aRSpCWxBiBzRWUZdxWUJBIj4K3l7i9I2vVR14G9Nr3SzLm3GyFcyCQlVM0UaWRzEEcNLOVAMdtrnvYGjsKwpHwQEyHpjTCIcuJLFqjPcf5+X/+tyVRfj6dFkcuyti4EMdLX3AeqHcaurFXnCoHVeGXOyf4LoyabzBvglcp+aBkyGDWz2kycY4eHAKKMHUWCua+TtWu9mV+bwZcTPGcY/5mJy8qgWoNsx/rTOCLvsGKQmU5x21O2lV4fqtO1ex9NYeCeksrcBwIhIEIvcqElKvT3cd0mh3EsIOG36iNH/i1RmtHCOqDiIsFQZ22PAYcJvJNG8Wv/atiAUJjA7QIDAQAB";
	
	/**
	 * Nonces must be unpredictable. Known nonces live only in a static set, so they do not survive
	 * the process.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String TAG = "security_utils";

	/** The HashSet contains a list of the purchases for which
	 * we have asked the service to grant confirmation. */
	private static HashSet<Long> sKnownNonces = new HashSet<Long>();




	/**
	 * Generates a PublicKey instance from a string containing the
	 * Base64-encoded public key.
	 *
	 * @param encodedPublicKey the Base64-encoded public key
	 * @throws IllegalArgumentException if encodedPublicKey is invalid
	 */
	private static PublicKey buildPublicKey (String encodedPublicKey) {
		try {
			// Bad Base64 or a bad key spec becomes IllegalArgumentException; a missing RSA
			// provider becomes RuntimeException.
			byte[] decodedKey = Base64.decode(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// this should never happen
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			Log.d(TAG, "Invalid key specification.");
			throw new IllegalArgumentException(e);
		} catch (Base64DecoderException e) {
			Log.d(TAG, "Base64 decoding failed.");
			throw new IllegalArgumentException(e);
		}
	}





	/**
	 * "Forgets" a nonce.
	 *
	 * @param nonce the nonce to remove from the set of known nonces
	 */
	public static void forgetNonce(long nonce) {
		sKnownNonces.remove(nonce);
	}




	/**
	 * Generates a nonce (a random number used once). We will expect
	 * to see it echoed back in the signed responses from the server.
	 *
	 * @return the generated nonce
	 */
	public static long generateNonce() {
		long nonce = RANDOM.nextLong();
		// Recorded before returning, so a response that echoes this nonce passes isKnownNonce.
		sKnownNonces.add(nonce);
		return nonce;
	}





	/**
	 * @param nonce the nonce for which we are expecting a confirmation.
	 * @return true if the nonce is known, false otherwise.
	 */
	public static boolean isKnownNonce(long nonce) {
		return sKnownNonces.contains(nonce);
	}





	/**
	 * Verifies that the signature from the server matches the computed
	 * signature on the data.  Returns true if the data is correctly signed.
	 *
	 * @param publicKey public key associated with the developer account
	 * @param signedData signed data from server
	 * @param signature server signature
	 * @return true if the data and signature match
	 */
	private static boolean verify(PublicKey publicKey, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			// String.getBytes uses the platform default charset.
			sig.update(signedData.getBytes());
			// Every failure path below returns false instead of throwing.
			if (!sig.verify(Base64.decode(signature))) {
				Log.e(TAG, "Signature verification failed.");
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException.");
		} catch (InvalidKeyException e) {
			Log.d(TAG, "Invalid key specification.");
		} catch (SignatureException e) {
			Log.d(TAG, "Signature exception.");
		} catch (Base64DecoderException e) {
			Log.d(TAG, "Base64 decoding failed.");
		}
		return false;
	}






	/**
	 * A class to hold the verified purchase information.
	 */
	public static class VerifiedPurchase {
		public  PurchaseState purchaseState;
		public  String       notificationId;
		public  String       productId;
		public  String       orderId;
		public  long         purchaseTime;
		public  String       payload;





		/**
		 * Construct a VerifiedPurchase from its components.
		 */
		public VerifiedPurchase(PurchaseState purchaseState, String notificationId,
				String productId, String orderId, long purchaseTime, String payload) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.payload = payload;
		}

	}



	/**
	 * Verifies that the data was signed with the given signature, and returns
	 * the list of verified purchases. The data is in JSON format and contains
	 * a nonce (number used once) that we generated. The data also
	 * contains the {@link PurchaseState} and product ID of each purchase.
	 * @param signedData the signed JSON string (signed, not encrypted)
	 * @param signature the signature for the data, signed with the private key
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		// null means reject everything; an empty list means verified but with no orders.
		if (signedData == null || signature == null) {
			Log.d(TAG, "one of arguments is null!");
			return null;
		}
		boolean verified = false;
		// Empty signedData skips the signature check, but new JSONObject("") then throws and null
		// is returned.
		if (!TextUtils.isEmpty(signedData)) {
			PublicKey publicKey = buildPublicKey(BASE64_PUBLIC_KEY);
			verified = verify(publicKey, signedData, signature);
			if (!verified) {
				Log.d(TAG, "failed to verify data signature!");
				return null;
			}
		}

		long nonce;
		JSONArray orders;
		int txnCount;
		try {
			JSONObject json = new JSONObject(signedData);
			// optLong gives 0 when "nonce" is absent, which passes only if 0 is a known nonce.
			nonce = json.optLong("nonce");
			orders = json.optJSONArray("orders");
			if (orders != null) {
				txnCount = orders.length();
			} else {
				txnCount = 0;
			}
		} catch (JSONException e) {
			Log.d(TAG, "failed to parse json: " + e.getMessage());
			return null;
		}

		// The nonce must have been generated here and not yet forgotten.
		if (!isKnownNonce(nonce)) {
			Log.d(TAG, "nonce is not known!");
			return null;
		}

		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			for (int j = 0; j < txnCount; ++j) {
				// A missing productId, purchaseTime or purchaseState throws, and the whole batch
				// becomes null, not just that order. orderId defaults to "", notificationId and
				// payload to null.
				JSONObject order = orders.getJSONObject(j);
				String orderId = order.optString("orderId", "");
				String productId = order.getString("productId");
				String notificationId = order.optString("notificationId", null);
				String developerPayload = order.optString("developerPayload", null);

				long purchaseTime = order.getLong("purchaseTime");
				PurchaseState purchaseState = PurchaseState.valueOf(order.getInt("purchaseState"));
				// If the purchase state is PURCHASED, then we require a
				// verified signature.
				if (purchaseState != PurchaseState.PURCHASED || verified) {
					purchases.add(new VerifiedPurchase(purchaseState, notificationId,
							productId, orderId, purchaseTime, developerPayload));
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, "failed to parse txns json: " + e.getMessage());
			return null;
		}

		// The nonce is forgotten only on success; after any null return it stays known, so a later
		// response with the same nonce can still match.
		forgetNonce(nonce);
		return purchases;
	}

}
