/*
 * Declares the bridge from the Java side to the native game code. The integer identifiers name
 * each kind of value, and the static native deliver methods pass a value to native code tagged
 * with one of them, as CDFacebookGlue does when it reports a token or an error. The remaining
 * native methods forward activity lifecycle, input, sensor and rendering-setup events. Every
 * method here is implemented in native code, so the library that provides them has to be loaded
 * before any of them is called, or the call fails with UnsatisfiedLinkError.
 */
package com.dorralio.nba2k15m;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/*
 * Class used to house calls that deliver data to native code
 */
public class CDAndroidNativeCalls {
	/**
	 * These identifiers tag Facebook results. Native code sees only the number, so changing or
	 * reusing an existing value makes it misread whatever is delivered under that value.
	 */
	public static final int ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN = 1;
	public static final int ANDROID_DELIVER_FACEBOOK_EXPIRES = 2;
	public static final int ANDROID_DELIVER_FACEBOOK_SUCCESS = 3;
	public static final int ANDROID_DELIVER_FACEBOOK_CANCELED = 4;
	public static final int ANDROID_DELIVER_FACEBOOK_DIALOG_ERROR_MSG = 5;
	public static final int ANDROID_DELIVER_FACEBOOK_ERROR_MSG = 6;
	public static final int ANDROID_DELIVER_FACEBOOK_JOIN_SUCCESS = 7;
	public static final int ANDROID_DELIVER_FACEBOOK_JOIN_CANCELED = 8;

	public static final int ANDROID_DELIVER_PURCHASE_ITEM_LIST_RESPONSE = 9;
	public static final int ANDROID_DELIVER_PURCHASE_ITEM_LIST_DELIVERED = 10;
	public static final int ANDROID_DELIVER_PURCHASE_SDK_AVAILABLE = 11;
	public static final int ANDROID_DELIVER_PURCHASE_CLEAR_ENTITLEMENTS = 12;
	public static final int ANDROID_DELIVER_PURCHASE_ENTITLED_SKU = 13;
	public static final int ANDROID_DELIVER_PURCHASE_END_ENTITLEMENTS = 14;

	public static final int ANDROID_DELIVER_GAMECIRCLE_READY = 15;

	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_DESCRIPTION = 16;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_TITLE = 17;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_POINTS = 18;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_PROGRESS = 19;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_HIDDEN = 20;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_UNLOCKED = 21;
	public static final int ANDROID_DELIVER_GAMECIRCLE_FETCH_DONE = 22;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ERROR = 23;
	public static final int ANDROID_DELIVER_GAMECIRCLE_PLAYER_ALIAS = 24;
	public static final int ANDROID_DELIVER_GAMECIRCLE_UPDATE_DONE = 25;

	public static final int ANDROID_DELIVER_EXIT_GAME = 26;

	public static final int ANDROID_DELIVER_PLAYHAVEN_STRING = 27;

	public static final int ANDROID_DELIVER_FACEBOOK_PERMISSION_RESULT = 28;

	public static final int ANDROID_DELIVER_FACEBOOK_PICK_FRIENDS_RESULT = 29;
	public static final int ANDROID_DELIVER_FACEBOOK_PICKED_FRIEND = 30;

	public static final int ANDROID_DELIVER_SOFT_KEYBOARD_RESULT = 31;

	public static final int ANDROID_DELIVER_MY2K_SSO_RESULT = 32;

	/**
	 * No constant uses 33; the numbering jumps from 32 to 34. A new identifier can take 33 or go
	 * after 54 without clashing.
	 */
	public static final int ANDROID_DELIVER_PURCHASE_OBJECT = 34;

	public static final int ANDROID_DELIVER_DEEP_LINK = 35;

	public static final int ANDROID_DELIVER_AMAZON_MESSAGING_DEVICE_ID = 36;

	public static final int ANDROID_DELIVER_GOOGLE_GAME_CONNECTED = 37;
	public static final int ANDROID_DELIVER_GOOGLE_GAME_DISCONNECTED = 38;
	public static final int ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED = 39;
	public static final int ANDROID_DELIVER_GOOGLE_ACHIEVEMENT = 40;
	public static final int ANDROID_DELIVER_GOOGLE_LOADED_ACHIEVEMENTS = 41;
	public static final int ANDROID_DELIVER_GOOGLE_ACHIEVEMENT_UPDATED = 42;
	public static final int ANDROID_DELIVER_GOOGLE_GAME_FRIEND = 43;
	public static final int ANDROID_DELIVER_GOOGLE_GAME_FRIENDS_DONE = 44;

