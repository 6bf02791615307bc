/*
 * Drives the store and upgrade screens for a newly signed-in player against the stub game server
 * and an InAppBillingService object that Robolectric hands back when the app binds Play's billing
 * intent. Each test starts from a fresh sign-in and a new billing object, so a purchase recorded
 * in one test is not seen by another. buy() chains the steps of a purchase: Upgrade's click
 * launches an intent sender, the billing object plays the purchase screen for the started intent,
 * and its result goes back to Upgrade under the captured request code. The tests then check the
 * shared-preference flags, the user's settings on the server and the results passed from Upgrade
 * to the store.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.text;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.server.ServerApi;
import com.ralnovio.battleshipsworld.store.billing.util.BillingResult;
import com.ralnovio.battleshipsworld.store.billing.util.Purchase;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;
import stubserver.Users;

/**
 * A new player in the store and on the upgrade screen. Play's billing service is the stand-in, bound for
 * the app here as the host would; it answers unpaid unless the test records a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreActivitiesTest {

	/**
	 * Product ids used as the purchaseitem extra and when recording a purchase.
	 */
	private static final String PACKAGE = "com.ralnovio.battleshipsworld";
	private static final String REMOVE_DELAY = "com.ralnovio.battleshipsworld.android.removedelay";
	private static final String PREMIUM = "com.ralnovio.battleshipsworld.android.premium";

	private Application app;
	private Users.User user;
	private InAppBillingService billing;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void signInAndBindBilling() {
		app = RuntimeEnvironment.getApplication();
		user = PlayerScreens.signIn("Stina");
		// Points the ServerApi singleton at the stub host, since store and upgrade calls go
		// through it.
		ServerApi.getInstance().setServerIp(StubServer.GAME_HOST);
		billing = new InAppBillingService(app);
		// Registers this test's billing object as the service answering the BIND intent for
		// package com.android.vending, so the app's bindService connects to it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), billing);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static String dialogMessage() {
		// Returns the message text of the dialog that PlayerScreens reports on top.
		return ((TextView) PlayerScreens.topDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static MainStoreActivity openStore() throws Exception {
		Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.MAINSTORE");
		intent.putExtra("FROM_ACTIVITY", "MainMenuActivity");
		final MainStoreActivity store = Robolectric.buildActivity(MainStoreActivity.class, intent).setup().get();
		// The four in-app rows appear only after the products load; returning earlier would let a
		// test click into an empty list.
		waitFor(() -> ((LinearLayout) store.findViewById(R.id.inapps)).getChildCount() == 4);
		return store;
	}

	private static UpgradeActivity openUpgrade(Intent intent) throws Exception {
		final UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
		// A clickable buy button is taken as the sign that the screen has finished loading its
		// product.
		waitFor(() -> upgrade.findViewById(R.id.upgrade_premium).isClickable());
		return upgrade;
	}

	/** Taps Buy and plays Play's purchase screen that it opens; the screen's result goes back to Upgrade. */
	private Instrumentation.ActivityResult buy(UpgradeActivity upgrade) {
		upgrade.findViewById(R.id.upgrade_premium).performClick();
		// The button is disabled as soon as the purchase starts, before any result returns.
		assertFalse(upgrade.findViewById(R.id.upgrade_premium).isEnabled());
		// The request code is captured so the result reaches Upgrade under the code it is waiting
		// for.
		ShadowActivity.IntentSenderRequest request = shadowOf(upgrade).getLastIntentSenderRequest();
		// purchaseScreen receives the intent Play's screen would be started with and returns the
		// result that screen ends with.
		Instrumentation.ActivityResult answer = billing.purchaseScreen(shadowOf(app).getNextStartedActivity());
		shadowOf(upgrade).callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
		return answer;
	}

	@Test
	public void storeListsProductsOpensUpgradeAndRestoresFlags() throws Exception {
		prefs().edit().putBoolean("android_premium", true).commit(); // granted by the server's configuration
		MainStoreActivity store = openStore();
		LinearLayout rows = (LinearLayout) store.findViewById(R.id.inapps);
		View removeDelay = rows.getChildAt(0);
		View premium = rows.getChildAt(3);
		assertEquals(store.getString(R.string.remove_delay), ((TextView) removeDelay.findViewById(R.id.purchaseTitle)).getText().toString());
		assertEquals("$0.99", ((TextView) removeDelay.findViewById(R.id.purchasePrize)).getText().toString());
		assertEquals("$2.99", ((TextView) premium.findViewById(R.id.purchasePrize)).getText().toString());
		// Only the premium flag is set, so premium shows check and remove delay shows
		// check_square.
		assertEquals(R.drawable.check_square, shadowOf(((ImageView) removeDelay.findViewById(R.id.purchaseChecked)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.check, shadowOf(((ImageView) premium.findViewById(R.id.purchaseChecked)).getDrawable()).getCreatedFromResId());
		// premiumApp is set without any purchase, from the android_premium flag alone.
		assertTrue(prefs().getBoolean("premiumApp", false));

		// Owned premium raises the already-purchased dialog instead of starting Upgrade; the
		// unowned remove-delay row starts Upgrade for a result with its product id.
		premium.performClick();
		assertEquals(store.getString(R.string.upgrade_already_purchased), dialogMessage());
		removeDelay.performClick();
		ShadowActivity.IntentForResult upgrade = shadowOf(store).getNextStartedActivityForResult();
		assertEquals("com.ralnovio.battleshipsworld.activity.UPGRADE", upgrade.intent.getAction());
		assertEquals(REMOVE_DELAY, upgrade.intent.getStringExtra("purchaseitem"));

		// Restore reports the flags to the server; the configuration then lists premium as 1 and
		// the other three products as 0.
		store.findViewById(R.id.restoreButton).performClick();
		waitFor(() -> store.getString(R.string.restored).equals(dialogMessage()));
		// the restored flags are the user's settings now, which the configuration answers at the next start
		String configuration = ServerApi.getInstance().getGameConfiguration(user.email);
		assertTrue(configuration, configuration.contains("android_premium|1;android_pairstats|0;android_removedelay|0;android_hundredgames|0"));
	}

	@Test
	public void upgradeShowsProductAndPurchaseEndsUnpaid() throws Exception {
		UpgradeActivity upgrade = openUpgrade(new Intent("com.ralnovio.battleshipsworld.activity.UPGRADE")
				.putExtra("purchaseitem", PREMIUM));
		assertEquals(upgrade.getString(R.string.premium), text(upgrade, R.id.premiumTitle));
		assertEquals(upgrade.getString(R.string.premium_descr), text(upgrade, R.id.premiumDescr));
		assertEquals("$2.99", text(upgrade, R.id.premiumPrice));

		// No purchase is recorded, so the billing object ends the screen with RESULT_CANCELED;
		// Upgrade stays open and no flag is set.
		assertEquals(Activity.RESULT_CANCELED, buy(upgrade).getResultCode());
		assertFalse(upgrade.isFinishing());
		assertFalse(prefs().getBoolean("premiumApp", false));
	}

	@Test
	public void recordedPurchaseNeedsVerifiedSignatureThenSetsFlagReportsAndTellsStore() throws Exception {
		MainStoreActivity store = openStore();
		((LinearLayout) store.findViewById(R.id.inapps)).getChildAt(0).performClick();
		ShadowActivity.IntentForResult request = shadowOf(store).getNextStartedActivityForResult();
		// A copy of the store's request intent, so Upgrade is opened with the same purchaseitem
		// extra.
		UpgradeActivity upgrade = openUpgrade(new Intent(request.intent));

		// Play ends the purchase paid, but no public key is built in: the helper refuses the unsigned purchase
		billing.recordPurchase(PACKAGE, REMOVE_DELAY);
		Instrumentation.ActivityResult paid = buy(upgrade);
		assertEquals(Activity.RESULT_OK, paid.getResultCode());
		assertFalse(prefs().getBoolean("removedelay", false));

		// the test's own call stands in for a verified purchase
		upgrade.purchaseFinishedListener.onPurchaseFinished(new BillingResult(0, "Verified by the test."),
				new Purchase(paid.getResultData().getStringExtra("INAPP_PURCHASE_DATA")));
		// The listener sets removedelay at once, then reports android_removedelay as 1 to the
		// server and finishes Upgrade with RESULT_OK and the product id as purchasedItem.
		assertTrue(prefs().getBoolean("removedelay", false));
		waitFor(() -> "1".equals(user.settings.get("android_removedelay")));
		waitFor(upgrade::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
		assertEquals(REMOVE_DELAY, shadowOf(upgrade).getResultIntent().getStringExtra("purchasedItem"));

		// Handing Upgrade's result back to the store finishes the store as well.
		shadowOf(store).receiveResult(request.intent, shadowOf(upgrade).getResultCode(), shadowOf(upgrade).getResultIntent());
		assertTrue(store.isFinishing());
	}
}
