/*
 * Handles GCM callbacks in the background service that CDGCMBroadcastReceiver names, and passes
 * registration IDs, error IDs and deleted-message counts to CDAndroidNativeCalls, each under its
 * own delivery code. Each pass is wrapped so that an UnsatisfiedLinkError, thrown when the native
 * method isn't linked, is swallowed and the callback still completes. Incoming messages are handed
 * to a new CDNotification. The sender ID comes from the app manifest's meta-data.
 */
package com.dorralio.nba2k15m;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class CDGCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "DorraLio";
	
	public CDGCMIntentService() {
	}

	/**
	 * Returns a one-element array whose only entry is the manifest meta-data value under the games
	 * APP_ID key. The entry stays null when the meta-data is absent, the key is missing or the
	 * package lookup fails.
	 */
	@Override
	protected String[] getSenderIds(Context context) {
		String name = "com.google.android.gms.games.APP_ID";
		String[] ret = new String[1];

		PackageManager pm;
		try {
			pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if (ai.metaData == null) {
				Log.e(TAG, "getSenderIds() Unable to get meta data for \"" + name + "\"");
			} else if (ai.metaData.containsKey(name)) {
				ret[0] = ai.metaData.getString(name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getSenderIds() Error: " + e.toString());
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "GCM: Device registered: regId = " + registrationId);
		try {
			CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GCM_REGISTERED, registrationId);
		} catch (UnsatisfiedLinkError e) {
			//  Ignored when the native side is unavailable.
		}
		// Runs after the native delivery, even when that delivery threw, so the registration is
		// always marked as known to the server.
		GCMRegistrar.setRegisteredOnServer(context, true);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "GCM: Device unregistered: " + registrationId);
		try {
			CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GCM_UNREGISTERED, registrationId);
		} catch (UnsatisfiedLinkError e) {
			//  Ignored when the native side is unavailable.
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if ( intent != null) {
			Log.i(TAG, "GCM: onMessage(" + intent.toString() + ")");
		} else {
			Log.i(TAG, "GCM: onMessage(null)");
		}

		// A fresh CDNotification is built for every message; nothing is kept between messages.
		CDNotification notification = new CDNotification();

		notification.fromIntent(context, intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "GCM: Received deleted messages notification total = " + total);
		try {
			CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_GCM_DELETED, total);
		} catch (UnsatisfiedLinkError e) {
			//  Ignored when the native side is unavailable.
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "GCM: Received error: " + errorId);
		try {
			CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GCM_ERROR, errorId);
		} catch (UnsatisfiedLinkError e) {
			//  Ignored when the native side is unavailable.
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "GCM: Received recoverable error: " + errorId);
		try {
			CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GCM_RECOVERABLE_ERROR, errorId);
		} catch (UnsatisfiedLinkError e) {
			//  Ignored when the native side is unavailable.
		}
		// The error is reported to native code first, then the base class's return value decides
		// the result.
		return super.onRecoverableError(context, errorId);
	}	
}
