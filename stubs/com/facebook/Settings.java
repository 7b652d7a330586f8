/* Stand-in for the Facebook SDK 3 settings (com.facebook.Settings): the stand-in logs nothing to clear. */
package com.facebook;

public final class Settings {
	public static void clearLoggingBehaviors() {
	}
}
