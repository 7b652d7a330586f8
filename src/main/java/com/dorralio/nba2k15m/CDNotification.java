/*
 * Turns an incoming intent into a status-bar notification that opens CDAndroidBoot. The text comes
 * from the "message" extra. Alternatively, when a "key" extra names a string resource, it comes
 * from that resource, with each "%@" filled from arg0, arg1 and so on in order. When neither
 * yields text, it falls back to "No message!".
 */
package com.dorralio.nba2k15m;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Set;

public class CDNotification
{
	private static final String TAG = "DorraLio";
	/**
	 * context must be non-null; intent may be null, which produces the fallback message.
	 */
	public void fromIntent(Context context, Intent intent)
	{
		if(intent != null)
		{
			Log.i(TAG, "CDNotification.fromIntent(" + intent.toString() + ")");
		}
		else
		{
			Log.i(TAG, "CDNotification.fromIntent(null)");
		}
		String message = null;
		String base64TimeStamp = null;
		Bundle extras = (intent != null) ? intent.getExtras() : null;
		if (extras != null)
		{
			Log.i(TAG, "CDNotification.fromIntent() extras = " + extras.toString());

			Set<String> keys = extras.keySet();
			if(keys.contains("message"))
			{
				message = extras.getString("message");
				Log.i(TAG, "CDNotification: message = " + message);
			}
			// The timestamp is only logged and plays no part in the notification.
			if(keys.contains("timestamp"))
			{
				base64TimeStamp = extras.getString("timestamp");
			}
			if(keys.contains("key"))
			{
				String keyName = extras.getString("key");
				String keyValue = null;
				try
				{
					// getIdentifier returns 0 for an unknown name, and getString(0) then throws
					// NotFoundException; after the catch, keyValue stays null and any "message"
					// extra is kept.
					int id = context.getResources().getIdentifier(keyName, "string", context.getPackageName());
					keyValue = context.getString(id);
				}
				catch(Resources.NotFoundException e)
				{
					Log.i(TAG, "CDNotification: Unable to find = " + keyName + " package = " + context.getPackageName());
					e.printStackTrace();
				}
				
				if(keyValue != null)
				{
					// Fill each "%@" placeholder with the matching argN extra.
					String [] keySplits = keyValue.split("%@", -1);
					// The -1 limit keeps trailing empty parts, so a trailing placeholder still
					// takes its argument. For example, "Hi %@, you have %@ pts" splits into three
					// parts; with arg0 "A" and arg1 "5" it gives "Hi A, you have 5 pts", and a
					// missing argN is simply left out.
					if(keySplits.length > 0)
					{
						// Once a resource is found, its text replaces any "message" extra.
						message = keySplits[0];
					}
					for(int si = 1; si < keySplits.length; ++si)
					{
						String argKey = "arg" + (si - 1);
						if(keys.contains(argKey))
						{
							message = message + extras.getString(argKey);
						}
						message = message + keySplits[si];
					}
				}
			}
		}
		
		if (message == null)
		{
			message = "No message!";
		}
		
		Log.i(TAG, "CDNotification: message = " + message);
		
		if(base64TimeStamp != null)
		{
			Log.i(TAG, "CDNotification: base64TimeStamp = " + base64TimeStamp);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(message);
		
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setLights(0xFF0000, 300, 2000);
		
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(context, CDAndroidBoot.class);
		
        // CLEAR_TOP together with SINGLE_TOP brings an existing CDAndroidBoot instance forward
        // instead of stacking a new one.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
		// for every notification.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		/**
		 * Fixed notification ID; a new notification replaces the previous one.
		 */
	    int notificationId = 10001;
		NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.notify(notificationId, builder.build());
	}
}
