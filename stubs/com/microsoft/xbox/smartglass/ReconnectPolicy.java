/* Stand-in for SmartGlass's reconnect policy (com.microsoft.xbox.smartglass.ReconnectPolicy): the stand-in does not reconnect. */
package com.microsoft.xbox.smartglass;

public final class ReconnectPolicy {
	public static ReconnectPolicy getDefault() {
		return new ReconnectPolicy();
	}
}
