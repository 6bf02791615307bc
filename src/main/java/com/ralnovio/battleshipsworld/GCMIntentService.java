package com.ralnovio.battleshipsworld;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.ralnovio.battleshipsworld.gcm.NotificationHelper;
import com.ralnovio.battleshipsworld.gcm.NotificationSender;
import com.ralnovio.battleshipsworld.gcm.ServerRegistration;

/**
 * The intent service that GCMBroadcastReceiver hands GCM's intents to: a new registration id goes
 * to the game server, and each push message is shown as a notification.
 */
public class GCMIntentService extends GCMBaseIntentService
{
	/** Every push message is shown under this id, so a new message replaces the one shown. */
	private static final String NOTIFICATION_ID = "1";

	public GCMIntentService()
	{
		super(NotificationHelper.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		// Runs on the service's worker thread, so the server's retries may sleep here.
		ServerRegistration.registerWithServer(context, registrationId, GCMRegistrar.isRegisteredOnServer(context));
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		ServerRegistration.unregister(context);
	}

	@Override
	protected void onError(Context context, String errorId)
	{
		if (AppConstants.DEBUG_ENABLED) System.out.println("GCM error: " + errorId);
	}

	/**
	 * The message's text comes in the "message" extra; it is shown only while push is on.
	 */
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		new NotificationSender().notifyIfEnabled(context, intent.getStringExtra(NotificationHelper.MESSAGE_EXTRA), NOTIFICATION_ID);
	}
}
