/*
 * Two static helpers for push messages. One sends an in-app broadcast carrying a text extra. The
 * other builds and posts a notification that opens RootActivity, with vibration and sound added
 * from preferences.
 */
package com.ralnovio.battleshipsworld.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.activity.RootActivity;

public final class NotificationHelper
{
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String TAG = "BWGCM";
	public static final String BROADCAST_ACTION = "com.ralnovio.battleshipsworld.gcm.BROADCAST";
	public static final String MESSAGE_EXTRA = "message";

	public static void broadcastMessage(Context context, String message)
	{
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra(MESSAGE_EXTRA, message);
		// setPackage limits delivery to receivers in this app's own package.
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}

	public static void showNotification(Context context, String title, String id)
	{
		try
		{
			NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(context, RootActivity.class);
			// These flags start RootActivity in a fresh task that replaces any existing one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(title)
				.setContentText(context.getString(R.string.battleships_world));

			// The id string becomes the notification id. Posting again with the same id replaces
			// the earlier notification, and a non-numeric id throws NumberFormatException, which
			// the catch below swallows, so nothing is shown.
			int messageId = Integer.valueOf(id);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(RootActivity.class);
			stackBuilder.addNextIntent(intent);

			// With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
			// PendingIntent, which is updated in place.
			nBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			Notification notification = nBuilder.build();

			// Vibration and sound are opt-in, and both preferences default to false.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_vibrate", false))
				notification.defaults |= Notification.DEFAULT_VIBRATE;

			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_sound", false))
				notification.defaults |= Notification.DEFAULT_SOUND;

			mNM.notify(messageId, notification);
		}
		catch (Exception e)
		{
			if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
		}
	}
}
