/*
 * Checks push end to end against the StubServer: registration and delivery. Before each test, a
 * signed-in player, the server host and push turned off are stored in the default preferences.
 * Toggling the push preference registers with GCM and hands the id to the server, and toggling it
 * again clears the id. A delivered message runs through the GCM intent service, which posts a
 * notification only while push is on.
 */
package com.ralnovio.battleshipsworld.gcm;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.tap;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.ralnovio.battleshipsworld.GCMIntentService;
import com.ralnovio.battleshipsworld.activity.RootActivity;
import com.ralnovio.battleshipsworld.utils.Preferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.Users;

/** Push: registration with GCM and the game server, and push messages shown as notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	private SharedPreferences prefs;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void signIn() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("email", "bob@example.com").putString("password", "secret2")
				.putString("android_server_ip", StubServer.GAME_HOST).putBoolean("push_notification", false).commit();
	}

	/** The host's part: starts the GCM intent services that GCMBroadcastReceiver asked for. */
	private void runGcmIntentServices() {
		// Idling first runs pending main-looper work, so the service starts it triggers are
		// recorded before the queue is drained.
		shadowOf(Looper.getMainLooper()).idle();
		// Drains every recorded service start and runs only the GCM intent service ones,
		// synchronously, so their work is done when this returns; other started services are
		// dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if (GCMIntentService.class.getName().equals(intent.getComponent().getClassName()))
				Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	@Test
	public void pushOnSendsTheNewRegistrationIdToTheServerAndPushOffClearsIt() throws Exception {
		final Users.User bob = Users.find("bob@example.com");
		Preferences screen = Robolectric.buildActivity(Preferences.class, new Intent(app, Preferences.class)).setup().get();
		// Push starts off, so this tap turns it on and starts registration.
		tap(screen, "push_notification");
		runGcmIntentServices();
		String registrationId = GCMRegistrar.getRegistrationId(app);
		// The same registration id must reach both the server's record of the player and the local
		// preferences.
		assertEquals(registrationId, bob.settings.get("deviceToken"));
		assertEquals(registrationId, prefs.getString("registration_id", ""));

		tap(screen, "push_notification");
		// Turning push off reaches the server asynchronously, hence the wait; the local id must be
		// cleared as well.
		waitFor(() -> "".equals(bob.settings.get("deviceToken")));
		assertEquals("", prefs.getString("registration_id", "none"));
	}

	@Test
	public void aPushMessageShowsANotificationThatOpensTheLauncherOnlyWhilePushIsOn() throws Exception {
		// Sound is on and vibrate off, so the notification's defaults must be exactly
		// DEFAULT_SOUND, with no vibrate flag.
		prefs.edit().putBoolean("push_notification", true).putBoolean("push_sound", true).putBoolean("push_vibrate", false).commit();
		Bundle message = new Bundle();
		message.putString("message", "Bob, it is your turn");
		GCMRegistrar.deliverMessage(app, message);
		runGcmIntentServices();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Bob, it is your turn", shadowOf(notification).getContentTitle());
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults);
		// Sending the content intent must start the launcher activity.
		notification.contentIntent.send();
		assertEquals(RootActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Notifications are cancelled first, so the count after the second delivery shows only
		// what push-off produced.
		manager.cancelAll();
		prefs.edit().putBoolean("push_notification", false).commit();
		GCMRegistrar.deliverMessage(app, message);
		runGcmIntentServices();
		assertEquals(0, shadowOf(manager).size());
	}
}
