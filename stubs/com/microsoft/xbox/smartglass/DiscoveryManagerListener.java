/* Stand-in for SmartGlass's discovery callback (com.microsoft.xbox.smartglass.DiscoveryManagerListener). */
package com.microsoft.xbox.smartglass;

public abstract class DiscoveryManagerListener {
	public void onPresenceUpdated(PrimaryDevice device) {
	}

	public void onDiscoverCompleted() {
	}
}
