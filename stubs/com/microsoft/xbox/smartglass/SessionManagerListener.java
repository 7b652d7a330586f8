/* Stand-in for SmartGlass's session callback (com.microsoft.xbox.smartglass.SessionManagerListener). */
package com.microsoft.xbox.smartglass;

public abstract class SessionManagerListener {
	public void onChannelEstablished(MessageTarget target, SGResult result) {
	}

	public void onMessageReceived(Message message) {
	}

	public void onConnectionStateChanged(ConnectionState state, SGResult result) {
	}

	public void onTitleChanged(ActiveTitleState titleState) {
	}
}
