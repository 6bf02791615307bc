package com.ralnovio.battleshipsworld.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.server.ServerApi;
import com.ralnovio.battleshipsworld.server.ServerException;

import java.util.Random;

/**
 * Keeps the device's push registration id in default preferences and reports it to the game
 * server. unregister wipes the stored id and clears GCMRegistrar's on-server flag.
 * registerWithServer stores the id, sets that flag, and sends the token when an email and password
 * are saved, retrying with exponential backoff.
 */
public final class ServerRegistration
{

	/**
	 * Clears the stored registration id and marks the device as not registered on the server.
	 */
	public static void unregister(final Context context)
	{
		try
		{
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			final String regId = sp.getString("registration_id", "");
			if (AppConstants.DEBUG_ENABLED) System.out.println("unregister: " + regId);

			SharedPreferences.Editor editor = sp.edit();
			editor.putString("registration_id", "");
			editor.commit();

			GCMRegistrar.setRegisteredOnServer(context, false);
		}
		catch (Exception e)
		{
			if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
		}
	}

	private static final int MAX_ATTEMPTS = 3;
	private static final int BASE_DELAY_MS = 1000;
	private static final Random random = new Random();

	/**
	 * Register this account/device pair within the server.
	 *
	 * @return false if all attempts failed or were interrupted, true otherwise.
	 */
	public static boolean registerWithServer(final Context context, final String regId, final boolean isRegisteredOnServer)
	{
		// The first wait is randomised to between 1000 and 1999 ms.
		long backoff = BASE_DELAY_MS + random.nextInt(BASE_DELAY_MS);

		if (!isRegisteredOnServer)
		{
			// The on-server flag is set before any attempt, so it stays true even when this method
			// later returns false.
			GCMRegistrar.setRegisteredOnServer(context, true);
			if (AppConstants.DEBUG_ENABLED) System.out.println("setRegisteredOnServer");
		}

		String email = PreferenceManager.getDefaultSharedPreferences(context).getString("email", "");
		String password = PreferenceManager.getDefaultSharedPreferences(context).getString("password", "");

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("registration_id", regId);
		editor.commit();

		// Without saved credentials no server call is made, and the method still returns true.
		if (!email.equals("") && !password.equals(""))
		{
			String serverIP = PreferenceManager.getDefaultSharedPreferences(context).getString("android_server_ip", "");
			ServerApi.getInstance().setServerIp(serverIP);

			// At most three tries with two waits between them. For example, with backoff 1400 the
			// failures sleep 1400 ms, then 2800 ms, and the third failure returns false at once.
			for (int i = 1; i <= MAX_ATTEMPTS; i++)
			{
				try
				{
					ServerApi.getInstance().updateUserDeviceToken(email, password, regId);
					return true;
				}
				catch (ServerException e)
				{
					// Retry on any error, doubling the delay each time
					if (i == MAX_ATTEMPTS)
					{
						return false;
					}

					try
					{
						Thread.sleep(backoff);
					}
					catch (InterruptedException e1)
					{
						// Interrupted - give up
						Thread.currentThread().interrupt();
						return false;
					}
					backoff *= 2;
				}
			}
		}
		return true;
	}
}
