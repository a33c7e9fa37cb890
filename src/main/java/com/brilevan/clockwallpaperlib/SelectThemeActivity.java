package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.brilevan.clockwallpaperlib.BillingService.PurchaseState;
import com.brilevan.clockwallpaperlib.BillingService.ResponseCode;
import com.brilevan.clockwallpaperlib.MarketResponseHandler.OnResponseListener;
import com.brilevan.sevenartlib.AbstractTheme;
import com.brilevan.sevenartlib.BitmapScaler;
import com.brilevan.sevenartlib.ScaleRules;
import com.brilevan.sevenartlib.SimpleLivePreview;
import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.ThemePack;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectThemeActivity extends AppCompatActivity implements OnPageChangeListener
{
	public static final String PACK_DISCOUNT_ID_SUFFIX = "_all";
	
	private static final String KEY_SAVED_ITEM_INDEX = "currentItem";
	private static final String TAG = "SelectThemeActivity";
	public static final String CUSTOM_THEME_ID = "custom_image_select"; 
	public static final String PACK_TIPS = "tips"; 
	private ThemePagerAdapter mAdapter;
	private CirclePageIndicator mPageIndicator;
	private ViewPager mPager;
	private boolean mIsBillingSupported;
	private BillingProductStateManager mProductStateTracker;
	private BillingResponseListener mResponseListener;
	private ThemePack mThemePack;
	private MenuItem mSelectButton;
	private MenuItem mSaleButton;
	private Handler mHandler;
	private ServiceBasedActivityHelper mServiceActivityHelper;
	private String mPackDiscountProductId; //the "deal" purchase for the whole pack
	private String mEverythingDiscountProductId; //the "deal" purchase for everything
	private String mTipsProductId; //the tip purchase
	public static final String EVERYTHING_DISCOUNT_ID = "all_all"; 
	public static final String KEY_FIRST_LAUNCH_OF_SELECT_ACTIVITY = "select_activity_fl";
	public static final String KEY_LAST_RESTORE_TRANSACTION_RUN_TIME = "rtruntime";
	public static final String KEY_RESTORE_TRANSACTION_NUM_TRIES = "rtnumtries";
	
	public static int MAX_TRIES_TO_RESTORE_TRANSACTIONS = 5;
	public static int MIN_INTERVAL_BETWEEN_RESTORE_TRANSACTIONS = 300 * 1000; //minimum 5 mins before trying again
	
	public static boolean BILLING_SUPPORT_ALWAYS_ON = false;
	
	private boolean bBuyProcessing = false;
	
	/**
	 * Handles callback from BillingService
	 */
	private class BillingResponseListener extends OnResponseListener
	{
		public BillingResponseListener()
		{
			super(SelectThemeActivity.this, SelectThemeActivity.this.mHandler);
		}
		
		/**
		 * Processes the purchase information and updates UI
		 * @param productId
		 * @param state
		 * @param purchaseSource
		 */
		private void processPurchase(String productId, PurchaseState state, String purchaseSource)
		{		
			Log.d(TAG, "processPurchase");
			mProductStateTracker.recordProductStateChange(productId, state);
			updateDiscountItems();
			updateButtons();
			
			if (state == PurchaseState.REFUNDED)
				processRefund(productId);
			
			if (state == PurchaseState.PURCHASED)			
				mServiceActivityHelper.trackAnalyticsEvent(purchaseSource, "PurchaseSuccess", productId, 0);
			else if (state == PurchaseState.REFUNDED)			
				mServiceActivityHelper.trackAnalyticsEvent(purchaseSource, "PurchaseRefunded", productId, 0);
			else if (state == PurchaseState.CANCELED)			
				mServiceActivityHelper.trackAnalyticsEvent(purchaseSource, "PurchaseCanceled", productId, 0);
		}

		@Override
		public void onBillingSupported(boolean supported) 
		{
			mIsBillingSupported = supported;
			Log.d(TAG, "billing is " + (mIsBillingSupported ? "supported" : "UNSUPPORTED"));
			
			if (BILLING_SUPPORT_ALWAYS_ON)
			{
				Log.d(TAG, "forcing billing always on!");
				mIsBillingSupported = true;
			}

			if (mIsBillingSupported)
			{
				runRestoreTransactionsIfNeeded();
			}
			else
			{
				mAdapter.hidePurchasableThemes();
			}
			
			updateDiscountItems();
			updateButtons();
		}

		@Override
		public void onPurchaseStateChange(String orderId, String productId, PurchaseState purchaseState,
				long purchaseTime, String developerPayload) 
		{
			Log.d(TAG, "product purchase state changed! productId=" + productId + ", state=" + purchaseState);
			processPurchase(productId, purchaseState, "Billing");
		}

		@Override
		public void onRequestPurchaseResponse(String requestId, long nonce, ResponseCode responseCode) 
		{
			if (responseCode != ResponseCode.RESULT_OK)
				mServiceActivityHelper.trackAnalyticsEvent("Billing", "PurchaseRequestErrorResponse", responseCode.toString(), 0);
		}

		@Override
		public void updateDiscountItemsInActivity() 
		{
			updateDiscountItems();
		}
	}
	
	/**
	 * Handles clicks on the theme preview
	 */
	public class OnPreviewClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			if (mSelectButton.isEnabled())
			{
				onOptionsItemSelected(mSelectButton);
				mServiceActivityHelper.trackAnalyticsEvent("Themes", "PreviewClicked", getCurrentTheme().getThemeId(), 0);
			}
		}
	}
	
	/**
	 * Creates product id for theme pack discount
	 * 
	 * @param pack
	 * @return
	 */
	public static String packDiscountId(ThemePack pack)
	{
		return pack.getId() + PACK_DISCOUNT_ID_SUFFIX;
	}
	
	/**
	 * Checks if the selected theme or a "discount" product was purchased
	 * 
	 * @param productId
	 * @return
	 */
	private boolean canTreatProductAsPurchased(String productId)
	{
		return 
			mProductStateTracker.isPurchased(productId)
			|| (!productId.equals(mEverythingDiscountProductId) && mProductStateTracker.isPurchased(mPackDiscountProductId))
			|| mProductStateTracker.isPurchased(mEverythingDiscountProductId)
			|| mProductStateTracker.isPurchased(mTipsProductId);
	}
	
	/**
	 * Returns current theme based on current pager position
	 * 
	 * @return
	 */
	private Theme getCurrentTheme() 
	{
		Theme currentTheme = null;
		try 
		{
			currentTheme = mAdapter.getThemeList().get(mPager.getCurrentItem());
		}
		catch (IndexOutOfBoundsException e) 
		{
			Log.d(TAG, "current theme index is out of bounds: " + mPager.getCurrentItem());
		}

		return currentTheme;
	}
	
	/**
	 * Returns product id of the current theme, or null if there is no current theme
	 * 
	 * @return
	 */
	private String getProductIdOfCurrentTheme()
	{
		Theme currentTheme = getCurrentTheme();
		return currentTheme != null ? currentTheme.getProductId() : null;
	}
	
	/**
	 * Sends purchase request to BillingService
	 * @param productId
	 */
	private void initiateProductPurchase(String productId) 
	{
		//the purchase result comes back later through BillingResponseListener
		Intent intent = new Intent("com.brilevan.clockwallpaperlib.INITIATE_PURCHASE");
		intent.setClass(this, BillingService.class);
		intent.putExtra("product_id", productId);
		startService(intent);
	}

	/**
	 * Checks if current theme is something purchasable unless it's a "virtual" theme used
	 * to provide a link to buy a deal. If you visit that theme it should not be treated as a regular
	 * purchase but rather a decision to buy
	 *   
	 * @return
	 */
	private boolean isAtDiscountTheme() 
	{
		String productId = getProductIdOfCurrentTheme();
			
		return 
				productId != null 
				&&
				(productId.equals(mEverythingDiscountProductId) || productId.equals(mPackDiscountProductId) || productId.equals(mTipsProductId));
	}

	/**
	 * Checks if the current theme can be purchased
	 * 
	 * @return
	 */
	private boolean isAtPurchasableTheme() 
	{
		return !TextUtils.isEmpty(getProductIdOfCurrentTheme());
	}

	/**
	 * Handles refunds
	 * 
	 * @param productId
	 */
	private void processRefund(String productId) 
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);	
		String oldid = preferences.getString(mThemePack.getId(), null);
		if (oldid == null)
			return;
		Theme oldTheme = mThemePack.getThemeById(oldid);
		String oldProductId = oldTheme.getProductId();
		
		if (productId.equals(oldProductId))
		{
			Log.d(TAG, "theme id=" + productId + " was refunded, stop using it, reset to default");
			Theme firstTheme = mThemePack.getThemeAt(0);
			if (firstTheme == null)
			{
				//this should never happen
				Log.d(TAG, "no default theme found. reset was not performed!");
				return;
			}
			String firstThemeId = firstTheme.getThemeId();
			
			Editor editor = preferences.edit();	
			editor.putString(mThemePack.getId(), firstThemeId);
			editor.commit();
		}
	}
	
	/**
	 * When the service is started the very first time we run transaction restore.
	 * Each next try is done if google bug workaround is triggered
	 */
	private void runRestoreTransactionsIfNeeded() 
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);	
		boolean firstTime = preferences.getBoolean("pref_key_billing_first_start", true);
		
		if (firstTime || needRestoreTransactionsDueToGoogleBug())
		{
			if (firstTime)
			{
				Editor editor = preferences.edit();	
				editor.putBoolean("pref_key_billing_first_start", false);
				editor.commit();
				Log.d(TAG, "billing first start detected, asking to restore transactions");
			}
			else
			{
				Log.d(TAG, "google issue14 workaround engaged, asking to restore transactions");
			}
			
			Intent intent = new Intent("com.brilevan.clockwallpaperlib.RESTORE_TRANSACTIONS");
			intent.setClass(this, BillingService.class);
			startService(intent);
		}
	}

	/**
	 * Saves selected theme id to shared prefs
	 * 
	 * @param itemIdStr
	 */
	private void saveSelectedIdToPrefs(String itemIdStr) 
	{
		if (TextUtils.isEmpty(itemIdStr))
		{
			Log.d(TAG, "warning: ignored attempt to save empty theme id");
		}
		String prefsKey = mThemePack.getId();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Editor ed = preferences.edit();
		ed.remove(prefsKey);
		ed.commit();
		ed.putString(prefsKey, itemIdStr);
		ed.commit();
	}
	
	/**
	 * Creates bitmap for background image
	 */
	private void setBackgroundImage()
	{
		try
		{
			ScaleRules rules = new ScaleRules();
			rules.add("*", 100, 100, true, false, true);
			
			Bitmap bmpRes = BitmapScaler.decodeWithScaleRules(getResources(), R.drawable.select_theme_background, rules, null);
			ImageView bgView = (ImageView) findViewById(R.id.background_img_view);
			bgView.setImageBitmap(bmpRes);
		}
		catch (OutOfMemoryError e) 
		{
			Log.d(TAG, "failed to load background image, resorting to solid color");
			
			ImageView bgView = (ImageView) findViewById(R.id.background_img_view);
			bgView.setVisibility(View.GONE);
			findViewById(R.id.select_theme_top_layout).setBackgroundColor(Color.rgb(165, 143, 179));
		}
	}

	/**
	 * Registers billing listener
	 */
	private void setupBilling() 
	{
		mHandler = new Handler();
		mResponseListener = new BillingResponseListener();
		MarketResponseHandler.registerResponseListener(mResponseListener);
		
		Intent intent = new Intent("com.brilevan.clockwallpaperlib.CHECK_BILLING_SUPPORT");
		intent.setClass(this, BillingService.class);
		startService(intent);
	}

	/**
	 * Shows a tooltip toast with swipe horizontally hint on first launch of the activity
	 */
	private void showFirstLaunchMessage() 
	{	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (!preferences.contains(KEY_FIRST_LAUNCH_OF_SELECT_ACTIVITY))
		{
			preferences.edit().putBoolean(KEY_FIRST_LAUNCH_OF_SELECT_ACTIVITY, true).commit();
			
			Toast.makeText(this, R.string.swipe_hint, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies currently selected theme id from shared prefs
	 * @param savedState
	 */
	private void switchToCurrentTheme(Bundle savedState) 
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);	
		String oldid = preferences.getString(mThemePack.getId(), null);
		
		int index = mThemePack.getIndexOf(oldid);
		Theme theme = mThemePack.getThemeAt(index != -1 ? index : 0); //default is index=0
		SimpleLivePreview.sActiveThemeId = theme.getThemeId();
		
		if (savedState != null)
		{
			index = savedState.getInt(KEY_SAVED_ITEM_INDEX, index);
		}
		
		if (index != -1)
			getPager().setCurrentItem(index, false);
	}

	/**
	 * Updates action bar buttons
	 */
	private void updateButtons()
	{
		if (mSelectButton == null)
		{
			//This is possible if the option menu has not been created yet
			return;
		}
		
		boolean enableSelect = false;
		int icon = R.drawable.ic_action_select;
		int title = R.string.select_button;
		Theme theme = getCurrentTheme();
		
		if (mIsBillingSupported && isAtPurchasableTheme()) 
		{
			String productIdOfCurrentTheme = theme != null ? theme.getProductId() : null;
			if (canTreatProductAsPurchased(productIdOfCurrentTheme))
			{
				Log.d(TAG, "note: current item is purchased. good :)");
			
				icon = R.drawable.ic_action_select;
				title = R.string.select_button;
				
				//the theme can be applied unless it is a discount item
				enableSelect = true;
				if (productIdOfCurrentTheme.equals(mPackDiscountProductId) || productIdOfCurrentTheme.equals(mEverythingDiscountProductId))
				{
					enableSelect = false;
				}
			}
			else if (mProductStateTracker.isTransactionPending(productIdOfCurrentTheme) == true)
			{	
				enableSelect = false;
				icon = R.drawable.ic_action_select;
				title = R.string.purchasing_button;
			}
			else
			{
				enableSelect = true;
				title = R.string.buy_button;
				icon = R.drawable.ic_action_buy;
			}
		}
		else if (isAtPurchasableTheme())//purchasable theme without billing
		{
			enableSelect = false;
		}
		else
		{
			if (theme != null)
				enableSelect = true;//enable the "Apply" button
		}
		
		mSelectButton.setIcon(icon);
		mSelectButton.setTitle(title);
		mSelectButton.setEnabled(enableSelect); 
		
		mSaleButton.setVisible(mIsBillingSupported && mEverythingDiscountProductId != null && title == R.string.buy_button);
	}

	/**
	 * Hides the pack and everything discount items once they no longer make sense
	 * and moves the pager away from a hidden discount item.
	 */
	private void updateDiscountItems()
	{
		if (!mIsBillingSupported)
			return; //if billing is not supported then the discount items don't matter
		if (mEverythingDiscountProductId == null && mPackDiscountProductId == null)
		{
			Log.d(TAG, "no discount items");
			return;
		}

		//without a pack discount the everything discount is kept
		boolean anyPacksWithPurchasableItemsLeft = mPackDiscountProductId == null;
		Boolean currentPackPurchased = null;
		boolean everythingPurchased = true;
		if (!mProductStateTracker.isPurchased(mEverythingDiscountProductId))
		{
			for (ThemePack pack : SevenArtWallpaper.getRegisteredThemePackList())
			{
				boolean packIsPurchased = mProductStateTracker.isThemePackPurchased(pack); 
				if (pack.getId().equals(mThemePack.getId())) 
					currentPackPurchased = packIsPurchased;
				else if (!anyPacksWithPurchasableItemsLeft && !packIsPurchased) //another pack still has unpurchased themes
					anyPacksWithPurchasableItemsLeft = true;

				everythingPurchased = everythingPurchased && packIsPurchased;
				//stop once nothing more can change the outcome
				if (!everythingPurchased && currentPackPurchased != null && anyPacksWithPurchasableItemsLeft)
					break;
			}
		}
	
		boolean hideEverythingDiscount = false;
		if (!anyPacksWithPurchasableItemsLeft)
		{
			Log.d(TAG, "no other packs with purchasable themes, hiding everything discount");
			hideEverythingDiscount = true;
		}
		
		boolean hidePackDiscount = false; //stays visible by default	
		if (everythingPurchased)
		{
			Log.d(TAG, "found that every single theme is purchased, dancing!");
			hideEverythingDiscount = true;
			hidePackDiscount = true;
		}
		else if (Boolean.TRUE.equals(currentPackPurchased))
		{
			Log.d(TAG, mThemePack.getId() + " has all themes purchased, smiling!");
			hidePackDiscount = true;
		}
		
		boolean needToReadjustSelectedTheme = (hideEverythingDiscount || hidePackDiscount) && isAtDiscountTheme(); 
		
		if (hidePackDiscount) 
			mAdapter.hideThemeWithProductId(mPackDiscountProductId);
		if (hideEverythingDiscount) 
			mAdapter.hideThemeWithProductId(mEverythingDiscountProductId);
		
		if (needToReadjustSelectedTheme)			
		{	
			int newIndex = mThemePack.getIndexOfFirstPurchasable();
			if (newIndex != -1)
				mPager.setCurrentItem(newIndex);
		}
	}
	
	public MarketResponseHandler.OnResponseListener getMarketResponseHandler()
	{
		return mResponseListener;
	}

	protected PageIndicator getPageIndicator() 
	{
		return mPageIndicator;
	}

	protected ViewPager getPager() 
	{
		return mPager;
	}
	
	public BillingProductStateManager getProductStateManager()
	{
		return mProductStateTracker;
	}

	/**
	 * Checks for pending transactions. If they are not going away for more than max tries then give up and assume that all purchases are done
	 * If there are pending transactions then wait some time and then call for restore transactions
	 *  
	 * @return
	 */
	public boolean needRestoreTransactionsDueToGoogleBug()
	{
		boolean needRestore = false;
		
		//find oldest pending transaction
		long oldestPTTime = mProductStateTracker.getOldestPendingTransactionTime();
		if (oldestPTTime != 0) //if there are any pending transactions
		{			
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final long now = System.currentTimeMillis(); 
			int numTries = prefs.getInt(KEY_RESTORE_TRANSACTION_NUM_TRIES, 0) + 1; 
			
			if (numTries > MAX_TRIES_TO_RESTORE_TRANSACTIONS) //already tried the maximum number of times?
			{
				Log.d(TAG, "Tried " + (numTries - 1) + " times to restore transaction to fix pending ones, but failed, giving up...");
				//give up and clear pending transactions if there are any
				if (oldestPTTime != 0)
				{
					mProductStateTracker.resetPendingTransactions();
					mServiceActivityHelper.trackAnalyticsEvent("Billing", "Issue14-RestorePT", "give_up", 0);
				}
			}
			else
			{
				//if some restore transactions were run recently then don't engage workaround yet
				long lastRTRunTime = prefs.getLong(KEY_LAST_RESTORE_TRANSACTION_RUN_TIME, 0);
				boolean tryLater = lastRTRunTime != 0 && (now  - lastRTRunTime) <= MIN_INTERVAL_BETWEEN_RESTORE_TRANSACTIONS;
				if (tryLater == false)
				{	
					//if a pending transaction exists that was started long enough ago then do a restore transactions to resolve it
					if (oldestPTTime - (now - MIN_INTERVAL_BETWEEN_RESTORE_TRANSACTIONS) < 0)//issue14 still exists
					{
						Log.d(TAG, "Trying to restore pending transactions, try #" + numTries);
					
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong(KEY_LAST_RESTORE_TRANSACTION_RUN_TIME, now);
						editor.putInt(KEY_RESTORE_TRANSACTION_NUM_TRIES, numTries);	//increment num tries to avoid infinite loop for the user.
						editor.commit();
						
						needRestore = true; //call for restore
						
						mServiceActivityHelper.trackAnalyticsEvent("Billing", "Issue14-RestorePT", "engagedTry #" + numTries, 0);
					}
					else
					{
						tryLater = true;
					}
				}
				
				if (tryLater)
				{
					Log.d(TAG, "found some pending transactions but not engaging workaround, waiting a bit");
				}
			}
		}		
		
		return needRestore;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(TAG, "onActivityResult code " + requestCode + " resultcode = " + resultCode);
		if (requestCode == 1001) 
		{	
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			data.getStringExtra("INAPP_DATA_SIGNATURE");

			Log.d(TAG, "onActivityResult responseCode " + responseCode + " purchaseData = " + purchaseData);

			if (resultCode == Activity.RESULT_OK) 
			{
				try 
				{
					JSONObject jsonObj = new JSONObject(purchaseData);
					String productId = jsonObj.getString("productId");
					 
					mResponseListener.processPurchase(productId, PurchaseState.PURCHASED, "Billing");
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}

				updateDiscountItems();
				updateButtons();
			}
		}	
	}
	
	/**
	 * Sets up the theme pager, page indicator and billing
	 */
	@Override
	protected void onCreate(Bundle savedState) 
	{
		super.onCreate(savedState);
		
		bBuyProcessing = false;
		
		mServiceActivityHelper = ServiceBasedActivityHelper.create(this);
		if (mServiceActivityHelper == null)
			return;
		
		setContentView(R.layout.select_theme);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		setBackgroundImage();
		
		mProductStateTracker = new BillingProductStateManager(this);
				
		mThemePack = mServiceActivityHelper.findThemePack(getIntent());
		if (mThemePack == null)
		{
			mServiceActivityHelper.finish();
			return;
		}
		
		Theme packDiscount = mThemePack.getThemeById(packDiscountId(mThemePack));
		Theme everythingDiscount = mThemePack.getThemeById(EVERYTHING_DISCOUNT_ID);
		
		mPackDiscountProductId = packDiscount != null ? packDiscount.getProductId() : null;
		mEverythingDiscountProductId = everythingDiscount != null ? everythingDiscount.getProductId() : null;
		
		Theme tips = mThemePack.getThemeById(PACK_TIPS);
		mTipsProductId = tips != null ? tips.getProductId() : null;
		
		//now perform visual setup
		
		AbstractTheme.setPreviewFrameVisible(mThemePack.isShowPreviewFrameEnabled());
		mPager = (ViewPager) findViewById(R.id.theme_pager);
		mAdapter = new ThemePagerAdapter();
		mAdapter.setThemePack(mThemePack);	
		mAdapter.setPreviewOnClickListener(new OnPreviewClickListener());
		mPager.setAdapter(mAdapter);
		
		mPageIndicator = (CirclePageIndicator)findViewById(R.id.page_indicator);
		mPageIndicator.setViewPager(mPager);
		mPageIndicator.setFillColor(getResources().getColor(R.color.page_indicator_fill_color));
		mPageIndicator.setStrokeColor(getResources().getColor(R.color.page_indicator_stroke_color));
		mPageIndicator.setOnPageChangeListener(this);
		
		setupBilling();
		updateDiscountItems();
		switchToCurrentTheme(savedState);
		showFirstLaunchMessage();
		
		mServiceActivityHelper.trackAnalyticsPageView("/selectThemeScreen-" + mThemePack.getId());
	}

	/**
	 * Creates top ActionBar buttons
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.select_theme_menu, menu);
	     
	    mSelectButton = menu.findItem(R.id.action_select_theme);
	    mSaleButton = menu.findItem(R.id.action_sale);
	    
	    updateButtons();
	    
	    return true;
	}
	
	@Override
	protected void onDestroy() 
	{
		if (mAdapter != null)
			mAdapter.releasePreviews();
		
		//reset active theme id
		SimpleLivePreview.sActiveThemeId = null;
		stopService(new Intent(this, BillingService.class));
		super.onDestroy();
	}
	
	/**
	 * Handles action bar button clicks
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{		
		boolean doFinish = false;
		String selectedItemId = "no_id";
		
		int id = item.getItemId();
		if (id == R.id.action_select_theme) 
		{
			String productIdToBuy = null;
			if (mIsBillingSupported && isAtPurchasableTheme()) //if purchasable theme
			{
				String productId = getProductIdOfCurrentTheme();
				if (!TextUtils.isEmpty(productId) && !canTreatProductAsPurchased(productId) && !mProductStateTracker.isTransactionPending(productId))
					productIdToBuy = productId;
			}

			if (productIdToBuy != null)  
			{
				bBuyProcessing = true;
				initiateProductPurchase(productIdToBuy); //we will handle the response at the callback class
				mServiceActivityHelper.trackAnalyticsEvent("Billing", "PurchaseInitiated", productIdToBuy, 0);
			} 
			else
			{	//free/purchased theme selection
				selectedItemId = getCurrentTheme().getThemeId();
				SimpleLivePreview.sActiveThemeId = selectedItemId;
				doFinish = true;
			}
		} 
		else if (id == R.id.action_sale) 
		{
			if (mIsBillingSupported && mEverythingDiscountProductId != null
				&& !canTreatProductAsPurchased(mEverythingDiscountProductId) && !mProductStateTracker.isTransactionPending(mEverythingDiscountProductId))
			{
				initiateProductPurchase(mEverythingDiscountProductId); //we will handle the response at the callback class
				mServiceActivityHelper.trackAnalyticsEvent("Billing", "SaleButtonClicked", mThemePack.getId(), 0);
				mServiceActivityHelper.trackAnalyticsEvent("Billing", "PurchaseInitiated", mEverythingDiscountProductId, 0);
			}
		}
		
		updateButtons();
		
		if (doFinish)
		{
			mAdapter.releasePreviews();
			saveSelectedIdToPrefs(selectedItemId);
			setResult(Activity.RESULT_OK);
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) 
	{
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{
	}

	/**
	 * Used with ActionBar to update Select/Buy button text
	 */
	@Override
	public void onPageSelected(int position) 
	{
	    updateButtons();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Saves currently selected theme item, used when activity rotates
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{	
		outState.putInt(KEY_SAVED_ITEM_INDEX, getPager().getCurrentItem());
	}
	
	@Override
	protected void onStop() 
	{
		if (mServiceActivityHelper != null)
			mServiceActivityHelper.dispatchAnalytics();
	    super.onStop();    
	}
	
	@Override
	protected void onUserLeaveHint() 
	{
		super.onUserLeaveHint();
		if (bBuyProcessing == false)
		{
			finish();
		}
	}
}
