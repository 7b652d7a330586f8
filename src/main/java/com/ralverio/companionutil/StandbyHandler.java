package com.ralverio.companionutil;

/**
 * Puts the console into standby and reports its answer.
 */
final class StandbyHandler extends CompanionProcess {
	@Override
	void handleCommand(int command, Object param) {
		if (handleStateCommand(command) || state == -1) {
			return;
		}
		if (command == 10) {
			send(new CompanionUtilPacketStandbyRequest());
		}
		// 11: reset, nothing is waiting for the console
	}

	@Override
	void handlePacket(CompanionUtilPacket packet) {
		if (packet.getID() == CompanionUtilPacket.ID_STANDBY_RESULT) {
			callback.standbyResultCallback((CompanionUtilPacketStandbyResult) packet);
		}
	}
}
