/* Stand-in for SmartGlass's environment settings (com.microsoft.xbox.smartglass.EnvironmentSettings). */
package com.microsoft.xbox.smartglass;

public final class EnvironmentSettings {
	public final String xliveAudienceUri = "http://xboxlive.com";
}
