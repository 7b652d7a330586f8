/*
 * Stand-in for the AdX install-tracking SDK (com.AdX.tag.AdXConnect), an ad service. It "sends" the
 * install and the events it is given to its log (tag "AdX"), and makes the device id from the
 * device's Android id.
 */
package com.AdX.tag;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class AdXConnect {
	private static final String TAG = "AdX";

	public static void getAdXConnectInstance(Context context, boolean update, int logLevel) {
		Log.i(TAG, "install " + context.getPackageName() + " device=" + getAdXDeviceID(context) + " update=" + update);
	}

	public static void getAdXConnectEventInstance(Context context, String eventName, String amount, String currency) {
		getAdXConnectEventInstance(context, eventName, amount, currency, "");
	}

	public static void getAdXConnectEventInstance(Context context, String eventName, String amount, String currency,
			String extraData) {
		Log.i(TAG, "event " + eventName + " " + amount + " " + currency + " " + extraData);
	}

	public static String getAdXDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
