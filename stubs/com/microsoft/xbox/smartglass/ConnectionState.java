/* Stand-in for SmartGlass's connection states (com.microsoft.xbox.smartglass.ConnectionState). */
package com.microsoft.xbox.smartglass;

public enum ConnectionState {
	Disconnected, Connecting, Connected, Disconnecting, Error
}
