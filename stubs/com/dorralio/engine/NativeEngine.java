/*
 * Stand-in for the game's native engine (libnba2k15m with FMOD), which is not rebuilt here.
 * Under Robolectric it shadows the native methods of CDAndroidNativeCalls: it keeps every call it
 * receives, in order, and answers the natives that return a value with the type's plain default
 * (returnGooglePlayPublicKey gives no key).
 */
package com.dorralio.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorralio.nba2k15m.CDAndroidNativeCalls;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CDAndroidNativeCalls.class)
public class NativeEngine {
	/** A call that reached the engine: the native method's name and its arguments. */
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			return name + Arrays.deepToString(args);
		}
	}

	/** Every call received, in order. */
	public static final List<Call> calls = new CopyOnWriteArrayList<Call>();

	private static void record(String name, Object... args) {
		calls.add(new Call(name, args));
	}

	@Implementation
	protected static String returnGooglePlayPublicKey() {
		record("returnGooglePlayPublicKey");
		return null;
	}

	@Implementation
	protected static void setHTTPProcessInstance(long inUserData, Object inInput) {
		record("setHTTPProcessInstance", inUserData, inInput);
	}

	@Implementation
	protected static void deliverObject(int inIdentifier, Object inValue) {
		record("deliverObject", inIdentifier, inValue);
	}

	@Implementation
	protected static void deliverHTTPResults(long inRequestID, byte[] inData, int inResult, String inMIME,
			String inURL, String inError) {
		record("deliverHTTPResults", inRequestID, inData, inResult, inMIME, inURL, inError);
	}

	@Implementation
	protected static void deliverDouble(int inIdentifier, double inDouble) {
		record("deliverDouble", inIdentifier, inDouble);
	}

	@Implementation
	protected static void deliverString(int inIdentifier, String inString) {
		record("deliverString", inIdentifier, inString);
	}

	@Implementation
	protected static void deliverBoolean(int inIdentifier, boolean inBool) {
		record("deliverBoolean", inIdentifier, inBool);
	}

	@Implementation
	protected static void deliverLong(int inIdentifier, long inLong) {
		record("deliverLong", inIdentifier, inLong);
	}

	@Implementation
	protected static void deliverBundle(int inIdentifier, Bundle inBundle) {
		record("deliverBundle", inIdentifier, inBundle);
	}

	@Implementation
	protected static void deliverPurchaseItemDescription(String inSKU, String inTitle, String inDescription,
			String inPrice, String inCurrency, String inJSON) {
		record("deliverPurchaseItemDescription", inSKU, inTitle, inDescription, inPrice, inCurrency, inJSON);
	}

	@Implementation
	protected static void deliverPurchaseResponse(int inIdentifier, String inSKU, String inRequestID,
			String inPurchaseData) {
		record("deliverPurchaseResponse", inIdentifier, inSKU, inRequestID, inPurchaseData);
	}

	@Implementation
	protected static void deliverConsumptionResponse(int inIdentifier, String inSKU, String inRequestID,
			Object inItem, boolean inRes, int inResponse) {
		record("deliverConsumptionResponse", inIdentifier, inSKU, inRequestID, inItem, inRes, inResponse);
	}

	@Implementation
	protected static void lifeCycleEvent(int act, Object savedInstanceState, Object passedIntent, int input,
			int xVal, int yVal, int scaleVal) {
		record("lifeCycleEvent", act, savedInstanceState, passedIntent, input, xVal, yVal, scaleVal);
	}

	@Implementation
	protected static void onResume() {
		record("onResume");
	}

	@Implementation
	protected static void onPause() {
		record("onPause");
	}

	@Implementation
	protected static void onDestroy() {
		record("onDestroy");
	}

	@Implementation
	protected static void onSaveInstanceState(Bundle outState) {
		record("onSaveInstanceState", outState);
	}

	@Implementation
	protected static void onActivityResult(Activity inActivity, int requestCode, int resultCode, Intent data) {
		record("onActivityResult", inActivity, requestCode, resultCode, data);
	}

	@Implementation
	protected static void onCreate(Activity inActivity, Bundle savedInstanceState) {
		record("onCreate", inActivity, savedInstanceState);
	}

	@Implementation
	protected static void onStart(Activity inActivity) {
		record("onStart", inActivity);
	}

	@Implementation
	protected static void onStop() {
		record("onStop");
	}

	@Implementation
	protected static boolean onTouchEvent(int inAction, int inDeviceId, int inPointerId, int inSize, int inFlags,
			float inPressure, float inSmallSize, long inEventTime, boolean inPrimary, int inButtonState,
			int inFirstTime) {
		record("onTouchEvent", inAction, inDeviceId, inPointerId, inSize, inFlags, inPressure, inSmallSize,
				inEventTime, inPrimary, inButtonState, inFirstTime);
		return false;
	}

	@Implementation
	protected static boolean onKeyEvent(int inID, int inAction, int inKeyCode, int inRepeatCount, int inMetaState,
			int inDeviceId, int inScannedCode, int inFlags, String inCharacters, long inEventTime) {
		record("onKeyEvent", inID, inAction, inKeyCode, inRepeatCount, inMetaState, inDeviceId, inScannedCode,
				inFlags, inCharacters, inEventTime);
		return false;
	}

	@Implementation
	protected static void onSensorChanged(int inSensorType, long inTimestamp, float inX, float inY, float inZ) {
		record("onSensorChanged", inSensorType, inTimestamp, inX, inY, inZ);
	}

	@Implementation
	protected static void initalizeEGLSuccessful(int width, int height, int eglRedSize, int eglGreenSize,
			int eglBlueSize, int eglDepthSize) {
		record("initalizeEGLSuccessful", width, height, eglRedSize, eglGreenSize, eglBlueSize, eglDepthSize);
	}
}
