/*
 * Sends GCM broadcasts to CDGCMIntentService by overriding the service class name that
 * GCMBroadcastReceiver looks up, and logs both its own creation and the name it returns.
 */
package com.dorralio.nba2k15m;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class CDGCMBroadcastReceiver extends GCMBroadcastReceiver {
	private final String TAG = "DorraLio";

	public CDGCMBroadcastReceiver() {
		Log.i(TAG, "GCM: Creating CDGCMBroadcastReceiver");
	}

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		String service = CDGCMIntentService.class.getName();

		Log.i(TAG, "GCM: getGCMIntentServiceClassName = \"" + service + "\"");

		return service;
	}
}
