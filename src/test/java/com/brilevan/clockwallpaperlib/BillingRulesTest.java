/*
 * Robolectric tests of the billing rules. They check pending purchase records saved across new
 * BillingProductStateManager instances, which purchases count for a theme pack, and the rejection
 * of purchase data by BillingSecurityUtils.verifyPurchase.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brilevan.clockwallpaperlib.BillingService.PurchaseState;
import com.brilevan.forestlakewallpaper.ForestLakeWallpaper;
import com.brilevan.sevenartlib.ThemePack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void pendingTransactionsKeepTheirOrderAcrossRestarts() {
		BillingProductStateManager states = new BillingProductStateManager(mApp);
		states.recordProductStateChange("a", PurchaseState.TRANSACTION_PENDING, 100);
		states.recordProductStateChange("b", PurchaseState.TRANSACTION_PENDING, 250);
		states.recordProductStateChange("a", PurchaseState.TRANSACTION_PENDING, 300);

		// A fresh manager reads what the first one saved and reports 300, not the smallest time
		// 250. That is the time of a, the first product recorded as pending, whose entry keeps its
		// place but takes the newer time.
		BillingProductStateManager restored = new BillingProductStateManager(mApp);
		assertEquals(300, restored.getOldestPendingTransactionTime());
		restored.recordProductStateChange("a", PurchaseState.PURCHASED);
		assertTrue(restored.isPurchased("a"));
		// Once a is purchased it leaves the pending list, and b with 250 comes first.
		assertEquals(250, new BillingProductStateManager(mApp).getOldestPendingTransactionTime());
		restored.resetPendingTransactions();
		// resetPendingTransactions clears the saved time to 0, yet the manager that called it
		// still reports b as pending.
		assertEquals(0, new BillingProductStateManager(mApp).getOldestPendingTransactionTime());
		assertTrue(restored.isTransactionPending("b"));
	}

	@Test
	public void aPackIsBoughtThroughItsThemesOrItsDeal() {
		ForestLakeWallpaper service = Robolectric.setupService(ForestLakeWallpaper.class);
		// Starting the service registers its theme packs in this order.
		ThemePack jungle = SevenArtWallpaper.getRegisteredThemePackList().get(0);
		ThemePack rock = SevenArtWallpaper.getRegisteredThemePackList().get(1);
		service.onDestroy();
		BillingProductStateManager states = new BillingProductStateManager(mApp);
		// The jungle pack counts as bought with no record at all. The rock pack needs either its
		// pack_all deal or one of its themes, as the following steps show.
		assertTrue(states.isThemePackPurchased(jungle));
		assertFalse(states.isThemePackPurchased(rock));
		// buying everything is not counted per pack
		states.recordProductStateChange("all_all", PurchaseState.PURCHASED);
		assertFalse(states.isThemePackPurchased(rock));
		states.recordProductStateChange("rock_clock_pack_all", PurchaseState.PURCHASED);
		assertTrue(states.isThemePackPurchased(rock));
		states.clearState();
		states.recordProductStateChange("rock_clock_2", PurchaseState.PURCHASED);
		assertTrue(states.isThemePackPurchased(rock));
	}

	@Test
	public void unverifiedPurchaseDataIsRejected() {
		assertNull(BillingSecurityUtils.verifyPurchase(null, "sig"));
		// not Base64, and a signature the key did not make
		assertNull(BillingSecurityUtils.verifyPurchase("{\"nonce\":1}", "@@@"));
		assertNull(BillingSecurityUtils.verifyPurchase("{\"nonce\":1}", "c2lnbmF0dXJl"));
		// nothing signed and no JSON
		assertNull(BillingSecurityUtils.verifyPurchase("", "c2lnbmF0dXJl"));
	}
}
