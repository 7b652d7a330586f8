package com.ralverio.companionutil;

/**
 * Runs the console's on-screen keyboard from the phone: start, text changes and control
 * (return or close) both ways.
 */
final class OskHandler extends CompanionProcess {
	@Override
	void handleCommand(int command, Object param) {
		if (handleStateCommand(command) || state == -1) {
			return;
		}
		switch (command) {
		case 10: // start
			send(new CompanionUtilPacketOSKStartRequest());
			break;
		case 11: // change strings
			send((CompanionUtilPacketOSKChangeStrings) param);
			break;
		case 12: // control: CompanionUtilPacketOSKControl.RETURN or CLOSE
			send(new CompanionUtilPacketOSKControl((Integer) param));
			break;
		default:
			break;
		}
	}

	@Override
	void handlePacket(CompanionUtilPacket packet) {
		switch (packet.getID()) {
		case CompanionUtilPacket.ID_OSK_START_RESULT:
			callback.oskStartResultCallback((CompanionUtilPacketOSKStartResult) packet);
			break;
		case CompanionUtilPacket.ID_OSK_CHANGE_STRINGS:
			callback.oskChangeStringsCallback((CompanionUtilPacketOSKChangeStrings) packet);
			break;
		case CompanionUtilPacket.ID_OSK_CONTROL:
			callback.oskControlCallback((CompanionUtilPacketOSKControl) packet);
			break;
		default:
			break;
		}
	}
}
