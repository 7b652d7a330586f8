/*
 * Wraps the AdX tracking library around one Activity. onCreate must run first, because it stores
 * the Activity that the event and device-ID calls pass to AdXConnect. It also sets the stored
 * first-run flag to false when that flag is already present, then starts the AdX connection.
 */
package com.dorralio.nba2k15m;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.AdX.tag.AdXConnect;

public class CDAdXGlue {

	private static final String TAG = "CDAdXGlue";
	private static final String FIRST_RUN_COOKIE = "CDAdXGlue_First_Run";

	private static final boolean DEBUG = BuildConfig.DEBUG;

	private Activity mActivity;

	public void onCreate(Activity activity, Bundle savedInstanceState) {
		mActivity = activity;

		// Mode 0 opens the preferences file named by TAG as private to this app.
		SharedPreferences ADXsettings = mActivity.getSharedPreferences(TAG, 0);
		if (ADXsettings.contains(FIRST_RUN_COOKIE)) {
			// If the Cookie is present, the app isn't running for the first
			// time.
			// Flip the Cookie to test for first run next time.
			SharedPreferences.Editor e = ADXsettings.edit();
			e.putBoolean(FIRST_RUN_COOKIE, false);
			e.commit();
		}

		AdXConnect.getAdXConnectInstance(mActivity, false, 0);
	}

	public void connectEventInstance(String eventName, String amount, String currency) {
		AdXConnect.getAdXConnectEventInstance(mActivity, eventName, amount, currency);
	}

	public void connectEventInstanceExtra(String eventName, String amount, String currency, String extraData) {
		AdXConnect.getAdXConnectEventInstance(mActivity, eventName, amount, currency, extraData);
	}

	public String getDeviceID() {
		return AdXConnect.getAdXDeviceID(mActivity);
	}

}
