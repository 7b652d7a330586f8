/* Stand-in for SmartGlass's Xbox Live environments (com.microsoft.xbox.smartglass.Environment). */
package com.microsoft.xbox.smartglass;

public enum Environment {
	Production
}
