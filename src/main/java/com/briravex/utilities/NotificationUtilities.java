/*
 * Builds a status bar notification with Notification.Builder and posts it through the system
 * NotificationManager under the caller's id.
 */
package com.briravex.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Only a static helper; it keeps no state between calls.
 */
public class NotificationUtilities {
	/**
	 * Posts (or replaces) the status bar notification with the given id.
	 * 
	 * @param defaults Notification.DEFAULT_* sound/vibration/lights flags; 0 for a silent one.<br>
	 * @param delete_intent Sent when the user clears the notification.<br>
	 * @param auto_cancel Removes the notification when the user taps it.<br>
	 */
	@SuppressWarnings("deprecation")
	public static void createNotification(Context context, int id, int title, String text, int defaults, int icon,
			PendingIntent content_intent, PendingIntent delete_intent, boolean auto_cancel) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		// The title is a string resource. The text serves as both content and ticker, and the time
		// shown is the moment of posting.
		builder.setSmallIcon(icon)
			.setContentTitle(context.getString(title))
			.setContentText(text)
			.setTicker(text)
			.setWhen(System.currentTimeMillis())
			.setDefaults(defaults)
			.setContentIntent(content_intent)
			.setDeleteIntent(delete_intent)
			.setAutoCancel(auto_cancel);
		// Posting again with the same id replaces the earlier notification instead of adding
		// another.
		manager.notify(id, builder.build());
	}
}
