/*
 * Turns a received broadcast that carries a message and an id into a status-bar notification;
 * tapping the notification reopens CDAndroidBoot. A partial wake lock is held from the start of
 * onReceive until the notification is posted or skipped, so the CPU stays awake while the work
 * runs.
 */
package com.dorralio.nba2k15m;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class CDAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();

		Bundle extras = intent.getExtras();
		String message = extras.getString("message");
		// A missing id reads as 0. A broadcast that reuses an id replaces the earlier notification
		// with that id instead of adding a second one.
		int notificationId = extras.getInt("id");

		if (message != null) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
			mBuilder.setContentTitle(context.getString(R.string.app_name));
			mBuilder.setContentText(message);

			mBuilder.setDefaults(Notification.DEFAULT_ALL);

			// The light blinks 300 ms on and 2000 ms off.
			mBuilder.setLights(0xFF0000, 300, 2000);

			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(context, CDAndroidBoot.class);

			// CLEAR_TOP together with SINGLE_TOP hands the intent to a CDAndroidBoot that is
			// already running, instead of stacking a new instance on top of it.
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// notificationId allows you to update the notification later on.
			mNotificationManager.notify(notificationId, mBuilder.build());

			Log.i("DorraLio", "CDAlarmReceiver.onReceive() added notification \"" + message + "\" notificationId = "
					+ notificationId);
		} else {
			Log.i("DorraLio", "CDAlarmReceiver.onReceive() message is null!");

		}

		wl.release();
	}
}
