/*
 * Stand-in for the PlayHaven SDK's session timer (com.playhaven.src.common.PHSession), an ad
 * service. It logs (tag "PlayHaven") when the game's activity comes and goes.
 */
package com.playhaven.src.common;

import android.app.Activity;
import android.util.Log;

public class PHSession {
	public static void register(Activity activity) {
		Log.i("PlayHaven", "session register " + activity.getLocalClassName());
	}

	public static void unregister(Activity activity) {
		Log.i("PlayHaven", "session unregister " + activity.getLocalClassName());
	}
}
