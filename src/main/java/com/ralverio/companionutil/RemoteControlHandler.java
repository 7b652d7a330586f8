package com.ralverio.companionutil;

/**
 * Tells the console the phone's remote control status.
 */
final class RemoteControlHandler extends CompanionProcess {
	@Override
	void handleCommand(int command, Object param) {
		if (handleStateCommand(command) || state == -1) {
			return;
		}
		if (command == 10) {
			send(new CompanionUtilPacketRCStatus((Integer) param));
		}
	}

	@Override
	void handlePacket(CompanionUtilPacket packet) {
	}
}
