/*
 * Keeps each in-app product's last known purchase state in a private preferences file, keyed by
 * product id and stored as the state's ordinal, and answers purchased, refunded, canceled and
 * pending queries from it. recordProductStateChange writes the state and then updates an in-memory
 * map of pending transactions. That map is mirrored to the same file as one comma-separated string
 * and restored in the constructor. Pack-level checks walk a ThemePack's themes and query each
 * theme's product id. The map is null whenever nothing is pending, and the save helper relies on
 * being called only with a non-null map.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.ThemePack;

import java.util.LinkedHashMap;
import java.util.Map;

public class BillingProductStateManager {
	/*
	 * class variables
	 */
	private static final String KEY_PENDING_TRANSACTIONS = "key_pt";
	private static final String PREFS_NAME = "bprefs";
	private static final String TAG = "billing_state_manager";



	/*
	 * instance variables
	 */
	private final SharedPreferences mPrefs;

	// pending transactions by product id, with the time they were
	// marked pending, in insertion order; persisted to prefs
	private LinkedHashMap<String, Long> mPendingTransactions;






	/*
	 * creator
	 */
	public BillingProductStateManager (Context context) {
		// The pending map is rebuilt here, so a new instance sees transactions marked pending by
		// earlier ones.
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		restorePendingTransactionsState();
	}








	/*
	 * instance methods
	 */
	private boolean isInState (String themeOrPackProductId, BillingService.PurchaseState state) {
		// -1 marks a product with no recorded state, which matches no state at all.
		int stateOrdinal = mPrefs.getInt(themeOrPackProductId, -1);
		Log.d(TAG, "Checking stateOrdinal " + stateOrdinal);
		if (stateOrdinal == -1) {
			return false;
		}
		BillingService.PurchaseState currentState = BillingService.PurchaseState.valueOf(stateOrdinal);
		Log.d(TAG, "Checking isInState " + themeOrPackProductId + " " + state.name()
				+ " " + (currentState==state));
		return (currentState == state);
	}





	/**
	 * Adds the product with its time when the new state is pending and otherwise drops it; for
	 * example, pending at 100 followed by purchased removes the entry, and the map returns to null
	 * once it is empty.
	 */
	private void processPendingTransactions (String themeOrPackProductId,
			BillingService.PurchaseState state, long purchaseTimeMs) {
		if (state == BillingService.PurchaseState.TRANSACTION_PENDING) {
			if (mPendingTransactions == null) {
				mPendingTransactions = new LinkedHashMap<String, Long>();
			}
			// Re-marking a product that is already pending updates its time but keeps its original
			// insertion position.
			mPendingTransactions.put(themeOrPackProductId, purchaseTimeMs);
			Log.d(TAG, "[issue14] marking \"" + themeOrPackProductId
					+ "\" as pending, total pending: " + mPendingTransactions.size());
			savePendingTransactionsState();
		} else {
			// any other state removes the txn from pending
			if (mPendingTransactions == null) {
				// nothing to remove then
				return;
			}
			// returns null if was not there...
			if (mPendingTransactions.remove(themeOrPackProductId) != null) {
				String left = "nothing pending left, yay!";
				if (!mPendingTransactions.isEmpty()) {
					left = "num left: " + mPendingTransactions.size();
				}
				Log.d(TAG, "[issue14] \"" + themeOrPackProductId
						+ "\" got " + state + ", removing it from pending, " + left);
				savePendingTransactionsState();
			}
			// get rid of empty lists...
			if (mPendingTransactions.isEmpty()) {
				// Nulling the empty map keeps the rule that null means nothing is pending, which
				// the early return above and getOldestPendingTransactionTime depend on.
				mPendingTransactions = null;
			}
		}
	}





	private void restorePendingTransactionsState() {
		String pendingTransactions = mPrefs.getString(KEY_PENDING_TRANSACTIONS, null);
		if (pendingTransactions == null) {
			// no pending, yay
			return;
		} else {
			// The stored form alternates id and time: "a,100,b,200" splits into four parts, and
			// each odd index i pairs parts[i-1] with parts[i], giving a→100 and b→200 in stored
			// order.
			String[] parts = pendingTransactions.split(",");
			int partCount = parts.length;
			// A part count that cannot form pairs is treated as corrupt and fails construction.
			if (partCount == 0 || (partCount % 2) != 0) {
				throw new RuntimeException("expected pts to be stored in pairs, something got wrong!");
			}
			mPendingTransactions = new LinkedHashMap<String, Long>();
			for (int i = 0; i < partCount; ++i) {
				if (i % 2 != 0) {
					String productIdBit = parts[i - 1];
					Long timeMsBit = Long.valueOf(parts[i]);
					mPendingTransactions.put(productIdBit, timeMsBit);
				}
			}
		}
	}





	private void savePendingTransactionsState() {
		// An empty map removes the key instead of storing an empty string.
		if (mPendingTransactions.isEmpty()) {
			mPrefs.edit().remove(KEY_PENDING_TRANSACTIONS).commit();
			return;
		} else {
			String commaSepList = "";
			int i = 0;
			// Iteration follows insertion order, so the restored map keeps the same oldest-first
			// order.
			for (Map.Entry<String, Long> entry : mPendingTransactions.entrySet()) {
				if (i != 0) {
					commaSepList += ",";
				}
				commaSepList += entry.getKey() + "," + entry.getValue();
				++i;
			}
			mPrefs.edit().putString(KEY_PENDING_TRANSACTIONS, commaSepList).commit();
		}
	}





	/**
	 * Clears every product state and the pending-list key from the file, but leaves the in-memory
	 * pending map as it is.
	 */
	public void clearState() {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.clear();
		editor.commit();
	}





	/**
	 * Removes only the stored state, not any pending-map entry for this product.
	 */
	public void clearState (String themeOrPackProductId) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.remove(themeOrPackProductId);
		editor.commit();
	}








	/**
	 * Returns 0 when nothing is pending, otherwise the time of the first product marked pending.
	 */
	public long getOldestPendingTransactionTime() {
		if (mPendingTransactions == null) {
			return 0;
		}

		// first inserted entry is the oldest
		String key = null;
		if (!mPendingTransactions.keySet().isEmpty()) {
			key = mPendingTransactions.keySet().iterator().next();
		}
		Long value = mPendingTransactions.get(key);
		return (value != null ? value : 0);
	}








	/**
	 * Reads the stored per-product state, not the in-memory map, and returns true at the first
	 * theme whose recorded state is pending.
	 */
	public boolean hasPendingTransactions (ThemePack pack) {
		int total = pack.getCount();
		for (int i = 0; i < total; ++i) {
			String productId = pack.getThemeAt(i).getProductId();
			if (isTransactionPending(productId)) {
				return true;
			}
		}
		return false;
	}





	public boolean isCanceled(String themeOrPackProductId) {
		return isInState(themeOrPackProductId, BillingService.PurchaseState.CANCELED);
	}





	public boolean isPurchased(String themeOrPackProductId) {
		return isInState(themeOrPackProductId, BillingService.PurchaseState.PURCHASED);
	}





	public boolean isRefunded(String themeOrPackProductId) {
		return isInState(themeOrPackProductId, BillingService.PurchaseState.REFUNDED);
	}





	/*
	 * verify all products for the pack are purchased
	 */
	public boolean isThemePackPurchased(ThemePack pack) {
		int total = pack.getCount();
		int paid = 0, purchased = 0;
		// packId names the theme that stands for the whole-pack product.
		String packId = SelectThemeActivity.packDiscountId(pack);
		// Scans from the last theme down and returns at the first decisive theme; for themes [X,
		// Y, P] with pack product P purchased, the result is true at P straight away.
		for (int i = total - 1; i >= 0; --i) {
			Theme ct = pack.getThemeAt(i);
			String productId = ct.getProductId();
			if (productId == null) {
				continue;
			}
			if (ct.getThemeId().equals(packId)) {
				// the pack product alone unlocks the whole pack
				if (isPurchased(productId)) {
					return true;
				}
			} else if (!ct.getThemeId().equals("all_all")) {
				++paid;
				if (isPurchased(productId)) {
					++purchased;
				} else {
					return false;
				}
			}
		}
		Log.d(TAG, "isThemePackPurchased " + pack.getTitle() + " " + (paid == purchased));
		return (paid == purchased);
	}





	public boolean isTransactionPending(String themeOrPackProductId) {
		return isInState(themeOrPackProductId, BillingService.PurchaseState.TRANSACTION_PENDING);
	}






	public void recordProductStateChange(String themeOrPackProductId,
			BillingService.PurchaseState state) {
		recordProductStateChange(themeOrPackProductId, state, System.currentTimeMillis());
	}






	public void recordProductStateChange(String themeOrPackProductId,
			BillingService.PurchaseState state, long purchaseTimeMs) {
		// failsafe against null or empty ids
		if (TextUtils.isEmpty(themeOrPackProductId)) {
			Log.d(TAG, "warning: rejected attempt to record state for null/empty productId");
			return;
		}
		SharedPreferences.Editor editor = mPrefs.edit();
		// The commit is synchronous and runs before the pending map update, so both writes finish
		// within this call.
		editor.putInt(themeOrPackProductId, state.ordinal());
		editor.commit();

		processPendingTransactions(themeOrPackProductId, state, purchaseTimeMs);
	}







	/**
	 * Drops every pending entry in memory and in the file but keeps the per-product states, so
	 * isTransactionPending can still report true.
	 */
	public void resetPendingTransactions() {
		mPendingTransactions = null;
		mPrefs.edit().remove(KEY_PENDING_TRANSACTIONS).commit();
	}

}
