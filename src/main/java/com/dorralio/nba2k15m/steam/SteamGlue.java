/*
 * Connects the host activity to a Steam OpenID sign-in. signin launches SteamWebViewActivity for a
 * result under REQUEST_CODE, and onActivityResult hands the returned bundle to
 * CDAndroidNativeCalls.deliverBundle. onCreate must run before signin, because signin uses the
 * activity stored there; the other life-cycle hooks do nothing.
 */
package com.dorralio.nba2k15m.steam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorralio.nba2k15m.CDAndroidNativeCalls;

public class SteamGlue {
	private final static String TAG = SteamGlue.class.getSimpleName();
	private static final boolean DEBUG = false;
	public static final String ACTION_SIGN_IN = "com.dorralio.nba2k15m.steam.SIGN_IN";
	public final static int REQUEST_CODE = 0x2200200;
	public static final int ACTION_ON_AUTHENTICATION_COMPLETE = 1;

	private Activity mActivity;

	public SteamGlue() {}
	
	//
	// Start processing Life Cycle CallBacks
	//
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		mActivity = activity;
	}
	
	public void onStart()
	{
	}
	
	public void onStop()
	{
	}
	
	public void onDestroy()
	{
	}
	
	/**
	 * Only results tagged with REQUEST_CODE are forwarded. A null intent, as Android gives when
	 * the user backs out, still forwards a null bundle, and so does an intent without a
	 * 'steamBundle' extra.
	 */
	public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent) {
		switch(requestCode) {
		case REQUEST_CODE:
			Bundle b = null;
			if (intent != null)
				b = intent.getBundleExtra("steamBundle");
			CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_STEAM,  b);
			break;
		}
    }
	
	public void signin(boolean silent)
	{
		Intent i = new Intent(mActivity, SteamWebViewActivity.class);
		i.setAction(ACTION_SIGN_IN);
		// SteamWebViewActivity.onStart reads this flag to choose the immediate or the interactive
		// OpenID mode.
		i.putExtra("silent",  silent);

		mActivity.startActivityForResult(i, REQUEST_CODE);
	}
}
