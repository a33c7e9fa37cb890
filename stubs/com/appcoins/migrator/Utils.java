package com.appcoins.migrator;

/**
 * Stand-in for the billing SDK's event reporting: records nothing.
 */
public class Utils {

	public static void addEventPurchaseIntent(String packageName, String sku) {
	}
}