	public static final int ANDROID_DELIVER_GCM_REGISTERED = 45;
	public static final int ANDROID_DELIVER_GCM_UNREGISTERED = 46;
	public static final int ANDROID_DELIVER_GCM_ERROR = 47;
	public static final int ANDROID_DELIVER_GCM_RECOVERABLE_ERROR = 48;
	public static final int ANDROID_DELIVER_GCM_DELETED = 49;
	public static final int ANDROID_DELIVER_GOOGLE_SIGNED_OUT = 50;
	public static final int ANDROID_DELIVER_GOOGLE_LOGIN_CANCELED = 51;

	public static final int ANDROID_DELIVER_SONY_PSN = 52;
	public static final int ANDROID_DELIVER_XBOX_LIVE = 53;
	public static final int ANDROID_DELIVER_STEAM = 54;

	/**
	 * Billing result codes are a separate number space from the deliver identifiers, so the
	 * billing value 1 does not clash with FACEBOOK_ACCESS_TOKEN's 1. No constant uses 2.
	 */
	public static final int ANDROID_BILLING_RESPONSE_RESULT_OK = 0;
	public static final int ANDROID_BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int ANDROID_BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int ANDROID_BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int ANDROID_BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int ANDROID_BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int ANDROID_BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int ANDROID_BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// Returns the Google Play public key
	public static native String returnGooglePlayPublicKey();

	public static native void setHTTPProcessInstance(long inUserData, Object inInput);

	public static native void deliverObject(int inIdentifier, Object inValue);

	/**
	 * Passes the raw response bytes with the numeric result, MIME type, URL and error text, all
	 * under the request ID the caller supplies.
	 */
	public static native void deliverHTTPResults(long inRequestID, byte[] inData, int inResult, String inMIME,
			String inURL, String inError);

	public static native void deliverDouble(int inIdentifier, double inDouble);

	public static native void deliverString(int inIdentifier, String inString);

	public static native void deliverBoolean(int inIdentifier, boolean inBool);

	public static native void deliverLong(int inIdentifier, long inLong);

	/**
	 * Sends a whole Bundle under one identifier, instead of one deliver call per value.
	 */
	public static native void deliverBundle(int inIdentifier, Bundle inBundle);

	public static native void deliverPurchaseItemDescription(String inSKU, String inTitle, String inDescription,
			String inPrice, String inCurrency, String inJSON);

	/**
	 * Both purchase and consumption responses carry the SKU and the request ID alongside the
	 * result identifier.
	 */
	public static native void deliverPurchaseResponse(int inIdentifier, String inSKU, String inRequestID,
			String inPurchaseData);

	public static native void deliverConsumptionResponse(int inIdentifier, String inSKU, String inRequestID,
			Object inItem, boolean inRes, int inResponse);

	/**
	 * Unlike the named lifecycle methods below, this one carries an event code plus a saved state,
	 * an intent, an int input and x, y and scale values in a single call.
	 */
	public static native void lifeCycleEvent(int act, Object savedInstanceState, Object passedIntent, int input,
			int xVal, int yVal, int scaleVal);

	public static native void onResume();

	public static native void onPause();

	public static native void onDestroy();

	public static native void onSaveInstanceState(Bundle outState);

	public static native void onActivityResult(Activity inActivity, int requestCode, int resultCode, Intent data);

	/**
	 * onCreate and onStart receive the Activity, and onActivityResult receives one as well.
	 * onResume, onPause, onStop and onDestroy pass none, so any Activity reference native code
	 * needs later has to come from those calls.
	 */
	public static native void onCreate(Activity inActivity, Bundle savedInstanceState);

	public static native void onStart(Activity inActivity);

	public static native void onStop();

	/**
	 * A touch pointer is sent as separate primitive fields rather than as a MotionEvent object.
	 * onKeyEvent does the same for keys and also passes the typed characters as a String.
	 */
	public static native boolean onTouchEvent(int inAction, int inDeviceId, int inPointerId, int inSize, int inFlags,
			float inPressure, float inSmallSize, long inEventTime, boolean inPrimary, int inButtonState, int inFirstTime);

	public static native boolean onKeyEvent(int inID, int inAction, int inKeyCode, int inRepeatCount, int inMetaState,
			int inDeviceId, int inScannedCode, int inFlags, String inCharacters, long inEventTime);

	/**
	 * A sensor reading arrives as its type, its timestamp and three float axis values.
	 */
	public static native void onSensorChanged(int inSensorType, long inTimestamp, float inX, float inY, float inZ);

	/**
	 * Reports the surface width and height, the red, green and blue channel sizes and the depth
	 * size.
	 */
	public static native void initalizeEGLSuccessful(int width, int height, int eglRedSize, int eglGreenSize,
			int eglBlueSize, int eglDepthSize);

}
