package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * One part of the console session: it turns the session's commands into packets for the console
 * and the console's packets into callbacks. Every handler starts disabled (-1), is enabled (0)
 * once the login succeeds, and is disabled again when the socket closes (-2).
 */
abstract class CompanionProcess {
	/** -1 disabled, 0 enabled; handlers may use other values for their own steps. */
	int state = -1;
	SocketManager sender;
	ICompanionUtilSessionCallback callback;
	ArrayList<CompanionProcess> procList;

	abstract void handleCommand(int command, Object param);

	abstract void handlePacket(CompanionUtilPacket packet);

	/** Handles the enable (0), disable (-1) and socket closed (-2) commands; false for any other. */
	final boolean handleStateCommand(int command) {
		switch (command) {
		case 0:
			state = 0;
			return true;
		case -1:
		case -2:
			state = -1;
			return true;
		default:
			return false;
		}
	}

	final void send(CompanionUtilPacket packet) {
		sender.write(packet.getByte());
	}
}
