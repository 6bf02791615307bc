/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm): the receiver
 * the manifest declares for GCM's intents.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each GCM intent it receives to the application's intent service,
 * &lt;package&gt;.GCMIntentService, as the library does.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
