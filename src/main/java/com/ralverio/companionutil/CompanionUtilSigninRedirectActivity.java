/*
 * Receives the VIEW intent whose URI carries an authCode query parameter. It forwards the code to
 * the existing sign-in activity, then closes itself at once.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

public class CompanionUtilSigninRedirectActivity extends Activity {

	private static final String TAG = "CompanionUtilSigninRedirectActivity";

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// getCode
		String code = getCodeFromIntent(getIntent());

		if (code != null) {
			Intent i = new Intent(this, CompanionUtilSigninActivity.class);
			// The sign-in activity's onNewIntent reads only authCode, so this extra does not
			// change its flow there.
			i.putExtra("request_code", 261);
			// Brings the existing sign-in activity forward so the code reaches it through
			// onNewIntent rather than a new onCreate.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("authCode", code);
			startActivity(i);
		}

		// Finishes even when no code was found, so a bad redirect just closes silently.
		finish();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		CompanionUtilLogUtil.v(TAG, "onNewIntent called: " + intent);
	}

	/**
	 * Returns null unless the action is VIEW and the data URI has an authCode parameter.
	 */
	private String getCodeFromIntent(Intent intent) {
		String code = null;
		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			Uri uri = intent.getData();
			if (uri != null) {
				code = uri.getQueryParameter("authCode");
			}
		}

		return code;
	}

}
