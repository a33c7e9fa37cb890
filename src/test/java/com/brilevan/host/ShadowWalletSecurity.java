package com.brilevan.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.billing.Security;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * For tests only: the purchases of the test wallet are signed with its own key, so the real check
 * runs against that key instead of the developer's.
 */
@Implements(Security.class)
public class ShadowWalletSecurity {

	static String sWalletKey;

	@Implementation
	protected static boolean verifyPurchase(String developerKey, String signedData, String signature) {
		return reflector(SecurityReflector.class).verifyPurchase(sWalletKey, signedData, signature);
	}

	@ForType(Security.class)
	interface SecurityReflector {
		@Static
		@Direct
		boolean verifyPurchase(String key, String signedData, String signature);
	}
}
