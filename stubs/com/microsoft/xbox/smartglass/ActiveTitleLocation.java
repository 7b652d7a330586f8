/* Stand-in for SmartGlass's title location (com.microsoft.xbox.smartglass.ActiveTitleLocation). */
package com.microsoft.xbox.smartglass;

public enum ActiveTitleLocation {
	Full
}
