package com.ralverio.companionutil;

import android.util.Log;

/**
 * Logging of the library's screens and service, with the caller's tag.
 */
public final class CompanionUtilLogUtil {
	private CompanionUtilLogUtil() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
