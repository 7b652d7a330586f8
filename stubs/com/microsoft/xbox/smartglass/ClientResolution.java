/* Stand-in for SmartGlass's client screen size (com.microsoft.xbox.smartglass.ClientResolution). */
package com.microsoft.xbox.smartglass;

public final class ClientResolution {
}
