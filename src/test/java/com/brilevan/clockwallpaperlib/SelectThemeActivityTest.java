/*
 * Tests the theme picker opened with a pack_id extra. It covers the pages the ThemePagerAdapter
 * builds, the action button's title and enabled state, and what pressing that button writes to
 * default shared preferences, the wallpaper service's ThemeGroup and the billing state.
 * BillingHost pumps billing work after each open and each press. TestWallet installs a wallet that
 * reports owned products and records buy requests. Each test starts the wallpaper service first,
 * and teardown destroys the activity if one was opened, then stops billing, then destroys the
 * service.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.viewpager.widget.ViewPager;

import com.brilevan.forestlakewallpaper.ForestLakeWallpaper;
import com.brilevan.host.BillingHost;
import com.brilevan.host.ShadowWallpaperEngine;
import com.brilevan.host.ShadowWalletSecurity;
import com.brilevan.host.TestWallet;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowWallpaperEngine.class, ShadowWalletSecurity.class }, instrumentedPackages = "com.billing")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectThemeActivityTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	private ForestLakeWallpaper mService;
	private final BillingHost mBilling = new BillingHost();
	// Set by open() or directly by a test, and left null when a test never opens the screen, which
	// is why teardown checks it.
	private ActivityController<SelectThemeActivity> mController;

	@Before
	public void startWallpaper() {
		mService = Robolectric.setupService(ForestLakeWallpaper.class);
	}

	@After
	public void stop() {
		if (mController != null) {
			mController.destroy();
		}
		mBilling.stop();
		mService.onDestroy();
	}

	// setup() runs the activity through resume, and billing is pumped right after so purchase
	// state is known before any assertion.
	private SelectThemeActivity open(String packId) {
		mController = Robolectric.buildActivity(SelectThemeActivity.class, new Intent().putExtra("pack_id", packId)).setup();
		mBilling.run();
		return mController.get();
	}

	private ViewPager pager() {
		return mController.get().findViewById(R.id.theme_pager);
	}

	private MenuItem button() {
		// The action lives in the toolbar as an ActionMenuItemView, and its MenuItem carries the
		// title and enabled flag the tests read.
		return ((ActionMenuItemView) mController.get().findViewById(R.id.action_select_theme)).getItemData();
	}

	private String pageTheme() {
		// Maps the pager's current index into the theme ids from pages().
		return pages()[pager().getCurrentItem()];
	}

	// Reads theme ids in adapter order. For the rock pack with no wallet this gives rock_clock_1,
	// rock_clock_2, rock_clock_pack_all, all_all.
	private String[] pages() {
		ThemePagerAdapter adapter = (ThemePagerAdapter) pager().getAdapter();
		String[] ids = new String[adapter.getCount()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = adapter.getThemeList().get(i).getThemeId();
		}
		return ids;
	}

	private void goTo(String themeId) {
		// The theme must be among the pages. The looper is idled so the page-change handling
		// updates the button before the test reads it.
		pager().setCurrentItem(java.util.Arrays.asList(pages()).indexOf(themeId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void press() {
		mController.get().findViewById(R.id.action_select_theme).performClick();
		// Billing is pumped after the click so a purchase request and its response settle before
		// the assertions.
		mBilling.run();
	}

	@Test
	public void opensOnTheCurrentThemeAndFollowsSwipes() {
		mPrefs.edit().putString("rock_clock_pack", "rock_clock_2").commit();
		// Built without mBilling.run(), so billing state stays unknown. That is why the stored
		// paid theme's button starts disabled.
		mController = Robolectric.buildActivity(SelectThemeActivity.class, new Intent().putExtra("pack_id", "rock_clock_pack")).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, pager().getAdapter().getCount());
		assertEquals("rock_clock_2", pageTheme());
		// the paid theme can't be selected while billing is unknown
		assertFalse(button().isEnabled());

		// Page 0 is rock_clock_1, the free theme, so it can be selected.
		pager().setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(button().isEnabled());
		assertEquals(mApp.getString(R.string.select_button), button().getTitle().toString());
	}

	@Test
	public void selectingAFreeThemeAppliesIt() {
		// No theme is stored for the pack, so the picker opens on its first theme and pressing
		// applies dragon_clock_1.
		open("dragon_clock_pack");
		press();
		assertEquals("dragon_clock_1", mPrefs.getString("dragon_clock_pack", null));
		assertEquals(Activity.RESULT_OK, shadowOf(mController.get()).getResultCode());
		assertTrue(mController.get().isFinishing());
		// Group child 2 is the dragon pack. Applying it makes it visible and hides child 1, the
		// rock pack that was visible before.
		assertEquals("dragon_clock_1", mService.getThemeGroup().getActiveTheme(2).getThemeId());
		assertTrue(mService.getThemeGroup().isChildVisible(2));
		assertFalse(mService.getThemeGroup().isChildVisible(1));
	}

	@Test
	public void withoutAWalletTheStandInListsPaidThemesAndSellsNothing() {
		// No TestWallet is installed for this test.
		open("rock_clock_pack");
		assertEquals("rock_clock_1,rock_clock_2,rock_clock_pack_all,all_all", String.join(",", pages()));
		goTo("rock_clock_2");
		assertEquals(mApp.getString(R.string.buy_button), button().getTitle().toString());
		press();
		List<String> log = new ArrayList<String>();
		// Messages are collected from the billing_service log tag. The purchase is started, but it
		// fails on a null pending intent, so nothing is recorded and no preference is written.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("billing_service")) {
			log.add(item.msg);
		}
		assertTrue(log.contains("initiating purchase request for productId=rock_clock_2"));
		assertTrue(log.contains("Error when requesting purchase: null pending intent"));
		assertFalse(new BillingProductStateManager(mApp).isPurchased("rock_clock_2"));
		assertNull(mPrefs.getString("rock_clock_pack", null));
		assertEquals(mApp.getString(R.string.buy_button), button().getTitle().toString());
	}

	@Test
	public void whereBillingIsUnavailablePaidThemesLeaveThePager() throws Exception {
		// install() returns the wallet, and its billingSupport is set to the unavailable response
		// code's ordinal.
		new TestWallet().install().billingSupport = BillingService.ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal();
		mPrefs.edit().putString("rock_clock_pack", "rock_clock_2").commit();
		open("rock_clock_pack");
		// Only the free theme is left, so the stored paid choice cannot be shown, and pressing
		// overwrites it with rock_clock_1.
		assertEquals("rock_clock_1", String.join(",", pages()));
		press();
		assertEquals("rock_clock_1", mPrefs.getString("rock_clock_pack", null));
	}

	@Test
	public void aPaidWalletRestoresPurchasesAndSells() throws Exception {
		TestWallet wallet = new TestWallet().install();
		// After opening, rock_clock_2, owned with true, reads as purchased, and lizard_clock_2,
		// owned with false, does not.
		wallet.own("rock_clock_2", true);
		wallet.own("lizard_clock_2", false);
		open("rock_clock_pack");
		// A separate manager on the same application sees the restored states, so they persist
		// beyond the activity.
		BillingProductStateManager states = new BillingProductStateManager(mApp);
		assertTrue(states.isPurchased("rock_clock_2"));
		assertFalse(states.isPurchased("lizard_clock_2"));
		// the pack is all bought, so its deal leaves
		assertEquals("rock_clock_1,rock_clock_2,all_all", String.join(",", pages()));

		// bought: it can be applied
		goTo("rock_clock_2");
		assertEquals(mApp.getString(R.string.select_button), button().getTitle().toString());
		press();
		assertEquals("rock_clock_2", mPrefs.getString("rock_clock_pack", null));
		// Destroyed before reopening because open() replaces mController.
		mController.destroy();

		// not bought: Buy asks the wallet
		open("lizard_clock_pack");
		goTo("lizard_clock_2");
		assertEquals(mApp.getString(R.string.buy_button), button().getTitle().toString());
		press();
		// The wallet received exactly one buy request. The screen stays open and nothing is
		// applied yet.
		assertEquals("[lizard_clock_2]", wallet.buyRequests.toString());
		assertNull(mPrefs.getString("lizard_clock_pack", null));
		assertFalse(mController.get().isFinishing());
		mController.destroy();

		// everything bought: the deals leave
		wallet.own("all_all", true);
		// With all_all owned and this flag set before opening, the mystic pack shows only its two
		// themes.
		mPrefs.edit().putBoolean("pref_key_billing_first_start", true).commit();
		open("mystic_clock_pack");
		assertEquals("mystic_clock_1,mystic_clock_2", String.join(",", pages()));
	}

	@Test
	public void dealsCoverTheThemesTheySell() throws Exception {
		new TestWallet().install();
		BillingProductStateManager states = new BillingProductStateManager(mApp);
		// The pack deal is recorded directly in the state manager instead of coming from a wallet
		// restore.
		states.recordProductStateChange("rock_clock_pack_all", BillingService.PurchaseState.PURCHASED);
		open("rock_clock_pack");
		goTo("rock_clock_2");
		assertEquals(mApp.getString(R.string.select_button), button().getTitle().toString());
		// a pack deal does not buy everything
		goTo("all_all");
		assertEquals(mApp.getString(R.string.buy_button), button().getTitle().toString());
		mController.destroy();

		open("dragon_clock_pack");
		goTo("dragon_clock_2");
		assertEquals(mApp.getString(R.string.buy_button), button().getTitle().toString());
		mController.destroy();

		// Owning all_all unlocks the dragon theme that the rock pack deal left for sale.
		states.recordProductStateChange("all_all", BillingService.PurchaseState.PURCHASED);
		open("dragon_clock_pack");
		goTo("dragon_clock_2");
		assertEquals(mApp.getString(R.string.select_button), button().getTitle().toString());
		assertTrue(button().isEnabled());
	}

	@Test
	public void pendingPurchasesAreRestoredAFewTimesAtMost() {
		// getProductStateManager() is the activity's own manager, so states recorded through it
		// are what the restore check reads.
		SelectThemeActivity activity = open("rock_clock_pack");
		BillingProductStateManager states = activity.getProductStateManager();
		assertFalse(activity.needRestoreTransactionsDueToGoogleBug());
		long now = System.currentTimeMillis();
		states.recordProductStateChange("rock_clock_2", BillingService.PurchaseState.TRANSACTION_PENDING, now);
		// too recent to give up waiting for it
		assertFalse(activity.needRestoreTransactionsDueToGoogleBug());
		// A pending transaction recorded 301 seconds ago triggers a restore. The check also counts
		// the try in preferences and makes an immediate second call return false.
		states.recordProductStateChange("rock_clock_2", BillingService.PurchaseState.TRANSACTION_PENDING, now - 301000);
		assertTrue(activity.needRestoreTransactionsDueToGoogleBug());
		assertEquals(1, mPrefs.getInt(SelectThemeActivity.KEY_RESTORE_TRANSACTION_NUM_TRIES, 0));
		// a restore ran a moment ago
		assertFalse(activity.needRestoreTransactionsDueToGoogleBug());

		// The last run time is moved back and the try count is set to the maximum. The check then
		// refuses, and the pending timestamp reads 0 afterwards.
		mPrefs.edit().putLong(SelectThemeActivity.KEY_LAST_RESTORE_TRANSACTION_RUN_TIME, now - 301000)
				.putInt(SelectThemeActivity.KEY_RESTORE_TRANSACTION_NUM_TRIES, SelectThemeActivity.MAX_TRIES_TO_RESTORE_TRANSACTIONS).commit();
		assertFalse(activity.needRestoreTransactionsDueToGoogleBug());
		assertEquals(0, states.getOldestPendingTransactionTime());
	}

	@Test
	public void receiverRelaysTheWalletsBroadcasts() {
		// The receiver forwards wallet broadcasts as service starts of BillingService, in arrival
		// order. State changes and response codes keep their action and extras, while
		// IN_APP_NOTIFY becomes GET_PURCHASE_INFORMATION carrying the notification id.
		mApp.sendBroadcast(new Intent("com.appcoins.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", "data").putExtra("inapp_signature", "sig"));
		mApp.sendBroadcast(new Intent("com.appcoins.billing.RESPONSE_CODE").putExtra("request_id", 7L).putExtra("response_code", 1));
		mApp.sendBroadcast(new Intent("com.appcoins.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
		// Broadcasts are delivered on the main looper, so it must be idled before reading the
		// started services.
		shadowOf(Looper.getMainLooper()).idle();

		Intent state = shadowOf(mApp).getNextStartedService();
		assertEquals(BillingService.class.getName(), state.getComponent().getClassName());
		assertEquals("com.appcoins.billing.PURCHASE_STATE_CHANGED", state.getAction());
		assertEquals("data", state.getStringExtra("inapp_signed_data"));
		assertEquals("sig", state.getStringExtra("inapp_signature"));
		Intent code = shadowOf(mApp).getNextStartedService();
		assertEquals("com.appcoins.billing.RESPONSE_CODE", code.getAction());
		assertEquals(7L, code.getLongExtra("request_id", 0));
		assertEquals(1, code.getIntExtra("response_code", 0));
		Intent notify = shadowOf(mApp).getNextStartedService();
		assertEquals("com.brilevan.clockwallpaperlib.GET_PURCHASE_INFORMATION", notify.getAction());
		assertEquals("n1", notify.getStringExtra("notification_id"));
	}
}
