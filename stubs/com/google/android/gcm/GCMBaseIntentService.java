/*
 * Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm): the base
 * class of the app's intent service, to which GCMBroadcastReceiver hands GCM's intents.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Reads each GCM intent and calls the subclass: onRegistered with a new registration id,
 * onUnregistered once GCM has unregistered the device (the stored id is cleared first),
 * onError with GCM's error code, and onMessage with a push message.
 */
public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + TextUtils.join(",", senderIds));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
				onUnregistered(context, GCMRegistrar.setRegistrationId(context, ""));
			} else {
				onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
			}
		} else if (GCMRegistrar.ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
