/*
 * Settings screen, and also the table of SharedPreferences key names and flag values. On creation
 * it loads one of three preference XML layouts, chosen by the kind of account behind the stored
 * email, then walks every preference to fill in its summary. After that, each stored change comes
 * back through onSharedPreferenceChanged into the same updateSummary routine. That routine also
 * has side effects for some check boxes: it copies the admin premium flag, toggles debug output,
 * registers or unregisters push, and confirms chat with the server. The initial walk also goes
 * through updateSummary, so these side effects run when the screen opens as well.
 */
package com.ralnovio.battleshipsworld.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.gcm.PushManager;
import com.ralnovio.battleshipsworld.gcm.ServerRegistration;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.server.ServerRequests.ResultCallback;
import com.ralnovio.battleshipsworld.server.ServerException;

@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity implements OnSharedPreferenceChangeListener{

	/**
	 * Key names for entries in the default SharedPreferences. Of these, this class reads or writes
	 * only adminPremium, premiumApp, adminDebug, pushNotification, pushNotificationCheck, chat and
	 * chatCheck.
	 */
	public static final String selectSafeMode = "selectSafeMode";

	/**
	 * Holds the chat state the server last confirmed. It is kept apart from the chat check box, so
	 * a pending or refused change never counts as enabled.
	 */
	public static final String	chatCheck = "chat_check";
	public static final String	appVersion = "appVersion";
	public static final String	osVersion = "osVersion";
	public static final String  deviceName = "deviceName";
	public static final String  userImage = "userImage";
	/**
	 * Written from the adminPremium check box each time that box is refreshed, so it always
	 * follows the box.
	 */
	public static final String	premiumApp = "premiumApp";
	public static final String	premiumAppGameListAfterSubmit = "premiumAppGameListAfterSubmit";
	public static final String	hundredgames = "hundredgames";
	public static final String	locale = "locale";
	public static final String	gameupdateTime = "gameupdate_time";
	public static final String	birthYear = "birthYear";
	public static final String	city = "city";
	public static final String	postalCode ="postalCode";
	public static final String	gender ="gender";
	public static final String	pushNotification = "push_notification";
	/**
	 * Records whether push registration was last requested (true) or undone (false). It is set
	 * after the attempt even if that attempt threw, and it stops each refresh from registering
	 * again.
	 */
	public static final String	pushNotificationCheck = "push_notification_check";
	public static final String	currentActivity = "currentActivity";
	public static final String	adminPremium = "adminPremium";
	/**
	 * Sets AppConstants.DEBUG_ENABLED at runtime. That flag gates the debug printing here and in
	 * DateHandler.
	 */
	public static final String	adminDebug = "adminDebug";
	public static final String  pushSound = "push_sound";  
	public static final String  pushVibrate = "push_vibrate";  
	public static final String  logout = "logout";   
	public static final String  systemUpgradeNeeded = "systemUpgradeNeeded";   
	public static final String  aboutYouReminder = "aboutYouReminder";
	public static final String  iLikeItReminder =  "iLikeItReminder";
	public static final String  guestAccountCreated =  "guest_account_created";
	public static final String  l4Low =  "l4_low";
	public static final String  l5Low =  "l5_low";
	public static final String  l6Low =  "l6_low";
	public static final String  rankingRefreshMin =  "ranking_refresh_min";
	public static final String  feServerIp =  "fe_server_ip";
	public static final String  androidServerIp =  "android_server_ip";
	public static final String  adBellemex =  "ad_bellemex";
	public static final String  androidBetaVersion =  "android_beta_version";
	public static final String  androidReqVersion =  "android_req_version";
	public static final String  androidBetaVersionValid =  "android_beta_version_valid";
	public static final String testAdsBanner = "test_ads_banner"; 
	public static final String testAdsSplash = "test_ads_splash"; 
	public static final String testAdprovider  = "test_adprovider";
	public static final String nickChangeDays = "nick_change_days";
	public static final String lastNickChangeDays = "last_nick_change_days";
	public static final String blocked = "blocked";
	public static final String wsTestMode = "ws_test_mode";
	public static final String bannerAdProvidersAndroid = "banner_ad_providers_android";
	public static final String adProvidersAndroid = "ad_providers_android";
	public static final String mixBellemexWithOthers = "mix_bellemex_with_others";
	public static final String wsCountry = "ws_country";
	public static final String wsFormats = "ws_formats";
	public static final String wsMixCountry = "ws_mix_country";
	public static final String wsMixCountryBanner = "ws_mix_country_banner";
	public static final String androidWsMixCountryBannerProviders = "android_ws_mix_country_banner_providers";
	public static final String wsCountryAdFrequency = "ws_country_ad_frequency";
	public static final String lastResignedDate = "lastResignedDate";
	public static final String numberOfResigns = "numberOfResigns";
	public static final String refresh = "refresh";
	public static final String useDem = "use_dem";
	public static final String minAge = "min_age";
	public static final String maxAge ="max_age";
	public static final String androidAdMin = "android_ad_min";
	public static final String androidNewApp = "android_new_app";
	public static final String asU = "as_u";
	public static final String ashU ="ash_u";
	public static final String gpU = "gp_u";
	public static final String androidMes = "android_mes";
	public static final String androidMesLink = "android_mes_link";
	public static final String latestConfigurationDownload = "latestConfigurationDownload";
	public static final String chatEnabled = "chat_enabled";
	public static final String allowHttp = "allow_http";
	public static final String configRefreshMin ="config_refresh_min";
	public static final String l1 = "l1";
	public static final String l2 = "l2";
	public static final String l3 = "l3"; 
	public static final String l4 = "l4"; 
	public static final String l5 = "l5";
	public static final String l6 = "l6";
	public static final String l1Low = "l1_low";
	public static final String l2Low ="l2_low";
	public static final String l3Low ="l3_low";
	public static final String firstLaunchDate = "first_launch_date";
	public static final String vungleAdFreq = "vungle_ad_freq";
	public static final String vungleRefresh = "vungle_refresh";
	public static final String vungleShowClose = "vungle_show_close";
	public static final String accountVerificationMin = "account_verification_min";
	public static final String lastAccountVerification = "last_account_verification";
	public static final String latestNickChangeUtc = "latest_nick_change_utc";
	public static final String adSplashRefresh ="adSplashRefresh";
	public static final String wsAdBannerRefresh = "ws_adBannerRefresh";
	public static final String googleAdBannerRefresh = "google_adBannerRefresh"; 
	public static final String bannerDisplayCount = "banner_display_count"; 
	public static final String bannerFetchSec = "banner_fetch_sec"; 
	public static final String adbannerDisplayCounter = "adbanner_display_counter";  
	public static final String fullscreenFetchSec = "fullscreen_fetch_sec";
	public static final String delayFrequency = "delay_frequency";  
	public static final String delayFrequencyLast ="delay_frequency_last";  
	public static final String adminShowLogDisplay = "admin_show_log_display";
	public static final String showAlertForMessage = "show_alert_for_message";
	public static final String removedelay = "removedelay";   
	public static final String pairStatistics = "pair_statistics";   
	public static final String setAutoTransitionOnStartup = "set_auto_transition_on_startup";    
	public static final String autoTransitionOnStartup = "auto_transition_on_startup";    
	public static final String androidTakeoverCenterVertical = "android_takeover_center_vertical";
	public static final String androidTakeoverStartY ="android_takeover_start_y";   
	public static final String wsCountryForceDisplayMin = "ws_country_force_display_min";
	public static final String otherCountryAdFrequency = "other_country_ad_frequency";  
	public static final String otherCountryForceDisplayMin ="other_country_force_display_min";   
	public static final String adFrequencyCounter = "ad_frequency_counter";   
	public static final String lastForceDisplay = "last_force_display";  
	public static final String androidOtherBannerProviders = "android_other_banner_providers";   
	public static final String otherBannerProvidersCounter = "other_banner_providers_counter";   
	public static final String otherFormatsCounter = "other_formats_counter";  
	public static final String androidAdFormats1 ="android_ad_formats_1";  
	public static final String androidAdFormats2 ="android_ad_formats_2";
	public static final String androidAdFormats3 ="android_ad_formats_3";
	public static final String androidAdFormats4 ="android_ad_formats_4";
	public static final String androidAdFormats5 ="android_ad_formats_5";
	public static final String androidAdFormats6 ="android_ad_formats_6";
	public static final String androidAdFormats7 ="android_ad_formats_7";
	public static final String androidAdFormats8 ="android_ad_formats_8";
	public static final String androidAdFormats9 ="android_ad_formats_9";
	public static final String androidAdFormats10 ="android_ad_formats_10";
	public static final String otherFormatsThanWs = "other_formats_than_ws";
	public static final String wsFormatsPhone ="ws_formats_phone";
	public static final String bellemexAdFreq = "bellemex_ad_freq";
	public static final String bellemexRefresh = "bellemex_refresh";
	public static final String googleAdFreq ="google_ad_freq";
	public static final String googleRefresh ="google_refresh";
	public static final String greystripeAdFreq ="greystripe_ad_freq";
	public static final String greystripeRefresh ="greystripe_refresh";
	public static final String androidDelayTip = "android_delay_tip";
	public static final String androidTransitionSec = "android_transition_sec";
	public static final String  androidBannedVersion = "android_banned_version";
	public static final String  bannedVersionList = "banned_version_list";
	public static final String  isBannedVersion = "is_banned_version";
	public static final String  delayDuration = "delay_duration";
	public static final String  delayFrequency2 = "delay_frequency2";
	public static final String  delayTip = "delay_tip";
	public static final String  delayTipList = "delay_tip_list";
	public static final String  androidRemovedelay = "android_removedelay";
	public static final String  androidPairstats = "android_pairstats";
	public static final String  androidHundredgames = "android_hundredgames";
	public static final String  androidPremium = "android_premium";
	public static final String  previousOpponentDays ="previous_opponent_days";
	public static final String  statsStartDate ="stats_start_date";



	/**
	 * Values sent to the server for chat and compared in syncChatSetting. The consent dialog
	 * passes the same "1" and "0" as literals.
	 */
	public static final String	enabledFlag = "1";
	public static final String	disabledFlag = "0";
	public static final String secondaryEmail = "secondary_email";

	/**
	 * email and password have the same text as the "email" and "password" literals read in
	 * onCreate, syncChatSetting and updateSummary.
	 */
	public static final String  nickname = "nickname";
	public static final String	email = "email";
	public static final String  password = "password";
	public static final String  registrationId = "registration_id";

	public static final String	sound = "sound";
	/**
	 * Key of the chat check box itself, which holds what the user picked rather than what the
	 * server confirmed (see chatCheck).
	 */
	public static final String chat = "chat";

	/**
	 * The default SharedPreferences that onCreate registers this activity on as a change listener.
	 */
	private SharedPreferences preferences;

	/**
	 * Recurses through categories and refreshes only the leaves, so categories nested at any depth
	 * are covered.
	 */
	private void updatePreferenceTree(Preference preference){
		if (preference instanceof PreferenceCategory){
			PreferenceCategory preferenceCategory = (PreferenceCategory) preference;
			for (int i=0;i<preferenceCategory.getPreferenceCount();i++){
				updatePreferenceTree(preferenceCategory.getPreference(i));
			}
		} else {
			updateSummary(preference);
		}
	}
	
	// Sends the chat setting to the server and stores it locally once the server has answered.
	private void syncChatSetting(final String value, final CheckBoxPreference preference){
		// Reads the account email straight from the default preferences. An empty string is sent
		// when no email is stored.
		ServerRequests.setChatEnabled(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), value, new ResultCallback() {

			@Override
			public void onResult(String body) {

				if(AppConstants.DEBUG_ENABLED){
					System.out.println(body);
				}
				// Only a successful reply updates chatCheck and the box. On error both keep their
				// previous state, so a later refresh can ask again.
				SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(Preferences.this).edit();
				pref.putBoolean(chatCheck, value.equals(enabledFlag));
				pref.commit();
				// A null box means the caller wants only the server and the stored flag updated,
				// as in the unchecked branch of updateSummary.
				if(preference != null){
					preference.setChecked(value.equals(enabledFlag));
				}
			}
			@Override
			public void onError(ServerException e) {
			}
		});
	}
	
	
	/**
	 * Refreshes the summary under a preference and runs the check-box side effects. It is called
	 * for the initial walk and for every stored change. A null preference, which comes from a key
	 * that is not on this screen, matches none of the instanceof checks and does nothing.
	 */
	private void updateSummary(final Preference preference){
		
		if(preference instanceof ListPreference){
			ListPreference listPreference = (ListPreference) preference;
			// Shows the human-readable entry of the chosen value. When the stored value matches no
			// entry, getEntry returns null and the summary is cleared.
			listPreference.setSummary(listPreference.getEntry());
		}else if(preference instanceof EditTextPreference){
			EditTextPreference editTextPreference = (EditTextPreference) preference;
			editTextPreference.setSummary(editTextPreference.getText());
		}else if(preference instanceof CheckBoxPreference){
			final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;

			// Copies the admin premium box into premiumApp each time this runs, so premiumApp
			// follows the box.
			if(preference.getKey().equals(adminPremium)){
				SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
				pref.putBoolean(premiumApp, checkBoxPreference.isChecked());
				pref.commit();
			}
			if(preference.getKey().equals(adminDebug)){
				AppConstants.DEBUG_ENABLED = (checkBoxPreference.isChecked());
			}
			
			if(preference.getKey().equals(pushNotification)){
				if(checkBoxPreference.isChecked()){
					// pushNotificationCheck stops the app from registering again on every refresh
					// while the box stays checked.
					if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(pushNotificationCheck, false) == false){
						try{
							PushManager.getInstance().register(getApplicationContext());
						}catch(Exception e){
							if(AppConstants.DEBUG_ENABLED)
								e.printStackTrace();
						}
						// Set to true even if register threw, because the catch only prints. A
						// failed registration is therefore not retried from here.
						SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
						pref.putBoolean(pushNotificationCheck, true);
						pref.commit();
					}
				} else {
					if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(pushNotificationCheck, false)){
						try{
							// Unregister locally and clear the registration id on the server.
							ServerRegistration.unregister(getApplicationContext());
							// Updates the user with the stored email and password and an empty
							// fourth argument. The reply is only logged in debug mode, and errors
							// are ignored.
							ServerRequests.updateUser(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""), "", new ResultCallback() {
								@Override
								public void onResult(String body) {
									if(AppConstants.DEBUG_ENABLED)
										System.out.println("clear regid on server");
								}
								@Override
								public void onError(ServerException e) {
								}
							});
						}catch(Exception e){
							if(AppConstants.DEBUG_ENABLED)
								e.printStackTrace();
						}
						// Reset straight away, without waiting for the server reply, which arrives
						// later through the callback.
						SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
						pref.putBoolean(pushNotificationCheck, false);
						pref.commit();
					}
				}
			}
			
			// Turning chat on needs the user's consent. The agreement dialog appears only while
			// the server has not confirmed chat, and it cannot be dismissed without choosing one
			// of its buttons.
			if(preference.getKey().equals(chat)){
					if(checkBoxPreference.isChecked()){
						if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(chatCheck, false) == false){
							
							
							AlertDialog.Builder builder = new AlertDialog.Builder(this)
								.setTitle(R.string.battleships_world)
								.setIcon(R.mipmap.ic_launcher)
								.setCancelable(false)
								.setMessage(R.string.chat_agreement)	
								.setPositiveButton(R.string.i_understand, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {	
									// Consent asks the server to enable chat. On success,
									// chatCheck is stored as true and the box stays checked.
									syncChatSetting("1", ((CheckBoxPreference) preference));
	
								}
							})
							.setNegativeButton(R.string.disable_chat, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Refusal asks the server to disable chat. On success, the box
									// is unchecked to match.
									syncChatSetting("0", ((CheckBoxPreference) preference));
									
								}
							});
							
							
							builder.show();
						}
					} else {
						// Unchecking sends "disable" every time, without checking chatCheck, and
						// leaves the box as the user set it.
						syncChatSetting("0", null);
					}
	
			} else {
				((CheckBoxPreference) preference).setChecked(checkBoxPreference.isChecked());
			}
			
		}
	}

	/**
	 * The layout depends on the account type: game-center accounts, guest accounts and all others
	 * each get their own preference XML, chosen from the stored email.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String emailAddress = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "");
		if(UiUtils.isGameCenterAccount(emailAddress)){
			addPreferencesFromResource(R.xml.gc_preference);
		}else	if(UiUtils.isGuestAccount(emailAddress)){
			addPreferencesFromResource(R.xml.guest_preference);
		}else{

			addPreferencesFromResource(R.xml.preference);
		}
		// The listener is registered before the walk, so writes made during the walk, such as
		// premiumApp, already reach onSharedPreferenceChanged.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);
		// Only the top level is looped here. updatePreferenceTree handles the categories below it.
		for (int i=0;i<getPreferenceScreen().getPreferenceCount();i++){
			updatePreferenceTree(getPreferenceScreen().getPreference(i));
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, stored changes are not turned into summaries or side effects.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers again after a pause but does not repeat the walk. Changes made while the
		// screen was paused show only after the activity is created again.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		// findPreference returns null for keys that are not on this screen, such as chatCheck or
		// premiumApp, and updateSummary then does nothing.
		Preference changePreference = findPreference(key);
		updateSummary(changePreference);
	}
}
