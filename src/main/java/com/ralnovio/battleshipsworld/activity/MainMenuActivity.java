/*
 * Shows the game's main menu: it loads and sizes image buttons from cached drawables, and each
 * click opens another screen by an intent action string or opens a web page. onCreate fills frames
 * with the new-game animation, then calls setupViews and then refreshMenu, which uses the views
 * that setupViews looked up. refreshMenu posts sendDeviceInfo to the main-thread handler; that
 * method stores device details in default shared preferences and hands them to ServerRequests.
 * refreshMenu also shows the stored banner message, the guest welcome and the weekly profile
 * reminder. onResume acts on stored preference flags that can wipe state and open login or close
 * the menu, and onDestroy releases drawables and view references.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.DateHandler;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.LocationHelper;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;

import java.io.IOException;

public class MainMenuActivity extends Activity {
	private static final String TAG = "MainMenuActivity";
	/**
	 * Fixed message logged with each exception caught in sendDeviceInfo.
	 */
	private static final String ERROR = "error";
	/**
	 * Request code matched in onActivityResult; a cancelled result for it closes the menu.
	 */
	static final int REQUEST_PLAY_SERVICES = 1001;

	private RelativeLayout layout;
	private TextView messageView;
	private ImageButton versionButton;
	private ImageView playButton;
	private ImageView rankingsButton;
	private ImageView upgradeButton;
	private ImageView settingsButton;
	private ImageButton helpButton;
	private ImageButton facebookButton;
	private ImageButton twitterButton;
	private ImageButton rssButton;
	private ImageView logoView;
	private ImageButton moreGamesButton;
	private ImageView newGameView;
	/**
	 * Handler on the main looper; refreshMenu posts sendDeviceInfo to it so the server update runs
	 * after the current main-thread work. It is set to null in onDestroy.
	 */
	private Handler h;
	/**
	 * Ordered frames of the new-game animation, filled in onCreate and read by
	 * createFrameAnimation, so that method needs onCreate to have run and onDestroy not yet.
	 */
	private Drawable[] frames;
	/**
	 * Set by the first back press, so only the second and later presses reach the default back
	 * handling.
	 */
	private boolean backPressedOnce = false;
	private boolean launched = false;

	/**
	 * Adds every drawable in frames to a looping AnimationDrawable, each shown for duration
	 * milliseconds; with 12 frames and refreshMenu's 40 ms, one cycle lasts 480 ms. An
	 * OutOfMemoryError while adding is caught, so the result may hold only the frames added before
	 * it.
	 */
	private AnimationDrawable createFrameAnimation(int duration) {
		AnimationDrawable animation = new AnimationDrawable();
		try {
			for (int i = 0; i < frames.length; i++) {
				animation.addFrame(frames[i], duration);
			}
		} catch (OutOfMemoryError e) {
		}
		animation.setOneShot(false);
		return animation;
	}

	private void setupViews() {
		// Density converts dp sizes to pixels, e.g. 30 dp at density 2.0 becomes 60 px.
		float density = ViewLayoutHelper.getDisplayMetrics(this).density;
		// Icon edge in dp: 50 on extra-large, 40 on large, 30 otherwise; extra-large is tested
		// first, so it wins if both checks report true.
		int buttonSize = UiUtils.isExtraLargeScreen(getApplicationContext()) ? 50 : UiUtils.isLargeScreen(getApplicationContext()) ? 40 : 30;
		float itemMultiplier = UiUtils.isExtraLargeScreen(getApplicationContext()) ? 1.3f : UiUtils.isLargeScreen(getApplicationContext()) ? 1.2f : 1f;
		float logoMultiplier = UiUtils.isExtraLargeScreen(getApplicationContext()) ? .9f : UiUtils.isLargeScreen(getApplicationContext()) ? 1.1f : 1f;
		// Pixel edge of the small icons, e.g. a large screen at density 2.0 gives 40 * 2.0 * 1.2 =
		// 96 px.
		int infoSize = (int) (buttonSize * ViewLayoutHelper.getDisplayMetrics(this).density * itemMultiplier);
		// Main buttons use a 340 by 112 dp base scaled by itemMultiplier and this factor; a normal
		// screen at density 2.0 gives 340 * 2 * 1 * 0.5 = 340 by 112 px.
		double mainButtonsMultiplier = UiUtils.isExtraLargeScreen(getApplicationContext()) ? .8d : UiUtils.isLargeScreen(getApplicationContext()) ? .65d : .5d;
		
		// The layout must be inflated before the findViewById calls below, or each lookup returns
		// null.
		setContentView(R.layout.mainmenu);
		layout = (RelativeLayout) findViewById(R.id.relativeLayout);
		
		messageView = (TextView) findViewById(R.id.messageId);
		logoView = (ImageView) findViewById(R.id.logo);
		logoView.setImageDrawable(DrawableCache.getInstance().getDrawable2(
				getApplicationContext(), "logo_new"));
		ViewLayoutHelper.setImageViewSize(logoView,
				(int) (640 * density * logoMultiplier),
				(int) (340 * density * logoMultiplier));
		playButton = (ImageView) findViewById(R.id.play);
		playButton.setOnClickListener(new PlayClickListener());
		playButton.setImageDrawable(DrawableCache.getInstance().getDrawable2(
				getApplicationContext(), "buttons_topmenu_play"));
		ViewLayoutHelper.setImageViewSize(playButton, (int) (340 * density
				* itemMultiplier * mainButtonsMultiplier), (int) (112 * density
				* itemMultiplier * mainButtonsMultiplier));
		// Dims the button while pressed and restores it on release; returning false leaves the
		// event unconsumed, so the click listener still fires. onResume also resets the alpha of
		// these four buttons to 1.
		playButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					arg0.setAlpha(0.65f);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					arg0.setAlpha(1.0f);
				}
				return false;
			}
		});
		rankingsButton = (ImageView) findViewById(R.id.rankings);
		rankingsButton.setOnClickListener(new RankingsClickListener());
		rankingsButton.setImageDrawable(DrawableCache.getInstance()
				.getDrawable2(getApplicationContext(),
						"buttons_topmenu_rankings"));
		ViewLayoutHelper.setImageViewSize(rankingsButton,
				(int) (340 * density * itemMultiplier * mainButtonsMultiplier),
				(int) (112 * density * itemMultiplier * mainButtonsMultiplier));
		// Same press dimming as the play button.
		rankingsButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					arg0.setAlpha(0.65f);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					arg0.setAlpha(1.0f);
				}
				return false;
			}
		});
		settingsButton = (ImageView) findViewById(R.id.settings);
		settingsButton.setOnClickListener(new SettingsClickListener());
		settingsButton.setImageDrawable(DrawableCache.getInstance()
				.getDrawable2(getApplicationContext(),
						"buttons_topmenu_settings"));
		ViewLayoutHelper.setImageViewSize(settingsButton,
				(int) (340 * density * itemMultiplier * mainButtonsMultiplier),
				(int) (112 * density * itemMultiplier * mainButtonsMultiplier));
		// Same press dimming as the play button.
		settingsButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					arg0.setAlpha(0.65f);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					arg0.setAlpha(1.0f);
				}
				return false;
			}
		});
		upgradeButton = (ImageView) findViewById(R.id.upgrade);
		upgradeButton.setOnClickListener(new UpgradeClickListener());
		upgradeButton.setImageDrawable(DrawableCache.getInstance()
				.getDrawable2(getApplicationContext(),
						"buttons_topmenu_upgrade"));
		ViewLayoutHelper.setImageViewSize(upgradeButton,
				(int) (340 * density * itemMultiplier * mainButtonsMultiplier),
				(int) (112 * density * itemMultiplier * mainButtonsMultiplier));
		// Same press dimming as the play button.
		upgradeButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					arg0.setAlpha(0.65f);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					arg0.setAlpha(1.0f);
				}
				return false;
			}
		});
		versionButton = (ImageButton) findViewById(R.id.version);
		versionButton.setOnClickListener(new InfoClickListener());
		// The small icons are set as backgrounds rather than images, so they stretch to the button
		// size set next.
		versionButton.setBackgroundDrawable(DrawableCache.getInstance()
				.getDrawable2(getApplicationContext(), "info_icon"));
		ViewLayoutHelper.setImageButtonSize(versionButton, infoSize, infoSize);
		helpButton = (ImageButton) findViewById(R.id.help);
		helpButton.setOnClickListener(new HelpClickListener());
		helpButton.setBackgroundDrawable(DrawableCache.getInstance()
				.getDrawable2(getApplicationContext(), "help"));
		ViewLayoutHelper.setImageButtonLinearSize(helpButton, infoSize,
				infoSize);
		facebookButton = (ImageButton) findViewById(R.id.facebook);
		facebookButton.setOnClickListener(new FacebookClickListener());
		facebookButton.setBackgroundDrawable(DrawableCache.getInstance()
				.getDrawable2(getApplicationContext(), "facebook_icon"));
		ViewLayoutHelper.setImageButtonLinearSize(facebookButton, infoSize,
				infoSize);
		twitterButton = (ImageButton) findViewById(R.id.twitter);
		twitterButton.setOnClickListener(new TwitterClickListener());
		twitterButton.setBackgroundDrawable(DrawableCache.getInstance()
				.getDrawable2(getApplicationContext(), "twitter"));
		ViewLayoutHelper.setImageButtonLinearSize(twitterButton, infoSize,
				infoSize);
		rssButton = (ImageButton) findViewById(R.id.rss);
		rssButton.setOnClickListener(new WebsiteClickListener());
		rssButton.setBackgroundDrawable(DrawableCache.getInstance()
				.getDrawable2(getApplicationContext(), "yatzyworldcom"));
		ViewLayoutHelper.setImageButtonLinearSize(rssButton, infoSize,
				infoSize);
		newGameView = (ImageView) findViewById(R.id.newGame);
		// The badge only gets a drawable and a size when the stored android_new_app count is
		// positive; refreshMenu then decides its visibility and replaces the image with the
		// animation.
		if (PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext().getApplicationContext()).getInt(
				"android_new_app", 0) > 0) {
			newGameView.setBackgroundDrawable(DrawableCache.getInstance()
					.getDrawable2(getApplicationContext(), "newgame_5"));
			// The badge is 20 px larger on each side than the icons, and this extra is not scaled
			// by density.
			ViewLayoutHelper.setImageViewSize(newGameView, infoSize + 20,
					infoSize + 20);
		}
		moreGamesButton = (ImageButton) findViewById(R.id.moreGames);
		moreGamesButton.setOnClickListener(new MoreGamesClickListener());
		moreGamesButton.setBackgroundDrawable(DrawableCache.getInstance()
				.getDrawable2(getApplicationContext(), "more_games"));
		ViewLayoutHelper.setImageButtonLinearSize(moreGamesButton, infoSize,
				infoSize);
	}

	/**
	 * Each listener below starts its screen through a custom intent action string, so Android
	 * resolves the target through manifest intent filters rather than by class.
	 */
	private class MoreGamesClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Intent moreGames = new Intent(
					"com.ralnovio.battleshipsworld.activity.MORE_GAMES");
			startActivity(moreGames);
		}
	}

	private class InfoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			UiUtils.showInfoDialog(MainMenuActivity.this);
		}
	}

	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Intent games = new Intent(
					"com.ralnovio.battleshipsworld.activity.GAMES");
			startActivity(games);
		}
	}

	private class RankingsClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Intent rankings = new Intent(
					"com.ralnovio.battleshipsworld.activity.RANKINGSMENU");
			startActivity(rankings);
		}
	}

	private class SettingsClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Intent settings = new Intent(
					"com.ralnovio.battleshipsworld.activity.SETTINGS");
			startActivity(settings);
		}
	}

	private class UpgradeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Intent upgrade = new Intent(
					"com.ralnovio.battleshipsworld.activity.MAINSTORE");
			// The store screen receives the caller's name in the FROM_ACTIVITY extra.
			upgrade.putExtra("FROM_ACTIVITY", "MainMenuActivity");
			startActivity(upgrade);
		}
	}

	private class HelpClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Intent help = new Intent(
					"com.ralnovio.battleshipsworld.activity.HELP");
			startActivity(help);
		}
	}

	private class FacebookClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// Opens the social page in whichever app handles the view action for this URI.
			Intent internet = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://www.facebook.com/pages/Example-Studio/100000000000000"));
			startActivity(internet);
		}
	}

	private class TwitterClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Intent internet = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://twitter.com/ExampleStudio"));
			startActivity(internet);
		}
	}

	private class WebsiteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Intent internet = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.playsite.example"));
			startActivity(internet);
		}
	}

	/**
	 * Forwards the collected fields, in this order, to ServerRequests.updateUserFields, with this
	 * activity as context.
	 */
	private void registerDevice(String email, String password, String locale,
			String appVersion, String deviceName, String osVersion,
			String registrationId) {
		ServerRequests.updateUserFields(this, email, password, locale,
				appVersion, deviceName, osVersion, registrationId);
	}

	/**
	 * Writes app version, OS version, device name and locale to default preferences and commits
	 * them, then reads them back with email, password and registration id and sends them through
	 * registerDevice. Any exception from the whole sequence is only logged, so a failed update
	 * leaves the menu running.
	 */
	private void sendDeviceInfo() {
		try {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
					getBaseContext()).edit();
			// If the package lookup fails, appVersion keeps its earlier stored value, and the
			// read-back below sends that value or an empty string.
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				editor.putString("appVersion",
						pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
			}
			// For example, release 9 on API 28 gives "9 (API 28)".
			String osVersion = Build.VERSION.RELEASE + " (API "
					+ Build.VERSION.SDK_INT + ")";
			String deviceName = Build.BRAND + " " + Build.MODEL;
			editor.putString("osVersion", osVersion);
			editor.putString("deviceName", deviceName);
			// The country code from LocationHelper is preferred; a null result, "XX", an
			// IOException or any other exception falls back to the device country code.
			try {
				final String countryCode2 = LocationHelper.getInstance()
						.getCountryCode2();
				if (countryCode2 == null || countryCode2.equals("XX")) {
					editor.putString("locale", UiUtils.getDeviceCountryCode());
				} else {
					editor.putString("locale", countryCode2);
				}
			} catch (IOException ioe) {
				editor.putString("locale", UiUtils.getDeviceCountryCode());
			} catch (Exception e) {
				Log.d(TAG, ERROR, e);
				editor.putString("locale", UiUtils.getDeviceCountryCode());
			}
			// commit writes synchronously, so the reads in the registerDevice call below see the
			// values just put.
			editor.commit();
			if (AppConstants.DEBUG_ENABLED) {
				Log.d(TAG,"regid: "+PreferenceManager.getDefaultSharedPreferences(
						getBaseContext()).getString("registration_id", "0"));
			}
			// Absent keys read as empty strings, except locale, which defaults to "XX", and
			// registration_id, which defaults to "0".
			registerDevice(
					PreferenceManager.getDefaultSharedPreferences(
                            getBaseContext()).getString(
                            "email", ""),
					PreferenceManager.getDefaultSharedPreferences(
                            getBaseContext()).getString(
                            "password", ""),
					PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                            .getString("locale", "XX"),
					PreferenceManager.getDefaultSharedPreferences(
                            getBaseContext()).getString(
                            "appVersion", ""),
					PreferenceManager.getDefaultSharedPreferences(
                            getBaseContext()).getString(
                            "deviceName", ""),
					PreferenceManager.getDefaultSharedPreferences(
                            getBaseContext()).getString(
                            "osVersion", ""),
					PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                            .getString("registration_id", "0"));
		} catch (Exception e) {
			Log.d(TAG, ERROR, e);
		}
	}

	/**
	 * Called from onCreate after setupViews; it assumes every button field is already set, since
	 * those fields are dereferenced without null checks.
	 */
	private void refreshMenu() {
		// Posting defers the device update until the rest of the current main-thread work,
		// including onCreate, has finished.
		h.post(new Runnable() {
			@Override
			public void run() {
				sendDeviceInfo();
			}
		});
		if (newGameView != null) {
			if (PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).getInt(
					"android_new_app", 0) > 0) {
				newGameView.setVisibility(View.VISIBLE);
				try {
					// start is posted to the view so it runs after the drawable has been set and
					// the current pass is done.
					final AnimationDrawable frameAnimation = createFrameAnimation(40);
					newGameView.setImageDrawable(frameAnimation);
					newGameView.post(new Runnable() {
						@Override
						public void run() {
							frameAnimation.start();
						}
					});
				} catch (Exception e) {
				}
			} else {
				newGameView.setVisibility(View.GONE);
			}
		}
		// All buttons are made visible here, whatever their state in the layout.
		versionButton.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.VISIBLE);
		rankingsButton.setVisibility(View.VISIBLE);
		settingsButton.setVisibility(View.VISIBLE);
		upgradeButton.setVisibility(View.VISIBLE);
		helpButton.setVisibility(View.VISIBLE);
		facebookButton.setVisibility(View.VISIBLE);
		twitterButton.setVisibility(View.VISIBLE);
		moreGamesButton.setVisibility(View.VISIBLE);
		rssButton.setVisibility(View.VISIBLE);
		// android_mes holds optional banner text; when it is non-empty, the banner is shown,
		// selected so a marquee text view can scroll, and made clickable.
		String s = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString(
				"android_mes", "");
		if(!s.equals("")) {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(s);
			messageView.setSelected(true);
			messageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The link is read at click time, so a value stored after the menu was built
					// is still used. An empty link makes the click do nothing, and a failing start
					// is only printed in debug builds.
					String link = PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext()).getString("android_mes_link", "");
					if(!link.equals("")) {
						try {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
							startActivity(browserIntent);
						}
						catch (Exception e) {
							if(AppConstants.DEBUG_ENABLED) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		} else {
			// INVISIBLE keeps the banner's space in the layout, unlike GONE.
			messageView.setVisibility(View.INVISIBLE);
			messageView.setText("");
			messageView.setSelected(false);
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext().getApplicationContext()).edit();
		// The guest flag is cleared and committed before the dialog, so the welcome shows only
		// once per account creation.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("guest_account_created", false)) {
			editor.putBoolean("guest_account_created", false);
			editor.commit();
			String nick = PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getString(
							"nickname", ""); 
			UiUtils.showMessage(this, "Welcome!",
							"Your nickname is\n\n"
									+ nick
									+ "\n\nPlease go to Settings > Account"
									+ " if you would like to change nickname or convert"
									+ " this guest account into a registered account.\n\nEnjoy the game!");
		}
		// Until aboutYouReminder is set, first_launch_date holds the last reminder check. The
		// first call only records it. A later call after a week resets it and then shows the
		// reminder if birthYear is empty, or else sets aboutYouReminder so the check stops. E.g. a
		// timestamp 8 days old with no birthYear: it is reset to now and the reminder shows.
		if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("aboutYouReminder", false)) {
			long d = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).getLong(
							"first_launch_date", 0);
			if (d > 0) {
				// remind at most once every 168 hours (a week)
				if (DateHandler.hasHoursElapsed(d, 168)) {
					editor.putLong("first_launch_date",
							System.currentTimeMillis());
					editor.commit();
					if (PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getString(
									"birthYear", "")
							.equals("")) {
						UiUtils.showAboutYouReminder(this);
					} else {
						editor.putBoolean("aboutYouReminder", true);
						editor.commit();
					}
				}
			} else {
				editor.putLong("first_launch_date", System.currentTimeMillis());
				editor.commit();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {

	        // A cancelled result for this request shows a toast and closes the menu; other result
	        // codes for it are ignored without calling super.
	        case REQUEST_PLAY_SERVICES:
	            if (resultCode == Activity.RESULT_CANCELED) {
	                Toast.makeText(this, "Google Play Services must be installed.",
	                        Toast.LENGTH_SHORT).show();
	                finish();
	            }
	            return;

	        default:
	            super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	@Override
	public void onBackPressed() {
		// The first press only shows the hint; the flag stays set, so every later press exits
		// through the default handling.
		if(backPressedOnce){
			super.onBackPressed();
		} else	{
	    	Toast.makeText(getApplication(), getString(R.string.press_back_once_more_to_exit), Toast.LENGTH_SHORT).show();
	    	backPressedOnce = true;
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		h = new Handler(Looper.getMainLooper());
		// frames must be filled before refreshMenu builds the animation from them. The order runs
		// 1 to 7 and back down to 2, so looping goes back and forth without showing frame 1 or 7
		// twice in a row.
		frames = new Drawable[] {
				DrawableCache.getInstance().getDrawable2(getApplicationContext(), "newgame_1"),
				DrawableCache.getInstance().getDrawable2(getApplicationContext(), "newgame_2"),
				DrawableCache.getInstance().getDrawable2(getApplicationContext(), "newgame_3"),
				DrawableCache.getInstance().getDrawable2(getApplicationContext(), "newgame_4"),
				DrawableCache.getInstance().getDrawable2(getApplicationContext(), "newgame_5"),
				DrawableCache.getInstance().getDrawable2(getApplicationContext(), "newgame_6"),
				DrawableCache.getInstance().getDrawable2(getApplicationContext(), "newgame_7"),
				DrawableCache.getInstance().getDrawable2(getApplicationContext(), "newgame_6"),
				DrawableCache.getInstance().getDrawable2(getApplicationContext(), "newgame_5"),
				DrawableCache.getInstance().getDrawable2(getApplicationContext(), "newgame_4"),
				DrawableCache.getInstance().getDrawable2(getApplicationContext(), "newgame_3"),
				DrawableCache.getInstance().getDrawable2(getApplicationContext(), "newgame_2") };
		setupViews();
		refreshMenu();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		h = null;
		// unbindDrawables gets the root layout before that field is nulled; the lines after it
		// drop the activity's references to views and frames.
		UiUtils.unbindDrawables(layout);
		versionButton = null;
		playButton = null;
		rankingsButton = null;
		settingsButton = null;
		upgradeButton = null;
		helpButton = null;
		facebookButton = null;
		twitterButton = null;
		rssButton = null;
		logoView = null;
		moreGamesButton = null;
		newGameView = null;
		messageView = null;
		frames = null;
		layout = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		float density = ViewLayoutHelper.getDisplayMetrics(this).density;
		if (UiUtils.isExtraLargeScreen(getApplicationContext())) {
		} else if (UiUtils.isLargeScreen(getApplicationContext())) {
		}
		// Logo scale here is 0.9 on extra-large, 1.2 on large and 1.1 otherwise, with a 640 by 302
		// dp base; a normal screen at density 2.0 gives 1408 by 664 px, since 664.4 is truncated.
		float logoMultiplier = UiUtils.isExtraLargeScreen(getApplicationContext()) ? .9f : 
			UiUtils.isLargeScreen(getApplicationContext()) ? 1.2f : 1.1f;
		logoView = (ImageView) findViewById(R.id.logo);
		logoView.setImageDrawable(DrawableCache.getInstance().getDrawable2(
						getApplicationContext(), "logo_new"));
		ViewLayoutHelper.setImageViewSize(
				logoView,
				(int) (640 * density * logoMultiplier),
				(int) (302 * density * logoMultiplier)
				);
		if(PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("blocked", false)) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).edit();
			// clear removes every key in the default preferences, including account, reminder and
			// banner values, not just the blocked flag.
			editor.clear();
			editor.commit();
			Intent login = new Intent(
					"com.ralnovio.battleshipsworld.activity.LOGIN");
			startActivity(login);
			finish();	
		} else {
			// Each flag is reset before finish, so the next start of this screen does not close
			// again straight away.
			if(PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).getBoolean("systemUpgradeNeeded", false)) {
				if(AppConstants.DEBUG_ENABLED) Log.d(TAG, "SYSTEM_UPGRADE_NEEDED");
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putBoolean("systemUpgradeNeeded", false);
				editor.commit();
				finish();
			} else if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("logout", false)) {
				if(AppConstants.DEBUG_ENABLED) Log.d(TAG, "LOGOUT");
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).edit();
				editor.putBoolean("logout", false);
				editor.commit();
				finish();
			} else {
				if(PreferenceManager
						.getDefaultSharedPreferences(
								getApplicationContext().getApplicationContext())
						.getInt("android_new_app", 0) != 1) {
					// Hides the badge unless the count is exactly 1, while refreshMenu shows it
					// for any positive count.
					newGameView.setVisibility(View.GONE);
				}
				// Restores full opacity and enabled state, covering a button left dimmed by a
				// press that never reached ACTION_UP.
				playButton.setAlpha(1.0f);
				rankingsButton.setAlpha(1.0f);
				settingsButton.setAlpha(1.0f);
				upgradeButton.setAlpha(1.0f);
				versionButton.setEnabled(true);
				playButton.setEnabled(true);
				rankingsButton.setEnabled(true);
				settingsButton.setEnabled(true);
				upgradeButton.setEnabled(true);
				helpButton.setEnabled(true);
				facebookButton.setEnabled(true);
				twitterButton.setEnabled(true);
				moreGamesButton.setEnabled(true);
				rssButton.setEnabled(true);
			}
		}
	}
}
