/*
 * Stand-in for SmartGlass's console discovery (com.microsoft.xbox.smartglass.DiscoveryManager).
 * The consoles on this machine are the ones the setting "smartglass.consoles" (a system property)
 * names, as "name@host" separated by commas; each is reported available.
 */
package com.microsoft.xbox.smartglass;

import java.util.ArrayList;
import java.util.List;

public final class DiscoveryManager {
	private final List<DiscoveryManagerListener> mListeners = new ArrayList<DiscoveryManagerListener>();

	DiscoveryManager() {
	}

	public void addListener(DiscoveryManagerListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(DiscoveryManagerListener listener) {
		mListeners.remove(listener);
	}

	public void discover() {
		SGPlatform.post(new Runnable() {
			public void run() {
				for (String console : System.getProperty("smartglass.consoles", "").split(",")) {
					int at = console.lastIndexOf('@');
					if (at > 0) {
						PrimaryDevice device = new PrimaryDevice("FD00" + Integer.toHexString(console.hashCode()),
								console.substring(0, at), console.substring(at + 1), "xbox", DeviceStatus.Available);
						for (DiscoveryManagerListener listener : new ArrayList<DiscoveryManagerListener>(mListeners)) {
							listener.onPresenceUpdated(device);
						}
					}
				}
				for (DiscoveryManagerListener listener : new ArrayList<DiscoveryManagerListener>(mListeners)) {
					listener.onDiscoverCompleted();
				}
			}
		});
	}
}
