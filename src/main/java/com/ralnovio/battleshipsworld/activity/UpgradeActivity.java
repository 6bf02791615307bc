/*
 * Shows one in-app product, whose SKU comes from the "purchaseitem" intent extra, and lets a
 * logged-in user buy it. onCreate starts billing setup. On success, purchaseCheckListener checks
 * whether the SKU is already owned: if so it fills the views and enables restore, and if not it
 * queries that SKU's details through inventoryListener, which fills the views and enables upgrade.
 * A click starts the purchase flow, whose result comes back through onActivityResult to
 * purchaseFinishedListener. That listener stores the unlocked flag in default preferences, reports
 * all four flags to the server, then returns the SKU to the caller.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.store.billing.util.BillingHelper;
import com.ralnovio.battleshipsworld.store.billing.util.BillingResult;
import com.ralnovio.battleshipsworld.store.billing.util.Inventory;
import com.ralnovio.battleshipsworld.store.billing.util.Purchase;
import com.ralnovio.battleshipsworld.store.billing.util.SkuDetails;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.util.ArrayList;
import java.util.List;

public class UpgradeActivity extends Activity {

	/**
	 * Created only when the intent has extras; it stays up while setup and inventory queries run,
	 * and a listener dismisses it once it has dealt with the views.
	 */
	private ProgressDialog progressDialog;
	private Handler handler;
	/**
	 * Created in onCreate only when extras exist, used by every listener and by the click handler,
	 * and disposed and cleared in onDestroy.
	 */
	BillingHelper billing;

	private RelativeLayout rootLayout;
	private TextView titleView;
	private TextView descriptionView;
	private TextView priceView;
	private TextView restoreInfoView;
	private Button upgradeButton;
	private Button restoreButton;
	private ImageView purchaseImageView;
	private LinearLayout upperLayout;
	private BackButton backButton;
	/**
	 * Intent extras taken in onCreate; their PURCHASE_ITEM_KEY string is the SKU that every query,
	 * view choice and purchase check compares against.
	 */
	private Bundle extras;
	/**
	 * Extra key for the SKU being offered; the same SKU is returned to the caller under
	 * "purchasedItem".
	 */
	public static final String PURCHASE_ITEM_KEY = "purchaseitem";

	static final int REQUEST_PURCHASE_CODE = 10001; // The request code for purchase flow

	/**
	 * Inflates the layout, leaves both buttons unclickable until an inventory listener decides
	 * which applies, and sizes views from display metrics. At a screen width of 1080 px the text
	 * views get 972 px and the buttons 982 px (1080 × 0.91 = 982.8, truncated). The image is a
	 * 60-unit square scaled by density and a screen-size factor: at density 2.0 on a large screen
	 * that is 60 × 2.0 × 1.3 = 156 px.
	 */
	private void initViews() {
		setContentView(R.layout.upgrade);

		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		backButton = (BackButton) findViewById(R.id.backButton);
		upperLayout = (LinearLayout) findViewById(R.id.upperLayout);
		backButton.bindActivity(this);
		restoreButton = (Button) findViewById(R.id.restore_purchase);
		restoreButton.setClickable(false);
		upgradeButton = (Button) findViewById(R.id.upgrade_premium);
		upgradeButton.setOnClickListener(new PurchaseClickListener());
		upgradeButton.setClickable(false);
		priceView = (TextView) findViewById(R.id.premiumPrice);
		titleView = (TextView) findViewById(R.id.premiumTitle);
		descriptionView = (TextView) findViewById(R.id.premiumDescr);
		purchaseImageView = (ImageView) findViewById(R.id.purchaseImage);
		restoreInfoView = (TextView) findViewById(R.id.restore_info_tv);

		DisplayMetrics dMetrics = ViewLayoutHelper.getDisplayMetrics(this);
		ViewGroup.LayoutParams params = purchaseImageView.getLayoutParams();
		double multiplier = 1.2;
		// Extra-large is tested first, so it gets 1.4 even if the large test would also pass.
		if (UiUtils.isExtraLargeScreen(this)) {
			multiplier = 1.4;
		} else if (UiUtils.isLargeScreen(getApplicationContext())) {
			multiplier = 1.3;
		}
		ViewLayoutHelper.setLinearViewWidth(upperLayout, (int)(dMetrics.widthPixels * 0.9));
		ViewLayoutHelper.setImageViewLinearSize(purchaseImageView, (int)(60 * dMetrics.density * multiplier), (int)(60 * dMetrics.density * multiplier));
		ViewLayoutHelper.setTextViewRelativeWidth(restoreInfoView, (int)(dMetrics.widthPixels * 0.9));
		ViewLayoutHelper.setTextViewLinearWidth(descriptionView, (int)(dMetrics.widthPixels * 0.9));
		ViewLayoutHelper.setButtonWidth(restoreButton, (int)(dMetrics.widthPixels * 0.91));
		ViewLayoutHelper.setButtonWidth(upgradeButton, (int)(dMetrics.widthPixels * 0.91));
	}

	/**
	 * Closes the screen when either stored credential is empty; the "password" value is the one
	 * later sent to the server as the cookie.
	 */
	private void checkLogin() {
		String email = PreferenceManager.getDefaultSharedPreferences(this).getString("email", "");
		String cookie = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
		if (email.equals("") || cookie.equals("")) {
			finish();
		}
	}
    /**
     * The billing helper gets the first chance at each result, so the flow started with
     * REQUEST_PURCHASE_CODE can report to purchaseFinishedListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Without extras no billing is set up, and the screen keeps its unclickable controls. With
	 * extras, setup runs asynchronously, and only a successful setup on a screen that is not
	 * finishing starts the first inventory query.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();


		extras = getIntent().getExtras();
		if (extras != null) {
			//  Show loading progress
		    progressDialog = new ProgressDialog(this);
		    progressDialog.setMessage(getString(R.string.loading));
		    progressDialog.show();
		    handler = new Handler();
			billing = new BillingHelper(this, AppConstants.PUBLIC_KEY_BASE64);
			billing.enableDebugLogging(AppConstants.DEBUG_ENABLED);
			billing.startSetup(new BillingHelper.OnSetupFinishedListener() {
			   @Override
			   public void onSetupFinished(BillingResult result) {
			   	// The isFinishing check skips the query if the user left while setup was running.
			   	if (!isFinishing() && result.isSuccess()) {
				   	try {
				   		billing.queryInventoryAsync(purchaseCheckListener);
				   	}
					catch (IllegalStateException is) {}
			   	}
			   }
			});
		}

	}

	/**
	 * Disposes the billing helper, unbinds drawables from the root layout, then nulls the helper
	 * and the view fields.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressDialog = null;
		if (backButton != null) {
			backButton.clear();
		}
		UiUtils.unbindDrawables(rootLayout);
		if (billing != null) {
			billing.dispose();
		}
		billing = null;

		restoreInfoView = null;
		upgradeButton = null;
		restoreButton = null;
		priceView = null;
		descriptionView = null;
		titleView = null;
		backButton = null;
		rootLayout = null;
	}

	/**
	 * Login is checked again on every start, so clearing the stored credentials while the screen
	 * is in the background closes it on return.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!isFinishing())
			checkLogin();
	}

	/**
	 * Disables the upgrade button before starting the flow so that repeated taps do not start a
	 * second purchase; purchaseFinishedListener re-enables it only when the returned SKU differs
	 * from the requested one.
	 */
	private final class PurchaseClickListener implements Button.OnClickListener {

		@Override
		public void onClick(View v) {
			upgradeButton.setEnabled(false);
			try {
			   billing.launchPurchaseFlow(UpgradeActivity.this,
					   extras.getString(PURCHASE_ITEM_KEY),
					   REQUEST_PURCHASE_CODE, purchaseFinishedListener);
			}
			catch (IllegalStateException is) {}
		}

	}

	/**
	 * Handles the second inventory query, made when the SKU was not found among existing
	 * purchases. A null result or a failure returns early. When details for the SKU exist, it
	 * reveals the views, makes upgrade clickable and restore not, and fills in the price, image
	 * and texts. The four SKU tests are separate, case-insensitive ifs, so an unlisted SKU keeps
	 * the layout's default image and texts but still shows its price.
	 */
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {

		@Override
		public void onInventoryLoaded(BillingResult result, Inventory inv) {
			if (isFinishing() || result == null)
				return;
			if (result.isFailure()) {
				return;
			}
			if (inv != null) {
				SkuDetails prem =
						inv.getSkuDetails(extras.getString(PURCHASE_ITEM_KEY));
				if (prem != null) {
					upgradeButton.setVisibility(Button.VISIBLE);
					titleView.setVisibility(TextView.VISIBLE);
					priceView.setVisibility(TextView.VISIBLE);
					descriptionView.setVisibility(TextView.VISIBLE);
					purchaseImageView.setVisibility(ImageView.VISIBLE);
					upgradeButton.setVisibility(View.VISIBLE);
					upgradeButton.setClickable(true);
					restoreButton.setClickable(false);
					restoreButton.setVisibility(View.VISIBLE);
					restoreInfoView.setVisibility(View.VISIBLE);
					priceView.setText(prem.getPrice());
				    if (extras.getString(PURCHASE_ITEM_KEY).equalsIgnoreCase("com.ralnovio.battleshipsworld.android.hundredgames")) {
				        purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(getBaseContext(), "store_icons_unlock100"));
						descriptionView.setText(getString(R.string.hundredgames_descr));
				        titleView.setText(getString(R.string.hundredgames));
				    }
				    if (extras.getString(PURCHASE_ITEM_KEY).equalsIgnoreCase("com.ralnovio.battleshipsworld.android.pairstats")) {
				        purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(getBaseContext(), "store_icons_pairstatistics"));

			            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						// For pair statistics, the description is followed by a formatted line
						// carrying the value stored under "stats_start_date".
						descriptionView.setText(getString(R.string.pair_statistics_descr)+ getString(R.string.stats_have_been_collected_since,prefs.getString("stats_start_date", "2014")));
				        titleView.setText(getString(R.string.pair_statistics));
				    }
				    if (extras.getString(PURCHASE_ITEM_KEY).equalsIgnoreCase("com.ralnovio.battleshipsworld.android.removedelay")) {
				        purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(getBaseContext(), "store_icons_removedelay"));
						descriptionView.setText(getString(R.string.remove_delay_descr));
				        titleView.setText(getString(R.string.remove_delay));
				    }
				    if (extras.getString(PURCHASE_ITEM_KEY).equalsIgnoreCase("com.ralnovio.battleshipsworld.android.premium")) {
				        purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(getBaseContext(), "store_icons_premium"));
						descriptionView.setText(getString(R.string.premium_descr));
				        titleView.setText(getString(R.string.premium));
				    }

					DisplayMetrics dMetrics = ViewLayoutHelper.getDisplayMetrics(UpgradeActivity.this);
					ViewGroup.LayoutParams params = purchaseImageView.getLayoutParams();
					// These factors are 0.2 lower than in initViews, so the image shrinks here: at
					// density 2.0 on a large screen it becomes 60 × 2.0 × 1.1 = 132 px instead of
					// 156 px.
					double multiplier = 1.0;
					if (UiUtils.isExtraLargeScreen(getBaseContext())) {
						multiplier = 1.2;
					} else if (UiUtils.isLargeScreen(getApplicationContext())) {
						multiplier = 1.1;
					}
					params.height = (int)(60 * dMetrics.density * multiplier);
					params.width = (int)(60 * dMetrics.density * multiplier);
					purchaseImageView.setLayoutParams(params);
				}
			}
			// Reached whether or not details were found, so the dialog closes even when nothing is
			// offered.
			progressDialog.dismiss();
		}
	};

	/**
	 * Handles the first inventory result after setup. If the SKU is already purchased, its details
	 * supply the price, and the screen finishes when they are missing. The owned branch fills the
	 * same views as inventoryListener, makes restore clickable and dismisses the dialog. Otherwise
	 * a second query for just this SKU is handed to inventoryListener.
	 */
	BillingHelper.InventoryListener purchaseCheckListener = new BillingHelper.InventoryListener() {
		@Override
		public void onInventoryLoaded(BillingResult result, Inventory inventory) {
			if (isFinishing() || result == null || extras == null || inventory == null)
				return;
			if (result.isFailure()) {
				return;
			}
			if (inventory != null && inventory.hasPurchase(extras.getString(PURCHASE_ITEM_KEY))) {
				SkuDetails prem =
						inventory.getSkuDetails(extras.getString(PURCHASE_ITEM_KEY));
				if (prem == null) {
					finish();
					return;
				}
				priceView.setText(prem.getPrice());
				if (extras.getString(PURCHASE_ITEM_KEY).equalsIgnoreCase("com.ralnovio.battleshipsworld.android.hundredgames")) {
				    purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(getBaseContext(), "store_icons_unlock100"));
				    descriptionView.setText(getString(R.string.hundredgames_descr));
				    titleView.setText(getString(R.string.hundredgames));
				}
				if (extras.getString(PURCHASE_ITEM_KEY).equalsIgnoreCase("com.ralnovio.battleshipsworld.android.pairstats")) {
				    purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(getBaseContext(), "store_icons_pairstatistics"));
				    // Unlike in inventoryListener, the pair-statistics description here has no
				    // collection date appended.
				    descriptionView.setText(getString(R.string.pair_statistics_descr));
				    titleView.setText(getString(R.string.pair_statistics));
				}
				if (extras.getString(PURCHASE_ITEM_KEY).equalsIgnoreCase("com.ralnovio.battleshipsworld.android.removedelay")) {
				    purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(getBaseContext(), "store_icons_removedelay"));
				    descriptionView.setText(getString(R.string.remove_delay_descr));
				    titleView.setText(getString(R.string.remove_delay));
				}
				if (extras.getString(PURCHASE_ITEM_KEY).equalsIgnoreCase("com.ralnovio.battleshipsworld.android.premium")) {
					purchaseImageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(getBaseContext(), "store_icons_premium"));
					descriptionView.setText(getString(R.string.premium_descr));
					titleView.setText(getString(R.string.premium));
				}

				DisplayMetrics dMetrics = ViewLayoutHelper.getDisplayMetrics(UpgradeActivity.this);
				ViewGroup.LayoutParams params = purchaseImageView.getLayoutParams();
				double multiplier = 1.0;
				if (UiUtils.isExtraLargeScreen(getBaseContext())) {
					multiplier = 1.2;
				} else if (UiUtils.isLargeScreen(getApplicationContext())) {
					multiplier = 1.1;
				}
				params.height = (int)(60 * dMetrics.density * multiplier);
				params.width = (int)(60 * dMetrics.density * multiplier);
				purchaseImageView.setLayoutParams(params);

				// Restore becomes clickable only in this owned branch; upgrade is made visible but
				// keeps the unclickable state set in initViews.
				restoreButton.setClickable(true);
				restoreButton.setVisibility(Button.VISIBLE);
				restoreInfoView.setVisibility(TextView.VISIBLE);
				upgradeButton.setVisibility(View.VISIBLE);
				titleView.setVisibility(TextView.VISIBLE);
				priceView.setVisibility(TextView.VISIBLE);
				descriptionView.setVisibility(TextView.VISIBLE);
				purchaseImageView.setVisibility(ImageView.VISIBLE);
				progressDialog.dismiss();
			} else {
			   // current purchase not found, so query it
				List<String> additionalSkuList = new ArrayList<String>();
				additionalSkuList.add(extras.getString(PURCHASE_ITEM_KEY));
				billing.queryInventoryAsync(true, additionalSkuList, inventoryListener);
			}
		}
	};

	/**
	 * A null result, a failure or a null purchase returns without any change. When the purchased
	 * SKU matches, the listener reads the four stored flags, sets the matching one to true,
	 * commits, and sends all four as 1 or 0. For example, a user who already had removedelay and
	 * now buys premium sends removeDelay 1, pairStatistics 0, hundredgames 0, premium 1.
	 */
	BillingHelper.PurchaseListener purchaseFinishedListener = new BillingHelper.PurchaseListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase info) {
			if (isFinishing() || result == null)
				return;
			if (result.isFailure()) {
				return;
			}
			if (info == null)
				return;
			// This is an exact, case-sensitive comparison with the requested SKU, while the
			// branches below match case-insensitively.
			if (info.getSku().equals(extras.getString(PURCHASE_ITEM_KEY))) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor ed = prefs.edit();
				boolean unlock100Games = prefs.getBoolean("hundredgames", false);
				boolean removeDelay = prefs.getBoolean("removedelay", false);
				boolean premiumApp = prefs.getBoolean("premiumApp", false);
				boolean pairStatistics = prefs.getBoolean("pair_statistics", false);

				if (info.getSku().equalsIgnoreCase("com.ralnovio.battleshipsworld.android.hundredgames")) {
					ed.putBoolean("hundredgames", true);
					unlock100Games = true;
				}
				else if (info.getSku().equalsIgnoreCase("com.ralnovio.battleshipsworld.android.pairstats")) {
					ed.putBoolean("pair_statistics", true);
					pairStatistics = true;
				}
				else if (info.getSku().equalsIgnoreCase("com.ralnovio.battleshipsworld.android.removedelay")) {
					ed.putBoolean("removedelay", true);
					removeDelay = true;
				}
				else if (info.getSku().equalsIgnoreCase("com.ralnovio.battleshipsworld.android.premium")) {
					ed.putBoolean("premiumApp", true);
					premiumApp = true;
				}
				// commit writes synchronously, so the new flag is stored before the server request
				// starts.
				ed.commit();
				String email = PreferenceManager.getDefaultSharedPreferences(UpgradeActivity.this)
						.getString("email", "");
				String cookie = PreferenceManager.getDefaultSharedPreferences(UpgradeActivity.this)
						.getString("password", "");
				ServerRequests.updatePurchases(UpgradeActivity.this, email, cookie,
						removeDelay ? 1 : 0, pairStatistics ? 1 : 0, unlock100Games ? 1 : 0, premiumApp ? 1 : 0,
						new ServerRequests.ResultCallback() {
							// Server errors are ignored: the flag stays stored locally and the
							// screen stays open.
							@Override
							public void onError(ServerException e) {
							}

							@Override
							public void onResult(String response) {
								// The caller gets RESULT_OK with the purchased SKU under
								// "purchasedItem" only after the server answers.
								Bundle bundle = new Bundle();
								bundle.putString("purchasedItem", extras.getString(PURCHASE_ITEM_KEY));
								Intent mIntent = new Intent();
								mIntent.putExtras(bundle);
								setResult(RESULT_OK, mIntent);
								finish();
							}
                        }
                    );

			}
			else {
				upgradeButton.setEnabled(true);
			}
		}
	};
}
