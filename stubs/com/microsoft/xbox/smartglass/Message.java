/* Stand-in for SmartGlass's message (com.microsoft.xbox.smartglass.Message). */
package com.microsoft.xbox.smartglass;

public class Message {
	public final MessageTarget target;
	public final MessageType type;

	Message(MessageTarget target, MessageType type) {
		this.target = target;
		this.type = type;
	}
}
