package com.ralverio.companionutil;

import android.util.Log;

/**
 * Logging of the library's console session, under one tag.
 */
public final class CompanionUtilLogWriter {
	private static final String TAG = "CompanionUtil";

	private CompanionUtilLogWriter() {
	}

	public static void verbose(String msg) {
		Log.v(TAG, msg);
	}

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
