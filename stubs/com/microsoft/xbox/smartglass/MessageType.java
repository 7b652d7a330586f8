/* Stand-in for SmartGlass's message kinds (com.microsoft.xbox.smartglass.MessageType). */
package com.microsoft.xbox.smartglass;

public enum MessageType {
	Json
}
