/* Stand-in for SmartGlass's console presence (com.microsoft.xbox.smartglass.DeviceStatus). */
package com.microsoft.xbox.smartglass;

public enum DeviceStatus {
	Available, Unavailable, DiscoveringAvailability
}
