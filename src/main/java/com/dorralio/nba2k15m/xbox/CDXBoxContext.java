package com.dorralio.nba2k15m.xbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Holds what the Xbox companion glue and its sign-in screen share: the game's title and sandbox,
 * whether the user is signed in, and the intents that open the sign-in screen.
 */
public class CDXBoxContext {
	public static final String ACTION_SIGN_IN = "com.dorralio.nba2k15m.xbox.SIGN_IN";
	public static final String ACTION_SIGN_OUT = "com.dorralio.nba2k15m.xbox.SIGN_OUT";

	public static int mTitleID;
	public static String mSandboxId;
	public static boolean mIsAuthenticated = false;
	private static Context mContext;

	public static void initialize(Activity activity, int titleID, String clientID, String clientSecret, String sandboxID) {
		mContext = activity;
		mTitleID = titleID;
		mSandboxId = sandboxID;
	}

	public static void uninitialize() {
		mContext = null;
	}

	public static Intent getSignInIntent() {
		return new Intent(ACTION_SIGN_IN, null, mContext, CDXBoxAuthActivity.class);
	}

	public static Intent getSignOutIntent() {
		return new Intent(ACTION_SIGN_OUT, null, mContext, CDXBoxAuthActivity.class);
	}
}
