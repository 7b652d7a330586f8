/*
 * Stand-in for the Facebook SDK 3 login screen (com.facebook.LoginActivity), a sign-in service. It
 * signs in the account the stand-in Graph holds (see Request) and grants the permissions asked
 * for, answering with a token it makes for the app id in the manifest's meta-data.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

public class LoginActivity extends Activity {
	static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
	static final String EXTRA_TOKEN = "com.facebook.token";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String appId = "";
		try {
			appId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString("com.facebook.sdk.ApplicationId");
		} catch (PackageManager.NameNotFoundException e) {
			// This package is always installed.
		}
		Intent answer = new Intent();
		answer.putExtra(EXTRA_TOKEN, appId + "|" + Request.USER_ID + "|" + UUID.randomUUID());
		answer.putStringArrayListExtra(EXTRA_PERMISSIONS, getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS));
		setResult(RESULT_OK, answer);
		finish();
	}
}
