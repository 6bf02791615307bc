/*
 * Runs the settings and account screens under Robolectric against StubServer, checking what each
 * screen shows or starts and what ends up in the server's user record and in the device
 * preferences. Every test first makes its own user with signIn, which also writes that user's
 * login into the preferences the screens read, and then opens screens by class with open. Local
 * input checks answer at once and are asserted directly, while outcomes that need the server are
 * polled with waitFor. Native graphics mode lets real bitmaps be decoded and scaled for the
 * picture test.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.press;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.shownMessage;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.tap;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.text;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.type;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.database.AchievementStore;
import com.ralnovio.battleshipsworld.database.ChatMessageStore;
import com.ralnovio.battleshipsworld.message.ChatMessage;
import com.ralnovio.battleshipsworld.server.Scrambler;
import com.ralnovio.battleshipsworld.server.ServerApi;
import com.ralnovio.battleshipsworld.utils.BitmapCache;
import com.ralnovio.battleshipsworld.utils.Preferences;
import com.ralnovio.battleshipsworld.utils.UiUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;
import stubserver.Users;

/**
 * The settings hub, the preference screen, the account screens (password, e-mail, nickname,
 * picture, about you, guest conversion) and logging out, against the stand-in server. Each test
 * signs in a user of its own, so the seed users stay as they are.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/**
	 * Every expected action is this prefix followed by the screen name.
	 */
	private static final String ACTION = "com.ralnovio.battleshipsworld.activity.";

	/**
	 * Counts the users made in this run, so that with the nanoTime digits each generated name
	 * differs.
	 */
	private static int users;

	private Application app;
	private SharedPreferences prefs;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void atMainMenu() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("android_server_ip", StubServer.GAME_HOST).commit();
		// The ServerApi singleton keeps its host across tests, so it is pointed at the test host
		// together with the preference.
		ServerApi.getInstance().setServerIp(StubServer.GAME_HOST);
	}

	/** A new user on the server, signed in on this device as the app stores a login. */
	private Users.User signIn(boolean guest) {
		users++;
		String name = (guest ? "guest" : "set") + users + "x" + (System.nanoTime() % 10000);
		// The server record holds the MD5 of the password, while the preferences hold the plain
		// text, as the password-change test checks.
		Users.User user = Users.add(name + (guest ? "@guest" : "@example.com"),
				guest ? "Guest" + users : "Set" + name.substring(3), Scrambler.md5("secret9"), "SE", guest);
		prefs.edit().putString("email", user.email).putString("password", "secret9")
				.putString("nickname", user.nick).commit();
		return user;
	}

	/** Starts the activity with the app's intent for it, as the screen before it does. */
	private static <T extends Activity> T open(Class<T> type, String action) {
		// The action string only mirrors the app's intent; buildActivity chooses the activity by
		// class.
		return Robolectric.buildActivity(type, new Intent(ACTION + action)).setup().get();
	}

	/** Taps the row of the screen's row list at index, and returns the intent it started. */
	private static Intent tapRow(Activity activity, int list, int index) {
		((LinearLayout) activity.findViewById(list)).getChildAt(index).performClick();
		// Idles the main looper so work posted by the click runs before the started intent is
		// read; null comes back when the tap started nothing, as in the nickname test.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void theSettingsRowsOpenTheAccountAboutYouFriendsBlockListAndPreferences() {
		signIn(false);
		SettingsActivity settings = open(SettingsActivity.class, "SETTINGS");
		LinearLayout rows = settings.findViewById(R.id.settingsList);
		// Row 0 is the account row, and rows 1 to 4 are about you, friends, block list and
		// preferences.
		assertEquals(settings.getString(R.string.account), text(rows.getChildAt(0), R.id.rankingTitle));
		assertEquals(ACTION + "ACCOUNTSETTINGS", tapRow(settings, R.id.settingsList, 0).getAction());
		assertEquals(ACTION + "ABOUT_YOU", tapRow(settings, R.id.settingsList, 1).getAction());
		Intent friends = tapRow(settings, R.id.settingsList, 2);
		assertEquals(ACTION + "FRIENDS", friends.getAction());
		// The friends screen learns through FROM_ACTIVITY that settings opened it.
		assertEquals("settings", friends.getStringExtra("FROM_ACTIVITY"));
		assertEquals(ACTION + "BLOCKED_USERS", tapRow(settings, R.id.settingsList, 3).getAction());
		assertEquals(Preferences.class.getName(), tapRow(settings, R.id.settingsList, 4).getComponent().getClassName());

		// The same settings instance is tapped after the login has switched to a guest, so the
		// account row picks its screen at tap time.
		signIn(true);
		assertEquals(ACTION + "GUESTACCOUNTSETTINGS", tapRow(settings, R.id.settingsList, 0).getAction());

		// With an empty stored password, the screen finishes at once.
		prefs.edit().putString("password", "").commit();
		assertTrue(open(SettingsActivity.class, "SETTINGS").isFinishing());
	}

	@Test
	public void preferencesSwitchSoundPushAndChat() throws Exception {
		final Users.User user = signIn(false);
		// A token on the server record lets the test show that turning push off clears it.
		user.settings.put("deviceToken", "old-token");
		// Sound starts on and push and chat start off, so each first tap turns its setting the
		// other way.
		prefs.edit().putBoolean("sound", true).putBoolean("push_notification", false).putBoolean("chat", false).commit();
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		tap(screen, "sound");
		assertFalse(prefs.getBoolean("sound", true));

		tap(screen, "push_notification");
		// Turning push on registers with GCM, giving a non-empty registration id, and sets the
		// check flag.
		assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());
		assertTrue(prefs.getBoolean("push_notification_check", false));
		// Turning push off empties the stored id and, after a server call, the token in the user's
		// record.
		tap(screen, "push_notification");
		assertFalse(prefs.getBoolean("push_notification_check", true));
		assertEquals("", prefs.getString("registration_id", "none"));
		waitFor(() -> "".equals(user.settings.get("deviceToken")));

		// Chat needs its agreement accepted; the positive button sets chat_enabled to 1 on the
		// server and sets chat_check and chat locally.
		tap(screen, "chat");
		assertEquals(screen.getString(R.string.chat_agreement), shownMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "1".equals(user.settings.get("chat_enabled")) && prefs.getBoolean("chat_check", false));
		assertTrue(prefs.getBoolean("chat", false));
		tap(screen, "chat");
		waitFor(() -> "0".equals(user.settings.get("chat_enabled")) && !prefs.getBoolean("chat_check", true));

		// Declining the agreement leaves chat off locally, and the server keeps the 0 set by the
		// previous tap.
		tap(screen, "chat");
		press(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> !prefs.getBoolean("chat", true));
		assertEquals("0", user.settings.get("chat_enabled"));
	}

	@Test
	public void aGuestsPreferencesHaveNoChat() {
		// A guest gets the preference screen without a chat entry.
		signIn(true);
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		assertNotNull(screen.findPreference("sound"));
		assertNull(screen.findPreference("chat"));
	}

	@Test
	public void changePasswordChecksTheInputAndStoresTheNewPassword() throws Exception {
		Users.User user = signIn(false);
		AccountSettingsActivity account = open(AccountSettingsActivity.class, "ACCOUNTSETTINGS");
		// Row 3 of the account list opens the password screen.
		assertEquals(ACTION + "CHANGE_PASSWORD", tapRow(account, R.id.accountSettings, 3).getAction());

		final ChangePasswordActivity change = open(ChangePasswordActivity.class, "CHANGE_PASSWORD");
		// Each case lists the old password, the new one, the repeat and the expected message, one
		// case per rule. Even the wrong old password is asserted without waiting, so that check is
		// local.
		String[][] cases = {
				{"", "secret10", "secret10", change.getString(R.string.you_must_enter_a_password_for_your_account)},
				{"secret8", "secret10", "secret10", change.getString(R.string.the_password_you_have_entered)},
				{"secret9", "abc", "abc", change.getString(R.string.your_password_must_be_between_)},
				{"secret9", "secret9", "secret9", change.getString(R.string.the_old_and_new_password_is_the_same)},
				{"secret9", "secret10", "secret11", change.getString(R.string.entered_passward_no_match)},
		};
		for (String[] c : cases) {
			// All three fields are retyped on each pass, so one case's input cannot leak into the
			// next.
			type(change, R.id.old_password, c[0]);
			type(change, R.id.new_password, c[1]);
			type(change, R.id.new_password_again, c[2]);
			change.findViewById(R.id.save).performClick();
			assertEquals(c[3], shownMessage());
		}

		// After the loop the fields hold the right old password and a new one with a mismatched
		// repeat, so fixing the repeat alone makes the input valid.
		type(change, R.id.new_password_again, "secret10");
		change.findViewById(R.id.save).performClick();
		waitFor(() -> change.getString(R.string.your_account_password_was_changed).equals(shownMessage()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(change.isFinishing());
		// The server now accepts the MD5 of the new password, and the device stores the new plain
		// text.
		assertTrue(user.checkPassword(Scrambler.md5("secret10")));
		assertEquals("secret10", prefs.getString("password", ""));
	}

	@Test
	public void changeEmailSetsTheSecondaryEmailUnlessItIsTaken() throws Exception {
		Users.User user = signIn(false);
		AccountSettingsActivity account = open(AccountSettingsActivity.class, "ACCOUNTSETTINGS");
		// Row 4 shows the account's e-mail address.
		assertEquals(user.email, text(((LinearLayout) account.findViewById(R.id.accountSettings)).getChildAt(4), R.id.accountText));
		assertEquals(ACTION + "CHANGE_EMAIL", tapRow(account, R.id.accountSettings, 4).getAction());

		final ChangeEmailActivity change = open(ChangeEmailActivity.class, "CHANGE_EMAIL");
		assertEquals(user.email, text(change.getWindow().getDecorView(), R.id.current_email));
		// A malformed address is refused locally, while the taken address needs a server reply,
		// hence the wait.
		type(change, R.id.new_email, "no-address");
		change.findViewById(R.id.save).performClick();
		assertEquals(change.getString(R.string.please_enter_a_valid_email_address), shownMessage());

		type(change, R.id.new_email, "bob@example.com");
		change.findViewById(R.id.save).performClick();
		waitFor(() -> change.getString(R.string.this_email_address_already_reg).equals(shownMessage()));

		// A free address becomes the secondary e-mail both on the server and in the preferences.
		type(change, R.id.new_email, "me@home.example");
		change.findViewById(R.id.save).performClick();
		waitFor(() -> change.getString(R.string.your_new_email).equals(shownMessage()));
		assertEquals("me@home.example", user.settings.get("secondary_email"));
		assertEquals("me@home.example", prefs.getString("secondary_email", ""));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(change.isFinishing());
	}

	@Test
	public void changeNicknameChecksTheInputTheTakenNicknameAndTheWaitingDays() throws Exception {
		Users.User user = signIn(false);
		AccountSettingsActivity account = open(AccountSettingsActivity.class, "ACCOUNTSETTINGS");
		assertEquals(ACTION + "CHANGE_NICKNAME", tapRow(account, R.id.accountSettings, 2).getAction());

		final ChangeNickActivity change = open(ChangeNickActivity.class, "CHANGE_NICKNAME");
		// The field starts with the current nickname, and the guest hint is hidden for a
		// registered user.
		assertEquals(user.nick, ((EditText) change.findViewById(R.id.new_nickname)).getText().toString());
		assertEquals(View.GONE, change.findViewById(R.id.guest_nick_info).getVisibility());
		// GuestStar gets the empty-nickname message. The upper-cased current nickname counts as
		// the same name, so the comparison ignores case. Seventeen_letters has 17 characters and
		// is too long. Bob passes the local checks and brings up the rules dialog with argument 1.
		String[][] cases = {
				{"", change.getString(R.string.your_nickname_is_empty)},
				{"GuestStar", change.getString(R.string.your_nickname_is_empty)},
				{user.nick.toUpperCase(), "This is already your nickname, update is not needed."},
				{"Seventeen_letters", change.getString(R.string.your_nickname_must_be_between)},
				{"Bob", change.getString(R.string.nickname_eula_information, 1)},
		};
		for (String[] c : cases) {
			type(change, R.id.new_nickname, c[0]);
			change.findViewById(R.id.save).performClick();
			assertEquals(c[1], shownMessage());
		}
		// The last case left the rules dialog open; accepting it sends Bob to the server, which
		// answers that the nickname is taken.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> change.getString(R.string.nickname_occupied_info).equals(shownMessage()));

		type(change, R.id.new_nickname, "Captain");
		change.findViewById(R.id.save).performClick();
		// Captain also goes through the rules dialog before the server stores it.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> change.getString(R.string.your_nickname_was_changed).equals(shownMessage()));
		assertEquals("Captain", user.nick);
		assertNotNull(user.settings.get("latest_nick_change_utc"));
		assertEquals("Captain", prefs.getString("nickname", ""));
		// last_nick_change_days holds a millisecond timestamp of the change, within a minute of
		// now.
		assertTrue(System.currentTimeMillis() - prefs.getLong("last_nick_change_days", 0) < 60000);

		// A second change is refused at the account row: no screen starts and the waiting-period
		// message is shown.
		assertNull(tapRow(account, R.id.accountSettings, 2));
		assertEquals("Sorry, but you may only change your nickname once every 1 day period.", shownMessage());
	}

	@Test
	public void aPictureTakenWithTheCameraIsCroppedAndUploadedAndComesBackAsTheAvatar() throws Exception {
		final Users.User user = signIn(false);
		// The camera feature and permission are granted so the camera choice is offered and can
		// start.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		AccountSettingsActivity account = open(AccountSettingsActivity.class, "ACCOUNTSETTINGS");
		assertEquals(account.getString(R.string.change_picture),
				text(((LinearLayout) account.findViewById(R.id.accountSettings)).getChildAt(0), R.id.title));
		tapRow(account, R.id.accountSettings, 0);
		// Accepting the image agreement, picking the first item of the source list and confirming
		// leads to the capture intent.
		assertEquals(account.getString(R.string.image_agreement), shownMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		PlayerScreens.topDialog().getListView().performItemClick(null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);

		// the camera app writes its photo to the file it was given
		ShadowActivity.IntentForResult capture = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The photo location is the file from UiUtils.getTempImageFile, so the test writes the
		// app's own user.png there as the captured photo.
		Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(Uri.fromFile(UiUtils.getTempImageFile()), photo);
		byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/user.png"));
		Files.write(Paths.get(photo.getPath()), picture);
		// A RESULT_OK for the capture makes the screen ask for a crop of the same file.
		shadowOf(account).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

		// the crop app hands back the 100x100 square it was asked for
		ShadowActivity.IntentForResult crop = shadowOf(account).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(photo, crop.intent.getData());
		// The crop reply carries the square as a Bitmap in the data extra; native graphics mode
		// decodes and scales the PNG for real.
		Bitmap square = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(picture, 0, picture.length), 100, 100, true);
		shadowOf(account).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", square));

		// The cropped bitmap is in the local cache, keyed by e-mail, right away, while the upload
		// to the server finishes later.
		assertNotNull(BitmapCache.getInstance().getBitmap(user.email));
		waitFor(() -> user.picture != null);
		// Fetching the avatar back from the server returns the uploaded 100x100 image.
		Bitmap avatar = ServerApi.getInstance().getBitmap(user.email);
		assertEquals(100, avatar.getWidth());
		assertEquals(100, avatar.getHeight());
	}

	@Test
	public void aboutYouChecksTheFieldsSavesThemAndEarnsAboutMe() throws Exception {
		final Users.User user = signIn(false);
		final AboutYouActivity about = open(AboutYouActivity.class, "ABOUT_YOU");
		// Cases follow the screen's check order: an empty birth year, a three-digit year, an
		// unrealistic year, then postal code, city and gender. No gender is picked in the loop, so
		// every case fails.
		String[][] cases = {
				{"", "", "", about.getString(R.string.you_must_enter_a_valid_birth_year)},
				{"199", "", "", about.getString(R.string.you_have_entered_an_unrealistic_birth_year)},
				{"1900", "", "", about.getString(R.string.you_have_entered_an_unrealistic_birth_year)},
				{"1990", "", "", about.getString(R.string.you_must_enter_a_valid_postal_code)},
				{"1990", "11122", "", about.getString(R.string.you_must_enter_a_valid_city)},
				{"1990", "11122", "Stockholm", about.getString(R.string.you_must_enter_a_gender)},
		};
		for (String[] c : cases) {
			type(about, R.id.birthYear, c[0]);
			type(about, R.id.postalCode, c[1]);
			type(about, R.id.city, c[2]);
			about.findViewById(R.id.save).performClick();
			assertEquals(c[3], shownMessage());
		}

		// After the loop the text fields hold valid values, so a gender is all that is missing.
		about.findViewById(R.id.genderFemale).performClick();
		about.findViewById(R.id.save).performClick();
		waitFor(about::isFinishing);
		// The fields reach the server and AboutMe is earned there, both after the screen has
		// finished, hence the waits.
		waitFor(() -> user.achievements.contains("AboutMe"));
		assertEquals("1990", user.settings.get("year"));
		assertEquals("11122", user.settings.get("postal"));
		assertEquals("Stockholm", user.settings.get("city"));
		assertEquals("F", user.settings.get("gender"));
		assertTrue(prefs.getBoolean("aboutYouReminder", false));

		// A new screen loads the saved values back, including the city and the chosen gender.
		AboutYouActivity again = open(AboutYouActivity.class, "ABOUT_YOU");
		assertEquals("Stockholm", ((EditText) again.findViewById(R.id.city)).getText().toString());
		assertEquals(R.id.genderFemale, ((android.widget.RadioGroup) again.findViewById(R.id.gender)).getCheckedRadioButtonId());
	}

	@Test
	public void aGuestConvertsToARegisteredAccountAfterTheChecksAndTheReplyCodes() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final Users.User guest = signIn(true);
		// A guest's row 2 opens the nickname screen, and that screen shows the guest hint.
		GuestAccountSettingsActivity settings = open(GuestAccountSettingsActivity.class, "GUESTACCOUNTSETTINGS");
		assertEquals(ACTION + "CHANGE_NICKNAME", tapRow(settings, R.id.accountSettings, 2).getAction());
		assertEquals(View.VISIBLE, open(ChangeNickActivity.class, "CHANGE_NICKNAME").findViewById(R.id.guest_nick_info).getVisibility());
		// Row 0 starts the conversion and closes the guest settings.
		assertEquals(ACTION + "CONVERTACCOUNT", tapRow(settings, R.id.accountSettings, 0).getAction());
		assertTrue(settings.isFinishing());

		final ConvertAccountActivity convert = open(ConvertAccountActivity.class, "CONVERTACCOUNT");
		// Each case lists e-mail, nickname, password, repeat and the expected message. guest7 gets
		// the empty-nickname message, Skipper_the_first is too long and abcd too short. The last
		// case passes every local check with a taken address and reaches the rules dialog.
		String[][] cases = {
				{"no-address", "Skipper", "secret5", "secret5", convert.getString(R.string.please_enter_a_valid_email_address)},
				{"skip@example.com", "guest7", "secret5", "secret5", convert.getString(R.string.your_nickname_is_empty)},
				{"skip@example.com", "Skipper_the_first", "secret5", "secret5", convert.getString(R.string.your_nickname_must_be_between)},
				{"skip@example.com", "Skipper", "abcd", "abcd", convert.getString(R.string.your_password_must_be_between_)},
				{"skip@example.com", "Skipper", "secret5", "secret6", convert.getString(R.string.entered_passward_no_match)},
				{"bob@example.com", "Skipper", "secret5", "secret5", convert.getString(R.string.nickname_eula_information, 1)},
		};
		for (String[] c : cases) {
			type(convert, R.id.email_address, c[0]);
			type(convert, R.id.nickname, c[1]);
			type(convert, R.id.password, c[2]);
			type(convert, R.id.password_again, c[3]);
			convert.findViewById(R.id.convert_account).performClick();
			assertEquals(c[4], shownMessage());
		}
		// Accepting the rules sends the request, and the server refuses the taken address.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> convert.getString(R.string.this_email_address_already_reg).equals(shownMessage()));

		// The passwords from the last case stay in place; only address and nickname are retyped,
		// this time with a taken nickname.
		type(convert, R.id.email_address, "Skip@Example.com");
		type(convert, R.id.nickname, "Bob");
		convert.findViewById(R.id.convert_account).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> convert.getString(R.string.nickname_occupied_info).equals(shownMessage()));

		type(convert, R.id.nickname, "Skipper");
		convert.findViewById(R.id.convert_account).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shownMessage().startsWith("Your guest account was successfully converted"));
		// The record ends up with the address in lower case, though it was typed in mixed case,
		// and the guest flag is cleared.
		assertEquals("skip@example.com", guest.email);
		assertEquals("Skipper", guest.nick);
		assertFalse(guest.guest);
		assertTrue(guest.checkPassword(Scrambler.md5("secret5")));
		assertEquals("skip@example.com", prefs.getString("email", ""));
		assertEquals("secret5", prefs.getString("password", ""));
		// Conversion also turns push notifications on.
		assertTrue(prefs.getBoolean("push_notification", false));
		press(DialogInterface.BUTTON_POSITIVE);
		// Closing the success dialog opens the registered account settings.
		assertEquals(ACTION + "ACCOUNTSETTINGS", shadowOf(convert).getNextStartedActivity().getAction());
	}

	@Test
	public void aBlockedGuestCannotConvert() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Users.User guest = signIn(true);
		// A blocked guest passes the local checks, but the server answers with the misuse message.
		guest.blocked = true;
		final ConvertAccountActivity convert = open(ConvertAccountActivity.class, "CONVERTACCOUNT");
		type(convert, R.id.email_address, "blocked@example.com");
		type(convert, R.id.nickname, "Blocked");
		type(convert, R.id.password, "secret5");
		type(convert, R.id.password_again, "secret5");
		convert.findViewById(R.id.convert_account).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shownMessage().startsWith("This device has been misusing"));
		press(DialogInterface.BUTTON_POSITIVE);
		// Closing that message ends the screen, and the record stays a guest.
		assertTrue(convert.isFinishing());
		assertTrue(guest.guest);
	}

	@Test
	public void logOutClearsTheDeviceAndTheServerTokenAndOpensTheLauncher() throws Exception {
		// Fills each place the logout is checked to empty: the server token, a stored achievement,
		// a chat message, the gameList file and a cached bitmap.
		final Users.User user = signIn(false);
		user.settings.put("deviceToken", "old-token");
		new AchievementStore(app).addAchievement("FirstWin");
		ChatMessage message = new ChatMessage();
		message.setMessageFromEmail("bob@example.com");
		message.setMessageFromNickname("Bob");
		message.setMessageToEmail(user.email);
		message.setMessageToNickname(user.nick);
		message.setDateMessage("2026-01-01 10:00:00");
		message.setTextMessage("hi");
		new ChatMessageStore(app).insertMessage("bob@example.com", message);
		// Confirms the message was stored, so an empty result after logout shows it was deleted.
		assertEquals(1, new ChatMessageStore(app).findMessages("bob@example.com").size());
		Files.write(new File(app.getFilesDir(), "gameList").toPath(), "1".getBytes());
		BitmapCache.getInstance().putBitmap(user.email, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

		final AccountSettingsActivity account = open(AccountSettingsActivity.class, "ACCOUNTSETTINGS");
		account.findViewById(R.id.logout).performClick();
		assertEquals(account.getString(R.string.are_you_sure_you_want_to_log_out), shownMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(account::isFinishing);

		// The server token is reset to 0; the device e-mail is emptied and the logout flag set.
		waitFor(() -> "0".equals(user.settings.get("deviceToken")));
		assertEquals("", prefs.getString("email", "none"));
		assertTrue(prefs.getBoolean("logout", false));
		assertFalse(new File(app.getFilesDir(), "gameList").exists());
		assertNull(BitmapCache.getInstance().getBitmap(user.email));
		assertTrue(new ChatMessageStore(app).findMessages("bob@example.com").isEmpty());
		assertTrue(new AchievementStore(app).getAchievements().isEmpty());
		Intent launcher = shadowOf(account).getNextStartedActivity();
		assertEquals(RootActivity.class.getName(), launcher.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TASK makes the launcher start in a cleared task, with no earlier
		// screen behind it.
		assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	@Test
	public void aGuestIsWarnedThatLoggingOutDeletesTheAccount() {
		Users.User guest = signIn(true);
		GuestAccountSettingsActivity settings = open(GuestAccountSettingsActivity.class, "GUESTACCOUNTSETTINGS");
		settings.findViewById(R.id.logout).performClick();
		// A guest's logout confirmation warns that the account will be deleted.
		assertTrue(shownMessage().contains("this account will be deleted"));
		// Declining keeps the screen open and the login stored.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(settings.isFinishing());
		assertEquals(guest.email, prefs.getString("email", ""));
	}
}
