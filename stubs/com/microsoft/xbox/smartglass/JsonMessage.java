/* Stand-in for SmartGlass's JSON message (com.microsoft.xbox.smartglass.JsonMessage). */
package com.microsoft.xbox.smartglass;

public final class JsonMessage extends Message {
	public final String text;

	JsonMessage(MessageTarget target, String text) {
		super(target, MessageType.Json);
		this.text = text;
	}
}
