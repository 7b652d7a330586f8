package com.ralverio.companionutil;

/**
 * Passes on the status packets the console sends of its own accord: its built-in HTTP server and
 * its screen.
 */
final class ExtraHandler extends CompanionProcess {
	@Override
	void handleCommand(int command, Object param) {
		handleStateCommand(command);
	}

	@Override
	void handlePacket(CompanionUtilPacket packet) {
		switch (packet.getID()) {
		case CompanionUtilPacket.ID_HTTPD_STATUS:
			callback.httpdStatusCallback((CompanionUtilPacketHttpdStatus) packet);
			break;
		case CompanionUtilPacket.ID_SCREEN_STATUS:
			callback.screenStatusCallback((CompanionUtilPacketScreenStatus) packet);
			break;
		default:
			break;
		}
	}
}
