/* Stand-in for SmartGlass's environment manager (com.microsoft.xbox.smartglass.EnvironmentManager): production only. */
package com.microsoft.xbox.smartglass;

public final class EnvironmentManager {
	public EnvironmentSettings getSettings() {
		return new EnvironmentSettings();
	}
}
