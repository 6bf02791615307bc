/*
 * Runs the in-app store screen: it sets up billing, loads the four upgrade products, shows a row
 * for each with its price and purchase state, and can push the locally stored purchase flags to
 * the game server. The flow is a chain of callbacks. onCreate starts billing setup, setup success
 * runs a plain inventory query into inventoryReadyListener, and that runs a detailed query for the
 * four product ids into storeInventoryListener, which builds the rows. Default SharedPreferences
 * is the shared state throughout. "android_*" keys record purchases seen in the store, and the
 * shorter keys mirror them for the rest of the game and for the restore request.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.store.billing.util.BillingHelper;
import com.ralnovio.battleshipsworld.store.billing.util.BillingResult;
import com.ralnovio.battleshipsworld.store.billing.util.Inventory;
import com.ralnovio.battleshipsworld.store.billing.util.SkuDetails;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.util.ArrayList;
import java.util.List;

public class MainStoreActivity extends Activity {
	private static final String TAG = "MainStoreActivity";
	/**
	 * Billing client created in onCreate. onActivityResult also uses it, so it must exist before
	 * any purchase result can arrive.
	 */
	BillingHelper iabHelper;
	private RelativeLayout rootLayout;
	private BackButton backButton;
	private LinearLayout inAppsLayout;
	
	private Button restoreButton;
	/**
	 * Shown in onCreate and dismissed only by storeInventoryListener once a successful query has
	 * finished.
	 */
	private ProgressDialog loadingDialog;
	private Handler mainHandler;
	private Handler workerHandler;
	
	/**
	 * Closes the store when no stored email or password is present, since the restore request
	 * needs both.
	 */
	private void checkCredentials() {
		if(PreferenceManager.getDefaultSharedPreferences(this).getString("email", "").equals("") || 
				PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").equals("")){
			finish();
		}
	}
	/**
	 * Inflates the layout and binds the back button to this activity so it can act on it.
	 */
	private void initViews(){
		setContentView(R.layout.main_store);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		inAppsLayout = (LinearLayout)findViewById(R.id.inapps);
		restoreButton = ((Button)findViewById(R.id.restoreButton));
		backButton = ((BackButton)findViewById(R.id.backButton));
		backButton.bindActivity(this);
	}
	

	/**
	 * The billing helper sees the result first. The store's own check runs regardless of whether
	 * the helper handled it, so a successful return from an UPGRADE screen started with
	 * purchaseRequestCode thanks the user and closes the store.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Pass on the activity result to the helper for handling
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		if(requestCode == purchaseRequestCode && resultCode == RESULT_OK){
			UiUtils.showMessage(MainStoreActivity.this, getString(R.string.battleships_world), "Thank you for purchasing!\nEnjoy the game!");
			finish();
		}
		

	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Shows the loading dialog, then starts billing setup. The product rows and the enabled
	 * restore button only appear after both inventory queries complete.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		// Kept disabled until storeInventoryListener has refreshed the preference flags it sends.
		restoreButton.setEnabled(false);
		mainHandler = new Handler(Looper.getMainLooper());
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show();
		iabHelper = new BillingHelper(this, AppConstants.PUBLIC_KEY_BASE64);
		iabHelper.enableDebugLogging(AppConstants.DEBUG_ENABLED);
		iabHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
			
			@Override
			public void onSetupFinished(BillingResult result) {
				// Setup can finish after the user has left, so nothing runs on a closing activity.
				if(MainStoreActivity.this.isFinishing()){
					return;
				}
				if (!result.isSuccess()) {
					Log.d(TAG, "" + result.getMessage());
					// Oh noes, there was a problem.
				}else{
					Log.d(TAG, "" + result.getMessage());
					try{
						// The first, plain query only confirms the inventory is readable.
						// inventoryReadyListener then asks for product details.
						iabHelper.queryInventoryAsync(inventoryReadyListener);
					}catch(IllegalStateException e){
						// the query could not be started; ignored
					}
				}
			}
		});
		// Sends the four mirrored flags as 0 or 1 integers, in the order remove delay, pair
		// statistics, hundred games, premium. For example, premiumApp true and the rest false
		// gives 0, 0, 0, 1.
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// Disabled per tap and not re-enabled here, so each store visit sends at most one
				// restore request.
				restoreButton.setEnabled(false);
				final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				final int hundredGames = sharedPreferences.getBoolean("hundredgames", false) ? 1 : 0;
				final int removeDelay = sharedPreferences.getBoolean("removedelay", false) ? 1 : 0;
				final int pairStatistics = sharedPreferences.getBoolean("pair_statistics", false) ? 1 : 0;
				final int premium = sharedPreferences.getBoolean("premiumApp", false) ? 1 : 0;
				// Credentials come from the same preferences checkCredentials requires. Only
				// success shows a message, and errors leave the screen unchanged.
				ServerRequests.updatePurchases(MainStoreActivity.this, PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this).getString("email", ""),
						PreferenceManager.getDefaultSharedPreferences(MainStoreActivity.this).getString("password", ""), removeDelay, pairStatistics, hundredGames, premium, new ServerRequests.ResultCallback() {
							@Override
							public void onResult(String result) {
								UiUtils.showMessage(MainStoreActivity.this, getString(R.string.battleships_world), getString(R.string.restored));
							}
							@Override
							public void onError(ServerException e) {
								// errors are ignored
							}
						});
				}
		});
	}
	/**
	 * Releases view and drawable references. The inventory listeners check isFinishing before
	 * touching these fields, since they are nulled here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(backButton != null){
			backButton.clear();
		}
		// Clears the drawable cache, presumably including the store icons drawn by name in the
		// rows.
		DrawableCache.getInstance().clearCache();
		UiUtils.unbindDrawables(rootLayout);
		
		backButton = null;
		restoreButton = null;
		if(inAppsLayout != null){
			inAppsLayout.removeAllViews();
		}
		inAppsLayout = null;
		rootLayout = null;
	}
	/**
	 * Checked on every start, so a returning user without credentials is sent back out.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(!isFinishing()){
			checkCredentials();
		}
	}
	/**
	 * Request code shared by all four purchase buttons and matched in onActivityResult.
	 */
	private int purchaseRequestCode = 100;
	/**
	 * Handles the detailed query. For each product with details, it records a store purchase, adds
	 * a row and copies the purchase flag to the mirror key. A product without details gets its
	 * mirror key set to false.
	 */
	BillingHelper.InventoryListener storeInventoryListener = new BillingHelper.InventoryListener() {
		@Override
		public void onInventoryLoaded(BillingResult result, Inventory inventory) {
			
			if(MainStoreActivity.this.isFinishing()){
				return;
			}
			// On failure it returns before enabling restore or dismissing the dialog.
			if(result == null || result.isFailure()){
				/* @todo - what if we got internal error? */
				return;
			}
			// Clears the rows first so a repeated load does not duplicate them.
			inAppsLayout.removeAllViews();
			if(inventory != null){
				// Mirror key writes collect in this editor and are committed together at the end.
				// The purchase flags are committed immediately inside each block.
				SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
				final SkuDetails removeDelaySku = inventory.getSkuDetails("com.ralnovio.battleshipsworld.android.removedelay");
				if(removeDelaySku != null){
					// The purchase flag is only ever set to true here, never cleared. The
					// immediate commit makes the value visible to the getBoolean reads below,
					// which would otherwise miss uncommitted edits.
					if(inventory.hasPurchase("com.ralnovio.battleshipsworld.android.removedelay")){
						mEditor.putBoolean("android_removedelay", true);
						mEditor.commit();
					}
					// The icon is 60 dp converted to pixels, and the second size is the density
					// truncated to an integer. At density 1.5 these give 90 and 1, and at density
					// 2.0 they give 120 and 2.
					final View removeDelayView = ViewLayoutHelper.createInAppView(getBaseContext(), ViewLayoutHelper.BackgroundPosition.MIDDLE, (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE),
							"store_icons_removedelay", (int)(60 * ViewLayoutHelper.getDisplayMetrics(MainStoreActivity.this).density),
							(int)ViewLayoutHelper.getDisplayMetrics(MainStoreActivity.this).density, getString(R.string.remove_delay), getString(R.string.remove_delay_descr), removeDelaySku.getPrice(),
								PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_removedelay", false),
								new View.OnClickListener() {
								@Override
								public void onClick(View paramView) {
									// The flag is read again at tap time rather than captured, so
									// a purchase recorded after the row was built still blocks a
									// second purchase.
									if(!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_removedelay", false)){
										Intent upgradeIntent = new Intent("com.ralnovio.battleshipsworld.activity.UPGRADE");
										upgradeIntent.putExtra("purchaseitem", "com.ralnovio.battleshipsworld.android.removedelay");
										startActivityForResult(upgradeIntent, purchaseRequestCode);
									}else{
										UiUtils.showMessage(MainStoreActivity.this, getString(R.string.battleships_world), getString(R.string.upgrade_already_purchased));
									}
								}
							});
							inAppsLayout.addView(removeDelayView);
							// The mirror key follows the store purchase flag. Example:
							// android_removedelay true gives removedelay true.
							mEditor.putBoolean("removedelay", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_removedelay", false));
				}else{
					// A product missing from the query resets its mirror key even if the purchase
					// flag is still true from earlier.
					mEditor.putBoolean("removedelay", false);
				}
				
				final SkuDetails pairStatisticsSku = inventory.getSkuDetails("com.ralnovio.battleshipsworld.android.pairstats");
				if(pairStatisticsSku != null){
					if(inventory.hasPurchase("com.ralnovio.battleshipsworld.android.pairstats")){
						mEditor.putBoolean("android_pairstats", true);
						mEditor.commit();
					}
					final View pairStatsView = ViewLayoutHelper.createInAppView(getBaseContext(), ViewLayoutHelper.BackgroundPosition.MIDDLE, (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE),
							"store_icons_pairstatistics", (int)(60 * ViewLayoutHelper.getDisplayMetrics(MainStoreActivity.this).density),
							(int)ViewLayoutHelper.getDisplayMetrics(MainStoreActivity.this).density, getString(R.string.pair_statistics), getString(R.string.pair_statistics_descr), pairStatisticsSku.getPrice(), 
								PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_pairstats", false),
								new View.OnClickListener() {
									@Override
									public void onClick(View paramView) {
										
										if(!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_pairstats", false)){
											Intent upgradeIntent = new Intent("com.ralnovio.battleshipsworld.activity.UPGRADE");
											upgradeIntent.putExtra("purchaseitem", "com.ralnovio.battleshipsworld.android.pairstats");
											startActivityForResult(upgradeIntent, purchaseRequestCode);
										}else{
											UiUtils.showMessage(MainStoreActivity.this, getString(R.string.battleships_world), getString(R.string.upgrade_already_purchased));
										}
									}
								});
					inAppsLayout.addView(pairStatsView);
					mEditor.putBoolean("pair_statistics", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_pairstats", false));
				}else{
					mEditor.putBoolean("pair_statistics", false);
				}
				final SkuDetails hundredGamesSku = inventory.getSkuDetails("com.ralnovio.battleshipsworld.android.hundredgames");
				if(hundredGamesSku != null){
					if(inventory.hasPurchase("com.ralnovio.battleshipsworld.android.hundredgames")){
						mEditor.putBoolean("android_hundredgames", true);
						mEditor.commit();
					}
					final View unlock100View = ViewLayoutHelper.createInAppView(getBaseContext(), ViewLayoutHelper.BackgroundPosition.MIDDLE, (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE),
							"store_icons_unlock100", (int)(60 * ViewLayoutHelper.getDisplayMetrics(MainStoreActivity.this).density),
							(int)ViewLayoutHelper.getDisplayMetrics(MainStoreActivity.this).density, getString(R.string.hundredgames), getString(R.string.hundredgames_descr), hundredGamesSku.getPrice(),
								PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_hundredgames", false),
								new View.OnClickListener() {
									@Override
									public void onClick(View paramView) {
										if(!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_hundredgames", false)){
										Intent upgradeIntent = new Intent("com.ralnovio.battleshipsworld.activity.UPGRADE");
										upgradeIntent.putExtra("purchaseitem", "com.ralnovio.battleshipsworld.android.hundredgames");
										startActivityForResult(upgradeIntent, purchaseRequestCode);
										}else{
											UiUtils.showMessage(MainStoreActivity.this, getString(R.string.battleships_world), getString(R.string.upgrade_already_purchased));
										}
									}
								});
					inAppsLayout.addView(unlock100View);
					mEditor.putBoolean("hundredgames", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_hundredgames", false));
				}else{
					mEditor.putBoolean("hundredgames", false);
				}
				final SkuDetails premiumSku = inventory.getSkuDetails("com.ralnovio.battleshipsworld.android.premium");
				if(premiumSku != null){
					if(inventory.hasPurchase("com.ralnovio.battleshipsworld.android.premium")){
						mEditor.putBoolean("android_premium", true);
						mEditor.commit();
					}
					// Premium uses the BOTTOM background because it is added as the last row. The
					// other three use MIDDLE.
					final View premiumView = ViewLayoutHelper.createInAppView(getBaseContext(), ViewLayoutHelper.BackgroundPosition.BOTTOM, (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE),
							"store_icons_premium", (int)(60 * ViewLayoutHelper.getDisplayMetrics(MainStoreActivity.this).density),
							(int)ViewLayoutHelper.getDisplayMetrics(MainStoreActivity.this).density, getString(R.string.premium), getString(R.string.premium_descr), premiumSku.getPrice(),
								PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_premium", false),
								new View.OnClickListener() {
									@Override
									public void onClick(View paramView) {
										if(!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_premium", false)){
										Intent upgradeIntent = new Intent("com.ralnovio.battleshipsworld.activity.UPGRADE");
										upgradeIntent.putExtra("purchaseitem", "com.ralnovio.battleshipsworld.android.premium");
										startActivityForResult(upgradeIntent, purchaseRequestCode);
										}else{
											UiUtils.showMessage(MainStoreActivity.this, getString(R.string.battleships_world), getString(R.string.upgrade_already_purchased));
										}
									}
								});
					inAppsLayout.addView(premiumView);
					mEditor.putBoolean("premiumApp", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("android_premium", false));
				}else{
					mEditor.putBoolean("premiumApp", false);
				}
				inAppsLayout.requestLayout();
				// Persists the four mirror keys gathered in the editor.
				mEditor.commit();
			}
			// Reached also when the inventory is null, in which case no rows are added but loading
			// still ends.
			restoreButton.setEnabled(true);
			loadingDialog.dismiss();
		}
	};
	/**
	 * Runs after the plain query and turns it into a detailed query limited to the four product
	 * ids.
	 */
	BillingHelper.InventoryListener inventoryReadyListener = new BillingHelper.InventoryListener() {
		@Override
		public void onInventoryLoaded(BillingResult result, Inventory inventory) {
			if(MainStoreActivity.this.isFinishing()){
				return;
			}
			if(result == null || result.isFailure() || inventory == null){
				return;
			}
			List<String> skuList = new ArrayList<String>();
			skuList.add("com.ralnovio.battleshipsworld.android.hundredgames");
			skuList.add("com.ralnovio.battleshipsworld.android.removedelay");
			skuList.add("com.ralnovio.battleshipsworld.android.pairstats");
			skuList.add("com.ralnovio.battleshipsworld.android.premium");
			// The true argument requests product details, which the rows need for prices.
			iabHelper.queryInventoryAsync(true, skuList, storeInventoryListener);
			
		}
	};
}
