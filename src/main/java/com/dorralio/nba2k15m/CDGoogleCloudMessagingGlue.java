/*
 * Sets up GCM when its owning activity is created. It checks device and manifest support, then
 * either starts registration with the sender ID read from manifest meta-data or passes an already
 * stored registration ID straight to native code. onCreate must run first: it sets mActivity,
 * which getMetaString and onDestroy use, and it fills the values that supportsGCM and
 * getGCMRegistrationID return.
 */
package com.dorralio.nba2k15m;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class CDGoogleCloudMessagingGlue {
	private final String TAG = "DorraLio";
	
	private Activity mActivity;
	private boolean mSupportsGCM;
	private String mGCMRegID;

	public CDGoogleCloudMessagingGlue() {
		mActivity = null;
		mSupportsGCM = false;
		mGCMRegID = null;
	}
	
	/**
	 * Returns the manifest meta-data string for name, or null when the meta-data, the key or the
	 * package lookup is missing.
	 */
	private String getMetaString(String name) {
		PackageManager pm;
		String ret = null;

		try {
			pm = mActivity.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);

			if (ai.metaData == null) {
				Log.e(TAG, "getMetaString() Unable to get meta data for \"" + name + "\"");
			} else if (ai.metaData.containsKey(name)) {
				ret = ai.metaData.getString(name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getMetaString() Error: " + e.toString());
			e.printStackTrace();
		}

		return ret;
	}

	
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		Log.d(TAG, "CDGoogleCloudMessagingGlue.onCreate()");
		mActivity = activity;
		
		//  Check if we support Google Cloud Messaging...
		
		try {
			// checkDevice throws UnsupportedOperationException where GCM is unavailable. Only the
			// flag records that; the steps below run either way.
			GCMRegistrar.checkDevice(mActivity);
			mSupportsGCM = true;  //  Yes, this is supported
		} catch (UnsupportedOperationException e) {
			mSupportsGCM = false;
		}
		
		// A manifest problem is only logged, so the registration step still runs afterwards.
		try {
			GCMRegistrar.checkManifest(mActivity);
		} catch (IllegalStateException e)  {
			Log.e(TAG, "GCM: checkManifest() Error: " + e.toString());
			e.printStackTrace();			
		}
		
		mGCMRegID = GCMRegistrar.getRegistrationId(mActivity);
		
		// An empty ID means none is stored yet, so registration starts. A stored ID is delivered
		// to native code here, because no registration request is made in that branch.
		if (mGCMRegID.equals("")) {
			Log.d(TAG, "GCM: initGlue() Registering for GCM");
			// Registration is not present, register now with GCM			
			GCMRegistrar.register(mActivity,getMetaString("com.google.android.gms.games.APP_ID"));
		} else {
			Log.d(TAG, "GCM: initGlue() regId = " + mGCMRegID);
			CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GCM_REGISTERED, mGCMRegID);
		}		
	}
	
	protected void onDestroy() {
		GCMRegistrar.onDestroy(mActivity);
	}
	
	public boolean supportsGCM() {
		return mSupportsGCM;
	}
	
	public String getGCMRegistrationID() {
		return mGCMRegID;
	}
}
