/*
 * Lazily created singleton that registers the device for GCM pushes, but only when the
 * "push_notification" preference is on. It checks device and manifest support, sends a REGISTER
 * service intent, then asks GCMRegistrar for an existing id. With no id it starts a GCM
 * registration. With one it stores the id, broadcasts a message and re-registers with the game
 * server on a background task, unregistering from GCM if that fails.
 */
package com.ralnovio.battleshipsworld.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;

public final class PushManager
{
	private static String TAG = "BattleshipWorldPushManager";
	private static final String REGISTER_ACTION = "com.google.android.c2dm.intent.REGISTER";
	private static final String APP_EXTRA = "app"; // Request source
	private static final String SENDER_EXTRA = "sender"; // Sender Id
	private static PushManager instance = null;
	/**
	 * Non-null only while the background server registration is running. onPostExecute clears it.
	 */
	AsyncTask<Void, Void, Void> registerTask;

	private PushManager()
	{
	}

	public static PushManager getInstance()
	{
		if (instance == null) instance = new PushManager();
		return instance;
	}

	public void register(final Context context)
	{
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_notification", false))
		{
			try
			{
				// Both checks throw when the device or manifest lacks GCM support, which the catch
				// blocks below absorb.
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);

				Intent intent = new Intent(REGISTER_ACTION);
				intent.setClass(context, GCMBroadcastReceiver.class);
				// The "app" extra is a PendingIntent that identifies this application to the
				// registration service.
				intent.putExtra(APP_EXTRA, PendingIntent.getBroadcast(context, 0, new Intent().setClass(context, GCMBroadcastReceiver.class), 0));
				intent.putExtra(SENDER_EXTRA, NotificationHelper.SENDER_ID);
				context.startService(intent);

				final String regId = GCMRegistrar.getRegistrationId(context);

				// An empty id means the device has no GCM registration yet.
				if (regId.equals(""))
				{
					// Not registered on GCM yet
					if (AppConstants.DEBUG_ENABLED) System.out.println("senderid: " + NotificationHelper.SENDER_ID);
					GCMRegistrar.register(context, NotificationHelper.SENDER_ID);
				}
				else
				{
					if (AppConstants.DEBUG_ENABLED)
					{
						System.out.println("Device is already registered on GCM, check server.");
						System.out.println("regId: " + regId);
					}
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					// The id is saved locally before the server call, so it is kept even if that
					// call fails.
					editor.putString("registration_id", regId);
					editor.commit();

					NotificationHelper.broadcastMessage(context, context.getString(R.string.already_registered));

					//try to register at server
					if (AppConstants.DEBUG_ENABLED) System.out.println("Try to register again.");

					registerTask = new AsyncTask<Void, Void, Void>()
					{
						protected Void doInBackground(Void... params)
						{
							// This blocking call with retries runs off the main thread. A false
							// result falls through to GCM unregistration.
							boolean registered = ServerRegistration.registerWithServer(context, regId, GCMRegistrar.isRegisteredOnServer(context));

							if (!registered)
							{
								if (AppConstants.DEBUG_ENABLED) System.out.println("unregister");

								try
								{
									// At this point all attempts to register failed,
									// so we should unregister the device.
									GCMRegistrar.unregister(context);
								}
								catch (Exception e)
								{
									if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
								}
							}
							return null;
						}

						protected void onPostExecute(Void result)
						{
							registerTask = null;
						}
					};
					registerTask.execute(null, null, null);
				}
			}
			catch (UnsupportedOperationException e)
			{
				if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
			}
			catch (Exception e)
			{
				if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
			}
		}
	}
}
