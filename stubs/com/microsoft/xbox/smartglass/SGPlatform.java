/*
 * Stand-in for the SmartGlass SDK platform (com.microsoft.xbox.smartglass.SGPlatform), which joins
 * an Xbox console (a device) and its account service (sign-in): its managers, one of each.
 * Listeners hear back on the main thread.
 */
package com.microsoft.xbox.smartglass;

import android.os.Handler;
import android.os.Looper;

public final class SGPlatform {
	private static final SessionManager SESSION_MANAGER = new SessionManager();
	private static final DiscoveryManager DISCOVERY_MANAGER = new DiscoveryManager();
	private static final TokenManager TOKEN_MANAGER = new TokenManager();
	private static final EnvironmentManager ENVIRONMENT_MANAGER = new EnvironmentManager();

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static SessionManager getSessionManager() {
		return SESSION_MANAGER;
	}

	public static DiscoveryManager getDiscoveryManager() {
		return DISCOVERY_MANAGER;
	}

	public static TokenManager getTokenManager() {
		return TOKEN_MANAGER;
	}

	public static EnvironmentManager getEnvironmentManager() {
		return ENVIRONMENT_MANAGER;
	}
}
