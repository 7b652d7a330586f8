/*
 * Stand-in for the Localytics analytics SDK session (com.localytics.android.LocalyticsSession), an
 * analytics service. It keeps what it is given (session opens and closes with their custom
 * dimensions, events, screens, customer id) and "uploads" it to its log (tag "Localytics").
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {
	private static final String TAG = "Localytics";
	private final String mAppKey;
	private final List<String> mPending = new ArrayList<String>();

	public LocalyticsSession(Context context, String appKey) {
		mAppKey = appKey;
	}

	public void open() {
		mPending.add("open");
	}

	public void open(List<String> customDimensions) {
		mPending.add("open " + customDimensions);
	}

	public void close() {
		mPending.add("close");
	}

	public void close(List<String> customDimensions) {
		mPending.add("close " + customDimensions);
	}

	public void tagEvent(String event, Map<String, String> attributes, List<String> customDimensions,
			long customerValueIncrease) {
		mPending.add("event " + event + " " + attributes + " " + customDimensions + " " + customerValueIncrease);
	}

	public void tagScreen(String screen) {
		mPending.add("screen " + screen);
	}

	public void setCustomerId(String customerId) {
		mPending.add("customer " + customerId);
	}

	public void upload() {
		for (String entry : mPending) {
			Log.i(TAG, mAppKey + " " + entry);
		}
		mPending.clear();
	}
}
