/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm). There is no Google
 * service here: registration makes a registration id on this device and keeps it, as the library
 * does once the service has answered, and hands it to the app's GCMBroadcastReceiver in GCM's
 * REGISTRATION intent; deliverMessage, a test's own call, hands it a push message.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.UUID;

/**
 * Registration with GCM. The registration id and the "registered on the app's server" flag are
 * kept in the library's own preferences file.
 */
public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	/** GCM's intents to the app, and their extras, as GCMBaseIntentService reads them. */
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException on a device too old for GCM (below API level 8). */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
	}

	/**
	 * Throws IllegalStateException unless the manifest defines the permission
	 * &lt;package&gt;.permission.C2D_MESSAGE and declares GCMBroadcastReceiver.
	 */
	public static void checkManifest(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		try {
			packageManager.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		if (packageInfo.receivers != null)
			for (ActivityInfo receiver : packageInfo.receivers)
				if (receiver.name.equals(GCMBroadcastReceiver.class.getName()))
					return;
		throw new IllegalStateException("No receiver for package " + packageName);
	}

	/** The stored registration id, or "" when the device is not registered. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Registers the device for the given senders: a new id, made on this device, is stored and
	 * sent to the app as GCM's answer.
	 */
	public static void register(Context context, String... senderIds) {
		String registrationId = UUID.randomUUID().toString();
		setRegistrationId(context, registrationId);
		sendToApp(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, registrationId));
	}

	/** Unregisters the device: GCM's answer, on which the intent service clears the id, is sent. */
	public static void unregister(Context context) {
		sendToApp(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	/**
	 * Not in the library: a test's own call that plays the app's server sending a push message
	 * through GCM. The message's data reach the app's receiver as the extras of GCM's RECEIVE intent.
	 */
	public static void deliverMessage(Context context, Bundle data) {
		sendToApp(context, new Intent(ACTION_MESSAGE).putExtras(data));
	}

	/** Stores the id; returns the one stored before. */
	static String setRegistrationId(Context context, String registrationId) {
		String oldRegistrationId = getRegistrationId(context);
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
		return oldRegistrationId;
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/** Broadcasts a GCM intent to this app's receiver, as GCM sends it: only holders of C2D_MESSAGE get it. */
	private static void sendToApp(Context context, Intent intent) {
		String packageName = context.getPackageName();
		intent.setPackage(packageName).addCategory(packageName);
		context.sendBroadcast(intent, packageName + ".permission.C2D_MESSAGE");
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
