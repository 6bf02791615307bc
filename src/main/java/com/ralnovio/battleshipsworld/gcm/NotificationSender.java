/*
 * Shows a notification only when the "push_notification" preference is on.
 */
package com.ralnovio.battleshipsworld.gcm;

import android.content.Context;
import android.preference.PreferenceManager;

public class NotificationSender
{
	public void notifyIfEnabled(Context context, String title, String text)
	{
		boolean enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_notification", false);
		if (enabled)
		{
			// The text argument is passed as the notification id, so it must parse as an integer
			// or nothing appears.
			NotificationHelper.showNotification(context, title, text);
		}
	}
}
